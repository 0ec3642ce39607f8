/*
 * Models one relay line as a name, a random flag, eight time slots and id and timestamp strings,
 * and converts it between two JSON layouts and an Android Parcel. jsonEncode and jsonDecode use a
 * layout with one object per slot. jsonIJCEncode and jsonIJCDecode use parallel per-slot arrays
 * plus a nested characteristics object, and map the unset slot time 1440 to and from -1. The
 * comparison methods read names through getName, which rewrites a known default prefix in place,
 * so comparing also normalizes the stored names of both lines. The constructors, the copy and the
 * JSON loops all assume exactly eight slots.
 */
package fr.welmevio.wfblbases;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RelayLine implements android.os.Parcelable {
	/**
	 * Words that checkTrads tests as a name prefix; a word only matches when a space follows it in
	 * the name.
	 */
	private static String[] trads = {"Line","Linka","Verbindung","Línea","Ligne","Linija","Kapcsolat","Sor","Linea","Linia","Linha","Linie","Hat","Линия"};
	/**
	 * Sent as programType by jsonIJCEncode; both constructors set it to 2, and it is never read
	 * from JSON or a parcel.
	 */
	private int affectation;
	private boolean mRandom;
	private String mName;
	public RelaySlot[] mSlots;
	private String mId;
	private String updatedAt;
	private String sentAt;
	
	public RelayLine()
	{
		mName = "";
		mRandom = false;
		mSlots = new RelaySlot [8];
		for (int i=0; i<8; i++) {
			mSlots[i] = new RelaySlot();
		}
		mId = "";
		updatedAt = "";
		sentAt = "";
		affectation = 2;
	}

	/**
	 * Clears the random flag, the name and every slot, but keeps the id, both timestamps and
	 * affectation.
	 */
	public void doReset() {
		mRandom = false;
		mName = "";
		for (RelaySlot s : mSlots) {
			s.doReset();
		}
	}

	/**
	 * True only when the line is not random and every slot is reset; the name, id and timestamps
	 * are not checked.
	 */
	public boolean isReset() {
		boolean result = false;
		if (!mRandom) {
			for (RelaySlot s : mSlots) {
				if (!s.isReset()) return result;
			}
			result = true;
		}
		return result;
	}

	// Replaces a default line name prefix in any known language by the localized one
	private void checkTrads() {
		for (String trad : trads) {
			if (mName.startsWith(trad + " ")) {
				// replaceFirst takes a regex, but none of the words contains metacharacters, so
				// the first literal occurrence, which is the prefix, is replaced. For example
				// "Linka 2" becomes the localized word followed by " 2".
				mName = mName.replaceFirst(trad, ApplicationStringSingleton.getStringResourceByName("ligne"));
				break;
			}
		}
	}

	/**
	 * Mutates mName before returning it, so the stored name stays localized from then on.
	 */
	public String getName() { checkTrads(); return mName; }
	public void setName(String newName) { mName = newName; }

	public String getId() { return mId; }
	public void setId(String id) { mId = id; }
	
	public boolean isRandom() { return mRandom; }
	public void setRandom(boolean random) { mRandom = random; }

	public String getUpdatedAt() { return updatedAt; }
	public void setUpdatedAt(String updateTime) { updatedAt = updateTime; }

	public String getSentAt() { return sentAt; }
	public void setSentAt(String sentTime) { sentAt = sentTime; }

	/**
	 * Copies the random flag, the name only when it is non-empty, each slot and both timestamps;
	 * the target's id and affectation are left as they are. Slot values pass through the target's
	 * setTime and setDays, so out-of-range times become 1440 and days of 128 or more are not
	 * copied.
	 */
	public void copyFieldsTo(RelayLine to) {
		to.setRandom(mRandom);
		if ( ! mName.isEmpty()) to.setName(mName);
		for (int i=0; i<8; i++) {
			mSlots[i].copyFieldsTo(to.mSlots[i]);
		}
		to.updatedAt = updatedAt;
		to.sentAt = sentAt;
	}
	
	/**
	 * Compares the random flag, the localized names and each slot by index; the id and timestamps
	 * are ignored. The loop runs over this line's slot count, so the other line needs at least as
	 * many slots.
	 */
	public boolean isDifferent(RelayLine orgWire) {
		boolean different = true;
		if ( (mRandom == orgWire.isRandom()) && (getName().equals(orgWire.getName())) ) {
			for (int i=0; i<mSlots.length; i++) {
				if (mSlots[i].isDifferent(orgWire.mSlots[i])) return different;
			}
			different = false;
		}
		return different;
	}
	
	public boolean isNameDifferent(RelayLine orgWire) {
		return ( ! getName().equals(orgWire.getName()));
	}
	
	/**
	 * Same slot-by-slot test as isDifferent, without the flag or the name.
	 */
	public boolean areSlotsDifferent(RelayLine orgWire) {
		boolean different = true;
		for (int i=0; i<mSlots.length; i++) {
			if (mSlots[i].isDifferent(orgWire.mSlots[i])) return different;
		}
		different = false;
		return different;
	}
	
	
	/**
	 * Orders slots by start minute through the stable Collections.sort, then writes them back into
	 * the same array. Slots whose start and end are both -1 go last, and reset slots, which hold
	 * 1440, land after every slot that starts below 1440. Example: starts 600 and 480 come out as
	 * 480, 600, and slots with equal starts keep their order.
	 */
	public void sortSlots()
    {
    	ArrayList<RelaySlot> toSort = new ArrayList<RelaySlot>();
    	for (int i=0; i < mSlots.length; i++) {
    		toSort.add(mSlots[i]);
    	}
    	Collections.sort(toSort, new Comparator<Object>() {
			public int compare(Object o1, Object o2) {
				int [] from1 = new int [1];
				int [] upto1 = new int [1];
				int [] from2= new int [1];
				int [] upto2 = new int [1];
				((RelaySlot)o1).getTime(from1, upto1);
				((RelaySlot)o2).getTime(from2, upto2);
				int result;
				if ((from1[0] == -1) && (upto1[0] == -1) && (from2[0] == -1) && (upto2[0] == -1))
					result = 0;
				else if ((from1[0] == -1) && (upto1[0] == -1))
					result = 1;
				else if ((from2[0] == -1) && (upto2[0] == -1))
					result = -1;
				else if (from1[0] < from2[0])
					result = -1;
				else if (from1[0] == from2[0])
					result = 0;
				else
					result = 1;
				return result;
			}
    	});
    	for (int i=0; i < mSlots.length; i++) {
    		mSlots[i] = toSort.get(i);
    	}
    }
	
    private static final String JSON_CTES_RANDOM = "Random";
	private static final String JSON_CTES_NAME = "Name";
	private static final String JSON_CTES_SLOTS	= "Slots";
	private static final String JSON_CTES_UPDATED_AT	= "realyUpdatedAt";
	private static final String JSON_CTES_SENT_AT	= "sentAt";
	
	private static final String JSON_CTES_WEB_ID = "id";
	private static final String JSON_CTES_WEB_ST = "startTimes";
	private static final String JSON_CTES_WEB_STC = "startTimesCycles";
	private static final String JSON_CTES_WEB_DS = "stationsDuration";
	private static final String JSON_CTES_WEB_NAME = "name";
	private static final String JSON_CTES_WEB_CHARAC = "programCharacteristics";
	private static final String JSON_CTES_WEB_RANDOM = "isRandom";
	private static final String JSON_CTES_WEB_TYPE = "programType";
	
	/**
	 * Writes the stored layout: random as 1 or 0, the raw name (not localized), eight slot
	 * objects, the id and both timestamps. A JSONException is rethrown as a RuntimeException.
	 */
	public void jsonEncode(JSONObject jo) {
    	try {
    		jo.put(JSON_CTES_RANDOM, mRandom?1:0);
    		jo.put(JSON_CTES_NAME, mName);
    		JSONArray ja = new JSONArray();
    		JSONObject jSlot;
			for (int i=0; i < 8; i++) {
				jSlot = new JSONObject();
				mSlots[i].jsonEncode(jSlot);
				ja.put(jSlot);
			}
    		jo.put(JSON_CTES_SLOTS, ja);
    		jo.put(JSON_CTES_WEB_ID, mId);
    		jo.put(JSON_CTES_UPDATED_AT, updatedAt);
    		jo.put(JSON_CTES_SENT_AT, sentAt);
    	} catch (JSONException je) {
    		throw new RuntimeException(je);
    	}
    }
	
	/**
	 * Writes the web layout: three arrays indexed by slot hold each slot's start, its upto value
	 * and its days, and a nested object holds programType and isRandom. A JSONException is caught
	 * here, so jo keeps only the keys that were put before it.
	 */
	public void jsonIJCEncode(JSONObject jo) {
    	try {
    		jo.put(JSON_CTES_WEB_NAME, mName);
    		int [] from = new int[1];
			int [] to = new int[1];
			JSONArray jst = new JSONArray();
			JSONArray jd = new JSONArray();
			JSONArray jdays = new JSONArray();
			for (int i=0; i < 8; i++) {
				mSlots[i].getTime(from, to);
				// an unset slot (1440) is sent as -1
				if ((from[0] == 1440) || (to[0] == 1440)){
					// Both values become -1 when either one is 1440, so a slot is never sent half
					// set.
					from[0] = -1;
					to[0] = -1;
				}
				jst.put(from[0]);
				jd.put(to[0]);
				jdays.put(mSlots[i].getDays());
			}
			jo.put(JSON_CTES_WEB_ST, jst);
			jo.put(JSON_CTES_WEB_DS, jd);
			jo.put(JSON_CTES_WEB_STC, jdays); 
			
			JSONObject jchar = new JSONObject();
			jchar.put(JSON_CTES_WEB_TYPE, affectation);
			jchar.put(JSON_CTES_WEB_RANDOM, isRandom()); 
			jo.put(JSON_CTES_WEB_CHARAC, jchar);
			
			jo.put(JSON_CTES_WEB_ID, mId);
    	} catch (JSONException je) {
    	}
    }

    /**
     * Each key is read in its own try, so a missing or mistyped key keeps the current value. A
     * slot array that is too short stops the loop with a caught JSONException and leaves the later
     * slots unchanged. A slot object that lacks a key throws RelaySlot's RuntimeException out of
     * this method.
     */
    public void jsonDecode(JSONObject jo) {
    	JSONArray ja;
    	try { mRandom = (jo.getInt(JSON_CTES_RANDOM) != 0); } catch (JSONException je) { }
    	try { mName = jo.getString(JSON_CTES_NAME); } catch (JSONException je) { }
    	try {
    		ja = jo.getJSONArray(JSON_CTES_SLOTS);
    		for (int i=0; i < 8; i++) {
    			RelaySlot mS = mSlots[i];
    			mS.jsonDecode((JSONObject) ja.get(i));
    		}
    	} catch (JSONException je) { }
    	try { mId = jo.getString(JSON_CTES_WEB_ID); } catch (JSONException je) { }
    	try { updatedAt = jo.getString(JSON_CTES_UPDATED_AT); } catch (JSONException je) { }
    	try { sentAt = jo.getString(JSON_CTES_SENT_AT); } catch (JSONException je) { }
    }
	
	/**
	 * The name, the three slot arrays, the random flag and each string key fail independently; a
	 * failure inside the loop keeps the slots already set. Times go through setTime, so values
	 * outside 0..1439 reset the slot's times to 1440, and setDays ignores values of 128 or more.
	 * Example: start 420 and second value 480 are stored as from 420 and upto 480.
	 */
	public void jsonIJCDecode(JSONObject jo) {
    	try { mName = jo.getString(JSON_CTES_WEB_NAME); } catch (JSONException je) { }
    	try {
    		JSONArray js, jd, jc;
    		js = jo.getJSONArray(JSON_CTES_WEB_ST);
    		jd = jo.getJSONArray(JSON_CTES_WEB_DS);
    		jc = jo.getJSONArray(JSON_CTES_WEB_STC);
    		int start, dur;
    		for (int i=0; i < 8; i++) {
    			start = js.getInt(i);
    			dur = jd.getInt(i);
    			// -1 from the web means an unset slot (1440)
    			if ((start == -1) || (dur == -1)) {
    				start = dur = 1440;
    			}
    			mSlots[i].setTime(start, dur);
    			mSlots[i].setDays(jc.getInt(i));
			}
    	} catch (JSONException je) { }
    	try {
    		JSONObject jpc = jo.getJSONObject(JSON_CTES_WEB_CHARAC);
    		// optBoolean returns false when isRandom is absent, so a characteristics object
    		// without that key clears the flag.
    		mRandom = jpc.optBoolean(JSON_CTES_WEB_RANDOM);
    	} catch (JSONException je) { }
    	try { mId = jo.getString(JSON_CTES_WEB_ID); } catch (JSONException je) { }
    	try { updatedAt = jo.getString(JSON_CTES_UPDATED_AT); } catch (JSONException je) { }
    	try { sentAt = jo.getString(JSON_CTES_SENT_AT); } catch (JSONException je) { }
    	
    }

	@Override
	public int describeContents() { return 0; }
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt((mRandom)?1:0);
		dest.writeString(mName);
		dest.writeTypedArray(mSlots, flags);
		dest.writeString(updatedAt);
		dest.writeString(sentAt);
	}
	public static final Parcelable.Creator<RelayLine> CREATOR = new Parcelable.Creator<RelayLine>() {
		public RelayLine createFromParcel(Parcel in) { return new RelayLine(in); }
		public RelayLine[] newArray(int size) { return new RelayLine[size]; }
	};
	private RelayLine(Parcel in) {
		mRandom = (in.readInt() == 1);
		mName = in.readString();
		mSlots = new RelaySlot [8];
		for (int i=0; i<8; i++) {
			mSlots[i] = new RelaySlot();
		}
		// readTypedArray fills the existing eight-element array, which must have the length that
		// was written.
		in.readTypedArray(mSlots, RelaySlot.CREATOR);
		updatedAt = in.readString();
		sentAt = in.readString();
		mId = "";
		affectation = 2;
	}
}
