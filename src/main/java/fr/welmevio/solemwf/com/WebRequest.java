/*
 * Volley JSON request whose HTTP method and URL come from a WebConstants type code. Its headers
 * and JSON body are built once in the constructor and handed to Volley through getHeaders and
 * getBody. Callers may add headers with addHeaders and replace the body with addParams before the
 * request is queued. Each response is parsed as a JSON object, or as a top-level array wrapped
 * under the key values, and caching is switched off.
 */
package fr.welmevio.solemwf.com;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;

import fr.welmevio.solemwf.App;
import fr.welmevio.solemwf.activities.BaseActivity;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebRequest extends JsonObjectRequest {
    int mType;
    BaseActivity mActivity;
    /**
     * Mutable map from getDefaultHeaders that getHeaders returns directly, so headers added with
     * addHeaders are sent only if they are added before the request runs.
     */
    Map<String, String> mHeaders;
    /**
     * Body object; it starts empty and is replaced as a whole by addParams.
     */
    JSONObject mParams;

    public WebRequest( BaseActivity activity, int type ) {
        this( activity, type, WebConstants.getDefaultListener(activity) );
        this.setTag(WebConstants.defaultTag);
    }

    public WebRequest( BaseActivity activity, int type, Response.Listener<JSONObject> listener ) {
        // Passes null as the request JSON because the body comes from the overridden getBody,
        // which reads mParams.
        super( WebConstants.getMethod(type), WebConstants.getUrl(activity, type), null, listener, WebConstants.getDefaultErrorListener(activity));

        mActivity = activity;
        mType = type;
        mHeaders = WebConstants.getDefaultHeaders(mType, mActivity);
        mParams = WebConstants.getDefaultParams(mType);

        // Caching is off, so each call goes to the network even though parseNetworkResponse still
        // computes cache headers.
        setShouldCache(false);
        this.setTag(WebConstants.defaultTag);
    }

    public WebRequest( BaseActivity activity, int type, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener ) {
        super( WebConstants.getMethod(type), WebConstants.getUrl(activity, type), null, listener, errorListener);

        mActivity = activity;
        mType = type;
        mHeaders = WebConstants.getDefaultHeaders(mType, mActivity);
        mParams = WebConstants.getDefaultParams(mType);

        setShouldCache(false);
        this.setTag(WebConstants.defaultTag);
    }

    public WebRequest( App app, int type, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener ) {
        // The URL is built from the application's base context, the headers use the App itself for
        // the user agent, and the request is tagged gcmToken.
        super( WebConstants.getMethod(type), WebConstants.getUrl(app.getBaseContext(), type), null, listener, errorListener);

        mActivity = null;
        mType = type;
        mHeaders = WebConstants.getDefaultHeaders(mType, app);
        mParams = WebConstants.getDefaultParams(mType);

        setShouldCache(false);
        this.setTag(WebConstants.gcmToken);
    }

    public WebRequest( int type, String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener ) {
        super( WebConstants.getMethod(type), url, null, listener, errorListener);

        mActivity = null;
        mType = type;
        mHeaders = WebConstants.getDefaultHeaders(mType, null);
        mParams = WebConstants.getDefaultParams(mType);

        setShouldCache(false);
        this.setTag(WebConstants.defaultTag);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return mHeaders;
    }


    @Override
    public byte[] getBody() {
        byte[] bytes = null;
        try {
            // Serialised as UTF-8 each time it is called, so whatever mParams holds at send time
            // goes out; an untouched body sends {}.
            bytes = mParams.toString().getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {

        }
        return bytes;
    }



    public void addHeaders( Map<String, String> headers ) {
        mHeaders.putAll(headers);
    }

    public void addParams( JSONObject jsonParams ) {
        // Replaces rather than merges, so keys from an earlier addParams call are lost.
        mParams = jsonParams;
    }


    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        Response<JSONObject> parsed;

        try {
            // Decoded with the charset named in the response headers, falling back to Volley's
            // default when none is given.
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            JSONObject jsonObject = new JSONObject(jsonString);

            parsed = Response.success(jsonObject, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            parsed = Response.error(new ParseError(e));
        } catch (JSONException e) {
            // La réponse n'est pas un objet : on tente de la lire comme un tableau
            try {
                String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                JSONObject jsonObject = new JSONObject();
                // For example, a body of [1,2] becomes {"values":[1,2]}, so listeners always
                // receive a JSONObject. Text that is neither an object nor an array ends as a
                // ParseError.
                jsonObject.put("values", new JSONArray( jsonString ));

                parsed = Response.success(jsonObject, HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException e1) {
                parsed = Response.error(new ParseError(e1));
            } catch (JSONException jae) {
                parsed = Response.error(new ParseError(jae));
            }
        }
        return parsed;
    }
}
