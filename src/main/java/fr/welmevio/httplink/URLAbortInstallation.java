/*
 * Asks the module at the fixed installation address to cancel an installation with a GET on its
 * abortinst path. annuleInstallation stores the module id and starts the request through the
 * inherited demandeDemarrage, and donneURL later builds the URL from that stored id; the reply
 * body is not inspected.
 */
package fr.welmevio.httplink;

import android.os.Handler;

import fr.welmevio.wfblbases.CtesWFBL;

public class URLAbortInstallation extends BaseGestionURL
{
    /**
     * Module id placed in the URL path; it must be set before demandeDemarrage runs, because
     * donneURL reads it.
     */
    private String  mMIDForInst;

    //===========================================================================
    public URLAbortInstallation(HTTP_BaseLink Parent, Handler clientNotificationHandler)
    //===========================================================================
    {
        super(Parent, clientNotificationHandler);
        mTAG = URLAbortInstallation.class.getSimpleName();
        mCodeURL = 4;
    }
    //========================================
    @Override protected boolean constitueGET()
    //========================================
    {
        return true;
    }
    //========================================================
    @Override protected boolean constituePOST(Object commande)
    //========================================================
    {
        return true;
    }
    //================================================
    @Override protected String donneURL()
    //================================================
    {
        // http://192.168.240.1/v1/module/$MID$/abortinst
        return "http://" + CtesWFBL.ADDRESSE_INSTALLATION + "/v1/module/" + mMIDForInst + "/abortinst";
    }
    //================================================
    public boolean annuleInstallation(String midStr)
    //================================================
    {
        // Returns true whenever the request was started; constitueGET here always succeeds, so the
        // result is always true.
        boolean bRlt=false;

        mbIsGET = true;
        mMIDForInst = midStr;
        if (constitueGET())
        {
            demandeDemarrage();
            bRlt = true;
        }
        return bRlt;
    }
    //====================================
    @Override protected int litReponseGET(String s)
    //====================================
    {
        // Any reply counts as success: the body s is ignored and 200 is returned.
        return 200;
    }
}
