/*
 * Feeds a help list made of numbered instruction rows, then one header row inviting module
 * selection, then one row per discovered module held as a Bundle. getCount and getView both split
 * positions around START_INDEX_MODULE: positions below START_INDEX_MODULE - 1 use the step layout,
 * position START_INDEX_MODULE - 1 is the header, and later positions map to mBundleArray index
 * position - START_INDEX_MODULE. setWfType, setShowSearch and setList only store state, which the
 * next getView or getCount reads. Type 242 switches to a shorter set of step texts with
 * manufacturer-specific wording.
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
import android.widget.ProgressBar;
import android.widget.TextView;

import fr.welmevio.solemwf.R;
import fr.welmevio.wfblbases.WFBLUtils;

import java.util.ArrayList;

public class HelpWFAdapter extends ArrayAdapter<ArrayList<Bundle>> {

	private Context mContext;
	private ArrayList<Bundle> mBundleArray;
	/**
	 * Positions 0 to 3 are step rows and position 4 is the header, so the module at list index i
	 * is drawn at position 5 + i.
	 */
	public static final int START_INDEX_MODULE = 5;
	private boolean mShow = true;
	private int mWfType;

	public HelpWFAdapter(Context context, int resourceId,
			ArrayList<Bundle> array) {
		super(context, resourceId);
		mContext = context;
		mBundleArray = array;
	}

	public void setShowSearch(boolean show) {
		mShow = show;
	}

	public void setList(ArrayList<Bundle> arrayList) {
		mBundleArray = arrayList;
	}

	@Override
	public int getCount() {
		// With three modules the count is 5 + 3 = 8 for any other type, and 5 + 3 - 2 = 6 for type
		// 242.
		int minus = 0;
		if (mWfType == 242) {
			minus = 2;
		}
		return START_INDEX_MODULE + mBundleArray.size() - minus;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
		View row;
		// Every row is inflated fresh, and convertView is never reused.
		if (position < START_INDEX_MODULE - 1) {

			row = inflater.inflate(R.layout.help_listitem, parent, false);

			TextView titleTextView = (TextView) row
					.findViewById(R.id.titleTextView);
			TextView numberTextView = (TextView) row
					.findViewById(R.id.numberTextView);
			TextView didacTextView = (TextView) row
					.findViewById(R.id.didacTextView);
			ImageView didacImageView = (ImageView) row
					.findViewById(R.id.didacImageView);

			// Only the first step row keeps a title. For type 242, each "WF" in the guide title is
			// replaced by the label that WFBLUtils.DonneLibelleManufacturerType returns for the
			// type.
			if (position == 0) {
				if (mWfType != 242) {
					titleTextView.setText(R.string.guidewf);
				} else {
					String s = mContext.getString(R.string.guidewf);
					s = s.replace("WF",
							WFBLUtils.DonneLibelleManufacturerType(mWfType));
					titleTextView.setText(s);
				}
			} else {
				titleTextView.setVisibility(View.GONE);
			}

			// Zero means no resource: the checks below leave the inflated text unchanged, and
			// setBackgroundResource(0) removes any background from the image.
			int iDrawable = 0;
			int iId = 0;
			int iIdDidac = 0;

			if (mWfType != 242) {
				switch (position) {
				case 0:
					iId = R.string.onedot;
					iIdDidac = R.string.didac1;
					break;
				case 1:
					iId = R.string.twodot;
					iIdDidac = R.string.didac2;
					iDrawable = R.drawable.settings;
					break;
				case 2:
					iId = R.string.threedot;
					iIdDidac = R.string.didac3;
					iDrawable = R.drawable.settings_wifi;
					break;
				case 3:
					iId = R.string.fourdot;
					iIdDidac = R.string.didac4;
					break;
				}
			} else {
				// Type 242 fills only the first three steps, and none of them gets an image.
				switch (position) {
				case 0:
					iId = R.string.onedot;
					iIdDidac = R.string.WFIPGuide1;
					break;
				case 1:
					iId = R.string.twodot;
					iIdDidac = R.string.WFIPGuide2;
					break;
				case 2:
					iId = R.string.threedot;
					iIdDidac = R.string.WFIPGuide3;
					break;
				}
			}

			if (iId > 0) {
				numberTextView.setText(iId);
			}
			if (iIdDidac > 0) {
				didacTextView.setText(iIdDidac);
			}

			didacImageView.setBackgroundResource(iDrawable);
		} else {

			row = inflater.inflate(R.layout.help_listitem_wf, parent, false);

			TextView titleTextView = (TextView) row
					.findViewById(R.id.titleTextView);
			TextView nameTextView = (TextView) row
					.findViewById(R.id.nameTextView);
			ProgressBar searchProgressBar = (ProgressBar) row
					.findViewById(R.id.searchProgressBar);

			// The header text is the selectmodule format filled with the manufacturer label. The
			// search spinner stays visible unless setShowSearch(false) was called.
			if (position == START_INDEX_MODULE - 1) {
				titleTextView.setText(String.format(
						mContext.getString(R.string.selectmodule),
						WFBLUtils.DonneLibelleManufacturerType(mWfType)));
				if (!mShow)
					searchProgressBar.setVisibility(View.GONE);
				nameTextView.setVisibility(View.GONE);
			} else {
				titleTextView.setVisibility(View.GONE);
			}

			// Module rows never show the spinner.
			if (position >= START_INDEX_MODULE) {
				searchProgressBar.setVisibility(View.GONE);

				// A position past the end of the current list leaves the row with its inflated
				// defaults instead of throwing.
				if ((position - START_INDEX_MODULE) < mBundleArray.size()) {

					Bundle bexpbl = mBundleArray.get(position
							- START_INDEX_MODULE);

					int curcolor = mContext.getResources().getColor(
							R.color.blackcolor);
					// The Bundle keys are read as they stand. A missing boolean reads as false, so
					// the row is black unless the ininstall flag is set.
					if (bexpbl
							.getBoolean("fr.welmevio.wfblbases.cteswfbl.ininstall")) {
						curcolor = mContext.getResources().getColor(
								R.color.install_color);
					}
					// When the indfu flag is set, the row shows the name followed by the madresse
					// value in parentheses.
					if (bexpbl.getBoolean("fr.welmevio.wfblbases.cteswfbl.indfu")) {
						nameTextView.setText(String.format("%s (%s)", bexpbl
								.getString("fr.welmevio.wfblbases.cteswfbl.name"),
								bexpbl.getString("fr.welmevio.wfblbases.cteswfbl.madresse")));
					} else {
						nameTextView.setText(bexpbl
								.getString("fr.welmevio.wfblbases.cteswfbl.name"));
					}
					nameTextView.setTextColor(curcolor);
				}
			}
		}

		return row;
	}

	public void setWfType(int wfType) {
		mWfType = wfType;
	}
}
