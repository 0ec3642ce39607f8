/*
 * Shows a list of JSON objects as rows that carry only a title, taken from each object's "name"
 * field. getView reuses recycled rows through a Holder kept in the row tag, hides both images on
 * every bind, then sets the title.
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

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class LibrariesAdapter extends ArrayAdapter<JSONObject>
{
    private Context         mContext;
    /**
     * Same list that is handed to the superclass; getCount reads its size directly, so adding to
     * or removing from this list changes the row count after a refresh.
     */
    private ArrayList<JSONObject> mPrograms = null;

    public LibrariesAdapter(Context context, ArrayList<JSONObject> programs)
    {
        super(context, 0, programs);

        mContext = context;
        mPrograms = programs;
    }

    @Override
    public int getCount()
    {
        return mPrograms.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View row = convertView;
        Holder holder = null;

        if(row == null)
        {
            // The context must be an Activity because its inflater is used here; any other Context
            // type fails this cast.
            LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();
            holder = new Holder();

            row = inflater.inflate(R.layout.home_listitem, parent, false);
            holder.ivProduct = (ImageView)row.findViewById(R.id.productImageView);
            holder.ivAlert = (ImageView)row.findViewById(R.id.alertImageView);
            holder.tvTitle = (TextView)row.findViewById(R.id.titleTextView);

            row.setTag(holder);
        }
        else
        {
            holder = (Holder)row.getTag();
        }

        // Hidden on every bind, not only when the row is first inflated, so a recycled row never
        // shows either image.
        holder.ivProduct.setVisibility(View.GONE);
        holder.ivAlert.setVisibility(View.GONE);

        try
        {
            // If the object has no string "name", the exception is swallowed and a recycled row
            // keeps the title it showed before.
            holder.tvTitle.setText(mPrograms.get(position).getString("name"));
        }
        catch (JSONException e)
        {
        }

        return row;
    }

    static class Holder
    {
        TextView  tvTitle;
        ImageView ivProduct;
        ImageView ivAlert;
    }
}
