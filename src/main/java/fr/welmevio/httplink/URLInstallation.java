/*
 * Talks to a module being installed at the fixed installation address through its installation
 * path. litWFEnInstallation starts a GET whose reply litReponseGET copies into the caller's
 * WFEnInstallation, including the parsed hotspot list; installeEnAP and installeEnClient start a
 * POST whose body constituePOST builds from the command class, and litReponsePOST checks only for
 * an error. Each entry point sets mbIsGET and mMIDForInst before demandeDemarrage, because
 * donneURL and the reply parsing read that state afterwards.
 */
package fr.welmevio.httplink;

import android.os.Handler;

import fr.welmevio.wfblbases.CtesWFBL;
import fr.welmevio.wfblbases.SuiviErreurs;

import org.json.JSONArray;
import org.json.JSONObject;

public class URLInstallation extends BaseGestionURL
{
    /**
     * Target that the GET reply is written into; it stays null until litWFEnInstallation is
     * called, and litReponseGET then returns 10.
     */
    private WFEnInstallation mWFEnInst;
    /**
     * Module id for the URL path, taken from the command of the latest entry point call.
     */
    private String           mMIDForInst;
    //===============================================================================
    public URLInstallation(HTTP_BaseLink Parent, Handler clientNotificationHandler)
    //===============================================================================
    {
        super(Parent, clientNotificationHandler);
        mTAG = URLInstallation.class.getSimpleName();
        mCodeURL = 3;
    }
    //========================================================================================
    public boolean litWFEnInstallation(WFEnInstallation WFEnInst)
    //========================================================================================
    {
        boolean bRlt = false;
        // Only the reference is kept, so the caller sees the values litReponseGET later writes
        // into this object.
        mWFEnInst = WFEnInst;
        mbIsGET   = true;
        mMIDForInst = WFEnInst.mMID;
        if (constitueGET()) {
            demandeDemarrage();
            bRlt = true;
        }
        return bRlt;
    }
    //========================================================================================
    public boolean installeEnAP(InstalleWFEnAP wfTrt)
    //========================================================================================
    {
        boolean bRlt = false;
        mbIsGET = false;
        mMIDForInst = wfTrt.mMID;
        // If building the body throws, nothing is started and false is returned.
        if (constituePOST(wfTrt))
        {
            demandeDemarrage();
            bRlt = true;
        }
        return bRlt;
    }
    //========================================================================================
    public boolean installeEnClient(InstalleWFEnClient wfTrt)
    //========================================================================================
    {
        boolean bRlt = false;
        mbIsGET     = false;
        mMIDForInst = wfTrt.mMID;
        // Same flow as installeEnAP, but the body carries mode 2 and only name, SSID and password.
        if (constituePOST(wfTrt))
        {
            demandeDemarrage();
            bRlt = true;
        }
        return bRlt;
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
        boolean bRlt = true;

        try
        {
            // getClass().equals matches the exact class only, so a subclass of InstalleWFEnAP or
            // InstalleWFEnClient takes neither branch.
            if (commande.getClass().equals(InstalleWFEnAP.class))
            {
                InstalleWFEnAP pmtsInstall = (InstalleWFEnAP) commande;
                JSONObject jsonTo = new JSONObject();

                // This body carries mode 0 with six keys, while the client body below carries mode
                // 2 with four.
                jsonTo.put("mode",      0);
                jsonTo.put("name",      pmtsInstall.mNom);
                jsonTo.put("ssid",      pmtsInstall.mSSID);
                jsonTo.put("canal",     pmtsInstall.mCanal);
                jsonTo.put("security",  pmtsInstall.mSecurite);
                jsonTo.put("pwd",       pmtsInstall.mPWD);

                mPostRequest = jsonTo.toString();
            }
            else if (commande.getClass().equals(InstalleWFEnClient.class))
            {
                InstalleWFEnClient pmtsInstall = (InstalleWFEnClient) commande;
                JSONObject jsonTo = new JSONObject();

                jsonTo.put("mode",      2);
                jsonTo.put("name",      pmtsInstall.mName);
                jsonTo.put("ssid",      pmtsInstall.mSSIDName);
                jsonTo.put("pwd",       pmtsInstall.mPWD);

                mPostRequest = jsonTo.toString();
            }
        }
        catch (Exception ex)
        {
            bRlt = false;
        }
        return bRlt;
    }
    //================================================
    @Override protected String donneURL()
    //================================================
    {
        // http://192.168.240.1/v1/module/$MID$/installation
        return "http://" + CtesWFBL.ADDRESSE_INSTALLATION + "/v1/module/" + mMIDForInst + "/installation";
    }
    //=================================================================================
    private boolean litHotSpot(JSONObject jsoHotSpot, UnHotspotInstallation hotspotLu)
    //=================================================================================
    {
        boolean bRlt;
        try
        {
            String [] utilRead = new String[1];

            // The "ht" value is one comma-separated string of five parts in the order SSID, MAC
            // address, RSSI, channel and security flags; "Net,M,-60,6,72" gives SSID "Net", MAC
            // "M", RSSI -60, channel 6 and flags 72. An SSID containing a comma splits into more
            // parts, so the five-part check fails.
            bRlt = Utils.getJSONValue(jsoHotSpot, "ht", utilRead);
            if (bRlt)
            {
                String carSplit = ",";
                String [] datas = utilRead[0].split(carSplit);
                if (datas.length == 5)
                {
                    hotspotLu.mSSID         = datas[0];
                    hotspotLu.mAdresseMAC   = datas[1];         // MAC
                    hotspotLu.mRSSI         = Integer.parseInt(datas[2]);
                    hotspotLu.mCanal        = Integer.parseInt(datas[3]);
                    int securite            = Integer.parseInt(datas[4]);
                    // Only the low eight bits are kept, and each set flag appends its label to
                    // whatever mSecurite already holds: flags 72 (0x48) have bits 0x40 and 0x08
                    // set, so "WPA " and "CCMP " are appended. A non-numeric part throws and the
                    // method returns false.
                    securite &= 0xff;
                    if ((securite & 0x80) == 128)
                        hotspotLu.mSecurite = hotspotLu.mSecurite + "WEP ";
                    if ((securite & 0x40) == 64)
                        hotspotLu.mSecurite = hotspotLu.mSecurite + "WPA ";
                    if ((securite & 0x20) == 32)
                        hotspotLu.mSecurite = hotspotLu.mSecurite + "TKIP ";
                    if ((securite & 0x10) == 16)
                        hotspotLu.mSecurite = hotspotLu.mSecurite +  "WPA2 ";
                    if ((securite & 0x08) == 8)
                        hotspotLu.mSecurite = hotspotLu.mSecurite +  "CCMP ";
                    if ((securite & 0x04) == 4)
                        hotspotLu.mSecurite = hotspotLu.mSecurite +  "NONE ";
                    if ((securite & 0x02) == 2)
                        hotspotLu.mSecurite = hotspotLu.mSecurite +  "ALL";
                }
            }
        } catch (Exception ev)
        {
            bRlt = false;
        }
        return bRlt;
    }
    //====================================
    @Override protected int litReponseGET(String s)
    //====================================
    {
        int errorCode = 200;

        // Without a target from litWFEnInstallation nothing is parsed and 10 is returned.
        if (mWFEnInst != null)
        {
            try
            {
                JSONObject jsonObj = new JSONObject(s);
                String [] utilRead = new String[1];

                // When "error" is present its value becomes the result and no field is read; a
                // non-numeric value gives 19.
                if (Utils.getJSONValue(jsonObj, "error", utilRead) == false)
                {
                    // "mtype" is hexadecimal, so "1a" stores 26; the other numeric keys are
                    // decimal.
                    if (Utils.getJSONValue(jsonObj, "mtype", utilRead))
                        mWFEnInst.mMType = Integer.parseInt(utilRead[0], 16);

                    if (Utils.getJSONValue(jsonObj, "out", utilRead))
                        mWFEnInst.mNbOut = Integer.parseInt(utilRead[0]);

                    if (Utils.getJSONValue(jsonObj, "msn", utilRead))
                        mWFEnInst.mMSN = utilRead[0];

                    if (Utils.getJSONValue(jsonObj, "macaddr", utilRead))
                        mWFEnInst.mAdresseMac = utilRead[0];

                    if (Utils.getJSONValue(jsonObj, "name", utilRead))
                        mWFEnInst.mNom  = utilRead[0];

                    if (Utils.getJSONValue(jsonObj, "mid", utilRead))
                        mWFEnInst.mMID  = utilRead[0];

                    // Only the first character of "hard" is stored; an empty value throws and
                    // yields 19, with earlier fields already written.
                    if (Utils.getJSONValue(jsonObj, "hard", utilRead))
                    {
                        char cHard = utilRead[0].charAt(0);
                        mWFEnInst.mIHard = cHard;
                    }

                    if (Utils.getJSONValue(jsonObj, "vsoft", utilRead))
                        mWFEnInst.mVSoft  = utilRead[0];

                    if (Utils.getJSONValue(jsonObj, "mode", utilRead))
                         mWFEnInst.mMode = Integer.parseInt(utilRead[0]);

                    if (Utils.getJSONValue(jsonObj, "ssid", utilRead))
                        mWFEnInst.mSSID = utilRead[0];

                    if (Utils.getJSONValue(jsonObj, "security", utilRead))
                        mWFEnInst.mSecurite = utilRead[0];

                    if (Utils.getJSONValue(jsonObj, "canal", utilRead))
                        mWFEnInst.mCanal = Integer.parseInt(utilRead[0]);

                    if (Utils.getJSONValue(jsonObj, "web", utilRead))
                        mWFEnInst.mWebSrv = Integer.parseInt(utilRead[0]);

                    if (Utils.getJSONValue(jsonObj, "url", utilRead))
                        mWFEnInst.mWebURL = utilRead[0];

                    if (Utils.getJSONValue(jsonObj, "gid", utilRead))
                        mWFEnInst.mWebGID = utilRead[0];

                    if (Utils.getJSONValue(jsonObj, "site", utilRead))
                        mWFEnInst.mWebSite = utilRead[0];

                    // Mode is tested after all keys are read, so in mode 0 mWebGID and mWebSite
                    // end empty even when the reply sent them; mMode keeps its previous value when
                    // the reply has no "mode".
                    if (mWFEnInst.mMode == 0)
                    {
                        mWFEnInst.mWebGID = "";
                        mWFEnInst.mWebSite = "";
                    }

                    // getJSONArray throws when "hotspots" is missing or not an array, so such a
                    // reply returns 19 even though the fields above were already stored.
                    JSONArray jsonST = jsonObj.getJSONArray("hotspots");
                    if (jsonST != null)
                    {
                        for(int i=0;i < jsonST.length(); i++)
                        {
                            JSONObject jsoHotSpot  = (JSONObject) jsonST.get(i);
                            UnHotspotInstallation newHotSpot = new UnHotspotInstallation();
                            if (litHotSpot(jsoHotSpot, newHotSpot))
                            {
                                // Hotspots are appended without clearing listeHotSpots first, and
                                // an entry whose parse fails is skipped rather than ending the
                                // loop; an element that is not a JSON object throws and ends the
                                // whole read with 19.
                                mWFEnInst.listeHotSpots.add(newHotSpot);
                            }
                        }
                    }
                }
                else
                {
                    errorCode = Integer.parseInt(utilRead[0]);
                }
            }
            catch(Exception ex)
            {
                errorCode = 19;
            }
        }
        else
        {
            errorCode = 10;
        }
        return errorCode;
    }
    //==========================================
    @Override protected int litReponsePOST(String s)
    //==========================================
    {
        int errorCode = 200;
        try
        {
            String [] utilRead = new String[1];
            JSONObject jsonObj = new JSONObject(s);
            // A POST reply without "error" counts as success; its other content is ignored.
            if (Utils.getJSONValue(jsonObj, "error", utilRead))
                errorCode = Integer.parseInt(utilRead[0]);
        }
        catch(Exception ex)
        {
            // Unparseable JSON or a non-numeric error value is logged and reported as 19.
            SuiviErreurs.traiteErreurClassique(mTAG, "litReponsePOST", ex, 0);
            errorCode = 19;
        }
        return errorCode;
    }
}
