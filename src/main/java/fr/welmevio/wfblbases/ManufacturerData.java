/*
 * Holds one device's manufacturer identity: a numeric type code, an output count, a software
 * version split into three integers, a hardware character, a network address, a serial and two
 * identifiers. It moves this data between two JSON layouts: jsonEncode and jsonDecode use the
 * short "m…" keys, while jsonIJCEncode and jsonIJCDecode use the web keys, with the type as hex
 * text, the version as one dotted string and a uuid that may be rebuilt from type and serial.
 * setType must run before setNbOut, because the output cap is chosen from the current type. Both
 * decoders assign fields directly, so they bypass setType's whitelist and setNbOut's caps.
 */
package fr.welmevio.wfblbases;

import org.json.JSONException;
import org.json.JSONObject;

public class ManufacturerData {
	// JSON CTES
	public static final String JSON_CTES_M_TYPE      = "mtype";
	public static final String JSON_CTES_M_NBOUT       = "mnbout";
	public static final String JSON_CTES_M_VSOFT_MAJOR  = "mvsoftmajor";
	public static final String JSON_CTES_M_VSOFT_MINOR  = "mvsoftminor";
	public static final String JSON_CTES_M_VSOFT_BUILD  = "mvsoftbuild";
	public static final String JSON_CTES_M_IHARD     = "mihard";
	public static final String JSON_CTES_M_ADDRESS   = "maddress";
	public static final String JSON_CTES_M_SN        = "msn";
	public static final String JSON_CTES_M_IDWEB     = "midweb";
	public static final String JSON_CTES_M_IDIJC     = "ijcid_v2";

	public static final String JSON_CTES_WEB_MANU_TYPE = "manufacturerType";
	public static final String JSON_CTES_WEB_NBOUT     = "numberOfOutputs";
	public static final String JSON_CTES_WEB_VSOFT     = "softwareVersion";
	public static final String JSON_CTES_WEB_IHARD     = "hardwareVersion";
	public static final String JSON_CTES_WEB_ADDRESS   = "macAddress";
	public static final String JSON_CTES_WEB_SN        = "serialNumber";
	public static final String JSON_CTES_WEB_IDIJC     = "id";
	public static final String JSON_CTES_WEB_TYPE      = "type";
	public static final String JSON_CTES_WEB_UUID      = "uuid";
	
	/**
	 * The defaults are type 18 with 6 outputs, which is within the cap setNbOut applies for that
	 * type.
	 */
	protected int mType = 18;
	protected int mNbOut = 6;
	protected int mVSoftMajor = 0;
	protected int mVSoftMinor = 0;
	protected int mVSoftBuild =0;
	/**
	 * Stored as a single character; jsonEncode writes its character code as an int and jsonDecode
	 * casts it back, while the web format sends it as a one-character string.
	 */
	protected char mIHard = '0';
	protected String mAddress = "";
	protected String mSN      = "";
	protected String mIDWeb   = "";
	protected String mIDIJC   = "";

	public int getType() {
		return mType;
	}

	/**
	 * Accepts only the ten listed codes; any other value leaves mType unchanged and returns false,
	 * so callers can detect a rejected type.
	 */
	public boolean setType(int type) {

		boolean bRlt = false;
		if( type==1
			|| type==9
			|| type==18
			|| type==67
			|| type==242
			|| type==250
			|| type==82
			|| type==226
			|| type==34
			|| type==66
			){
			mType = type;
			bRlt = true;
		}

		return bRlt;
	}

	public int getNbOut() {
		return mNbOut;
	}

