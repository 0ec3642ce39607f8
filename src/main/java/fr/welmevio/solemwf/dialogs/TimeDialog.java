/*
 * Edits one start-time slot of an IrrigationProgram in place. Start times are minutes since
 * midnight, and -1 marks an empty slot. OK writes the picked time into the slot, and the neutral
 * button, present only for a slot that already has a time, writes -1. Cancel leaves the slot
 * unchanged. All three buttons post the same TIME_END message with no data, so the owner must read
 * the result back from the program.
 */
package fr.welmevio.solemwf.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TimePicker;

import fr.welmevio.solemwf.R;
import fr.welmevio.wfblbases.IrrigationProgram;

import java.util.ArrayList;

/**
 * Classe de gestion du dialog choix heure demarrage
 */

public class TimeDialog extends AlertDialog {
    private TimePicker mTimePicker;
    private IrrigationProgram mProgram;
    private Context mContext;
    private Handler mOwnerHandler;

    /**
     * mNumTimeStart is the 0-based slot index, and mCurrentStartTime holds minutes since midnight
     * or -1 for an empty slot.
     */
    private int mCurrentStartTime, mNumTimeStart;
    private int[] mTimeStarts;
    public static final int TIME_END = 0x54494D;
    /**
     * numTimeStart must be a valid index into program.getStartTimes(), because the constructor
     * reads that slot straight away.
     */
    public TimeDialog(Context context, Handler ownerHandler, IrrigationProgram program, int numTimeStart) {
        super(context);
        mCurrentStartTime = -1;
        mContext = context;
        mOwnerHandler = ownerHandler;
        mProgram = program;
        mTimeStarts = program.getStartTimes();
        mNumTimeStart = numTimeStart;
        mCurrentStartTime = mTimeStarts[mNumTimeStart];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        final View timeView = inflater.inflate(R.layout.time_dialog, null);

        mTimePicker = (TimePicker) timeView.findViewById(R.id.timePicker);

        // The picker follows the device's 12/24-hour setting. The value stored is always minutes
        // since midnight.
        if (DateFormat.is24HourFormat(mContext))
            mTimePicker.setIs24HourView(true);
        else
            mTimePicker.setIs24HourView(false);

        // An empty slot opens at 00:00. Otherwise the stored minutes are split, for example 450 →
        // 7:30.
        if (mCurrentStartTime == -1) {
            mTimePicker.setCurrentHour(0);
            mTimePicker.setCurrentMinute(0);
        }
        else {
            mTimePicker.setCurrentHour(mCurrentStartTime / 60);
            mTimePicker.setCurrentMinute(mCurrentStartTime % 60);
        }

        setIcon(0);
        timeView.setPadding(0, 50, 0, 50);
        // The title shows the slot number counted from 1, so index 0 appears as "1".
        setTitle(String.format("%s %d", mContext.getString(R.string.depart), mNumTimeStart + 1));
        setView(timeView);
        setButton(AlertDialog.BUTTON_POSITIVE, mContext.getResources().getString(R.string.ok), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Converts the picker back to minutes, for example 18:05 → 1085, and writes it
                // into the program before notifying the owner.
                mCurrentStartTime = (mTimePicker.getCurrentHour() * 60) + mTimePicker.getCurrentMinute();
                mProgram.setStartTimeAtIndex(mNumTimeStart, mCurrentStartTime);

                Message parmMsg = Message.obtain(mOwnerHandler);
                parmMsg.what = TIME_END;

                parmMsg.sendToTarget();
            }
        });
        // Cancel changes nothing in the program but still posts TIME_END, the same as the other
        // buttons.
        setButton(AlertDialog.BUTTON_NEGATIVE, mContext.getResources().getString(R.string.annuler), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Message parmMsg = Message.obtain(mOwnerHandler);
                parmMsg.what = TIME_END;

                parmMsg.sendToTarget();
            }
        });
        // The remove button is offered only for a slot that already has a time, and it clears the
        // slot by storing -1.
        if (mCurrentStartTime != -1)
            setButton(AlertDialog.BUTTON_NEUTRAL, mContext.getResources().getString(R.string.enlever), new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mProgram.setStartTimeAtIndex(mNumTimeStart, -1);

                    Message parmMsg = Message.obtain(mOwnerHandler);
                    parmMsg.what = TIME_END;

                    parmMsg.sendToTarget();
                }
            });

        setCancelable(false);

        super.onCreate(savedInstanceState);
        Button nbutton = getButton(DialogInterface.BUTTON_NEGATIVE);
        nbutton.setTextColor(ContextCompat.getColor(mContext, R.color.welmevio_green));
        Button pbutton = getButton(DialogInterface.BUTTON_POSITIVE);
        pbutton.setTextColor(ContextCompat.getColor(mContext, R.color.welmevio_green));
        // The neutral button is absent for an empty slot, so getButton can return null there.
        Button nebutton = getButton(DialogInterface.BUTTON_NEUTRAL);
        if (nebutton != null)
            nebutton.setTextColor(ContextCompat.getColor(mContext, R.color.welmevio_green));
    }

    /**
     * Returns the index of the first element equal to arg, ignoring case. If none matches, it
     * returns 0, so "not found" looks the same as a match at position 0.
     */
    private int getPosition(ArrayList<String> array, String arg) {
        int pos;
        for (pos = 0; pos < array.size(); pos++) {
            if (array.get(pos).equalsIgnoreCase(arg))
                return pos;
        }
        return 0;
    }
}
