/*
 * Two identical static helpers log an error line made of the function name, the exception message
 * and an integer parameter, joined by semicolons.
 */
package fr.welmevio.wfblbases;

import android.util.Log;

public class SuiviErreurs {

	
	public static void traiteErreurClassique(String TAG, String fonc_str, Exception expGeneree, int parametre) 
	{
		// A null message is logged as empty text; for example "load", a null message and 3 give
		// load;;3.
		String s = "";
		if (expGeneree.getMessage() != null)
		{
			s = expGeneree.getMessage();
		}
		String str = fonc_str+';'+ s +';' + String.valueOf(parametre);
		Log.e(TAG,str);
	}

	public static void traiteErreurDsApplicatif(String TAG, String fonc_str, Exception expGeneree, int parametre) 
	{
		String s = "";
		if (expGeneree.getMessage() != null)
		{
			s = expGeneree.getMessage();
		}
		String str = fonc_str+';'+ s +';' + String.valueOf(parametre);
		Log.e(TAG,str);

	}
}