	/**
	 * The cap depends on the current mType, so call setType first. Type 82 always gets 1 and types
	 * 1 and 9 always get 0, whatever is passed; other types are capped, e.g. type 18 with 20 gives
	 * 12 and type 67 with 3 keeps 3. Only the upper bound is checked, so a negative count is
	 * stored as is. Unlisted types, which only the decoders can set, get 1.
	 */
	public void setNbOut(int nbOut) {

		switch (mType) {
		case 82:
			mNbOut = 1;
			break;
		case 1:
		case 9:
			mNbOut = 0;
			break;
		case 18:
		case 34:
			if( nbOut <= 12){
				mNbOut = nbOut;
			}else{
				mNbOut = 12;
			}
			break;
		case 242:
		case 250:
		case 226:
			if( nbOut <= 6){
				mNbOut = nbOut;
			}else{
				mNbOut = 6;
			}
			break;
		case 67:
		case 66:
			if( nbOut <= 4){
				mNbOut = nbOut;
			}else{
				mNbOut = 4;
			}
			break;
		default:
			mNbOut = 1;
			break;

		}
	}

	public int getMajorVSoft() {
		return mVSoftMajor;
	}
	public int getMinorVSoft() {
		return mVSoftMinor;
	}
	public int getBuildVSoft() {
		return mVSoftBuild;
	}
	/**
	 * A zero build is dropped: 2.5.0 gives "2.5" and 2.5.3 gives "2.5.3".
	 */
	public String getVSoftString() {
		return getBuildVSoft() ==0? String.format("%d.%d", getMajorVSoft(), getMinorVSoft()) : String.format("%d.%d.%d", getMajorVSoft(), getMinorVSoft(),getBuildVSoft());
	}

	/**
	 * Accepts "major.minor" or "major.minor.build"; any other part count changes nothing. A null
	 * or non-numeric input ends in the swallowed exception, and parts assigned before the failing
	 * one keep their new values, e.g. "3.x.1" sets major to 3 and leaves minor and build as they
	 * were.
	 */
	public void setVSoft(String vSoft) {
		try{
			String tabVersion[] = vSoft.split("\\.");
			if( tabVersion.length==3 ){
				this.mVSoftMajor = Integer.valueOf(tabVersion[0]);
				this.mVSoftMinor = Integer.valueOf(tabVersion[1]);
				this.mVSoftBuild = Integer.valueOf(tabVersion[2]);
			}else if( tabVersion.length==2 ){
				this.mVSoftMajor = Integer.valueOf(tabVersion[0]);
				this.mVSoftMinor = Integer.valueOf(tabVersion[1]);
				this.mVSoftBuild = 0;
			}
		}catch(Exception ex ) {

		}
	}

	public char getIHard() {
		return mIHard;
	}

	public void setIHard(char iHard) {
		mIHard = iHard;
	}

	public String getAddress() {
		// Both decoders store the address raw, so a 12-character value without colons is
		// reformatted here and the result is written back into mAddress.
		if( mAddress.contains(":") || mAddress.length()!=12){
		}else{
			mAddress = String.format("%s:%s:%s:%s:%s:%s", mAddress.substring(0,2), mAddress.substring(2,4), mAddress.substring(4,6), mAddress.substring(6,8), mAddress.substring(8,10), mAddress.substring(10,12));
		}
		return mAddress;
	}

	/**
	 * A 12-character value without colons is split into pairs, e.g. "A1B2C3D4E5F6" becomes
	 * "A1:B2:C3:D4:E5:F6"; anything else is kept verbatim. A null argument throws.
	 */
	public void setAddress(String address) {
		if( address.contains(":") || address.length()!=12){
			mAddress = address;
		}else{
			mAddress = String.format("%s:%s:%s:%s:%s:%s", address.substring(0,2), address.substring(2,4), address.substring(4,6), address.substring(6,8), address.substring(8,10), address.substring(10,12));
		}
	}

	public String getSN() {
		return mSN;
	}

	public void setSN(String sn) {
		mSN = sn;
	}

	/**
	 * Uses the last four characters only when the serial is exactly 14 long, e.g. "00001234560042"
	 * gives "0042"; any other length gives "0000".
	 */
	public String getClientCode() {
		return mSN.length()==14? mSN.substring( mSN.length()-4,  mSN.length()) : "0000";
	}
	
	public String getIDWeb() {
		return mIDWeb;
	}

	public void setIDWeb(String idWeb) {
		mIDWeb = idWeb;
	}

	public String getIdIJC() {
		return mIDIJC;
	}

	public void setIdIJC(String id) {
		mIDIJC = id;
	}

