/*
 * Fetches a push-messaging token on the IntentService worker thread and registers it with the web
 * backend through the app's Volley queue. onCreate caches the App, whose getKey() names the
 * preferences file holding the last registered id ("regId") and the Authorization value ("token").
 * onHandleIntent compares the fresh token with the stored id, queues request 16 carrying the old
 * id when they differ, then always queues request 15 carrying the new token. Only the success
 * listener of request 15 stores the new id, so that store happens asynchronously after
 * onHandleIntent returns.
 */
package fr.welmevio.solemwf.com.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import fr.welmevio.solemwf.App;
import fr.welmevio.solemwf.Log;
import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.com.WebConstants;
import fr.welmevio.solemwf.com.WebRequest;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";
    /**
     * Set in onCreate, which the framework runs before onHandleIntent, so every method below can
     * rely on it being non-null.
     */
    private App mApp;

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mApp = (App) getApplicationContext();
    }

    /**
     * Uses commit, so the write completes before this returns; it is called from request 15's
     * success listener.
     */
    public void storeRegistrationId(String regid) {
        SharedPreferences prefs = mApp.getSharedPreferences(mApp.getKey(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("regId", regid);
        editor.commit();
    }

    /**
     * Returns the empty string when nothing has been stored yet, which onHandleIntent reads as no
     * previous registration.
     */
    public String getInternalRegistrationId() {
        SharedPreferences prefs = mApp.getSharedPreferences(mApp.getKey(), Context.MODE_PRIVATE);
        return  prefs.getString("regId", "");
    }

    @Override
    public void onHandleIntent(Intent intent) {
        // Any other package name skips all registration work, so no token is requested or sent.
        if (mApp.getPackageName().contains("welmevio.solemwf") || mApp.getPackageName().contains("krain.krain")) {
            // Any exception here, including a failed getToken, is caught below and dropped, so the
            // service ends without registering and leaves the stored id unchanged.
            try {
                // If multiple refresh operations occur simultaneously,
                // ensure that they are processed sequentially.
                synchronized (TAG) {
                    InstanceID instanceID = InstanceID.getInstance(this);
                    String senderId = getString(R.string.gcm_senderId_prod);
                    // getToken is a blocking network call, which is why it runs inside
                    // onHandleIntent on the worker thread rather than on the main thread.
                    String token = instanceID.getToken(senderId, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);

                    Log.e(TAG, "GCM Registration Token received");

                    String oldRegId = getInternalRegistrationId();

                    // With stored "A" and new token "B", A is sent for deletion and then B is
                    // registered. With stored "" only B is registered. With stored "B", request 15
                    // is still sent again.
                    if (!oldRegId.equals(token) && !oldRegId.isEmpty()) {
                        // delete the old token
                        WebRequest SecondRequest = WebConstants.createWebRequest(mApp, 16, new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {

                            }
                        });

                        // The Authorization value is whatever is stored under "token", or the
                        // empty string if nothing is stored there.
                        HashMap<String, String> headers = new HashMap<String, String>();
                        headers.put("Authorization", getSharedPreferences(mApp.getKey(), Context.MODE_PRIVATE).getString("token", ""));
                        SecondRequest.addHeaders(headers);

                        JSONObject postParams = new JSONObject();
                        try {
                            // "regId" still holds the old id at this point, because the new token
                            // is stored only after request 15 succeeds.
                            postParams.put("token", getSharedPreferences(mApp.getKey(), Context.MODE_PRIVATE).getString("regId", ""));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        SecondRequest.addParams(postParams);
                        // Both listeners of this request ignore the outcome, so a failed deletion
                        // is neither retried nor reported.
                        mApp.addToRequestQueue(SecondRequest);
                    }

                    WebRequest request = WebConstants.createWebRequest(mApp, 15, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // Because the id is stored only on success, a failed registration
                            // leaves the old id in place, and the next run compares against it
                            // again.
                            storeRegistrationId(token);
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                        }
                    });

                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("Authorization", getSharedPreferences(mApp.getKey(), Context.MODE_PRIVATE).getString("token", ""));
                    request.addHeaders(headers);

                    JSONObject postParams = new JSONObject();
                    try {
                        postParams.put("token", token);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    request.addParams(postParams);
                    mApp.addToRequestQueue(request);
                }
            }
            catch (Exception e) {
                // if we fail it is not a big issue, simply that we cannot get notification
            }
        }
    }

}
