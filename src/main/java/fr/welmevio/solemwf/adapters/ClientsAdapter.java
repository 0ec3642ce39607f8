/*
 * Lists client JSON objects as "lastName firstName" rows, each section headed by an initial
 * letter, and filters them by a case-insensitive substring search. clients is the list on screen.
 * clientsForSearch is a copy of the initial list, and every query scans that copy, so each search
 * starts again from the full set. publishResults then replaces clients with the matches. Section
 * headers come from an AlphabetIndexer, which must be set through setIndexer before any row is
 * drawn.
 */
package fr.welmevio.solemwf.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.welmevio.solemwf.Log;
import fr.welmevio.solemwf.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientsAdapter extends BaseAdapter implements Filterable
{
	private Context mContext;
	private AlphabetIndexer mIndexer;
	private ArrayList<JSONObject> clients;
	private ArrayList<JSONObject> clientsForSearch;
	private LayoutInflater mInflater;


	public ClientsAdapter(Context context, ArrayList<JSONObject> items) 
	{
		this.mContext = context;
		this.clients = items;
		// The clone is shallow: the same JSONObjects sit in a separate list, so reassigning
		// clients after a filter leaves the full set intact.
		clientsForSearch = (ArrayList<JSONObject>) items.clone();
		mInflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() 
	{
		return clients.size();
	}

	@Override
	public Object getItem(int position) 
	{
		return clients.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		ViewHolder holder;

		if (convertView == null) 
		{
			convertView = mInflater.inflate(R.layout.contact_item, null);
			holder = new ViewHolder();
			holder.sortKeyLayout = (LinearLayout) convertView.findViewById(R.id.groupLayout);
			holder.sortKeyLayout.setClickable(false);
			holder.sortKey = (TextView) convertView.findViewById(R.id.groupTextView);
			holder.clientName = (TextView) convertView.findViewById(R.id.titleTextView);
			// The product image in the contact_item layout is hidden for client rows.
			View v = convertView.findViewById(R.id.productImageView);
			v.setVisibility(View.GONE);
			convertView.setTag(holder);
		} 
		else 
		{
			holder = (ViewHolder) convertView.getTag();
		}

		JSONObject client = clients.get(position);

		try 
		{
			// If a name key is missing, the JSONException is ignored and the TextView keeps its
			// previous text.
			holder.clientName.setText(client.getString("lastName") + " " + client.getString("firstName"));
		} 
		catch (JSONException e) {}
		
		int sect = mIndexer.getSectionForPosition(position);
		int posFS = mIndexer.getPositionForSection(sect);

		// A header shows only on the first row of its section. For example, with rows Adam, Azur
		// and Bert, the section starts are positions 0 and 2, so "A" heads row 0 and "B" heads row
		// 2.
		if (position == posFS) 
		{
			try 
			{
				holder.sortKey.setText(client.getString("lastName").substring(0, 1).toUpperCase());
			} 
			catch (JSONException e) {}
	
			holder.sortKeyLayout.setVisibility(View.VISIBLE);
		} 
		else holder.sortKeyLayout.setVisibility(View.GONE);


		return convertView;
	}

	public void setIndexer(AlphabetIndexer indexer) 
	{
		this.mIndexer = indexer;
	}

	private static class ViewHolder 
	{
		TextView clientName;
		LinearLayout sortKeyLayout;
		TextView sortKey;
	}

	Filter myFilter = new Filter() 
	{
		@SuppressWarnings("unchecked")
		@Override
		public void publishResults(CharSequence constraint, FilterResults results) 
		{
			clients = (ArrayList<JSONObject>) results.values;
			// An empty result invalidates the data set instead of only signalling a change.
			if (results.count > 0) notifyDataSetChanged();
			else notifyDataSetInvalidated();
		}

		@Override
		public FilterResults performFiltering(CharSequence constraint) 
		{
			FilterResults filterResults = new FilterResults();
			ArrayList<JSONObject> tempClients = new ArrayList<JSONObject>();

			// A null constraint skips the scan and returns FilterResults with no values and count
			// 0.
			if (constraint != null && clientsForSearch != null) 
			{
				int length = clientsForSearch.size();
				Log.i("Filtering", "glossaries size" + length);

				for (int i = 0; i < length; i++) 
				{
					JSONObject item = clientsForSearch.get(i);

					try 
					{
						// Both sides are lowercased, so the query "tin p" matches "Martin Paul".
						if ((item.getString("lastName") + " " + item.getString("firstName"))
								.toLowerCase().contains(constraint.toString().toLowerCase())) 
						{
							tempClients.add(item);
						}
					} catch (JSONException e) 	{}

				}
				
				filterResults.values = tempClients;
				filterResults.count = tempClients.size();
				Log.i("Filtering", "Filter result count size" + filterResults.count);
			}

			return filterResults;
		}
	};

	public Filter getFilter() 
	{
		return myFilter;
	}
}
