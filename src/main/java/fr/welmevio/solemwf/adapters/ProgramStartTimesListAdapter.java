/*
 * Lists program start times held as minutes since midnight, each labelled with its rank, where -1
 * marks an unused slot. The used times are shown plus the first empty slot as "-- : --", in
 * 24-hour or AM/PM form following the device setting.
 */
package fr.welmevio.solemwf.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import fr.welmevio.solemwf.App;
import fr.welmevio.solemwf.R;

public class ProgramStartTimesListAdapter extends ArrayAdapter<int[]>
{
    private Context   mContext;
    private int[]     mTimes;
    private int       mLayoutResourceId;

    public ProgramStartTimesListAdapter(Context context, int layoutResourceId, int[] times)
    {
        super(context, layoutResourceId);

        mContext = context;
        mLayoutResourceId = layoutResourceId;
        mTimes = times;
    }

    public void setTimes(int[] times)
    {
        mTimes = times;
    }

    @Override
    public int getCount()
    {
        // The count stops at the first -1 and includes it, e.g. {360, 1110, -1, -1} gives 3 rows:
        // two times and one blank slot. With no -1 every entry is shown; an empty array gives 0.
        int i;

        for(i=0; i<mTimes.length; i++)
        {
            if(mTimes[i] == (-1))
                return (i+1);
        }

        return mTimes.length;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View row = convertView;
        Holder holder = null;

        int t, hh, mm;

        if(row == null)
        {
            LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();
            row = inflater.inflate(mLayoutResourceId, parent, false);

            holder = new Holder();

            holder.rankTextView = (TextView)row.findViewById(R.id.rankTextView);
            holder.timeTextView = (TextView)row.findViewById(R.id.timeTextView);

            row.setTag(holder);
        }
        else
        {
            holder = (Holder)row.getTag();
        }

        t = mTimes[position];

        String depart = mContext.getString(R.string.depart);
        holder.rankTextView.setText(String.format("%s %d", depart, position+1));

        // Any negative value prints the placeholder, not only -1.
        if(t < 0)
        {
            holder.timeTextView.setText("-- : --");
        }
        else
        {
            // E.g. 1110 gives hh 18 and mm 30.
            hh = t / 60;
            mm = t % 60;

            // The setting is read from the app-wide context on every bind, so a changed setting
            // shows on the next redraw.
            if(DateFormat.is24HourFormat(App.context()))
                holder.timeTextView.setText(String.format("%02d:%02d", hh, mm));
            else
            {
                // 12-hour form: 5 gives "12:05 AM", 750 gives "12:30 PM" (hour 12 kept) and 1110
                // gives "06:30 PM".
                if(hh < 12)
                    holder.timeTextView.setText(String.format("%02d:%02d AM", (hh==0) ? 12 : hh, mm));
                else
                    holder.timeTextView.setText(String.format("%02d:%02d PM", (hh>12) ? hh-12 : hh, mm));
            }
        }

        return row;
    }

    static class Holder
    {
        TextView  rankTextView;
        TextView  timeTextView;
    }
}
