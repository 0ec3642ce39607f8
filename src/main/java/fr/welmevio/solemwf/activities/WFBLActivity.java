/*
 * Base activity for a screen tied to one connected product. It shows the product name in a header
 * and fades in a status line, and it stops its status-detection and status-text runnables when
 * paused. It is registered with EventBus between onStart and onStop. Most of its code syncs the
 * product with a web server through Volley WebRequests that are built by WebConstants, queued on
 * mApp and sent with the "token" string from the shared preferences keyed by mApp.getKey(). Sync
 * work covers the blacklist, module registration, program download, backups and just-created
 * flags. Each sync compares sentAt and updatedAt timestamps from the server, the saved product and
 * an optional "current" copy from DataManager.loadCurrentProduct to decide which side's data wins.
 */
package fr.welmevio.solemwf.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import fr.welmevio.solemwf.DataManager;
import fr.welmevio.solemwf.Log;
import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.Utilitaires;
import fr.welmevio.solemwf.com.WebConstants;
import fr.welmevio.solemwf.com.WebRequest;
import fr.welmevio.solemwf.dialogs.NameDialog;
import fr.welmevio.wfblbases.IrrigationProgram;
import fr.welmevio.wfblbases.RelayLine;
import fr.welmevio.wfblbases.WFBLUtils;
import fr.welmevio.wfblshared.Product;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * mApp, mThisActivity, isResumed, fromDFU and helpers such as updateIJCModule, updateIJCPrograms
 * and the IJCReport methods are not declared here and come from BaseActivity or its ancestors.
 * Several protected methods below have empty bodies, so they do nothing unless a subclass
 * overrides them.
 */
public class WFBLActivity extends BaseActivity {

    /**
     * Phase codes run from 0 to 15 with no gaps and no repeats. They are package-private, so code
     * in the same package can compare a phase value against them.
     */
    static final int PHASE_NONE = 0;
    static final int PHASE_READ = 1;
    static final int PHASE_ID = 2;
    static final int PHASE_STATUS = 3;
    static final int PHASE_CONFIG = 4;
    static final int PHASE_RESET_STATION = 5;
    static final int PHASE_NAME_BL = 6;
    static final int PHASE_KEY = 7;
    static final int PHASE_NAME = 8;
    static final int PHASE_NAME_STATION = 9;
    static final int PHASE_NAME_LIGNE = 10;
    static final int PHASE_ERASE = 11;
    static final int PHASE_MODE = 12;
    static final int PHASE_INFO = 13;
    static final int PHASE_READ_KEY = 14;
    static final int PHASE_ID_V3 = 15;

    /**
     * This is a boxed Boolean, initialised to false so that it never starts out null.
     */
    protected Boolean mbluetoothKeyError = false;

    // Le runnable est arrêté de l'extérieur en quittant l'activité
    protected Handler mStatusDetectHandler, updateStatusStringHandler;
    /**
     * initRunnableStatusDetect creates mStatusDetectRunnable, which only calls
     * fonctionRunnableStatusDetect. onCreate builds updateStatusStringRunnable. onPause removes
     * both from their handlers.
     */
    protected Runnable mStatusDetectRunnable, updateStatusStringRunnable;
    /**
     * mInForeground is set to true in onCreate and onResume, and to false at the start of onPause.
     */
    protected boolean isFirstStatus, mInForeground;
    protected String mOldName, mNewName;

    protected Animation animFadein, animFadeout;

    protected int mKeyCode;

    protected int mAlertDlgTitle;

    /**
     * showRecupDialog stores its dialog here. onPause hides it and sets the field back to null.
     */
    protected AlertDialog mRecupDialog;
    protected boolean mFirstConnect;
    /**
     * showBlackListedPopup sets mInternetChange and mBlacklistOperation to true together, just
     * before it calls ecritParametresInternet.
     */
    protected boolean mInternetChange = false;
    protected boolean mBlacklistOperation = false;

    protected boolean hasBeenRead = false;

    /**
     * initGUID fills mEnteteTextView. mStateTextView is not assigned in this class, and the status
     * runnable skips its animation while that field is null.
     */
    protected TextView mEnteteTextView;
    protected TextView mStateTextView;

