/*
 * Sorts products into up to three sections for an ExpandableListView: connected, disconnected and
 * Bluetooth association required. Each section has exactly one child, a grid holding all of that
 * section's products. getProducts rebuilds the title-to-list map and the ordered list of non-empty
 * titles together; group positions always index that ordered list. The constructor and
 * notifyDataSetChanged run the rebuild. Grid taps and long presses hand the touched Product to the
 * owning ProductFragment, and notifyDataSetChanged also switches the fragment's empty placeholder
 * and the activity's floating button.
 */
package fr.welmevio.solemwf.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.activities.MainActivity;
import fr.welmevio.solemwf.custom_views.CustomGridView;
import fr.welmevio.solemwf.fragments.ProductFragment;
import fr.welmevio.wfblshared.Product;

import java.util.ArrayList;
import java.util.HashMap;

public class HomeGridAdapter extends BaseExpandableListAdapter {

	private ArrayList<Product> mProducts = null;
	/**
	 * Fixed titles: index 0 is connected, 1 is disconnected and 2 is association required.
	 */
	private ArrayList<String> mGroupes = new ArrayList<String>();
	/**
	 * Titles of the sections that currently hold products, in display order; getGroupCount and
	 * every group position refer to this list.
	 */
	private ArrayList<String> mGroupesDynamic = new ArrayList<String>();
	/**
	 * Keyed by section title, so the titles in mGroupes must stay distinct.
	 */
	private HashMap<String, ArrayList<Product>> mProductsForExpandable = new HashMap<String, ArrayList<Product>>();
	private ProductFragment mContext;

	public HomeGridAdapter(ProductFragment context, ArrayList<Product> list) {
		super();
		mContext = context;
		mProducts = list;
		String[] mMonTab = { mContext.getString(R.string.connecte),
				mContext.getString(R.string.deconnecte),
				mContext.getString(R.string.bluetoothAssociationRequired) };

		for (String titre : mMonTab) {
			mGroupes.add(titre);
		}
		mProductsForExpandable = getProducts();
	}

	private HashMap<String, ArrayList<Product>> getProducts() {
		HashMap<String, ArrayList<Product>> listDataChild = new HashMap<String, ArrayList<Product>>();
		mGroupesDynamic = new ArrayList<String>();

		ArrayList<Product> local = new ArrayList<Product>();
		ArrayList<Product> deconnecte = new ArrayList<Product>();
		ArrayList<Product> recovery = new ArrayList<Product>();
		// Records where the last product of type 1 or 9 went: 0 for local, 1 for disconnected, -1
		// for none yet. Types 242 and 250 follow that record, so order in mProducts matters. A
		// type 242 that comes before any type 1 or 9 lands in disconnected, because the default
		// branch covers -1.
		int memoMBGroup = -1;

		for (int index = 0; index < mProducts.size(); index++) {
			Product product = mProducts.get(index);
			// Les types 242 et 250 suivent le groupe memorise
			if ((product.mMD.getType() != 242)
					&& (product.mMD.getType() != 250)) {
				// An online product is local when it is reached through the network or the web
				// server, or when it is Bluetooth. Any other online product is counted as
				// disconnected.
				if (product.mCD.isOnline()) {
					if (product.mCD.isByNet()) {
						local.add(product);
						if ((product.mMD.getType() == 1)
								|| (product.mMD.getType() == 9)) {
							memoMBGroup = 0;
						}
					} else if (product.mCD.isByWebSrv()) {
						local.add(product);
						if ((product.mMD.getType() == 1)
								|| (product.mMD.getType() == 9)) {
							memoMBGroup = 0;
						}
					} else if (Product.isBluetooth(product.mMD.getType())) {
						local.add(product);
					} else {
						deconnecte.add(product);
						if ((product.mMD.getType() == 1)
								|| (product.mMD.getType() == 9)) {
							memoMBGroup = 1;
						}
					}
				} else {
					// An offline Bluetooth product with an empty address goes to the
					// association-required section; with an address it goes to disconnected.
					boolean isBLE = Product.isBluetooth(product.mMD.getType());
					if (isBLE) {
						if (product.mMD.getAddress().isEmpty()) {
							recovery.add(product);
						} else {
							deconnecte.add(product);
						}
					} else {
						deconnecte.add(product);
						if ((product.mMD.getType() == 1)
								|| (product.mMD.getType() == 9)) {
							memoMBGroup = 1;
						}
					}
				}
			} else {
				switch (memoMBGroup) {
				case 0:
					local.add(product);
					break;
				default:
					deconnecte.add(product);
					break;
				}
			}
		}

		// Sections are added in fixed order and empty ones are skipped. For example, if only
		// disconnected products exist, the single group 0 is titled disconnected.
		if (local.size() > 0) {
			listDataChild.put(mGroupes.get(0), local); // Header, Child data
			mGroupesDynamic.add(mGroupes.get(0));
		}
		if (deconnecte.size() > 0) {
			listDataChild.put(mGroupes.get(1), deconnecte); // Header, Child
			// data
			mGroupesDynamic.add(mGroupes.get(1));
		}
		if (recovery.size() > 0) {
			listDataChild.put(mGroupes.get(2), recovery); // Header, Child data
			mGroupesDynamic.add(mGroupes.get(2));
		}
		return listDataChild;
	}

