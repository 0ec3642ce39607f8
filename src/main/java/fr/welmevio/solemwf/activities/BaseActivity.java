/*
 * Shared base for the app's screens: it holds input filters that limit the characters and UTF-8
 * byte length of password, SSID, key and name fields, ties each screen's lifecycle to the App
 * object's info manager and BLE manager, and shows dialogs for BLE timeouts, access point changes,
 * abandoned edits and firmware updates. Firmware updates go through BleDfuActivity, started for a
 * result with request code 4641 after the product is handed over through App.setOrgProduct. Status
 * icon helpers pick RSSI, battery and alert drawables from a Product. The IJC methods send module
 * and program data as Volley requests queued on App, each gated on product.isIJCCompatible() and a
 * non-empty stored token, and report back through optional success and error Runnables. onCreate
 * must run before anything else here, since it sets mApp and mThisActivity, which every helper
 * reads.
 */
package fr.welmevio.solemwf.activities;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import fr.welmevio.solemwf.App;
import fr.welmevio.solemwf.DataManager;
import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.SoundPlayer;
import fr.welmevio.solemwf.VersionManager;
import fr.welmevio.solemwf.com.BLDFU;
import fr.welmevio.solemwf.com.MessageEvent;
import fr.welmevio.solemwf.com.WebConstants;
import fr.welmevio.solemwf.com.WebRequest;
import fr.welmevio.wfblbases.IrrigationProgram;
import fr.welmevio.wfblbases.RelayLine;
import fr.welmevio.wfblbases.WFBLUtils;
import fr.welmevio.wfblshared.Product;
import fr.welmevio.wfblshared.blwfproducts.BLIP;
import fr.welmevio.wfblshared.blwfproducts.BLIS;
import fr.welmevio.wfblshared.blwfproducts.BLNR;
import fr.welmevio.wfblshared.blwfproducts.BLOL;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses inherit the filters and helpers and override the empty hooks
 * onUpdateModuleProgramming and bleTimeoutStop, and the two timeout dialogs, to plug in their own
 * behaviour.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Request code that onActivityResult matches to handle a picked firmware file; 4641 is the
     * other code it handles, for the return from BleDfuActivity.
     */
    private static final int SELECT_FILE_REQ = 1;

    /**
     * Set to this in onCreate, so anonymous listeners and web request factories can reach the
     * activity without a qualified this.
     */
    public BaseActivity mThisActivity;
    /**
     * Static, so every screen shares one reference; each onCreate assigns it again from
     * getApplication(), which yields the same Application object for the whole process.
     */
    public static App mApp;
    /**
     * Byte limit used by mNameInputFilter. It starts at 0, so a subclass must set it before
     * attaching that filter, or every non-empty name is rejected.
     */
    public int mMaxLenghtInputFilter;
    /**
     * Holds whichever dialog was shown last by the timeout helpers. onCreate fills it with an
     * empty dialog, so the dismiss calls in onPause and onPauseWithoutDisconnect always have an
     * object to work on.
     */
    protected AlertDialog mContinueCancelAlertDialog;
    /**
     * Static and assigned again in each onCreate from the LOCATION_SERVICE system service.
     */
    public static LocationManager mLocationManager;
    private boolean mNewInternetSetting = false;
    /**
     * Only changes the text of the access point warning in checkSsidSame, where it appends the
     * return-to-home sentence; onCreate resets it to false.
     */
    protected boolean mSwitch2RootActivityWhenAPChanges;
    /**
     * True between onResume and onPause or onPauseWithoutDisconnect, letting code tell whether
     * this screen is in the foreground.
     */
    public boolean isResumed = false;
    protected SoundPlayer mSoundPlayer;

    /**
     * Set to true when BleDfuActivity returns RESULT_OK for request 4641; nothing in this class
     * sets it back to false.
     */
    protected boolean fromDFU = false;

    // mot de passe : 63 octets UTF-8 max
    protected InputFilter mPwdInputFilter = new InputFilter() {
        // Android InputFilter contract: returning "" drops the proposed insertion and returning
        // null keeps it unchanged.
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Rejects the whole insertion when the UTF-8 byte count of the inserted text plus the
            // field text outside the replaced range would exceed 63. Counting bytes rather than chars means a 2-byte
            // character such as 'é' uses two of the 63. The end > start test lets deletions
            // through, since they arrive with an empty source.
            if (end > start && utf8Length(source.subSequence(start, end).toString()) + utf8Length(dest.toString()) - utf8Length(dest.subSequence(dstart, dend).toString()) > 63) {
                // Example with the 63-byte limit: a field holding 62 ASCII bytes accepts one more
                // ASCII letter (63) but rejects 'é' (64).
                return "";
            }
            return null;
        }
    };

    // SSID : caracteres interdits refuses, 32 octets UTF-8 max
    protected InputFilter mSsidInputFilter = new InputFilter() {
        // Same byte arithmetic as the password filter, with a 32-byte limit, plus a character
        // blacklist that is checked first.
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // The blacklist holds backslash, slash, colon, asterisk, question mark, double quote,
            // both angle brackets, pipe and ampersand.
            String invalidChars = new String("\\/:*?\"<>|&");
            // A single forbidden character anywhere in the inserted range cancels the whole
            // insertion, so pasted text containing one of them is dropped entirely rather than
            // cleaned.
            for (int i = start; i < end; i++) {
                if (invalidChars.indexOf(source.charAt(i)) >= 0) {
                    return "";
                }
            }
            // Example: a field holding 30 bytes accepts a typed 'é' (2 bytes, 32 in total) but
            // then rejects an extra 'a', which would reach 33. As in the password filter, end >
            // start lets deletions through.
            if (end > start && utf8Length(source.subSequence(start, end).toString()) + utf8Length(dest.toString()) - utf8Length(dest.subSequence(dstart, dend).toString()) > 32) {
                return "";
            }
            return null;
        }
    };

    // cle : 7 caracteres max, la saisie est tronquee
    protected InputFilter mKeyInputFilter = new InputFilter() {
        // Limits the key to 7 characters, counted as Java chars rather than UTF-8 bytes. Instead
        // of rejecting an over-long insertion, it keeps only as much of the source as fits.
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            String strSource = source.toString();
            String strDest = dest.toString();
            // Rebuilds the text the field would hold after the edit: dest before the replaced
            // range, then the inserted slice, then dest after the range.
            String result = strDest.substring(0, dstart);
            result = result + strSource.substring(start, end);
            result = result + strDest.substring(dend, strDest.length());
            // Example: the field holds "abcde" and "xyz" is pasted at the end with start 0, so the
            // result "abcdexyz" has 8 chars, one too many, and the filter returns "xy".
            if (result.length() > 7) {
                return strSource.substring(0, strSource.length() - (result.length() - 7));
            }
            // The result fits in 7 chars, so the edit goes in unchanged.
            return null;
        }
    };

    // nom : sans '&', '<', '>' et limite a mMaxLenghtInputFilter octets UTF-8
    public InputFilter mNameInputFilter = new InputFilter() {
        // Rejects any insertion containing '&', '<' or '>' and any edit whose full resulting text
        // would be longer than mMaxLenghtInputFilter UTF-8 bytes.
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            String strSource = source.toString();
            // contains() tests the whole source, not only the start..end slice that is being
            // inserted.
            if (strSource.contains("&") || strSource.contains("<") || strSource.contains(">")) {
                return "";
            }
            String strDest = dest.toString();
            // The resulting text is assembled as in mKeyInputFilter. Because the whole result is
            // measured and there is no end > start guard, deletions pass through the same length
            // test.
            String result = strDest.substring(0, dstart);
            result = result + strSource.substring(start, end);
            result = result + strDest.substring(dend, strDest.length());
            // Bytes are counted, so with a limit of 10 a field can hold ten ASCII letters but only
            // five 'é'.
            int totalLength = utf8Length(result);
            if (totalLength > mMaxLenghtInputFilter) {
                return "";
            }
            return null;
        }
    };

    /**
     * Sets the shared references that every other method reads. Subclasses must call
     * super.onCreate before using mApp, mSoundPlayer or the dialogs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mThisActivity = this;
        mApp = (App)getApplication();
        mSoundPlayer = mApp.getSoundPlayer();
        mSwitch2RootActivityWhenAPChanges = false;
        // Points the App's info manager at this screen; onPause later hides it through the same
        // mApp.mInfoManager.
        mApp.mInfoManager.setActivity(this);
        // An empty placeholder dialog, created so that onPause can call dismiss before any timeout
        // dialog has been shown.
        mContinueCancelAlertDialog = new AlertDialog.Builder(this).create();
        mLocationManager = (LocationManager)mThisActivity.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * The default back handling runs first. The reverse slide animation is then applied to every
     * screen except SplashActivity.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Compares class names, so only SplashActivity itself is excluded and any subclass of it
        // still gets the animation.
        if (!mThisActivity.getClass().getName().equals(SplashActivity.class.getName())) {
            overridePendingTransition(R.anim.reverse_out, R.anim.reverse_in);
        }
    }

    // pour evenements EventBus
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        // Only events of type "updateModule" are handled; their message and option fields are
        // passed on as the product id and the BLE download result. Delivery is on the main thread
        // because of ThreadMode.MAIN.
        if (event.type.equals("updateModule")) {
            onUpdateModuleProgramming(event.message, event.option);
        }
    }

    /**
     * Empty hook that screens reacting to module programming updates override.
     */
    protected void onUpdateModuleProgramming(String strProductId, boolean isBleDownloadOK) {

    }

    @Override
    protected void onResume() {
        super.onResume();
        isResumed = true;
    }

    /**
     * Order matters: the info manager is hidden and the BLE manager stopped before the timeout
     * dialog is dismissed and super.onPause runs, so no progress UI or BLE link outlives the
     * paused screen.
     */
    @Override
    protected void onPause() {
        isResumed = false;
        mApp.mInfoManager.hide();
        mApp.stopBleManager();
        mContinueCancelAlertDialog.dismiss();
        super.onPause();
    }

    /*
    Comme onPause, mais sans arreter le BleManager
    */
    protected void onPauseWithoutDisconnect() {
        // The same steps as onPause except that mApp.stopBleManager() is not called, so the BLE
        // manager keeps running.
        isResumed = false;
        mApp.mInfoManager.hide();
        mContinueCancelAlertDialog.dismiss();
        super.onPause();
    }

    // verification que le point d'acces de la tablette est bien le meme qu'attendu
    protected boolean checkSsidSame() {
        // Returns false and shows an OK-only warning when the access point the device is connected
        // to differs from the stored one. It returns true when they match or when getPresentSsid()
        // is empty, in which case nothing is compared.
        String msg;
        boolean ret = true;
        boolean go2Root = mSwitch2RootActivityWhenAPChanges;
        String apName = mApp.getPresentSsid();
        if (apName.length() > 0) {
            // Example: present SSID "Home" and stored SSID "Garden" give false plus a dialog
            // naming "Home"; present "" gives true with no dialog.
            if (!apName.equals(mApp.getStoredSsid())) {
                ret = false;
                AlertDialog.Builder adb = new AlertDialog.Builder(mThisActivity);
                String line = String.format(getString(R.string.etesconnecte),apName);
                // go2Root only extends the message with the return-to-home sentence; this method
                // does not navigate anywhere itself.
                if (go2Root) {
                    msg = String.format( "%s%s",line, getString(R.string.retouraccueil));
                } else {
                    msg = line;
                }
                adb.setMessage(msg);
                adb.setTitle(getString(R.string.autrepointacces));
                adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                // getButton only returns the buttons once the dialog has been shown, which is why
                // the text is recoloured after show().
                AlertDialog alertDialog = adb.show();
                Button pbutton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                pbutton.setTextColor(ContextCompat.getColor(mThisActivity, R.color.welmevio_green));
            }
        }
        return ret;
    }

    // arret de la saisie
    protected void giveupChanges() {
        // Asks whether to drop the edits: Yes finishes the activity, No only closes the dialog, so
        // the screen stays open with its edits intact.
        final AlertDialog.Builder adb = new AlertDialog.Builder(mThisActivity);
        adb.setMessage(R.string.renoncermodifs);
        adb.setNegativeButton(R.string.non,new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        adb.setPositiveButton(R.string.oui, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        });
        AlertDialog alert = adb.show();
        Button nbutton = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
        nbutton.setTextColor(ContextCompat.getColor(mThisActivity, R.color.welmevio_green));
        Button pbutton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
        pbutton.setTextColor(ContextCompat.getColor(mThisActivity, R.color.welmevio_green));
    }

    /**
     * Counts the bytes of the UTF-8 encoding, so "abc" gives 3 and "é" gives 2; the input filters
     * compare these counts with their limits.
     */
    protected int utf8Length(String s) {
        byte[] bytes = { 0 };
        try {
            bytes = s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            bytes[0] = 0;
        }
        return bytes.length;
    }

    /**
     * Converts pixels to dp by dividing by the display density and truncating. Example: 1920 px at
     * density 3.0 gives 640 dp, and 1000 px at 3.0 gives 333.
     */
    protected int dpScreenHeight() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        return (int)(dm.heightPixels / dm.density);
    }

    protected int dpScreenWidth() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        return (int)(dm.widthPixels / dm.density);
    }

    protected int pxScreenHeight() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        return dm.heightPixels;
    }

    protected int pxScreenWidth() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        return dm.widthPixels;
    }

    //
    // Activation/Desactivation View
    //
    public void enableView(View v, boolean enable) {

        // Disabling dims the background to alpha 255*38/100, which is 96 after integer division,
        // and enabling restores it to 255.
        v.setEnabled(enable);
        Drawable d = v.getBackground();
        if (d != null) {
            d.setAlpha(enable ? 255 : (255*38/100));
        }
        String n = v.getClass().getName();
        // The class name must match exactly one of the four listed types, so other Button
        // subclasses keep their text colour and only get the background alpha.
        if (n.equals("android.widget.Button") || n.equals("android.widget.RadioButton") || n.equals("android.support.v7.widget.AppCompatButton") || n.equals("android.support.v7.widget.AppCompatRadioButton")) {
            Button b = (Button ) v;
            ColorStateList csl = b.getTextColors();
            // withAlpha applies the same alpha to every state colour in the text colour list.
            b.setTextColor(csl.withAlpha(enable ? 255 : (255*38/100)));
        }
    }

    /*
    Dans le cas où le téléchargement d'un module n'a pas marché sur un smartphone, provoque un dialogue demandant de rapprocher la télécommande et de réessayer
    A surcharger pour l'activité qui le nécessite
     */
    protected void showMsgBleTimeout1() {
        // The default shown when a module download times out: Cancel calls bleTimeoutStop and
        // Continue calls bleTimeoutContinue. It cannot be cancelled, so one of the two buttons
        // must be pressed.
        if (mApp.mInfoManager != null) {
            mApp.mInfoManager.hide();
        }
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.connexionimpossible);
        String strDefault = String.format("%s %s",getString(R.string.horsdeportee),getString(R.string.appuyercontinuer));
        alert.setMessage(strDefault);
        alert.setNegativeButton(R.string.annuler,new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                bleTimeoutStop();
            }
        });
        alert.setPositiveButton(R.string.continuer,new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                bleTimeoutContinue();
            }
        });
        alert.setCancelable(false);
        // Kept in mContinueCancelAlertDialog so that onPause dismisses it if the screen goes away
        // while it is showing.
        mContinueCancelAlertDialog = alert.show();
        Button nbutton = mContinueCancelAlertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        nbutton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
        Button pbutton = mContinueCancelAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        pbutton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
    }

    /*
    Dans le cas où le téléchargement d'un module n'a pas marché, un seul bouton "ok" qui arrête
    A surcharger pour l'activité qui le nécessite
     */
    protected void showMsgBleTimeout2() {
        // Same title as showMsgBleTimeout1 but with a single OK button, which calls
        // bleTimeoutStop; no retry is offered.
        if (mApp.mInfoManager != null) {
            mApp.mInfoManager.hide();
        }
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.connexionimpossible);
        alert.setMessage(R.string.horsdeportee);
        alert.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                bleTimeoutStop();
            }
        });
        alert.setCancelable(false);
        mContinueCancelAlertDialog = alert.show();
        Button pbutton = mContinueCancelAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        pbutton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
    }

    /*
    Réponse si l'utilisateur a répondu au timeout de réception du msg pour continuer
     */
    public void bleTimeoutContinue() {
        // Shows the progress indicator again and asks the BLE manager to start its second timeout.
        mApp.mInfoManager.showProgress(this);
        mApp.getBleManager().startSecondTimeout();
    }

    /*
    Réponse si l'utilisateur a répondu au timeout pour ne pas réessayer
    A surcharger pour l'activité qui le nécessite
    */
    public void bleTimeoutStop() {
    }

    /*
    Verificaton si alerte d'une mise à jour, si besoin de mise à jour sans alerte ou s'il faut attaquer le téléchargement.
    Lancer l'activité BleDfuActivity si l'utilisateur l'accepte
    Dans le cas où la fonction renvoie retourne false, il faudra effectuer le checking suivant, par exemple tel ou tel mot de passe
    Dans le cas où la fonction retoune true, on est certain que le module sera éventuellement mis à jour en bluetooth et quelque soit la réponse de l'utilisateur (appuyer sur le bouton ou pas).
     */
    public boolean isBleUpdateAvailable(final Product product, Runnable onLater) {
        // Returns true once it has scheduled BleDfuActivity or shown an update dialog, and false
        // when nothing was shown, which lets the caller carry on with its next check.
        boolean showDialog = false;

        // A DFU file already stored for this product's type and address takes priority: the update
        // starts with no dialog.
        if (DataManager.isDfuFileExist(product.mMD.getType(),product.mMD.getAddress())) {
            showDialog = true;
            // Posting to a Handler delays the activity start until after this method has returned
            // its result to the caller.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    launchBleDfuActivity(product);
                }
            });
        } else if (VersionManager.mustAskForUpdate(this, product, mApp.getPackageName())) {
            boolean updateAvailable = VersionManager.isBleUpdateAvailable(this, product, mApp.getPackageName());
            if (updateAvailable) {
                AlertDialog.Builder adb;
                AlertDialog alert;
                Button pbutton, nbutton;
                showDialog = true;
                adb = new AlertDialog.Builder(this);
                adb.setTitle(product.mGD.getName());
                // For an optional update, the versions from BLDFU.donneVersions are stored as the
                // last version asked for and the product is saved before the dialog appears. The
                // Later button then posts onLater, if given.
                if (!VersionManager.isUpdateObligatory(this, product)) {
                    product.mCD.setLastVersionAskedForUpdate(BLDFU.donneVersions(this, product.mMD.getType(), mApp.getPackageName()));
                    DataManager.saveProduct(product);
                    adb.setMessage(String.format("%s \n %s", getString(R.string.miseajourtitre), getString(R.string.miseajourtext)));
                    adb.setNegativeButton(R.string.plustard, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            if (onLater != null) {
                                new Handler().post(onLater);
                            }
                        }
                    });
                } else {
                    // A mandatory update gets no Later button, so its dialog offers only the
                    // update choice.
                    adb.setMessage(String.format("%s. \n %s", getString(R.string.majrequisetitre), getString(R.string.majrequisetext)));
                }
                // Accepting the update also posts the launch, so the dialog is dismissed before
                // BleDfuActivity starts.
                adb.setPositiveButton(R.string.miseajour, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                launchBleDfuActivity(product);
                            }
                        });
                    }
                });
                // Not cancelable, so pressing back cannot close the dialog without a choice being
                // made.
                adb.setCancelable(false);
                alert = adb.show();
                // Centers the message text, which is built from two strings joined by a line
                // break.
                TextView textView = (TextView) alert.findViewById(android.R.id.message);
                textView.setGravity(Gravity.CENTER);
                // Null for a mandatory update, since no negative button was set; hence the null
                // check here but none for the positive button.
                nbutton = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
                if (nbutton != null) {
                    nbutton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
                }
                pbutton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                pbutton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
            }
        }
        return showDialog;
    }

    /*
    Suites au choix de l'utilisateur, pour lancer l'activité de mise à jour en bluetooth
     */
    public void launchBleDfuActivity(final Product product) {
        // BleDfuActivity gets the product through App.setOrgProduct rather than through the
        // Intent, so the product must be stored before the activity starts.
        mApp.setOrgProduct(product);
        final Intent intent = new Intent(this, BleDfuActivity.class);
        // Code 4641 is matched in onActivityResult to set fromDFU.
        startActivityForResult(intent, 4641);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    // MAJ a partir d'un fichier BIN, ou retour de BleDfuActivity
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK results are handled; a cancelled or failed result leaves all state as it
        // was.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case SELECT_FILE_REQ:
                    Uri uri = data.getData();
                    if (uri.getScheme().equals("file")) {
                        String path = uri.getPath();
                        File file = new File(path);
                        // Tests the last three characters of the file name, ignoring case:
                        // "fw.bin" and "FW.BIN" both match, "fw.hex" does not.
                        boolean isBinFile = file.getName().substring(file.getName().length()-3, file.getName().length()).equalsIgnoreCase("BIN");
                        if (isBinFile) {
                            final Intent intent3 = new Intent(this, BleDfuActivity.class);
                            // The file path goes to BleDfuActivity as the "Path" extra, under the
                            // same request code 4641 as a normal update.
                            intent3.putExtra("Path", path);
                            startActivityForResult(intent3, 4641);
                        }
                    }
                    break;
                case 4641:
                    fromDFU = true;
                    break;
                default:break;
            }
        }
    }

    /*
    Suites au choix de l'utilisateur, pour lancer l'activité de mise à jour en bluetooth
    Cette version reconstitue un pseudo produit vite fait
     */
    protected void launchBleDfuActivity(String name, String macAdr, int type, BluetoothDevice device) {
        // Builds a minimal product from the scan data so that the single-argument
        // launchBleDfuActivity can be reused: type 82 gives BLNR, 226 gives BLIP, 34 gives BLIS
        // and any other value gives BLOL.
        Product product;
        if (type == 82) {
            product = new BLNR();
        } else if (type == 226) {
            product = new BLIP();
        } else if (type == 34) {
            product = new BLIS();
        } else {
            product = new BLOL();
        }
        // Only the name, MAC address and BluetoothDevice are filled in; every other field keeps
        // the value set by the product class's constructor.
        product.mGD.setName(name);
        product.mMD.setAddress(macAdr);
        product.mCD.setBluetoothDevice(device);
        launchBleDfuActivity(product);
    }
    //
    // Image RSSI
    //
    protected void updateRssiImage(Product product, ImageView rssiImageView) {
        int rssi;
        int rId;
        // An offline product is shown as level 0 whatever RSSI it last reported.
        if (product.mCD.isOnline()) {
            rssi = product.mGD.getRssi();
        } else {
            rssi = 0;
        }
        // Picks the drawable by name, for example RSSI 3 gives "rssi3". getIdentifier returns 0
        // when no drawable has that name.
        String drawableName = String.format("rssi%d", rssi);
        rId = getResources().getIdentifier(drawableName, "drawable", getPackageName());
        rssiImageView.setImageResource(rId);
        // mutate() gives this view its own drawable state, so changes made to it do not spread to
        // other views loaded from the same resource.
        rssiImageView.getDrawable().mutate();
        // The icon is shown for Bluetooth product types and for types 242 and 250. INVISIBLE
        // rather than GONE keeps the layout slot, so neighbouring views do not move.
        if (Product.isBluetooth(product.mMD.getType()) || (product.mMD.getType() == 242) || (product.mMD.getType() == 250)) {
            rssiImageView.setVisibility(View.VISIBLE);
        } else {
            rssiImageView.setVisibility(View.INVISIBLE);
        }
    }
    //
    // Image Batterie
    //
    protected void updateBatteryImage(Product product, ImageView batteryImageView) {

        boolean animated = false;
        int rId;

        if (product.mCD.isOnline()) {
            // An online product at battery level 0 with its battery alarm set gets the animated
            // alert. Any other online level maps to a drawable name such as "battery2", and
            // offline products use "battery0".
            if (product.mGD.getBatterie() == 0 && product.mGD.getAlarmePile()) {
                batteryImageView.setVisibility(View.GONE);
                rId = R.drawable.batteryalert_animation;
                animated = true;
            } else {
                String drawableName = String.format("battery%d", product.mGD.getBatterie());
                rId = getResources().getIdentifier(drawableName, "drawable", getPackageName());
            }
        } else {
            rId = getResources().getIdentifier("battery0", "drawable", getPackageName());
        }
        // Set as the background rather than the image, since the alert animation is started
        // through getBackground() just below.
        batteryImageView.setBackgroundResource(rId);
        if (animated) {
            ((AnimationDrawable) batteryImageView.getBackground()).start();
        }
        // Visibility is settled here from the product type, overriding the GONE set for the alarm
        // case, so only battery types show the icon.
        if (WFBLUtils.isBattery(product.mMD.getType())) {
            batteryImageView.setVisibility(View.VISIBLE);
        } else {
            batteryImageView.setVisibility(View.INVISIBLE);
        }
    }
    //
    // Image time alert: soit l'icone indiquant une perte d'heure du module soit l'icone indiquant une alerte "capteur-vanne"
    //
    protected void updateValveSensorTimeAlert(Product product, ImageView alerteImageView) {

        if (product.mCD.isOnline()) {
            // Hiding first means the getVisibility test on the next line is always true, so the
            // time alarm always wins over the sensor alert when both are set.
            alerteImageView.setVisibility(View.INVISIBLE);

            if (alerteImageView.getVisibility() == View.INVISIBLE && product.mGD.getAlarmeHeure()) {
                alerteImageView.setBackgroundResource(R.drawable.timealert_animation);
                alerteImageView.setVisibility(View.VISIBLE);
                ((AnimationDrawable) alerteImageView.getBackground()).start();
            } else if (product.mISD != null && product.mISD.getSensorAlert()) {
                alerteImageView.setBackgroundResource(R.drawable.sensoralert_animation);
                alerteImageView.setVisibility(View.VISIBLE);
                ((AnimationDrawable) alerteImageView.getBackground()).start();
            }

        } else {
            alerteImageView.setVisibility(View.INVISIBLE);
        }

    }
    //
    // MAJ Version avec verif DFU
    //
    protected void showMsgUpdate(Product product) {
        // Shows a dialog only when VersionManager reports an update. The current software version
        // is stored as the last one asked for, and the product is saved only when that value
        // actually changes.
        AlertDialog alert;
        Button pbutton;
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        if (VersionManager.isUpdateAvailable(this, product, mApp.getPackageName())) {
            adb.setTitle(R.string.majdispo);
            if (!product.mCD.getLastVersionAskedForUpdate().equals(product.mMD.getVSoftString())) {
                product.mCD.setLastVersionAskedForUpdate(product.mMD.getVSoftString());
                DataManager.saveProduct(product);
            }
            adb.setMessage(getString(R.string.utilisationadistance) + " " + getString(R.string.effetuermaj));
            adb.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                }
            });
            adb.setCancelable(false);
            alert = adb.show();
            pbutton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
            pbutton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
        }
    }
    //
    // IJC API
    //
    public void updateIJCModule(Product product) {
        // Convenience overload with no callbacks.
        updateIJCModule(product, null, null);
    }

    /**
     * Stamps updatedAt locally, then, for IJC-compatible products with a stored token, sends
     * request 22 with the module converted by DataManager.convertProductToIJCModule. The updated
     * product is not saved here.
     */
    public void updateIJCModule(final Product product, final Runnable successRunnable, final Runnable errorRunnable) {
        if (product != null) {
            product.mGD.setUpdatedAt(WFBLUtils.getTimeRepresentation());
            if (product.isIJCCompatible()) {
                // The token is read from the SharedPreferences file named by mApp.getKey(). An
                // empty token means nothing is sent and neither callback runs.
                if (!getSharedPreferences(mApp.getKey(), Context.MODE_PRIVATE).getString("token", "").isEmpty()) {
                    WebRequest request = WebConstants.createWebRequest(mThisActivity, 22,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    // A reply carrying an "err" key counts as a failure even
                                    // though the HTTP call succeeded.
                                    if (response.opt("err") != null) {
                                        if(errorRunnable != null) errorRunnable.run(); else return;
                                    } else {
                                        try {
                                            JSONObject json = new JSONObject(response.toString());
                                            // The server's "realyUpdatedAt" replaces the local
                                            // timestamp; if the key is missing, the timestamp
                                            // becomes an empty string.
                                            String updatedAtIJC = json.optString("realyUpdatedAt", "");
                                            product.mGD.setUpdatedAt(updatedAtIJC);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        if(successRunnable != null) successRunnable.run();
                                        return;
                                    }
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError eror) {
                                    if(errorRunnable != null) errorRunnable.run(); else return;
                                }
                            }
                    );

                    // Headers
                    HashMap<String, String> headers = new HashMap<String, String>();
                    // The raw token is sent as the Authorization header value, with no prefix
                    // added.
                    headers.put("Authorization", getSharedPreferences(mApp.getKey(), Context.MODE_PRIVATE).getString("token", ""));
                    request.addHeaders(headers);

                    // Params
                    JSONObject params = new JSONObject();
                    try {
                        JSONObject moduleIJCJson = DataManager.convertProductToIJCModule(product);
                        params.put("module", moduleIJCJson);
                    } catch (JSONException e) {}
                    request.addParams(params);

                    // Start
                    mApp.addToRequestQueue(request);

                } // Else pas connecté
            } // Else pas compatible IJC
        } // Else pas trouvé
    }

    public void updateIJCPrograms(Product product) {
        updateIJCPrograms(product, null, null);
    }

    /**
     * Sends the product's programs with request 27. Types 66 and 67 send their relay lines from
     * mRD; every other type sends irrigation programs from mID. The server's reply is then written
     * back into the local programs by position.
     */
    public void updateIJCPrograms(final Product product, final Runnable successRunnable, final Runnable errorRunnable) {
        if (product != null) {
            int type = product.mMD.getType();
            JSONArray programsJsonArray = new JSONArray();
            // Modules relais
            if (type == 66 || type == 67) {
                // A relay product without mRD calls errorRunnable at once and sends nothing.
                if (product.mRD != null) {
                    for (int indice = 0; indice < product.mRD.mLines.length; indice++) {
                        RelayLine line = product.mRD.mLines[indice];
                        // Lines with an empty id are skipped. An empty resulting array calls
                        // errorRunnable instead of sending a request.
                        if (!line.getId().isEmpty()) {
                            JSONObject programJson = new JSONObject();
                            line.jsonIJCEncode(programJson);
                            programsJsonArray.put(programJson);
                        }
                    }
                    // The local programming timestamp is set before the request, so it changes
                    // even when nothing is sent.
                    product.mGD.setProgrammingUpdatedAt(WFBLUtils.getTimeRepresentation());
                    if (product.isIJCCompatible()) {
                        if (!getSharedPreferences(mApp.getKey(), Context.MODE_PRIVATE).getString("token", "").isEmpty()) {
                            if (programsJsonArray.length() > 0) {
                                WebRequest request = WebConstants.createWebRequest(mThisActivity, 27,
                                        new Response.Listener<JSONObject>() {
                                            @Override
                                            public void onResponse(JSONObject response) {
                                                if (response.opt("err") != null) {
                                                    if(errorRunnable != null) errorRunnable.run(); else return;
                                                } else {
                                                    try {
                                                        JSONObject json = new JSONObject(response.toString());
                                                        // A missing "updatedPrograms" array throws into the
                                                        // catch below; the stack trace is printed and
                                                        // successRunnable still runs.
                                                        JSONArray updatedProgramsArray = json.getJSONArray("updatedPrograms");
                                                        for (int indice = 0; indice < product.mRD.mLines.length; indice++) {
                                                            RelayLine lineLocal = product.mRD.mLines[indice];
                                                            RelayLine line;
                                                            if (indice < updatedProgramsArray.length()) {
                                                                JSONObject programJson = updatedProgramsArray.optJSONObject(indice);
                                                                if (programJson != null) {
                                                                    line = new RelayLine();
                                                                    line.jsonIJCDecode(programJson);
                                                                    // copyFieldsTo fills the existing local line, and
                                                                    // the server id is then copied over as well, so
                                                                    // later calls see a non-empty id and include the
                                                                    // line.
                                                                    line.copyFieldsTo(lineLocal);
                                                                    lineLocal.setId(line.getId());
                                                                }
                                                            } else {
                                                                // reset
                                                                lineLocal.doReset();
                                                            }
                                                        }
                                                        // On positionne la date à la reponse du serveur
                                                        if (!json.optString("programmingUpdatedAt", "").isEmpty()) {
                                                            product.mGD.setProgrammingUpdatedAt(json.optString("programmingUpdatedAt", ""));
                                                        }
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                    if(successRunnable != null) successRunnable.run();
                                                    return;
                                                }
                                            }
                                        },
                                        new Response.ErrorListener() {
                                            @Override
                                            public void onErrorResponse(VolleyError eror) {
                                                if(errorRunnable != null) errorRunnable.run(); else return;
                                            }
                                        }
                                );

                                // Headers
                                HashMap<String, String> headers = new HashMap<String, String>();
                                headers.put("Authorization", getSharedPreferences(mApp.getKey(), Context.MODE_PRIVATE).getString("token", ""));
                                request.addHeaders(headers);

                                // Params
                                JSONObject params = new JSONObject();
                                try {
                                    params.put("programs", programsJsonArray);
                                    params.put("module", product.mMD.getIdIJC());
                                } catch (JSONException e) {
                                }
                                request.addParams(params);

                                // Start
                                mApp.addToRequestQueue(request);

                            } else {
                                if(errorRunnable != null) errorRunnable.run();
                                return;
                            }
                        }
                    } // else pas compatible
                } else {
                    if(errorRunnable != null) errorRunnable.run();
                    return;
                }
            } else {
                // Programmes irrigation
                if(product.mID == null) {
                    if(errorRunnable != null) errorRunnable.run();
                    return;
                } else {
                    // Only the first numberOfSettedWateringPrograms() programs are considered.
                    // Each one is sent when it has an id, or in every case when mProgrammationType
                    // is 1.
                    for (int indice = 0; indice < product.mID.numberOfSettedWateringPrograms(); indice++) {
                        IrrigationProgram program = product.mID.mPrograms[indice];
                        if (!program.getId().isEmpty() || product.mID.mProgrammationType == 1) {
                            JSONObject programJson = program.jsonIJCEncode();
                            programsJsonArray.put(programJson);
                        }
                    }
                    product.mGD.setProgrammingUpdatedAt(WFBLUtils.getTimeRepresentation());
                    if (product.isIJCCompatible()) {
                        if (!getSharedPreferences(mApp.getKey(), Context.MODE_PRIVATE).getString("token", "").isEmpty()) {
                            if (programsJsonArray.length() > 0) {
                                WebRequest request = WebConstants.createWebRequest(mThisActivity, 27,
                                        new Response.Listener<JSONObject>() {
                                            @Override
                                            public void onResponse(JSONObject response) {
                                                if (response.opt("err") != null) {
                                                    if(errorRunnable != null) errorRunnable.run(); else return;
                                                } else {
                                                    try {
                                                        JSONObject json = new JSONObject(response.toString());
                                                        JSONArray updatedProgramsArray = json.getJSONArray("updatedPrograms");
                                                        // The reply is applied over all mPrograms, not only
                                                        // the sent ones, so every slot past the returned
                                                        // count is cleared with resetAll().
                                                        for (int indice = 0; indice < product.mID.mPrograms.length; indice++) {
                                                            IrrigationProgram programLocal = product.mID.mPrograms[indice];
                                                            IrrigationProgram program;
                                                            if (indice < updatedProgramsArray.length()) {
                                                                JSONObject programJson = updatedProgramsArray.optJSONObject(indice);
                                                                if (programJson != null) {
                                                                    program = new IrrigationProgram();
                                                                    program.jsonIJCDecode(programJson);
                                                                    program.copyFieldsToProgram(programLocal);
                                                                    programLocal.setId(program.getId());
                                                                }
                                                            } else {
                                                                // reset
                                                                programLocal.resetAll();
                                                            }
                                                        }
                                                        // On positionne la date à la reponse du serveur
                                                        if (!json.optString("programmingUpdatedAt", "").isEmpty()) {
                                                            product.mGD.setProgrammingUpdatedAt(json.optString("programmingUpdatedAt", ""));
                                                        }
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                    if(successRunnable != null) successRunnable.run();
                                                    return;
                                                }
                                            }
                                        },
                                        new Response.ErrorListener() {
                                            @Override
                                            public void onErrorResponse(VolleyError eror) {
                                                if(errorRunnable != null) errorRunnable.run(); else return;
                                            }
                                        }
                                );

                                // Headers
                                HashMap<String, String> headers = new HashMap<String, String>();
                                headers.put("Authorization", getSharedPreferences(mApp.getKey(), Context.MODE_PRIVATE).getString("token", ""));
                                request.addHeaders(headers);

                                // Params
                                JSONObject params = new JSONObject();
                                try {
                                    params.put("programs", programsJsonArray);
                                    params.put("module", product.mMD.getIdIJC());
                                    // Unlike the relay request, this one also carries
                                    // mProgrammationType.
                                    params.put("programmationType", product.mID.mProgrammationType);
                                } catch (JSONException e) {
                                }
                                request.addParams(params);

                                // Start
                                mApp.addToRequestQueue(request);
                            }  else {
                                if(errorRunnable != null) errorRunnable.run();
                                return;
                            }
                        }
                    } // else pas compatible
                }
            }
        } // Else pas trouvé
    }

    public void updateIJCRssiAndBattery(Product product) {
        updateIJCRssiAndBattery(product, null, null);
    }

    /**
     * Sends only the IJC id, RSSI and battery level as the module object, using the same request
     * code 22 as updateIJCModule. The reply content is not read beyond the "err" check.
     */
    public void updateIJCRssiAndBattery(final Product product, final Runnable successRunnable, final Runnable errorRunnable) {
        if (product != null) {
            if (product.isIJCCompatible()) {
                if (!getSharedPreferences(mApp.getKey(), Context.MODE_PRIVATE).getString("token", "").isEmpty()) {
                    WebRequest request = WebConstants.createWebRequest(mThisActivity, 22,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    if (response.opt("err") != null) {
                                        if(errorRunnable != null) errorRunnable.run(); else return;
                                    } else {
                                        if(successRunnable != null) successRunnable.run();
                                        return;
                                    }
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError eror) {
                                    if(errorRunnable != null) errorRunnable.run(); else return;
                                }
                            }
                    );

                    // Headers
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("Authorization", getSharedPreferences(mApp.getKey(), Context.MODE_PRIVATE).getString("token", ""));
                    request.addHeaders(headers);

                    // Params
                    JSONObject params = new JSONObject();
                    try {
                        JSONObject infos = new JSONObject();
                        infos.put("id", product.mMD.getIdIJC());
                        infos.put("rssi", product.mGD.getRssi());
                        infos.put("battery", product.mGD.getBatterie());
                        params.put("module", infos);
                    } catch (JSONException e) {}
                    request.addParams(params);

                    // Start
                    mApp.addToRequestQueue(request);

                } // Else pas connecté
            } // Else pas compatible IJC
        } // Else pas trouvé
    }

    public void updateIJCLocation(Product product) {
        updateIJCLocation(product, null, null);
    }

    /**
     * Like updateIJCRssiAndBattery, but the module object carries the location label, latitude and
     * longitude.
     */
    public void updateIJCLocation(final Product product, final Runnable successRunnable, final Runnable errorRunnable) {
        if (product != null) {
            if (product.isIJCCompatible()) {
                if (!getSharedPreferences(mApp.getKey(), Context.MODE_PRIVATE).getString("token", "").isEmpty()) {
                    WebRequest request = WebConstants.createWebRequest(mThisActivity, 22,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    if (response.opt("err") != null) {
                                        if(errorRunnable != null) errorRunnable.run(); else return;
                                    } else {
                                        if(successRunnable != null) successRunnable.run();
                                        return;
                                    }
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError eror) {
                                    if(errorRunnable != null) errorRunnable.run(); else return;
                                }
                            }
                    );

                    // Headers
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("Authorization", getSharedPreferences(mApp.getKey(), Context.MODE_PRIVATE).getString("token", ""));
                    request.addHeaders(headers);

                    // Params
                    JSONObject params = new JSONObject();
                    try {
                        JSONObject infos = new JSONObject();
                        infos.put("id", product.mMD.getIdIJC());
                        infos.put("address", product.mGD.getLocationLabel());
                        infos.put("latitude", product.mGD.getLatitude());
                        infos.put("longitude", product.mGD.getLongitude());
                        params.put("module", infos);
                    } catch (JSONException e) {}
                    request.addParams(params);

                    // Start
                    mApp.addToRequestQueue(request);

                } // Else pas connecté
            } // Else pas compatible IJC
        } // Else pas trouvé

    }

    public void IJCReportModuleDatasSent(Product product) {
        IJCReportModuleDatasSent(product, null, null);
    }

    /**
     * Marks the module data as sent. The local time is stamped and saved first; the module is then
     * fetched with request 28 and, when the server copy matches, acknowledged with request 30.
     */
    public void IJCReportModuleDatasSent(final Product product, final Runnable successRunnable, final Runnable errorRunnable) {
        if (product != null) {
            String newTime = WFBLUtils.getTimeRepresentation();
            product.mGD.setSentAt(newTime);
            DataManager.saveProduct(product);
            // The copy held by App gets the same timestamp, but only when its serial number
            // matches this product's; the copy itself is not saved here.
            if (mApp.getCpyProduct() != null) {
                if (mApp.getCpyProduct().mMD.getSN().equals(product.mMD.getSN())) {
                    mApp.getCpyProduct().mGD.setSentAt(newTime);
                }
            }
            if (product.isIJCCompatible()) {
                if (!getSharedPreferences(mApp.getKey(), Context.MODE_PRIVATE).getString("token", "").isEmpty()) {
                    WebRequest request = WebConstants.createWebRequest(mThisActivity, 28,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    if (response.opt("err") != null) {
                                        if(errorRunnable != null) errorRunnable.run(); else return;
                                    } else {
                                        boolean isDifferent = false;
                                        // A missing "name" reads as "", so a product with a
                                        // non-empty local name counts as different.
                                        String name = response.optString("name");
                                        if (!name.equals(product.mGD.getName())) {
                                            isDifferent = true;
                                        }
                                        JSONArray namesStations = response.optJSONArray("stationsName");
                                        if (namesStations != null) {
                                            // Station names are compared by index, only when mID
                                            // exists and only for indexes that fall inside
                                            // mStations; extra names from the server are ignored.
                                            for (int i = 0; i < namesStations.length(); ++i) {
                                                if (product.mID != null) {
                                                    if (i < product.mID.mStations.length) {
                                                        name = namesStations.optString(i);
                                                        if (!name.equals(product.mID.mStations[i].getName())) {
                                                            isDifferent = true;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        // Request 30 is only sent when the name and every compared
                                        // station name match; any difference calls errorRunnable.
                                        if (!isDifferent) {
                                           WebRequest request = WebConstants.createWebRequest(mThisActivity, 30,
                                                   new Response.Listener<JSONObject>() {
                                                       @Override
                                                       public void onResponse(JSONObject response) {
                                                           if (response.opt("err") != null) {
                                                               if(errorRunnable != null) errorRunnable.run(); else return;
                                                           } else {
                                                               // A la reception, on positionne le dateTime et le just created
                                                               product.mGD.setSentAt(response.optString("sentAt"));
                                                               product.mGD.setJustCreated(false);
                                                               DataManager.saveProduct(product);

                                                               if (mApp.getCpyProduct() != null) {
                                                                   if (mApp.getCpyProduct().mMD.getSN().equals(product.mMD.getSN())) {
                                                                       mApp.getCpyProduct().mGD.setSentAt(response.optString("sentAt"));
                                                                   }
                                                               }

                                                               if(successRunnable != null) successRunnable.run();
                                                               return;
                                                           }
                                                       }
                                                   },
                                                   new Response.ErrorListener() {
                                                       @Override
                                                       public void onErrorResponse(VolleyError eror) {
                                                           if(errorRunnable != null) errorRunnable.run(); else return;
                                                       }
                                                   }
                                           );

                                           // Headers
                                           HashMap<String, String> headers = new HashMap<String, String>();
                                           headers.put("Authorization", getSharedPreferences(mApp.getKey(), Context.MODE_PRIVATE).getString("token", ""));
                                           request.addHeaders(headers);

                                           // Params
                                           JSONObject params = new JSONObject();
                                           try {
                                               params.put("module", product.mMD.getIdIJC());
                                           } catch (JSONException e) {}
                                           request.addParams(params);

                                           // Start
                                           mApp.addToRequestQueue(request);
                                        } else {
                                            if(errorRunnable != null) errorRunnable.run();
                                            return;
                                        }
                                    }
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError eror) {
                                    if(errorRunnable != null) errorRunnable.run(); else return;
                                }
                            }
                    );

                    // Headers
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("Authorization", getSharedPreferences(mApp.getKey(), Context.MODE_PRIVATE).getString("token", ""));
                    request.addHeaders(headers);

                    // Params
                    JSONObject params = new JSONObject();
                    try {
                        // The fetch identifies the module under the "module" key.
                        params.put("module", product.mMD.getIdIJC());
                    } catch (JSONException e) {}
                    request.addParams(params);

                    // Start
                    mApp.addToRequestQueue(request);

                } // Else pas connecté
            } // Else pas compatible IJC
        } // Else pas trouvé
    }

    public void IJCReportProgramsDatasSent(Product product) {
        IJCReportProgramsDatasSent(product, null, null);
    }

    /**
     * Marks the programming as sent. The local time is stamped, copied to the matching App copy
     * and saved; the server's programs are then fetched with request 14, compared with the local
     * ones, and acknowledged with request 31 only when they all match.
     */
    public void IJCReportProgramsDatasSent(final Product product, final Runnable successRunnable, final Runnable errorRunnable) {

        if (product != null) {
            String newTime = WFBLUtils.getTimeRepresentation();
            product.mGD.setProgrammingSentAt(newTime);
            if (mApp.getCpyProduct() != null) {
                if (mApp.getCpyProduct().mMD.getSN().equals(product.mMD.getSN())) {
                    mApp.getCpyProduct().mGD.setProgrammingSentAt(newTime);
                }
            }
            DataManager.saveProduct(product);
            if (product.isIJCCompatible()) {
                if (!getSharedPreferences(mApp.getKey(), Context.MODE_PRIVATE).getString("token", "").isEmpty()) {
                    WebRequest request = WebConstants.createWebRequest(mThisActivity, 14,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    if (response.opt("err") != null) {
                                        if(errorRunnable != null) errorRunnable.run(); else return;
                                    } else {
                                        boolean isDifferent = false;
                                        JSONArray jsonArray = response.optJSONArray("programs");
                                        // A reply without a "programs" array skips the comparison
                                        // entirely, so isDifferent stays false and the
                                        // acknowledgement is sent.
                                        if (jsonArray != null) {
                                            int maxProgramsForProduct;
                                            // modules relais : 4 lignes, sinon 12 programmes
                                            if ((product.mMD.getType() == 66) || (product.mMD.getType() == 67)) {
                                                maxProgramsForProduct = 4;
                                            } else {
                                                maxProgramsForProduct = 12;
                                            }
                                            for (int i = 0; i < jsonArray.length(); ++i) {
                                                // Entries past the product's capacity are ignored:
                                                // with a relay product and 6 returned entries, only
                                                // indexes 0 to 3 are compared.
                                                if (i < maxProgramsForProduct) {
                                                    JSONObject jsonObject = jsonArray.optJSONObject(i);
                                                    if (jsonObject != null) {
                                                        JSONObject programCharacteristics = jsonObject.optJSONObject("programCharacteristics");
                                                        if (programCharacteristics != null) {
                                                            int programType = programCharacteristics.optInt("programType");
                                                            // With mID set, only type 0 or 2 stop processing
                                                            // here. With mRD set, every type except 2 stops. The
                                                            // method then returns with neither request 31 nor
                                                            // any callback.
                                                            if ((programType == 0) || ((product.mID != null) && (programType == 2)) || ((product.mRD != null) && (programType != 2))) {
                                                                return;
                                                            }
                                                            IrrigationProgram program;
                                                            RelayLine line;
                                                            switch (programType) {
                                                                case 1:
                                                                    program = new IrrigationProgram();
                                                                    program.jsonIJCDecode(jsonObject);
                                                                    // Compared with the local program in the same slot,
                                                                    // so the server's list order must match the local
                                                                    // array order.
                                                                    if (product.mID.mPrograms[i].isDifferent(program)) {
                                                                        isDifferent = true;
                                                                    }
                                                                    break;
                                                                case 2:
                                                                    line = new RelayLine();
                                                                    line.jsonIJCDecode(jsonObject);
                                                                    if (product.mRD.mLines[i].isDifferent(line)) {
                                                                        isDifferent = true;
                                                                    }
                                                                    break;
                                                                default:
                                                                    break;
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                            // Les programs sont fini mais que ce n'est pas le cas dans le produit local
                                            for (int i = jsonArray.length(); i < maxProgramsForProduct; i++) {
                                                if ((product.mMD.getType() == 66) || (product.mMD.getType() == 67)) {
                                                    if (!product.mRD.mLines[i].isReset()) {
                                                        isDifferent = true;
                                                    }
                                                } else {
                                                    if (!product.mID.mPrograms[i].isReset()) {
                                                        isDifferent = true;
                                                    }
                                                }
                                            }
                                        }
                                        // When isDifferent is true no acknowledgement is sent:
                                        // errorRunnable is called on this path.
                                        if (!isDifferent) {
                                            WebRequest request = WebConstants.createWebRequest(mThisActivity, 31,
                                                    new Response.Listener<JSONObject>() {
                                                        @Override
                                                        public void onResponse(JSONObject response) {
                                                            if (response.opt("err") != null) {
                                                                if(errorRunnable != null) errorRunnable.run(); else return;
                                                            } else {
                                                                // A la reception, on positionne le dateTime et le just created
                                                                if (!response.optString("programmingSentAt", "").isEmpty()) {
                                                                    product.mGD.setProgrammingSentAt(response.optString("programmingSentAt", ""));
                                                                    if (product.mID != null) {
                                                                        product.mID.setJustCreated(false);
                                                                    } else if (product.mRD != null) {
                                                                        product.mRD.setJustCreated(false);
                                                                    }

                                                                    if (mApp.getCpyProduct() != null) {
                                                                        if (mApp.getCpyProduct().mMD.getSN().equals(product.mMD.getSN())) {
                                                                            mApp.getCpyProduct().mGD.setProgrammingSentAt(response.optString("programmingSentAt", ""));
                                                                            if (mApp.getCpyProduct().mID != null) {
                                                                                mApp.getCpyProduct().mID.setJustCreated(false);
                                                                            } else if (mApp.getCpyProduct().mRD != null) {
                                                                                mApp.getCpyProduct().mRD.setJustCreated(false);
                                                                            }
                                                                        }
                                                                    }

                                                                    DataManager.saveProduct(product);
                                                                }
                                                                if(successRunnable != null) successRunnable.run();
                                                                return;
                                                            }
                                                        }
                                                    },
                                                    new Response.ErrorListener() {
                                                        @Override
                                                        public void onErrorResponse(VolleyError eror) {
                                                            if(errorRunnable != null) errorRunnable.run(); else return;
                                                        }
                                                    }
                                            );

                                            // Headers
                                            HashMap<String, String> headers = new HashMap<String, String>();
                                            headers.put("Authorization", getSharedPreferences(mApp.getKey(), Context.MODE_PRIVATE).getString("token", ""));
                                            request.addHeaders(headers);

                                            // Params
                                            JSONObject params = new JSONObject();
                                            // Only non-empty ids are sent. mID is checked first,
                                            // so mRD is used only when mID is null.
                                            JSONArray programIDs = new JSONArray();
                                            if (product.mID != null) {
                                                for (int index=0;index<product.mID.mPrograms.length;index++) {
                                                    if (!product.mID.mPrograms[index].getId().isEmpty()) {
                                                        programIDs.put(product.mID.mPrograms[index].getId());
                                                    }
                                                }
                                            } else if (product.mRD != null) {
                                                for (int index=0;index<product.mRD.mLines.length;index++) {
                                                    if (!product.mRD.mLines[index].getId().isEmpty()) {
                                                        programIDs.put(product.mRD.mLines[index].getId());
                                                    }
                                                }
                                            }
                                            try {
                                                params.put("programs", programIDs);
                                                params.put("module", product.mMD.getIdIJC());
                                            } catch (JSONException e) {}
                                            request.addParams(params);

                                            // Start
                                            mApp.addToRequestQueue(request);

                                        } else {
                                            if(errorRunnable != null) errorRunnable.run();
                                            return;
                                        }
                                    }
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError eror) {
                                    if(errorRunnable != null) errorRunnable.run(); else return;
                                }
                            }
                    );

                    // Headers
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("Authorization", getSharedPreferences(mApp.getKey(), Context.MODE_PRIVATE).getString("token", ""));
                    request.addHeaders(headers);

                    // Params
                    JSONObject params = new JSONObject();
                    try {
                        // This fetch identifies the module under "id", whereas the acknowledgement
                        // and the other requests use "module".
                        params.put("id", product.mMD.getIdIJC());
                    } catch (JSONException e) {}
                    request.addParams(params);

                    // Start
                    mApp.addToRequestQueue(request);

                } // Else pas connecté
            } // Else pas compatible IJC
        } // Else pas trouvé
    }

}
