/*
 * Drives a Bluetooth LE exchange with the product shown by an info screen: reading its data, then
 * writing a security code, a name, station or line names, a full configuration or a mode. Each
 * user action records a phase number in mPhase and calls sendCommand, which either sends frames at
 * once or asks the BLE manager to connect and report back through mBleHandler. On the connected
 * message, the handler builds frames from the phase and from the product kind (next-gen or not,
 * then type), collects them in mRequests and runs them. Answers go to the inherited manageAnswer,
 * and failures or timeouts stop the manager and close the progress display.
 */
package fr.welmevio.solemwf.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import fr.welmevio.solemwf.R;

import java.util.ArrayList;

/**
 * Subclass of InfoNGActivity that shares its fields (mApp, mPhase, mNewCode, mNewName, the buttons
 * and dialogs) and fills in its abstract communication hooks for a BLE link.
 */
public class InfoBleNGActivity extends InfoNGActivity {

    /**
     * Frames waiting to go out in one execRequests call; sendCommand clears it, then either it or
     * the handler fills it for the current phase.
     */
    protected ArrayList<byte[]> mRequests = new ArrayList<>(1);

    /**
     * Built with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that creates the activity, and the BLE manager's messages run there, one at a time.
     */
    protected Handler mBleHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive while the activity is not in the foreground are dropped whole,
            // including connection results, so nothing is sent for them.
            if (mInForeground) {
                switch (msg.what) {
                    // BLE Manager
                    case 4901:
                        // Connection established: the continue/cancel dialog is hidden and the
                        // progress display shown while the frames for mPhase are built and sent.
                        mContinueCancelAlertDialog.hide();
                        mApp.mInfoManager.showProgress(mThisActivity);
                        Bundle resultBundleConnect = msg.getData();
                        // The signal strength comes from the message data under "blemanager_rssi"
                        // and falls back to 0 when the key is absent.
                        if (resultBundleConnect != null) {
                            mApp.getOrgProduct().mGD.setRssi(resultBundleConnect.getInt("blemanager_rssi", 0));
                        }
                        // Skipped when the manager is gone; otherwise the frames built below for
                        // mPhase and the product kind are all passed to execRequests after the
                        // switch.
                        if (null != mApp.getBleManager()) {
                            if (mApp.getOrgProduct().isBluetoothAndNextGen()) {
                                switch (mPhase) {
                                    case 1: //Récupération des données initiales
                                        // Phase 1 replaces mRequests with the list returned by
                                        // installCodeRequest and appends to it, so the
                                        // install-code frames always come first, then status,
                                        // identification, characteristics and configuration.
                                        mRequests = mApp.getBleManager().mFrameManager.installCodeRequest();
                                        mRequests.addAll(mApp.getBleManager().mFrameManager.statusRequestNG());
                                        mRequests.addAll(mApp.getBleManager().mFrameManager.identificationRequestNG());
                                        mRequests.addAll(mApp.getBleManager().mFrameManager.readCaracRequest());
                                        mRequests.addAll(mApp.getBleManager().mFrameManager.readConfigRequestNG());
                                        break;

                                    case 7:	//Envoi Code Secu
                                        // Phases 7 to 12 append to the list that sendCommand
                                        // emptied, so only the frames for this phase are sent.
                                        mRequests.addAll(mApp.getBleManager().mFrameManager.writeCodeNG(mNewCode));
                                        break;

                                    case 8:	//Envoi Nom
                                        mRequests.addAll(mApp.getBleManager().mFrameManager.writeNameRequestNG(mNewName));
                                        break;

                                    case 9:	//Envoi Nom station
                                        // Phases 9 and 10 use the same next-gen name frame;
                                        // mNewNameStationOuLignePosition, set by
                                        // trtApresEcritureNomStationOuLigne, selects the output.
                                        mRequests.addAll(mApp.getBleManager().mFrameManager.writeOutputNameNG(mNewNameStationOuLigne, mNewNameStationOuLignePosition));
                                        break;

                                    case 10:	//Envoi Nom ligne
                                        mRequests.addAll(mApp.getBleManager().mFrameManager.writeOutputNameNG(mNewNameStationOuLigne, mNewNameStationOuLignePosition));
                                        break;

                                    case 11: //Envoi config to product
                                        // Same frame sequence as the connected branch of
                                        // sendCommand: the configuration from the copy product,
                                        // then one name frame per output, for i from 0 to
                                        // getNbOut() - 1.
                                        mRequests.addAll(mApp.getBleManager().mFrameManager.configurationRequestNG(mApp.getCpyProduct(), null));
                                        for (int i = 0; i < mApp.getCpyProduct().mMD.getNbOut(); i++) {
                                            mRequests.addAll(mApp.getBleManager().mFrameManager.writeOutputNameNG(mApp.getCpyProduct().mID.mStations[i].getName(), i));
                                        }
                                        // The type and misting flag are read from the original
                                        // product, not the copy being written.
                                        if (mApp.getOrgProduct().mMD.getType() == 82 && mApp.getOrgProduct().mMiD.isMisting()) {
                                            mRequests.addAll(mApp.getBleManager().mFrameManager.manualMistingRequestNG(2));
                                        }
                                        break;

                                    case 12: //Envoi mode au product
                                        // The chosen mode is written into the copy product first,
                                        // so the configuration frame built from that copy carries
                                        // the new mode.
                                        mApp.getCpyProduct().mMiD.setMisting(mNewMistingMode);
                                        mRequests.addAll(mApp.getBleManager().mFrameManager.configurationRequestNG(mApp.getCpyProduct(), mApp.getCpyProduct()));
                                        break;
                                }
                            } else {
                                switch (mPhase) {
                                    case 1: //Récupération des données initiales
                                        // Legacy initial read: install code and identification
                                        // always, then extra reads by type; a type not listed here
                                        // gets only those two.
                                        mRequests = mApp.getBleManager().mFrameManager.installCodeRequest();
                                        mRequests.addAll(mApp.getBleManager().mFrameManager.identificationRequest());
                                        switch (mApp.getOrgProduct().mMD.getType()) {
                                            case 34:
                                            case 226:
                                                mRequests.addAll(mApp.getBleManager().mFrameManager.statusRequest(mApp.getOrgProduct().mMD.getNbOut()));
                                                mRequests.addAll(mApp.getBleManager().mFrameManager.readConfig_IP_IS_Request(mApp.getOrgProduct().mMD.getNbOut()));
                                                break;
                                            case 66:
                                                mRequests.addAll(mApp.getBleManager().mFrameManager.readOLRequest());
                                                break;
                                            case 82:
                                                // For type 82 the reads depend on the misting flag
                                                // of the original product: a misting read, or status
                                                // plus a separate read.
                                                if (mApp.getOrgProduct().mMiD.isMisting()) {
                                                    mRequests.addAll(mApp.getBleManager().mFrameManager.readMistingRequest());
                                                } else {
                                                    mRequests.addAll(mApp.getBleManager().mFrameManager.statusRequest(mApp.getOrgProduct().mMD.getNbOut()));
                                                    mRequests.addAll(mApp.getBleManager().mFrameManager.readNRRequest());
                                                }
                                                break;
                                        }
                                        break;

                                    case 7:	//Envoi Code Secu
                                        // The legacy code change is two frames in order: the
                                        // install-mode request, then the install-end frame with
                                        // the new code.
                                        mRequests.addAll(mApp.getBleManager().mFrameManager.modeInstallRequest());
                                        mRequests.addAll(mApp.getBleManager().mFrameManager.installEndRequest(mNewCode));
                                        break;

                                    case 8:	//Envoi Nom
                                        mRequests.addAll(mApp.getBleManager().mFrameManager.writeNameRequest(mNewName));
                                        break;

                                    case 9:	//Envoi Nom station
                                        break;

                                    case 10: //Envoi Nom ligne
                                        // For phase 10 the whole copy product is converted to
                                        // binary and sent.
                                        mRequests.addAll(mApp.getBleManager().mFrameManager.toBinLightingProduct(mApp.getCpyProduct()));
                                        break;

                                    case 11: //Envoi config to product
                                        // The frame set is chosen by the copy product's type,
                                        // while the misting test uses the original; types other
                                        // than 66 and 82 take the default configuration frame.
                                        switch (mApp.getCpyProduct().mMD.getType()) {
                                            case 66:
                                                mRequests.addAll(mApp.getBleManager().mFrameManager.toBinLightingProduct(mApp.getCpyProduct()));
                                                break;
                                            case 82:
                                                if (mApp.getOrgProduct().mMiD.isMisting()) {
                                                    mRequests.addAll(mApp.getBleManager().mFrameManager.configurationRequestNR(mApp.getCpyProduct().mMiD));
                                                    mRequests.addAll(mApp.getBleManager().mFrameManager.manualMistingRequest(2));
                                                } else {
                                                    mRequests.addAll(mApp.getBleManager().mFrameManager.configurationRequestNR(mApp.getCpyProduct()));
                                                }
                                                break;
                                            default:
                                                mRequests.addAll(mApp.getBleManager().mFrameManager.configuration_IP_IS_Request(mApp.getCpyProduct()));
                                                break;
                                        }
                                        break;

                                    case 12: //Envoi mode au product
                                        mRequests.addAll(mApp.getBleManager().mFrameManager.modeRequest(mNewMistingMode));
                                        break;
                                }
                            }
                            // Execution de la/les requêtes
                            mApp.getBleManager().execRequests(mRequests);
                        }
                        break;

                    case 4902:
                        // Answer received. In phase 8 the manager stays up and the progress
                        // display stays visible; every other phase stops the manager and hides it
                        // first.
                        if (mPhase != 8) {
                            mApp.stopBleManager();
                            mApp.mInfoManager.hide();
                        }
                        mFirstConnect = false; // Désormais, on n'est plus sur la 1ere connexion
                        Bundle resultBundle = msg.getData();
                        // The answer data is handed to manageAnswer, inherited from the parent.
                        manageAnswer(resultBundle);
                        break;

                    case 4903:
                    case 4906:
                        // Codes 4903 and 4906 end the exchange: progress hidden, manager stopped,
                        // and playSound called with false.
                        mApp.mInfoManager.hide();
                        mApp.stopBleManager();
                        mSoundPlayer.playSound(false);
                        break;

                    case 4904:
                        // Codes 4904 and 4905 each show their own inherited timeout message and
                        // leave the connection as it is.
                        showMsgBleTimeout1();
                        break;
                    case 4905:
                        showMsgBleTimeout2();
                        break;

                }
            }
        }
    };

    /***********************
     * Callback des boutons
     */

    @Override
    public void onClickDfu(View v) {
        // The dialog only opens while the product is online. Its positive button returns result
        // code 1 to the caller and closes this activity; the negative button does nothing, and the
        // dialog closes on its own.
        if (mApp.getOrgProduct().mCD.isOnline()) {
            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            adb.setMessage(R.string.miseajourtitre);
            adb.setNegativeButton(R.string.plustard, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // User clicked cancel button
                }
            });
            adb.setPositiveButton(R.string.miseajour, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // User clicked ok button
                    setResult(1);
                    finish();
                }
            });
            AlertDialog dlg = adb.show();
            // The message view and buttons exist only once the dialog is shown, so they are styled
            // after show().
            TextView messageTextView = (TextView) dlg.findViewById(android.R.id.message);
            messageTextView.setGravity(Gravity.CENTER);

            Button nbutton = dlg.getButton(DialogInterface.BUTTON_NEGATIVE);
            nbutton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
            Button pbutton = dlg.getButton(DialogInterface.BUTTON_POSITIVE);
            pbutton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
        }
    }

    @Override
    public void onClickClef(View v) {
        // Status detection is stopped so polling does not run alongside the key-change exchange.
        mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable); // We interrupt detection.

        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.simple_edittext_layout, null);
        final EditText keyEditText = (EditText) dialogView.findViewById(R.id.editText);

        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        String ccs = getResources().getString(R.string.changementclefsecu);

        adb.setTitle(R.string.changerclef);
        // The format string takes the product's current name from the original product.
        adb.setMessage(java.lang.String.format(ccs, mApp.getOrgProduct().mGD.getName()));

        keyEditText.setHint(R.string.maxseptchiffres);
        keyEditText.setFocusable(true);
        // Input limits come from mKeyInputFilter in the parent, and the input type is numeric.
        keyEditText.setFilters(new InputFilter[]{mKeyInputFilter});
        keyEditText.setInputType(InputType.TYPE_CLASS_NUMBER);

        adb.setView(dialogView);
        adb.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(keyEditText.getWindowToken(), 0);
            }
        });
        adb.setPositiveButton(R.string.valider, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                String value = keyEditText.getText().toString();
                // The text watcher keeps OK enabled only for 1 to 7 characters, so the largest
                // value, 9999999, fits easily in an int.
                mNewCode = Integer.parseInt(value);
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(keyEditText.getWindowToken(), 0);
                // Phase 7 makes the connected handler build the code-change frames from mNewCode.
                mPhase = 7; // ChgtClefSecu
                sendCommand();
            }
        });
        final AlertDialog aDlg = adb.show();

        // Affiche le clavier a l'ouverture du dialogue
        aDlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        // Centering is done by the inherited centerAlertDlg once the dialog is shown.
        centerAlertDlg(aDlg);

        // OK starts disabled because the field is empty; the watcher turns it on once there is
        // input.
        aDlg.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        keyEditText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                Button okButton = aDlg.getButton(DialogInterface.BUTTON_POSITIVE);
                String nom = keyEditText.getText().toString();
                // Example: "1234" has length 4, so OK is on; an empty field or "12345678" turns it
                // off.
                if (nom.length() == 0 || nom.length() > 7) {
                    okButton.setEnabled(false);
                } else {
                    okButton.setEnabled(true);
                }
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
        });

        Button nbutton = aDlg.getButton(DialogInterface.BUTTON_NEGATIVE);
        nbutton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
        Button pbutton = aDlg.getButton(DialogInterface.BUTTON_POSITIVE);
        pbutton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
    }

    /**
     * Asks for confirmation only when the pressed button differs from the current mode: misting
     * pressed while not misting, or irrigation pressed while misting. Pressing the mode already in
     * use does nothing.
     */
    public void onClickModeButton(final View v) {
        // Si brumisation et misting a false OU irri et misting a true
        if ((v == mMistingButton && !mApp.getOrgProduct().mMiD.isMisting())
                || (v == mIrrigationButton && mApp.getOrgProduct().mMiD.isMisting())) {
            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            adb.setTitle(R.string.changermodetitre);
            adb.setMessage(java.lang.String.format(getString(R.string.changermodetext), ((Button) v).getText()));
            adb.setNegativeButton(R.string.non, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // User clicked cancel button
                    dialog.dismiss();
                }
            });
            adb.setPositiveButton(R.string.oui, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // User clicked ok button
                    dialog.dismiss();
                    // True when the misting button was pressed and false for irrigation, then sent
                    // as phase 12.
                    mNewMistingMode = v == mMistingButton;
                    mApp.mInfoManager.showProgress(mThisActivity);
                    mPhase = 12;
                    sendCommand();
                }
            });
            AlertDialog dlg = adb.show();
            TextView messageTextView = (TextView) dlg.findViewById(android.R.id.message);
            messageTextView.setGravity(Gravity.CENTER);

            Button nbutton = dlg.getButton(DialogInterface.BUTTON_NEGATIVE);
            nbutton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
            Button pbutton = dlg.getButton(DialogInterface.BUTTON_POSITIVE);
            pbutton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
        }
    }

    @Override
    protected void updateModeButtons(boolean isInMistingMode) {
        // Exactly one of the two mode buttons ends up selected, matching the given mode.
        if (isInMistingMode) {
            selectModeButton(mMistingButton);
        } else {
            selectModeButton(mIrrigationButton);
        }
    }

    protected void selectModeButton(Button buttonToSelect) {
        // Buttons are matched by view id, so the given button must carry the id of one of these
        // two for one to be selected.
        Button[] modeButtons = { mIrrigationButton, mMistingButton };

        for (int i = 0; i < modeButtons.length; i++) {
            if (modeButtons[i].getId() == buttonToSelect.getId()) {
                modeButtons[i].setSelected(true);
            } else {
                modeButtons[i].setSelected(false);
            }
        }
    }

    /*******************************
     * Rappel des méthodes abstraites
     */

    @Override
    public void bleTimeoutStop() {
        // Runs on a BLE timeout: the same cleanup as a failure message, plus clearing the
        // first-connection flag.
        mApp.mInfoManager.hide();
        mApp.stopBleManager();
        mSoundPlayer.playSound(false);
        if (mFirstConnect) {
            mFirstConnect = false;
        }
        // In phase 8 the header is set back to the copy product's name.
        if (mPhase == 8) {
            mEnteteTextView.setText(mApp.getCpyProduct().mGD.getName());
        }
    }

    @Override
    protected void trtApresEcritureNomStationOuLigne(int position) {
        // The position is stored for the handler, but a name is only sent for next-gen products.
        // Type 66 reads the line name from mRD.mLines and every other type reads the station name
        // from mID.mStations, using the same index.
        mNewNameStationOuLignePosition = position;
        if (mApp.getOrgProduct().isBluetoothAndNextGen()) {
            if (mApp.getOrgProduct().mMD.getType() == 66) {
                mNewNameStationOuLigne = mApp.getCpyProduct().mRD.mLines[position].getName();
                writeNameLigneRequest();
            } else {
                mNewNameStationOuLigne = mApp.getCpyProduct().mID.mStations[position].getName();
                writeNameStationRequest();
            }
        }
    }

    @Override
    protected void writeNameRequest() {
        // Phase 8 sends the copy product's name, saved in mNewName before connecting.
        mPhase = 8; // Update name.
        mNewName = mApp.getCpyProduct().mGD.getName();
        sendCommand();
    }

    @Override
    protected void eraseRequest() {
        // Phase 11 writes the copy product's whole configuration, either at once when connected or
        // after connecting.
        mPhase = 11;
        sendCommand();
    }

    @Override
    protected void recover() {
        // Phase 1 reconnects and reads all of the product's data again.
        mPhase = 1;
        sendCommand();
    }

    /***************************
     * Méthodes de communication
     */

    protected void writeNameStationRequest() {
        // Phase 9 renames one station, using mNewNameStationOuLigne and its position.
        mPhase = 9;
        sendCommand();
    }

    protected void writeNameLigneRequest() {
        // Phase 10 renames one line; the legacy path sends the whole lighting product instead.
        mPhase = 10;
        sendCommand();
    }

    protected void sendCommand() {
        // Cleared first so frames left over from an earlier phase are not sent again.
        mRequests.clear();
        // Only phase 11 can reuse an open connection: the frames are built and sent right away,
        // with the same choice of frames as the handler's phase 11.
        if (mPhase == 11) {
            if (mApp.getBleManager().isConnected()) {
                if (mApp.getOrgProduct().isBluetoothAndNextGen()) {
                    mRequests.addAll(mApp.getBleManager().mFrameManager.configurationRequestNG(mApp.getCpyProduct(), null));
                    for (int i = 0; i < mApp.getCpyProduct().mMD.getNbOut(); i++) {
                        mRequests.addAll(mApp.getBleManager().mFrameManager.writeOutputNameNG(mApp.getCpyProduct().mID.mStations[i].getName(), i));
                    }
                    if (mApp.getOrgProduct().mMD.getType() == 82 && mApp.getOrgProduct().mMiD.isMisting()) {
                        mRequests.addAll(mApp.getBleManager().mFrameManager.manualMistingRequestNG(2));
                    }
                } else {
                    switch (mApp.getCpyProduct().mMD.getType()) {
                        case 66:
                            mRequests.addAll(mApp.getBleManager().mFrameManager.toBinLightingProduct(mApp.getCpyProduct()));
                            break;
                        case 82:
                            if (mApp.getOrgProduct().mMiD.isMisting()) {
                                mRequests.addAll(mApp.getBleManager().mFrameManager.configurationRequestNR(mApp.getCpyProduct().mMiD));
                                mRequests.addAll(mApp.getBleManager().mFrameManager.manualMistingRequest(2));
                            } else {
                                mRequests.addAll(mApp.getBleManager().mFrameManager.configurationRequestNR(mApp.getCpyProduct()));
                            }
                            break;
                        default:
                            mRequests.addAll(mApp.getBleManager().mFrameManager.configuration_IP_IS_Request(mApp.getCpyProduct()));
                            break;
                    }
                }
                // Runs the frames on the current connection; the answers then reach mBleHandler as
                // the later messages.
                mApp.getBleManager().execRequests(mRequests);
            } else {
                // When not connected, the handler is set before connecting so the connected
                // message reaches mBleHandler, which builds the phase 11 frames.
                mApp.mInfoManager.showProgress(mThisActivity);
                mApp.getBleManager().setHandler(mBleHandler);
                mApp.getBleManager().connect(mApp.getOrgProduct());
            }
        } else {
            // Every other phase always connects again, and the frames are built in the handler
            // once it reports the connection.
            mApp.mInfoManager.showProgress(mThisActivity);
            mApp.getBleManager().setHandler(mBleHandler);
            mApp.getBleManager().connect(mApp.getOrgProduct());
        }
    }

    @Override
    public void setOnline(boolean isOnline) {
        // The mode buttons follow the online state, so no mode change can start while offline.
        super.setOnline(isOnline);
        mIrrigationButton.setEnabled(isOnline);
        mMistingButton.setEnabled(isOnline);
    }
}
