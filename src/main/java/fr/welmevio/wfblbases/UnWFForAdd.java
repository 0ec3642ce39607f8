/*
 * Plain holder of public fields describing one device entry; callers fill the fields, and the
 * constructor only sets defaults.
 */
package fr.welmevio.wfblbases;

public class UnWFForAdd {
	public String mMSN;
	public int    mMType;
	public int    mNbVoies;
	public String mVSoft;
	public String mIHard;
	public String mNom;
	public String mAdIP;
	public String mMID;
	public String mSSID_Str;
	public String mMacAddr;
	public int mPort;
	public boolean mbIrrigation;
	public boolean mbRelais ;
	public boolean mbOtafu ;
	public boolean mbInstallation ;

	/**
	 * Strings start empty and flags false, with mNbVoies 0, mMType 18 and mPort 80.
	 */
	public UnWFForAdd() {
		mMSN        = "";
		mMType	    = 18;
		mNbVoies    = 0;
		mVSoft      = "";
		mIHard      = "";
		mNom        = "";
		mAdIP       = "";
		mMID        = "";
		mSSID_Str   = "";
		mMacAddr    = "";
		mPort       = 80;
		mbIrrigation = false;
		mbRelais = false;
		mbOtafu = false;
		mbInstallation = false;
	}
}
