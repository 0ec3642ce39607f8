/*
 * Edits one start/end time pair, chosen by a rank, with two TimePickers and reports it to the
 * owner's Handler in minutes since midnight. Values passed in and sent back are minutes, so 450
 * means 07:30, and a negative input puts that picker at 00:00. OK posts MISTING_STARTEND_OK with
 * the rank, start and end in a Bundle. A third button, added only when the given start is above
 * zero, posts the same what code with a start and end of -1. Cancel posts MISTING_STARTEND_CANCEL
 * without data, and the two radio buttons show one picker while hiding the other.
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
import android.widget.RadioButton;
import android.widget.TimePicker;

import fr.welmevio.solemwf.R;

public class MistingStartEndDialog extends AlertDialog {
    private TimePicker mDebutTimePicker, mFinTimePicker;
    /**
     * mRank is the index of the pair being edited; mDebut and mFin are in minutes since midnight,
     * and a negative value makes its picker start at 00:00.
     */
    private int mRank, mDebut, mFin;
    private Handler mOwnerHandler;

    private RadioButton mDebutButton, mFinButton;

    public final static int MISTING_STARTEND_OK = 0x53454F4B, MISTING_STARTEND_CANCEL = 0x53454341;

    public final static String MISTING_START_RESULT_KEY = "misting_start_result", MISTING_END_RESULT_KEY = "misting_end_result", MISTING_RANK_RESULT_KEY = "misting_rank_result";
    private Context mContext;

    public MistingStartEndDialog(Context context, Handler ownerHandler, int rank, int debut,
                                 int fin) {
        super(context);
        mContext = context;
        mRank = rank;
        mDebut = debut;
        mFin = fin;
        mOwnerHandler = ownerHandler;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        View startendView = LayoutInflater.from(mContext).inflate(R.layout.misting_startend_dialog,
                null);
        setIcon(0);

        startendView.setPadding(0, 50, 0, 50);
        // The rank is zero-based and the title shows it plus one, so rank 0 is labelled 1.
        setTitle(String.format("%s / %s %d",mContext.getString(
                R.string.debut), mContext.getString(R.string.fin), mRank + 1));
        setView(startendView);

        setButton(DialogInterface.BUTTON_POSITIVE, mContext.getResources().getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        Bundle resultBundle = new Bundle(1);

                        resultBundle.putInt(MISTING_RANK_RESULT_KEY, mRank);
                        // The pickers are read directly at click time; 7 h 30 min gives 7 * 60 +
                        // 30 = 450.
                        resultBundle.putInt(MISTING_START_RESULT_KEY,
                                (mDebutTimePicker.getCurrentHour() * 60) +
                                        mDebutTimePicker.getCurrentMinute());
                        resultBundle.putInt(MISTING_END_RESULT_KEY,
                                (mFinTimePicker.getCurrentHour() * 60) +
                                        mFinTimePicker.getCurrentMinute());

                        Message parmMsg = Message.obtain(mOwnerHandler);

                        parmMsg.what = MISTING_STARTEND_OK;

                        parmMsg.setData(resultBundle);

                        parmMsg.sendToTarget();
                    }
                });

        setButton(DialogInterface.BUTTON_NEGATIVE,
                mContext.getResources().getString(R.string.annuler),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Message parmMsg = Message.obtain(mOwnerHandler);

                        parmMsg.what = MISTING_STARTEND_CANCEL;

                        parmMsg.sendToTarget();
                    }
                });

        // The removal button is added only for a start above zero, so a start of 0 (00:00) or a
        // negative start offers only OK and Cancel.
        if (mDebut > 0) {
            // Removal is reported as start and end of -1
            setButton(DialogInterface.BUTTON_NEUTRAL, mContext.getResources().getString(
                    R.string.enlever),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Bundle resultBundle = new Bundle(1);

                            resultBundle.putInt(MISTING_RANK_RESULT_KEY, mRank);
                            resultBundle.putInt(MISTING_START_RESULT_KEY, -1);
                            resultBundle.putInt(MISTING_END_RESULT_KEY, -1);

                            Message parmMsg = Message.obtain(mOwnerHandler);

                            // Removal reuses the OK code, so the owner can tell it apart only by
                            // the -1 start and end values.
                            parmMsg.what = MISTING_STARTEND_OK;

                            parmMsg.setData(resultBundle);

                            parmMsg.sendToTarget();
                        }
                    });

        }

        setCancelable(false);

        mDebutTimePicker = startendView.findViewById(R.id.debutTimePicker);
        mFinTimePicker = startendView.findViewById(R.id.finTimePicker);

        mDebutButton = startendView.findViewById(R.id.debutButton);

        mDebutButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onClickStart();
            }
        });

        mFinButton = startendView.findViewById(R.id.finButton);

        mFinButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onClickEnd();
            }
        });

        // This follows the device's 12/24-hour setting for display only; getCurrentHour still
        // returns 0 to 23, so the minute values stay on a 24-hour scale.
        mDebutTimePicker.setIs24HourView(DateFormat.is24HourFormat(mContext));
        mFinTimePicker.setIs24HourView(DateFormat.is24HourFormat(mContext));

        if (mDebut >= 0) {
            // Minutes are split back into hour and minute, so 450 gives 7 and 30.
            mDebutTimePicker.setCurrentHour(mDebut / 60);
            mDebutTimePicker.setCurrentMinute(mDebut % 60);
        } else {
            mDebutTimePicker.setCurrentHour(0);
            mDebutTimePicker.setCurrentMinute(0);
        }

        if (mFin >= 0) {
            mFinTimePicker.setCurrentHour(mFin / 60);
            mFinTimePicker.setCurrentMinute(mFin % 60);
        } else {
            mFinTimePicker.setCurrentHour(0);
            mFinTimePicker.setCurrentMinute(0);
        }

        mDebutTimePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {

            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                // Keeps mDebut in step with the picker as minutes since midnight whenever the user
                // changes the time.
                mDebut = (mDebutTimePicker.getCurrentHour() * 60) + mDebutTimePicker.getCurrentMinute();
            }
        });


        mFinTimePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {

            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                mFin = (mFinTimePicker.getCurrentHour() * 60) + mFinTimePicker.getCurrentMinute();
            }
        });

        // The neutral button, if any, and the other buttons exist only after this call, so the
        // colour changes below must follow it.
        super.onCreate(savedInstanceState);

        Button nbutton = getButton(DialogInterface.BUTTON_NEGATIVE);
        nbutton.setTextColor(ContextCompat.getColor(mContext, R.color.welmevio_green));

        Button pbutton = getButton(DialogInterface.BUTTON_POSITIVE);
        pbutton.setTextColor(ContextCompat.getColor(mContext, R.color.welmevio_green));

        // getButton returns null here when no neutral button was set, which happens when the start
        // was not above zero.
        Button nebutton = getButton(DialogInterface.BUTTON_NEUTRAL);

        if (nebutton != null) {
            nebutton.setTextColor(ContextCompat.getColor(mContext, R.color.welmevio_green));
        }
    }

    public void onClickStart() {
        // INVISIBLE hides the other picker but keeps its layout space, so the dialog does not
        // change size when switching.
        mDebutTimePicker.setVisibility(View.VISIBLE);
        mFinTimePicker.setVisibility(View.INVISIBLE);
    }

    public void onClickEnd() {
        mFinTimePicker.setVisibility(View.VISIBLE);
        mDebutTimePicker.setVisibility(View.INVISIBLE);
    }
}
