/*
 * Runs a short manual test of the product over Bluetooth LE while keeping the connection open. On
 * resume the activity attaches its handler and, if not connected, starts connecting; message 4901
 * triggers an identification request. A reply for command byte 1 updates and saves the product,
 * sets its misting flag and enables the button. The button sends a manual valve run or misting
 * start depending on that flag and sets watering; the next matching reply schedules the stop one
 * second later. Error replies and codes 4903, 4906, 4907 and 4908 close the screen.
 */
package fr.welmevio.solemwf.activities;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.WindowManager;

import fr.welmevio.solemwf.DataManager;
import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.Utilitaires;

import java.util.ArrayList;

public class TryMeActivity extends BaseActivity {

    public static final int TRYME_CODE = 123;

    /**
     * Receives the BLE manager's results by msg.what; each case reads or replaces mQuestions, the
     * batch most recently sent.
     */
    protected Handler mBleHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Hides the continue/cancel dialog and sends an identification request.
                case 4901:

                    mContinueCancelAlertDialog.hide();
                    mQuestions=mApp.getBleManager().mFrameManager.identificationRequest();
                    mApp.getBleManager().execRequests(mQuestions);
                    break;
                case 4902:
                    // A result frame: an error list closes the screen. Otherwise the case is
                    // chosen by the first byte of the first request in the last batch sent.
                    final Bundle resultBundle = msg.getData();
                    ArrayList<String> errorsArray = resultBundle.getStringArrayList("erreurs");
                    if (errorsArray == null) {
                        // Command bytes other than those below are ignored, leaving the button as
                        // it is.
                        byte command = mQuestions.get(0)[0];
                        switch (command) {
                            case 1:
                                manageAnswer(resultBundle);
                                break;
                            case 5:
                            case 49:
                                // While watering is set, the stop is sent one second later and
                                // watering is cleared first. A reply that lands here afterwards
                                // takes the else branch and re-enables the button.
                                if (watering) {
                                    postDelayed(new Runnable() {
                                        public void run() {
                                            watering = false;
                                            mQuestions = mApp.getBleManager().mFrameManager.manualStopRequest(mApp.getOrgProduct().mMD.getNbOut());
                                            mApp.getBleManager().execRequests(mQuestions);
                                        }
                                    }, 1000);
                                } else {
                                    mTryMeButton.setEnabled(true);
                                }
                                break;
                            // Same pattern for misting, but the delayed follow-up sends
                            // manualMistingRequest(2) instead of a valve stop.
                            case 33:
                                if (watering) {
                                    postDelayed(new Runnable() {
                                        public void run() {
                                            watering = false;
                                            mQuestions = mApp.getBleManager().mFrameManager.manualMistingRequest(2);
                                            mApp.getBleManager().execRequests(mQuestions);
                                        }
                                    }, 1000);
                                } else {
                                    mTryMeButton.setEnabled(true);
                                }
                                break;
                        }
                    } else {
                        finish();
                    }
                    break;
                // These codes drop the BLE manager before closing; 4908 closes without stopping
                // it.
                case 4903:
                case 4906:
                    mApp.stopBleManager();

                    finish();
                    break;
                case 4907:
                    mApp.stopBleManager();

                    finish();
                    break;
                case 4908:
                    finish();
                    break;
            }
        }
    };

    private ArrayList<byte[]> mQuestions;
    boolean NextGen;
    FloatingActionButton mTryMeButton;
    /**
     * Set by onClickTryMe and cleared in the delayed runnables; it decides whether a reply sends
     * the stop request or re-enables the button.
     */
    boolean watering;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tryme_activity);

        mTryMeButton = (FloatingActionButton) findViewById(R.id.tryMe);

        NextGen = false;
        mQuestions = new ArrayList<>();

        // mutate() gives this button its own drawable state, so the colour filter does not tint
        // other users of the same drawable.
        mTryMeButton.getDrawable().mutate();
        mTryMeButton.getDrawable().setColorFilter(ContextCompat.getColor(mThisActivity,R.color.welmevio_green_light), PorterDuff.Mode.SRC_ATOP);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // When connected, the handler is attached and a try is allowed. Otherwise the app connects
        // to the original product with the button disabled, and manageStatusAnswer enables it once
        // a status reply is handled.
        if (mApp.getBleManager()!=null && mApp.getBleManager().isConnected()) {
            mApp.getBleManager().setHandler(mBleHandler);
            mTryMeButton.setEnabled(true);
        }
        else {
            mApp.getBleManager().setHandler(mBleHandler);
            mApp.getBleManager().connect(mApp.getOrgProduct());
            mTryMeButton.setEnabled(false);
        }
    }

    @Override
    protected void onPause() {
        super.onPauseWithoutDisconnect();
    }

    /**
     * The button is disabled until a reply re-enables it, which blocks a second tap in the
     * meantime.
     */
    public void onClickTryMe(View view) {
        watering = true;
        mTryMeButton.setEnabled(false);
        // The request type follows the misting flag, which manageStatusAnswer sets from status
        // replies.
        if (mApp.getOrgProduct().mMiD.isMisting() == false) {
            mQuestions = mApp.getBleManager().mFrameManager.manualRunValveRequest(1);
        } else {
            mQuestions = mApp.getBleManager().mFrameManager.manualMistingRequest(1);
        }
        mApp.getBleManager().execRequests(mQuestions);
    }

    /**
     * Left empty, so the system back key does nothing here; the screen closes through the finish()
     * calls in the handler and manageAnswer.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Called on a BLE timeout: stops the manager and plays the sound with false, and unlike the
     * error codes it leaves the screen open.
     */
    @Override
    public void bleTimeoutStop() {
        mApp.stopBleManager();
        mSoundPlayer.playSound(false);
    }

    /**
     * Checks the error list again. The handler calls this only when that list was null, so that
     * path always reaches manageStatusAnswer.
     */
    protected void manageAnswer(Bundle resultBundle)
    {
        ArrayList<String> errorsArray = resultBundle.getStringArrayList("erreurs");
        if (errorsArray != null) {
            finish();
        }
        else
        {
            manageStatusAnswer(resultBundle);
        }
    }

    /**
     * Applies the "statut" bundle to the original product and saves it, then sets the misting flag
     * from "modebrumisation" (default false) and saves again. With no "statut" bundle nothing
     * changes and the button stays as it was.
     */
    private void manageStatusAnswer(Bundle resultBundle) {
        Bundle status = resultBundle.getBundle("statut");
        if (status != null) {
            Utilitaires.setStatusIrrigation(mApp.getOrgProduct(), status);
            DataManager.saveProduct(mApp.getOrgProduct());
            //Brumisation
            if (status.getBoolean("modebrumisation", false)) {
                mApp.getOrgProduct().mMiD.setMisting(true);
                DataManager.saveProduct(mApp.getOrgProduct());
            } else {
                mApp.getOrgProduct().mMiD.setMisting(false);
                DataManager.saveProduct(mApp.getOrgProduct());
            }
            mTryMeButton.setEnabled(true);
        }
    }
}
