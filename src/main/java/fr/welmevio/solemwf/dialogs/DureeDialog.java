/*
 * Dialog that edits one station's duration, in seconds, in an irrigation program using an hour
 * picker (0–11) and a minute picker (0–59). The constructor reads the current value from the
 * program's duration array at the given station index. OK writes hours*3600+minutes*60 back
 * through setDureeStation, the neutral button writes 0, and Cancel writes nothing. All three
 * buttons then send TIME_END to the owner handler, which has to read the program again to see what
 * changed. The dialog is not cancelable, so only these buttons close it.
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
import fr.welmevio.wfblbases.IrrigationProgram;
import fr.welmevio.wfblshared.Product;

/**
 * Un Date Picker "maison", permettant d'entrer une heure en utilisant deux NumberPicker
 */
public class DureeDialog extends AlertDialog {

    /**
     * Shared by all three buttons, so the message alone does not say which one was pressed.
     */
    public final static int TIME_END = 0x54494D;
    private int mNumStation;
    /**
     * Duration in seconds; the -1 start value is always overwritten in the constructor.
     */
    private int mCurrentDuree = -1;
    private Context mContext;
    private IrrigationProgram mProgram;
    private Product mProduct;
    private int[] mDurees;
    private Handler mOwnerHandler;
    private CustomNumberPicker mNumberPickerHour;
    private CustomNumberPicker mNumberPickerMinute;

    public DureeDialog(Context context, Handler ownerHandler, IrrigationProgram program, Product product, int numStation) {
        super(context);
        mContext = context;
        mOwnerHandler = ownerHandler;
        mProgram = program;
        mDurees = program.getDureeStations();
        mNumStation = numStation;
        // Read once here, so numStation must be a valid index into the program's array; later
        // changes to the program are not reflected in the pickers.
        mCurrentDuree = mDurees[mNumStation];
        mProduct = product;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        View timeView = LayoutInflater.from(mContext).inflate(R.layout.station_dialog, null);

        mNumberPickerHour = (CustomNumberPicker) timeView.findViewById(R.id.hourPicker);
        mNumberPickerMinute = (CustomNumberPicker) timeView.findViewById(R.id.minutePicker);

        mNumberPickerHour.setMaxValue(11);
        mNumberPickerHour.setMinValue(0);
        mNumberPickerHour.setLongClickable(false);
        mNumberPickerHour.setClickable(false);
        // One zero-padded label per value 0 to 11, for example 5 shown as "05".
        String[] values = new String[12];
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

        // Example: 5400 s gives hour 1 and minute (5400%3600)/60 = 30. Leftover seconds are
        // dropped, so 5430 also shows 1:30, and OK would then write 5400.
        mNumberPickerHour.setValue(mCurrentDuree/3600);
        mNumberPickerMinute.setValue((mCurrentDuree%3600)/60);

        setIcon(0);

        timeView.setPadding(0, 50, 0, 50);

        // An empty station name falls back to the "station" string plus index+1, so index 0 is
        // shown as station 1.
        String name = mProduct.mID.mStations[mNumStation].getName();
        if (name.equals(""))
            name = mContext.getString(R.string.station) + " " + String.valueOf(mNumStation+1);

        setTitle(name);

        setView(timeView);

        setButton(DialogInterface.BUTTON_POSITIVE, mContext.getResources().getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Example: 2 h 45 min gives 2*3600 + 45*60 = 9900 seconds, written into
                        // the program before the owner is notified.
                        mCurrentDuree = mNumberPickerHour.getValue()*3600+mNumberPickerMinute.getValue()*60;
                        mProgram.setDureeStation(mNumStation, mCurrentDuree);
                        Message parmMsg = Message.obtain(mOwnerHandler);
                        parmMsg.what = TIME_END;
                        parmMsg.sendToTarget();
                    }
                });
        setButton(DialogInterface.BUTTON_NEGATIVE, mContext.getResources().getString(R.string.annuler),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Message parmMsg = Message.obtain(mOwnerHandler);
                        parmMsg.what = TIME_END;
                        parmMsg.sendToTarget();
                    }
                });
        setButton(DialogInterface.BUTTON_NEUTRAL, mContext.getResources().getString(R.string.enlever),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Writes zero without reading the pickers, whatever they currently show.
                        mProgram.setDureeStation(mNumStation, 0);
                        Message parmMsg = Message.obtain(mOwnerHandler);
                        parmMsg.what = TIME_END;
                        parmMsg.sendToTarget();
                    }
                });

        setCancelable(false);
        // super.onCreate must come after setView and setButton, because AlertDialog builds its
        // layout from them there. The getButton calls below only work after it.
        super.onCreate(savedInstanceState);
        Button nbutton = this.getButton(DialogInterface.BUTTON_NEGATIVE);
        nbutton.setTextColor(ContextCompat.getColor(mContext, R.color.welmevio_green));
        Button pbutton = this.getButton(DialogInterface.BUTTON_POSITIVE);
        pbutton.setTextColor(ContextCompat.getColor(mContext, R.color.welmevio_green));
        Button nebutton = this.getButton(DialogInterface.BUTTON_NEUTRAL);
        nebutton.setTextColor(ContextCompat.getColor(mContext, R.color.welmevio_green));
    }
}
