/*
 * Holds one irrigation program: a cycle index, a weekday bitmask, period settings, a water budget
 * clamped to 0..300, eight start-time slots (-1 means unset) and twelve station durations. The
 * constructor builds the label lists and the fixed-size arrays, then resetAll writes the defaults
 * that isReset checks for. setStartTimeAtIndex and orderStartTimes keep start times sorted, with
 * unset slots at the end. jsonEncode/jsonDecode use one set of keys and
 * jsonIJCEncode/jsonIJCDecode use the web keys. writeToParcel and the Parcel constructor must keep
 * the same field order.
 */
package fr.welmevio.wfblbases;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * bean class
 * holds a IrrigationProgram
 * 
 */
public class IrrigationProgram implements Parcelable{

	/**
	 * Index into mCycleTypes and mCycleTitles, matching the EPGMCYCLE constants; isDifferent
	 * treats 0 as weekday-driven and 4 as periodic.
	 */
	private int mCycle;
	/**
	 * Bitmask with bit i for the i-th entry of mDayTitles, so 0x7f sets all seven days.
	 */
	private int mWeekDays;
	private int mSynchroDay;
	private int mPeriodLength;
	private int mWaterBudget;	
	/**
	 * Eight slots kept packed at the front with -1 after them, which is what lets getNbStartTimes
	 * stop at the first -1.
	 */
	private int[] mStartTimes;
	private int[] mDureeStations;
	private String mName;
	private int mTimeInterStation;
	private int mCommunicationJour;
	private int mCommunicationMois;
	private int mCommunicationAn;
	private ArrayList<String> mCycleTypes;
	private ArrayList<String> mDayTitles;
	private ArrayList<String> mCycleTitles;
	/**
	 * Only emitted, as programType, by jsonIJCEncode; the constructor sets it to 1 and no setter
	 * exists here.
	 */
	private int affectation;
	private String mId;
	
	//mapping web between cycle indexes and names (must be stable!)
    public static final int EPGMCYCLEPERSONNALISE   = 0;
    public static final int EPGMCYCLEJOURSPAIRS     = 1;
    public static final int EPGMCYCLEJOURSIMPAIRS   = 2;
    public static final int EPGMCYCLEJOURSIMPAIRS31 = 3;
    public static final int EPGMCYCLEPERIODIQUE     = 4;
	
	private String updatedAt;
	private String sentAt;
	
	private static final String JSON_CTES_CYCLE = "Cycle";
	private static final String JSON_CTES_WEEKDAYS = "WeekDays";
	private static final String JSON_CTES_SYNCHRODAY = "SynchroDay";
	private static final String JSON_CTES_PERIODLENGTH = "PeriodLength";
	private static final String JSON_CTES_WATERBUDGET = "WaterBudget";
	private static final String JSON_CTES_ST = "StartTimes";
	private static final String JSON_CTES_DS = "DureeStations";
	private static final String JSON_CTES_NAME = "ProgramName";
	private static final String JSON_CTES_TIS = "TimeInterStation";
	private static final String JSON_CTES_UPDATED_AT = "realyUpdatedAt";
	private static final String JSON_CTES_SENT_AT = "sentAt";
	
	// for web
    private static final String JSON_CTES_WEB_CYCLE = "cycle";
    private static final String JSON_CTES_WEB_WEEKDAYS = "weekDays";
    private static final String JSON_CTES_WEB_SYNCHRODAY = "synchroDay";
    private static final String JSON_CTES_WEB_PERIODLENGTH = "numberOfDays";
    private static final String JSON_CTES_WEB_WATERBUDGET = "waterBudget";
    private static final String JSON_CTES_WEB_ST = "startTimes";
    private static final String JSON_CTES_WEB_DS = "stationsDuration";
    private static final String JSON_CTES_WEB_NAME = "name";
    private static final String JSON_CTES_WEB_TIS = "timeBetweenStations";
    private static final String JSON_CTES_WEB_ID = "id";
    private static final String JSON_CTES_WEB_CHARAC = "programCharacteristics";
    private static final String JSON_CTES_WEB_TYPE = "programType";
	
	public static final Parcelable.Creator<IrrigationProgram> CREATOR
    		= new Parcelable.Creator<IrrigationProgram>() {
        public IrrigationProgram createFromParcel(Parcel in) {
            return new IrrigationProgram(in);
        }

        public IrrigationProgram[] newArray(int size) {
            return new IrrigationProgram[size];
        }
    };

