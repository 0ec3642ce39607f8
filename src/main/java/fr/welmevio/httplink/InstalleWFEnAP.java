/*
 * Parameter holder for URLInstallation.installeEnAP; every string starts empty and the channel
 * starts at zero.
 */
package fr.welmevio.httplink;

public class InstalleWFEnAP{
	public String mMID;
	public String mNom;
	public String mSSID;
	public String mSecurite;
	public int mCanal;
	public String mPWD;
	public InstalleWFEnAP(){
		mMID = "";
		mNom ="";
		mSSID ="";
		mSecurite ="";
		mCanal = 0;
		mPWD = "";
	}
}
