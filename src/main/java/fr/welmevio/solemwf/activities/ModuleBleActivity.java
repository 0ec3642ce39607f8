/*
 * Runs a numbered-phase Bluetooth LE exchange with the current product. Each request method sets
 * mPhase, shows the busy indicator and calls sendCommand, which either queues frames from the
 * frame manager on the open link (phase 1, phase 14, and phase 4 when connected) or registers
 * mBleHandler and connects. The handler then drives the flow: on connection it builds the frames
 * for mPhase, passes answers to manageAnswer, and on link loss or failure stops the manager and
 * marks the product offline. mRequests is shared by sendCommand and the handler. askForKey checks
 * a typed key against mKeyCode and, on a match, saves it and moves to phase 1.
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
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import fr.welmevio.solemwf.DataManager;
import fr.welmevio.solemwf.R;

import java.util.ArrayList;

public class ModuleBleActivity extends ModuleActivity {

    /**
     * Result code returned to the caller when the user cancels the security key dialog in
     * askForKey.
     */
    public static final int RESULT_BAD_KEY = 1;

    private boolean mAskAfterChangeMode = false;

    /**
     * Reusable frame list. sendCommand clears it before connecting, so the frames the handler adds
     * on connection start from an empty list.
     */
    private ArrayList<byte[]> mRequests = new ArrayList<byte[]>(1);


    /**
     * Construction des requetes BLE en fonction de la phase d'interrogation
     */
    private void sendCommand() {
        // Clearing is required because the same list is reused for every phase; without it, frames
        // from the previous send would be queued again.
        mRequests.clear();
        // Phase 1 runs execRequests directly without checking isConnected, so it relies on a link
        // that is already open. requestReadSuite sets this phase after the key is accepted.
        if (mPhase == 1) {
            // C'est le 1er appel, on effectue une suite de requetes
            if (mApp.getOrgProduct().mMD.getType() == 82) {
                if (mApp.getOrgProduct().isBluetoothAndNextGen()) {
                    mRequests.addAll(mApp.getBleManager().mFrameManager.statusRequestNG());
                    mRequests.addAll(mApp.getBleManager().mFrameManager.setTimeRequestNG());
                    mRequests.addAll(mApp.getBleManager().mFrameManager.readConfigRequestNG());
                } else {
                    mRequests.addAll(mApp.getBleManager().mFrameManager.setTimeRequest());
                    mRequests.addAll(mApp.getBleManager().mFrameManager.readNRRequest());
                }
            } else if (mApp.getOrgProduct().isBluetoothAndNextGen()) {
                // Other NextGen types read and then reset the valve status between the time set
                // and the config read, and also read the caracteristics.
                mRequests.addAll(mApp.getBleManager().mFrameManager.statusRequestNG());
                mRequests.addAll(mApp.getBleManager().mFrameManager.setTimeRequestNG());
                mRequests.addAll(mApp.getBleManager().mFrameManager.readValveStatusNG());
                mRequests.addAll(mApp.getBleManager().mFrameManager.resetValveStatusNG());
                mRequests.addAll(mApp.getBleManager().mFrameManager.readCaracRequest());
                mRequests.addAll(mApp.getBleManager().mFrameManager.readConfigRequestNG());
            } else if (mApp.getOrgProduct().isBluetoothAndV3()) {
                mRequests.addAll(mApp.getBleManager().mFrameManager.statusRequestNG());
                mRequests.addAll(mApp.getBleManager().mFrameManager.setTimeRequestV3());
                mRequests.addAll(mApp.getBleManager().mFrameManager.readValveStatusNG());
                mRequests.addAll(mApp.getBleManager().mFrameManager.resetValveStatusNG());
                // The V3 read is sized by the original product's output count.
                mRequests.addAll(mApp.getBleManager().mFrameManager.readRequestV3(mApp.getOrgProduct().mMD.getNbOut()));
            } else {
                // les autres types, on sait traiter
                mRequests.addAll(mApp.getBleManager().mFrameManager.setTimeRequest());
                mRequests.addAll(mApp.getBleManager().mFrameManager.readValveStatus());
                mRequests.addAll(mApp.getBleManager().mFrameManager.resetValveStatus());
                // Unlike the V3 branch, this read is sized by the working copy's output count.
                mRequests.addAll(mApp.getBleManager().mFrameManager.readConfig_IP_IS_Request(mApp.getCpyProduct().mMD.getNbOut()));
            }
            mApp.getBleManager().execRequests(mRequests);

        }else if (mPhase == 14) {
            // Demande du code d'installation
            mRequests.addAll(mApp.getBleManager().mFrameManager.installCodeRequest());
            // Phase 14 sends the installation code request on the current link without
            // reconnecting.
            mApp.getBleManager().execRequests(mRequests);
        } else if (mPhase == 4) {
            // On vient de modifier la config, on lui demande de faire la config
            if (mApp.getBleManager().isConnected()) {
                // When the link is up, the config frames are built here; otherwise they are built
                // in the handler's case 4 once the connection is reported.
                if (mApp.getOrgProduct().isBluetoothAndNextGen()) {
                    mRequests.addAll(mApp.getBleManager().mFrameManager.configurationRequestNG(mApp.getCpyProduct(), mApp.getOrgProduct()));
                    // The loop is bounded by the copy's output count but indexes both products'
                    // station arrays, so each must have at least that many stations. A rename
                    // frame is added only for station indices whose copy differs from the
                    // original.
                    for (int i=0; i < mApp.getCpyProduct().mMD.getNbOut(); i++) {
                        if (mApp.getCpyProduct().mID.mStations[i].isDifferent(mApp.getOrgProduct().mID.mStations[i])) {
                            mRequests.addAll(mApp.getBleManager().mFrameManager.writeOutputNameNG(mApp.getCpyProduct().mID.mStations[i].getName(), i));
                        }
                    }
                } else {
                    if (mApp.getOrgProduct().mMD.getType() == 82) {
                        mRequests.addAll(mApp.getBleManager().mFrameManager.configurationRequestNR(mApp.getCpyProduct()));
                    } else {
                        mRequests.addAll(mApp.getBleManager().mFrameManager.configuration_IP_IS_Request(mApp.getCpyProduct()));
                    }
                }
                mApp.getBleManager().execRequests(mRequests);
            } else {
                // With no link, only the handler is registered and a connection is started; the
                // phase 4 frames are queued later on message 4901.
                mApp.getBleManager().setHandler(mBleHandler);
                mApp.getBleManager().connect(mApp.getOrgProduct());
            }
        } else {
            // Phases 2, 3, 8 and 15 always go through a fresh connection; their frames are chosen
            // in the handler's 4901 case.
            mApp.getBleManager().setHandler(mBleHandler);
            mApp.getBleManager().connect(mApp.getOrgProduct());
        }
    }


    @Override
    protected void configRequest() {
        // une modif de la config a eu lieu
        // on envoie la requete et on prepare la reception
        showBusy(true);
        // Phase 4 makes sendCommand push the copy's configuration to the device.
        mPhase = 4;
        sendCommand();
    }

    @Override
    protected void requestRead() {
        showBusy(true);

        // A V3 product gets phase 15, which on connection sends the plain identificationRequest.
        // Phase 2 would instead pick identificationRequestV3 for V3 products.
        if(mApp.getOrgProduct().isBluetoothAndV3()) {
            mPhase = 15;
        } else {
            mPhase = 2;
        }
        sendCommand();
    }

    @Override
    protected void requestReadSuite() {
        showBusy(true);
        // Phase 1 is the post-identification read sequence; it uses the link that is already open.
        mPhase = 1;
        sendCommand();
    }

    @Override
    protected void requestReadKey() {
        showBusy(true);
        // Phase 14 queues the installation code request that mKeyCode is later checked against.
        mPhase = 14;
        sendCommand();
    }

    @Override
    protected void nameRequest() {
        // The names are captured before sending because the handler's case 8 writes mNewName once
        // the connection is up.
        mNewName = mApp.getCpyProduct().mGD.getName();
        mOldName = mApp.getOrgProduct().mGD.getName();

        // une modif du nom a eu lieu
        // on envoie la requete et on prepare la reception
        showBusy(true);
        mPhase = 8;
        sendCommand();
    }

    @Override
    protected void requestStatus() {
        // Status is polled only while the product is online. An immediate request polls once and
        // clears its flag. Otherwise, with mStatusLaps starting at 0, calls 1 to 11 poll and later
        // calls do nothing, since this method only raises the counter.
        if (mApp.getOrgProduct().mCD.isOnline()) {
            if (mImmediateStatus) {
                mImmediateStatus = false;
                showBusy(true);
                mPhase = 3;
                sendCommand();
            } else if (mStatusLaps < 11) {
                mStatusLaps++;
                showBusy(true);
                mPhase = 3;
                sendCommand();
            }
        }
    }


    /**
     * Receives the manager's events by message code and continues the flow for the current mPhase.
     */
    protected Handler mBleHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            // Every message is ignored while the activity is not in the foreground, including link
            // loss and timeouts.
            if (mInForeground) {
                switch (msg.what) {
                    case 4901:
                        // connexion etablie : envoi des requetes de la phase courante
                        mContinueCancelAlertDialog.hide();
                        showBusy(true);
                        Bundle resultBundleConnect = msg.getData();
                        if (resultBundleConnect != null) {
                            // Stores the RSSI sent with the connection event, or 0 when the bundle
                            // lacks the key.
                            mApp.getOrgProduct().mGD.setRssi(resultBundleConnect.getInt("blemanager_rssi", 0));
                        }
                        if (mApp.getBleManager() != null) {
                            switch (mPhase) {
                                // A non-NextGen status request is sized by the copy's output
                                // count.
                                case 3:
                                    if (mApp.getOrgProduct().isBluetoothAndNextGen()) {
                                        mRequests.addAll(mApp.getBleManager().mFrameManager.statusRequestNG());
                                    } else {
                                        mRequests.addAll(mApp.getBleManager().mFrameManager.statusRequest(mApp.getCpyProduct().mMD.getNbOut()));
                                    }
                                    break;

                                case 2:
                                    if (mApp.getOrgProduct().isBluetoothAndNextGen()) {
                                        mRequests.addAll(mApp.getBleManager().mFrameManager.identificationRequestNG());
                                    } else if (mApp.getOrgProduct().isBluetoothAndV3()) {
                                        mRequests.addAll(mApp.getBleManager().mFrameManager.identificationRequestV3());
                                    } else {
                                        mRequests.addAll(mApp.getBleManager().mFrameManager.identificationRequest());
                                    }
                                    break;

                                case 4:
                                    // On vient de modifier la config, on lui demande de faire la config
                                    if (mApp.getOrgProduct().isBluetoothAndNextGen()) {
                                        mRequests.addAll(mApp.getBleManager().mFrameManager.configurationRequestNG(mApp.getCpyProduct(), mApp.getOrgProduct()));
                                        for (int i=0; i < mApp.getCpyProduct().mMD.getNbOut(); i++) {
                                            if (mApp.getCpyProduct().mID.mStations[i].isDifferent(mApp.getOrgProduct().mID.mStations[i])) {
                                                mRequests.addAll(mApp.getBleManager().mFrameManager.writeOutputNameNG(mApp.getCpyProduct().mID.mStations[i].getName(), i));
                                            }
                                        }
                                    } else {
                                        if (mApp.getOrgProduct().mMD.getType() == 82) {
                                            mRequests.addAll(mApp.getBleManager().mFrameManager.configurationRequestNR(mApp.getCpyProduct()));
                                        } else {
                                            mRequests.addAll(mApp.getBleManager().mFrameManager.configuration_IP_IS_Request(mApp.getCpyProduct()));
                                        }
                                    }
                                    break;

                                case 8:
                                    if (mApp.getOrgProduct().isBluetoothAndNextGen()) {
                                        mRequests.addAll(mApp.getBleManager().mFrameManager.writeNameRequestNG(mNewName));
                                    } else {
                                        mRequests.addAll(mApp.getBleManager().mFrameManager.writeNameRequest(mNewName));
                                    }
                                    break;

                                // Phase 15, used for V3 products, queues the plain identification
                                // frames.
                                case 15:
                                    mRequests.addAll(mApp.getBleManager().mFrameManager.identificationRequest());
                                    break;
                            }
                            // For any phase without a case, the list stays as sendCommand left it
                            // before connecting.
                            mApp.getBleManager().execRequests(mRequests);
                        }
                        break;

                    case 4902:
                        // The first connection is over once any answer arrives.
                        mFirstConnect = false;
                        Bundle resultBundle = msg.getData();
                        // The link and busy indicator stay up for phases 15, 2, 14 and 8. Every
                        // other phase, for example a phase 3 status poll, stops the manager and
                        // hides busy before the answer is parsed.
                        if ((mPhase != 15) && (mPhase != 2) && (mPhase != 14) && (mPhase != 8)) {
                            mApp.stopBleManager();
                            showBusy(false);
                        }
                        // A false return from manageAnswer tears down the link and forces the
                        // product offline, so updateState shows the offline state.
                        if (!manageAnswer(resultBundle)) {
                            mApp.stopBleManager();
                            if (mApp.getOrgProduct().mCD.isOnline()) {
                                mApp.getOrgProduct().mCD.setOffLine();
                            }
                            // modification de l'etat : hors ligne ou en ligne
                            updateState();
                        }
                        break;

                    // Codes 4903 and 4906 get the same handling. The lost-connection message
                    // appears only if the product was still online, so a second loss event does
                    // not repeat it.
                    case 4903:
                    case 4906:
                        showBusy(false);
                        mApp.stopBleManager();
                        mSoundPlayer.playSound(false);
                        if (mApp.getOrgProduct().mCD.isOnline()) {
                            mApp.getOrgProduct().mCD.setOffLine();
                            mApp.mInfoManager.showMessage(mThisActivity, R.string.connectperdue);
                        }
                        updateState();
                        break;

                    // 4904 and 4905 only show their timeout messages here. Stopping the link on
                    // timeout is done in bleTimeoutStop.
                    case 4904:
                        showMsgBleTimeout1();
                        break;

                    case 4905:
                        showMsgBleTimeout2();
                        break;
                }
            }
        }
    };


    /**
     * Same teardown as link loss in the handler, but it also marks the working copy offline and
     * refreshes the send button.
     */
    @Override
    public void bleTimeoutStop() {
        showBusy(false);
        mApp.stopBleManager();

        mSoundPlayer.playSound(false);

        if (mApp.getOrgProduct().mCD.isOnline()) {
            mApp.getOrgProduct().mCD.setOffLine();
            mApp.getCpyProduct().mCD.setOffLine();
            mApp.mInfoManager.showMessage(mThisActivity, R.string.connectperdue);
        }

        // modification de l'etat : hors ligne ou en ligne
        updateState();
        updateSendButton();
    }

    @Override
    protected void showValveDefauts(String defauts) {
        // The title joins the station label, the faulty station list passed in and the fault
        // suffix, separated by spaces.
        final String title = String.format("%s %s %s", getString(R.string.station), defauts, getString(R.string.endefaut));
        final AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle(title);
        // The listener is empty, so the button only dismisses the dialog.
        adb.setPositiveButton(R.string.valider, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
            }
        });
        final AlertDialog aDlg = adb.show();
        final Button pbutton = aDlg.getButton(DialogInterface.BUTTON_POSITIVE);
        pbutton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
    }

    @Override
    protected void showModeDialog() {
        // Busy is hidden first because the dialog waits for the user.
        showBusy(false);
        final AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setMessage(String.format(getString(R.string.changementmode), getString(R.string.brumisation)));
        adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                // OK stops the BLE manager, opens MistingNrActivity and finishes this activity.
                // The dialog cannot be cancelled, so OK is the only way out.
                mApp.stopBleManager();
                final Intent intent = new Intent(mThisActivity, MistingNrActivity.class);
                startActivity(intent);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                finish();
            }
        });
        adb.setCancelable(false);
        final AlertDialog aDlg = adb.show();
        final Button pbutton = aDlg.getButton(DialogInterface.BUTTON_POSITIVE);
        pbutton.setTextColor(ContextCompat.getColor(mThisActivity, R.color.welmevio_green));
    }


    @Override
    public void askForKey() {
        showBusy(false);

        // Clavier numerique
        final View keyRequestView = getLayoutInflater().inflate(R.layout.simple_edittext_layout, null);
        //on recupere le champ de saisie
        final EditText keyEditText = (EditText) keyRequestView.findViewById(R.id.editText);

        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        // mAlertDlgTitle is switched to the wrong-key string after a failed attempt, so the
        // reopened dialog shows the error as its title.
        adb.setTitle(getString(mAlertDlgTitle));
        adb.setMessage(getString(R.string.clefsecuritesaisir));
        keyEditText.setHint(R.string.clefsecurite);
        keyEditText.setFocusable(true);
        keyEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        adb.setView(keyRequestView);
        // mKeyInputFilter constrains what can be typed into the numeric field.
        keyEditText.setFilters(new InputFilter[]{mKeyInputFilter});
        adb.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                final Intent returnIntent = new Intent();
                // Cancelling returns RESULT_BAD_KEY to the caller and closes the activity.
                setResult(RESULT_BAD_KEY, returnIntent);
                finish();
            }
        });
        adb.setPositiveButton(R.string.valider, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                //on efface le clavier virtuel
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(keyEditText.getWindowToken(), 0);

                //on recupere le contenu du champ de saisie
                String value = keyEditText.getText().toString();

                //on recupere les valeur du champ de saisie et de la cle
                if (value.length() != 0 && mKeyCode == Integer.parseInt(value)) {
                    // On a match, the key is stored on the original product and saved before the
                    // phase 1 read sequence starts.
                    mApp.getOrgProduct().mGD.setBluetoothKey(mKeyCode);
                    DataManager.saveProduct(mApp.getOrgProduct());
                    ModuleBleActivity.this.requestReadSuite();
                } else {
                    // Affichage message d'erreur sur la reponse
                    mAlertDlgTitle = R.string.cleferronee;
                    // Posting the reopen defers it until after this click handler returns, which
                    // lets the current dialog dismiss before the new one is shown.
                    Handler handle = new Handler();
                    handle.post(new Runnable() {
                        public void run() {
                            ModuleBleActivity.this.askForKey();
                        }
                    });
                }
            }
        });

        AlertDialog aDlg = adb.show();
        // The dialog cannot be cancelled, so it closes only through its buttons.
        aDlg.setCancelable(false);
        // Forces the soft keyboard to show so the numeric key can be typed immediately.
        aDlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        final Button nbutton = aDlg.getButton(DialogInterface.BUTTON_NEGATIVE);
        nbutton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
        final Button pbutton = aDlg.getButton(DialogInterface.BUTTON_POSITIVE);
        pbutton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));

    }

    @Override
    public void clickInfo() {
        final Intent infoIntent = new Intent(this, InfoBleNGActivity.class);
        // Opens the information screen with request code 4041 so its result can be told apart.
        startActivityForResult(infoIntent, 4041);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }
}
