/*
 * Builds the requests for the module's inventory endpoint and reads its replies. The endpoint
 * lists the wfxpx attached to a module and accepts association or dissociation of them. donneURL
 * picks the local or server address from mParent.mCDToUse and mMDToUse, and constituePOST turns a
 * CommandeAssociation into the JSON body held in mPostRequest. The GET reader fills the parent's
 * mMBTAToUse table, while the POST reader checks the reply against the command that was sent.
 * mToTrt is the state shared by the POST steps: constituePOST stores the command there and
 * litReponsePOST compares the reply with it, so the check always uses whatever constituePOST last
 * stored.
 */
package fr.welmevio.httplink;

import android.os.Handler;

import fr.welmevio.wfblbases.MBTableauAssociation;
import fr.welmevio.wfblbases.SuiviErreurs;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *
 * Classe gérant l'interrogation de l'url dédiée :
 * manipulation des wfxpx (association / dissociation)
 */

public class URLInventory extends BaseGestionURL {

    /**
     * Command last given to constituePOST; litReponsePOST reads its mbAssociation flag and its msn
     * list to validate the reply.
     */
    private CommandeAssociation mToTrt;

    /**
     * Constructeur basique : on ne fait que mettre des infos en necessitant
     * pas le traitement (background)
     *
     * @param Parent Le HTTP_BaseLink appelant
     */
    public URLInventory(HTTP_BaseLink Parent, Handler clientNotificationHandler) {
        super(Parent, clientNotificationHandler);
        // Gives mToTrt an object from construction on, before any constituePOST call replaces it.
        mToTrt = new CommandeAssociation();
        mTAG = URLInventory.class.getSimpleName();
        mCodeURL = 30;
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
            // The cast comes first, so a command of the wrong type throws here and the method
            // returns false with mToTrt and mPostRequest unchanged.
            mToTrt = (CommandeAssociation) commande;
            JSONObject jsonTo = new JSONObject();

            JSONArray TblMSN = new JSONArray();
            // en association, on n'envoie que le premier msn
            if (mToTrt.mbAssociation) {
                jsonTo.put("association", 1);
                // Element 0 is sent even when it is empty; an empty array throws here and the
                // method returns false.
                TblMSN.put(mToTrt.mTblAssocieDissocie[0]);
                jsonTo.put("tblmsn", TblMSN);
            } else {
                jsonTo.put("association", 0);
                // Dissociation sends every non-empty entry, e.g. {"A1", "", "B2"} gives
                // {"association":0,"tblmsn":["A1","B2"]}.
                for (int i = 0; i < mToTrt.mTblAssocieDissocie.length; i++) {
                    if (!mToTrt.mTblAssocieDissocie[i].equals(""))
                        TblMSN.put(mToTrt.mTblAssocieDissocie[i]);
                }

                jsonTo.put("tblmsn", TblMSN);
            }

            // Reached only when every put succeeded, so a failure leaves the previous mPostRequest
            // in place.
            mPostRequest = jsonTo.toString();

            bRlt = true;
        } catch (Exception ex) {
        }
        return bRlt;
    }

    /* (non-Javadoc)
     * @see fr.welmevio.httplink.BaseGestionURL#donneURL()
     */
    protected String donneURL() {
        String result = "";
        try {
            // Both mCDToUse and mMDToUse are required, even for the server form; if either is null
            // the empty string is returned, and any exception is logged and also gives the empty
            // string.
            if (mParent.mCDToUse != null && mParent.mMDToUse != null) {
                if (!mbUseServeur)
                    result = "http://" + mParent.mCDToUse.getAddress() + "/v1/module/" + mParent.mMDToUse.getIDWeb() + "/inventory";
                else
                    result = mURLServeurStr + "/api/module/" + mParent.mMDToUse.getIDWeb() + "/inventory";
            }
        } catch (Exception ex) {
            SuiviErreurs.traiteErreurClassique(mTAG, "donneURL", ex, 0);
        }

        return result;
    }

    /**
     * Stores one wfxpx entry of a GET reply in the first free slot of the 8-slot table, where a
     * slot is free when both its SN and its name are empty. With slots 0 and 1 filled the entry
     * goes to slot 2; with all 8 filled it is dropped and true is still returned. The method
     * returns false only when a value fails to parse.
     */
    private boolean litUnWFxIP(JSONObject jsoWF, MBTableauAssociation tabMB) {
        boolean bRlt = false;
        try {
            bRlt = true;
            int index = -1;
            String[] utilRead = new String[1];
            for (int i = 0; i < 8; i++) {
                if (tabMB.getSN(i).equals("") && tabMB.getNom(i).equals("")) {
                    index = i;
                    break;
                }
            }

            if (index != -1) {
                // Each field is optional and only keys present are written, e.g. mtype "1A" is
                // stored as 26 and out "4" as 4.
                if (Utils.getJSONValue(jsoWF, "mtype", utilRead)) {
                    // mtype en hexa
                    tabMB.setType(index, Integer.parseInt(utilRead[0], 16));
                }
                if (Utils.getJSONValue(jsoWF, "out", utilRead)) {
                    tabMB.setNbOut(index, Integer.parseInt(utilRead[0]));
                }
                if (Utils.getJSONValue(jsoWF, "msn", utilRead)) {
                    tabMB.setSN(index, utilRead[0]);
                }
                if (Utils.getJSONValue(jsoWF, "name", utilRead)) {
                    tabMB.setNom(index, utilRead[0]);
                }
            }
        } catch (Exception ex) {
            bRlt = false;
        }

        return bRlt;
    }

    /* (non-Javadoc)
     * @see fr.welmevio.httplink.BaseGestionURL#litReponseGET(java.lang.String)
     */
    protected int litReponseGET(String s) {
        boolean bRlt = true;
        int errorCode = 200;
        try {
            // on parse la reponse
            JSONObject jsonObj = new JSONObject(s);
            // pour tests des valeurs
            String[] utilRead = new String[1];
            // A reply with an "error" key returns that value as the result code; otherwise the
            // table is rebuilt from "wfxpx" and 200 is returned. Unparsable JSON, a missing
            // "wfxpx" array (getJSONArray throws) or a non-numeric error value all end in 19. If
            // mMBTAToUse is null, nothing is stored.
            if (!Utils.getJSONValue(jsonObj, "error", utilRead)) {
                // tt est OK, on va lire les entrées de tt les WFxIP

                if (mParent.mMBTAToUse != null) {
                    // The reset runs before any entry is read, because litUnWFxIP only writes into
                    // slots whose SN and name it finds empty.
                    mParent.mMBTAToUse.doReset();
                    JSONArray jsonwfxip = jsonObj.getJSONArray("wfxpx");
                    if (jsonwfxip != null) {
                        for (int i = 0; i < jsonwfxip.length(); i++) {
                            // The loop stops at the first entry litUnWFxIP cannot parse; entries
                            // read before that one stay in the table.
                            if (bRlt) {
                                JSONObject jsontab = (JSONObject) jsonwfxip.get(i);
                                bRlt = litUnWFxIP(jsontab, mParent.mMBTAToUse);
                            } else
                                break;
                        }
                    }
                }
            } else {
                int err = Integer.parseInt(utilRead[0]);
                errorCode = err;
            }
        } catch (Exception exc) {
            errorCode = 19;
        }
        return errorCode;
    }

    /* (non-Javadoc)
     * @see fr.welmevio.httplink.BaseGestionURL#litReponsePOST(java.lang.String)
     */
    protected int litReponsePOST(String s) {
        int errorCode = 19;
        try {
            errorCode = 200;
            boolean bRlt = true;

            JSONObject jsonObj = new JSONObject(s);
            // pour tests des valeurs
            String[] utilRead = new String[1];
            if (!Utils.getJSONValue(jsonObj, "error", utilRead)) {
                // tt est OK, on va vérifier la liste des wfp associés
                // vérifie si la réponse porte bien notre msn
                if (mToTrt.mbAssociation) {
                    // In association mode the reply must echo the first msn that was sent. A
                    // different msn gives 13, while a reply without "msn" is accepted with 200.
                    if ((Utils.getJSONValue(jsonObj, "msn", utilRead)) && (!utilRead[0].equals(mToTrt.mTblAssocieDissocie[0]))) {
                        errorCode = 13;
                    }
                } else {
                    // on vérifie ttes les associations , et on controle que les
                    // msn associé sont bien dans la liste attendue
                    JSONArray jsonwfxip = jsonObj.getJSONArray("wfxpx");
                    if (jsonwfxip != null) {
                        // In dissociation mode every wfxpx in the reply must carry an msn that is
                        // found in mToTrt.mTblAssocieDissocie. The first one not found sets 13 and
                        // ends the check, and a missing "wfxpx" array throws and gives 19.
                        for (int i = 0; i < jsonwfxip.length(); i++) {
                            JSONObject jsontab = (JSONObject) jsonwfxip.get(i);
                            boolean bTrouve = false;
                            for (int j = 0; j < mToTrt.mTblAssocieDissocie.length; j++) {
                                if (bRlt) {
                                    // Once an entry lacks "msn", bRlt stays false, so that entry
                                    // counts as not found and the result is 13.
                                    bRlt = Utils.getJSONValue(jsontab, "msn", utilRead);
                                    if (bRlt && (utilRead[0].equals(mToTrt.mTblAssocieDissocie[j]))) {
                                        bTrouve = true;
                                        break;
                                    }
                                } else
                                    break;
                            }
                            if (!bTrouve) {
                                // on a un wfxpx associé qui ne fait pas parti des wfxpx susceptibles d'etre associe => erreur
                                errorCode = 13;
                                break;
                            }
                        }
                    }
                }

            } else {
                int err = Integer.parseInt(utilRead[0]);
                errorCode = err;
            }
        } catch (Exception exc) {
            errorCode = 19;
        }

        return errorCode;
    }
}