	/**
	 * Returns true if any of type, output count, hardware character, serial or web id differs;
	 * version, address and the IJC id are not compared. Both serial and web id must be non-null.
	 */
	public boolean isDifferent( ManufacturerData toCmp ) {
		return (toCmp.mType != mType
				|| toCmp.mNbOut != mNbOut
				|| toCmp.mIHard != mIHard
				|| !toCmp.mSN.equals(mSN)
				|| !toCmp.mIDWeb.equals(mIDWeb) );	
	}

	//return true si les types sont identiques et la copie faite, sinon return false
	public boolean copyFieldsTo(ManufacturerData to) {
		// Nothing is copied unless the target already has the same type, which keeps setNbOut's
		// cap in the target consistent with this object's type. The type itself is never copied.
		boolean bRlt=false;

		if( to.getType() == mType ){
			to.setNbOut(mNbOut);
			// The version is always passed with three parts, so setVSoft takes its three-part
			// branch and copies the build, including a zero build.
			to.setVSoft(String.format("%d.%d.%d", mVSoftMajor, mVSoftMinor, mVSoftBuild) );
			to.setIHard(mIHard);
			to.setAddress(mAddress);
			to.setSN(mSN);
			to.setIDWeb(mIDWeb);
			to.setIdIJC(mIDIJC);
			bRlt = true;
		}
		return bRlt;
	}

	public void jsonEncode( JSONObject jo) {

		try {
			jo.put(JSON_CTES_M_TYPE      , mType);
			jo.put(JSON_CTES_M_NBOUT     , mNbOut);
			jo.put(JSON_CTES_M_VSOFT_MAJOR  , mVSoftMajor);
			jo.put(JSON_CTES_M_VSOFT_MINOR  , mVSoftMinor);
			jo.put(JSON_CTES_M_VSOFT_BUILD  , mVSoftBuild);
			// A char argument resolves to the int overload of put, so the character code is
			// stored, e.g. '0' is written as 48; jsonDecode relies on this when it reads the value
			// back with getInt.
			jo.put(JSON_CTES_M_IHARD     , mIHard);
			jo.put(JSON_CTES_M_ADDRESS   , mAddress);
			jo.put(JSON_CTES_M_SN        , mSN);
			jo.put(JSON_CTES_M_IDWEB     , mIDWeb);
			jo.put(JSON_CTES_M_IDIJC     , mIDIJC);		


		} catch (JSONException je) {
		}
	}

	public void jsonIJCEncode( JSONObject jo) {

		try {
			//recherche du nom du materiel
			switch(mType){
			case 1:
				jo.put(JSON_CTES_WEB_TYPE, "wf-mb-eu");
				break;
			case 9:
				jo.put(JSON_CTES_WEB_TYPE, "wf-mb-us");
				break;
			case 18:
				jo.put(JSON_CTES_WEB_TYPE, "wf-is");
				break;
			case 242:
				jo.put(JSON_CTES_WEB_TYPE, "wf-ip-eu");
				break;
			case 250:
				jo.put(JSON_CTES_WEB_TYPE, "wf-ip-us");
				break;
			case 67:
				jo.put(JSON_CTES_WEB_TYPE, "wf-ol");
				break;
			case 82:
				jo.put(JSON_CTES_WEB_TYPE, "bl-nr");
				break;
			case 34:
				jo.put(JSON_CTES_WEB_TYPE, "bl-is");
				break;
			case 226:
				jo.put(JSON_CTES_WEB_TYPE, "bl-ip");
				break;
			case 66:
				jo.put(JSON_CTES_WEB_TYPE, "bl-ol");
				break;
			}
			
			// Two uppercase hex digits, e.g. 18 becomes "12" and 242 becomes "F2"; jsonIJCDecode
			// parses it back with radix 16.
			jo.put(JSON_CTES_WEB_MANU_TYPE, String.format("%02X", mType));
			jo.put(JSON_CTES_WEB_NBOUT     , mNbOut);
			jo.put(JSON_CTES_WEB_VSOFT  , getVSoftString());
			jo.put(JSON_CTES_WEB_IHARD     , String.valueOf(mIHard));
			jo.put(JSON_CTES_WEB_ADDRESS   , mAddress);
			jo.put(JSON_CTES_WEB_SN        , mSN);
			// For types 242 and 250 the uuid sent is rebuilt from type and serial, so mIDWeb is
			// not sent for them, unless the serial is too short to rebuild it from.
			if((mType==242
					|| mType==250) && getSN().length() >= 10){
				//for these types, uuid is computed from type and serial number
				jo.put(JSON_CTES_WEB_UUID , getRadioUUID());
			}else{
				jo.put(JSON_CTES_WEB_UUID     , mIDWeb);
			}
			jo.put(JSON_CTES_WEB_IDIJC     , mIDIJC);		

		} catch (JSONException je) {
		}
	}

