/*
 * Dialog for choosing days of the week, carried as a bit mask in which bit i set means list row i
 * is selected. onCreate unpacks the low seven bits of the mask into boolean arrays and hands
 * mNewDays to the list adapter. Tapping a row flips that entry. OK packs mNewDays back into an int
 * and sends MISTING_DAY_OK with it in the message data under MISTING_DAY_RESULT_KEY. Cancel sends
 * MISTING_DAY_CANCEL with no data. The dialog is not cancelable, so one of these two messages ends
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.adapters.WeekListAdapter;

/**
 * Dialogue permettant de choisir les jours de la semaine, renvoyés sous forme de masque de bits
 */
public class MistingDayDialog extends AlertDialog {

    /**
     * Bundle key under which the OK message carries the packed mask.
     */
    public final static String MISTING_DAY_RESULT_KEY = "misting_day_result";
    public final static int MISTING_DAY_OK     = 0x4441594F;
    public final static int MISTING_DAY_CANCEL = 0x44415943;

    private Context mContext;
    private Handler mOwnerHandler;

    private ListView mDaysListView;
    private WeekListAdapter mListAdapter;
    /**
     * Both arrays start as the unpacked input mask. mNewDays is the working selection that taps
     * change and OK packs; mOldDays keeps the starting selection.
     */
    private boolean[] mOldDays = new boolean[7];
    private boolean[] mNewDays = new boolean[7];

    /**
     * Mask passed in by the caller; only bits 0 to 6 are read.
     */
    private int mDays;

    public MistingDayDialog(Context context, Handler ownerHandler, int days) {
        super(context);
        mOwnerHandler = ownerHandler;
        mContext = context;
        mDays = days;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        View daysView = LayoutInflater.from(mContext).inflate(R.layout.misting_days_dialog, null);

        setIcon(0);
        setTitle(R.string.Jours);

        daysView.setPadding(0, 50, 0, 0);

        setView(daysView);

        setButton(DialogInterface.BUTTON_POSITIVE, mContext.getResources().getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        Bundle resultBundle = new Bundle(1);

                        // Example: with rows 0 and 2 selected, days = 1 | 4 = 5. With nothing
                        // selected, 0 is sent.
                        int days = 0;
                        for (int i = 0; i < 7; i++) {
                            int mask = 1 << i;
                            if (mNewDays[i]) {
                                days |= mask;
                            }
                        }

                        resultBundle.putInt(MISTING_DAY_RESULT_KEY, days);

                        Message parmMsg = Message.obtain(mOwnerHandler);
                        parmMsg.what = MISTING_DAY_OK;
                        parmMsg.setData(resultBundle);
                        parmMsg.sendToTarget();
                    }
                });

        setButton(DialogInterface.BUTTON_NEGATIVE, mContext.getResources().getString(R.string.annuler),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Message parmMsg = Message.obtain(mOwnerHandler);
                        parmMsg.what = MISTING_DAY_CANCEL;
                        parmMsg.sendToTarget();
                    }
                });

        setCancelable(false);

        mDaysListView = (ListView) daysView.findViewById(R.id.daysListView);
        mDaysListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                handleListClick(position);
            }
        });

        // Example: days = 5 (binary 101) marks rows 0 and 2 and clears rows 1 and 3–6. Any bit
        // above 6 is ignored because the loop shifts only seven times.
        int mistingDays = mDays;
        for (int i = 0; i < 7; i++) {
            if ((mistingDays & 0x1) == 0) {
                mNewDays[i] = mOldDays[i] = false;
            } else {
                mNewDays[i] = mOldDays[i] = true;
            }
            mistingDays >>= 1;
        }

        mListAdapter = new WeekListAdapter(mContext, R.layout.week_listitem, mNewDays);
        mDaysListView.setAdapter(mListAdapter);

        // Runs after setView and setButton so AlertDialog builds with them, and before getButton,
        // which returns the buttons only once that has happened.
        super.onCreate(savedInstanceState);
        Button nbutton = this.getButton(DialogInterface.BUTTON_NEGATIVE);
        nbutton.setTextColor(ContextCompat.getColor(mContext, R.color.welmevio_green));
        Button pbutton = this.getButton(DialogInterface.BUTTON_POSITIVE);
        pbutton.setTextColor(ContextCompat.getColor(mContext, R.color.welmevio_green));
    }

    /**
     * position is the tapped row and indexes mNewDays directly, so the list must have at most
     * seven rows. invalidateViews redraws the rows so the flipped state becomes visible.
     */
    private void handleListClick(int position) {
        mNewDays[position] = !mNewDays[position];
        mDaysListView.invalidateViews();
    }
}
