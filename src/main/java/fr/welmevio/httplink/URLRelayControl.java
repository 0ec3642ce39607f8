/*
 * Sends a POST to a module's relaycontrol endpoint to switch its output lines, reporting under
 * request code 22. constituePOST turns a RelayStatusData into a JSON body with one entry per
 * output of the parent's module. donneURL targets either the device directly or the server API,
 * and the base class's shared relay-state parser reads the reply.
 */
package fr.welmevio.httplink;

import android.os.Handler;

import fr.welmevio.wfblbases.RelayStatusData;
import fr.welmevio.wfblbases.SuiviErreurs;

import org.json.JSONArray;
import org.json.JSONObject;

public class URLRelayControl extends BaseGestionURL 
{

	public URLRelayControl(HTTP_BaseLink Parent, Handler clientNotificationHandler) 
	{
		super(Parent, clientNotificationHandler);
		mbIsGET = false;
		mTAG = URLRelayControl.class.getSimpleName();
		mCodeURL = 22;
		}

	/**
	 * Builds {"action":state,"line":iL+1} with a 1-based line number, adding "time" from getONTime
	 * only for state 1; any other state gives an empty object. It never returns null, and
	 * constituePOST replaces whatever it writes to mPostRequest.
	 */
	private JSONObject ecritLigne(int iL, RelayStatusData rsd)
	{
		JSONObject 		jsonTo = new JSONObject();
		
		try 
			{
			if (rsd.getState(iL) == 0)
			{
				jsonTo.put("action", 0);
				jsonTo.put("line", iL+1);
			}
			else if (rsd.getState(iL)==2)
			{
				jsonTo.put("action", 2);
				jsonTo.put("line", iL+1);
				mPostRequest = jsonTo.toString();
			}
			else	if (rsd.getState(iL)==1)
				{
				jsonTo.put("action", 1);
				jsonTo.put("line", iL+1);
				jsonTo.put("time", rsd.getONTime(iL));
				mPostRequest = jsonTo.toString();
				}
			} catch (Exception eX)
				{
				}
		return jsonTo;
	}

	@Override
	protected boolean constituePOST(Object commande) {
		
		boolean 		bRlt = true;
		try {
			JSONArray TblLines =  new JSONArray();

			JSONObject jsonTo = new JSONObject();
			RelayStatusData rsd = (RelayStatusData)commande;

			// Iterates over the module's output count, not over the data passed in. Example: two
			// outputs with states 1 (ON time 30) and 0 give
			// {"lines":[{"action":1,"line":1,"time":30},{"action":0,"line":2}]}.
			for (int i=0;i<mParent.mMDToUse.getNbOut() && bRlt; i++)
				{
				JSONObject LineToWr = ecritLigne(i, rsd);
				if (LineToWr!=null) TblLines.put(LineToWr);
				else bRlt = false;
				}
			
			if (bRlt)
			{
			jsonTo.put("lines", TblLines);

			mPostRequest = jsonTo.toString();
			}
			} catch (Exception e) { }
		return bRlt;
	}

	@Override
	protected String donneURL() {
		String		result = "";
		try {
			// Yields an empty string when the parent has no device or no module selected.
			if (mParent.mCDToUse!=null && mParent.mMDToUse!=null)
				{
				if (!mbUseServeur) 
					result = "http://" + mParent.mCDToUse.getAddress() + 
								"/v1/module/" + mParent.mMDToUse.getIDWeb() + "/relaycontrol";
				else result = mURLServeurStr + "/api/module/" + mParent.mMDToUse.getIDWeb() + "/relaycontrol";	
				}
			
			} catch (Exception ex)
				{
				SuiviErreurs.traiteErreurClassique(mTAG, "donneURL", ex, 0);
				}
		
		return result;
	}
	

	@Override
	protected int litReponsePOST(String s) {
		return litReponsePOSTGETRelayState(s);
	}

}
