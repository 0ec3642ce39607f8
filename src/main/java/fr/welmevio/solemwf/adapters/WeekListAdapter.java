/*
 * Shows one row per entry of a boolean array, with a checkbox mirroring that entry and a label
 * taken from the string resource named after the day at that position. The row count comes from
 * the array, not from the base adapter's item list, so setSelectedDays changes what is shown.
 * Nothing here calls notifyDataSetChanged, so the list redraws only when the caller triggers it.
 */
package fr.welmevio.solemwf.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import fr.welmevio.solemwf.R;

public class WeekListAdapter extends ArrayAdapter<int[]> {
    static class Holder {
        CheckBox    dayCheckBox;
        TextView    tvTitle;
    }

    private Context     mContext;
    private int         mLayoutResourceId;
    private boolean[]   mSelectedDays;
    /**
     * These are string resource names looked up at runtime, not display text. Index 0 is the first
     * row, so the selection array may hold at most seven entries.
     */
    private static String[] weekDays = new String[] {"Lundi", "Mardi", "Mercredi", "Jeudi", "Vendredi", "Samedi", "Dimanche"};

    public WeekListAdapter(Context context, int layoutResourceId, boolean[] selectedDays) {
        // No items go to the base class, so its own list stays empty and getCount is overridden to
        // use the array length.
        super(context, layoutResourceId);

        mContext            = context;
        mLayoutResourceId   = layoutResourceId;
        mSelectedDays       = selectedDays;
    }

    public void setSelectedDays (boolean[] selectedDays) {
        mSelectedDays       = selectedDays;
    }

    @Override
    public int getCount() {

        return mSelectedDays.length;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view   = convertView;
        Holder holder;

        if (view == null) {
            LayoutInflater inflater         = ((Activity) mContext).getLayoutInflater();
            holder      = new Holder();

            view        = inflater.inflate(mLayoutResourceId, parent, false);
            holder.dayCheckBox  = (CheckBox) view.findViewById(R.id.daySwitch);
            holder.tvTitle      = (TextView) view.findViewById(R.id.titleTextView);

            view.setTag(holder);
        }
        else {
            holder          = (Holder) view.getTag();
        }

        // Both states are set explicitly because a recycled row may carry the previous day's check
        // state.
        if (mSelectedDays[position]) {
            holder.dayCheckBox.setChecked(true);
        }
        else {
            holder.dayCheckBox.setChecked(false);
        }

        // Example: position 2 resolves the string resource named "Mercredi", and its id is passed
        // to setText.
        int id = mContext.getResources().getIdentifier(weekDays[position] , "string", mContext.getPackageName());
        holder.tvTitle.setText(id);

        return view;
    }
}
