/*
 * Builds a Bluetooth help list: two fixed instruction rows, then one row per scanned module
 * Bundle. getCount adds two to the Bundle count, and getView maps position p (2 or more) to Bundle
 * p - 2. Every row is inflated fresh and convertView is ignored, so a recycled row of the other
 * layout is never reused. setBlType supplies the module type named in the header of the first
 * module row, and setList swaps in new Bundles.
 */
package fr.welmevio.solemwf.adapters;

import android.app.Activity;
import android.content.Context;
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
import fr.welmevio.wfblbases.GeneralData;

import java.util.ArrayList;

public class HelpBlAdapter extends ArrayAdapter<ArrayList<Bundle>>
{
	// Instance variables
	private Context       mContext;
	private ArrayList<Bundle>  mBundleArray;
    /**
     * Inserted into the "selectmodule" text on row 2; it stays null until setBlType is called.
     */
    private String        mBlType;

	// ---------------------------------------------------------------------------
	//								HelpBlAdapter
	// ---------------------------------------------------------------------------
    public HelpBlAdapter(Context context,
    						int layoutResourceId,
    						ArrayList<Bundle> item) 
    {
    // layoutResourceId only reaches super; getView inflates its own two layouts.
    super(context, layoutResourceId);
        mContext = context;
        mBundleArray = item;
    }

    public void setBlType(String blType) {mBlType = blType;}
    public void setList(ArrayList<Bundle> item) {mBundleArray = item;}
    
    @Override
	public int getCount() 
    {
		// For example, three modules give five rows; an empty list gives only the two instruction
		// rows.
		return mBundleArray.size() + 2;
	}
    
    @Override
    // ---------------------------------------------------------------------------
    //								getView
    // ---------------------------------------------------------------------------
    /**
     * View content
     * 
     * @param position  (int) 
     * @param convertView  (View) 
     * @param parent  (ViewGroup) 
     * @return View
     */
    public View getView(int position, View convertView, ViewGroup parent) 
    {
    	View row = null;
    	LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();

    	if (position < 2)
    	{
 			row = inflater.inflate(R.layout.help_listitem, parent, false);
 			
 			TextView titleTextView = (TextView)row.findViewById(R.id.titleTextView);
 			TextView numberTextView = (TextView)row.findViewById(R.id.numberTextView);
 			TextView didacTextView = (TextView)row.findViewById(R.id.didacTextView);
 			ImageView didacImageView = (ImageView)row.findViewById(R.id.didacImageView);
 			
 			// Only row 0 has a title and an image; row 1 hides its title and clears its image with
 			// resource 0.
 			if (position == 0) titleTextView.setText(R.string.guidebl); else titleTextView.setVisibility(View.GONE);
 			numberTextView.setText(position == 0 ? R.string.onedot : R.string.twodot);
 			didacTextView.setText(position == 0 ? R.string.didacBL1 : R.string.didacBL2);
 			if (position == 0)
 				didacImageView.setBackgroundResource(R.drawable.settings_bluetooth);
 			else
 				didacImageView.setBackgroundResource(0);
    	}
    	else
    	{
 			row = inflater.inflate(R.layout.help_listitem_bl, parent, false);
 			
 			TextView titleTextView = (TextView)row.findViewById(R.id.titleTextView);
 			TextView nameTextView = (TextView)row.findViewById(R.id.nameTextView);
 			ImageView rssiImageView = (ImageView)row.findViewById(R.id.rssiImageView);
 			
 			// Only the first module row carries the header with mBlType.
 			if (position == 2) 
 				titleTextView.setText(String.format(mContext.getString(R.string.selectmodule), mBlType));
 			else
 				titleTextView.setVisibility(View.GONE);

 			// A position past the end of the list keeps only the header part of the row; for
 			// example, with three Bundles, position 4 reads index 2.
 			if (position - 2 < mBundleArray.size()) {
	 			Bundle bleBundle = mBundleArray.get(position - 2);
	 			int blueColor = mContext.getResources().getColor(R.color.blackcolor);
	 			// Modules flagged "ininstall" use install_color for their name instead of
	 			// blackcolor.
	 			if (bleBundle.getBoolean("fr.welmevio.wfblbases.cteswfbl.ininstall"))
	 			{
	 				blueColor = mContext.getResources().getColor(R.color.install_color);
	 			}
	 			// Modules flagged "indfu" show "name (madresse)" instead of the name alone.
	 			if (bleBundle.getBoolean("fr.welmevio.wfblbases.cteswfbl.indfu"))
	 			{
	 				nameTextView.setText(String.format("%s (%s)", bleBundle.getString("fr.welmevio.wfblbases.cteswfbl.name"), bleBundle.getString("fr.welmevio.wfblbases.cteswfbl.madresse")));
	 			}
	 			else
	 			{
	 				nameTextView.setText(bleBundle.getString("fr.welmevio.wfblbases.cteswfbl.name"));
	 			}
	            nameTextView.setTextColor(blueColor);
	            
	 			// The raw RSSI is mapped to a level by GeneralData.RssiRawToLevel, and the
	 			// drawable with that name is looked up at runtime; level 3 gives "rssi3".
	 			String rssi = String.format("rssi%d", GeneralData.RssiRawToLevel(bleBundle.getInt("fr.welmevio.wfblbases.cteswfbl.rssi")));
	            int rId = mContext.getResources().getIdentifier(rssi, "drawable", mContext.getPackageName());
	            Drawable d = ContextCompat.getDrawable(mContext, rId);
	            rssiImageView.setImageDrawable(d);
 			}
    	}
 		
    	return row;
	}    
}
