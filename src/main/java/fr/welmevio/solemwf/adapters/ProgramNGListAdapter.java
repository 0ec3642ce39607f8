/*
 * Lists program names and marks one row, chosen with setSelectedItem, with a green check icon; the
 * product image is always hidden. Names come from the list also given to the superclass, so
 * changes to that list show after a refresh.
 */
package fr.welmevio.solemwf.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import fr.welmevio.solemwf.R;

import java.util.ArrayList;

public class ProgramNGListAdapter extends ArrayAdapter<String>
{
    private Context         mContext;
    private ArrayList<String> mProgramNames = null;
    /**
     * Position of the marked row; -1 marks none, since no position is negative.
     */
    private int     mUpdatingItem;

    public ProgramNGListAdapter(Context context, int layoutResourceId, ArrayList<String> PrgNames )
    {
        super(context, layoutResourceId, PrgNames);

        mContext = context;
        mProgramNames = PrgNames;
        mUpdatingItem = -1;
    }

    public void setSelectedItem(int item)
    {
        mUpdatingItem = item;
    }

    @Override
    public int getCount()
    {
        return mProgramNames.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View row = convertView;
        Holder holder = null;

        if(row == null)
        {
            LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();
            holder = new Holder();

            // Always this layout; the layoutResourceId passed to the constructor only reaches the
            // superclass.
            row = inflater.inflate(R.layout.custom_listitem, parent, false);
            holder.ivProduct = (ImageView)row.findViewById(R.id.productImageView);
            holder.ivAlert = (ImageView)row.findViewById(R.id.alertImageView);
            holder.tvTitle = (TextView)row.findViewById(R.id.titleTextView);

            row.setTag(holder);
        }
        else
        {
            holder = (Holder)row.getTag();
        }

        holder.ivProduct.setVisibility(View.GONE);

        holder.ivAlert.setImageResource(R.drawable.tooldone);
        // mutate comes before the filter so the tint is held by this drawable instead of the
        // shared resource state.
        holder.ivAlert.getDrawable().mutate();
        holder.ivAlert.getDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);

        // Set on every bind because a recycled row may have been the marked one before.
        if(position == mUpdatingItem)
            holder.ivAlert.setVisibility(View.VISIBLE);
        else
            holder.ivAlert.setVisibility(View.INVISIBLE);

        holder.tvTitle.setText(mProgramNames.get(position));

        return row;
    }

    static class Holder
    {
        TextView  tvTitle;
        ImageView ivProduct;
        ImageView ivAlert;
    }
}
