/*
 * Runs one HTTP GET or POST on a worker thread and reports the outcome to a client Handler.
 * lecture or ecriture store the target and build the request through constitueGET or
 * constituePOST, and start the thread only when that returns true. run calls gereTransmission up
 * to three times (once in server mode) until it returns HTTP 200, then notifieFinTraitementURL
 * posts the result. gereTransmission gets the URL from donneURL and hands the response body to
 * litReponseGET or litReponsePOST, whose value becomes the transmission result. The two JSON
 * parsers update the irrigation, relay and device data held by the parent link.
 */
package fr.welmevio.httplink;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import fr.welmevio.wfblbases.RelayStatusData;
import fr.welmevio.wfblbases.WFBLUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Being a Thread, each instance can be started only once, so it serves a single lecture or
 * ecriture call.
 */
public class BaseGestionURL extends Thread {

    //region - Variables membre

    public String mTAG = BaseGestionURL.class.getSimpleName();


    // ======================================================================================================
    // les attributs
    // ======================================================================================================
    protected Context mUsrContext;
    /**
     * Parent link that supplies the context and the device, irrigation and relay data objects the
     * response parsers update.
     */
    protected HTTP_BaseLink mParent;
    /**
     * Receives the completion message (what 12) on the thread of its own looper.
     */
    protected Handler   mClientNotificationHandler;
    protected Handler   mHrsTpsHandler = new Handler();
    /**
     * JSON body that gereTransmission writes as UTF-8 for POST requests; it is empty until set.
     */
    protected String    mPostRequest;
    /**
     * Chooses GET or POST, selects the response parser, and is passed as the GET flag in the
     * notification.
     */
    protected boolean   mbIsGET;
    /**
     * Server mode means one attempt, a 40 s read timeout and a token-based Authorization header;
     * otherwise there are three attempts, a 20 s read timeout and Connection: close.
     */
    protected boolean   mbUseServeur;
    /**
     * Sent in every notification bundle; the value 3 also cuts a POST's read timeout to 5 s. The
     * default is 2.
     */
    protected int       mCodeURL;

    /**
     * Stored by lecture and ecriture for the request builders; the base class itself never reads
     * either string.
     */
    protected String    mGIDStr;
    protected String    mURLServeurStr;

    protected int       mResultatAction;

    //endregion



    // ======================================================================================================
    // le constructeur
    // ======================================================================================================
    public BaseGestionURL(HTTP_BaseLink Parent,
                          Handler clientNotificationHandler)
    {
        mParent                  = Parent;
        mUsrContext              = Parent.mContext;
        mClientNotificationHandler = clientNotificationHandler;
        mPostRequest = "";
        mGIDStr = "";
        mURLServeurStr = "";
        mbIsGET = true;
        mbUseServeur = false;
        mCodeURL = 2;

        logi(mTAG);
    }


    // ======================================================================================================
    // initialisation du processus d'accès à la lecture
    // ======================================================================================================
    public boolean lecture(boolean useServeur,
                           String URLServeurStr,
                           String GIDStr)
    {
        boolean bRlt = false;

        mURLServeurStr = URLServeurStr;
        mGIDStr = GIDStr;
        mbUseServeur = useServeur;
        mbIsGET = true;
        // The thread starts only if constitueGET succeeds; the base version returns false, so
        // without an override lecture returns false and nothing is sent.
        if(constitueGET()) {
            demandeDemarrage();
            bRlt = true;
        }

        return(bRlt);
    }


    // ======================================================================================================
    // initialisation du processus d'accès à l'écriture
    // ======================================================================================================
    public boolean ecriture(boolean useServeur,
                            String URLServeurStr,
                            String GIDStr,
                            Object commande)
    {
        boolean bRlt = false;

        mURLServeurStr = URLServeurStr;
        mGIDStr = GIDStr;
        mbUseServeur = useServeur;
        mbIsGET = false;
        // Same pattern for POST: the thread starts only when constituePOST returns true, and
        // mbIsGET is false so the body in mPostRequest is written.
        if(constituePOST(commande)) {
            demandeDemarrage();
            bRlt = true;
        }

        return(bRlt);
    }


