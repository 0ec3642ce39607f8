/*
 * Builds manual irrigation commands as a JSON POST body and sends them to the module's irricontrol
 * endpoint. The reply goes to litReponsePOSTGETIrriState, the same reader URLIrriState uses. The
 * class overrides no GET hook and clears mbIsGET in its constructor.
 */
package fr.welmevio.httplink;

import android.os.Handler;

import fr.welmevio.wfblbases.SuiviErreurs;

import org.json.JSONObject;

/**
 *
 * Classe gérant l'interrogation de l'url dédiée
 */

public class URLIrriControl extends BaseGestionURL {
    /**
     * Constructeur basique : on ne fait que mettre des infos en necessitant pas le traitement (background)
     *
     * @param Parent (input) Le HTTP_BaseLink appelant
     */
    public URLIrriControl(HTTP_BaseLink Parent, Handler clientNotificationHandler) {
        super(Parent, clientNotificationHandler);
        mbIsGET = false;
        mTAG = URLIrriControl.class.getSimpleName();
        mCodeURL = 11;
    }

    /* (non-Javadoc)
     * @see fr.welmevio.httplink.BaseGestionURL#constituePOST(java.lang.Object)
     */
    protected boolean constituePOST(Object commande) {
        boolean bRlt = false;
        try {
            CommandeManuelleIrrigation cmdIrri = (CommandeManuelleIrrigation) commande;
            JSONObject jsonTo = new JSONObject();

            // mAction selects the body: 0 sends only the action, 1 adds a duration, 2 adds a
            // duration and mStation, 3 sends only mProgramme, and 4 sends only mStation. Any other
            // value returns false and leaves mPostRequest as it was.
            if (cmdIrri.mAction == 1) {

                jsonTo.put("action", 1);
                // mDuree is split by 60 into two zero-padded fields, e.g. 95 gives "01:35"; 6000
                // gives "100:00", because %02d pads and never truncates.
                String utilStr = String.format("%02d:%02d", cmdIrri.mDuree / 60, cmdIrri.mDuree % 60);
                jsonTo.put("time", utilStr);
                mPostRequest = jsonTo.toString();
                bRlt = true;
            } else if (cmdIrri.mAction == 2) {

                jsonTo.put("action", 2);
                String utilStr = String.format("%02d:%02d", cmdIrri.mDuree / 60, cmdIrri.mDuree % 60);
                jsonTo.put("time", utilStr);
                jsonTo.put("station", cmdIrri.mStation);
                mPostRequest = jsonTo.toString();
                bRlt = true;
            } else if (cmdIrri.mAction == 3) {
                jsonTo.put("action", 3);
                jsonTo.put("program", cmdIrri.mProgramme);
                mPostRequest = jsonTo.toString();
                bRlt = true;
            } else if (cmdIrri.mAction == 0) {
                jsonTo.put("action", 0);
                mPostRequest = jsonTo.toString();
                bRlt = true;
            } else if (cmdIrri.mAction == 4) {
                jsonTo.put("action", 4);
                jsonTo.put("station", cmdIrri.mStation);
                mPostRequest = jsonTo.toString();
                bRlt = true;
            }
        } catch (Exception ignored) {
        }
        return bRlt;
    }

    /* (non-Javadoc)
     * @see fr.welmevio.httplink.BaseGestionURL#donneURL()
     */
    protected String donneURL() {
        String result = "";
        try {
            if (mParent.mCDToUse != null && mParent.mMDToUse != null) {
                // For module types 250 and 242 the path gets six characters of the module SN, at
                // indexes 4 to 9, e.g. "ABCD123456XY" gives "123456". An SN shorter than 10
                // characters throws, which is logged and yields the empty URL; a null mCDToUse or
                // mMDToUse gives the same result.
                if (mParent.mMDToUse.getType() == 250 || mParent.mMDToUse.getType() == 242) {
                    // on ajoute une partie du msn du module
                    String SNToAdd = mParent.mMDToUse.getSN().substring(4, 10);
                    if (!mbUseServeur)
                        result = "http://" + mParent.mCDToUse.getAddress() + "/v1/module/" + mParent.mMDToUse.getIDWeb() + "/irricontrol/" + SNToAdd;
                    else
                        result = mURLServeurStr + "/api/module/" + mParent.mMDToUse.getIDWeb() + "/irricontrol/" + SNToAdd;
                } else {
                    // le reste...
                    if (!mbUseServeur)
                        result = "http://" + mParent.mCDToUse.getAddress() + "/v1/module/" + mParent.mMDToUse.getIDWeb() + "/irricontrol";
                    else
                        result = mURLServeurStr + "/api/module/" + mParent.mMDToUse.getIDWeb() + "/irricontrol";
                }
            }
        } catch (Exception ex) {
            SuiviErreurs.traiteErreurClassique(mTAG, "donneURL", ex, 0);
        }
        return result;
    }

    /* (non-Javadoc)
     * @see fr.welmevio.httplink.BaseGestionURL#litReponsePOST(java.lang.String)
     */
    protected int litReponsePOST(String s) {
        // Shares its reply reader with URLIrriState, so a control command's reply is parsed
        // exactly like a state reply.
        return litReponsePOSTGETIrriState(s);
    }
}
