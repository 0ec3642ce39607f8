/*
 * Keeps one shared holder that shows a non-cancelable alert inflated from a custom
 * title-and-message layout and filled from fixed string resources. show builds a new dialog only
 * when none is visible, so repeated calls never stack alerts. hide dismisses the current dialog if
 * it is showing.
 */
package fr.welmevio.solemwf.custom_views;

import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import fr.welmevio.solemwf.R;

public class ModuleUpdateDialog {

    private AlertDialog dialog;
    private Activity mContext;

    private static ModuleUpdateDialog instance;

    /**
     * Created lazily on the first call; later calls return the same object and its current dialog.
     */
    public static ModuleUpdateDialog getInstance() {
        if (instance == null)
            instance = new ModuleUpdateDialog();
        return instance;
    }

    public void show(Activity context) {
        if (dialog == null || !dialog.isShowing()) {
            // Replaced on each new showing, so it refers to the activity passed to the latest call
            // that actually built a dialog.
            mContext = context;
            AlertDialog.Builder adb = new AlertDialog.Builder(mContext);

            LayoutInflater inflater = mContext.getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.custom_title_message_popup, null);

            TextView titleTextView = (TextView) dialogView.findViewById(R.id.titleTextView);
            TextView messageTextView = (TextView) dialogView.findViewById(R.id.messageTextView);

            titleTextView.setText(R.string.newProgramForDeviceAvailableTitle);
            messageTextView.setText(R.string.newProgramForDeviceAvailableText);

            adb.setView(dialogView);
            // A null listener means OK only dismisses the dialog; no callback runs.
            adb.setPositiveButton(android.R.string.ok, null);
            // With cancel disabled, back or outside taps do not close it; only OK or hide does.
            adb.setCancelable(false);

            // Builder.show creates and shows the dialog in one step; getButton returns the button
            // only after that, so the colour is set afterwards.
            dialog = adb.show();
            Button pbutton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            pbutton.setTextColor(ContextCompat.getColor(mContext, R.color.welmevio_green));
        }
    }

    public void hide() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
