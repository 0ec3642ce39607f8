/*
 * Subclasses supply the three abstract hooks. The status-code failure has a default that only logs
 * a warning, so a subclass that does not override it sees non-200 replies only in the log.
 */
package fr.welmevio.httplink.gainspancommonlib.nw;

import android.util.Log;

/**
 * Callbacks of a REST call, all run on the UI thread: onPreRestCall before the request, then
 * onTaskComplete for a 200, onTaskFailure(int) for any other status and onTaskFailure(Throwable)
 * when the request could not be made.
 */
public abstract class RestTaskCallback {

	public abstract void onPreRestCall();

	public abstract void onTaskComplete(RestResult result);

	public abstract void onTaskFailure(Throwable e);

	public void onTaskFailure(int httpResponseCode)
	{
		Log.w(RestTaskCallback.class.getSimpleName(), "HTTP status " + httpResponseCode);
	}
}
