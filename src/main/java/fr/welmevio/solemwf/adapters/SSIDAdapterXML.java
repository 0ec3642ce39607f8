/*
 * Renders each hotspot Bundle as a list row showing a check mark when its "checked" int is
 * nonzero, the SSID text, a security label and a signal icon chosen from the "rssi" string. Rows
 * are recycled through a Holder kept in the view's tag. Inflating the layout and tinting the check
 * mark happen only when a new row view is created, while every call rebinds the row's data.
 */
package fr.welmevio.solemwf.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import fr.welmevio.solemwf.R;

public class SSIDAdapterXML extends ArrayAdapter<Bundle> {
    /**
     * Caches the row's child views so a recycled row needs no findViewById lookups.
     */
    static class Holder {
        ImageView   ivChecked;
        ImageView   ivWifiLevel;
        TextView    tvTitle;
        TextView    tvSecurity;

    }

    private Bundle[]  mHotspots  = null;
    private Context   mContext;
    private int       mLayoutResourceId;

    public SSIDAdapterXML(Context context, int layoutResourceId, Bundle[] sites) {
        super(context, layoutResourceId, sites);

        mContext            = context;
        mLayoutResourceId   = layoutResourceId;
        mHotspots           = sites;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view  = convertView;
        Holder holder;

        if (view == null) {
            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();

            view = inflater.inflate(mLayoutResourceId, parent, false);

            holder                  = new Holder();
            holder.ivChecked        = (ImageView)  view.findViewById(R.id.checkuncheck);
            holder.tvTitle          = (TextView)   view.findViewById(R.id.titleTextView);
            holder.tvSecurity       = (TextView)   view.findViewById(R.id.securityTextView);
            holder.ivWifiLevel      = (ImageView)  view.findViewById(R.id.wifilevelImageView);

            // The drawable is mutated before the green filter is applied so that the tint stays on
            // this copy and does not reach other users of the same drawable resource.
            holder.ivChecked.setImageResource(R.drawable.tooldone);
            Drawable d = holder.ivChecked.getDrawable();
            d.mutate();
            d.setColorFilter(ContextCompat.getColor(mContext, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);
            holder.ivChecked.setVisibility(View.INVISIBLE);

            view.setTag(holder);

        }
        else {
            holder = (Holder) view.getTag();
        }

        Bundle wifi   = mHotspots[position];

        // Both branches set visibility because a recycled row may still show the previous
        // hotspot's check state.
        if (wifi.getInt("checked", 0) != 0) {
            holder.ivChecked.setVisibility(View.VISIBLE);
        }
        else {
            holder.ivChecked.setVisibility(View.INVISIBLE);
        }

        holder.tvTitle.setText(wifi.getString("ssid"));
        String sec  = wifi.getString("securite");
        // A "SANS" security value, in any letter case, is shown as blank text.
        if (sec.equalsIgnoreCase("SANS"))sec="";
        holder.tvSecurity.setText(sec);
        // The string must parse as an int. Example: "-75" fails the -70 test and passes the -80
        // test, so nb is 2 and the icon is "wifi_rssi_2". Any value below -85 keeps nb at 0.
        int wl      = Integer.parseInt(wifi.getString("rssi"));
        int nb      = 0;

        if (wl           >= -70) {
            nb          = 3;
        }
        else
            if (wl       >= -80) {
                nb          = 2;
            }
            else
                if (wl   >= -85) {
                    nb          = 1;
                }

        String drawableName = String.format("wifi_rssi_%d", nb);
        int rId             = mContext.getResources().getIdentifier(drawableName , "drawable", mContext.getPackageName());

        holder.ivWifiLevel.setBackgroundResource(rId);

        return view;
    }
} // class SSIDAdapterXML
