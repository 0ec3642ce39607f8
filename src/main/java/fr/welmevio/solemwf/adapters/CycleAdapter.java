/*
 * Shows each cycle name through ArrayAdapter's own row binding and adds a tinted tick on the right
 * of the row whose position equals the current cycle; setCurrentCycle moves the tick and redraws
 * the list.
 */
package fr.welmevio.solemwf.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import fr.welmevio.solemwf.R;

/**
 * Cycle names for the cycle chooser; the row of the current cycle carries the green tick. The row
 * layout's root is the TextView.
 */
public class CycleAdapter extends ArrayAdapter<String> {

    private Context mContext;
    /**
     * -1 matches no position, so no row is ticked until setCurrentCycle is called.
     */
    private int mCurrentCycle = -1;

    public CycleAdapter(Context context, int resource, ArrayList<String> cycles) {
        super(context, resource, cycles);
        mContext = context;
    }

    public void setCurrentCycle(int cycle) {
        mCurrentCycle = cycle;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        Drawable tick = null;
        if (position == mCurrentCycle) {
            // mutate() gives this row its own drawable state, so the green filter stays off other
            // users of the same resource.
            tick = ContextCompat.getDrawable(mContext, R.drawable.tooldone).mutate();
            tick.setColorFilter(ContextCompat.getColor(mContext, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);
        }
        // A null end drawable clears the tick from a recycled row that carried it before.
        view.setCompoundDrawablesWithIntrinsicBounds(null, null, tick, null);
        return view;
    }
}