	@Override
	public void notifyDataSetChanged() {
		// Rebuilding before super makes the views drawn after the notification read the new
		// grouping.
		mProductsForExpandable = getProducts();
		super.notifyDataSetChanged();

		// On affiche le message de non produits si aucun produits
		if (MainActivity.mApp.mProductArray.size() == 0) {
			mContext.showHolderView(true);
			mContext.mActivity.fab.setVisibility(View.GONE);
		} else {
			mContext.showHolderView(false);
			mContext.mActivity.fab.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public int getGroupCount() {
		return mGroupesDynamic.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Every existing section has exactly one child, the grid showing its whole product list.
		return getGroup(groupPosition) == null ? 0 : 1; // Toujours un element
	}

	@Override
	public Object getGroup(int groupPosition) {
		// Out-of-range positions yield null, which getChildrenCount turns into zero children.
		return mGroupesDynamic.size() <= groupPosition ? null
				: mProductsForExpandable.get(mGroupesDynamic.get(groupPosition));
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		ArrayList<Product> products = (ArrayList<Product>) getGroup(groupPosition);
		return ((products == null) || (products.size() <= childPosition)) ? null
				: products.get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {

		String headerTitle = mGroupesDynamic.get(groupPosition);
		LayoutInflater infalInflater = mContext.getActivity()
				.getLayoutInflater();
		// A new header is inflated on every call, and drawing it expands the group, so sections
		// cannot stay collapsed.
		convertView = infalInflater.inflate(R.layout.home_listgroup, parent,
				false);

		TextView lblListHeader = (TextView) convertView
				.findViewById(R.id.groupTextView);
		lblListHeader.setText(headerTitle);
		((ExpandableListView) parent).expandGroup(groupPosition);

		return convertView;
	}

	static class Holder {
		TextView tvTitle;
		ImageView ivProduct;
		ImageView ivAlert;
	}

	@Override
	public View getChildView(final int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		// The listeners look the section list up again at click time, so a tap resolves against
		// the grouping current at that moment.
		final int mGroupPosition = groupPosition;
		ViewGroup item = getViewGroupChild(convertView, parent);

		CustomGridView gv = (CustomGridView) item.findViewById(R.id.gridview);
		gv.setExpanded(true);
		// A new GridAdapter is built on every bind, even when the grid view is reused.
		gv.setAdapter(new GridAdapter(parent.getContext(),
				(ArrayList<Product>) getGroup(groupPosition)));
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View arg1,
					int position, long id) {
				mContext.handleGridClick(((ArrayList<Product>) getGroup(mGroupPosition))
						.get(position));
			}
		});
		gv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

		@Override
        public boolean onItemLongClick(AdapterView<?> parent, View arg1, int position, long id) {
            mContext.handleGridLongClick(((ArrayList<Product>) getGroup(mGroupPosition))
                    .get(position), parent);
            // Returning true consumes the long press, so no ordinary item click follows it.
            return true;
        }
    });

		return item;
	}

	private ViewGroup getViewGroupChild(View convertView, ViewGroup parent) {
		ViewGroup item = null;

		// A recycled view is reused only if it is a ViewGroup; otherwise grid_layout is inflated
		// without a parent.
		if (convertView instanceof ViewGroup) {
			// Une fois qu'une View a ete affichee, il faut verifier que son
			// type est correct.
			item = (ViewGroup) convertView;
		} else {
			Context context = parent.getContext();
			LayoutInflater inflater = LayoutInflater.from(context);

			item = (ViewGroup) inflater.inflate(R.layout.grid_layout, null);
		}

		return item;

	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

}
