/*
 * Groups four RelayLine objects and a justCreated flag, and moves them between a local JSON layout
 * and a web layout. The constructor builds the lines and gives each a default name made from the
 * "ligne" string resource and its 1-based index; isReset checks both each line's state and that
 * name. The date helpers take the latest timestamp across lines, and copying and comparing work
 * line by line on matching indexes.
 */
package fr.welmevio.wfblbases;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RelayData {

	private static final String JSON_CTES_WIRES = "lines";
	public static final String JSON_CTES_JUSTCREATED = "justCreated";

	private boolean justCreated = false;

	public RelayLine[] mLines = new RelayLine[4];

	public RelayData() {
		for (int i = 0; i < 4 ; i++) {
			mLines[i] = new RelayLine();
		}
		justCreated = false;
		resetAll();
	}
	
	/**
	 * Returns the largest getDateMillis value across the lines, starting from 0, so the result is
	 * 0 when no line gives a positive value.
	 */
	public long getLastUpdatedAt(){
		long lastUpdatedAt = 0;
		for(RelayLine ligne : mLines){
			if(WFBLUtils.getDateMillis(ligne.getUpdatedAt()) > lastUpdatedAt)
				lastUpdatedAt = WFBLUtils.getDateMillis(ligne.getUpdatedAt());
		}
		return lastUpdatedAt;
	}
	
	public long getLastSentAt(){
		long lastSentAt = 0;
		for(RelayLine ligne : mLines){
			if(WFBLUtils.getDateMillis(ligne.getSentAt()) > lastSentAt)
				lastSentAt = WFBLUtils.getDateMillis(ligne.getSentAt());
		}
		return lastSentAt;
	}
	
	public boolean isJustCreated(){
		return justCreated;
	}
	
	public void setJustCreated(boolean justcreated) {
		this.justCreated = justcreated;
	}

	public void resetAll() {
		for (int i = 0 ; i < 4 ; i++ ) {
			mLines[i].doReset();
			String name = String.format("%s %d", ApplicationStringSingleton.getStringResourceByName("ligne"), (i+1));
			mLines[i].setName( name );
		}
	}

	/**
	 * True only when every line reports reset and still has its default name; the loop breaks at
	 * the first failure, and bReset is set only on reaching the fourth line. E.g. a renamed third
	 * line stops the loop at index 2 and the result is false.
	 */
	public boolean isReset() {
		boolean bReset = false;
		for (int i = 0 ; i < 4 ; i++ ) {
			if( mLines[i].isReset()==false ) {
				break;
			}

			String name = String.format("%s %d", ApplicationStringSingleton.getStringResourceByName("ligne"), (i+1));
			if( name.equals( mLines[i].getName() )==false ){
				break;
			}

			if( i==4-1 ){
				bReset = true;
			}
		}
		return bReset;
	}

	/**
	 * Copies line by line; justCreated is not copied.
	 */
	public void copyFieldsTo(RelayData to) {
		for (int i = 0 ; i < 4 ; i++ ) {
			mLines[i].copyFieldsTo(to.mLines[i]);
		}
	}

	public RelayData buildCopy() {

		RelayData bC = null;

		return bC;
	}

	/**
	 * Stops at the first differing line; arrays of unequal length count as different.
	 */
	public boolean isProgramDifferent(RelayData toCmp) {
		boolean bIsDiff=false;
		if( mLines.length == toCmp.mLines.length ){
			for (int i = 0 ; i < mLines.length ; i++ ) {
				if( mLines[i].isDifferent(toCmp.mLines[i])) {
					bIsDiff = true;
					break;
				}
			}
		}else{
			bIsDiff = true;
		}

		return bIsDiff;
	}

	/**
	 * Writes the four encoded lines under "lines" plus the flag; a JSON error is swallowed and can
	 * leave jo partly filled.
	 */
	public void jsonEncode(JSONObject jo) {
		try {
			JSONArray ja = new JSONArray();
			for( int i=0; i<4; i++){
				JSONObject jl = new JSONObject();
				mLines[i].jsonEncode(jl);
				ja.put(jl);
			}
			jo.put( JSON_CTES_WIRES , ja );

			jo.put(JSON_CTES_JUSTCREATED, justCreated);
		} catch (JSONException je) {
		}
	}

	private static final String JSON_CTES_WEB_PROGRAMS = "programs";
	private static final String JSON_CTES_WEB_VALVES = "stationsName";
	/**
	 * Sends each line's web form under "programs" and the line names, in the same index order,
	 * under "stationsName".
	 */
	public void jsonIJCEncode(JSONObject jo){
		try {

			JSONArray ja = new JSONArray();
			for( int i=0; i<4; i++){
				JSONObject jl = new JSONObject();
				mLines[i].jsonIJCEncode(jl);
				ja.put(jl);
			}
			jo.put( JSON_CTES_WEB_PROGRAMS , ja);

			JSONArray ja1 = new JSONArray();
			for (int i=0; i<4; i++){
				ja1.put(mLines[i].getName());
			}
			jo.put( JSON_CTES_WEB_VALVES , ja1);

		}
		catch (JSONException ex) {

		}
	}

	/**
	 * Entries are applied to lines by index; a JSON error stops decoding there, and justCreated
	 * then keeps its previous value.
	 */
	public void jsonDecode(JSONObject jo) {
		try{
			JSONArray ja = jo.getJSONArray( JSON_CTES_WIRES );
			for( int i=0; i<ja.length(); i++){
				JSONObject j = ja.getJSONObject(i);
				mLines[i].jsonDecode( j );
			}
			
			justCreated = jo.getBoolean(JSON_CTES_JUSTCREATED);
		} catch (JSONException je) {
		}
	}

	/**
	 * Reads no more entries than there are lines; line names are not read back.
	 */
	public void jsonIJCDecode(JSONObject jo) {
		try {
			JSONArray ja = jo.getJSONArray( JSON_CTES_WEB_PROGRAMS );
			for(int i=0; i<ja.length() && i<mLines.length ; i++){
				JSONObject j = ja.getJSONObject(i);
				mLines[i].jsonIJCDecode( j );
			}

		} catch (JSONException je) {
		}
	}
}