    // ======================================================================================================
    // thread de lecture/écriture du microcontrôleur
    // ======================================================================================================
    @Override
    public void run(){


        try {
            int cptTransmission = 0;
            int retourTransmission = 0;
            // Up to three attempts, reduced to one in server mode; the loop stops early once an
            // attempt returns HTTP 200.
            int nbRetries = 3;

            logi("run - start");

            if (mbUseServeur) {
                nbRetries = 1;
            }

            // An attempt counts as 200 only when the response parser returns it, so a 200 reply
            // whose payload holds an error is retried like a network failure. For example, three
            // local attempts that each get a non-200 status return 0 and produce notification 13
            // with code 0.
            while ((cptTransmission < nbRetries) && (retourTransmission != HttpURLConnection.HTTP_OK)) {
                retourTransmission = gereTransmission();
                cptTransmission++;
            }

            // Result action 1 means success and 13 means failure; the last attempt's code is
            // passed along.
            if (retourTransmission == HttpURLConnection.HTTP_OK) {
                notifieFinTraitementURL(mbIsGET, 1, retourTransmission);
            } else {
                notifieFinTraitementURL(mbIsGET, 13, retourTransmission);
            }
            logi("run - end");
        }
        catch(Exception ex) {
            String str = ex.getMessage();
            // Any uncaught exception still sends a failure notification, with 202 as the code, so
            // the client gets a completion either way.
            notifieFinTraitementURL(mbIsGET, 13,HttpURLConnection.HTTP_ACCEPTED);
        }
    }

    /**
     * Thread.start may be called once per instance; a second lecture or ecriture on the same
     * object throws IllegalThreadStateException.
     */
    protected void demandeDemarrage() {
        start();
    }


    /**
     * The base version gives an empty URL; gereTransmission uses whatever string is returned here
     * as-is.
     */
    protected String donneURL()
    {
        String urlStr = "";
        return(urlStr);
    }

    protected boolean constitueGET()
    {
        return(false);
    }



    protected boolean constituePOST(Object commande)
    {
        return(false);
    }



    /**
     * The return value becomes gereTransmission's result, so a parser has to return HTTP_OK (200)
     * for run to report success and stop retrying.
     */
    protected int litReponseGET(String reponse)
    {
        return (0);
    }



    /**
     * Same contract as litReponseGET, for POST responses.
     */
    protected int litReponsePOST(String reponse)
    {
        return (0);
    }




