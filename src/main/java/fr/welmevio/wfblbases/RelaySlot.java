/*
 * Holds one time slot as start and end minutes since midnight plus a days value; 1440 (24*60) in
 * both times marks an unset slot. setTime enforces the range 0..1439, whereas jsonDecode and the
 * Parcel constructor store values without checking them. RelayLine calls these methods to copy,
 * compare, sort and encode slots in both JSON layouts.
 */
package fr.welmevio.wfblbases;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class RelaySlot implements android.os.Parcelable {
	private int mFrom;
	private int mTo;
	private int mDays;

	public RelaySlot() {
		doReset();
	}
	
	/**
	 * The reset state is both times at 1440 and days at 0, which is exactly what isReset tests.
	 */
	public void doReset() {
		mFrom = 24*60;
		mTo = 24*60;
		mDays = 0;
	}

	public boolean isReset() {
		return (mFrom == 24*60 && mTo == 24*60 && mDays == 0);
	}
	
	/**
	 * If either bound is outside 0..1439, both times reset to 1440; for example setTime(-1, 600)
	 * stores 1440 and 1440.
	 */
	public void setTime(int from, int to) {
		if ((from <0) || (from > (24*60-1)) || (to <0) || (to > (24*60-1))) {
			mFrom = 24*60;
			mTo = 24*60;
		} else {
			mFrom = from;
			mTo = to;
		}
	}
	
	/**
	 * Results come back through the first element of each single-element array.
	 */
	public void getTime(int[] from, int[] upto) {
		from[0] = mFrom;
		upto[0] = mTo;
	}

	/**
	 * Counts minutes from start to end and wraps past midnight when the end is not after the
	 * start: from 1380 to 60 gives 1440 - 1320 = 120, and equal times, as in a reset slot, give
	 * 1440.
	 */
	public int getDuration() {
		int duration = 0;
		if (mFrom >= 0) {
			if (mFrom < mTo) {
				duration = mTo - mFrom;
			} else {
				duration = 24*60 - (mFrom - mTo);
			}
		}
		return duration;
	}
	
	public int getDays() {
		return mDays;
	}
	
	/**
	 * Stores only values below 128; any other value leaves mDays unchanged.
	 */
	public void setDays(int days) {
		if ( days < 128 ) {
			mDays = days;
		}
	}
	
	public void copyFieldsTo(RelaySlot to) {
		to.setTime(mFrom, mTo);
		to.setDays(mDays);
	}
	
	public boolean isDifferent(RelaySlot dstSlot) {
		int [] tFrom = new int[1];
		int [] tUpto = new int[1];
		dstSlot.getTime(tFrom, tUpto);
		return ( (tFrom[0] != mFrom) || (tUpto[0] != mTo) || (dstSlot.getDays() != mDays) );
	}
	
	private static final String JSON_CTES_FROMTIME = "FromTime";
	private static final String JSON_CTES_UPTOTIME = "UptoTime";
	private static final String JSON_CTES_RUNNINGDAYS	= "RunningDays";
	
	public void jsonEncode(JSONObject jo) {
    	try {
    		jo.put(JSON_CTES_FROMTIME, mFrom);
    		jo.put(JSON_CTES_UPTOTIME, mTo);
    		jo.put(JSON_CTES_RUNNINGDAYS, mDays);
    	} catch (JSONException je) {
    		throw new RuntimeException(je);
    	}
    }

	/**
	 * A missing or non-integer key throws a RuntimeException, and fields read before it keep their
	 * new values.
	 */
	public void jsonDecode(JSONObject jo) {
		try {
			mFrom = jo.getInt(JSON_CTES_FROMTIME);
			mTo   = jo.getInt(JSON_CTES_UPTOTIME);
			mDays = jo.getInt(JSON_CTES_RUNNINGDAYS);
		} catch (JSONException je) {
			throw new RuntimeException(je);
		}
	}
	
	@Override
	public int describeContents() { return 0; }
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mFrom);
		dest.writeInt(mTo);
		dest.writeInt(mDays);
	}
	public static final Parcelable.Creator<RelaySlot> CREATOR = new Parcelable.Creator<RelaySlot>() {
		public RelaySlot createFromParcel(Parcel in) { return new RelaySlot(in); }
		public RelaySlot[] newArray(int size) { return new RelaySlot[size]; }
	};
	private RelaySlot(Parcel in) {
		mFrom = in.readInt();
		mTo = in.readInt();
		mDays = in.readInt();
	}
}