    /**
     * The arrays must be allocated before resetAll, because resetAll writes into them element by
     * element instead of replacing them.
     */
    public IrrigationProgram() {
		mCycleTypes = new ArrayList<String>();
		mCycleTypes.add("perso");mCycleTypes.add("pairs");mCycleTypes.add("impairs");mCycleTypes.add("impairs 31");mCycleTypes.add("periodique");
		mDayTitles = new ArrayList<String>();
		mDayTitles.add("Lu");mDayTitles.add("Ma");mDayTitles.add("Me");mDayTitles.add("Je");mDayTitles.add("Ve");mDayTitles.add("Sa");mDayTitles.add("Di");
		mCycleTitles = new ArrayList<String>();
		mCycleTitles.add("perso");mCycleTitles.add("pairs");mCycleTitles.add("impairs");mCycleTitles.add("impairs31");mCycleTitles.add("periodique");
		mStartTimes = new int[8];
		mDureeStations = new int[12];
		
		mName = new String();
		affectation = 1;
		mId = "";
		
		resetAll();
	}

	
	/**
	 * Leaves the label lists, mId and affectation untouched, so a reset program keeps its
	 * identity.
	 */
	public void resetAll() {
		mCycle=0;
		mWeekDays=0x7f;
		mSynchroDay=0;
		mPeriodLength=1;
		mWaterBudget=100;
		for (int i=0; i<8; i++) 
			mStartTimes[i]=-1;
		for (int i=0; i<12; i++) 
			mDureeStations[i]=0;
		mCommunicationJour = 1;
		mCommunicationMois = 1;
		mCommunicationAn = 14;
		mName = "";
		mTimeInterStation = 0;
		updatedAt = "";
		sentAt = "";
	}
	
	/**
	 * Looks only at the scheduling fields; name, inter-station time, dates and id do not affect
	 * the result.
	 */
	public boolean isReset() {
		if (mCycle!=0 || mWeekDays!=0x7f || mSynchroDay!=0 || mPeriodLength!=1 || mWaterBudget!=100) return false;
		for (int i=0; i<8; i++) 
			if (mStartTimes[i]!=-1) return false;
		for (int i=0; i<12; i++) 
			if (mDureeStations[i]!=0) return false;
		return true;			
	}
	
	
	public ArrayList<String> getCycleTypes(){
		return mCycleTypes;
	}
	
	public ArrayList<String> getCycleTitles(){
		return mCycleTitles;
	}
	
	
	public ArrayList<String> getDayTitles(){
		return mDayTitles;
	}
	
	public void setCycleTypes(ArrayList<String> cycleTypes){
		mCycleTypes=cycleTypes;
	}
	
	public void setCycleTitles(ArrayList<String> cycleTitles){
		mCycleTitles=cycleTitles;
	}
		
	public void setDayTitles(ArrayList<String> dayTitles){
		mDayTitles=dayTitles;
	}
	
	/**
	 * mCycle must be a valid index into mCycleTypes, or ArrayList.get throws.
	 */
	public String getCycleType (){
		return mCycleTypes.get(mCycle);
	}
	
	public String getCycleName (){
		return mCycleTitles.get(mCycle);
	}
		
	/**
	 * Only the upper bound is checked; with the five default titles, setCycle(5) leaves mCycle
	 * unchanged.
	 */
	public void setCycle(int cycle){
		if (cycle<mCycleTitles.size()) // si not, do not change value
			mCycle=cycle;
	}
	
	public int getCycle(){
		return mCycle;
	}
	
	
	public int getWeekDays() {
		return mWeekDays;
	}

	public void setWeekDays(int weekDays) {
		mWeekDays = weekDays;
	}

	public int getSynchroDay() {
		return mSynchroDay;
	}

	public void setSynchroDay(int synchroDay) {
		mSynchroDay = synchroDay;
	}

	public int getPeriodLength() {
		return mPeriodLength;
	}

	public void setPeriodLength(int periodLength) {
		mPeriodLength = periodLength;
	}
	
	/**
	 * Counts leading defined slots, e.g. {300, 720, -1, ...} gives 2, and eight defined slots give
	 * 8.
	 */
	public int getNbStartTimes() {
		int i;
		for (i=0; i<8; i++) 
			if (mStartTimes[i]==-1)break;
		return i;			
	}
	
