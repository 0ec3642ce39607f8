/*
 * Central configuration for the app's JSON calls to its server. Each kind of call is an int type
 * code; getUrl maps it to an https URL made of the urlProd string resource plus a path, and
 * getMethod maps it to a Volley HTTP method. WebRequest's constructors call getMethod, getUrl,
 * getDefaultHeaders and getDefaultParams, so a type code, its path and its method must be kept in
 * step. The createWebRequest factories build WebRequest objects that make a single attempt with a
 * 30 s timeout. The three BaseActivity factories also wrap the callbacks: a
 * deprecated_application_version error code shows a popup, and an auth failure clears the stored
 * session, shows a popup and posts a logout UserEvent.
 */
package fr.welmevio.solemwf.com;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import fr.welmevio.solemwf.App;
import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.activities.BaseActivity;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class WebConstants {

    /**
     * Timeout in milliseconds, handed to Volley's DefaultRetryPolicy by every createWebRequest
     * overload.
     */
    private static final int CUSTOM_TIMEOUT = 30000;
    /**
     * Zero retries, so each request is attempted once. With no retry, the backoff multiplier of 1f
     * passed alongside it never comes into play.
     */
    private static final int CUSTOM_RETRY_NB = 0;

    public static final boolean VersionProduction = true;

    /**
     * Tag set on most WebRequest objects; Volley's RequestQueue can cancel every request that
     * shares a tag at once.
     */
    public static final String defaultTag = "default";
    /**
     * Tag given instead to requests built through the App constructor of WebRequest, which keeps
     * them out of the default group.
     */
    public static final String gcmToken = "gcmToken";

    // Adresses liées à une fonction
    public static final String adresseTokenPassword = "/oauth2/token"; // POST requete de token
    /**
     * Each path below starts with a slash and is appended directly after the host taken from
     * urlProd.
     */
    public static final String adresseCreateProfessional = "/api/createProfessional"; // POST inscrire un professionnel
    public static final String adresseCreateCustomer = "/api/createCustomer"; // POST inscrire un client
    public static final String adresseAddCustomerToProfessional = "/api/addCustomerToProfessional"; // URL Ajouter d'un client à un professionnel
    public static final String adresseRemoveCustomerFromProfessional = "/api/removeCustomerFromProfessional"; // URL Retrait d'un client à un professionnel
    public static final String adresseGetUser = "/api/getUser"; // GET recupérer un utilisateur
    public static final String adresseGetUserWithHisCustomers = "/api/getUserWithHisCustomers"; // GET recupérer un professionel avec ses clients
    public static final String adresseGetUserWithHisPrograms = "/api/getUserWithHisPrograms";
    public static final String adresseGetUserWithHisModules = "/api/getUserWithHisModules";
    public static final String adresseAddModuleToUser = "/api/addModuleToUser"; // associé à un client le module d'un objet
    public static final String adresseAddModuleGroupToUser = "/api/addModuleGroupToUser"; // associé à un client le module de plusieurs objets
    public static final String adresseCreateProgram = "/api/createProgram"; // creation d'un programme
    public static final String adresseGetProgram = "/api/getProgram";
    public static final String adresseGetPrograms = "/api/getPrograms";
    public static final String adresseSendRegistrationID = "/api/addGcmTokenToUser"; // envoi Id du registration
    public static final String adresseRemoveRegistrationID =  "/api/removeGcmToken";
    /**
     * The only path ending with a slash, because getAvatarUrl appends the avatar name straight
     * after it; getUrl never uses it.
     */
    public static final String adresseAvatar = "/user/avatar/"; // adresse des avatars
    public static final String adresseGetModuleWithHisPrograms = "/api/getModuleWithHisPrograms"; // demande la liste des programmes d'un module
    public static final String adresseRemoveModuleFromUser = "/api/removeModuleFromUser"; // demande de suppression d'un module d'un utilisateur
    public static final String adresseReportModuleDatasSent ="/api/reportModuleDatasSent"; // accusé de reception lecture des données module
    public static final String adresseReportProgramsDatasSent = "/api/reportProgramsDatasSent";
    public static final String adresseUpdateUser = "/api/updateUser";// update d'un utilisateur API
    public static final String adresseUpdateModule = "/api/updateModule";// update d'un module API
    public static final String adresseUpdateProgram = "/api/updateProgram";
    public static final String adresseUpdatePrograms = "/api/updatePrograms";
    public static final String adresseRemoveProgram = "/api/removeProgram";
    public static final String adresseRequestNewPassword = "/api/requestNewPassword";
    /**
     * Spelled Modul as it stands; getUrl reads it under typeGetModuleBackups.
     */
    public static final String adresseGetModulBackups = "/api/getModuleBackups";
    public static final String adresseAddBackupToModule = "/api/addBackupToModule";
    public static final String adresseRemoveModuleBackup = "/api/removeModuleBackup";
    public static final String adresseGetModuleWithHisUsers = "/api/getModuleWithHisUsers";
    public static final String adresseGetAllBanishedSerialNumbers = "/api/getAllBanishedSerialNumbers";
    public static final String adresseRemoveModulesFromUser = "/api/removeModulesFromUser";

    // Types d'appels
    public static final int typeTokenPassword = 1;
    /**
     * Codes 1 to 32 are the keys of the switches in getMethod and getUrl and are stored in
     * WebRequest.mType, so each must stay distinct. A new call needs a constant here, a path
     * above, a case in getUrl and, unless it is a GET, a case in getMethod.
     */
    public static final int typeCreateProfessional = 2;
    public static final int typeCreateCustomer = 3;
    public static final int typeAddCustomerToProfessional = 4;
    public static final int typeRemoveCustomerFromProfessional = 5;
    public static final int typeGetUser = 6;
    public static final int typeGetUserWithHisCustomers = 7;
    public static final int typeGetUserWithHisPrograms = 8;
    public static final int typeGetUserWithHisModules = 9;
    public static final int typeAddModuleToUser = 10;
    public static final int typeAddModuleGroupToUser = 11;
    public static final int typeCreateProgram = 12;
    public static final int typeGetProgram = 13;
    public static final int typeGetPrograms = 14;
    public static final int typeSendRegistrationID = 15;
    public static final int typeRemoveRegistrationID = 16;
    public static final int typeGetModuleWithHisPrograms = 17;
    public static final int typeRemoveModuleFromUser = 18;
    public static final int typeUpdateProgram = 19;
    public static final int typeUpdateUser = 20;
    public static final int typeRemoveProgram = 21;
    public static final int typeUpdateModule = 22;
    public static final int typeRequestNewPassword = 23;
    public static final int typeGetModuleBackups = 24;
    public static final int typeAddBackupToModule = 25;
    public static final int typeRemoveModuleBackup = 26;
    public static final int typeUpdatePrograms = 27;
    public static final int typeGetModuleWithHisUsers = 28;
    public static final int typeGetAllBanishedSerialNumbers = 29;
    public static final int typeReportModuleDatasSent = 30;
    public static final int typeReportProgramsDatasSent = 31;
    public static final int typeRemoveModulesFromUser = 32;


    // Méthodes liées au type d'appel
    public static int getMethod( int type ) {
        // Token, creation, addition, registration, password-request and report calls use POST;
        // updates use PUT and removals use DELETE. Any code without a case, such as typeGetUser
        // (6), typeGetPrograms (14) or an unknown value like 99, falls to GET.
        switch ( type ) {
            case typeTokenPassword:
                return Request.Method.POST;

            case typeCreateProfessional:
                return Request.Method.POST;

            case typeCreateCustomer:
                return Request.Method.POST;

            case typeAddCustomerToProfessional:
                return Request.Method.POST;

            case typeRemoveCustomerFromProfessional:
                return Request.Method.DELETE;

            case typeAddModuleToUser:
                return Request.Method.POST;

            case typeAddModuleGroupToUser:
                return Request.Method.POST;

            case typeUpdateProgram:
                return Request.Method.PUT;

            case typeUpdateUser:
                return Request.Method.PUT;

            case typeUpdateModule:
                return Request.Method.PUT;

            case typeCreateProgram:
                return Request.Method.POST;

            case typeSendRegistrationID:
                return Request.Method.POST;

            case typeRemoveRegistrationID:
                return Request.Method.DELETE;

            case typeRemoveModuleFromUser:
                return Request.Method.DELETE;

            case typeRemoveProgram:
                return Request.Method.DELETE;

            case typeRequestNewPassword:
                return Request.Method.POST;

            case typeAddBackupToModule:
                return Request.Method.POST;

            case typeRemoveModuleBackup:
                return Request.Method.DELETE;

            case typeUpdatePrograms:
                return Request.Method.PUT;

            case typeReportModuleDatasSent:
                return Request.Method.POST;

            case typeReportProgramsDatasSent:
                return Request.Method.POST;

            case typeRemoveModulesFromUser:
                return Request.Method.DELETE;

            // Every read call relies on this default, so a write call without its own case above
            // is sent as GET.
            default:
                return Request.Method.GET;
        }
    }

    // Récupère l'url
    public static String getUrl( Context context, int type ) {

        // The urlProd resource is inserted between the scheme and a path that begins with a slash,
        // so it supplies the host part.
        String url ="https://";

        url += context.getResources().getString(R.string.urlProd);

        switch ( type ) {
            case typeTokenPassword:
                url += adresseTokenPassword;
                break;

            case typeCreateProfessional :
                url += adresseCreateProfessional;
                break;

            case typeCreateCustomer :
                url += adresseCreateCustomer;
                break;

            case typeAddCustomerToProfessional:
                url += adresseAddCustomerToProfessional;
                break;

            case typeRemoveCustomerFromProfessional:
                url += adresseRemoveCustomerFromProfessional;
                break;

            case typeGetUser:
                url += adresseGetUser;
                break;

            case typeGetUserWithHisCustomers:
                url += adresseGetUserWithHisCustomers;
                break;

            case typeGetUserWithHisPrograms:
                url += adresseGetUserWithHisPrograms;
                break;

            case typeGetUserWithHisModules:
                url += adresseGetUserWithHisModules;
                break;

            case typeAddModuleToUser:
                url += adresseAddModuleToUser;
                break;

            case typeAddModuleGroupToUser:
                url += adresseAddModuleGroupToUser;
                break;

            case typeCreateProgram:
                url += adresseCreateProgram;
                break;

            case typeGetProgram:
                url += adresseGetProgram;
                break;

            case typeGetPrograms:
                url += adresseGetPrograms;
                break;

            case typeSendRegistrationID:
                url += adresseSendRegistrationID;
                break;

            case typeRemoveRegistrationID:
                url += adresseRemoveRegistrationID;
                break;

            case typeGetModuleWithHisPrograms:
                url += adresseGetModuleWithHisPrograms;
                break;

            case typeRemoveModuleFromUser:
                url += adresseRemoveModuleFromUser;
                break;

            case typeUpdateProgram:
                url += adresseUpdateProgram;
                break;

            case typeUpdateUser:
                url += adresseUpdateUser;
                break;

            case typeRemoveProgram:
                url += adresseRemoveProgram;
                break;

            case typeUpdateModule:
                url += adresseUpdateModule;
                break;

            case typeRequestNewPassword:
                url += adresseRequestNewPassword;
                break;

            case typeGetModuleBackups:
                url += adresseGetModulBackups;
                break;

            case typeAddBackupToModule:
                url += adresseAddBackupToModule;
                break;

            case typeRemoveModuleBackup:
                url += adresseRemoveModuleBackup;
                break;

            case typeUpdatePrograms:
                url += adresseUpdatePrograms;
                break;

            case typeGetModuleWithHisUsers:
                url += adresseGetModuleWithHisUsers;
                break;

            case typeGetAllBanishedSerialNumbers :
                url += adresseGetAllBanishedSerialNumbers;
                break;

            case typeReportModuleDatasSent:
                url += adresseReportModuleDatasSent;
                break;

            case typeReportProgramsDatasSent:
                url += adresseReportProgramsDatasSent;
                break;

            case typeRemoveModulesFromUser:
                url += adresseRemoveModulesFromUser;
                break;
        }
        return url;
    }

    // recupérer les headers par défaut
    public static Map<String, String> getDefaultHeaders( int mType, Context mActivity ) {
        // A new mutable map is built on each call, so WebRequest.addHeaders can add to it without
        // touching other requests.
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Cache-Control", "no-cache, no-transform");
        headers.put("Content-Type", "application/json");
        // The API version is requested through the Accept header, not through the path.
        headers.put("Accept", "version=2.0");

        // The user agent starts as the system http.agent property. With a context it becomes the
        // user_agent resource, a slash, the installed versionName, a space and the system value:
        // versionName 2.4 gives user_agent/2.4 followed by the system agent.
        String useragent = System.getProperty("http.agent");
        // A null context, as passed by the explicit-URL WebRequest constructor, keeps the bare
        // system agent; a failed package lookup also leaves it unchanged.
        if ( mActivity != null ) {
            try {
                PackageInfo pInfo = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0);
                String version = pInfo.versionName;
                useragent = mActivity.getString(R.string.user_agent)+"/"+version+" "+useragent;
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        headers.put("User-agent", useragent);

        return headers;
    }

    // Paramètres par défaut
    public static JSONObject getDefaultParams( int mType ) {
        // Each request starts with an empty JSON object body, which WebRequest.getBody sends as {}
        // until addParams replaces it.
        JSONObject params = new JSONObject();
        return params;
    }

    // Ce qui devra se passer si une erreur intervient.
    public static Response.ErrorListener getDefaultErrorListener( final BaseActivity context ) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
            }
        };
    }

    /**
     * Response listener used by the two-argument WebRequest constructor. It runs only the
     * deprecated-version check and passes the response nowhere else.
     */
    public static Response.Listener<JSONObject> getDefaultListener( final BaseActivity context ) {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                checkErrorCode(response, context);
            }
        };
    }

    /**
     * Returns true only when the body has an err object whose code is
     * deprecated_application_version, after asking App to show its deprecated popup. A body with
     * no err, or an err with no code, reads as an empty code and returns false. The wrapping
     * factories use the result to decide whether to skip the caller's listener.
     */
    private static boolean checkErrorCode( JSONObject response, BaseActivity context ) {
        boolean isDeprecated = false;
        String error = "";
        JSONObject jsonError = response.optJSONObject("err");

        if ( jsonError != null ) {
            error = jsonError.optString("code", "");
        }

        if ( error.equals("deprecated_application_version") ) {
            ((App) context.getApplicationContext()).showDeprecatedPopup(context);
            isDeprecated = true;
        }

        return isDeprecated;
    }

    /**
     * Treats only an AuthFailureError with a stored, non-empty user as an expired session. It then
     * clears the stored token and user, shows the session-expired popup, posts a logout UserEvent
     * on the default EventBus and returns true. Any other error, or an auth failure with no user
     * stored, returns false, so the caller's own error listener still runs.
     */
    private static boolean checkErrorCode( VolleyError error, BaseActivity context ) {

        // Erreur d'authentification : on déconnecte l'utilisateur connecté
        if ( error instanceof AuthFailureError ) {

            // Session data lives in the private preferences file whose name comes from
            // BaseActivity.mApp.getKey().
            SharedPreferences sharedPref = context.getSharedPreferences(
                    BaseActivity.mApp.getKey(), Context.MODE_PRIVATE);

            String user = sharedPref.getString("user", "");

            // Once the user has been cleared, a later auth failure fails this check, so the popup
            // and the logout event are not repeated.
            if ( !user.isEmpty() ) {
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString("token", "");
                editor.putString("user", "");
                // commit writes synchronously, so the cleared token is stored before the popup is
                // shown and the logout event is posted.
                editor.commit();

                ((App) context.getApplicationContext()).showSessionExpiredPopup(context);
                EventBus.getDefault().post( new UserEvent( "logout" ) );

                return true;
            }
        }

        return false;
    }


    public static String getAvatarUrl( Context context, String str ) {
        String url ="https://";
        url += context.getResources().getString(R.string.urlProd);
        url += adresseAvatar;

        return url + str;
    }

    /**
     * The https scheme plus the host, with no path or trailing slash added.
     */
    public static String getBaseUrl( Context context ) {
        String url ="https://";
        url += context.getResources().getString(R.string.urlProd);

        return url;

    }

    /**
     * The host alone, without the https scheme that getBaseUrl adds.
     */
    public static String getDomain( Context context ) {
        String url = context.getResources().getString(R.string.urlProd);
        return url;
    }


    /**
     * Factory for calls that need no caller callback: the response goes only through the
     * deprecated-version check and an error only through the session check. Every factory sets the
     * same one-attempt retry policy after construction, replacing the policy the request was built
     * with.
     */
    public static WebRequest createWebRequest(final BaseActivity activity, int type) {

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                checkErrorCode(response, activity);
            }
        };

        Response.ErrorListener errorCallback = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                checkErrorCode(volleyError, activity);
            }
        };

        WebRequest request = new WebRequest(activity, type, listener, errorCallback);
        // A 30000 ms timeout with 0 retries and backoff 1f: a request that times out fails once
        // and reaches the error listener without being resent.
        request.setRetryPolicy(new DefaultRetryPolicy( CUSTOM_TIMEOUT, CUSTOM_RETRY_NB, 1f));
        return request;
    }

    /**
     * The caller's listener runs only when checkErrorCode finds no deprecated-version code. Errors
     * get the session check alone, since this overload takes no caller error listener.
     */
    public static WebRequest createWebRequest(final BaseActivity activity, int type,
                                              Response.Listener<JSONObject> listener) {

        final Response.Listener<JSONObject> finalListener = listener;
        Response.Listener<JSONObject> listener2 = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if ( !checkErrorCode(response, activity) ) {
                    finalListener.onResponse(response);
                }
            }
        };

        Response.ErrorListener errorCallback = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                checkErrorCode(volleyError, activity);
            }
        };

        WebRequest request = new WebRequest(activity, type, listener2, errorCallback);
        request.setRetryPolicy(new DefaultRetryPolicy( CUSTOM_TIMEOUT, CUSTOM_RETRY_NB, 1f));
        return request;
    }

    /**
     * Wraps both callbacks: the caller's listener is skipped when the deprecated popup was shown,
     * and the caller's error listener is skipped when the session logout ran. Callers therefore
     * never handle those two cases themselves.
     */
    public static WebRequest createWebRequest(final BaseActivity activity, int type,
                                              Response.Listener<JSONObject> listener,
                                              Response.ErrorListener errorListener) {

        final Response.Listener<JSONObject> finalListener = listener;
        Response.Listener<JSONObject> listener2 = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if ( !checkErrorCode(response, activity) ) {
                    finalListener.onResponse(response);
                }
            }
        };

        final Response.ErrorListener finalErrorListener = errorListener;
        Response.ErrorListener errorCallback = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // True means the session was cleared and the logout event posted; the caller then
                // receives nothing for this failure.
                boolean showSessionExpiredStartActivity = checkErrorCode(volleyError, activity);

                if ( !showSessionExpiredStartActivity ) {
                    finalErrorListener.onErrorResponse(volleyError);
                }
            }
        };

        WebRequest request = new WebRequest(activity, type, listener2, errorCallback);
        request.setRetryPolicy(new DefaultRetryPolicy( CUSTOM_TIMEOUT, CUSTOM_RETRY_NB, 1f));
        return request;
    }

    /**
     * Variant for application-level calls with no activity. No deprecated or session check runs,
     * responses and errors pass straight to the caller, and WebRequest tags the request gcmToken
     * instead of the default tag.
     */
    public static WebRequest createWebRequest(final App app, int type,
                                              Response.Listener<JSONObject> listener,
                                              Response.ErrorListener errorListener) {

        final Response.Listener<JSONObject> finalListener = listener;
        Response.Listener<JSONObject> listener2 = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                finalListener.onResponse(response);
            }
        };

        final Response.ErrorListener finalErrorListener = errorListener;
        Response.ErrorListener errorCallback = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                finalErrorListener.onErrorResponse(volleyError);
            }
        };

        WebRequest request = new WebRequest(app, type, listener2, errorCallback);
        request.setRetryPolicy(new DefaultRetryPolicy( CUSTOM_TIMEOUT, CUSTOM_RETRY_NB, 1f));
        return request;
    }

    /**
     * Calls a URL given by the caller instead of one from getUrl. The type still picks the HTTP
     * method, and because no context is given, the User-agent header is only the system
     * http.agent.
     */
    public static WebRequest createWebRequest(int type, String url,
                                              Response.Listener<JSONObject> listener,
                                              Response.ErrorListener errorListener) {

        WebRequest request = new WebRequest(type, url, listener, errorListener);
        request.setRetryPolicy(new DefaultRetryPolicy( CUSTOM_TIMEOUT, CUSTOM_RETRY_NB, 1f));
        return request;
    }
}
