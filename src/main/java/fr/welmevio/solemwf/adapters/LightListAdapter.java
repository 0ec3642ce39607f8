/*
 * Binds each relay line of a Product to a row with its number, name, remaining time, an
 * off/on/auto radio group and a program button, drawn grey while setGrayed is on. Choosing another
 * radio button does not change the product; it posts MSG_UPDATE_TRANSMIT_BUTTON to the parent
 * Handler with the line index and new state, and the parent applies it. setCpyAutomat swaps the
 * product that getCount, getView and the listener read, so the owner has to redraw the list after
 * calling it.
 */
package fr.welmevio.solemwf.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import fr.welmevio.solemwf.R;
import fr.welmevio.wfblbases.RelayLine;
import fr.welmevio.wfblshared.Product;

public class LightListAdapter extends ArrayAdapter<RelayLine>
{
    /**
     * Message code the parent Handler receives; its data Bundle holds "numWire" (line index) and
     * "state" (0 off, 1 on, 2 auto).
     */
    public static final int MSG_UPDATE_TRANSMIT_BUTTON = 0x301;

    private Context         mContext;
    private int             mLayoutResourceId;
    private Product       mPrdTrt = null;
    private boolean        mGrayed = false;
    private Handler mParentHandler;

    public LightListAdapter(Context context, int layoutResourceId, Product PrdTrt, Handler parentHandler)
    {
        super(context, layoutResourceId, PrdTrt.mRD.mLines);

        mContext = context;
        mLayoutResourceId = layoutResourceId;
        mPrdTrt = PrdTrt;
        mParentHandler = parentHandler;
    }

    @Override
    public int getCount()
    {
        // Counted from the current product rather than from the array given to the superclass, so
        // the count follows setCpyAutomat.
        return mPrdTrt.mRD.mLines.length;
    }

    public void setCpyAutomat(Product CpyAutomat)
    {
        mPrdTrt = CpyAutomat;
    }

    public void setGrayed(boolean gray)
    {
        mGrayed = gray;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View row = convertView;
        Holder holder = null;

        // Applied to every text in the row on each bind, so toggling setGrayed shows once the list
        // is redrawn.
        int c = mGrayed ? Color.LTGRAY : Color.BLACK;

        if(row == null)
        {
            LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();
            row = inflater.inflate(mLayoutResourceId, parent, false);

            holder = new Holder();

            holder.tvNum = (TextView)row.findViewById(R.id.numLigneTextView);
            holder.etNom = (TextView)row.findViewById(R.id.nomLigneTextView);
            holder.tvDuree = (TextView)row.findViewById(R.id.dureeLigneTextView);
            holder.rgOffOnAuto = (RadioGroup)row.findViewById(R.id.offOnAutoRadioGroup);
            holder.btProgram = (Button)row.findViewById(R.id.programButton);
            // Stores the radio group's view id on the button; nothing in this adapter reads it
            // back.
            holder.btProgram.setTag(holder.rgOffOnAuto.getId());

            row.setTag(holder);
        }
        else
        {
            holder = (Holder)row.getTag();
        }

        holder.tvNum.setTextColor(c);
        holder.etNom.setTextColor(c);
        holder.tvDuree.setTextColor(c);
        RadioButton Rbt = (RadioButton)row.findViewById(R.id.offRadioButton);
        Rbt.setTextColor(c);
        RadioButton Rbt1 = (RadioButton)row.findViewById(R.id.onRadioButton);
        Rbt1.setTextColor(c);
        RadioButton Rbt2 = (RadioButton)row.findViewById(R.id.autoRadioButton);
        Rbt2.setTextColor(c);
        holder.btProgram.setTextColor(c);

        // The position rides on the group's tag so the listener, which is rebound on recycled
        // rows, reads the line the row currently shows.
        holder.rgOffOnAuto.setTag(position);
        // Cleared before the check() calls below so that setting the radio from the model does not
        // fire the previous listener and post a state change the user never made.
        holder.rgOffOnAuto.setOnCheckedChangeListener(null);

        holder.tvNum.setText(String.format("%d.",position+1));

        // Ligne user data
        holder.etNom.setText(mPrdTrt.mRD.mLines[position].getName());

        // Split by 60 into two two-digit fields, e.g. 125 gives "02:05"; zero hides the field,
        // although the text is still written.
        int duree = mPrdTrt.mRSD.getTimeLeft(position);
        if(duree == 0)
        {
            holder.tvDuree.setVisibility(View.INVISIBLE);
        }
        else
            holder.tvDuree.setVisibility(View.VISIBLE);

        holder.tvDuree.setText(String.format("%02d:%02d",duree/60,duree%60));

        // States: 0 = off, 1 = on, otherwise auto (program)
        if(mPrdTrt.mRSD.getState(position) == 0)
            holder.rgOffOnAuto.check(R.id.offRadioButton);
        else if(mPrdTrt.mRSD.getState(position) == 1)
            holder.rgOffOnAuto.check(R.id.onRadioButton);
        else
            holder.rgOffOnAuto.check(R.id.autoRadioButton);

        // The program button is usable in on and auto and disabled in off; the listener below
        // keeps it in step with the user's choice.
        holder.btProgram.setEnabled((mPrdTrt.mRSD.getState(position) == 0) ? false : true);

        holder.rgOffOnAuto.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                Integer numWire = (Integer)group.getTag();
                // Reached through the group's parent, so the radio group and the program button
                // must share the same direct parent in the row layout.
                Button paramButton = (Button)((View)group.getParent()).findViewById(R.id.programButton);

                paramButton.setEnabled((checkedId == R.id.offRadioButton) ? false : true);

                // Compared with the product's stored state so that only a real change is posted;
                // checking the state already stored sends nothing.
                int stateOld = mPrdTrt.mRSD.getState(numWire);
                int stateNew;

                if(checkedId == R.id.offRadioButton)
                    stateNew = 0;
                else if(checkedId == R.id.onRadioButton)
                    stateNew = 1;
                else
                    stateNew = 2;

                if(stateNew != stateOld)
                {
                    Message msg = Message.obtain(mParentHandler);
                    msg.what = MSG_UPDATE_TRANSMIT_BUTTON;

                    Bundle result = new Bundle(1);
                    result.putInt("numWire", numWire);
                    result.putInt("state", stateNew);

                    msg.setData(result);
                    msg.sendToTarget();
                }
            }
        });

        return row;
    }

    static class Holder
    {
        TextView tvNum;
        TextView etNom;
        TextView tvDuree;
        RadioGroup rgOffOnAuto;
        Button btProgram;
    }
}
