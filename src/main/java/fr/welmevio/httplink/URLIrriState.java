/*
 * Reads and sets the irrigation on/off state of a module through its irristate endpoint. GET needs
 * no body, POST sends the new state together with a rain delay, and both replies go to the shared
 * litReponsePOSTGETIrriState reader. The URL is built the same way as for irricontrol and irricfg.
 */
package fr.welmevio.httplink;

import android.os.Handler;

import fr.welmevio.wfblbases.SuiviErreurs;

import org.json.JSONObject;

/**
 *
 * Classe gérant l'interrogation de l'url dédiée
 */

public class URLIrriState extends BaseGestionURL {
    /**
     * Constructeur basique : on ne fait que mettre des infos en necessitant pas le traitement (background)
     *
     * @param Parent (input) Le HTTP_BaseLink appelant
     */
    public URLIrriState(HTTP_BaseLink Parent, Handler clientNotificationHandler) {
        super(Parent, clientNotificationHandler);
        mTAG = URLIrriState.class.getSimpleName();
        mCodeURL = 10;
    }

    /* (non-Javadoc)
     * @see fr.welmevio.httplink.BaseGestionURL#constitueGET()
     */
    protected boolean constitueGET() {
        return true;
    }

    /* (non-Javadoc)
     * @see fr.welmevio.httplink.BaseGestionURL#constituePOST(java.lang.Object)
     */
    protected boolean constituePOST(Object commande) {

        boolean bRlt = false;
        try {
            // A null command or one of the wrong type throws, and the method returns false without
            // touching mPostRequest.
            ChangeEtatIrrigation newState = (ChangeEtatIrrigation) commande;
            JSONObject jsonTo = new JSONObject();
            // Both branches send raindelay and differ only in state, which is 1 when mbON is set
            // and 0 otherwise; e.g. mbON false with mRainDelay 2 gives {"state":0,"raindelay":2}.
            if (newState.mbON) {
                jsonTo.put("state", 1);
                jsonTo.put("raindelay", newState.mRainDelay);
                mPostRequest = jsonTo.toString();
                bRlt = true;
            } else {
                jsonTo.put("state", 0);
                jsonTo.put("raindelay", newState.mRainDelay);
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
                // Types 250 and 242 append SN characters 4 to 9 to the path. A shorter SN throws,
                // is logged and gives the empty URL, which is also returned when mCDToUse or
                // mMDToUse is null.
                if (mParent.mMDToUse.getType() == 250 || mParent.mMDToUse.getType() == 242) {
                    // on ajoute une partie du msn du module
                    String SNToAdd = mParent.mMDToUse.getSN().substring(4, 10);
                    if (!mbUseServeur)
                        result = "http://" + mParent.mCDToUse.getAddress() + "/v1/module/" + mParent.mMDToUse.getIDWeb() + "/irristate/" + SNToAdd;
                    else
                        result = mURLServeurStr + "/api/module/" + mParent.mMDToUse.getIDWeb() + "/irristate/" + SNToAdd;
                } else {
                    // le reste...
                    if (!mbUseServeur)
                        result = "http://" + mParent.mCDToUse.getAddress() + "/v1/module/" + mParent.mMDToUse.getIDWeb() + "/irristate";
                    else
                        result = mURLServeurStr + "/api/module/" + mParent.mMDToUse.getIDWeb() + "/irristate";
                }
            }
        } catch (Exception ex) {
            SuiviErreurs.traiteErreurClassique(mTAG, "donneURL", ex, 0);
        }
        return result;
    }

    /* (non-Javadoc)
     * @see fr.welmevio.httplink.BaseGestionURL#litReponseGET(java.lang.String)
     */
    protected int litReponseGET(String s) {
        // GET and POST replies are parsed by the same base reader, so they give the same result
        // codes.
        return litReponsePOSTGETIrriState(s);
    }

    /* (non-Javadoc)
     * @see fr.welmevio.httplink.BaseGestionURL#litReponsePOST(java.lang.String)
     */
    protected int litReponsePOST(String s) {
        return litReponsePOSTGETIrriState(s);
    }
}