    // ================================================================================================================
    // la couche de transmission avec le serveur
    // ================================================================================================================
    public int gereTransmission() {
        // Stays 0 when the status is not 200; 118 marks a missing token or an I/O failure.
        int Result = 0;
        HttpURLConnection conn;
        URL url = null;
        InputStream is = null;
        String urlToUse = "";
        String responseStr = "";

        logi("gereTransmission - start");

        try {
            // 1) On récupère l'URL du serveur où se trouve le script PHP
            urlToUse = donneURL();

            // 2) On instancie un objet URL avec notre URL
            try {
                url = new URL(urlToUse);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            // 3) On ouvre une connexion sur cette url
            //-----------------------------------------
            conn = null;
            try {
                conn = (HttpURLConnection) url.openConnection();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // 6) Et on démarre la connexion
            //------------------------------

            try {
                if (mbUseServeur) {
                    // Server replies get 40 s to arrive and local ones 20 s; a POST with mCodeURL
                    // 3 later overrides this with 5 s.
                    conn.setReadTimeout(40000); // en millis secondes
                } else {
                    conn.setReadTimeout(20000); // en millis secondes
                }
                conn.setConnectTimeout(5000); // en millisecondes
                conn.setDoInput(true);
                conn.setUseCaches(false);

                String keyName = "WelmevioWF";
                // The preferences file holding the token is picked by a substring of the app's
                // package name, with a default name when none match.
                final String packageName = mUsrContext.getPackageName();
                if (packageName.contains("jardibric.jardibric")) {
                    keyName = "Jardibric";
                } else if (packageName.contains("krain.krain")) {
                    keyName = "KRain";
                } else if (packageName.contains("welmevio.beewi")) {
                    keyName = "BeeWi";
                } else if (packageName.contains("rain.rain")) {
                    keyName = "Rain";
                } else {
                    keyName = "WelmevioWF";
                }

                if (mbUseServeur) {
                    // Mode 0 is MODE_PRIVATE; a missing or empty token aborts the attempt before
                    // any request is sent.
                    SharedPreferences pref = mUsrContext.getSharedPreferences(keyName, 0);
                    String token = pref.getString("token", "");
                    if (!token.equals("")) {
                        conn.setRequestProperty("Authorization", token);

                        // Intégration pour l'utilisation du user-agent
                        String useragent = System.getProperty("http.agent");
                        if (null != mUsrContext) {
                            PackageInfo pInfo = null;
                            try {
                                pInfo = mUsrContext.getPackageManager().getPackageInfo(mUsrContext.getPackageName(), 0);
                                String version = pInfo.versionName;
                                // The agent becomes the app's user_agent string, "/", the
                                // versionName and then the system agent; if the package is not
                                // found, the system agent is kept alone.
                                useragent = mUsrContext.getString(R.string.user_agent) + "/" + version + " " + useragent;

                            } catch (PackageManager.NameNotFoundException e) {
                            }
                        }
                        conn.setRequestProperty("User-agent", useragent);

                        String mSN = "";
                        if (mParent.mMDToUse != null) {
                            // For device types 242 and 250 the msn header carries the parent
                            // serial number from mGDToUse; for other types it carries the device's
                            // own serial. The header is omitted when the value is empty.
                            if ((mParent.mMDToUse.getType() == 242) ||
                                    (mParent.mMDToUse.getType() == 250)) {
                                // Pour ces types de produit, le MSN est celui du parent
                                if (mParent.mGDToUse != null) {
                                    mSN = mParent.mGDToUse.getParentSN();
                                }
                            } else {
                                mSN = mParent.mMDToUse.getSN();
                            }
                        }
                        if (!mSN.isEmpty()) {
                            conn.setRequestProperty("msn", mSN);
                        }
                    } else {
                        // Pas de jeton : abandon immédiat de la transmission
                        Result = 118;
                        // Returning here still runs the finally block, which disconnects the
                        // connection that was never opened.
                        return (Result);
                    }
                } else {
                    // Local mode asks the peer to close the socket after each exchange instead of
                    // keeping it alive.
                    conn.setRequestProperty("Connection", "close");
                }

                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("Date", donneDateHeure());

                if (mbIsGET) {
                    conn.setRequestMethod("GET");
                } else {
                    conn.setRequestMethod("POST");
                    if(mCodeURL == 3){
                        conn.setReadTimeout(5000); // en millis secondes
                    }

                    conn.setDoOutput(true);
                    // Getting the output stream opens the connection and sends the headers, so
                    // every setRequestProperty has to come before it; the later connect() then has
                    // no further effect.
                    OutputStream os = conn.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                    writer.write(mPostRequest);
                    writer.flush();
                    writer.close();
                    os.close();
                }
                conn.connect();

                // 7) envoi de la requete POST
                // 8) Récupération de la réponse du serveur
                int code = conn.getResponseCode();
                // Only a 200 status has its body read; any other status leaves Result at 0.
                if (code == HttpURLConnection.HTTP_OK) {
                    is = conn.getInputStream();
                    BufferedReader streamReader
                            = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                    StringBuilder responseStrBuilder = new StringBuilder();

                    String inputStr;
                    // readLine drops the line breaks, so a multi-line body is joined into one
                    // string before JSON parsing.
                    while ((inputStr = streamReader.readLine()) != null) {
                        responseStrBuilder.append(inputStr);
                    }
                    responseStr = responseStrBuilder.toString();
                    if (mbIsGET) {
                        Result = litReponseGET(responseStr);
                    } else {
                        Result = litReponsePOST(responseStr);
                    }
                }
            } catch (ProtocolException e) {
                e.printStackTrace();
            } finally {
                // Cleanup runs on every path, including the early return for a missing token and
                // protocol errors.
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (conn != null) {
                    conn.disconnect();
                }
            }
        } catch(IOException e) {
            // Any IOException while connecting, writing or reading ends this attempt with 118.
            Result = 118;
        }

        logi("gereTransmission - end");

        return (Result);
    }


    private void notifieFinTraitementURL(boolean bGET, int resultatAction, int code){
        // Failures while building or sending the message are swallowed, so in that case the client
        // gets no completion at all.
        try {
            // Message.obtain with the handler sets the target, so sendToTarget delivers the
            // message on the handler's thread rather than on this worker.
            Message notification = Message.obtain(mClientNotificationHandler);

            Bundle result;
            if(mParent.mMDToUse!=null) {
                // The bundle carries mCodeURL, the GET flag, the result action (1 or 13), the
                // HTTP-level code and the device serial, or an empty serial when no device is set.
                result = WFBLUtils.BundleNotification(mCodeURL, bGET, resultatAction, code, mParent.mMDToUse.getSN());
            }else{
                result = WFBLUtils.BundleNotification(mCodeURL, bGET, resultatAction, code,"");
            }
            notification.what = 12;
            notification.setData(result);
            notification.sendToTarget();
        } catch (Exception e) {
        }
    }




    // ================================================================================================================
    // outil : constitution de la date courante au format souhaité
    // ================================================================================================================
    private String donneDateHeure(){
        Date aujourdhui = new Date();
        // Produces local time with a literal T and no zone or milliseconds; a new formatter is
        // built per call, so none is shared between threads.
        SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        return (formater.format(aujourdhui));
    }



    // ================================================================================================================
    // traitement de la réponse en cas d'activation de l'offstate
    // ================================================================================================================
    protected int litReponsePOSTGETIrriState(String reponse){
        // Returns 200 on success, the value of an "error" key when present, 10 when no irrigation
        // state object is set, and 19 when "state" is missing or any parse throws.
        int errorCode = HttpURLConnection.HTTP_OK;
        try {

            String [] utilRead = new String[1];

            JSONObject jsonObj = new JSONObject(reponse);
            if (!Utils.getJSONValue(jsonObj, "error", utilRead)) {
                if (null != mParent.mISDToUse) {
                    if (Utils.getJSONValue(jsonObj, "state", utilRead)) {
                        // Both device alarms are cleared first and raised again only by the
                        // houralarm or batteryalarm keys below, so an absent key means no alarm.
                        mParent.mISDToUse.resetEnCours();
                        mParent.mGDToUse.setAlarmeHeure(false);
                        mParent.mGDToUse.setAlarmePile(false);
                        boolean bON = false;
                        // A state of 1 means running, with off-state 0. Any other value stops it,
                        // with off-state 0xFF unless raindelay supplies a value; for example,
                        // state 0 with raindelay 3 leaves off-state 3.
                        if (Integer.parseInt(utilRead[0]) == 1) {
                            bON = true;
                            mParent.mISDToUse.setOffState(0);
                        } else {
                            mParent.mISDToUse.setOffState(0xFF);
                        }

                        if (Utils.getJSONValue(jsonObj, "origin", utilRead)) {
                            // An origin of 1 means automatic; any other value marks the state as
                            // manual.
                            if (Integer.parseInt(utilRead[0]) == 1) {
                                mParent.mISDToUse.setOrgManuel(false); // automatique
                            } else {
                                mParent.mISDToUse.setOrgManuel(true);
                            }
                        }

                        if (Utils.getJSONValue(jsonObj, "raindelay", utilRead)) {
                            if (!bON) {
                                mParent.mISDToUse.setOffState(Integer.parseInt(utilRead[0]));
                            }
                        } else {
                            if (!bON) {
                                mParent.mISDToUse.setOffState(0xFF);
                            }
                        }

                        if (Utils.getJSONValue(jsonObj, "program", utilRead)) {
                            mParent.mISDToUse.setEncoursPgm(Integer.parseInt(utilRead[0]));
                        }

                        if (Utils.getJSONValue(jsonObj, "station", utilRead)) {
                            mParent.mISDToUse.setEncoursStation(Integer.parseInt(utilRead[0]));
                        }

                        if (Utils.getJSONValue(jsonObj, "time", utilRead)) {
                            // time is read as HH:MM, so "01:30" gives 1*60+30 = 90 minutes
                            // remaining. A value not shaped like this throws, which yields 19.
                            int hh = Integer.parseInt(utilRead[0].substring(0, 2));
                            int mm = Integer.parseInt(utilRead[0].substring(3));
                            int tpsRestant = hh * 60 + mm;
                            mParent.mISDToUse.setDureeRestante(tpsRestant);
                        }

                        if (Utils.getJSONValue(jsonObj, "battery", utilRead)) {
                            int battery = Integer.parseInt(utilRead[0]);
                            mParent.mGDToUse.setBatterie(battery);
                        }

                        if (Utils.getJSONValue(jsonObj, "rssi", utilRead)) {
                            int rssi = Integer.parseInt(utilRead[0]);
                            mParent.mGDToUse.setRssi(rssi);
                        }

                        // The presence of sensor raises the alert; nothing here clears it when the
                        // key is absent.
                        if (Utils.getJSONValue(jsonObj, "sensor", utilRead)){
                            if (mParent.mISDToUse != null){
                                mParent.mISDToUse.setSensorAlert(true);
                            }
                        }

                        if (Utils.getJSONValue(jsonObj, "default", utilRead)){
                            // The anomaly list is reset and then refilled. Station numbers are
                            // 1-based in the reply, so [1,3] flags indexes 0 and 2.
                            JSONArray jsonST =  jsonObj.getJSONArray("default");
                            if (jsonST != null) {
                                if (mParent.mISDToUse != null){
                                    mParent.mISDToUse.ResetStationAnomaly();
                                }
                                for (int i = 0; i < jsonST.length(); i++) {
                                    int iVPB = jsonST.getInt(i);
                                    --iVPB;
                                    if (mParent.mISDToUse != null){
                                        mParent.mISDToUse.setStationAnomaly(iVPB, true);
                                    }

                                }
                            }
                        }

                        if (Utils.getJSONValue(jsonObj, "houralarm", utilRead)){
                            mParent.mGDToUse.setAlarmeHeure(true);
                        }
                        if (Utils.getJSONValue(jsonObj, "batteryalarm", utilRead)){
                            mParent.mGDToUse.setAlarmePile(true);
                        }

                    } else {
                        errorCode = 19;
                    }
                } else {
                    errorCode = 10;
                }
            } else {
                // A numeric error value from the server becomes the result directly; a non-numeric
                // one throws and gives 19.
                errorCode = Integer.parseInt(utilRead[0]);
            }
        } catch(Exception e){
            errorCode = 19;
        }
        return(errorCode);
    }



    // ================================================================================================================
    // traitement d'une ligne de l'état des relais
    // ================================================================================================================
    protected boolean litReponsePOSTGETRelayStateUneLigne(JSONObject jsonObj, RelayStatusData rsd){
        // Parses one relay line into rsd. Returns false when n is missing, outside 1-4 or
        // unparsable, which stops the caller's loop.
        boolean bRlt = true;

        try {
            String [] utilRead = new String[1];

            bRlt = Utils.getJSONValue(jsonObj, "n", utilRead);
            if (bRlt) {
                int indLine = Integer.parseInt(utilRead[0]);
                if ((indLine >= 1) && (indLine <= 4)) {
                    int state = 0;
                    int origin = 0;
                    int timeLeft = 0;
                    // n is 1-based, so n=2 writes slot 1.
                    indLine--;
                    if (Utils.getJSONValue(jsonObj, "state", utilRead)) {
                        int util = Integer.parseInt(utilRead[0]);
                        // Out-of-range state or origin values fall back to 0 rather than failing
                        // the line; timeLeft is taken as given.
                        if ((util == 0) ||
                                (util == 1) ||
                                (util == 2)) {
                            state = util;
                        }
                    }
                    if (Utils.getJSONValue(jsonObj, "origin", utilRead)) {
                        int util = Integer.parseInt(utilRead[0]);
                        if ((util == 0) || (util == 1)) {
                            origin = util;
                        }
                    }
                    if (Utils.getJSONValue(jsonObj, "time", utilRead)) {
                        timeLeft = Integer.parseInt(utilRead[0]);
                    }

                    rsd.setState(indLine, state, origin, timeLeft);
                } else {
                    bRlt = false;
                }
            }
        } catch(Exception e){
            bRlt = false;
        }
        return(bRlt);
    }



    // ================================================================================================================
    // traitement de la réponse de l'état des relais
    // ================================================================================================================
    protected int litReponsePOSTGETRelayState(String reponse){
        // Results follow the irrigation parser: 200, the error value, 10 when no relay data object
        // is set, or 19 if a line fails or parsing throws.
        int errorCode = HttpURLConnection.HTTP_OK;
        try {
            String [] utilRead = new String[1];
            boolean bRlt = true;

            JSONObject jsonObj = new JSONObject(reponse);
            if (!Utils.getJSONValue(jsonObj, "error", utilRead)) {
                if (null != mParent.mRSDToUse) {
                    JSONArray jsonLignes =  jsonObj.getJSONArray("lines");
                    if (jsonLignes != null) {
                        // Stops at the first bad line; lines before it have already been written
                        // into mRSDToUse.
                        for (int i = 0; (i < jsonLignes.length()) && bRlt; i++) {
                            bRlt = litReponsePOSTGETRelayStateUneLigne((JSONObject) jsonLignes.get(i), mParent.mRSDToUse);
                        }
                    }

                    // The clock alarm is cleared before houralarm is checked, so it reflects only
                    // this reply.
                    mParent.mGDToUse.setAlarmeHeure(false);
                    if (Utils.getJSONValue(jsonObj, "houralarm", utilRead)){
                        // On signale qu'il y a une incohérence d'horloge sur le relais
                        mParent.mGDToUse.setAlarmeHeure(true);
                    }

                    if (!bRlt) {
                        errorCode = 19;
                    }
                } else {
                    errorCode = 10;
                }
            } else {
                errorCode = Integer.parseInt(utilRead[0]);
            }
        } catch(Exception e){
            errorCode = 19;
        }
        return(errorCode);
    }



    // ================================================================================================================
    // log
    // ================================================================================================================
    public void logi(String message){
        Log.i(mTAG, message);
    }
}
