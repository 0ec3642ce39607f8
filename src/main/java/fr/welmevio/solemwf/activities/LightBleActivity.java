/*
 * Drives a lighting product over Bluetooth LE by storing a numbered phase in mPhase for each user
 * action and sending a batch of request frames built by the BLE manager's frame manager. The
 * request methods set the phase and call sendCommand. sendCommand either sends frames at once or
 * registers mBleHandler and connects; in the second case the handler's 4901 branch builds the
 * frames for the current phase. Replies arrive as 4902 and go to manageAnswer, while the other
 * codes end the session or show timeout messages. Each branch chooses NG frames or older frames
 * from isBluetoothAndNextGen on the original product, and writes take their new values from the
 * copy product.
 */
package fr.welmevio.solemwf.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import fr.welmevio.solemwf.DataManager;
import fr.welmevio.solemwf.R;

import java.util.ArrayList;

/**
 * joue le role de telecommande pour Bluetooth - fortement apparenté à
 * LightActivity
 */
public class LightBleActivity extends LightActivity
{
    /**
     * Result code returned to the caller when the user cancels the security-key dialog in
     * askForKey; the activity then finishes.
     */
    public static final int RESULT_BAD_KEY = 1;

    /**
     * Frames passed to execRequests. sendCommand clears it before each batch, and on its connect
     * paths leaves it empty, so the 4901 branch fills it with only the current phase's frames.
     */
    private ArrayList<byte[]> mRequests = new ArrayList<>(1);

    /**
     * Handles the BLE manager's messages. sendCommand registers it with setHandler before every
     * connect, so each code below answers an exchange this activity started.
     */
    protected Handler mBleHandler = new Handler()
    {

        @Override
        public void handleMessage(Message msg)
        {
            Bundle resultBundleConnect;
            switch (msg.what)
            {
                // 4901 hides the continue/cancel dialog and shows progress. It stores the RSSI
                // from the bundle (0 when the key is absent), then sends the frames that match
                // mPhase.
                case 4901:
                    mContinueCancelAlertDialog.hide();
                    mApp.mInfoManager.showProgress(mThisActivity);
                    resultBundleConnect = msg.getData();
                    if (resultBundleConnect != null) {
                        mApp.getOrgProduct().mGD.setRssi(resultBundleConnect.getInt("blemanager_rssi", 0));
                    }

                    if (mApp.getBleManager() != null) {
                        // Only phases 2, 3, 4 and 8 add frames here; for any other phase the list
                        // is passed to execRequests unchanged.
                        switch (mPhase)
                        {
                            case 2:
                                if (mApp.getOrgProduct().isBluetoothAndNextGen()) {
                                    mRequests.addAll(mApp.getBleManager().mFrameManager.identificationRequestNG());

                                } else {
                                    mRequests.addAll(mApp.getBleManager().mFrameManager.identificationRequest());
                                }

                                break;
                            case 3:
                                if (mApp.getOrgProduct().isBluetoothAndNextGen()) {
                                    mRequests.addAll(mApp.getBleManager().mFrameManager.statusRequestNG());
                                } else {
                                    mRequests.addAll(mApp.getBleManager().mFrameManager.statusRequestOL());
                                }
                                break;
                            case 4:
                                if (mApp.getOrgProduct().isBluetoothAndNextGen()) {
                                    // NG configuration frames are built from both the edited copy
                                    // and the original product, while the older frames need only
                                    // the copy.
                                    mRequests.addAll(mApp.getBleManager().mFrameManager.configurationRequestNG(mApp.getCpyProduct(),
                                            mApp.getOrgProduct()));
                                } else {
                                    mRequests.addAll(mApp.getBleManager().mFrameManager.toBinLightingProduct(mApp.getCpyProduct()));
                                }
                                break;

                            case 8:
                                if (mApp.getOrgProduct().isBluetoothAndNextGen()) {
                                    mRequests.addAll(mApp.getBleManager().mFrameManager.writeNameRequestNG(mNewName));
                                } else {
                                    mRequests.addAll(mApp.getBleManager().mFrameManager.writeNameRequest(mNewName));
                                }
                                break;
                        }

                        mApp.getBleManager().execRequests(mRequests);

                    }
                    break;

                // 4902 carries a reply. Phases 2, 14 and 8 leave the link open, and the others
                // stop it and clear the busy state first. sendCommand sends phase 1 and 14 frames
                // without connecting, so those need a link that is still open.
                case 4902:
                    mFirstConnect = false;
                    Bundle resultBundle = msg.getData();
                    if ((mPhase != 2) && (mPhase != 14) && (mPhase != 8))
                    {
                        mApp.stopBleManager();
                        showBusy(false);
                    }

                    // When manageAnswer returns false the link is stopped, and the original
                    // product is set offline if it was online, before updateState refreshes the
                    // view.
                    if (!manageAnswer(resultBundle))
                    {
                        mApp.stopBleManager();
                        if (mApp.getOrgProduct().mCD.isOnline())
                        {
                            mApp.getOrgProduct().mCD.setOffLine();
                        }
                        updateState();
                    }
                    break;

                // 4903 and 4906 end the session the same way: busy cleared, link stopped, the
                // false sound played, and the send button and state refreshed.
                case 4903:
                case 4906:
                    showBusy(false);
                    mApp.stopBleManager();
                    mSoundPlayer.playSound(false);
                    updateSendButton();
                    updateState();
                    break;

                // 4904 and 4905 only show their messages; they neither stop the BLE manager nor
                // change mPhase.
                case 4904:
                    showMsgBleTimeout1();
                    break;

                case 4905:
                    showMsgBleTimeout2();
                    break;

                default:
                    break;
            }
        }

    };