	// remplace le mot "Program" d'une autre langue par sa traduction courante
	private void checkTrads() {
		int i;
		String Program_tab_def[] = {"Program",
									"Program",
									"Programm",
									"Programa",
									"Programme",
									"Program",
									"Program",
									"Programma",
									"Program",
									"Programa",
									"Program",
									"Program",
									"Программа"
									};							
		// A name matches only when one of the listed words is followed by a space; the first match
		// is replaced by the current "programme" resource and the search stops.
		for (i=0; i<Program_tab_def.length; i++)
			if (mName.startsWith(Program_tab_def[i]+" ")) {
				mName=mName.replaceFirst(Program_tab_def[i],ApplicationStringSingleton.getStringResourceByName("programme"));
				break;
			}
	}
	
	/**
	 * checkTrads rewrites mName in place, so each call can change the stored name to the current
	 * language.
	 */
	public String getName() {
		checkTrads();
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}
	
	public String getId() {
		return mId;
	}

	public void setId(String id) {
		mId = id;
	}


	/**
	 * Returns the internal array itself, so callers writing into it change this program without
	 * the sorting done by setStartTimeAtIndex.
	 */
	public int[] getStartTimes() {
		return mStartTimes;
	}

	public int[] getDureeStations() {
		return mDureeStations;
	}

	public int getDureeStation(int thisIndex) {
		return mDureeStations[thisIndex];
	}
	
	public void setStartTimes(int[] startTimes) {
		this.mStartTimes = startTimes;
	}


	public void setDureeStation(int thisIndex, int duree) {
		this.mDureeStations[thisIndex]=duree;
	}
	
	public void setDureeStations(int[] dureeStations) {
		this.mDureeStations = dureeStations;
	}


	/**
	 * Ignored when the index is 8 or more or the time is 1440 or more. -1 deletes the slot by
	 * shifting the later ones left, e.g. deleting index 1 of {300, 720, 900, -1, ...} gives {300,
	 * 900, -1, ...}; any other value is stored and the array re-sorted.
	 */
	public void setStartTimeAtIndex(int thisIndex, int thisTime) {
		if ((thisIndex<8) && (thisTime<1440)) {
			if(thisTime==-1){
				// delete with a slice
				for(int i=thisIndex; i<(8-1); i++) mStartTimes[i]=mStartTimes[i+1];
				mStartTimes[8-1]=-1;
			}else{
				mStartTimes[thisIndex]=thisTime;
				orderStartTimes();
			}	
		}
	}
	
	// tri à bulles : heures non définies (-1) en fin de tableau, doublons supprimés
	private void orderStartTimes() {

		int i,j,tmp0,tmp1;

		// Unset slots count as 0xFFFF so they sort last. When two adjacent defined values are
		// equal, the second becomes -1 and later passes move it to the end. Example: {720, 300,
		// 300, -1, ...} becomes {300, 300, 720, -1, ...} on the first pass, then {300, 720, -1,
		// -1, ...}.
		for(i=(8-1); i>0; i--){
			for(j=0; j<i; j++){
				tmp0 = (mStartTimes[j]!=-1)?mStartTimes[j]:0xFFFF;
				tmp1 = (mStartTimes[j+1]!=-1)?mStartTimes[j+1]:0xFFFF;
				if(tmp0 > tmp1) {
					mStartTimes[j]=(tmp1!=0xFFFF)?mStartTimes[j+1]:-1;
					mStartTimes[j+1]=(tmp0!=0xFFFF)?tmp0:-1;
				} else {
					if (tmp0==tmp1 && tmp1!=0xFFFF) {
						mStartTimes[j]=tmp1;
						mStartTimes[j+1]=-1;
					}
				}
			}
		}
	}
	
	/**
	 * An index of 8 or more returns -1, the same as an unset slot.
	 */
	public int getStartTimeAtIndex(int thisIndex) {
		int tmp;
		if (thisIndex<8) {			
			tmp = mStartTimes[thisIndex];
		} else {
			tmp = -1;
		}
		return tmp;
	}

