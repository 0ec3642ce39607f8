/*
 * Static helpers for the firmware update screens: showing, hiding, enabling and disabling views,
 * listing and searching files in a folder, string checks, URL prefix building, and dialogs. The
 * dialog helpers color the positive button after showing the dialog. Several of them finish the
 * activity or reopen another dialog when OK is tapped. Otafu relies on dismissProgressDialog and
 * showAlertDialog for its progress and failure handling.
 */
package fr.welmevio.solemwf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

public class OtafuUtils {

	/**
	 * Null entries in the varargs are skipped, here and in enable, disable and show.
	 */
	public static void hide(View... views) {
		for (View v : views) {
			if (v != null) {
				v.setVisibility(View.GONE);
			}
		}
	}

	public static void enable(View... views) {
		for (View v : views) {
			if (v != null) {
				v.setEnabled(true);
			}
		}
	}

	public static void disable(View... views) {
		for (View v : views) {
			if (v != null) {
				v.setEnabled(false);
			}
		}
	}

	public static void show(View... views) {
		for (View v : views) {
			if (v != null) {
				v.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Drops the last slash-separated segment and keeps a trailing slash: "a/b/c.bin" gives "a/b/"
	 * and "/a/b" gives "/a/". "a/b/" gives "a/" because split drops the trailing empty segment,
	 * and a string without a slash is returned unchanged.
	 */
	public static String getParentPath(String string) {
		String resultString = "";
		String[] tempString = string.split("/");
		if (tempString.length > 1) {
			for (int i = 0; i < tempString.length - 1; i++) {
				resultString += tempString[i];
				resultString += "/";
			}
			return resultString;
		}
		return string;
	}

	/**
	 * Returns bare names, not full paths, with directories marked by a trailing slash; a missing
	 * path, a plain file or an empty folder yields an empty list.
	 */
	public static ArrayList<String> getFiles(String directoryPath) {
		ArrayList<String> list = new ArrayList<String>();

		File filePath = new File(directoryPath);

		// List all files and folders, folders get a trailing "/"
		if (filePath.isDirectory()) {
			File[] files = filePath.listFiles();
			if ((files != null) && (files.length > 0)) {
				for (File file : files) {
					StringBuilder fileName = new StringBuilder(file.getName());
					if (file.isDirectory()) {
						fileName.append("/");
					}
					list.add(fileName.toString());
				}
			}
		}
		return list;
	}

	/**
	 * Matching is by substring, so "app1" matches "wf_app1.bin"; the result is false when path is
	 * not a directory.
	 */
	public static boolean checkFileExists(String fileName, String path) {
		boolean fileExists = false;

		File file = new File(path);

		if (file.isDirectory()) {
			File[] files;
			files = file.listFiles();
			for (File tFile : files) {
				String tempFile = new String(tFile.getName());
				if (tempFile.contains(fileName)) {
					fileExists = true;
					break;
				}
			}
		}
		return fileExists;
	}

	/**
	 * Returns the name, not the full path, of the first entry whose name contains fileName, or an
	 * empty string when none does. listFiles gives no fixed order, so with several matches the one
	 * returned can vary.
	 */
	public static String checkFileExistsWithPath(String fileName, String path) {
		String tempFile;
		String tempPath = "";
		File file = new File(path);

		if (file.isDirectory()) {
			File[] files;
			files = file.listFiles();
			for (File tFile : files) {
				tempFile = new String(tFile.getName());
				if (tempFile.contains(fileName)) {
					tempPath = tempFile;
					break;
				}
			}
		}
		return tempPath;
	}

	// Checks if Check-Box is selected or not
	public static boolean isChecked(CheckBox... checkboxes) {
		// True only when every box is checked; a call with no arguments returns true, and a null
		// array returns false.
		boolean checked = false;
		if (checkboxes != null) {
			checked = true;
			for (CheckBox checkbox : checkboxes) {
				if (!checkbox.isChecked()) {
					checked = false;
				}
			}
		}
		return checked;
	}

	/**
	 * @param allFiles
	 *            - List of all the files.
	 * @param extension
	 *            - Extension to be filtered
	 * @return {@link ArrayList &lt; String &gt;} - List of all the files with
	 *         the required extension.
	 */
	public static ArrayList<String> filterFilesWithExtension(ArrayList<String> allFiles, String extension) {
		ArrayList<String> fileList = new ArrayList<String>();
		for (String file : allFiles) {
			// Entries ending in a slash, which are the directories marked by getFiles, are kept
			// whatever their extension.
			if (file.endsWith(extension) || file.endsWith("/")) {
				fileList.add(file);
			}
		}
		return fileList;
	}

	/**
	 * Returns an empty string, not the source, when any of the three arguments is null or empty.
	 */
	public static String replaceString(String strSource, String strToBeReplaced, String strReplacementString) {
		String resultString = "";
		if (isNotNullOREmpty(strSource, strToBeReplaced, strReplacementString)) {
			resultString = strSource.replace(strToBeReplaced, strReplacementString);
		}
		return resultString;
	}

	/**
	 * True only when every argument is non-null and non-empty; whitespace-only strings pass, and a
	 * call with no arguments gives true.
	 */
	public static boolean isNotNullOREmpty(String... strings) {
		boolean checked = false;
		if (strings != null) {
			checked = true;
			for (String string : strings) {
				if (string == null || string.equals("")) {
					checked = false;
				}
			}
		}
		return checked;
	}

	public static void showToast(Context context, String strMessage) {
		Toast mToast;
		mToast = Toast.makeText(context, strMessage, Toast.LENGTH_SHORT);
		// now show the toast
		mToast.show();
	}

	public static String constructUrlPrefix(String ipAddressString, String portNumberString) {
		StringBuilder urlPrefixBuilder = new StringBuilder();
		if (!ipAddressString.startsWith("http://")) {
			urlPrefixBuilder.append("http://");
		}
		urlPrefixBuilder.append(ipAddressString);
		if (portNumberString != null && !"".equals(portNumberString.trim()))
			urlPrefixBuilder.append(":").append(portNumberString);
		return new String(urlPrefixBuilder);
	}

	/**
	 * Does nothing for null or for a dialog that is not showing, so only the first of several
	 * calls from different callbacks has an effect.
	 */
	public static void dismissProgressDialog(ProgressDialog progress) {
		if (progress != null && progress.isShowing())
			progress.dismiss();
	}

	/**
	 * Cancels parentDialog at once and shows it again when OK is tapped, so parentDialog must not
	 * be null.
	 */
	public static AlertDialog getAlertDialog(Context context, String titleMessage, String bodyText, final AlertDialog parentDialog) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
		alertDialog.setTitle(titleMessage);
		alertDialog.setMessage(bodyText);
		parentDialog.cancel();
		alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface childDialog, int which) {
				childDialog.dismiss();
				parentDialog.show();
			}
		});
		AlertDialog alert = alertDialog.show();
		// The button is read after show because AlertDialog creates its buttons only when it is
		// shown.
		Button pbutton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
		pbutton.setTextColor(ContextCompat.getColor(context, R.color.welmevio_green));
		return alert;
	}

	public static void showCredentialsDialog(final Context context, final OtafuCredentialsCallback callback) {
		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View credView = li.inflate(R.layout.otafu_cred, null);
		// Overriding onBackPressed without calling super keeps the dialog open on back and leaves
		// the reaction to the callback.
		AlertDialog credDialog = new AlertDialog(context) {

			@Override
			public void onBackPressed() {
				callback.onBackKeyPressed();
			}
		};
		credDialog.setView(credView);
		// Initializing views
		final EditText username = (EditText) credView.findViewById(R.id.edUsername);
		final EditText password = (EditText) credView.findViewById(R.id.edPwd);
		credDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Passes the raw field text, which may be empty.
				callback.onCredentialsObtained(username.getText().toString(), password.getText().toString());
			}
		});

		credDialog.setMessage(context.getString(R.string.credDialogMsg));
		credDialog.show();
	}

	/**
	 * On OK, calls backToHomeScreen when exitApp is true and otherwise finishes the activity.
	 */
	public static void showFailureDialog(final AppCompatActivity activity, String message, final boolean exitApp) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
		dialog.setMessage(message);
		dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (exitApp) {
					backToHomeScreen(activity);
				} else {
					activity.finish();
				}
			}
		});
		AlertDialog dialogBox = dialog.show();
		Button pbutton = dialogBox.getButton(DialogInterface.BUTTON_POSITIVE);
		pbutton.setTextColor(ContextCompat.getColor(activity, R.color.welmevio_green));
	}

	public static void backToHomeScreen(Context context) {
	}

	/**
	 * OK finishes currentActivity, so each alert shown here also ends that screen.
	 */
	public static void showAlertDialog(final AppCompatActivity currentActivity, String strTitleMessage, String strStatusMessage) {
		android.support.v7.app.AlertDialog.Builder alertDialog = new AlertDialog.Builder(currentActivity);
		alertDialog.setTitle(strTitleMessage);
		alertDialog.setMessage(strStatusMessage);
		alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				currentActivity.finish();
			}
		});
		AlertDialog alert = alertDialog.show();
		Button pbutton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
		pbutton.setTextColor(ContextCompat.getColor(currentActivity, R.color.welmevio_green));
	}

	public static String extractMessage(String response) throws Exception {
		// HTML contains the message in the following div:
		// <div id="fwupmsg">Ready.</div>

		String versionStartKeyWord = "<div id=\"fwupmsg\">";
		String versionEndKeyWord = "</div>";

		// Takes the text between the opening div and the next closing div, e.g. <div
		// id="fwupmsg">Ready.</div> gives "Ready.".
		int startIndex = response.indexOf(versionStartKeyWord);
		int endIndex = response.indexOf(versionEndKeyWord, startIndex);
		String message = response.substring(startIndex + versionStartKeyWord.length(), endIndex);

		return message;

	}

}
