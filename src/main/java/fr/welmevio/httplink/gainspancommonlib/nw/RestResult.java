/*
 * Immutable pair of an HTTP status code and the response body text, built after a finished call
 * and passed to RestTaskCallback.
 */
package fr.welmevio.httplink.gainspancommonlib.nw;

/**
 * Status code and body of a finished REST call.
 */
public class RestResult {

	private final int mResponseCode;
	private final String mResponseBody;

	public RestResult(int responseCode, String responseBody)
	{
		mResponseCode = responseCode;
		mResponseBody = responseBody;
	}

	public int getResponseCode()
	{
		return mResponseCode;
	}

	public String getResponseBody()
	{
		return mResponseBody;
	}
}