	/**
	 * valeur ignorée hors des bornes 0..300
	 * @param newWaterBudget
	 */
	public void setWaterBudget(int newWaterBudget) {
		// The bounds are inclusive, so 0 and 300 are accepted and 301 is ignored.
		if(newWaterBudget>=0 && (newWaterBudget<=300)) mWaterBudget = newWaterBudget;
	}

	public int getWaterBudget() {
		return this.mWaterBudget;
	}

    /**
     * Needs an exact, case-sensitive match; an unknown type leaves mCycle unchanged.
     */
    public void setCycleViaType(String type) {
        for (int i = 0; i < mCycleTypes.size(); i++) {
            if (type.equals(mCycleTypes.get(i))) {
                mCycle = i;
                break;
            }
        }
    }

    // ajoute le bit du jour correspondant au titre (Lu = bit 0)
    public void setWeekdayViaTitle(String title) {
        // The comparison ignores case and the method only sets bits, never clears them; e.g. "ve"
        // is the fifth title, so it ORs in 0x10.
        int tmp = 1;
        for (int i = 0; i < mDayTitles.size(); i++) {
            if (title.equalsIgnoreCase(mDayTitles.get(i))) {
                mWeekDays = mWeekDays | tmp;
                break;
            }
            tmp <<= 1;
        }
    }


	//------------------------------------------------------------
    // 
    //		Methods to enable communication at date
    //
    //------------------------------------------------------------

	public int getCommunicationJour() {
		return mCommunicationJour;
	}

	public void setCommunicationJour(int CommunicationJour) {
		this.mCommunicationJour = CommunicationJour;
	}

	public int getCommunicationMois() {
		return mCommunicationMois;
	}

	public void setCommunicationMois(int CommunicationMois) {
		this.mCommunicationMois = CommunicationMois;
	}

	public int getCommunicationAn() {
		return mCommunicationAn;
	}

	public void setCommunicationAn(int CommunicationAn) {
		this.mCommunicationAn = CommunicationAn;
	}

	public int getTimeInterStation() {
		return mTimeInterStation;
	}

	public void setTimeInterStation(int time) {
		mTimeInterStation=time;
	}
	
	public String getUpdatedAt(){
		return updatedAt;
	}
	
	public void setUpdatedAt(String updateTime){
		updatedAt = updateTime;
	}
	
	public String getSentAt(){
		return sentAt;
	}
	
	
	public void setSentAt(String sentTime){
		sentAt = sentTime;
	}
	
	/**
	 * Copies element by element into the destination's own arrays, so the destination arrays need
	 * at least 8 and 12 slots. mId, affectation, the label lists and the communication fields are
	 * left as they were.
	 */
	public void copyFieldsToProgram (IrrigationProgram dstPgm) {
		dstPgm.mCycle = mCycle;
		dstPgm.mWeekDays = mWeekDays;
		dstPgm.mSynchroDay = mSynchroDay;
		dstPgm.mPeriodLength = mPeriodLength;
		dstPgm.mWaterBudget = mWaterBudget;
		dstPgm.mName = mName;
		dstPgm.mTimeInterStation = mTimeInterStation;
		int i;
		for (i=0; i<8; i++) 
			dstPgm.mStartTimes[i] = mStartTimes[i];
		for (i=0; i<12; i++) 
			dstPgm.mDureeStations[i] = mDureeStations[i];
		dstPgm.updatedAt = updatedAt;
		dstPgm.sentAt = sentAt;
	}
	
	/**
	 * Cycle, budget, start times, durations, inter-station time and name always count. Weekdays
	 * count only for cycle 0, and period length and synchro day only for cycle 4. Names are
	 * compared through getName, which localizes both names first.
	 */
	public boolean isDifferent (IrrigationProgram dstPgm) {
		if (dstPgm.mCycle != mCycle)	return true;
		if (dstPgm.mWaterBudget != mWaterBudget)	return true;
		if (mCycle==0)	if (dstPgm.mWeekDays != mWeekDays)	return true;
		if (mCycle==4) {
			if (dstPgm.mPeriodLength != mPeriodLength)	return true;
			if (dstPgm.mSynchroDay != mSynchroDay)	return true;
		} 
		int i;
		for (i=0; i<8; i++) 
			if (dstPgm.mStartTimes[i] != mStartTimes[i]) return true;
		for (i=0; i<12; i++) 
			if (dstPgm.mDureeStations[i] != mDureeStations[i]) return true;
		if (dstPgm.mTimeInterStation != mTimeInterStation) return true;
		if (!dstPgm.getName().equals(getName())) return true;
		return false;
	}
	
