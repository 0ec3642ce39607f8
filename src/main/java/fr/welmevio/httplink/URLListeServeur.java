package fr.welmevio.httplink;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import fr.welmevio.wfblbases.WFBLUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class URLListeServeur extends Thread {

	public	String mTAG = URLListeServeur.class.getSimpleName();

    /**
     * Owner whose server ID list receives the identifiers read from the response; entries are only
     * appended here, never cleared.
     */
    private HTTP_BaseLink mParent;
	private Handler 	mClientNotificationHandler;
	private String  	mGIDStr;
	private String  	mURLServeurStr;
	private int			mResultatAction;
	/**
	 * Request code placed in every notification bundle; fixed at 1 for this class.
	 */
	private int			mCodeURL;

	public URLListeServeur(HTTP_BaseLink Parent, Handler clientNotificationHandler)
	{
		mParent = Parent;
		mClientNotificationHandler = clientNotificationHandler;
		mGIDStr = "";
		mURLServeurStr = "";
		mCodeURL = 1;
		logi(mTAG);
			}

	/**
	 * Overrides nothing; as a Handler built with the no-argument constructor, it binds to the
	 * Looper of the thread that creates this object, so construction needs a thread that has one.
	 */
	protected Handler mHrsTpsHandler = new Handler()
	{
		}; //handler

	/**
	 * Call at most once per instance, since it starts this Thread and a Thread cannot be started
	 * twice; both values are stored before start so run sees them.
	 */
	public void	litListe(String urlServeur, String gid) {

		mURLServeurStr = urlServeur;
		mGIDStr = gid;
		start();
		}

	/**
	 * Returns 200 only when the server answered HTTP 200 and the body parsed, 118 on an
	 * IOException such as a connect or read timeout, and 0 for any other HTTP status, a body that
	 * fails to parse, or a ProtocolException.
	 */
	public  int 	gereTransmission()
	{
		int Result = 0;
        logi( "gereTransmission - start");
		try {
			String urlToUse = "http://" + mURLServeurStr + "/v1/list/" + mGIDStr;
			URL url = null;
			try {
				url = new URL(urlToUse);
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}

            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) url.openConnection();
            } catch (IOException e) {
				e.printStackTrace();
            }
            InputStream is = null;
			try {
				// Expiry of either timeout raises an IOException, which the outer catch maps to
				// 118.
				conn.setReadTimeout(20000 /* milliseconds */);
				conn.setConnectTimeout(5000 /* milliseconds */);
				conn.setRequestMethod("GET");
				conn.setDoInput(true);
				conn.setUseCaches(false);

						// Starts the query
				conn.connect();
				int response = conn.getResponseCode();

				if (response == 200) {

                    is = conn.getInputStream();

                    // Convert the InputStream into a string
                    BufferedReader streamReader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                    StringBuilder responseStrBuilder = new StringBuilder();

                    String inputStr;
                    // readLine strips line terminators, so lines are joined without separators;
                    // for JSON this only removes whitespace.
                    while ((inputStr = streamReader.readLine()) != null)
                        responseStrBuilder.append(inputStr);
                    inputStr = responseStrBuilder.toString();

					// la réponse contient la liste des modules (mid)
					if (litReponseGET(inputStr)) Result = 200;
					}
	            //Makes sure that the InputStream is closed after the app is
	            //finished using it.
				} catch (ProtocolException e) {
                e.printStackTrace();
			} finally {
				// Runs on every path out of the try, so the stream is closed and the connection
				// released even when reading fails.
				if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                conn.disconnect();
                }
			}
		catch ( IOException e )
			{
			Result = 118;		//Erreur de connexion serveur

			}
		logi( "gereTransmission - end");
		return Result;
	} // Fin gereTransmission

		// Implementation du run de Thread
    @Override
	public void		run()
	{
		try
		{
		// Each run produces one notification: 1 on success and 13 otherwise, with
		// gereTransmission's code as the parameter, or 202 when an exception escapes it.
		int retourTransmission = gereTransmission();

		if (retourTransmission== 200) {
            notifieFinTraitementURL(true, 1, retourTransmission);
			} else {
            notifieFinTraitementURL(true, 13, retourTransmission);
			}
	    } catch( Exception ex)
		    {
		    String message = ex.getMessage();
		    notifieFinTraitementURL(true, 13, 202);
		    }
	}

    /**
     * Returns true once the body is a JSON object with a "mid" array, even an empty one; a missing
     * key or non-JSON text throws and yields false. Identifiers are appended in array order,
     * duplicates included, and any added before a failing entry stay in the list.
     */
    private boolean litReponseGET(String s)
    {
        boolean bRlt = false;
        try {
            JSONObject jsonObj = new JSONObject(s);
            JSONArray jsonST = jsonObj.getJSONArray("mid");
            if (jsonST!=null && jsonST.length()>0) {
                for (int i = 0; i < jsonST.length(); i++) {
                    String id = jsonST.getString(i);
                    mParent.getListeIDsServeur().add(id);
                    }
                }
            bRlt = true;
            } catch (Exception e) { }
        return bRlt;
	}

    private void notifieFinTraitementURL(boolean bGET, int resultat, int parametre) {
        try {
            // Message.obtain takes a recycled Message aimed at the client Handler; what 12
            // together with the bundle's request code tells the client which request finished. Any
            // failure is swallowed, and the client then gets no message.
            Message notification = Message.obtain(mClientNotificationHandler);
            Bundle result = WFBLUtils.BundleNotification(mCodeURL, bGET, resultat, parametre, "");
            notification.what = 12;
            notification.setData(result);
            notification.sendToTarget();
            } catch (Exception e) {}
		}

	/**
	 * Has an empty body, so every logging call in this class does nothing.
	 */
	public void logi (String message) {
		}
	}
