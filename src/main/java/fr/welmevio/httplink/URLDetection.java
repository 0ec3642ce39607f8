/*
 * Reads and sets the detection state of a module through its /detection path on the local address
 * of mParent.mCDToUse. constituePOST builds a POST from a CommandeDetection that switches
 * detection on or off for a category, and the GET and POST replies are parsed into
 * mParent.mMBSDToUse. Both parsers return 200 on success, the module's "error" value when it sends
 * one, or 19 when parsing throws.
 */
package fr.welmevio.httplink;

import android.os.Handler;

import fr.welmevio.wfblbases.SuiviErreurs;

import org.json.JSONObject;

public class URLDetection extends BaseGestionURL
{
    //===================================================================================
    public URLDetection(HTTP_BaseLink Parent, Handler clientNotificationHandler)
    //===================================================================================
    {
        super(Parent, clientNotificationHandler);
        mTAG = URLDetection.class.getSimpleName();
        mCodeURL = 31;
    }
    //========================================
    @Override protected boolean constitueGET()
    //========================================
    {
        return true;
    }
    //========================================================
    @Override
    protected boolean constituePOST(Object commande)
    //========================================================
    {
        boolean bRlt = false;
        try
        {
            JSONObject jsonTo = new JSONObject();

            // The cast throws for any other command type, and the catch then leaves the method
            // returning false, so no request body is built.
            CommandeDetection    toWrite = (CommandeDetection) commande;
            // The boolean flag is sent as an integer, 1 for active and 0 for inactive.
            if (toWrite.mbActiveDetection)
                jsonTo.put("detection",1);
            else
                jsonTo.put("detection",0);

            jsonTo.put("categorie", toWrite.mCategorie);

            // The serialized body is kept in mPostRequest, for example
            // {"detection":1,"categorie":3} for an active command with category 3 (key order in
            // the string may differ).
            mPostRequest = jsonTo.toString();

            bRlt = true;
        } catch (Exception ex)
        {
        }
        return bRlt;
    }
    //================================================
    @Override
    protected String donneURL()
    //================================================
    {
        // v1/module/<mid>/detection
        String result = "";
        try
        {
            // Returns the empty string when either target is missing or when mbUseServeur is set,
            // since only a local URL is built here.
            if (mParent.mCDToUse != null  &&  mParent.mMDToUse != null)
            {
                if (!mbUseServeur)
                    result = "http://" + mParent.mCDToUse.getAddress() +
                             "/v1/module/" + mParent.mMDToUse.getIDWeb() + "/detection";
            }
        } catch (Exception ex)
        {
            SuiviErreurs.traiteErreurClassique(mTAG, "donneURL", ex, 0);
        }
        return result;
    }
    //====================================
    @Override protected int litReponseGET(String s)
    //====================================
    {
        int errorCode = 200;

        try
        {
            JSONObject jsonObj = new JSONObject(s);

            // Without mMBSDToUse the reply is not parsed at all and 200 is returned.
            if (mParent.mMBSDToUse != null)
            {
                String [] utilRead = new String[1];
                // Each optional key is copied only if present, so absent keys leave the previously
                // detected values on mMBSDToUse unchanged.
                if (Utils.getJSONValue(jsonObj, "error", utilRead) == false)
                {
                    if (Utils.getJSONValue(jsonObj, "type", utilRead))
                        mParent.mMBSDToUse.setDetectedType(utilRead[0]);

                    if (Utils.getJSONValue(jsonObj, "name", utilRead))
                        mParent.mMBSDToUse.setDetectedNom(utilRead[0]);

                    if (Utils.getJSONValue(jsonObj, "msn", utilRead))
                        mParent.mMBSDToUse.setDetectedMSN(utilRead[0]);
                }
                else
                {
                    // A non-numeric error value throws NumberFormatException, which the catch
                    // turns into 19.
                    errorCode = Integer.parseInt(utilRead[0]);
                }
            }
        }
        catch(Exception ex)
        {
            errorCode = 19;
        }
        return errorCode;
    }
    //======================================
    @Override protected int litReponsePOST(String s)
    //======================================
    {
        int                 errorCode = 200;
        try
        {
            JSONObject jsonObj = new JSONObject(s);

            if (mParent.mMBSDToUse != null)
            {
                String [] utilRead = new String[1];
                if (Utils.getJSONValue(jsonObj, "error", utilRead) == false)
                {
                    if (Utils.getJSONValue(jsonObj, "detection", utilRead))
                    {
                        // Any value other than 1, such as 0 or 2, clears the in-progress flag; a
                        // non-numeric value jumps to the catch and yields 19.
                        if (Integer.parseInt(utilRead[0]) == 1)
                            mParent.mMBSDToUse.setDetectionEnCours(true);
                        else
                            mParent.mMBSDToUse.setDetectionEnCours(false);
                    }


                    if (Utils.getJSONValue(jsonObj, "categorie", utilRead))
                        mParent.mMBSDToUse.setCategorieDetectee(Integer.parseInt(utilRead[0]));
                }
                else
                {
                    errorCode = Integer.parseInt(utilRead[0]);
                }
            }
        }
        catch(Exception ex)
        {
            errorCode = 19;
        }
        return errorCode;
    }
}