    /**
     * Built with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that creates the activity. It reacts only to NameDialog.NAME_OK: it calls
     * trtAvantEcritureNomV4 first, then ecritLeNom.
     */
    protected Handler mNameDialogHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Any other message code is ignored, so nothing is written when the dialog does not
            // report NAME_OK.
            if (msg.what == NameDialog.NAME_OK) {
                trtAvantEcritureNomV4();
                ecritLeNom();
            }
        }
    };

    /**
     * onClickName passes this handler to NameDialog. Unlike mNameDialogHandler, it forwards every
     * message to trtApresEcritureNom without checking msg.what.
     */
    protected Handler mNameDialogHandlerXMLorBL = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            trtApresEcritureNom(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The flag is already true here, before onResume runs.
        mInForeground = true;
        mRecupDialog = null;

        // Both animations are loaded once and reused by every run of updateStatusStringRunnable.
        animFadein = AnimationUtils.loadAnimation(mApp,
                R.anim.fade_in);
        animFadeout = AnimationUtils.loadAnimation(mApp,
                R.anim.fade_out);

        // The handler is bound to the main looper, so the runnable's view work runs on the UI
        // thread even when it is posted from another thread.
        updateStatusStringHandler = new Handler(mApp.getMainLooper());
        updateStatusStringRunnable = new Runnable() {
            @Override
            public void run() {
                // The status string is computed when the run starts, before the fade-out, so the
                // text shown reflects the product state at that moment, not at the end of the
                // animation.
                final String statusString = Utilitaires.ChaineStatut(mApp.getOrgProduct());
                if (mStateTextView != null) {
                    // A listener is attached to animFadeout on every run. When the fade-out ends,
                    // the text is swapped and the fade-in starts, so the user never sees the old
                    // text replaced abruptly.
                    animFadeout.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            mStateTextView.setText(statusString);
                            // The listener is removed before the fade-in starts, so later uses of
                            // the shared animFadeout do not swap the text again.
                            animFadeout.setAnimationListener(null);
                            mStateTextView.startAnimation(animFadein);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    mStateTextView.startAnimation(animFadeout);
                }
            }
        };
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration and unregistration are paired in onStart and onStop, so this activity gets
        // EventBus events only while it is started.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mInForeground = true;
    }

    @Override
    protected void onStop() {
        // The activity unregisters before super.onStop, so no event reaches it after its stop
        // handling begins.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    // Intialisation des controles avec le nom.
    // Si l'utilisateur modifie le nom, s'occuper de l'afficher.
    protected void initGUID() {
        // This call must come after setContentView, because findViewById only finds enteteTextView
        // once the layout has been inflated.
        this.mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);
        // Note: On n'utilise pas ici le nom de mOrgProduct, puisqu'on peut le
        // modifier
        this.mEnteteTextView.setText(this.mApp.getCpyProduct().mGD.getName());
    }

    public void onClickTransmit(View v) {

    }

    /**
     * This must be called before onPause or onClickName. Both call removeCallbacks on
     * mStatusDetectHandler, which stays null until this method creates it. The handler is bound to
     * the looper of the calling thread.
     */
    protected void initRunnableStatusDetect() {
        this.mStatusDetectHandler = new Handler();
        this.mStatusDetectRunnable = new Runnable() {
            @Override
            public void run() {
                fonctionRunnableStatusDetect();
            }
        };
    }

    @Override
    protected void onPause() {
        mInForeground = false;

        // Pending status checks and status-text updates are removed, so neither runs while the
        // activity is paused. Nothing in this class posts them again on resume.
        this.mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);

        updateStatusStringHandler.removeCallbacks(updateStatusStringRunnable);

        // The recovery dialog is hidden and the reference dropped, so a dialog left over from
        // before the pause is not kept.
        if (this.mRecupDialog != null) {
            this.mRecupDialog.hide();
            this.mRecupDialog = null;
        }

        super.onPause();
    }

    public void clickInfo() {
        Intent infoIntent = new Intent(WFBLActivity.this, InfoActivity.class);
        // The result comes back to onActivityResult under request code 4041. The custom transition
        // replaces the default activity animation.
        startActivityForResult(infoIntent, 4041);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    public void onClickName(View v) {
        // Status detection is stopped before the name dialog opens, so a periodic check does not
        // run while the user edits the name. The dialog reports back through
        // mNameDialogHandlerXMLorBL.
        this.mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
        NameDialog dlg = new NameDialog(WFBLActivity.this,
                mNameDialogHandlerXMLorBL);
        dlg.show();
    }

    // Il faut se connecter à Internet, on informe l'utilisateur

    protected void showInternetAlert() {
        // Any info indicator is hidden before the alert appears. The OK button is coloured only
        // after show(), because AlertDialog creates its buttons when it is shown.
        mApp.mInfoManager.hide();
        AlertDialog.Builder adb = new AlertDialog.Builder(mThisActivity);
        adb.setTitle(getString(R.string.accesinternet));
        adb.setMessage(getString(R.string.accountNecessary));
        adb.setPositiveButton(R.string.ok, null);
        Button pbutton = adb.show().getButton(DialogInterface.BUTTON_POSITIVE);
        pbutton.setTextColor(ContextCompat.getColor(mThisActivity, R.color.welmevio_green));
    }

    // Notifie le fait qu'il faut changer le bouton de visibilité
    public void InternetButtonVisibility(boolean visible, Product refProduct) {
    }

    /**
     * The body is empty in this class. mNameDialogHandler calls this method right before
     * ecritLeNom when the dialog returns NAME_OK.
     */
    protected void trtAvantEcritureNomV4() {

    }

    /**
     * The body is empty in this class. It receives every message posted to
     * mNameDialogHandlerXMLorBL.
     */
    protected void trtApresEcritureNom(Message msg) {
    }

    /**
     * The body is empty in this class. mStatusDetectRunnable calls it each time the runnable runs.
     */
    protected void fonctionRunnableStatusDetect() {

    }

    protected void requestRead() {

    }

    protected void ecritLeNom() {

    }

    /**
     * The body is empty in this class. showBlackListedPopup calls it after clearing the product's
     * web settings.
     */
    protected void ecritParametresInternet() {

    }

    protected void checkSnBlacklist(final Runnable toDoAfter) {
        // An empty or missing "token" preference selects the path that fetches a token first.
        if (getSharedPreferences(mApp.getKey(), MODE_PRIVATE).getString("token", "").isEmpty()) {
            // Request type 1 carries Basic credentials and client_credentials parameters. Its
            // response is read for token_type and access_token.
            WebRequest request = WebConstants.createWebRequest(mThisActivity, 1, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response.opt("err") != null) {
                                new Handler().post(toDoAfter);
                            } else {
                                String tokenRecup = ""; // Récupération du token
                                try {
                                    // Example: token_type "Bearer" and access_token "abc" give
                                    // "Bearer abc". If either key is missing, the exception is
                                    // ignored and tokenRecup stays empty, yet request 29 is still
                                    // sent.
                                    tokenRecup = response.getString("token_type") + " " + response.getString("access_token");
                                } catch (JSONException ignored) {
                                }


                                // The token obtained above is used only in this request's header
                                // and is not written to shared preferences here.
                                WebRequest request = WebConstants.createWebRequest(mThisActivity, 29, new Response.Listener<JSONObject>() {
                                    @Override
                                    public void onResponse(JSONObject response) {
                                        if (response.opt("err") != null) {
                                            new Handler().post(toDoAfter);
                                        } else {
                                            DataManager.saveBlacklist(response);
                                            new Handler().post(toDoAfter);

                                        }
                                    }
                                }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        new Handler().post(toDoAfter);

                                    }
                                });

                                HashMap<String, String> headers = new HashMap<String, String>();
                                headers.put("Authorization", tokenRecup);
                                request.addHeaders(headers);
                                mApp.addToRequestQueue(request);
                            }

                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            new Handler().post(toDoAfter);
                        }
                    });

            // These headers belong to the token request. The Authorization value is "Basic "
            // followed by the resource string, encoded as Base64 on a single line with NO_WRAP.
            HashMap<String, String> headers = new HashMap<String, String>();
            try {
                // Basic credentials come from a string resource encoded in UTF-8.
                headers.put("Authorization", "Basic " + Base64.encodeToString(getResources().getString(R.string.codeUtf8_prod).getBytes("UTF-8"), Base64.NO_WRAP));
            } catch (UnsupportedEncodingException ignore) {
            }
            request.addHeaders(headers);

            JSONObject params = new JSONObject();
            try {
                // These are the standard OAuth2 client_credentials grant parameters, with scope
                // "*".
                params.put("grant_type", "client_credentials");
                params.put("scope", "*");
            } catch (JSONException ignore) {
            }
            request.addParams(params);

            mApp.addToRequestQueue(request);
        } else {
            // When a token is stored, only the blacklist request is sent, and the saved token
            // string is used verbatim as the Authorization value.
            WebRequest request = WebConstants.createWebRequest(mThisActivity, 29, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response.opt("err") != null) {
                                new Handler().post(toDoAfter);

                            } else {
                                DataManager.saveBlacklist(response);
                                new Handler().post(toDoAfter);

                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            new Handler().post(toDoAfter);

                        }
                    });

            HashMap<String, String> headers = new HashMap<String, String>();
            headers.put("Authorization", getSharedPreferences(mApp.getKey(), MODE_PRIVATE).getString("token", ""));
            request.addHeaders(headers);

            mApp.addToRequestQueue(request);
        }
    }


    /**
     * The popup cannot be cancelled, so only OK closes it. On OK, the product's web settings are
     * cleared only if its web service flag is 1. Any other value leaves the product untouched.
     */
    protected void showBlackListedPopup() {
        mApp.mInfoManager.hide();
        final AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setCancelable(false);
        adb.setMessage(R.string.deviceBlacklistedText);

        adb.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                if (mApp.getOrgProduct().mGD.getWebSrv() == 1) {
                    mApp.getOrgProduct().mGD.setWebSrv(0);
                    mApp.getOrgProduct().mGD.setWebURL("");
                    mApp.getOrgProduct().mGD.setWebSite("");
                    mApp.getOrgProduct().mGD.setWebGID("00000000000000000000000000000000");
                    // The product is saved before ecritParametresInternet runs, so the stored
                    // product already has the web service turned off.
                    DataManager.saveProduct(mApp.getOrgProduct());
                    mInternetChange = true;
                    mBlacklistOperation = true;
                    ecritParametresInternet();
                }
            }
        });
        // The OK button is coloured after show(), because the button does not exist before the
        // dialog is shown.
        Button nbutton = adb.show().getButton(DialogInterface.BUTTON_POSITIVE);
        nbutton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
    }

    /**
     * Asks the user a yes/no question. The dialog cannot be cancelled, so one of the two buttons
     * must be pressed: "oui" calls initialChoice(true) and "non" calls initialChoice(false). It is
     * kept in mRecupDialog so that onPause can hide it.
     */
    protected void showRecupDialog() {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setMessage(R.string.reprendre);

        adb.setNegativeButton(R.string.non, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                WFBLActivity.this.initialChoice(false);
            }
        });

        adb.setPositiveButton(R.string.oui, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                WFBLActivity.this.initialChoice(true);

            }
        });
        adb.setCancelable(false);

        mRecupDialog = adb.show();
        Button nbutton = mRecupDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        nbutton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));

        Button pbutton = mRecupDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        pbutton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));

    }

    /**
     * The body is empty in this class. Both buttons of showRecupDialog call it with the user's
     * answer.
     */
    protected void initialChoice(boolean b) {
    }

    //Récupération TOPIC DATAS UPDATED

    @Override
    protected void onUpdateModuleProgramming(String moduleId, boolean updated) {
        // The event is acted on only when a product is loaded and its IJC id equals moduleId.
        // Events for other modules are ignored here.
        super.onUpdateModuleProgramming(moduleId, updated);
        if(mApp.getOrgProduct() != null && mApp.getOrgProduct().mMD.getIdIJC().equals(moduleId)) {
            checkModuleUpdateReceived(updated);
        }
    }

    /**
     * This no-argument form always allows the update popup to be shown.
     */
    protected void checkModuleUpdateReceived(){
        checkModuleUpdateReceived(true);
    }

    /**
     * Calls updateUI every time. The popup logic runs only while isResumed is true. The copy is
     * compared with the original product: the name is checked first, then either the misting data
     * or the mID program for type 82 with misting, otherwise the mID program, or the mRD program
     * when the copy has no mID. If the two differ and showPopup is true, the popup is shown. If
     * they are equal, it is hidden. If they differ and showPopup is false, the popup is left as it
     * is.
     */
    protected void checkModuleUpdateReceived(boolean showPopup) {
        updateUI();

        if (isResumed) {
            // Without a last product there is nothing to compare, so the popup is hidden.
            if (mApp.getLastProduct() != null) {
                boolean isDifferent = false;
                if (! mApp.getCpyProduct().mGD.getName().equals(mApp.getOrgProduct().mGD.getName())) {
                    isDifferent = true;
                } else {
                    if(mApp.getCpyProduct().mID != null) {
                        // The type and misting check reads the original product, but the
                        // comparison uses the copy's mMiD against the original's.
                        if(mApp.getOrgProduct().mMD.getType() == 82 && mApp.getOrgProduct().mMiD.isMisting()) {
                            if (mApp.getCpyProduct().mMiD.isDifferent(mApp.getOrgProduct().mMiD)) {
                                isDifferent = true;
                            }
                        } else {
                            if (mApp.getCpyProduct().mID.isProgramDifferent(mApp.getOrgProduct().mID)) {
                                isDifferent = true;
                            }
                        }
                    } else {
                        if (mApp.getCpyProduct().mRD != null) {
                            if(mApp.getCpyProduct().mRD.isProgramDifferent(mApp.getOrgProduct().mRD)){
                                isDifferent = true;
                            }
                        }
                    }
                }
                // Example: with showPopup false and isDifferent true, neither branch runs, so a
                // popup already on screen stays visible.
                if (showPopup && isDifferent) {
                    mApp.showModuleUpdatePopup(mThisActivity);
                } else if (!isDifferent) {
                    mApp.hideModuleUpdatePopup();
                }
            } else {
                mApp.hideModuleUpdatePopup();
            }
            // The push flag is reset only on the resumed path. When the activity is not resumed,
            // the flag keeps its value.
            mApp.pushHasBeenReceived = false;
        }
    }

    /**
     * The DFU check runs before updateUI, so the UI refresh follows any registration that check
     * starts. That registration itself finishes asynchronously.
     */
    protected void initUiAfterRead() {
        //Add module to user after DFU
        checkFromDFU();
        updateUI();
    }

    /**
     * Consumes the fromDFU flag once. The flag is cleared before registering, so a later read does
     * not register again. The module is registered only when it is compatible and has no IJC id
     * yet. The true argument makes getModulePrograms end with checkJustCreatedFlags.
     */
    private void checkFromDFU() {
        if (fromDFU) {
            fromDFU = false;

            if (mApp.getOrgProduct().isIJCCompatible() && mApp.getOrgProduct().mMD.getIdIJC().isEmpty()) {
                addModuleToUser(mApp.getOrgProduct(), true);
            }
        }
    }

    protected void updateUI() {
    }


    //IJC MODULE + PROGRAMS UPDATE

    protected void updateAndReportDataSent() {
        // The two updates start independent asynchronous requests, so they may finish in either
        // order.
        updateAndReportModuleDataSent();
        updateAndReportProgramsDataSent();
    }

    /**
     * After the module update, the second runnable reports the module data as sent. The third
     * runnable, the slot that addBackupToModule uses for its error handler, stamps sentAt locally
     * with the current time and saves the original product.
     */
    protected void updateAndReportModuleDataSent() {
        updateIJCModule(mApp.getOrgProduct(), new Runnable() {
            @Override
            public void run() {
                IJCReportModuleDatasSent(mApp.getOrgProduct());
            }
        }, new Runnable() {
            @Override
            public void run() {
                String newTime = WFBLUtils.getTimeRepresentation();
                mApp.getOrgProduct().mGD.setSentAt(newTime);
                DataManager.saveProduct(mApp.getOrgProduct());
            }
        });
    }

    /**
     * Works like updateAndReportModuleDataSent but for programs: the second runnable reports the
     * programs as sent, and the third stamps programmingSentAt with the current time and saves.
     */
    protected void updateAndReportProgramsDataSent() {
        updateIJCPrograms(mApp.getOrgProduct(), new Runnable() {
            @Override
            public void run() {
                IJCReportProgramsDatasSent(mApp.getOrgProduct());
            }
        }, new Runnable() {
            @Override
            public void run() {
                String newTime = WFBLUtils.getTimeRepresentation();
                mApp.getOrgProduct().mGD.setProgrammingSentAt(newTime);
                // The copy is stamped only when it has the same serial number as the original, so
                // a copy of another product is left alone.
                if (mApp.getCpyProduct() != null && mApp.getCpyProduct().mMD.getSN().equals(mApp.getOrgProduct().mMD.getSN())) {
                    mApp.getCpyProduct().mGD.setProgrammingSentAt(newTime);
                }
                DataManager.saveProduct(mApp.getOrgProduct());
            }
        });
    }

    protected void addBackupToModule(final String name) {
        addBackupToModule(name, null, null);
    }

    /**
     * Pushes the copy to the server before creating a backup. Module data goes first if the name
     * or station names changed, then program data if programming changed, then addBackup. Any
     * failure in the chain runs errorRunnable, if given, and stops the chain. Example: the name
     * changed but programs did not, so updateIJCModule runs and then addBackup.
     */
    protected void addBackupToModule(final String name, final Runnable successRunnable, final Runnable errorRunnable) {
        boolean moduleDataHasChanged = false;
        boolean programsDataHasChanged = false;
        // Station names are compared only when the original has mID. Otherwise only the product
        // name counts as module data.
        if(!mApp.getCpyProduct().mGD.getName().equals(mApp.getOrgProduct().mGD.getName())
                || (mApp.getOrgProduct().mID != null && mApp.getCpyProduct().mID.areStationsNameDifferent(mApp.getOrgProduct().mID))) {
            moduleDataHasChanged = true;
        }

        // mRD is checked whenever the mID test did not flag a change and the original has mRD.
        // This includes the case where mID exists but its programming is equal.
        if (mApp.getOrgProduct().mID != null && mApp.getCpyProduct().mID.isProgrammingDifferent(mApp.getOrgProduct().mID)) {
            programsDataHasChanged = true;
        } else if(mApp.getOrgProduct().mRD != null) {
            if(mApp.getCpyProduct().mRD.isProgramDifferent(mApp.getOrgProduct().mRD)){
                programsDataHasChanged = true;
            }
        }

        if (moduleDataHasChanged) {
            // A final copy is needed so that the anonymous Runnable can capture the flag.
            final boolean finalProgramsDataHasChanged = programsDataHasChanged;
            updateIJCModule(mApp.getCpyProduct(), new Runnable() {
                @Override
                public void run() {
                    if (finalProgramsDataHasChanged) {
                        updateIJCPrograms(mApp.getCpyProduct(), new Runnable() {
                            @Override
                            public void run() {
                                addBackup(name, successRunnable, errorRunnable);
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                if (errorRunnable != null) errorRunnable.run();
                            }
                        });
                    } else {
                        addBackup(name, successRunnable, errorRunnable);
                    }
                }
            }, new Runnable() {
                @Override
                public void run() {
                    if (errorRunnable != null) errorRunnable.run();
                }
            });
        } else if (programsDataHasChanged) {
            updateIJCPrograms(mApp.getCpyProduct(), new Runnable() {
                @Override
                public void run() {
                    addBackup(name, successRunnable, errorRunnable);
                }
            }, new Runnable() {
                @Override
                public void run() {
                    if (errorRunnable != null) errorRunnable.run();
                }
            });
        } else {
            addBackup(name, successRunnable, errorRunnable);
        }
    }

    /**
     * Sends request type 25 with the given name and the module's IJC id. It runs only if a product
     * is loaded, that product is IJC-compatible and a token is stored. Otherwise it returns at
     * once and neither runnable runs. A response containing "err" runs errorRunnable, any other
     * response runs successRunnable, and a network error logs and runs errorRunnable.
     */
    protected void addBackup(String name, final Runnable successRunnable, final Runnable errorRunnable) {
        if (mApp.getOrgProduct() != null && mApp.getOrgProduct().isIJCCompatible() && !getSharedPreferences(mApp.getKey(), MODE_PRIVATE).getString("token", "").isEmpty()) {
            WebRequest request = WebConstants.createWebRequest(mThisActivity, 25, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response.opt("err") != null) {
                                if (errorRunnable != null) errorRunnable.run();
                            } else {
                                if (successRunnable != null) successRunnable.run();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e("addBackupToModuleError", "error");
                            if (errorRunnable != null) errorRunnable.run();
                        }
                    }
            );

            HashMap<String, String> headers = new HashMap<>();
            headers.put("Authorization", getSharedPreferences(mApp.getKey(), MODE_PRIVATE).getString("token", ""));
            request.addHeaders(headers);

            JSONObject body = new JSONObject();
            try {
                // An empty name is left out of the body, so only the module id is sent.
                if (!name.isEmpty()) body.put("name", name);
                body.put("module", mApp.getOrgProduct().mMD.getIdIJC());
            } catch (JSONException e) {
            }
            request.addParams(body);
            mApp.addToRequestQueue(request);
        }
    }


    /**
     * Handles the just-created flags: first the module flag, then the mID programs flag, or the
     * mRD flag when there is no mID. With a last product, the copy is pushed and the flag is
     * cleared and saved only in the success runnable, so a failed update leaves the flag set.
     * Without one, the updateAndReport methods run, and they do not touch the flag.
     */
    protected void checkJustCreatedFlags() {
        if (mApp.getOrgProduct().mGD.isJustCreated()) {
            if (mApp.getLastProduct() != null) {
                updateIJCModule(mApp.getCpyProduct(),
                        new Runnable() {
                            @Override
                            public void run() {
                                mApp.getOrgProduct().mGD.setJustCreated(false);
                                DataManager.saveProduct(mApp.getOrgProduct());
                            }
                        }, null);
            } else {
                updateAndReportModuleDataSent();
            }
        }

        // The mID flag takes priority. The mRD flag is checked only when mID is null or not
        // flagged as just created.
        if (mApp.getOrgProduct().mID != null && mApp.getOrgProduct().mID.isJustCreated()) {
            if (mApp.getLastProduct() != null) {
                updateIJCPrograms(mApp.getCpyProduct(), new Runnable() {
                    @Override
                    public void run() {
                        mApp.getOrgProduct().mID.setJustCreated(false);
                        DataManager.saveProduct(mApp.getOrgProduct());
                    }
                }, null);

            } else {
                updateAndReportProgramsDataSent();
            }
        } else if (mApp.getOrgProduct().mRD != null && mApp.getOrgProduct().mRD.isJustCreated()) {
            if (mApp.getLastProduct() != null) {
                updateIJCPrograms(mApp.getCpyProduct(), new Runnable() {
                    @Override
                    public void run() {
                        mApp.getOrgProduct().mRD.setJustCreated(false);
                        DataManager.saveProduct(mApp.getOrgProduct());
                    }
                }, null);
            } else {
                updateAndReportProgramsDataSent();
            }
        }
    }

    /**
     * Merges a product found through another module's inventory. An unknown product is saved after
     * it takes the IJC id of any stored product with the same type and serial number, and it is
     * registered only when wfmb is IJC-compatible and there is still no id. A known product keeps
     * its own data and gets only new routing fields from wfmb before it is saved.
     */
    protected void TraiteWFIPFromInventory(final Product wfip, final Product wfmb) {
        //Le produit n'existe pas sur le mobile: il doit être ajouté
        Product p = ProduitConnu(wfip, wfmb);
        if (p == null) {
            // Reusing the stored id keeps a product saved earlier linked to its server module, so
            // the check below skips registering it again.
            Product copy = DataManager.loadProduct(wfip.mMD.getType(), wfip.mMD.getSN());
            if (copy != null) {
                wfip.mMD.setIdIJC(copy.mMD.getIdIJC());
            }
            DataManager.saveProduct(wfip);
            // Compatibility is checked on wfmb, not on wfip.
            if (wfmb.isIJCCompatible() && wfip.mMD.getIdIJC().isEmpty())
                addModuleToUser(wfip, false);
        } else { //Le produit existe: mise à jour
            // Only the install SSID, the parent serial and software version, and the connection
            // fields change. The product's other stored data stays as it was.
            p.mGD.setSsidInstall(wfip.mGD.getSsidInstall());
            //Mise à jour groupe atteignable via Module
            p.mGD.setParentSN(wfmb.mMD.getSN());
            p.mGD.setParentMajorVSoft(wfmb.mMD.getMajorVSoft());
            //Nouveau Moyen de Connexion
            p.mCD.setAddress(wfmb.mCD.getAddress());
            p.mCD.setByNet(wfmb.mCD.isByNet());
            p.mCD.setByWebSrv(wfmb.mCD.isByWebSrv());
            p.mCD.setOnline();

            DataManager.saveProduct(p);
            // The id comes from the stored p, so a p already linked is not registered again.
            if (p.mMD.getIdIJC().isEmpty())
                addModuleToUser(p, false);
        }
    }

    /**
     * A linear search over mApp.mProductArray that returns the first product whose serial number
     * and parent serial number both match. A product with the same serial number under a different
     * parent gives null.
     */
    protected Product ProduitConnu(Product toAdd, Product wfmb) {
        Product ret = null;
        for (Product p : mApp.mProductArray) {
            if (p.mMD.getSN().equals(toAdd.mMD.getSN())) {
                if (p.mGD.getParentSN().equals(wfmb.mMD.getSN())) {
                    ret = p;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Registers the product with the server using request type 10, only when a token is stored. On
     * a response without "err", the product and any current copy take the returned id. The
     * location and just-created flag are merged, and module names are reconciled by timestamps:
     * newer server "sent" data overwrites local names, newer server updates fill in non-empty
     * names, and newer local data is pushed. Program download then follows. A network error does
     * nothing.
     */
    protected void addModuleToUser(final Product product, final boolean isFromDFU) {
        if (!getSharedPreferences(mApp.getKey(), MODE_PRIVATE).getString("token", "").isEmpty()) {
            // The current copy is loaded before the request, so both the payload and the later id
            // propagation use the same snapshot.
            final Product lastProduct = DataManager.loadCurrentProduct(product.mMD.getSN());
            WebRequest request = WebConstants.createWebRequest(mThisActivity, 10, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response.opt("err") == null) {
                                try {
                                    // getString throws if "id" is missing. That skips the rest of
                                    // this block, but getModulePrograms still runs after the
                                    // catch.
                                    product.mMD.setIdIJC(response.getString("id"));

                                    Product serverProduct = DataManager.convertIJCModuleToProduct(response);

                                    // The location is copied only when the server has one set.
                                    // Otherwise the local location is kept.
                                    if (serverProduct.mGD.isLocationSet()) {
                                        product.mGD.setLocationLabel(serverProduct.mGD.getLocationLabel());
                                        product.mGD.setLatitude(serverProduct.mGD.getLatitude());
                                        product.mGD.setLongitude(serverProduct.mGD.getLongitude());
                                    }

                                    // The module counts as just created only when the server has
                                    // neither an updatedAt nor a sentAt value.
                                    if(serverProduct.mGD.getUpdatedAt().isEmpty() && serverProduct.mGD.getSentAt().isEmpty()){
                                        product.mGD.setJustCreated(true);
                                    } else {
                                        product.mGD.setJustCreated(false);
                                    }
                                    DataManager.saveProduct(product);

                                    // If the server has no location label but the local product
                                    // has a location, the local location is pushed to the server.
                                    if (serverProduct.mGD.getLocationLabel().isEmpty() && product.mGD.isLocationSet()) {
                                        updateIJCLocation(product);
                                    }
                                    if (lastProduct != null) {
                                        lastProduct.mMD.setIdIJC(response.getString("id"));
                                        DataManager.saveCurrent(lastProduct);
                                    }

                                    // localProduct is the current copy when one exists, otherwise
                                    // the stored product. currentAlreadyExist records which of the
                                    // two it is.
                                    boolean currentAlreadyExist = false;
                                    Product localProduct = DataManager.loadCurrentProduct(product.mMD.getSN());
                                    if (localProduct == null) {
                                        localProduct = DataManager.loadProduct(product.mMD.getType(), product.mMD.getSN());
                                    } else {
                                        currentAlreadyExist = true;
                                    }

                                    // The server data counts as sent only if its sentAt is
                                    // strictly later than its updatedAt. Example: sentAt 2000 and
                                    // updatedAt 1000 give true. Equal values give false.
                                    boolean hasBeenSent = (WFBLUtils.getDateMillis(serverProduct.mGD.getSentAt()) > WFBLUtils.getDateMillis(serverProduct.mGD.getUpdatedAt())) ? true : false;

                                    // Server names win only if the server data counts as sent and
                                    // its sentAt is newer than the local sentAt.
                                    if (hasBeenSent && WFBLUtils.getDateMillis(serverProduct.mGD.getSentAt()) > WFBLUtils.getDateMillis(localProduct.mGD.getSentAt())) {
                                        product.mGD.setName(serverProduct.mGD.getName());
                                        product.mGD.setSentAt(serverProduct.mGD.getSentAt());
                                        product.mGD.setUpdatedAt(serverProduct.mGD.getUpdatedAt());
                                        if (serverProduct.mID != null) {
                                            // The loop stops at the shorter of the two station
                                            // arrays, so a size mismatch cannot index past either
                                            // one.
                                            for (int i = 0; i < serverProduct.mID.mStations.length && i < product.mID.mStations.length; i++) {
                                                product.mID.mStations[i].setName(serverProduct.mID.mStations[i].getName());
                                            }
                                        }
                                        DataManager.saveProduct(product);

                                        localProduct.mGD.setName(serverProduct.mGD.getName());
                                        localProduct.mGD.setSentAt(serverProduct.mGD.getSentAt());
                                        localProduct.mGD.setUpdatedAt(serverProduct.mGD.getUpdatedAt());
                                        if (serverProduct.mID != null) {
                                            for (int i = 0; i < serverProduct.mID.mStations.length && i < localProduct.mID.mStations.length; i++) {
                                                localProduct.mID.mStations[i].setName(serverProduct.mID.mStations[i].getName());
                                            }
                                        }
                                        // If the local copy now counts as sent, the current copy
                                        // is dropped. Otherwise it is saved only if one already
                                        // existed, so no new current copy is created here.
                                        if (localProduct.dataHasBeenSent()) {
                                            DataManager.dropCurrent(product.mMD.getSN());
                                        } else {
                                            if (currentAlreadyExist) DataManager.saveCurrent(localProduct);
                                        }

                                    }

                                    boolean save = false;

                                    long updatedAtMillis = WFBLUtils.getDateMillis(serverProduct.mGD.getUpdatedAt());

                                    // This branch runs when the server data was not sent but was
                                    // updated later than the local data. A server updatedAt of 0
                                    // skips the merge.
                                    if (!hasBeenSent && WFBLUtils.getDateMillis(localProduct.mGD.getUpdatedAt()) < updatedAtMillis) {
                                        if (updatedAtMillis == 0) {
                                            //nothing
                                        } else {
                                            String name = serverProduct.mGD.getName();
                                            // Only non-empty server names that differ from the
                                            // local ones are applied. save records whether
                                            // anything changed.
                                            if (!name.isEmpty() && !name.equals(localProduct.mGD.getName())) {
                                                localProduct.mGD.setName(name);
                                                save = true;
                                            }
                                            if (serverProduct.mID != null) {
                                                for (int i = 0; i < serverProduct.mID.mStations.length; i++) {
                                                    if (i < localProduct.mID.mStations.length) {
                                                        name = serverProduct.mID.mStations[i].getName();
                                                        if (!name.isEmpty() && !name.equals(localProduct.mID.mStations[i].getName())) {
                                                            localProduct.mID.mStations[i].setName(name);
                                                            save = true;
                                                        }
                                                    }
                                                }
                                            }
                                            if (save) {
                                                localProduct.mGD.setSentAt(serverProduct.mGD.getSentAt());
                                                localProduct.mGD.setUpdatedAt(serverProduct.mGD.getUpdatedAt());
                                                // The result is saved as the current copy even when
                                                // localProduct was loaded from the stored product.
                                                DataManager.saveCurrent(localProduct);
                                            }
                                        }
                                    } else if (WFBLUtils.getDateMillis(localProduct.mGD.getUpdatedAt()) > updatedAtMillis) {
                                        boolean dataHasBeenSent = (WFBLUtils.getDateMillis(localProduct.mGD.getSentAt()) > WFBLUtils.getDateMillis(localProduct.mGD.getUpdatedAt())) ? true : false;
                                        final boolean finalNeedToStayHTTP = dataHasBeenSent;
                                        final Product finalLocalProduct = localProduct;
                                        updateIJCModule(localProduct, new Runnable() {
                                            @Override
                                            public void run() {
                                                if (finalNeedToStayHTTP) {
                                                    IJCReportModuleDatasSent(finalLocalProduct);
                                                }
                                            }
                                        }, null);
                                    }
                                } catch (JSONException e) {
                                }
                                // This runs after any response without "err", including when a
                                // JSONException cut the block above short.
                                getModulePrograms(product, isFromDFU);
                            }
                        }
                    }, new Response.ErrorListener() {
                        // On a network error the programs are not fetched and nothing is saved.
                        @Override
                        public void onErrorResponse(VolleyError error) {
                        }
                    }
            );

            HashMap<String, String> headers = new HashMap<>();
            headers.put("Authorization", getSharedPreferences(mApp.getKey(), MODE_PRIVATE).getString("token", ""));
            request.addHeaders(headers);

            JSONObject body = new JSONObject();
            try {
                JSONObject module;
                // The payload comes from the current copy when there is one, so pending local
                // edits are registered instead of the stored state.
                if (lastProduct != null) {
                    module = DataManager.convertProductToIJCModule(lastProduct);
                } else {
                    module = DataManager.convertProductToIJCModule(product);
                }
                // id and programs are removed, so the module is sent without them.
                module.remove("id");
                module.remove("programs");
                body.put("module", module);
            } catch (JSONException e) {
            }
            request.addParams(body);
            mApp.addToRequestQueue(request);
        }
    }

    /**
     * Fetches the module's programs with request type 14, keyed by the product's IJC id. Types 1
     * and 9 are skipped. Server program ids go into local program or line slots, and the
     * just-created flag is set. Program contents are then reconciled with the current copy, or the
     * stored product, by timestamps, the same way as in addModuleToUser.
     */
    protected void getModulePrograms(final Product product, final boolean isFromDFU) {
        WebRequest request = WebConstants.createWebRequest(mThisActivity, 14, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response.opt("err") == null && product.mMD.getType() != 1 && product.mMD.getType() != 9) {
                            // Both server timestamps start at 0, so a missing timestamp string
                            // leaves 0 for the comparisons below.
                            long lastServerUpdatedAt = 0;
                            long lastServerSentAt = 0;
                            boolean currentAlreadyExist = false;
                            ArrayList<JSONObject> programs = new ArrayList<JSONObject>();
                            JSONArray ja = response.optJSONArray("programs");
                            if (ja != null) {
                                int maxProgramsForProduct;
                                // Example: a type 66 product with six programs on the server reads
                                // only the first four. Any other type reads up to twelve.
                                if (product.mMD.getType() == 66 || product.mMD.getType() == 67)
                                    maxProgramsForProduct = 4;
                                else
                                    maxProgramsForProduct = 12;
                                for (int i = 0; i < ja.length() && i < maxProgramsForProduct; i++) {
                                    JSONObject jo = ja.optJSONObject(i);
                                    if (jo != null) {
                                        String id = jo.optString("id");
                                        // A null entry or an entry without an id returns from the
                                        // whole callback, so no ids are assigned and nothing is
                                        // saved.
                                        if (!id.isEmpty()) programs.add(jo);
                                        else return;
                                    } else return;
                                }

                                if (product.mID != null) {
                                    boolean isJustCreated = true;
                                    // Example: with 12 local slots and 3 server programs, slots 0
                                    // to 2 get server ids and slots 3 to 11 are cleared to "".
                                    for (int i = 0; i < product.mID.mPrograms.length; i++) {
                                        if (programs.size() > i) {
                                            String id = programs.get(i).optString("id");
                                            if (!id.isEmpty()) {
                                                product.mID.mPrograms[i].setId(id);
                                            } else {
                                                product.mID.mPrograms[i].setId("");
                                            }
                                        } else
                                            product.mID.mPrograms[i].setId("");
                                    }
                                    // The programs count as just created only when the response
                                    // has neither programmingUpdatedAt nor programmingSentAt.
                                    if (!response.optString("programmingUpdatedAt", "").isEmpty())
                                        isJustCreated = false;
                                    if (!response.optString("programmingSentAt", "").isEmpty())
                                        isJustCreated = false;

                                    if (isJustCreated) {
                                        product.mID.setJustCreated(true);
                                    } else {
                                        product.mID.setJustCreated(false);
                                    }
                                } else {
                                    // mRD lines get ids only when the product has no mID.
                                    if (product.mRD != null) {
                                        boolean isJustCreated = true;
                                        for (int i = 0; i < product.mRD.mLines.length; i++) {
                                            if (programs.size() > i) {
                                                String id = programs.get(i).optString("id");
                                                if (!id.isEmpty()) {
                                                    product.mRD.mLines[i].setId(id);
                                                } else {
                                                    product.mRD.mLines[i].setId("");
                                                }

                                            } else
                                                product.mRD.mLines[i].setId("");
                                        }

                                        if (!response.optString("programmingUpdatedAt", "").isEmpty())
                                            isJustCreated = false;
                                        if (!response.optString("programmingSentAt", "").isEmpty())
                                            isJustCreated = false;

                                        if (isJustCreated) {
                                            product.mRD.setJustCreated(true);
                                        } else {
                                            product.mRD.setJustCreated(false);
                                        }
                                    }
                                }

                                // The ids are saved before the current copy is loaded, so the
                                // fallback to the stored product below already sees them.
                                DataManager.saveProduct(product);

                                // The current copy takes the ids index for index, bounded by its
                                // own array length, and is then saved.
                                Product lastProduct = DataManager.loadCurrentProduct(product.mMD.getSN());

                                if (lastProduct != null) {
                                    if (product.mID != null) {
                                        for (int i = 0; i < product.mID.mPrograms.length; i++) {
                                            if (lastProduct.mID.mPrograms.length > i)
                                                lastProduct.mID.mPrograms[i].setId(product.mID.mPrograms[i].getId());
                                        }
                                    } else {
                                        if (product.mRD != null) {
                                            for (int i = 0; i < product.mRD.mLines.length; i++) {
                                                if (lastProduct.mRD.mLines.length > i)
                                                    lastProduct.mRD.mLines[i].setId(product.mRD.mLines[i].getId());
                                            }

                                        }
                                    }
                                    DataManager.saveCurrent(lastProduct);
                                    currentAlreadyExist = true;
                                } else {
                                    lastProduct = DataManager.loadProduct(product.mMD.getType(), product.mMD.getSN());
                                }

                                if (lastProduct != null) {
                                    // These local timestamps come from the current copy when it
                                    // exists, otherwise from the stored product.
                                    long lastLocalUpdatedAt = lastProduct.getProgrammingLastUpdatedAt();
                                    long lastLocalSentAt = lastProduct.getProgrammingLastSentAt();

                                    boolean hasBeenSent = false;
                                    if (!response.optString("programmingUpdatedAt", "").isEmpty()) {
                                        if (WFBLUtils.getDateMillis(response.optString("programmingUpdatedAt", "")) > lastServerUpdatedAt)
                                            lastServerUpdatedAt = WFBLUtils.getDateMillis(response.optString("programmingUpdatedAt", ""));
                                    }
                                    if (!response.optString("programmingSentAt", "").isEmpty()) {
                                        if (WFBLUtils.getDateMillis(response.optString("programmingSentAt", "")) > lastServerSentAt)
                                            lastServerSentAt = WFBLUtils.getDateMillis(response.optString("programmingSentAt", ""));
                                    }

                                    // The same rule as for modules applies: the data counts as
                                    // sent only when the server sentAt is strictly later than the
                                    // server updatedAt.
                                    if (lastServerSentAt > lastServerUpdatedAt) hasBeenSent = true;

                                    // The server sent newer data, so each program is decoded into
                                    // both the product and the last product at the same index.
                                    // With mID, every type except 0 and 2 is applied. With mRD,
                                    // only type 2 is applied.
                                    if (hasBeenSent && lastServerSentAt > lastLocalSentAt) {
                                        for (int i = 0; i < programs.size(); i++) {
                                            JSONObject params = programs.get(i).optJSONObject("programCharacteristics");
                                            if (params != null) {
                                                int programType = params.optInt("programType");
                                                if (programType != 0 && (product.mID == null || programType != 2) && (product.mRD == null || programType == 2)) {
                                                    switch (programType) {
                                                        case 1: {
                                                            IrrigationProgram program = new IrrigationProgram();
                                                            program.jsonIJCDecode(programs.get(i));
                                                            program.copyFieldsToProgram(product.mID.mPrograms[i]);
                                                            program.copyFieldsToProgram(lastProduct.mID.mPrograms[i]);
                                                            break;
                                                        }

                                                        case 2: {
                                                            RelayLine line = new RelayLine();
                                                            line.jsonIJCDecode(programs.get(i));
                                                            line.copyFieldsTo(product.mRD.mLines[i]);
                                                            line.copyFieldsTo(lastProduct.mRD.mLines[i]);
                                                            break;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        // The server timestamps are copied only when they are
                                        // present, so an empty value never overwrites a local one.
                                        if (!response.optString("programmingUpdatedAt", "").isEmpty())
                                            product.mGD.setProgrammingUpdatedAt(response.optString("programmingUpdatedAt", ""));

                                        if (!response.optString("programmingSentAt", "").isEmpty())
                                            product.mGD.setProgrammingSentAt(response.optString("programmingSentAt", ""));

                                        DataManager.saveProduct(product);
                                        // The current copy gets the timestamps and is saved only
                                        // if it already existed.
                                        if (currentAlreadyExist) {
                                            if (!response.optString("programmingUpdatedAt", "").isEmpty())
                                                lastProduct.mGD.setProgrammingUpdatedAt(response.optString("programmingUpdatedAt", ""));
                                            if (!response.optString("programmingSentAt", "").isEmpty())
                                                lastProduct.mGD.setProgrammingSentAt(response.optString("programmingSentAt", ""));
                                            DataManager.saveCurrent(lastProduct);
                                        }
                                    } else if (!hasBeenSent && lastServerUpdatedAt > lastLocalUpdatedAt) {
                                        boolean save = false;
                                        for (int i = 0; i < programs.size(); i++) {
                                            JSONObject params = programs.get(i).optJSONObject("programCharacteristics");
                                            if (params != null) {
                                                int programType = params.optInt("programType");
                                                if (programType == 0 || (lastProduct.mID != null && programType == 2) || (lastProduct.mRD != null && programType != 2)) {
                                                    continue;
                                                }
                                                switch (programType) {
                                                    case 1: {
                                                        IrrigationProgram program = new IrrigationProgram();
                                                        program.jsonIJCDecode(programs.get(i));
                                                        program.copyFieldsToProgram(lastProduct.mID.mPrograms[i]);
                                                        // The comparison is made after copying into
                                                        // lastProduct, so it shows whether the server's
                                                        // programs differ from those in the saved product.
                                                        if (product.mID.isProgramDifferent(lastProduct.mID))
                                                            save = true;
                                                        break;
                                                    }

                                                    case 2: {
                                                        RelayLine line = new RelayLine();
                                                        line.jsonIJCDecode(programs.get(i));
                                                        line.copyFieldsTo(lastProduct.mRD.mLines[i]);
                                                        if(product.mRD.isProgramDifferent(lastProduct.mRD)) {
                                                            save = true;
                                                        }
                                                        break;
                                                    }
                                                }
                                            }
                                            // This check sits inside the loop, so once save is
                                            // true the current copy is written again after each
                                            // later program.
                                            if (save) {
                                                if (!response.optString("programmingUpdatedAt", "").isEmpty())
                                                    lastProduct.mGD.setProgrammingUpdatedAt(response.optString("programmingUpdatedAt", ""));
                                                DataManager.saveCurrent(lastProduct);
                                            }
                                        }
                                    } else if (lastServerUpdatedAt < lastLocalUpdatedAt) {
                                        final long finalLastLocalSentAt = lastLocalSentAt;
                                        final long finalLastLocalUpdatedAt = lastLocalUpdatedAt;
                                        final Product finalLastProduct = lastProduct;
                                        boolean isDifferent = false;
                                        for (int i = 0; i < programs.size(); i++) {
                                            JSONObject params = programs.get(i).optJSONObject("programCharacteristics");
                                            if (params != null) {
                                                int programType = params.optInt("programType");
                                                if (programType != 0) {
                                                    if ((lastProduct.mID != null && programType == 2) || (lastProduct.mRD != null && programType != 2)) {
                                                        isDifferent = true;
                                                        break;
                                                    }
                                                    switch (programType) {
                                                        case 1: {
                                                            IrrigationProgram program = new IrrigationProgram();
                                                            program.jsonIJCDecode(programs.get(i));
                                                            if (lastProduct.mID.mPrograms[i].isDifferent(program))
                                                                isDifferent = true;
                                                            break;
                                                        }

                                                        case 2: {
                                                            RelayLine line = new RelayLine();
                                                            line.jsonIJCDecode(programs.get(i));
                                                            if (lastProduct.mRD.mLines[i].isDifferent(line))
                                                                isDifferent = true;
                                                            break;
                                                        }
                                                    }
                                                } else {
                                                    isDifferent = true;
                                                    break;
                                                }
                                            }
                                        }

                                        // Different programs are pushed first, then reported as
                                        // sent if the local sentAt is later than the local
                                        // updatedAt. When nothing differs, only the report runs,
                                        // under the same condition.
                                        if (isDifferent) {
                                            mThisActivity.updateIJCPrograms(lastProduct, new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (finalLastLocalSentAt > finalLastLocalUpdatedAt) {
                                                        mThisActivity.IJCReportProgramsDatasSent(finalLastProduct);
                                                    }
                                                }
                                            }, null);
                                        } else {
                                            if (finalLastLocalSentAt > finalLastLocalUpdatedAt) {
                                                mThisActivity.IJCReportProgramsDatasSent(finalLastProduct);
                                            }
                                        }
                                    }

                                    // A last product that counts as sent has its current copy
                                    // dropped. Otherwise the copy is saved only if it already
                                    // existed.
                                    if (lastProduct.dataHasBeenSent()) {
                                        DataManager.dropCurrent(lastProduct.mMD.getSN());
                                    } else {
                                        if (currentAlreadyExist)
                                            DataManager.saveCurrent(lastProduct);
                                    }

                                    // On the DFU path, checkJustCreatedFlags runs after the
                                    // just-created flags have been set from this response.
                                    if (isFromDFU) checkJustCreatedFlags();
                                }
                            }
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }
        );

        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", getSharedPreferences(mApp.getKey(), MODE_PRIVATE).getString("token", ""));
        request.addHeaders(headers);

        JSONObject body = new JSONObject();
        try {
            // The IJC id usually comes from addModuleToUser, which calls this method after setting
            // it.
            body.put("id", product.mMD.getIdIJC());
        } catch (JSONException e) {
        }
        request.addParams(body);
        mApp.addToRequestQueue(request);
    }
}
