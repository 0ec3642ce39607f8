/*
 * Holds one watering window as minutes since midnight, with -1 meaning unset. setTime accepts a
 * pair only when both values are in 0..1439 and otherwise unsets both. getDuration measures the
 * window and lets it wrap past midnight. The pair is serialized to a Parcel in the order from then
 * upto, and to JSON under fixed keys; JSON errors are rethrown as RuntimeException.
 */
package fr.welmevio.wfblbases;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * bean class
 * la durée est exprimé en numberOfMinutes et l'heure debut/fin ici en numberOfMinutes depuis Minuit (même si représentent un horaire HH:mm )
 * 
 */
public class IrrigationStartEnd implements Parcelable {
	
	private int mFromTime;
	private int mUptoTime;
	
	private static final String JSON_CTES_FROMTIME = "FromTime";
	private static final String JSON_CTES_UPTOTIME = "UptoTime";
	public static final int MAXSTARTEND = 8;

	public static final Parcelable.Creator<IrrigationStartEnd> CREATOR
    		= new Parcelable.Creator<IrrigationStartEnd>() {
        public IrrigationStartEnd createFromParcel(Parcel in) {
            return new IrrigationStartEnd(in);
        }

        public IrrigationStartEnd[] newArray(int size) {
            return new IrrigationStartEnd[size];
        }
    };

    public IrrigationStartEnd () {
  		doReset();	
	}

	public void doReset () {
		mFromTime = -1;
		mUptoTime = -1;
	}

	public boolean isReset () {
		// One unset end is enough to count the window as reset.
		return mFromTime==-1 || mUptoTime==-1 ;	
	}


	public void setTime(int from, int upto) {
		// Example: setTime(1300, 1500) unsets both times, because 1500 is past the end of the day.
		if (from<0 || from>=1440 || upto<0 || upto>=1440){
			mFromTime=-1;
			mUptoTime=-1;
		}else{
			mFromTime=from;
			mUptoTime=upto;
		}
	}

	/**
	 * Writes into element 0 of each caller array, so both arrays need at least one slot.
	 */
	public void getTime(int[] from, int[] upto) {
		from[0]=mFromTime;
		upto[0]=mUptoTime;
	}

	public int getFromTime() {
		return mFromTime;
	}

	public int getUptoTime() {
		return mUptoTime;
	}

	/**
	 * No range check here, unlike setTime.
	 */
	public void setFromTime(int time) {
		mFromTime = time;
	}

	public void setUptoTime(int time) {
		mUptoTime = time;
	}
	
	/**
	 * retourne le nb de minutes, 0 si l'heure de début n'est pas définie
	 */
	public int getDuration() {
		int res;
		if (mFromTime < 0) {
			res = 0;
		} else {
			// If upto is not after from, the window is taken to wrap past midnight: from 1380 to
			// 60 gives 1440 - 1320 = 120, and equal times give 1440.
			if(mFromTime < mUptoTime) {
				res = mUptoTime-mFromTime;
			} else {
				// passage de minuit
				res = 1440 - (mFromTime-mUptoTime);
			}
		}
		return res;
	}

	
	public void copyFieldsToStartEnd (IrrigationStartEnd dstStartEnd) {
		// Goes through setTime, so a pair outside 0..1439 arrives in the destination as -1/-1.
		dstStartEnd.setTime(mFromTime,mUptoTime);
	}

	public boolean isDifferent (IrrigationStartEnd dstStartEnd) {
		// One-element arrays carry the two values back out of getTime.
		int[] tFrom=new int[1]; // tableau car par référence
		int[] tUpto=new int[1];
		dstStartEnd.getTime(tFrom,tUpto);
		if (tFrom[0]!=mFromTime || tUpto[0]!=mUptoTime) return true;
		return false;
	}

	//------------------------------------------------------------
    // 
    //		Methods for serializing a StartEnd (Parcel and JSON {@link JSONObject})
    //
    //------------------------------------------------------------
	
	@Override
	public int describeContents() {
		return 0;
	}
	

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mFromTime);
		dest.writeInt(mUptoTime);
	}
	
	private IrrigationStartEnd(Parcel in) {
        // Reads in the same order as writeToParcel.
        mFromTime = in.readInt();
        mUptoTime = in.readInt();
    }
	
	public JSONObject jsonEncode() {
		JSONObject jo = new JSONObject();
		try {
			jo.put(JSON_CTES_FROMTIME,mFromTime );
			jo.put(JSON_CTES_UPTOTIME,mUptoTime );
		} catch (JSONException je) {throw new RuntimeException(je);}
		return jo;
	}

	public void jsonDecode(JSONObject jo) {
		try {
			// If the second key is missing, mFromTime is already overwritten before the
			// RuntimeException is thrown.
			mFromTime = jo.getInt(JSON_CTES_FROMTIME);
			mUptoTime = jo.getInt(JSON_CTES_UPTOTIME);
		} catch(JSONException je){throw new RuntimeException(je);}
	}

}
