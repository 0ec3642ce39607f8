/*
 * Keeps one shared holder that shows a non-cancelable session-expired alert with a single OK
 * button. show builds a new dialog only when none is visible, so repeated calls produce a single
 * alert. OK only dismisses it, and there is no hide method here.
 */
package fr.welmevio.solemwf.custom_views;

import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.widget.Button;

import fr.welmevio.solemwf.R;

public class SessionExpiredDialog {

    private AlertDialog dialog;
    private Activity mContext;

    private static SessionExpiredDialog instance;

    public static SessionExpiredDialog getInstance() {
        if (instance == null)
            instance = new SessionExpiredDialog();
        return instance;
    }

    public void show(Activity context) {
        if (dialog == null || !dialog.isShowing()) {
            mContext = context;
            AlertDialog.Builder adb = new AlertDialog.Builder(mContext);
            adb.setTitle(R.string.sessionExpiredTitle);
            adb.setMessage(R.string.sessionExpiredText);
            adb.setPositiveButton(android.R.string.ok, null);
            adb.setCancelable(false);

            dialog = adb.show();
            Button pbutton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            // Done after show because AlertDialog buttons exist only once the dialog has been
            // created.
            pbutton.setTextColor(ContextCompat.getColor(mContext, R.color.welmevio_green));
        }
    }
}
