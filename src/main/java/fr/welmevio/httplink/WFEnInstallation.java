/*
 * Mutable record of a module being installed, holding public fields and a list of
 * UnHotspotInstallation entries; URLOtafu reads mMID from it. The constructor sets mMType to 18,
 * mIHard to 'A', numbers to 0, strings to empty and the list to empty, so no field starts null.
 */
package fr.welmevio.httplink;

import java.util.ArrayList;

public class WFEnInstallation 
{
public 	int		mMType;
public	int 	mNbOut;
public	String 	mMSN;
public	String 	mAdresseMac;
public	String 	mMID;
public	String 	mNom;
public	char 	mIHard;
public	String 	mVSoft;
public	int		mMode;
public	String	mSSID;
public	String	mSecurite;
public	int		mCanal;
public	int		mWebSrv;
public	String	mWebURL;
public	String	mWebGID;
public	String	mWebSite;
public	ArrayList<UnHotspotInstallation> listeHotSpots;

public WFEnInstallation()
	{
	mMType = 18;
    mNbOut = 0;
    mMSN = "";
    mAdresseMac = "";
    mMID = "";
    mNom = "";
    mIHard = 'A';
    mVSoft = "";
    mMode = 0;
    mSSID = "";
    mSecurite = "";
    mCanal = 0;
    mWebSrv = 0;
    mWebURL = "";
    mWebGID = "";
    mWebSite = "";
    listeHotSpots = new ArrayList<UnHotspotInstallation>();
	}
	
}
