/*
 * Reads and writes a module's relay line configuration (name, random flag and time slots) through
 * the relaycfg endpoint, reporting under request code 20. constituePOST serialises a RelayData
 * into {"lines":[...]}. litReponse parses the reply of either a GET or a POST back into the
 * parent's RelayData in place and turns the outcome into a status code. Slots travel as
 * "from|upto|days" strings, written by ecritLigne and read back by litSlot.
 */
package fr.welmevio.httplink;

import android.os.Handler;

import fr.welmevio.wfblbases.ApplicationStringSingleton;
import fr.welmevio.wfblbases.RelayData;
import fr.welmevio.wfblbases.RelayLine;
import fr.welmevio.wfblbases.RelaySlot;
import fr.welmevio.wfblbases.SuiviErreurs;

import org.json.JSONArray;
import org.json.JSONObject;

public class URLRelaycfg extends BaseGestionURL 
{

	public URLRelaycfg(HTTP_BaseLink Parent, Handler clientNotificationHandler) 
	{
		super(Parent, clientNotificationHandler);
		mTAG = URLRelaycfg.class.getSimpleName();
		mCodeURL = 20;
		}

@Override
	protected boolean	constitueGET()
	{
	return true;
	}

	/**
	 * Returns null when any field or slot cannot be written, which stops constituePOST. Example:
	 * index 0, name N, not random, one slot 480 to 600 with days 31 gives
	 * {"n":1,"name":"N","rand":0,"slots":["480|600|31"]}.
	 */
	private JSONObject ecritLigne(int iD, RelayLine toWr)
		{
		JSONObject 		ligne = new JSONObject();
		
		try 
			{
			ligne.put("n", iD+1);
			ligne.put("name", toWr.getName());
			if (toWr.isRandom()) { ligne.put("rand", 1); }
			else { ligne.put("rand", 0); }
			
			JSONArray TblSlots = new JSONArray();
			
			
			for (int i=0;i<toWr.mSlots.length;i++)
				{
				// One-element arrays serve as out parameters filled by getTime.
				int		From[] = new int[1];
				int		Upto[] = new int[1];
				toWr.mSlots[i].getTime(From, Upto);
				String slotStr = String.format("%d|%d|%d", From[0], Upto[0], toWr.mSlots[i].getDays());
				TblSlots.put(slotStr);
				}
			ligne.put("slots", TblSlots);
			
			} catch (Exception eX)
				{
				ligne = null;
				}
		
		return ligne;
		}

@Override
protected boolean	constituePOST(Object commande)
{
		// Stops at the first line that fails and returns false without setting mPostRequest; any
		// exception, including a command that is not a RelayData, also yields false.
		boolean 		bRlt = true;
		try {
			RelayData toWrite = (RelayData)commande;
			JSONArray TblLines =  new JSONArray();

			JSONObject jsonTo = new JSONObject();
			
			for (int i=0;i<toWrite.mLines.length && bRlt; i++)
				{
				JSONObject LineToWr = ecritLigne(i, toWrite.mLines[i]);
				if (LineToWr!=null) TblLines.put(LineToWr);
				else bRlt = false;
				}
			
			if (bRlt)
			{
			jsonTo.put("lines", TblLines);
			
			mPostRequest = jsonTo.toString();
			}
			} catch (Exception e) { bRlt = false; }
		return bRlt;
}
	
@Override
		protected String 	donneURL()
	{
	String		result = "";
	try {
		if (mParent.mCDToUse!=null && mParent.mMDToUse!=null)
			{
			if (!mbUseServeur)
				result = "http://" + mParent.mCDToUse.getAddress() + 
							"/v1/module/" + mParent.mMDToUse.getIDWeb() + "/relaycfg";
			else result = mURLServeurStr + "/api/module/" + mParent.mMDToUse.getIDWeb() + "/relaycfg";
			}
		
		} catch (Exception ex)
			{
			SuiviErreurs.traiteErreurClassique(mTAG, "donneURL", ex, 0);
			}
	
	return result;
	}
	
