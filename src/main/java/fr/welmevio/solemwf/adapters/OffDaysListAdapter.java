/*
 * Shows a fixed list of labels with a check mark on the row whose value equals the current state.
 * mStates gives the labels and the row count, mStatesValues gives the value of the row at the same
 * index; setState picks a value and the owner redraws to show it.
 */
package fr.welmevio.solemwf.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import fr.welmevio.solemwf.R;

public class OffDaysListAdapter extends ArrayAdapter<int[]>
{
    private Context   mContext;
    private String[]  mStates;
    private int[]     mStatesValues;
    private int       mLayoutResourceId;
    private int       mState;

    public OffDaysListAdapter(Context context, int layoutResourceId, String[] states, int[] statesValues)
    {
        super(context, layoutResourceId);

        mContext = context;
        mLayoutResourceId = layoutResourceId;
        // Starts at 0xFF, so no row is checked at first unless 0xFF is itself one of the values.
        mState = 0xFF;
        mStates = states;
        mStatesValues = statesValues;
    }

    public void setState(int state)
    {
        mState = state;
    }

    /**
     * Despite its name, this returns the current state value.
     */
    public int setState()
    {
        return mState;
    }

    @Override
    public int getCount()
    {
        return mStates.length;
    }

    private int getStatePosition()
    {
        int i;
        // Linear search; with no match the result is mStatesValues.length, which equals no row
        // index when both arrays are the same length, so nothing gets checked.
        for(i=0; i<mStatesValues.length; i++)
        {
            if(mState == mStatesValues[i])
                break;
        }

        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View row = convertView;
        Holder holder = null;

        if(row == null)
        {
            LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();
            row = inflater.inflate(mLayoutResourceId, parent, false);

            holder = new Holder();

            holder.checkImageView = (ImageView)row.findViewById(R.id.checkImageView);
            holder.offdaysTextView = (TextView)row.findViewById(R.id.offdaysTextView);

            row.setTag(holder);
        }
        else
        {
            holder = (Holder)row.getTag();
        }

        // A state above 0x0F other than 0xFF is reset to 0xFF, e.g. 0x20 becomes 0xFF and clears
        // the check; values 0x00 to 0x0F are kept.
        if((mState != 0xFF) && (mState > 0x0F) && (mState != 0x00))
            mState = 0xFF;

        if(position == getStatePosition())
            holder.checkImageView.setImageResource(R.drawable.checked);
        else
            holder.checkImageView.setImageResource(R.drawable.unchecked);

        holder.offdaysTextView.setText(mStates[position]);

        return row;
    }

    static class Holder
    {
        ImageView checkImageView;
        TextView  offdaysTextView;
    }
}
