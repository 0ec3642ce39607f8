/*
 * Lets the user pick a misting duration in seconds as hours, minutes and five-second steps, and
 * reports the choice to the owner's Handler. The constructor only stores the starting duration and
 * the Handler. onCreate splits that duration over three pickers, wires the buttons and then builds
 * the dialog. OK turns the pickers back into a total in seconds and posts it in a Bundle under
 * MISTING_SPAN_RESULT_KEY, with what set to MISTING_SPAN_OK. Cancel posts MISTING_SPAN_CANCEL with
 * no data, and setCancelable(false) keeps back presses and outside touches from closing the dialog
 * without one of these buttons.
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

public class MistingSpanDialog extends AlertDialog {

    private CustomNumberPicker mNumberPickerHour, mNumberPickerMinute, mNumberPickerSecond;
    /**
     * Duration in seconds: it seeds the pickers in onCreate and is overwritten with the picked
     * total when OK is pressed.
     */
    private int mCurrentDuration;
    private Handler mOwnerHandler;

    public final static int MISTING_SPAN_OK = 0x4D4F4B, MISTING_SPAN_CANCEL = 0x4D4341;
    public final static String MISTING_SPAN_RESULT_KEY = "misting_span_result";

    private Context mContext;

    public MistingSpanDialog(Context context, Handler ownerHandler, int currentDuration) {
        super(context);
        mContext = context;
        mCurrentDuration = currentDuration;
        mOwnerHandler = ownerHandler;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        View spanView = LayoutInflater.from(mContext).inflate(R.layout.misting_span_dialog, null);

        // Splits the seconds into hours, minutes and leftover seconds, so 3725 gives hh 1, mm 2
        // and ss 5.
        int hh = mCurrentDuration / 3600, mm = ((mCurrentDuration - (hh * 3600)) / 60), ss = mCurrentDuration - (hh * 3600) - (mm * 60);

        mNumberPickerHour = spanView.findViewById(R.id.hourPicker);
        mNumberPickerMinute = spanView.findViewById(R.id.minutePicker);
        mNumberPickerSecond = spanView.findViewById(R.id.secondPicker);

        mNumberPickerHour.setMaxValue(23);
        mNumberPickerHour.setMinValue(0);
        mNumberPickerHour.setLongClickable(false);
        mNumberPickerHour.setClickable(false);

        String values[] = new String[24];

        for (int i = 0; i < values.length; i++) {
            values[i] = String.format("%02d", i);
        }

        mNumberPickerHour.setDisplayedValues(values);

        mNumberPickerMinute.setMaxValue(59);
        mNumberPickerMinute.setMinValue(0);
        mNumberPickerMinute.setLongClickable(false);
        mNumberPickerMinute.setClickable(false);

        values = new String[60];

        for (int i = 0; i < values.length; i++) {
            values[i] = String.format("%02d", i);
        }

        mNumberPickerMinute.setDisplayedValues(values);

        // This picker holds indexes 0 to 11, not seconds; each index stands for five times its
        // value, which the labels below display.
        mNumberPickerSecond.setMaxValue(11);
        mNumberPickerSecond.setMinValue(0);
        mNumberPickerSecond.setLongClickable(false);
        mNumberPickerSecond.setClickable(false);

        // Seconds are picked in steps of 5
        values = new String[12];

        for (int i = 0; i < values.length; i++) {
            values[i] = String.format("%02d", i * 5);
        }

        mNumberPickerSecond.setDisplayedValues(values);

        mNumberPickerHour.setValue(hh);
        mNumberPickerMinute.setValue(mm);
        // Integer division rounds down to a five-second step, so ss 7 selects index 1, which is
        // shown as 05.
        mNumberPickerSecond.setValue(ss / 5);

        setIcon(0);

        spanView.setPadding(0, 50, 0, 50);

        setTitle(R.string.duree);
        setView(spanView);

        setButton(BUTTON_POSITIVE, mContext.getResources().getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        Bundle resultBundle = new Bundle(1);

                        // Multiplying the second index by five rebuilds seconds: 1 hour, 2 minutes
                        // and index 1 give 3600 + 120 + 5 = 3725.
                        mCurrentDuration = (mNumberPickerHour.getValue() * 3600) + (mNumberPickerMinute.getValue() * 60) + (mNumberPickerSecond.getValue() * 5);

                        // A choice of all zeros is raised to five seconds, so OK never reports a
                        // zero duration.
                        if (mCurrentDuration == 0) {
                            mCurrentDuration = 5;
                        }

                        resultBundle.putInt(MISTING_SPAN_RESULT_KEY, mCurrentDuration);

                        // Obtaining the Message with the Handler makes that Handler its target, so
                        // sendToTarget posts it to that Handler's queue.
                        Message parmMsg = Message.obtain(mOwnerHandler);

                        parmMsg.what = MISTING_SPAN_OK;
                        parmMsg.setData(resultBundle);
                        parmMsg.sendToTarget();
                    }
                });

        setButton(BUTTON_NEGATIVE, mContext.getResources().getString(R.string.annuler),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Message parmMsg = Message.obtain(mOwnerHandler);

                        parmMsg.what = MISTING_SPAN_CANCEL;

                        parmMsg.sendToTarget();
                    }
                });

        setCancelable(false);

        // AlertDialog builds its content and buttons during super.onCreate, so the title, view and
        // buttons must be set before this call, and getButton only returns the buttons after it.
        super.onCreate(savedInstanceState);
        Button nbutton = getButton(DialogInterface.BUTTON_NEGATIVE);
        nbutton.setTextColor(ContextCompat.getColor(mContext, R.color.welmevio_green));

        Button pbutton = getButton(DialogInterface.BUTTON_POSITIVE);
        pbutton.setTextColor(ContextCompat.getColor(mContext, R.color.welmevio_green));
    }
}
