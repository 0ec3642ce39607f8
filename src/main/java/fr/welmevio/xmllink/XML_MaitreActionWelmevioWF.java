/*
 * Starts the identification exchange with a device at a given IP: it records the caller's handler,
 * selects sub-action 2 with step 1 as its only step, then calls demarreAction; any exception is
 * logged and reported as false.
 */
package fr.welmevio.xmllink;

import android.content.Context;
import android.os.Handler;

import fr.welmevio.wfblbases.SuiviErreurs;
import fr.welmevio.xmllink.bases.XML_BaseMaitreActions;

public class XML_MaitreActionWelmevioWF extends XML_BaseMaitreActions {

	private String TAG = XML_MaitreActionWelmevioWF.class.getSimpleName();

	public XML_MaitreActionWelmevioWF(Context w) {
		super(w);
	}

	// ============ Identification =============
	public boolean Identifie(Handler _usrHandler, String _ipValide) {
		boolean bRlt = false;
		try {
			mUsrHandler = _usrHandler;
			// sous-action : identification
			mCodeSsAction = 2;
			logi("identification - 1");
			// Clears earlier steps so that step 1 is the only one queued.
			mTrtSsAction.razTraitements();
			// traitement : demarrage
			mTrtSsAction.ajoutTraitement(1);
			bRlt = (demarreAction(_ipValide));
		}
		catch (Exception e) {
			SuiviErreurs.traiteErreurClassique(TAG, "Identifie", e, 0);
			bRlt = false;
		}
		return bRlt;
	}

}
