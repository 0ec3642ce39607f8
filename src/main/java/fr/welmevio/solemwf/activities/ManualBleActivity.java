/*
 * Sends the manual commands chosen in `ManualActivity` to the product over Bluetooth Low Energy.
 * Each overridden hook fills `mRequests` with frames for the command, followed by a status
 * request, and then starts a connection. The handler reacts to the BLE manager's messages: once
 * connected it sends the queued frames, and when the transfer ends it plays a success or failure
 * sound, applies the returned status and alarm information, and refreshes the buttons. Frames are
 * built in one of two formats, depending on whether the product is Bluetooth next generation.
 */
package fr.welmevio.solemwf.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.Utilitaires;
import fr.welmevio.wfblbases.WFBLUtils;

import java.util.ArrayList;

public class ManualBleActivity extends ManualActivity {

    /**
     * Frames built by the most recent hook call. They are read by the handler when the connection
     * is established, so they must be filled before `sendCommand` runs.
     */
    private ArrayList<byte[]> mRequests = new ArrayList<>(1);
    private int mNbConnect = 0;

    /**
     * Receives the BLE manager's progress messages for this screen. `sendCommand` registers it
     * before connecting, so every result of that connection arrives here.
     */
    protected Handler mBleHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 4901: // connexion etablie : envoi des requetes
                    // The connection dialog is closed and the progress display shown while the
                    // queued frames, including the trailing status request, are executed.
                    mContinueCancelAlertDialog.hide();
                    mApp.mInfoManager.showProgress(mThisActivity);
                    mApp.getBleManager().execRequests(mRequests);
                    break;
                case 4902: // fin de transfert
                    mApp.mInfoManager.hide();
                    /*
                     * La connexion au boitier a reussi et un message de fin de
                     * transfert a ete recu. a. Le bundle possede une cle
                     * "erreurs" s'il y a eu une erreur de transfert b. Le
                     * bundle possede une cle "statut" s'il n'y a pas eu
                     * d'erreur de transfert
                     */
                    final Bundle resultBundle = msg.getData();
                    // The BLE session ends as soon as the transfer result arrives, whether or not
                    // it contains errors.
                    mApp.stopBleManager();
                    ArrayList<String> errorsArray = resultBundle.getStringArrayList("erreurs");
                    if (errorsArray != null) {
                        // on a recu une liste d'erreurs sous forme
                        // d'ArrayList<String>
                        mSoundPlayer.playSound(false);
                    } else {
                        // -- Pas d'eu d'erreur de transfert --
                        Bundle statusBundle = resultBundle.getBundle("statut");

                        // A status bundle is copied into the product's irrigation state, and the
                        // buttons are re-evaluated because the send button depends on the product
                        // being online.
                        if (statusBundle != null) {
                            // on a recu un objet Bundle contenant le statut
                            mSoundPlayer.playSound(true);
                            Utilitaires.setStatusIrrigation(mApp.getOrgProduct(), statusBundle);
                            updateSendAndStopButton();
                        } // end status
                    } // end erreurs

