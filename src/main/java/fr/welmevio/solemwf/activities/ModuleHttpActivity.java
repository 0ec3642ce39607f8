/*
 * Talks to an irrigation module over HTTP, either directly on the network or through the web
 * server, and turns each asynchronous reply into product and screen updates. Each request method
 * sets mPhase, shows the busy indicator and calls a sender that picks the route from the
 * connection flags and passes mHttpHandler to the product. Replies arrive in mHttpHandler, which
 * sends successes to gereReponseOK by action code and failures to gereReponseAvecErreur. The
 * handlers chain requests: identification leads to reading the configuration, the read leads to a
 * status read, and a name write leads to a configuration write. Any failure clears both route
 * flags, so later senders fail at once through PBLancementCommande.
 */
package fr.welmevio.solemwf.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;

import fr.welmevio.httplink.CommandeManuelleIrrigation;
import fr.welmevio.solemwf.DataManager;
import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.com.WebConstants;
import fr.welmevio.wfblbases.IrrigationStation;
import fr.welmevio.wfblbases.WFBLUtils;

public class ModuleHttpActivity extends ModuleActivity {


    /**
     * Delay in milliseconds passed to statusRefresh after a configuration read, a configuration
     * write or a manual command, so status is read back almost at once.
     */
    private static final int    DELAI_STATUS_IMMEDIAT = 500;
    private static final int    DELAI_STATUS_PERIODIQUE = 5 * 1000;