    /**
     * Starts the exchange for the current mPhase. Phases 1 and 14 send at once. Phase 4 sends at
     * once only when already connected and otherwise connects. Every other phase connects and lets
     * the 4901 branch build its frames.
     */
    private void sendCommand()
    {
        // Clearing first keeps frames from the previous batch out of this one.
        mRequests.clear();
        if (mPhase == 1)
        {
            if (mApp.getOrgProduct().isBluetoothAndNextGen()) {
                mRequests.addAll(mApp.getBleManager().mFrameManager.statusRequestNG());
                mRequests.addAll(mApp.getBleManager().mFrameManager.setTimeRequestNG());
                mRequests.addAll(mApp.getBleManager().mFrameManager.readConfigRequestNG());
            } else {
                mRequests.addAll(mApp.getBleManager().mFrameManager.setTimeRequest());
                mRequests.addAll(mApp.getBleManager().mFrameManager.readOLRequest());
            }
            mApp.getBleManager().execRequests(mRequests);
        }
        else if (mPhase == 14)
        {
            mRequests.addAll(mApp.getBleManager().mFrameManager.installCodeRequest());
            mApp.getBleManager().execRequests(mRequests);

        }
        else if (mPhase == 4)
        {
            // si la ble deja connecte alors au lieu de reconnecter
            // envoyer des maintenant la trame d' écriture
            if (mApp.getBleManager().isConnected())
            {

                if (mApp.getOrgProduct().isBluetoothAndNextGen()) {
                    mRequests.addAll(mApp.getBleManager().mFrameManager.configurationRequestNG(mApp.getCpyProduct(), mApp.getOrgProduct()));
                } else {
                    mRequests.addAll(mApp.getBleManager().mFrameManager.toBinLightingProduct(mApp.getCpyProduct()));
                }
                mApp.getBleManager().execRequests(mRequests);
            }
            else
            {
                // The handler must be set before connect so that the 4901 message reaches this
                // activity and builds the write frames at that point.
                mApp.getBleManager().setHandler(mBleHandler);
                mApp.getBleManager().connect(mApp.getOrgProduct());
            }

        }
        else
        {
            mApp.getBleManager().setHandler(mBleHandler);
            mApp.getBleManager().connect(mApp.getOrgProduct());
        }
    }

    @Override
    protected void configRequest()
    {
        // Progress is shown before sendCommand, which may connect first or write at once.
        mApp.mInfoManager.showProgress(this);
        // voir si on est connecte et passer demande ecriture
        mPhase = 4;
        sendCommand();
    }

    @Override
    protected void requestRead()
    {
        mApp.mInfoManager.showProgress(this);
        mPhase = 2;
        sendCommand();
    }

    @Override
    protected void nameRequest()
    {
        // Both names are kept before phase 8 starts, so the 4901 branch can send mNewName.
        mNewName = mApp.getCpyProduct().mGD.getName();
        mOldName = mApp.getOrgProduct().mGD.getName();

        showBusy(true);
        mPhase = 8;
        sendCommand();
    }

