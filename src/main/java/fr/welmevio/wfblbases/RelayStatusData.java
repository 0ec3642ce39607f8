/*
 * Keeps the live status of four lines in parallel arrays indexed by line: state, time left, ON
 * time and origin. Getters return 0 for an index outside 0..3, and setters ignore such an index.
 * isProgramDifferent compares two snapshots on state and ON time only.
 */
package fr.welmevio.wfblbases;

public class RelayStatusData {

	public int []mLineState = new int [4];
	public int []mTimeLeft = new int [4];
	public int []mONTime = new int [4];
	public int []mOrigine = new int [4];

	private static final String JSON_CTES_WIRESTATE = "WireState";
	private static final String JSON_CTES_TIMELEFT = "TimeLeft";
	private static final String JSON_CTES_ONDURATION = "OnDuration";

	public RelayStatusData ()
	{
		for(int i=0; i<4; i++)
		{
			mLineState[i] = 0;
			mTimeLeft[i] = 0;
			mONTime[i] = 0;
			mOrigine[i] = 0;
		}
	}
	
	public void copyFieldsTo(RelayStatusData to) {
		for (int i=0; i<4; i++) {
			to.mLineState[i] = mLineState[i];
			to.mTimeLeft[i] = mTimeLeft[i];
			to.mONTime[i] = mONTime[i];
			to.mOrigine[i] = mOrigine[i];
		}
	}

	/**
	 * Clears only state and time left; ON time and origin survive, and isReset checks the same two
	 * arrays.
	 */
	public void doReset() {
		for (int i=0; i<4; i++) {
			mLineState[i] = 0;
			mTimeLeft[i] = 0;
		}
	}

	public boolean isReset() {
		boolean result = false;
		for (int i=0; i<4; i++) {
			if ((mLineState[i] != 0) || (mTimeLeft[i] != 0)) return result;
		}
		result = true;
		return result;
	}
	
	public int getState(int lineIndex) {
		if ((lineIndex < 0) || (lineIndex >= 4)) return 0; 
		else return mLineState[lineIndex];
	}
	
	/**
	 * State and time left are written together, and only for state 0, 1 or 2. Origin is written
	 * separately, and only for 0 or 1, so a rejected state still lets a valid origin through.
	 */
	public void setState(int lineIndex, int state, int origin, int timeleft) {
		if ((lineIndex >=0) && (lineIndex < 4)) {
			if ( (state == 0) || (state == 1) || (state == 2) ) {
				mLineState[lineIndex] = state;
				mTimeLeft[lineIndex] = timeleft;
			}
			if ( (origin == 0) || (origin == 1) ) {
				mOrigine[lineIndex] = origin;
			}
		}
	}
	
	public int getTimeLeft(int lineIndex) {
		if ((lineIndex < 0) || (lineIndex >= 4)) return 0;
		else return mTimeLeft[lineIndex];
	}

	public int getOrigin(int lineIndex) {
		if ((lineIndex < 0) || (lineIndex >= 4)) return 0;
		else return mOrigine[lineIndex];
	}

	/**
	 * Values above 1440 are ignored.
	 */
	public void setONTime(int lineIndex, int ONTime) {
		if ( (lineIndex >=0) && (lineIndex < 4) && (ONTime<=1440)) {
			mONTime[lineIndex] = ONTime;
		}
	}
	
	public int getONTime(int lineIndex) {
		if ((lineIndex < 0) || (lineIndex >= 4)) return 0;
		else return mONTime[lineIndex];
	}

	
	public boolean isProgramDifferent(RelayStatusData toCmp) {
		boolean different = true;
		
		if ((mLineState.length != toCmp.mLineState.length) || (mONTime.length != toCmp.mONTime.length)) {
			return different;
		} else {
			for (int i=0; i < mLineState.length; i++) {
				if (mLineState[i] != toCmp.mLineState[i]) {
					return different;
				}
			}
			
			for (int i=0; i < mONTime.length; i++) {
				if (mLineState[i] == 1) {
					if (mONTime[i] != toCmp.mONTime[i]) {
						return different;
					}
				}
			}
		}
		different = false;
		return different;
	}
}
