/*
 * Lets the user pick a duration with an hour picker and a minute picker, and returns the total in
 * minutes to the owner Handler. The hour range is 0–24 when forLight is set, otherwise 0–12.
 * Listeners on both pickers keep two rules: at the maximum hour the minutes are fixed at 0, and 0
 * h 00 is never accepted because the minute is bumped to 1. OK sends SPAN_OK with the total in the
 * Bundle, and Cancel sends SPAN_CANCEL with no data.
 */
package fr.welmevio.solemwf.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.custom_views.CustomNumberPicker;

/**
 * Classe de gestion du dialog choix duree
 */

public class SpanDialog extends AlertDialog {

    private CustomNumberPicker mNumberPickerHour, mNumberPickerMinute;

    private Context mContext;

    private Handler mOwnerHandler;

    /**
     * mCurrentSpan is a duration in minutes; mMaxSpan is the highest selectable hour, not a number
     * of minutes.
     */
    private int mCurrentSpan, mMaxSpan;
    private boolean mForLight;

    /**
     * Message.what values posted to the owner Handler for the OK and Cancel buttons.
     */
    public static final int SPAN_OK = 0x5350414F;
    public static final int SPAN_CANCEL = 0x53504143;
    public static final String SPAN_RESULT_KEY = "span_result";
    /**
     * currentValue is in minutes and is split into hours and minutes in onCreate.
     */
    public SpanDialog(Context context, Handler ownerHandler, int currentValue, boolean forLight) {
        super(context);
        mContext = context;
        mOwnerHandler = ownerHandler;
        mCurrentSpan = currentValue;
        mForLight = forLight;
        if (mForLight)
            mMaxSpan = 24;
        else
            mMaxSpan = 12;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        final View spanView = inflater.inflate(R.layout.station_dialog, null);

        mNumberPickerHour = (CustomNumberPicker) spanView.findViewById(R.id.hourPicker);
        mNumberPickerMinute = (CustomNumberPicker) spanView.findViewById(R.id.minutePicker);

        int h;
        // Hour labels are zero-padded, so the array has mMaxSpan + 1 entries, one per value from 0
        // to mMaxSpan.
        mNumberPickerHour.setMaxValue(mMaxSpan);
        mNumberPickerHour.setMinValue(0);
        mNumberPickerHour.setLongClickable(false);
        mNumberPickerHour.setClickable(false);
        String[] values = new String[mMaxSpan + 1];
        for (h = 0; h < values.length; h++) {
            values[h] = String.format("%02d", h);
        }
        mNumberPickerHour.setDisplayedValues(values);

        mNumberPickerMinute.setMaxValue(59);
        mNumberPickerMinute.setMinValue(0);
        mNumberPickerMinute.setLongClickable(false);
        mNumberPickerMinute.setClickable(false);
        int m;
        values = new String[60];
        for (m = 0; m < values.length; m++) {
            values[m] = String.format("%02d", m);
        }
        mNumberPickerMinute.setDisplayedValues(values);

        // Called when the user changes the hour. It lowers the minute range to 0 at the maximum
        // hour, so the total can never exceed mMaxSpan hours, and restores 0–59 otherwise.
        NumberPicker.OnValueChangeListener listenerHour = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                if (newVal == mMaxSpan) {
                    mNumberPickerMinute.setValue(0);
                    mNumberPickerMinute.setMaxValue(0);
                } else {
                    mNumberPickerMinute.setMaxValue(59);
                    // Moving the hour back to 0 while the minute shows 00 forces 1 minute, so the
                    // smallest duration is 1.
                    if (newVal == 0 && mNumberPickerMinute.getValue() == 0)
                        mNumberPickerMinute.setValue(1);
                }
            }
        };
        // Changing the minute to 00 while the hour is 0 snaps it back to 01.
        NumberPicker.OnValueChangeListener listenerMinute = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                if (newVal == 0 && mNumberPickerHour.getValue() == 0)
                    mNumberPickerMinute.setValue(1);
            }
        };

        mNumberPickerHour.setOnValueChangedListener(listenerHour);
        mNumberPickerMinute.setOnValueChangedListener(listenerMinute);
        // Minute is set while its range is still 0–59, then the hour. For example, 90 gives hour 1
        // and minute 30.
        mNumberPickerMinute.setValue(mCurrentSpan % 60);
        mNumberPickerHour.setValue(mCurrentSpan / 60);

        // Applies the same rules as the hour listener to the starting value. With forLight and
        // 1440 minutes, the hour is 24, so the minute is fixed at 0. A starting value of 0 becomes
        // 0 h 01.
        if (mNumberPickerHour.getValue() == mMaxSpan) {
            mNumberPickerMinute.setValue(0);
            mNumberPickerMinute.setMaxValue(0);
        } else {
            mNumberPickerMinute.setMaxValue(59);
            if (mNumberPickerHour.getValue() == 0 && mNumberPickerMinute.getValue()  == 0)
                mNumberPickerMinute.setValue(1);
        }

        setIcon(0);
        spanView.setPadding(0, 50, 0, 50);
        setTitle(R.string.duree);
        setView(spanView);
        setButton(AlertDialog.BUTTON_POSITIVE, mContext.getResources().getString(R.string.ok), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Recombines the pickers into minutes, for example 2 h 15 → 135, and sends it
                // under SPAN_RESULT_KEY.
                mCurrentSpan = (mNumberPickerHour.getValue() * 60) + mNumberPickerMinute.getValue();

                Message parmMsg = Message.obtain(mOwnerHandler);
                Bundle resultBundle = new Bundle(1);
                resultBundle.putInt(SPAN_RESULT_KEY, mCurrentSpan);
                parmMsg.what = SPAN_OK;
                parmMsg.setData(resultBundle);

                parmMsg.sendToTarget();
            }
        });
        // Cancel posts SPAN_CANCEL with no Bundle, so the owner keeps its previous value.
        setButton(AlertDialog.BUTTON_NEGATIVE, mContext.getResources().getString(R.string.annuler), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Message parmMsg = Message.obtain(mOwnerHandler);
                parmMsg.what = SPAN_CANCEL;

                parmMsg.sendToTarget();
            }
        });

        // Back and outside touches cannot close the dialog, so it ends only through OK or Cancel,
        // and each of these sends a message.
        setCancelable(false);

        // Buttons exist only after super.onCreate, which is why their colours are set afterwards.
        super.onCreate(savedInstanceState);
        Button nbutton = getButton(DialogInterface.BUTTON_NEGATIVE);
        nbutton.setTextColor(ContextCompat.getColor(mContext, R.color.welmevio_green));
        Button pbutton = getButton(DialogInterface.BUTTON_POSITIVE);
        pbutton.setTextColor(ContextCompat.getColor(mContext, R.color.welmevio_green));
    }
}