	// TODO gérer les cas d'exception (JSONException)
	public JSONObject jsonEncode() {
		// On a JSONException the object built so far is returned, so later keys may be missing.
		JSONObject jo = new JSONObject();
		try {
			jo.put(JSON_CTES_CYCLE,mCycle );
			jo.put(JSON_CTES_WEEKDAYS,mWeekDays );
			jo.put(JSON_CTES_SYNCHRODAY,mSynchroDay );
			jo.put(JSON_CTES_PERIODLENGTH,mPeriodLength );
			jo.put(JSON_CTES_WATERBUDGET,mWaterBudget );
			jo.put(JSON_CTES_NAME,mName );
			jo.put(JSON_CTES_TIS,mTimeInterStation);
			// All eight slots are written, unset ones as -1, so jsonDecode can read them back by
			// position.
			JSONArray ja = new JSONArray();
			int i;
			for(i=0; i<8; i++) {
				ja.put(this.mStartTimes[i]);
			}
			jo.put(JSON_CTES_ST, ja);
			
			ja = new JSONArray();
			for(i=0; i<12; i++) {
				ja.put(this.mDureeStations[i]);
			}
			jo.put(JSON_CTES_DS, ja);
			// The id goes under the web key, and jsonDecode reads it back with that same key.
			jo.put(JSON_CTES_WEB_ID, mId);
			
			jo.put(JSON_CTES_UPDATED_AT, this.updatedAt);
			jo.put(JSON_CTES_SENT_AT, this.sentAt);
		} catch (JSONException je) {}
		return jo;
	}

	public JSONObject jsonIJCEncode() {
        JSONObject jo = new JSONObject();
        try {
            jo.put(JSON_CTES_WEB_NAME,mName );
            jo.put(JSON_CTES_WEB_WATERBUDGET,mWaterBudget );
            jo.put(JSON_CTES_WEB_CYCLE,mCycle );
            jo.put(JSON_CTES_WEB_WEEKDAYS,mWeekDays );
            jo.put(JSON_CTES_WEB_SYNCHRODAY,mSynchroDay );
            jo.put(JSON_CTES_WEB_PERIODLENGTH,mPeriodLength );
            JSONArray ja = new JSONArray();
            int i;
            for(i=0; i<8; i++) {
                ja.put(this.mStartTimes[i]);
            }
            jo.put(JSON_CTES_WEB_ST, ja);

            ja = new JSONArray();
            for(i=0; i<12; i++) {
                ja.put(this.mDureeStations[i]);
            }
            jo.put(JSON_CTES_WEB_DS, ja);

            // affectation is nested, giving {"programCharacteristics": {"programType": n}}.
            JSONObject jchar = new JSONObject();
            jchar.put(JSON_CTES_WEB_TYPE, affectation);
            jo.put(JSON_CTES_WEB_CHARAC, jchar);

			jo.put(JSON_CTES_WEB_TIS,mTimeInterStation);
            jo.put(JSON_CTES_WEB_ID, mId);
        } catch (JSONException je) {}
        return jo;
	}

	public void jsonDecode(JSONObject jo) {
		// Each field has its own try, so a missing or non-integer key keeps the current value
		// instead of aborting the decode.
		try { this.mCycle = jo.getInt(JSON_CTES_CYCLE); } catch (JSONException je) {}
		try { this.mWeekDays = jo.getInt(JSON_CTES_WEEKDAYS); } catch (JSONException je) {}
		try { this.mSynchroDay = jo.getInt(JSON_CTES_SYNCHRODAY); } catch (JSONException je) {}
		try { this.mPeriodLength = jo.getInt(JSON_CTES_PERIODLENGTH); } catch (JSONException je) {}
		try { this.mWaterBudget = jo.getInt(JSON_CTES_WATERBUDGET); } catch (JSONException je) {}
		try { this.mName = jo.getString(JSON_CTES_NAME); } catch (JSONException je) {}
		try { this.mTimeInterStation = jo.getInt(JSON_CTES_TIS); } catch (JSONException je) {}
		
		JSONArray ja;
		try {
			ja = jo.getJSONArray(JSON_CTES_ST);
			// Slots are filled one by one; if the array is shorter than 8, the earlier slots are
			// overwritten and the rest keep their old values. No re-sorting happens here.
			for(int i=0; i<8; i++) {
				this.mStartTimes[i] = ja.getInt(i);
			}
		} catch (JSONException je) {}
		
		try {
			ja = jo.getJSONArray(JSON_CTES_DS);
			for(int i=0; i<12; i++) {
				this.mDureeStations[i] = ja.getInt(i);
			}
		} catch (JSONException je) {}
		
		
		try {this.mId = jo.getString(JSON_CTES_WEB_ID);} catch (JSONException je) {}
		
		try {this.updatedAt = jo.getString(JSON_CTES_UPDATED_AT);} catch (JSONException je) {}
		try {this.sentAt = jo.getString(JSON_CTES_SENT_AT);} catch (JSONException je) {}
	}

