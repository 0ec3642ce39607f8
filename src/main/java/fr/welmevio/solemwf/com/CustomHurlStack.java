/*
 * Lets Volley send a body with GET and DELETE: executeRequest records the request in a
 * thread-local, createConnection wraps the new connection in BodyConnection, and BodyConnection
 * writes the request's body when HurlStack first asks for the response code. Every other call is
 * forwarded unchanged to the real connection.
 */
package fr.welmevio.solemwf.com;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.HttpResponse;
import com.android.volley.toolbox.HurlStack;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * HurlStack that also sends the request body of GET and DELETE requests (the cloud calls carry
 * their parameters in it).
 * HttpURLConnection itself sends a GET that has a body as a POST.
 */
public class CustomHurlStack extends HurlStack {

    /**
     * Keeps every URL as it is.
     */
    public static class UrlRewriter implements HurlStack.UrlRewriter {

        public UrlRewriter() {
        }

        @Override
        public String rewriteUrl(String originalUrl) {
            // Never null, so this rewriter never stops a request.
            return originalUrl;
        }
    }

    // The request being executed on this network thread, for the connection created for it.
    private final ThreadLocal<Request<?>> mRequest = new ThreadLocal<>();

    public CustomHurlStack(UrlRewriter urlRewriter) {
        super(urlRewriter);
    }

    @Override
    public HttpResponse executeRequest(Request<?> request, Map<String, String> additionalHeaders)
            throws IOException, AuthFailureError {
        // Set before super.executeRequest because createConnection is called inside it on this
        // same thread and reads the value there.
        mRequest.set(request);
        try {
            return super.executeRequest(request, additionalHeaders);
        } finally {
            // Removed in finally, even when the request throws, so the next request run on this
            // network thread never sees a stale one.
            mRequest.remove();
        }
    }

    @Override
    protected HttpURLConnection createConnection(URL url) throws IOException {
        // Outside executeRequest the thread-local is empty and the wrapper only forwards.
        return new BodyConnection(super.createConnection(url), mRequest.get());
    }

    /**
     * Passes the calls HurlStack makes to the real connection, writing the body of a GET or
     * DELETE just before the response is read.
     */
    private static class BodyConnection extends HttpURLConnection {

        private final HttpURLConnection mConnection;
        private final Request<?> mVolleyRequest;
        /**
         * Guards against writing the body twice if getResponseCode is called again.
         */
        private boolean mBodySent = false;

        BodyConnection(HttpURLConnection connection, Request<?> request) {
            super(connection.getURL());
            mConnection = connection;
            mVolleyRequest = request;
        }

        @Override
        public int getResponseCode() throws IOException {
            String method = mConnection.getRequestMethod();
            // Other methods are left to HurlStack, which writes their bodies itself; a null
            // request means nothing extra is sent.
            if (!mBodySent && mVolleyRequest != null && ("GET".equals(method) || "DELETE".equals(method))) {
                mBodySent = true;
                byte[] body;
                try {
                    body = mVolleyRequest.getBody();
                } catch (AuthFailureError e) {
                    // getResponseCode may only throw IOException, so the auth failure is wrapped
                    // in one.
                    throw new IOException(e);
                }
                // A GET or DELETE without a body goes out as a plain request.
                if (body != null) {
                    // Output must be enabled before getOutputStream, which HttpURLConnection
                    // otherwise refuses.
                    mConnection.setDoOutput(true);
                    // A Content-Type already set from the request's headers is kept; otherwise the
                    // body content type is added through the forwarding setRequestProperty.
                    if (!mConnection.getRequestProperties().containsKey("Content-Type")) {
                        setRequestProperty("Content-Type", mVolleyRequest.getBodyContentType());
                    }
                    // The body is written and closed before the response code is read, so it is
                    // complete when the response is awaited.
                    OutputStream out = mConnection.getOutputStream();
                    out.write(body);
                    out.close();
                }
            }
            return mConnection.getResponseCode();
        }

        /**
         * HurlStack sets up the connection through these overrides, so headers, method, timeouts
         * and streams all live on mConnection.
         */
        @Override
        public void setRequestProperty(String key, String value) {
            mConnection.setRequestProperty(key, value);
        }

        @Override
        public Map<String, List<String>> getRequestProperties() {
            return mConnection.getRequestProperties();
        }

        @Override
        public void setRequestMethod(String method) throws java.net.ProtocolException {
            mConnection.setRequestMethod(method);
        }

        @Override
        public void setConnectTimeout(int timeout) {
            mConnection.setConnectTimeout(timeout);
        }

        @Override
        public void setReadTimeout(int timeout) {
            mConnection.setReadTimeout(timeout);
        }

        @Override
        public void setUseCaches(boolean useCaches) {
            mConnection.setUseCaches(useCaches);
        }

        @Override
        public void setDoInput(boolean doInput) {
            mConnection.setDoInput(doInput);
        }

        @Override
        public void setDoOutput(boolean doOutput) {
            mConnection.setDoOutput(doOutput);
        }

        @Override
        public void setInstanceFollowRedirects(boolean followRedirects) {
            mConnection.setInstanceFollowRedirects(followRedirects);
        }

        @Override
        public OutputStream getOutputStream() throws IOException {
            return mConnection.getOutputStream();
        }

        @Override
        public Map<String, List<String>> getHeaderFields() {
            return mConnection.getHeaderFields();
        }

        @Override
        public int getContentLength() {
            return mConnection.getContentLength();
        }

        @Override
        public InputStream getInputStream() throws IOException {
            return mConnection.getInputStream();
        }

        @Override
        public InputStream getErrorStream() {
            return mConnection.getErrorStream();
        }

        @Override
        public void connect() throws IOException {
            mConnection.connect();
        }

        @Override
        public void disconnect() {
            mConnection.disconnect();
        }

        @Override
        public boolean usingProxy() {
            return mConnection.usingProxy();
        }
    }
}
