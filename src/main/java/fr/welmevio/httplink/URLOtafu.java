/*
 * Asks a module to start an OTA update by sending a GET to its /otafu endpoint, using
 * BaseGestionURL for the transfer and reporting under request code 5. demandeOTAFU records the
 * target and starts the request, donneURL picks the host, and any reply counts as success.
 */
package fr.welmevio.httplink;

import android.os.Handler;

import fr.welmevio.wfblbases.CtesWFBL;

public class URLOtafu extends BaseGestionURL {


	private WFEnInstallation mWFEnInst;
	private String  	mMIDForInst;
	private Boolean			mModeClient = false;
	
	public URLOtafu(HTTP_BaseLink Parent, Handler clientNotificationHandler) 
		{
		super(Parent, clientNotificationHandler);
		mTAG = URLOtafu.class.getSimpleName();
		mCodeURL = 5;
		}

	/**
	 * Since constitueGET always returns true, the request is always started and true is returned.
	 */
	public boolean 	demandeOTAFU(WFEnInstallation WFEnInst, Boolean modeClient)
	{
		boolean bRlt = false;
		mWFEnInst = WFEnInst;
		mModeClient = modeClient;
		mbIsGET = true;
	
		mMIDForInst = WFEnInst.mMID;
		if (constitueGET())
		{
		demandeDemarrage();
		bRlt = true;
		}
		return bRlt;
	}
	
@Override
	protected boolean	constitueGET()
	{
	return true;
	}

@Override
	protected String 	donneURL()
	{
		// Uses the installation address and the installation's MID, except when the parent has a
		// device selected and client mode is on; then the device's address and the module's web ID
		// are used.
		String urlResult;
		if (mParent.mCDToUse==null) urlResult = "http://" + CtesWFBL.ADDRESSE_INSTALLATION + "/v1/module/" + mMIDForInst + "/otafu";
		else if (mModeClient)	urlResult = "http://" + mParent.mCDToUse.getAddress() + "/v1/module/" + mParent.mMDToUse.getIDWeb() + "/otafu";
			else				urlResult = "http://" + CtesWFBL.ADDRESSE_INSTALLATION + "/v1/module/" + mMIDForInst + "/otafu";
		return urlResult;
	}


/**
 * Ignores the body, so any reply that reaches parsing is reported as 200.
 */
@Override
	protected int 	litReponseGET(String s)
	{
	return 200; 
	}



}