    /**
     * Receives every HTTP result on the UI thread. Its bundle carries the action code, a result
     * where 1 means success, an error parameter, and a flag that is true for a read and false for
     * a write.
     */
    protected Handler mHttpHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Replies that arrive while the screen is not in the foreground are dropped and only
            // the phase is reset, so no dialog or UI update runs on a hidden activity.
            if( mInForeground ) {
                int action = msg.getData().getInt("fr.welmevio.wfblbases.cteswfbl.urlaction", 0);
                int	resultat = msg.getData().getInt("fr.welmevio.wfblbases.cteswfbl.resultat", 0);
                int parametre = msg.getData().getInt("fr.welmevio.wfblbases.cteswfbl.parametre", 0);
                boolean	bGet = msg.getData().getBoolean("fr.welmevio.wfblbases.cteswfbl.fonction");

                if( 1 == resultat ) {
                    // After a change of internet settings the success handling is postponed by 8
                    // seconds; gereReponseOK then clears mInternetChange, so only the first reply
                    // after the change is delayed.
                    if (mInternetChange) {
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                               gereReponseOK(action, bGet);
                        }
                        }, 8000);
                    }
                    else {
                        gereReponseOK(action, bGet);
                    }
                }
                else {
                    gereReponseAvecErreur(action, bGet, resultat, parametre);
                }
            }
            else {
                mPhase = 0;
            }
        }
    };



    @Override
    protected void configRequest() {
        showBusy(true);

        mPhase = 4;
        EcritConfiguration();
    }

    @Override
    protected void nameRequest() {
        mNewName = mApp.getCpyProduct().mGD.getName();
        mOldName = mApp.getOrgProduct().mGD.getName();

        mApp.getOrgProduct().mGD.setName(mNewName);

        mPhase = 8;
        ecritLeNom();
    }

    @Override
    protected void requestRead() {
        showBusy(true);

        mPhase = 1;
        LitConfiguration();
    }

    @Override
    protected void requestStatus() {
        if( mApp.getOrgProduct().mCD.isOnline() ) {
            if( mImmediateStatus ) {
                mImmediateStatus = false;

                showBusy(true);

                mPhase = 3;
                LitEtat();
            }
            else {
                if (mStatusLaps < 11) {
                    mStatusLaps++;

                    showBusy(true);

                    mPhase = 3;
                    LitEtat();
                }
            }
        }
    }

    @Override
    protected void resetAnomalyStation(int numStation) {
        showBusy(true);

        mPhase = 5;
        acquitteDefautVoies(numStation);

    }

    /**
     * Dispatches a successful reply by action code. It uses mPhase to tell a name write that must
     * be followed by a configuration write apart from other writes under the same action.
     */
    private void gereReponseOK(int action, boolean bGET) {
        if (mInternetChange) {
            mInternetChange = false;
        }

        switch( action ) {
            case 2: // Identification ou écriture du nom
                // A successful identification normally goes on to read the configuration. When the
                // module is reached by network with web server mode 1 and its serial number is
                // blacklisted, a popup is shown instead and nothing is read.
                if( bGET ) {
                    if( mApp.getOrgProduct().mCD.isByNet() && (1 == mApp.getOrgProduct().mGD.getWebSrv()) ) {
                        if (DataManager.checkBlacklisted(mApp.getOrgProduct().mMD.getSN())) {
                            showBlackListedPopup();
                        }
                        else {
                            requestRead();
                        }
                    }
                    else {
                        requestRead();
                    }
                }
                else {
                    // Phase 8 means this reply confirms a name write. The name and update time are
                    // copied into both products and saved, then configRequest starts the
                    // configuration write that completes the save.
                    if( 8 == mPhase ) {
                        mApp.getOrgProduct().mGD.setName(mNewName);
                        mApp.getCpyProduct().mGD.setName(mNewName);
                        mApp.getOrgProduct().mGD.setUpdatedAt(mApp.getCpyProduct().mGD.getUpdatedAt());

                        DataManager.saveProduct(mApp.getOrgProduct());

                        mEnteteTextView.setText(mApp.getCpyProduct().mGD.getName());

                        configRequest();
                    }
                    else {
                        DataManager.saveProduct(mApp.getOrgProduct());
                        mEnteteTextView.setText(mApp.getCpyProduct().mGD.getName());
                        // mBlacklistOperation makes this write reply trigger a new configuration
                        // read. Otherwise the write is treated as finished, and status detection
                        // is scheduled 30 seconds later.
                        if(mBlacklistOperation) {
                            mBlacklistOperation = false;
                            requestRead();
                        }
                        else {
                            mSoundPlayer.playSound(true);
                            showBusy(false);
                            updateState();

                            // Initialise
                            mStatusDetectHandler.postDelayed(mStatusDetectRunnable, 30 * 1000);
                        }
                    }
                }
                break;

            case 10: // Etat
                DataManager.saveProduct(mApp.getOrgProduct());

                // The fresh status is copied into the working copy so the edited fields keep their
                // values while status displays update.
                mApp.getOrgProduct().copyStatusTo(mApp.getCpyProduct());

                // mBatteryReported is shared by the low-battery alarm and the empty-battery check
                // below. Whichever dialog appears first stops the other, and neither is shown
                // again while the flag stays set.
                if( mApp.getOrgProduct().mGD.getAlarmePile() && ! mBatteryReported ) {
                    mBatteryReported = true;
                    AlertDialog.Builder adb=new AlertDialog.Builder(this);
                    adb.setMessage(getString(R.string.batteriealertemessage));
                    adb.setTitle(getString(R.string.batteriealerte));
                    adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }

                    });
                    final AlertDialog alert = adb.show();
                    Button pbutton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                    pbutton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
                }
                updateState();

                updateIJCRssiAndBattery(mApp.getOrgProduct());

                // Alerte si batterie à 0
                if( WFBLUtils.isBattery(mApp.getOrgProduct().mMD.getType()) ) {
                    if( (0 == mApp.getOrgProduct().mGD.getBatterie()) && ! mBatteryReported) {
                        mBatteryReported = true;

                        AlertDialog.Builder adb=new AlertDialog.Builder(this);
                        adb.setMessage(R.string.batterievidemessage);
                        adb.setTitle(R.string.batterievide);
                        adb.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }

                        });
                        final AlertDialog alert = adb.show();
                        Button pbutton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                        pbutton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
                    }
                }

                showBusy(false);

                askStationAnomayReset();

                // Only the first status reply after opening reconciles the working copy. If a last
                // product is held, its fields are restored into the copy, but the original's
                // status and address are kept. Otherwise the copy is compared with the data just
                // read.
                if(isFirstStatus) {
                    boolean updateAfterRead = false;
                    if (mApp.getLastProduct() != null) {
                        mApp.getLastProduct().copyFieldsTo(mApp.getCpyProduct());
                        mApp.getOrgProduct().copyStatusTo(mApp.getCpyProduct());

                        mApp.getCpyProduct().mCD.setAddress(mApp.getOrgProduct().mCD.getAddress());

                        checkJustCreatedFlags();
                    } else {

                        // A differing product name, station names or programming means the module
                        // holds other data than the app. An automatic backup is then offered,
                        // unless either part is still marked just created.
                        if (!mApp.getCpyProduct().mGD.getName().equals(mApp.getOrgProduct().mGD.getName()) ||
                                (mApp.getCpyProduct().mID.areStationsNameDifferent(mApp.getOrgProduct().mID))) {
                            updateAfterRead = true;
                        }
                        if (mApp.getCpyProduct().mID.isProgrammingDifferent(mApp.getOrgProduct().mID))
                            updateAfterRead = true;

                        mApp.getOrgProduct().copyFieldsTo(mApp.getCpyProduct());
                        mApp.getOrgProduct().copyStatusTo(mApp.getCpyProduct());

                        if (updateAfterRead && (!mApp.getOrgProduct().mGD.isJustCreated()) && (!mApp.getOrgProduct().mID.isJustCreated())) {
                            // After the backup, the runnable marks both parts as just created
                            // before checking the flags, so the comparison above cannot offer
                            // another backup for them.
                            addBackup(mThisActivity.getString(R.string.automaticBackup), new Runnable() {
                                @Override
                                public void run() {
                                    mApp.getOrgProduct().mGD.setJustCreated(true);
                                    mApp.getOrgProduct().mID.setJustCreated(true);
                                    checkJustCreatedFlags();
                                }
                            }, null);
                        } else {
                            checkJustCreatedFlags();
                        }
                    }

                    updateSendButton();

                    initUiAfterRead();

                    mEnteteTextView.setText(mApp.getCpyProduct().mGD.getName());
                    updateSendButton();
                }

                isFirstStatus = false;
                break;

            case 11: // Commande manuelle
                statusRefresh(DELAI_STATUS_IMMEDIAT);
                break;

            case 12: // Configuration
                if( bGET ) {
                    // Reaction à la lecture de la conf
                    hasBeenRead = true;

                    mPhase = 0;

                    // Remplacement du nom des stations s'il est vide
                    for(int n=0; n<mApp.getOrgProduct().mMD.getNbOut(); n++) {
                        IrrigationStation stationTrt = mApp.getOrgProduct().mID.mStations[n];
                        if( 0 == stationTrt.getName().length() )
                            stationTrt.setName(String.format("%s %d", getString(R.string.station), n+1));
                    }

                    DataManager.saveProduct(mApp.getOrgProduct());

                    mSection1Adapter.setProduct(mApp.getOrgProduct());

                    // Lecture de l'état
                    statusRefresh(DELAI_STATUS_IMMEDIAT);
                }
                else {
                    // Reaction à l'écriture de la conf

                    mPhase = 0;

                    mApp.getOrgProduct().mISD.resetEnCoursSansAlarme();

                    mApp.getCpyProduct().mID.copyFieldsTo(mApp.getOrgProduct().mID);

                    DataManager.saveProduct(mApp.getOrgProduct());

                    mEnteteTextView.setText(mApp.getCpyProduct().mGD.getName());
                    mSendButton.setVisibility(View.INVISIBLE);

                    mSoundPlayer.playSound(true);
                    updateState();

                    statusRefresh(DELAI_STATUS_IMMEDIAT);

                    IJCReportModuleDatasSent(mApp.getOrgProduct());
                    IJCReportProgramsDatasSent(mApp.getOrgProduct());

                    // Pending push updates are handled only once the configuration write has
                    // ended, here on success or in the error handler on failure.
                    if( mApp.pushHasBeenReceived )
                        checkModuleUpdateReceived();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Warns of the lost connection only once, while mWarningTold is unset, and clears both route
     * flags so that later senders fall through to PBLancementCommande.
     */
    private void gereReponseAvecErreur(int action, boolean bGET, int erreur, int parametre) {
        mApp.mInfoManager.hide();
        if( ! mWarningTold) {
            mSoundPlayer.playSound(false);
            mApp.mInfoManager.showMessage(mThisActivity, R.string.connectperdue);
            mWarningTold = true;
        }

        mApp.getOrgProduct().mCD.setByNet(false);
        mApp.getOrgProduct().mCD.setByWebSrv(false);
        updateState();

        // Phase 4 was a configuration write, so pending push updates are checked here as on
        // success. Phase 8 was a name write, so the optimistic name set in nameRequest is
        // reverted.
        switch( mPhase ) {
            case 4:
                mPhase = 0;
                if( mApp.pushHasBeenReceived )
                    checkModuleUpdateReceived();
                break;

            case 8:
                mApp.getOrgProduct().mGD.setName(mOldName);
                break;

            default:
                break;
        }

        mPhase = 0;
    }

    /**
     * Runs when no request could be started, either because no route flag is set or because the
     * product call returned false. It drops both routes, plays the failure sound and resets the
     * phase.
     */
    private void PBLancementCommande() {

        mApp.getOrgProduct().mCD.setByNet(false);
        mApp.getOrgProduct().mCD.setByWebSrv(false);

        mSoundPlayer.playSound(false);
        showBusy(false);
        updateState();

        mPhase = 0;
    }

    @Override
    protected void requestInfo() {
        boolean bOK =false;

        showBusy(true);

        // The network route passes false and the web server route passes true as the second
        // argument. If neither flag is set, bOK stays false.
        if(mApp.getOrgProduct().mCD.isByNet())
            bOK = mApp.getOrgProduct().Identifie(mHttpHandler,false, WebConstants.getBaseUrl(mThisActivity), mApp.GetPreferenceGID());
        else if(mApp.getOrgProduct().mCD.isByWebSrv())
            bOK = mApp.getOrgProduct().Identifie(mHttpHandler,true, WebConstants.getBaseUrl(mThisActivity), mApp.GetPreferenceGID());

        if( ! bOK)
            PBLancementCommande();
    }

    @Override
    protected void ecritLeNom() {
        boolean bOK = false;

        showBusy(true);

        if(mApp.getOrgProduct().mCD.isByNet())
            bOK = mApp.getOrgProduct().EcritNom(mHttpHandler,false, WebConstants.getBaseUrl(mThisActivity),mApp.GetPreferenceGID(),"nom");
        else if(mApp.getOrgProduct().mCD.isByWebSrv())
            bOK = mApp.getOrgProduct().EcritNom(mHttpHandler,true, WebConstants.getBaseUrl(mThisActivity),mApp.GetPreferenceGID(),"nom");

        if( ! bOK)
            PBLancementCommande();
    }

    @Override
    protected void ecritParametresInternet() {
        boolean bOK = false;

        showBusy(true);

        // Uses the same name-write call as ecritLeNom, but with "internet" as the last argument
        // instead of "nom".
        if(mApp.getOrgProduct().mCD.isByNet())
            bOK = mApp.getOrgProduct().EcritNom(mHttpHandler,false, WebConstants.getBaseUrl(mThisActivity),mApp.GetPreferenceGID(),"internet");
        else if(mApp.getOrgProduct().mCD.isByWebSrv())
            bOK = mApp.getOrgProduct().EcritNom(mHttpHandler,true, WebConstants.getBaseUrl(mThisActivity),mApp.GetPreferenceGID(),"internet");

        if( ! bOK)
            PBLancementCommande();
    }

    private void LitConfiguration() {
        boolean bOK = false;

        if(mApp.getOrgProduct().mCD.isByNet())
            bOK = mApp.getOrgProduct().LitConfiguration(mHttpHandler,false, WebConstants.getBaseUrl(mThisActivity),mApp.GetPreferenceGID());
        else if(mApp.getOrgProduct().mCD.isByWebSrv())
            bOK = mApp.getOrgProduct().LitConfiguration(mHttpHandler,true, WebConstants.getBaseUrl(mThisActivity),mApp.GetPreferenceGID());

        if( ! bOK)
            PBLancementCommande();
    }

    protected void EcritConfiguration() {
        showBusy(true);

        // bOK reflects only which route flag is set. The return value of the configuration send is
        // not used.
        boolean bOK = mApp.getOrgProduct().mCD.isByNet();
        if( bOK )
            mApp.getOrgProduct().EcritConfiguration(mHttpHandler,false, WebConstants.getBaseUrl(mThisActivity),mApp.GetPreferenceGID(),mApp.getCpyProduct().mID);
        else {
            bOK = mApp.getOrgProduct().mCD.isByWebSrv();
            if (bOK)
                mApp.getOrgProduct().EcritConfiguration(mHttpHandler,true, WebConstants.getBaseUrl(mThisActivity),mApp.GetPreferenceGID(),mApp.getCpyProduct().mID);
        }

        if( ! bOK)
            PBLancementCommande();
    }

    private void LitEtat() {
        boolean bOK = false;

        if(mApp.getOrgProduct().mCD.isByNet())
            bOK = mApp.getOrgProduct().LitEtat(mHttpHandler,false, WebConstants.getBaseUrl(mThisActivity),mApp.GetPreferenceGID());
        else if(mApp.getOrgProduct().mCD.isByWebSrv())
            bOK = mApp.getOrgProduct().LitEtat(mHttpHandler,true, WebConstants.getBaseUrl(mThisActivity),mApp.GetPreferenceGID());

        if( ! bOK)
            PBLancementCommande();
    }


    /**
     * Posts the shared status-detection runnable after the given delay. That runnable runs in the
     * base activity, which presumably leads to requestStatus.
     */
    private void statusRefresh(int delay) {

        mStatusDetectHandler.postDelayed(mStatusDetectRunnable, delay);
    }



    private void acquitteDefautVoies(int numStation) {
        boolean bOK = false;

        // Builds a manual command that acknowledges the fault on the given station. It is sent
        // like any other command, and its reply is handled as action 11.
        CommandeManuelleIrrigation newCmd = new CommandeManuelleIrrigation();
        newCmd.acquitDefautVoie(numStation);
        if(mApp.getOrgProduct().mCD.isByNet())
            bOK = mApp.getOrgProduct().EffectueCommandeManuelle(mHttpHandler,false, WebConstants.getBaseUrl(mThisActivity),mApp.GetPreferenceGID(),newCmd);
        else if(mApp.getOrgProduct().mCD.isByWebSrv())
            bOK = mApp.getOrgProduct().EffectueCommandeManuelle(mHttpHandler,true, WebConstants.getBaseUrl(mThisActivity),mApp.GetPreferenceGID(),newCmd);

        if( ! bOK)
            PBLancementCommande();
    }



    //Clic sur l'info
    @Override
    public void clickInfo() {
        Intent infoIntent = new Intent( this, InfoHTTPNGActivity.class);
        // The result of the info screen comes back to onActivityResult under request code 4041.
        startActivityForResult(infoIntent, 4041);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }
}
