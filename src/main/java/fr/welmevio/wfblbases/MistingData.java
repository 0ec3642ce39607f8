/*
 * Holds one misting schedule: an on/off flag, a span, an interval, a running-days mask, a state
 * from 1 to 3, eight start/end slots and two timestamp strings. The constructor creates the slots
 * and resets everything to defaults; copyFieldsToMisting and isDifferent work slot by slot on
 * matching indexes, so both objects need eight slots. Before saving, sortStartEnds orders the
 * slots and checkConsistency returns localized error text. The object travels as a Parcel, whose
 * write and read orders must match, and as local JSON, where encode errors are rethrown and decode
 * errors ignored; the web-format methods do nothing.
 */
package fr.welmevio.wfblbases;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MistingData implements Parcelable {
	
	private static final String JSON_CTES_MISTING = "Misting";
	private static final String JSON_CTES_SPAN = "Span";
	private static final String JSON_CTES_INTERVAL = "Interval";
	private static final String JSON_CTES_RUNNINGDAYS = "RunningDays";
	private static final String JSON_CTES_MISTINGSTATE = "MistingState";
	private static final String JSON_CTES_STARTENDS = "StartEnds";
	private static final String JSON_CTES_SENT_AT = "sentAt";
	private static final String JSON_CTES_UPDATED_AT = "realyUpdatedAt";

	private boolean mMisting;

	private int mSpan;
	private int mInterval;
	private int mRunningDays;
	private int mMistingState;

	/**
	 * Always eight entries; callers index it directly and the Parcel constructor reallocates
	 * exactly eight.
	 */
	public IrrigationStartEnd mStartEnds[] = new IrrigationStartEnd[8];

	private String updatedAt;
	
	private String sentAt;

	/**
	 * The slots must exist before doReset, because resetAll calls doReset on each of them.
	 */
	public MistingData() {
		for( int i=0; i<mStartEnds.length; i++){
			mStartEnds[i] = new IrrigationStartEnd();
		}
		doReset();
	}

	public void doReset(){
		mMisting = false;
		resetAll();
	}

	/**
	 * Leaves mMisting as it is, unlike doReset. 127 sets the low seven bits of the day mask, the
	 * default state is 2, and both timestamps are cleared.
	 */
	public void resetAll(){
		mSpan =5;
		mInterval=30;
		mRunningDays=127;
		mMistingState=2;
		for( IrrigationStartEnd s : mStartEnds){
			s.doReset();
		}
		
		updatedAt = "";
		sentAt = "";
	}

	public void setMisting(boolean misting){
		mMisting = misting;
	}

	public boolean isMisting(){
		return mMisting;
	}

	/**
	 * Values outside 1 to 3 are ignored without notice, so the previous state stays.
	 */
	public void setMistingState( int state ){
		if( 1<=state && state<=3 )
			mMistingState = state;
	}

	public int getMistingState(){
		return mMistingState;
	}

	public int getSpan(){
		return mSpan;
	}

	public void setSpan(int span){
		mSpan = span;
	}
	
	public int getInterval(){
		return mInterval;
	}

	public void setInterval(int interval){
		mInterval = interval;
	}

	public int getRunningDays(){
		return mRunningDays;
	}

	public void setRunningDays(int runningDays){
		mRunningDays = runningDays;
	}
	
	public String getUpdatedAt(){
		return updatedAt;
	}
	
	public void setUpdatedAt(String updateTime){
		this.updatedAt = updateTime;
	}
	
	public String getSentAt(){
		return sentAt;
	}
	
	public void setSentAt(String sentTime){
		this.sentAt = sentTime;
	}
	
	/**
	 * Copies span, interval, day mask, each slot by index and both timestamps; the misting flag
	 * and state are not copied.
	 */
	public void copyFieldsToMisting(MistingData dstMisting){
		dstMisting.setSpan(mSpan);
		dstMisting.setInterval(mInterval);
		dstMisting.setRunningDays(mRunningDays);
		for (int i = 0; i < mStartEnds.length; i ++) {
			IrrigationStartEnd srcStartEnd = mStartEnds[i];
			IrrigationStartEnd dstStartEnd = dstMisting.mStartEnds[i];
			srcStartEnd.copyFieldsToStartEnd(dstStartEnd);
		}
		
		dstMisting.updatedAt = this.updatedAt;
		dstMisting.sentAt = this.sentAt;		
	}

	/**
	 * Returns true at the first difference in span, interval, day mask or any slot; the flag,
	 * state and timestamps are not compared.
	 */
	public boolean isDifferent(MistingData orgMisting){
		boolean bIsDiff=true;

		if(mSpan!=orgMisting.getSpan()||mInterval!=orgMisting.getInterval()||mRunningDays!=orgMisting.getRunningDays() ) return true;

		for ( int i=0; i<mStartEnds.length; i++){
			IrrigationStartEnd srcStartEnd = mStartEnds[i];
			IrrigationStartEnd orgStartEnd = orgMisting.mStartEnds[i];
			if( srcStartEnd.isDifferent(orgStartEnd)){
				return true;
			}
		}
		bIsDiff = false;
		return bIsDiff;
	}

	//trie les plages par heure de debut, les plages desactivees a la fin
	public void sortStartEnds(){
		// The slots are copied into a list, sorted there and written back, so the array keeps the
		// same objects in a new order.
		ArrayList<IrrigationStartEnd> toSort = new ArrayList<IrrigationStartEnd>();
		for( int i=0; i<mStartEnds.length; i++){
			toSort.add(mStartEnds[i]);
		}

		Collections.sort( toSort, new Comparator<Object>() {
			@Override
			public int compare(Object item1, Object item2) {
				// One-element arrays act as out-parameters for getTime's from and upto values.
				int f1[] = new int[1];
				int u1[] = new int[1];
				int f2[] = new int[1];
				int u2[] = new int[1];
				((IrrigationStartEnd)item1).getTime(f1,u1);
				((IrrigationStartEnd)item2).getTime(f2,u2);
				int rc = 0;

				//si les heures sont disables a la fin !
				if( (f1[0]==-1 && u1[0] ==-1)&& (f2[0]==-1 && u2[0] == -1) ){
					rc = 0;
				}else if( f1[0]==-1 && u1[0] ==-1){
					rc = 1;
				}else if( f2[0]==-1 && u2[0] == -1){
					rc = -1;
				}else  if ( f1[0] < f2[0] ){
					rc = -1;
				}else if (( f1[0] == f2[0] ) ){
					rc = 0;
				}else {
					rc = 1;
				}

				return rc;
			}
		} );

		for( int i=0; i<mStartEnds.length; i++){
			mStartEnds[i] = toSort.get(i);
		}

	}

	//Check consistency before saving
	public String checkConsistency(final Context context,final int state){
		String mErrors="";

		 if(state==3){
			int n=0;
			// The n==0 condition stops the scan at the first slot with both times set, so n ends
			// at 0 or 1.
			for (int s = 0 ; s < mStartEnds.length && n==0 ; s++ ) {
				if( (mStartEnds[s].getFromTime()!=-1) && (mStartEnds[s].getUptoTime()!=-1) ) n=n+1;
			}
			//if there is no plage active :
			if(n==0){
				mErrors += ApplicationStringSingleton.getStringResourceByName("sansdemarrage");
			}

			//dont forget to check the 'Days Mask'
			 if(mRunningDays == 0 ){
				 mErrors += ApplicationStringSingleton.getStringResourceByName("aucunjour");
			}
		}

		return mErrors;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	//Parcelable
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the private Parcel constructor's read order exactly.
		dest.writeInt( mMisting? 1:0  );
		dest.writeInt(mSpan);
		dest.writeInt(mInterval);
		dest.writeInt(mRunningDays);
		dest.writeInt(mMistingState);
		dest.writeTypedArray( mStartEnds, flags );
		dest.writeString(updatedAt);
		dest.writeString(sentAt);
	}

	static public final Parcelable.Creator<MistingData> CREATOR = new Parcelable.Creator<MistingData>() {
		@Override
		public MistingData createFromParcel(Parcel in) {
			return new MistingData( in );
		}
		@Override
		public MistingData[] newArray(int size) {
			return new MistingData[size];
		}
	};
	private MistingData(Parcel in){
		mMisting = in.readInt()==1? true: false;
		mSpan =in.readInt();
		mInterval=in.readInt();
		mRunningDays=in.readInt();
		mMistingState=in.readInt();
		// Allocated with eight entries before readTypedArray fills it, matching the eight written
		// by writeToParcel.
		mStartEnds = new IrrigationStartEnd[8];
		in.readTypedArray( mStartEnds, IrrigationStartEnd.CREATOR);
		updatedAt = in.readString();
		sentAt = in.readString();
	}

	public JSONObject jsonEncode(JSONObject jo) {
		try {
			// The flag is written as 1 or 0; any JSONException below is rethrown as an unchecked
			// exception, unlike jsonDecode, which ignores it.
			jo.put(JSON_CTES_MISTING, mMisting?1:0 );
			jo.put(JSON_CTES_SPAN, mSpan);
			jo.put(JSON_CTES_INTERVAL, mInterval);
			jo.put(JSON_CTES_RUNNINGDAYS, mRunningDays);
			jo.put(JSON_CTES_MISTINGSTATE, mMistingState );
			JSONArray ja = new JSONArray();
			for( int i=0; i<mStartEnds.length; i++){
				ja.put( mStartEnds[i].jsonEncode() );
			}
			jo.put(JSON_CTES_STARTENDS, ja);
			
			jo.put(JSON_CTES_UPDATED_AT, updatedAt);
			
			jo.put(JSON_CTES_SENT_AT, sentAt);
			
		} catch (JSONException je) {
			throw new RuntimeException( je );
		}
		return jo;
	}
	
	public JSONObject jsonIJCEncode(JSONObject jo) {
		return jo;
	}

	public void jsonDecode(JSONObject jo) {
		try {
			// Any nonzero flag reads as true. Fields are read in order, and a missing key or fewer
			// than eight slot entries aborts at that point, leaving later fields unchanged; sentAt
			// uses optString, so its absence does not abort.
			mMisting = jo.getInt(JSON_CTES_MISTING)==0? false : true;
			mSpan =jo.getInt(JSON_CTES_SPAN);
			mInterval=jo.getInt(JSON_CTES_INTERVAL);
			mRunningDays=jo.getInt(JSON_CTES_RUNNINGDAYS);
			mMistingState=jo.getInt(JSON_CTES_MISTINGSTATE);
			JSONArray ja = jo.getJSONArray(JSON_CTES_STARTENDS);
			for( int i=0; i<mStartEnds.length; i++){
				IrrigationStartEnd mS = mStartEnds[i];
				mS.jsonDecode( (JSONObject)ja.get(i));
			}
			
			updatedAt = jo.getString(JSON_CTES_UPDATED_AT);
			
			sentAt = jo.optString(JSON_CTES_SENT_AT);
			
		} catch (JSONException je) {
		}
	}

	public void jsonIJCDecode(JSONObject jo) {
		
	}
}