                    // Test gestion d'alarme.
                    Bundle infBundle = resultBundle.getBundle("informations");
                    // Both alarm flags are cleared first, so an alarm that is no longer reported
                    // does not stay set. Each flag is then raised only if the "alarme" text
                    // contains "pile" or "heure".
                    if (infBundle != null) {
                        mApp.getOrgProduct().mGD.setAlarmeHeure(false);
                        mApp.getOrgProduct().mGD.setAlarmePile(false);

                        if (infBundle.getString("alarme") != null) {
                            // The battery dialog appears only when the device type is a battery
                            // model, even if "pile" is reported for another type.
                            if (infBundle.getString("alarme").contains("pile") && WFBLUtils.isBattery(mApp.getOrgProduct().mMD.getType())) {
                                mApp.getOrgProduct().mGD.setAlarmePile(true);
                                AlertDialog.Builder adb = new AlertDialog.Builder(ManualBleActivity.this);
                                adb.setMessage(getString(R.string.batteriealertemessage));
                                adb.setTitle(getString(R.string.batteriealerte));
                                adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                });
                                AlertDialog pAlert = adb.show();
                                // The positive button can be fetched only after `show()`; it is
                                // then tinted with the application's green.
                                Button pbutton = pAlert.getButton(DialogInterface.BUTTON_POSITIVE);
                                pbutton.setTextColor(ContextCompat.getColor(mThisActivity, R.color.welmevio_green));
                            }
                            if (infBundle.getString("alarme").contains("heure")) {
                                mApp.getOrgProduct().mGD.setAlarmeHeure(true);
                            }
                        }
                    }
                    break;
                case 4904: // premier timeout
                    showMsgBleTimeout1();
                    break;
                case 4905: // second timeout
                    showMsgBleTimeout2();
                    break;
                case 4903: // echec de connexion
                // A connection failure and a disconnection are handled the same way: hide the
                // progress display, stop the BLE manager and play the failure sound.
                case 4906: // deconnexion
                    mApp.mInfoManager.hide();
                    mApp.stopBleManager();
                    mSoundPlayer.playSound(false);
                    break;
                default:
                    break;
            } // switch msg.what
        } // handleMessage
    };

    /**
     * The handler must be attached before `connect`, otherwise the connection message that
     * triggers sending `mRequests` would not reach this screen.
     */
    private void sendCommand() {

        mNbConnect = 0;

        mApp.getBleManager().setHandler(mBleHandler);
        mApp.getBleManager().connect(mApp.getOrgProduct());
    }

    @Override
    protected void manualRunProgramRequest(int pgmSelection) {
        // Cleared on each command, so only this command and its status request are sent.
        // Next-generation frames take the 1-based program number, while older frames take a
        // zero-based index plus the product's output count.
        mRequests.clear();
        if (mApp.getOrgProduct().isBluetoothAndNextGen()) {
            mRequests.addAll(mApp.getBleManager().mFrameManager.manualRunProgramRequestNG(pgmSelection));
            mRequests.addAll(mApp.getBleManager().mFrameManager.statusRequestNG());
        } else {
            mRequests.addAll(mApp.getBleManager().mFrameManager.manualRunProgramRequest(pgmSelection - 1, mApp.getOrgProduct().mMD.getNbOut()));
            mRequests.addAll(mApp.getBleManager().mFrameManager.statusRequest(mApp.getOrgProduct().mMD.getNbOut()));
        }
        sendCommand();
    }

    @Override
    public void onClickStop(View v) {
        super.onClickStop(v);
    }

    @Override
    protected void manualStopRequest() {
        mRequests.clear();
        if (mApp.getOrgProduct().isBluetoothAndNextGen()) {
            mRequests.addAll(mApp.getBleManager().mFrameManager.manualStopRequestNG());
            mRequests.addAll(mApp.getBleManager().mFrameManager.statusRequestNG());
        } else {
            mRequests.addAll(mApp.getBleManager().mFrameManager.manualStopRequest(mApp.getOrgProduct().mMD.getNbOut()));
            mRequests.addAll(mApp.getBleManager().mFrameManager.statusRequest(mApp.getOrgProduct().mMD.getNbOut()));
        }
        sendCommand();
    }

    @Override
    protected void manualTestValvesRequest(int duration) {
        mRequests.clear();
        if (mApp.getOrgProduct().isBluetoothAndNextGen()) {
            // Next-generation frames take the duration multiplied by 60 (15 minutes becomes 900),
            // while older frames take the minutes unchanged along with the output count.
            mRequests.addAll(mApp.getBleManager().mFrameManager.manualRunValvesRequestNG(duration * 60));
            mRequests.addAll(mApp.getBleManager().mFrameManager.statusRequestNG());
        } else {
            mRequests.addAll(mApp.getBleManager().mFrameManager.manualRunValvesRequest(duration, mApp.getOrgProduct().mMD.getNbOut()));
            mRequests.addAll(mApp.getBleManager().mFrameManager.statusRequest(mApp.getOrgProduct().mMD.getNbOut()));
        }
        sendCommand();
    }

    @Override
    protected void manualRunValveRequest(int numValve, int duration) {
        mRequests.clear();
        if (mApp.getOrgProduct().isBluetoothAndNextGen()) {
            // The zero-based valve index is converted back to the station number for
            // next-generation frames (index 0 becomes station 1), while older frames keep the
            // zero-based index.
            mRequests.addAll(mApp.getBleManager().mFrameManager.testValvesRequestNG(numValve + 1, duration * 60));
            mRequests.addAll(mApp.getBleManager().mFrameManager.statusRequestNG());
        } else {
            mRequests.addAll(mApp.getBleManager().mFrameManager.manualRunValveRequest(numValve, duration, mApp.getOrgProduct().mMD.getNbOut()));
            mRequests.addAll(mApp.getBleManager().mFrameManager.statusRequest(mApp.getOrgProduct().mMD.getNbOut()));
        }
        sendCommand();
    }

    @Override
    public void bleTimeoutStop() {
        mApp.mInfoManager.hide();
        mApp.stopBleManager();
        mSoundPlayer.playSound(false);
    }


}// class
