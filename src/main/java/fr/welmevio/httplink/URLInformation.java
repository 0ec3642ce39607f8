/*
 * Reads or writes the identity and web settings of one module through its information path, either
 * on the local address of mParent.mCDToUse or on the server URL when mbUseServeur is set.
 * constituePOST builds the body from mParent.mGDToUse, donneURL picks the path from the type of
 * mParent.mMDToUse, and both GET and POST replies go through litReponse, which copies the answered
 * fields back into mMDToUse and mGDToUse. Results are 200, the module's own error value, 10 when a
 * target object is missing, or 19 when parsing throws.
 */
package fr.welmevio.httplink;

import android.os.Handler;

import fr.welmevio.wfblbases.SuiviErreurs;

import org.json.JSONObject;

public class URLInformation extends BaseGestionURL
{
    //=================================================================================
    public URLInformation(HTTP_BaseLink Parent, Handler clientNotificationHandler)
    //=================================================================================
    {
        super(Parent, clientNotificationHandler);
        mTAG = URLInformation.class.getSimpleName();
        mCodeURL = 2;
    }
    //========================================
    @Override protected boolean constitueGET()
    //========================================
    {
        return true;
    }
    //=========================================================
    @Override protected boolean constituePOST(Object commande)
    //=========================================================
    {
        boolean bRlt = false;
        try
        {
            JSONObject jsonTo = new JSONObject();
            // A command of "nom" sends only the name; any other string sends the name together
            // with the four web fields. A non-String or null command throws and the method returns
            // false.
            String toDo = (String) commande;
            if (toDo.equals("nom")) {
                jsonTo.put("name", mParent.mGDToUse.getName());
            } else {
                jsonTo.put("name", mParent.mGDToUse.getName());
                jsonTo.put("web",  mParent.mGDToUse.getWebSrv());
                jsonTo.put("url",  mParent.mGDToUse.getWebURL());
                jsonTo.put("gid",  mParent.mGDToUse.getWebGID());
                jsonTo.put("site", mParent.mGDToUse.getWebSite());
            }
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
        String result = "";
        try
        {
            // With either target missing no URL is built and the empty string is returned.
            if (mParent.mCDToUse != null  &&  mParent.mMDToUse != null)
            {
                // Modules of type 250 or 242 also get six characters of their serial number,
                // indices 4 to 9, appended to the path; a serial "ABCD123456XY" adds
                // "/information/123456". A serial shorter than 10 characters throws, is logged by
                // the catch, and the empty string is returned.
                if (mParent.mMDToUse.getType() == 250 ||
                    mParent.mMDToUse.getType() == 242)
                {
                    String SNToAdd = mParent.mMDToUse.getSN().substring(4, 10);
                    if (!mbUseServeur) {
                        result = "http://" + mParent.mCDToUse.getAddress() +
                                 "/v1/module/" + mParent.mMDToUse.getIDWeb() + "/information/" + SNToAdd;
                    }
                    else{
                        result = mURLServeurStr +
                                 "/api/module/" + mParent.mMDToUse.getIDWeb() + "/information/" + SNToAdd;
                    }
                }
                else
                {
                    if (!mbUseServeur)
                        result = "http://" + mParent.mCDToUse.getAddress() +
                                 "/v1/module/" +mParent.mMDToUse.getIDWeb() + "/information";
                    else
                        result = mURLServeurStr +
                                "/api/module/" +mParent.mMDToUse.getIDWeb() + "/information";
                }
            }
        } catch (Exception ex)
        {
            SuiviErreurs.traiteErreurClassique(mTAG, "donneURL", ex, 0);
        }
        return result;
    }
    //================================
    private int litReponse(String s)
    //================================
    {
        int errorCode = 200;

        try
        {
            // All three target objects are written below, so if any is missing nothing is parsed
            // and 10 is returned.
            if (mParent.mGDToUse != null  &&  mParent.mMDToUse != null  &&  mParent.mCDToUse != null)
            {
                String[] utilRead = new String[1];
                JSONObject jsonObj = new JSONObject(s);

                if (Utils.getJSONValue(jsonObj, "error", utilRead) == false)
                {
                    Utils.getJSONValue(jsonObj, "msn", utilRead);
                    // The reply is applied only when its serial equals the one already held, or
                    // when none is held yet; a mismatch changes nothing and still returns 200.
                    if (utilRead[0].equals(mParent.mMDToUse.getSN()) || mParent.mMDToUse.getSN().isEmpty() == true)
                    {
                        boolean bRlt = Utils.getJSONValue(jsonObj, "mtype", utilRead);
                        if (bRlt)
                        {
                            // The type arrives in hexadecimal, so "fa" becomes 250 and "f2"
                            // becomes 242.
                            int mType = Integer.parseInt(utilRead[0], 16);
                            mParent.mMDToUse.setType(mType);

                            // Every field after the type is read only when "out" is present;
                            // without it just the type is updated.
                            if (Utils.getJSONValue(jsonObj, "out", utilRead))
                            {
                                int nbOut = Integer.parseInt(utilRead[0]);
                                mParent.mMDToUse.setNbOut(nbOut);

                                if (Utils.getJSONValue(jsonObj, "macaddr", utilRead))
                                    mParent.mMDToUse.setAddress(utilRead[0]);

                                if (Utils.getJSONValue(jsonObj, "msn", utilRead))
                                    mParent.mMDToUse.setSN(utilRead[0]);

                                if (Utils.getJSONValue(jsonObj, "vsoft", utilRead))
                                    mParent.mMDToUse.setVSoft(utilRead[0]);

                                if (Utils.getJSONValue(jsonObj, "hard", utilRead))
                                {
                                    // Only the first character of the hardware value is kept, so
                                    // "B2" stores 'B'; an empty string throws and gives 19.
                                    char cHard = utilRead[0].charAt(0);
                                    mParent.mMDToUse.setIHard(cHard);
                                }

                                // The type tested here is the one just set from the reply; for
                                // types 242 and 250 the "mid" value is ignored and the web id
                                // already held is kept.
                                if (mParent.mMDToUse.getType() != 242 && mParent.mMDToUse.getType() != 250)
                                    if (Utils.getJSONValue(jsonObj, "mid", utilRead))
                                        mParent.mMDToUse.setIDWeb(utilRead[0]);

                                if (Utils.getJSONValue(jsonObj, "name", utilRead))
                                    mParent.mGDToUse.setName(utilRead[0]);

                                if (Utils.getJSONValue(jsonObj, "ssid", utilRead))
                                    mParent.mGDToUse.setSsidInstall(utilRead[0]);

                                if (Utils.getJSONValue(jsonObj, "cdate", utilRead))
                                    mParent.mGDToUse.setDateHeureCourante(utilRead[0]);

                                if (Utils.getJSONValue(jsonObj, "web", utilRead))
                                    mParent.mGDToUse.setWebSrv(Integer.parseInt(utilRead[0]));

                                if (Utils.getJSONValue(jsonObj, "url", utilRead))
                                    mParent.mGDToUse.setWebURL(utilRead[0]);

                                if (Utils.getJSONValue(jsonObj, "gid", utilRead))
                                    mParent.mGDToUse.setWebGID(utilRead[0]);

                                if (Utils.getJSONValue(jsonObj, "site", utilRead))
                                    mParent.mGDToUse.setWebSite(utilRead[0]);

                                // Mode 0 clears WebGID and WebSite after they were copied above,
                                // so in that mode both end up empty whatever the reply held.
                                if (Utils.getJSONValue(jsonObj, "mode", utilRead))
                                {
                                    if (Integer.parseInt(utilRead[0]) == 0)
                                    {
                                        mParent.mGDToUse.setWebGID("");
                                        mParent.mGDToUse.setWebSite("");
                                    }
                                }
                            }
                        }
                    }
                } else
                {
                    // The module's error value becomes the result; if it is not numeric the catch
                    // returns 19 instead.
                    errorCode = Integer.parseInt(utilRead[0]);
                }
            }
            else
            {
                errorCode = 10;
            }
        }
        catch(Exception ex)
        {
            // Any parsing failure is logged, and fields copied before the failure stay applied.
            SuiviErreurs.traiteErreurClassique(mTAG, "litReponse", ex, 0);
            errorCode = 19;
        }
        return errorCode;
    }
    //====================================
    @Override protected int litReponseGET(String s)
    //====================================
    {
        return litReponse(s);
    }
    //==========================================
    @Override protected int litReponsePOST(String s)
    //==========================================
    {
        return litReponse(s);
    }
}
