/*
 * Shows one transient overlay dialog at a time on the current activity: a progress spinner, a
 * cross or check that closes after 2 seconds, or a message that closes after 3. Each show method
 * first compares isShowing with a "Kind:text" key and returns if that same overlay is already up.
 * Otherwise it records the activity, calls hide() to cancel any pending auto-close and dismiss the
 * old dialog, then builds a fresh AppCompatDialog through buildDlg. The delayed runnable also
 * calls hide(), so mDlg and isShowing are reset in one place. Exceptions are caught and routed to
 * the local Log class rather than propagated.
 */
package fr.welmevio.solemwf;

import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialog;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class InfoManager {
    private boolean                mTransmit;
    private boolean                mKeepScreenOn = false;
    private AppCompatDialog mDlg;
    /**
     * Identity of the visible overlay as kind plus text, e.g. "Check:Saved", or "none" when
     * nothing is shown. Only an exact match suppresses a repeated call.
     */
    private String                 isShowing = "none";
    private AppCompatActivity mActivity = null;
    /**
     * new Handler() binds to the looper of the constructing thread. App creates this object in
     * onCreate on the main thread, so hideRunnable runs there.
     */
    private Handler                hideHandler = new Handler();
    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    // si l'activité est changée dans l'application
    public void setActivity(AppCompatActivity act) {
        mActivity = act;
    }

    // initialise les paramètres spécifiques
    private void buildDlg() {
        // With no activity set, no dialog is built and mDlg keeps its previous value.
        try {
            if (mActivity != null) {

                mDlg = new AppCompatDialog(mActivity, R.style.Theme_AppCompat_Translucent);

                // recupere la fenêtre / et la prépare
                Window wnd = mDlg.getWindow();
                wnd.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                wnd.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

                // suppression de la gestion par défaut du retour arrière
                mDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // Returning true for every key stops the dialog from handling keys itself.
                        // Only the release of Back is forwarded to the activity's onBackPressed,
                        // so navigation still works while the overlay stays until hide().
                        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                            mActivity.onBackPressed();
                        }
                        return true;
                    }
                });
            }
        } catch (Exception ex) {
            Log.e("buildDlg", ex.toString());
        }
    }

    // ferme le dialogue affiché
    public void hide() {
        // arrête le décompte s'il y a un décompte
        hideHandler.removeCallbacks(hideRunnable);

        try {
            if (mDlg != null) {

                // Reverses the setKeepScreenOn(true) done by the show methods.
                if (mActivity != null && mKeepScreenOn) {
                    View       parent = mActivity.findViewById(android.R.id.content);
                    if (parent != null)
                        parent.setKeepScreenOn(false);
                }

                // arrête l'animation de transmission s'il y a lieu
                if (mTransmit) {
                    ImageView iv = (ImageView) mDlg.findViewById(R.id.transmitView);
                    AnimationDrawable frameAnimation = (AnimationDrawable) iv.getBackground();
                    frameAnimation.stop();
                }

                // After dismissal mDlg is nulled, so the next show method sees null and builds a
                // new dialog.
                mDlg.hide();
                mDlg.dismiss();


                mDlg = null;
                isShowing = "none";
            }
        } catch(Exception ex) {
            Log.e("hide", ex.toString());
        }
    }

    // utility qui active l'écran + lance la progress bar + met le texte
    public void showProgress(AppCompatActivity act, String str) {

        // Repeating the same text while it is shown returns here without restarting anything.
        if (isShowing.equals("Progress:" + str))
            return;

        try {
            mActivity = act;
            hide();
            if (mDlg == null) {

                buildDlg();

                if (mActivity != null) {
                    View parent = mActivity.findViewById(android.R.id.content);
                    parent.setKeepScreenOn(true);
                    mKeepScreenOn = true;

                    mTransmit = false;
                    mDlg.setContentView(R.layout.progress_large_dialog);
                    LinearLayout bkg = (LinearLayout) mDlg.findViewById(R.id.background);
                    // An alpha of 178 out of 255 leaves the background about 70% opaque; the cross
                    // and check layouts use the same value.
                    bkg.getBackground().setAlpha(178);

                    TextView tv = (TextView) mDlg.findViewById(R.id.messageTextView);
                    tv.setText(str);

                    mDlg.show();
                    isShowing = "Progress:" + str;
                }
            }
        } catch (Exception ex) {
            Log.e("showProgress", ex.toString());
        }
    }

    /**
     * Uses the connecting string resource as the message.
     */
    public void showProgress(AppCompatActivity act)
    {
        showProgress(act, act.getString(R.string.connecting));
    }

    // utilise pour l'affichage d'un croix pendant 2 secondes
    public void showPopupCross(AppCompatActivity act, String str) {

        if (isShowing.equals("Cross:" + str)) {
            return;
        }

        try {
            mActivity = act;
            hide();
            if (mDlg == null) {
                buildDlg();

                if (mActivity != null) {
                    View parent = mActivity.findViewById(android.R.id.content);
                    parent.setKeepScreenOn(true);
                    mKeepScreenOn = true;

                    mTransmit = false;
                    mDlg.setContentView(R.layout.layout_popup_cross);
                    LinearLayout bkg = (LinearLayout) mDlg.findViewById(R.id.background);
                    bkg.getBackground().setAlpha(178);

                    TextView tv = (TextView) mDlg.findViewById(R.id.messageTextView);
                    tv.setText(str);

                    mDlg.show();
                    // The 2000 ms timer posted next calls hide(). Showing anything else sooner
                    // cancels it, because every show method calls hide() first.
                    isShowing = "Cross:" + str;

                    // lance le décompte pour fermer la croix
                    hideHandler.postDelayed(hideRunnable, 2000);
                }
            }
        } catch (Exception ex) {
            Log.e("showProgress", ex.toString());
        }
    }

    // utilise pour l'affichage d'une coche pendant 2 secondes
    public void showPopupCheck(AppCompatActivity act, String str) {

        if (isShowing.equals("Check:" + str)){
            return;
        }

        try {
            mActivity = act;
            hide();
            if (mDlg == null) {
                buildDlg();

                if (mActivity != null) {
                    View parent = mActivity.findViewById(android.R.id.content);
                    parent.setKeepScreenOn(true);
                    mKeepScreenOn = true;

                    mTransmit = false;
                    mDlg.setContentView(R.layout.layout_popup_check);
                    LinearLayout bkg = (LinearLayout) mDlg.findViewById(R.id.background);
                    bkg.getBackground().setAlpha(178);

                    // An empty string removes the text view from layout, so only the check mark
                    // shows.
                    if (str.isEmpty()) {
                        ((TextView) mDlg.findViewById(R.id.messageTextView)).setVisibility(View.GONE);
                    } else {
                        ((TextView) mDlg.findViewById(R.id.messageTextView)).setText(str);
                    }

                    mDlg.show();
                    isShowing = "Check:"+str;

                    // lance le décompte pour fermer la coche
                    hideHandler.postDelayed(hideRunnable, 2000);
                }
            }
        } catch (Exception ex) {
            Log.e("showProgress", ex.toString());
        }
    }

    public void showMessage(AppCompatActivity act, String message) {
        if(isShowing.equals("Message:" + message)){
            return;
        }

        try {
            mActivity = act;

            hide();

            // There is no keep-screen-on here. With setCancelable(false) and the 3000 ms timer,
            // the message closes only through hide().
            if(mDlg == null) {
                buildDlg();

                mTransmit = false;
                mDlg.setContentView(R.layout.message_dialog);

                TextView tv = (TextView)mDlg.findViewById(R.id.messageView);
                tv.setText(message);
                mDlg.show();
                isShowing = "Message:"+message;

                mDlg.setCancelable(false);

                hideHandler.postDelayed(hideRunnable, 3000);
            }
        } catch (Exception ex) {
            Log.e("showMessage", ex.toString());
        }
    }


    /**
     * Resolves the string resource, then delegates. Deduplication works on the resolved text, so
     * an id and its literal text count as the same message.
     */
    public void showMessage(AppCompatActivity act, int strId) {
        try {
            mActivity = act;
            String message = mActivity.getString(strId);

            showMessage(act, message);
        }
        catch(Exception ex) {
            Log.e("showMessage", ex.toString());
        }
    }
}
