/*
 * Keeps one lazily created instance and at most one visible dialog: show builds a non-cancelable
 * alert with one OK button only when no dialog is showing, then colours that button green.
 */
package fr.welmevio.solemwf.custom_views;

import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.widget.Button;

import fr.welmevio.solemwf.R;

/**
 * Singleton like SessionExpiredDialog, told when the cloud rejects this application version; at
 * most one is visible at a time.
 */
public class DeprecatedDialog {

    private AlertDialog dialog;
    private Activity mContext;

    private static DeprecatedDialog instance;

    public static DeprecatedDialog getInstance() {
        if (instance == null)
            instance = new DeprecatedDialog();
        return instance;
    }

    public void show(Activity context) {
        // A call while the dialog is still up does nothing, so repeated rejections do not stack
        // dialogs.
        if (dialog == null || !dialog.isShowing()) {
            mContext = context;
            AlertDialog.Builder adb = new AlertDialog.Builder(mContext);
            adb.setTitle(R.string.deprecatedTitle);
            adb.setMessage(R.string.deprecatedText);
            adb.setPositiveButton(android.R.string.ok, null);
            // Back and outside taps cannot close it; only OK, whose null listener just dismisses.
            adb.setCancelable(false);

            // The positive button exists only once the dialog is shown, hence the recolour after
            // show().
            dialog = adb.show();
            Button pbutton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            pbutton.setTextColor(ContextCompat.getColor(mContext, R.color.welmevio_green));
        }
    }
}
