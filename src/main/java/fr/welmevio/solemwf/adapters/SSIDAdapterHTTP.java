/*
 * Lists Wi-Fi hotspots with SSID, security label, a signal-strength icon and a green check on
 * entries whose mbChecked flag is set. Every field is read from the hotspot object at bind time,
 * so changing mbChecked and redrawing updates the check marks.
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

import fr.welmevio.httplink.UnHotspotInstallation;
import fr.welmevio.solemwf.R;

import java.util.ArrayList;

public class SSIDAdapterHTTP extends ArrayAdapter<UnHotspotInstallation>
{
    private Context   mContext;
    private int mLayoutResourceId;
    private ArrayList<UnHotspotInstallation> mHotspots = null;

    public SSIDAdapterHTTP(Context context, int layoutResourceId, ArrayList<UnHotspotInstallation> hotspots)
    {
        super(context, layoutResourceId, hotspots);

        mContext = context;
        mLayoutResourceId = layoutResourceId;
        mHotspots = hotspots;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View row = convertView;
        Holder holder;

        if(row == null)
        {
            LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();
            row = inflater.inflate(mLayoutResourceId, parent, false);

            holder = new Holder();

            holder.ivChecked = (ImageView)row.findViewById(R.id.checkuncheck);
            holder.tvTitle = (TextView)row.findViewById(R.id.titleTextView);
            holder.tvSecurity = (TextView)row.findViewById(R.id.securityTextView);
            holder.ivWifiLevel = (ImageView)row.findViewById(R.id.wifilevelImageView);

            // Icon and tint are set once at inflation; a recycled row keeps its tinted drawable,
            // so binds only toggle visibility, and mutate keeps the filter off other uses of the
            // resource.
            holder.ivChecked.setImageResource(R.drawable.tooldone);
            Drawable d = holder.ivChecked.getDrawable();
            d.mutate();
            d.setColorFilter(ContextCompat.getColor(mContext, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);
            holder.ivChecked.setVisibility(View.INVISIBLE);

            row.setTag(holder);
        }
        else
        {
            holder = (Holder)row.getTag();
        }

        UnHotspotInstallation hotspot = mHotspots.get(position);

        if(hotspot.mbChecked)
            holder.ivChecked.setVisibility(View.VISIBLE);
        else
            holder.ivChecked.setVisibility(View.INVISIBLE);

        holder.tvTitle.setText(hotspot.mSSID);

        String sec = hotspot.mSecurite;
        // A security value of "SANS", in any case, is shown as empty text.
        if(sec.equalsIgnoreCase("SANS"))
            sec = "";
        holder.tvSecurity.setText(sec);

        int wl = hotspot.mRSSI;

        int nb;
        // RSSI in dBm becomes 0 to 3 bars, each bound inclusive: -70 and -65 give 3, -75 gives 2,
        // -82 gives 1, -90 gives 0.
        if(wl >= -70)
            nb = 3;
        else if(wl >= -80)
            nb = 2;
        else if(wl >= -85)
            nb = 1;
        else
            nb = 0;

        String drawableName = String.format("wifi_rssi_%d", nb);
        // The drawable is found by name, so resources wifi_rssi_0 to wifi_rssi_3 must exist;
        // getIdentifier returns 0 when no such name is found.
        int rId = mContext.getResources().getIdentifier(drawableName, "drawable", mContext.getPackageName());

        // Set as the background rather than the image source, leaving the image slot empty.
        holder.ivWifiLevel.setBackgroundResource(rId);

        return row;
    }

    static class Holder
    {
        TextView  tvTitle;
        TextView  tvSecurity;
        ImageView ivChecked;
        ImageView ivWifiLevel;
    }
}