	private boolean		litSlot(String slotStr, RelaySlot slotToUse )
	{
		// Splits at the first two '|'. Example: "480|600|31" gives iSep1 3 and iSep2 7, so From
		// 480, To 600 and days 31. The slot changes only after all three numbers parse, so a bad
		// string leaves it untouched and returns false.
		boolean bRlt = false;
		
		try {
			int			iSep1 = slotStr.indexOf('|');
			if (iSep1!=-1)
			{
				String fromStr=slotStr.substring(0,iSep1);
				int From = Integer.parseInt(fromStr);
				
				int iSep2 = slotStr.indexOf('|', iSep1+1);
				if (iSep2!=-1)
				{
					String toStr=slotStr.substring(iSep1+1,iSep2);
					int To = Integer.parseInt(toStr);
					String daysStr=slotStr.substring(iSep2+1);
					int days = Integer.parseInt(daysStr);
					slotToUse.setTime(From, To);
					slotToUse.setDays(days);
					bRlt = true;
				}
			}
		
		
		} catch (Exception e) {}
		
		return bRlt;
	}
	
	/** 
	 * lit une ligne du module 
	 * @param	jsoLine	objet json representant la ligne
	 * @param	tabLines Tableau de lignes sur lequel il faut écrire
	 * 
	 * @return	true si pas d'erreur
	 */
		
	private boolean		litUneLigne(JSONObject jsoLine, RelayLine []tabLines)
	{
		// "n" is a 1-based index, and an index outside the table returns false. The name changes
		// only when present and non-empty, and the random flag only when "rand" is present (1 is
		// true, any other number false). Slots fill mSlots from 0 and stop at the first bad one,
		// with earlier updates kept. A missing "slots" array, or more slots than the line holds,
		// throws and returns false.
		boolean bRlt = false;
		try {
			String []utilRead = new String[1];
			
			bRlt = Utils.getJSONValue(jsoLine, "n", utilRead);
			if (bRlt)
				{
				int		ind=Integer.parseInt(utilRead[0]);
				ind--;
				if (ind>=0 && ind<tabLines.length)
					{
					RelayLine ligneLue = tabLines[ind];
					if (Utils.getJSONValue(jsoLine, "name", utilRead) && !utilRead[0].equals(""))
						ligneLue.setName(utilRead[0]);
					
					if (Utils.getJSONValue(jsoLine, "rand", utilRead))
					{
						if (Integer.parseInt(utilRead[0])==1)
						{
							ligneLue.setRandom(true);
						} else { ligneLue.setRandom(false); }
					}
						
					JSONArray jsonSL = jsoLine.getJSONArray("slots");
					if (jsonSL!=null)
						{
							for (int i=0;i<jsonSL.length() && bRlt; i++)
								{
								bRlt = litSlot((String) jsonSL.get(i), ligneLue.mSlots[i]);
								}
						}
					if (bRlt) ligneLue.copyFieldsTo(tabLines[ind]);
					}
				else bRlt = false;
				}
			
			} catch (Exception e) { bRlt = false; }
					
		return bRlt;
	}

	private int 	litReponse(String s)
	{
		// Returns 200 on success and the numeric "error" value when the reply has one. It returns
		// 10 when the parent has no RelayData, and 19 when a line fails or the text is not valid
		// JSON, lacks "lines", or has a non-numeric error.
		int		errorCode = 0;
		
		try {
			boolean			bRlt = true;
			errorCode = 200;
            JSONObject jsonObj = new JSONObject(s);
            String[] utilRead = new String[1];
            	
			if (!Utils.getJSONValue(jsonObj, "error", utilRead))
				{
				if (mParent.mRDToUse!=null)
					{
					JSONArray jsonLignes = jsonObj.getJSONArray("lines");
					if (jsonLignes!=null)
						{
						for (int i=0;i<jsonLignes.length() && bRlt; i++)
							{
							bRlt = litUneLigne((JSONObject) jsonLignes.get(i), mParent.mRDToUse.mLines);
							}
						// Runs even after a failed line, giving each unnamed line a default made
						// of the "ligne" string resource and its 1-based number; for example, the
						// third line gets that word followed by 3.
						for (int i=0;i<mParent.mRDToUse.mLines.length; i++)
							{
							String			name = mParent.mRDToUse.mLines[i].getName();
							if (name==null || name.equals("")) name=String.format("%s %d", ApplicationStringSingleton.getStringResourceByName("ligne"), i+1);
							mParent.mRDToUse.mLines[i].setName(name);
							}
						}
					
					//Tout est en lecture impossible
					if (!bRlt) errorCode = 19;
					} else errorCode = 10;				//pas de structure de données de relais
				
				}
			else errorCode = Integer.parseInt(utilRead[0]);
			
			} catch (Exception e) {	errorCode = 19; }
		
		return errorCode; 

		}
	
	/**
	 * GET and POST replies share one format, so both go through litReponse.
	 */
	@Override
	protected int litReponseGET(String s) {
		return litReponse(s);
		}
	

	@Override
	protected int litReponsePOST(String s) {
		return litReponse(s);
	}

}
