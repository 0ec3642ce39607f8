/*
 * Dialog that edits an interval in seconds with four pickers: days 0–30, hours 0–23, minutes 0–59,
 * and a seconds picker that offers only 0 or 30. onCreate splits the incoming interval into those
 * parts to set the pickers. OK recombines them, turns a total of zero into 30, and sends
 * MISTING_INTERVAL_OK with the result under MISTING_INTERVAL_RESULT_KEY. Cancel sends
 * MISTING_INTERVAL_CANCEL without data. The dialog is not cancelable, so only these buttons close
 * it.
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

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.custom_views.CustomNumberPicker;

/**
 * Dialogue permettant d'entrer un intervalle (jours, heures, minutes, secondes) avec quatre NumberPicker
 */
public class MistingIntervalDialog extends AlertDialog {

    /**
     * Bundle key under which the OK message carries the interval in seconds.
     */
    public final static String MISTING_INTERVAL_RESULT_KEY = "misting_interval_result";
    public final static int MISTING_INTERVAL_OK     = 0x494F4B;
    public final static int MISTING_INTERVAL_CANCEL = 0x494341;

    /**
     * Interval in seconds as given by the caller; the OK handler overwrites it with the value it
     * sends.
     */
    private int mCurrentInterval;
    private Context mContext;
    private Handler mOwnerHandler;
    private CustomNumberPicker mNumberPickerDay;
    private CustomNumberPicker mNumberPickerHour;
    private CustomNumberPicker mNumberPickerMinute;
    private CustomNumberPicker mNumberPickerSecond;

    public MistingIntervalDialog(Context context, Handler ownerHandler, int currentInterval) {
        super(context);
        mContext = context;
        mCurrentInterval = currentInterval;
        mOwnerHandler = ownerHandler;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        View spanView = LayoutInflater.from(mContext).inflate(R.layout.misting_interval_dialog, null);

        int jj, hh, mm, ss;
        
        // Example: 90090 s gives jj = 1 (86400), then 3690 left gives hh = 1, then 90 left gives
        // mm = 1, and ss = 30.
        jj = mCurrentInterval / 86400;
        hh = (mCurrentInterval - jj * 86400) / 3600;
        mm = (mCurrentInterval - jj* 86400 - hh * 3600) / 60;
        ss = mCurrentInterval - jj* 86400- hh * 3600 - mm * 60;
        
        mNumberPickerDay = (CustomNumberPicker) spanView
                .findViewById(R.id.dayPicker);
        mNumberPickerHour = (CustomNumberPicker) spanView
                .findViewById(R.id.hourPicker);
        mNumberPickerMinute = (CustomNumberPicker) spanView
                .findViewById(R.id.minutePicker);
        mNumberPickerSecond = (CustomNumberPicker) spanView
                .findViewById(R.id.secondPicker);
        mNumberPickerDay.setMaxValue(30);// from 0 to 30 days
        mNumberPickerDay.setMinValue(0);
        mNumberPickerDay.setLongClickable(false);
        mNumberPickerDay.setClickable(false);
        String[] values = new String[31];
        for (int i = 0; i < values.length; i++)
            values[i] = String.format("%02d", i);
        mNumberPickerDay.setDisplayedValues(values);
        mNumberPickerHour.setMaxValue(23);
        mNumberPickerHour.setMinValue(0);
        mNumberPickerHour.setLongClickable(false);
        mNumberPickerHour.setClickable(false);
        values = new String[24];
        for (int i = 0; i < values.length; i++)
            values[i] = String.format("%02d", i);
        mNumberPickerHour.setDisplayedValues(values);
        mNumberPickerMinute.setMaxValue(59);
        mNumberPickerMinute.setMinValue(0);
        mNumberPickerMinute.setLongClickable(false);
        mNumberPickerMinute.setClickable(false);
        values = new String[60];
        for (int i = 0; i < values.length; i++)
            values[i] = String.format("%02d", i);
        mNumberPickerMinute.setDisplayedValues(values);
        // The picker value is an index, 0 or 1, and its labels are index*30, shown as "00" and
        // "30".
        mNumberPickerSecond.setMaxValue(1);
        mNumberPickerSecond.setMinValue(0);
        mNumberPickerSecond.setLongClickable(false);
        mNumberPickerSecond.setClickable(false);
        values = new String[2];
        for (int i = 0; i < values.length; i++)
            values[i] = String.format("%02d", i*30);
        mNumberPickerSecond.setDisplayedValues(values);
        mNumberPickerDay.setValue(jj);
        mNumberPickerHour.setValue(hh);
        mNumberPickerMinute.setValue(mm);
        // ss is 0–59, so 0–29 maps to index 0 and 30–59 to index 1. For example ss = 45 shows 30,
        // and OK writes the interval back rounded down to that half-minute step.
        mNumberPickerSecond.setValue(ss/30);

        setIcon(0);

        setTitle(R.string.intervalle);

        setView(spanView);

        setButton(DialogInterface.BUTTON_POSITIVE, mContext.getResources().getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        Bundle resultBundle = new Bundle(1);

                        // Example: 0 days, 1 h, 15 min and seconds index 1 give 3600 + 900 + 30 =
                        // 4530 seconds.
                        mCurrentInterval = mNumberPickerDay.getValue()*86400 + mNumberPickerHour.getValue()*3600 + mNumberPickerMinute.getValue()*60 + mNumberPickerSecond.getValue()*30;

                        // Zero is only possible with every picker at its minimum; 30 is the
                        // smallest nonzero total the pickers can produce.
                        if (mCurrentInterval == 0)
                            mCurrentInterval = 30; // min delay
                        
                        resultBundle.putInt(MISTING_INTERVAL_RESULT_KEY, mCurrentInterval);

                        Message parmMsg = Message.obtain(mOwnerHandler);
                        parmMsg.what = MISTING_INTERVAL_OK;
                        parmMsg.setData(resultBundle);
                        parmMsg.sendToTarget();
                    }
                });

        setButton(DialogInterface.BUTTON_NEGATIVE, mContext.getResources().getString(R.string.annuler),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Message parmMsg = Message.obtain(mOwnerHandler);
                        parmMsg.what = MISTING_INTERVAL_CANCEL;
                        parmMsg.sendToTarget();
                    }
                });

        setCancelable(false);
        // super.onCreate must follow setView and setButton so the layout includes them, and must
        // precede getButton, which returns the buttons only once that layout exists.
        super.onCreate(savedInstanceState);
        Button nbutton = this.getButton(DialogInterface.BUTTON_NEGATIVE);
        nbutton.setTextColor(ContextCompat.getColor(mContext, R.color.welmevio_green));
        Button pbutton = this.getButton(DialogInterface.BUTTON_POSITIVE);
        pbutton.setTextColor(ContextCompat.getColor(mContext, R.color.welmevio_green));
    }
}