    @Override
    protected void requestReadKey()
    {
        // Phase 14 is sent straight away, without connecting.
        showBusy(true);
        mPhase = 14;
        sendCommand();
    }

    @Override
    protected void requestReadSuite()
    {
        // Phase 1 is also what askForKey starts after a correct key; its frames go out without a
        // new connect.
        showBusy(true);
        mPhase = 1;
        sendCommand();
    }

    @Override
    protected void requestStatus()
    {
        // Polls only while the original product is online. A pending mImmediateStatus is used once
        // and does not count. Otherwise mStatusLaps caps polling: starting from 0 it allows 11
        // polls (values 0 through 10), after which calls do nothing while it stays at 11.
        if (mApp.getOrgProduct().mCD.isOnline())
        {
            if (mImmediateStatus)
            {
                mImmediateStatus = false;
                showBusy(true);
                mPhase = 3;
                sendCommand();
            }
            else if (mStatusLaps < 11)
            {
                mStatusLaps++;
                showBusy(true);
                mPhase = 3;
                sendCommand();
            }
        }

    }

    @Override
    public void bleTimeoutStop()
    {
        // Ends a timed-out session. Both the original and the copy are set offline, so the state
        // and send button refreshed below agree.
        mApp.mInfoManager.hide();
        mApp.stopBleManager();
        mSoundPlayer.playSound(false);
        mApp.getOrgProduct().mCD.setOffLine();
        mApp.getCpyProduct().mCD.setOffLine();
        if (mFirstConnect)
        {
            mFirstConnect = false;
        }
        updateState();
        updateSendButton();
    }

    @Override
    public void askForKey()
    {
        // Shows a numeric dialog for the security key. Its title comes from mAlertDlgTitle, so a
        // retry shows the error title set below.
        showBusy(false);
        // vue de saisie de la clef
        LayoutInflater layoutInflater = getLayoutInflater();
        View promptView = layoutInflater.inflate(R.layout.simple_edittext_layout, null);

        final EditText keyEditText = (EditText) promptView.findViewById(R.id.editText);

        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle(getString(mAlertDlgTitle));
        adb.setMessage(getString(R.string.clefsecuritesaisir));
        keyEditText.setHint(R.string.clefsecurite);
        keyEditText.setFocusable(true);
        keyEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        adb.setView(promptView);

        // mKeyInputFilter further limits what can be typed.
        keyEditText.setFilters(new InputFilter[] { mKeyInputFilter });
        adb.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int whichButton)
            {
                // Cancelling returns RESULT_BAD_KEY with an empty intent and closes the activity.
                Intent returnIntent = new Intent();
                setResult(RESULT_BAD_KEY, returnIntent);
                finish();
            }
        });

        adb.setPositiveButton(R.string.valider, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int whichButton)
            {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(keyEditText.getWindowToken(), 0);
                String value = keyEditText.getText().toString();

                // The length check keeps an empty entry away from parseInt: "" goes to the error
                // branch, while "1234" matches only if mKeyCode is 1234. A match stores the key on
                // the original product, saves it, then starts the phase 1 read.
                if ((value.length() != 0) && (mKeyCode == Integer.parseInt(value)))
                {
                    mApp.getOrgProduct().mGD.setBluetoothKey(mKeyCode);
                    DataManager.saveProduct(mApp.getOrgProduct());
                    // On lance la lecture
                    requestReadSuite();
                }
                else
                {
                    mAlertDlgTitle = R.string.cleferronee;
                    // The retry is posted rather than called directly, so the current click
                    // finishes and its dialog closes before the next one opens.
                    new Handler().post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            askForKey();
                        }

                    });
                }
            }
        });

        AlertDialog aDlg = adb.show();
        // Back and outside touches cannot dismiss the dialog, so only its two buttons leave it;
        // the keyboard is forced visible for typing the key.
        aDlg.setCancelable(false);
        aDlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        Button nbutton = aDlg.getButton(AlertDialog.BUTTON_NEGATIVE);
        nbutton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
        Button pbutton = aDlg.getButton(AlertDialog.BUTTON_POSITIVE);
        pbutton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
    }

    @Override
    public void clickInfo()
    {
        // Opens InfoBleNGActivity with request code 4041 and the slide animation.
        Intent infoIntent = new Intent(this, InfoBleNGActivity.class);
        startActivityForResult(infoIntent, 4041);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }
}
