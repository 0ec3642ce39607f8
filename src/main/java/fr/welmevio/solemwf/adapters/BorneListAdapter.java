/*
 * Shows a list of device Bundles, one row per Bundle, with a checked or unchecked image taken from
 * its "selected" flag and a display name. Row data lives only in mDevices, passed to the
 * constructor or swapped with setDevices, and not in the ArrayAdapter's own storage. A swap is not
 * shown until the caller notifies the adapter.
 */
package fr.welmevio.solemwf.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import fr.welmevio.solemwf.R;

import java.util.ArrayList;

public class BorneListAdapter extends ArrayAdapter<int[]> 
{
	// Instance variables
	private int         mLayoutResourceId;
	/**
	 * Must be an Activity, because getView casts it to get the layout inflater.
	 */
	private Context     mContext;
	private ArrayList<Bundle>  mDevices;

	// ---------------------------------------------------------------------------
	//								BorneListAdapter
	// ---------------------------------------------------------------------------
	public BorneListAdapter(Context context,
			   						int layoutResourceId,
			   						ArrayList<Bundle> devices) 
	{
		// No item list is given to super, which is why getCount is overridden to read mDevices.
		super(context, layoutResourceId);
		mContext = context;
		mLayoutResourceId = layoutResourceId;
		mDevices = devices;
	}
	
	public void setDevices(ArrayList<Bundle> devices) {mDevices = devices;}
	
	public int getCount() 
	{
		return mDevices.size();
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
		View row = convertView;
		Holder holder = null;
		
		// A row and its Holder are built only when no recycled row is supplied; a recycled row
		// carries its Holder in its tag.
		if(row == null)
		{
			LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();
			row = inflater.inflate(mLayoutResourceId, parent, false);
			
			holder = new Holder();
			holder.checkImageView = (ImageView)row.findViewById(R.id.checkImageView);
			holder.defaultNameTextView = (TextView)row.findViewById(R.id.defaultNameTextView);
			
			row.setTag(holder);
		}
		else
		{
			holder = (Holder)row.getTag();
		}

		Bundle device = mDevices.get(position);
		// A missing "selected" key counts as unchecked.
		boolean check = device.getBoolean("selected", false);
		
		if (check) {holder.checkImageView.setImageResource(R.drawable.checked);}
		else {holder.checkImageView.setImageResource(R.drawable.unchecked);}
		
		String str = device.getString("nom");
		
		// With no "nom", the name is built from "type" and characters 4 to 9 of "numeroserie". For
		// example, type "X" and serial "ABCD123456XY" give "X_123456", so the serial needs at
		// least ten characters.
		if ((str == null) || (str.length() == 0))
		{
			String serno = device.getString("numeroserie");
			str = String.format("%s_%s", device.getString("type"), serno.substring(4, 10));
		}
		holder.defaultNameTextView.setText(str);
		
		return row;
	}
	
	/**
	 * Caches the two child views so findViewById runs once per inflated row.
	 */
	static class Holder 
	{
		ImageView checkImageView;
		TextView defaultNameTextView;
	}	
}
