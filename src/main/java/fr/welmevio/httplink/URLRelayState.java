/*
 * Reads a module's relay states from its relaystate endpoint, either directly on the device or
 * through the server API, reporting under request code 21. Only a GET is built, and both reply
 * kinds go to the base class's shared relay-state parser.
 */
package fr.welmevio.httplink;

import android.os.Handler;

import fr.welmevio.wfblbases.SuiviErreurs;

public class URLRelayState extends BaseGestionURL 
{

	public URLRelayState(HTTP_BaseLink Parent, Handler clientNotificationHandler) 
	{
		super(Parent, clientNotificationHandler);
		mTAG = URLRelayState.class.getSimpleName();
		mCodeURL = 21;
		}
	
	@Override
	protected boolean constitueGET() {
		return true;
	}
	
	/**
	 * Always false, so this class never builds a POST.
	 */
	@Override
	protected boolean constituePOST(Object commande) 
	{
		return false;
	}

	@Override
	protected int litReponseGET(String s) 
	{
		return litReponsePOSTGETRelayState(s);
	}

	@Override
	protected int litReponsePOST(String s) 
	{
		return litReponsePOSTGETRelayState(s);
	}

	@Override
	protected String donneURL() {
		String		result = "";
		try {
			// Returns an empty string unless the parent has both a device and a module selected;
			// in server mode the path is appended to mURLServeurStr with no scheme added.
			if (mParent.mCDToUse!=null && mParent.mMDToUse!=null)
				{
				if (!mbUseServeur)
					result = "http://" + mParent.mCDToUse.getAddress() + 
								"/v1/module/" + mParent.mMDToUse.getIDWeb() + "/relaystate";
				else result = mURLServeurStr + "/api/module/" + mParent.mMDToUse.getIDWeb() + "/relaystate";
				
				}
			
			} catch (Exception ex)
				{
				SuiviErreurs.traiteErreurClassique(mTAG, "donneURL", ex, 0);
				}
		
		return result;
	}
	
	


}
