/*
 * Parameter holder for URLInstallation.installeEnClient; every field starts as an empty string.
 */
package fr.welmevio.httplink;

public class InstalleWFEnClient{
	public String mMID;
	public String mMSN;
	public String mName;
	public String mSSIDName;
	public String mPWD;
	public InstalleWFEnClient(){
		mMID = "";
		mMSN ="";
		mName ="";
		mSSIDName ="";
		mPWD = "";
	}
}