	/**
	 * Keys are read in order and the first missing or mistyped key aborts the rest, so earlier
	 * fields hold new values while later ones keep their old values.
	 */
	public void jsonDecode( JSONObject jo) {
		try{
			mType      = jo.getInt(JSON_CTES_M_TYPE);
			mNbOut     = jo.getInt(JSON_CTES_M_NBOUT);
			mVSoftMajor  = jo.getInt(JSON_CTES_M_VSOFT_MAJOR);
			mVSoftMinor  = jo.getInt(JSON_CTES_M_VSOFT_MINOR);
			mVSoftBuild  = jo.getInt(JSON_CTES_M_VSOFT_BUILD);
			mIHard     = (char)jo.getInt(JSON_CTES_M_IHARD);
			mAddress   = jo.getString(JSON_CTES_M_ADDRESS);
			mSN        = jo.getString(JSON_CTES_M_SN);
			mIDWeb     = jo.getString(JSON_CTES_M_IDWEB);
			mIDIJC     = jo.getString(JSON_CTES_M_IDIJC);
		}catch(JSONException je){
		}
	}

	/**
	 * Each field has its own try, so a missing or bad key only skips that field and the rest are
	 * still read. The output count is stored without setNbOut's cap.
	 */
	public void jsonIJCDecode( JSONObject jo) {
		//hexa value
		try{ mType    = Integer.parseInt(jo.getString(JSON_CTES_WEB_MANU_TYPE), 16);}catch(JSONException je){}catch(NumberFormatException ne){}

		try{ mNbOut   = jo.getInt(JSON_CTES_WEB_NBOUT);}catch(JSONException je){}

		// Goes through setVSoft, so the dotted string is split into the three version fields.
		try{ setVSoft(jo.getString(JSON_CTES_WEB_VSOFT));}catch(JSONException je){}

		// An empty hardware string leaves the previous value in place.
		try{ mIHard   = jo.getString(JSON_CTES_WEB_IHARD).charAt(0);}catch(JSONException je){}catch(IndexOutOfBoundsException ie){}

		try{ mAddress = jo.getString(JSON_CTES_WEB_ADDRESS);}catch(JSONException je){}

		try{ mSN      = jo.getString(JSON_CTES_WEB_SN); }catch(JSONException je){}

		try{ mIDWeb   = jo.getString(JSON_CTES_WEB_UUID); }catch(JSONException je){}

		try{ mIDIJC   = jo.getString(JSON_CTES_WEB_IDIJC); }catch(JSONException je){}

	}

	/**
	 * Needs a serial of at least 10 characters, as both substrings read positions 4 to 9.
	 * Concatenates eight pieces into 32 characters, e.g. type 242 and serial "00001234560042" give
	 * "F2", "00", "58B961", "123456", "0000", "0042", "00", "123456", that is
	 * "F20058B9611234560000004200123456".
	 */
	private String getRadioUUID() {
		String uuid = "";
		
		uuid += String.format("%02X", mType);
		uuid += "00";
		uuid += "58:B9:61".replace(":","");
		uuid += getSN().substring(4, 10);
		uuid += "0000";
		uuid += getClientCode();
		uuid += "00";
		uuid += getSN().substring(4, 10);
		
		return uuid;
	}
}
