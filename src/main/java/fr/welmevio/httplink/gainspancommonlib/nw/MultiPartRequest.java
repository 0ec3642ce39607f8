/*
 * Builds the multipart body by hand and streams each file into the connection's output stream in
 * map order, then reads the whole reply as UTF-8 text. Any exception thrown while posting becomes
 * the task result, so onPostExecute can choose the matching callback.
 */
package fr.welmevio.httplink.gainspancommonlib.nw;

import android.os.AsyncTask;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Posts files as one multipart/form-data request, one part per map entry named by its key, with
 * HTTP Basic authentication when a user and a password are given. It runs in the background and
 * reports to its RestTaskCallback on the UI thread; execute() must be called from the UI thread.
 */
public class MultiPartRequest {

	/**
	 * The fixed boundary must not occur inside any file's bytes, or the receiving side would split
	 * the part at that point.
	 */
	private static final String BOUNDARY = "----MultiPartRequestBoundary7MA4YWxkTrZu0gW";
	private static final String CRLF = "\r\n";

	private final String mUrl;
	private final Map<String, File> mParts;
	private final RestTaskCallback mCallback;
	private final String mUser;
	private final String mPassword;

	public MultiPartRequest(String url, Map<String, File> parts, RestTaskCallback callback, String user, String password)
	{
		mUrl = url;
		mParts = parts;
		mCallback = callback;
		mUser = user;
		mPassword = password;
	}

	public void execute()
	{
		new AsyncTask<Void, Void, Object>() {
			@Override
			protected void onPreExecute()
			{
				mCallback.onPreRestCall();
			}

			@Override
			protected Object doInBackground(Void... params)
			{
				try {
					// Catching Throwable and returning it keeps every failure on the callback path
					// instead of ending the background thread.
					return post();
				} catch (Throwable e) {
					return e;
				}
			}

			@Override
			protected void onPostExecute(Object result)
			{
				if (result instanceof Throwable) {
					mCallback.onTaskFailure((Throwable) result);
				} else if (((RestResult) result).getResponseCode() == 200) {
					mCallback.onTaskComplete((RestResult) result);
				} else {
					mCallback.onTaskFailure(((RestResult) result).getResponseCode());
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); // not behind a running mDNS discovery (serial executor)
	}

	private RestResult post() throws Exception
	{
		HttpURLConnection conn = (HttpURLConnection) new URL(mUrl).openConnection();
		try {
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(60000);
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
			// The Authorization header is added only when both user and password are non-null.
			if (mUser != null && mPassword != null) {
				String credentials = mUser + ":" + mPassword;
				conn.setRequestProperty("Authorization", "Basic "
						+ Base64.encodeToString(credentials.getBytes("UTF-8"), Base64.NO_WRAP));
			}

			OutputStream out = conn.getOutputStream();
			byte[] buffer = new byte[8192];
			// Each part is a boundary line, its headers, a blank line, the raw file bytes and a
			// closing CRLF; the final boundary carries the trailing "--".
			for (Map.Entry<String, File> part : mParts.entrySet()) {
				File file = part.getValue();
				String head = "--" + BOUNDARY + CRLF
						+ "Content-Disposition: form-data; name=\"" + part.getKey() + "\"; filename=\"" + file.getName() + "\"" + CRLF
						+ "Content-Type: application/octet-stream" + CRLF + CRLF;
				out.write(head.getBytes("UTF-8"));
				InputStream in = new FileInputStream(file);
				try {
					int n;
					while ((n = in.read(buffer)) != -1) {
						out.write(buffer, 0, n);
					}
				} finally {
					in.close();
				}
				out.write(CRLF.getBytes("UTF-8"));
			}
			out.write(("--" + BOUNDARY + "--" + CRLF).getBytes("UTF-8"));
			out.close();

			int code = conn.getResponseCode();
			// For 4xx and 5xx codes the body comes from the error stream, which can be null; the
			// body then stays empty.
			InputStream in = (code >= 400) ? conn.getErrorStream() : conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			if (in != null) {
				try {
					int n;
					while ((n = in.read(buffer)) != -1) {
						body.write(buffer, 0, n);
					}
				} finally {
					in.close();
				}
			}
			return new RestResult(code, body.toString("UTF-8"));
		} finally {
			// disconnect runs even when writing or reading failed.
			conn.disconnect();
		}
	}
}