	public void jsonIJCDecode(JSONObject jo) {
		// si soucis (à cause du retour NULL par ex) autant ignoré
		try {this.mName = jo.getString(JSON_CTES_WEB_NAME);} catch (JSONException je) {}
		try {this.mWaterBudget = jo.getInt(JSON_CTES_WEB_WATERBUDGET);} catch (JSONException je) {}
		try {
			int cycle = jo.getInt(JSON_CTES_WEB_CYCLE);
			// Unlike setCycle, negative values are also rejected, and an out-of-range cycle keeps
			// the current one.
			if (cycle >= 0 && cycle < mCycleTitles.size()) this.mCycle = cycle;
		} catch (JSONException je) {}
		try {this.mWeekDays= jo.getInt(JSON_CTES_WEB_WEEKDAYS);} catch (JSONException je) {}
		try {this.mSynchroDay= jo.getInt(JSON_CTES_WEB_SYNCHRODAY);} catch (JSONException je) {}
		try {this.mPeriodLength= jo.getInt(JSON_CTES_WEB_PERIODLENGTH);} catch (JSONException je) {}
		JSONArray ja;
		try
		{
			ja = jo.getJSONArray(JSON_CTES_WEB_ST);
			// A three-element array fills slots 0 to 2 and leaves slots 3 to 7 as they were before
			// orderStartTimes runs; a longer array is cut to 8.
			int count = Math.min(ja.length(), this.mStartTimes.length);
			for(int i=0; i<count; i++) {
				this.mStartTimes[i] = ja.getInt(i);
			}
			orderStartTimes();
		}
		catch (JSONException je) {}
		try
		{
			ja = jo.getJSONArray(JSON_CTES_WEB_DS);
			int count = Math.min(ja.length(), this.mDureeStations.length);
			for(int i=0; i<count; i++) {
				this.mDureeStations[i] = ja.getInt(i);
			}
		}
		catch (JSONException je) {}
		try {this.mTimeInterStation= jo.getInt(JSON_CTES_WEB_TIS);} catch (JSONException je) {}
		try
		{
			this.mId = jo.getString(JSON_CTES_WEB_ID);
		} catch (JSONException je) {}

		// These dates use the local-format keys even in the web decode.
		try {this.updatedAt = jo.getString(JSON_CTES_UPDATED_AT);} catch (JSONException je) {}
		try {this.sentAt = jo.getString(JSON_CTES_SENT_AT);} catch (JSONException je) {}

	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
    public void writeToParcel(Parcel out, int flags) {
        // The order written here is the order the Parcel constructor reads back.
        out.writeInt(mCycle);
        out.writeInt(mWeekDays);
        out.writeInt(mSynchroDay);
        out.writeInt(mPeriodLength);
        out.writeInt(mWaterBudget);
        out.writeString(mName);
        out.writeIntArray(mStartTimes);
        out.writeIntArray(mDureeStations);
		out.writeInt(mTimeInterStation);
		out.writeString(updatedAt);
		out.writeString(sentAt);
    }

    private IrrigationProgram(Parcel in) {
        // allocates the arrays and lists before reading into them
        this();
        mCycle = in.readInt();
        mWeekDays = in.readInt();
        mSynchroDay = in.readInt();
        mPeriodLength = in.readInt();
        mWaterBudget = in.readInt();
        mName = in.readString();
        in.readIntArray(mStartTimes);
        in.readIntArray(mDureeStations);
		mTimeInterStation = in.readInt();
		updatedAt = in.readString();
		sentAt = in.readString();
    }
    
}
