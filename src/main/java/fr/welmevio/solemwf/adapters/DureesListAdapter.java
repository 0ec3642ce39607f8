/*
 * Lists one row per output of a product, each with a station name and a duration shown as hours
 * and minutes. The row count comes from mProduct.mMD.getNbOut(). Names come from
 * mProduct.mID.mStations and durations from mTimes, both indexed by row position, so both arrays
 * need at least that many entries.
 */
package fr.welmevio.solemwf.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import fr.welmevio.solemwf.R;
import fr.welmevio.wfblshared.Product;

public class DureesListAdapter extends ArrayAdapter<int[]> 
{
	// Instance variables
	private int         mLayoutResourceId;
	private Context     mContext;
	/**
	 * Durations in seconds, indexed like the stations. setTimes swaps the array without notifying
	 * the view.
	 */
	private int[]		mTimes;
	private Product		mProduct;

	// ---------------------------------------------------------------------------
	//								DureesListAdapter
	// ---------------------------------------------------------------------------
	public DureesListAdapter(Context context,
			   						int layoutResourceId,
			   						Product product,
			   						int[] times) 
	{
		super(context, layoutResourceId);
		mContext = context;
		mLayoutResourceId = layoutResourceId;
		mTimes = times;
		mProduct = product;
	}
	
	public void setTimes(int[] times) {mTimes = times;}
	
	public int getCount() 
	{
		return mProduct.mMD.getNbOut();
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
		
		int t = mTimes[position];
		
		String nameStation = mProduct.mID.mStations[position].getName();
		// A null or empty station name falls back to the "station" string plus the 1-based
		// position; position 2 gives the suffix " 3".
		if ((nameStation == null) || (nameStation.equals("")))
			nameStation = getContext().getString(R.string.station)+" "+Integer.toString(position+1);
		holder.rankTextView.setText(String.format("%s", nameStation));
		
		// Zero means no duration set and shows the "-- : --" placeholder.
		if (t == 0)
			holder.timeTextView.setText("-- : --");
		else
		{
			// For example, t = 5430 gives hh = 1 and mm = 1830 / 60 = 30, shown as "01:30".
			// Leftover seconds are dropped.
			int hh = t/3600;
			int mm = (t%3600)/60;
			
			holder.timeTextView.setText(String.format("%02d:%02d", hh, mm));
		}
		
		return row;
	}
	
	static class Holder 
	{
		TextView rankTextView;
		TextView timeTextView;
	}	
}
