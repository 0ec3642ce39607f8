/*
 * Reports the outcome of the credentials dialog: the entered username and password, or a press of
 * the back key.
 */
package fr.welmevio.solemwf;

public interface OtafuCredentialsCallback {
	public void onCredentialsObtained(String username, String password);

	public void onBackKeyPressed();

}
