/*
 * Lists date strings and marks one row, the synchro day, with a green-tinted check icon. setDates
 * and setSynchroDay replace what the next bind reads; the owner has to trigger the redraw.
 */
package fr.welmevio.solemwf.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import fr.welmevio.solemwf.R;

public class PeriodListAdapter extends ArrayAdapter<int[]>
{
    private Context   mContext;
    private String[]  mDates;
    private int       mLayoutResourceId;
    /**
     * Index into mDates of the marked row; starts at 0, the first date.
     */
    private int       mSynchroDay;

    public PeriodListAdapter(Context context, int layoutResourceId, String[] dates)
    {
        super(context, layoutResourceId);

        mContext = context;
        mLayoutResourceId = layoutResourceId;
        mSynchroDay = 0;
        mDates = dates;
    }

    public void setSynchroDay(int day)
    {
        mSynchroDay = day;
    }

    public void setDates(String[] dates)
    {
        mDates = dates;
    }

    @Override
    public int getCount()
    {
        // Row count follows mDates, not the superclass, which was built with no items.
        return mDates.length;
    }

    /**
     * Before marking, an index past the end is clamped to the last date and kept, e.g. day 9 with
     * 7 dates marks row 6.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View row = convertView;
        Holder holder;

        if(row == null)
        {
            LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();
            holder = new Holder();

            row = inflater.inflate(mLayoutResourceId, parent, false);
            holder.ivAlert = (ImageView)row.findViewById(R.id.alertImageView);
            holder.tvTitle = (TextView)row.findViewById(R.id.titleTextView);

            row.setTag(holder);
        }
        else
        {
            holder = (Holder)row.getTag();
        }

        // Invalid saved synchro day ?
        if(mSynchroDay >= mDates.length)
            mSynchroDay = mDates.length - 1;

        holder.ivAlert.setImageResource(R.drawable.tooldone);
        Drawable d = holder.ivAlert.getDrawable();
        // mutate gives this drawable its own state so the colour filter does not tint other users
        // of the same resource.
        d.mutate();
        d.setColorFilter(ContextCompat.getColor(mContext, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);

        // Only the synchro-day row shows the icon; INVISIBLE keeps its space so the titles stay
        // aligned.
        if(position == mSynchroDay)
            holder.ivAlert.setVisibility(View.VISIBLE);
        else
            holder.ivAlert.setVisibility(View.INVISIBLE);

        holder.tvTitle.setText(mDates[position]);

        return row;
    }

    static class Holder
    {
        TextView  tvTitle;
        ImageView ivAlert;
    }
}
