/*
 * Runs a firmware update of one Bluetooth product as a step machine split over two threads. The
 * constructor starts this worker thread, whose run loop blocks on mWaitHandle, while
 * mBLDFUHandler, built on the constructing thread's Looper, executes the posted run… methods that
 * scan, exchange BLE frames or start DfuBaseService. Replies come back through mBLDFUHandler (scan
 * results), mBleHandler (BLE frames) or mDfuUpdateReceiver (DFU broadcasts), and each of these
 * puts Step or Stop on the queue; on Step, run calls the finEtape method for the current mEtape,
 * which sets the next mEtape and posts its runnable. With a first scan result of 4 the steps run
 * in numeric order: end installation, read and back up the product, enter the bootloader, rescan,
 * DFU, rescan, identify, then restore configuration and time. Progress and outcomes reach the
 * caller's handler through EnvoiNotificationClient as a step code with result, parameter and
 * product address.
 */
package fr.welmevio.solemwf.com;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import fr.welmevio.blelink.bl.MaitreAction_DFUScan;
import fr.welmevio.blelink.bl.dfu.DfuBaseService;
import fr.welmevio.solemwf.App;
import fr.welmevio.solemwf.DataManager;
import fr.welmevio.solemwf.Log;
import fr.welmevio.solemwf.Utilitaires;
import fr.welmevio.wfblbases.IrrigationProgram;
import fr.welmevio.wfblbases.IrrigationStation;
import fr.welmevio.wfblbases.MistingData;
import fr.welmevio.wfblbases.RelayLine;
import fr.welmevio.wfblbases.SuiviErreurs;
import fr.welmevio.wfblshared.Product;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

//****************************************************************************
//Description:  class pour la gestion des interactions avec un produit 
//              bluetooth

public class BLDFU extends Thread {

    /**
     * Log tag passed to SuiviErreurs, together with the method name, whenever a step catches an
     * exception.
     */
    public String TAG = BLDFU.class.getSimpleName();

    /**
     * Events the worker loop takes from mWaitHandle: Step runs the end handler of the step
     * currently held in mEtape, Stop clears the loop flag so run returns.
     */
    enum Event { Step, Stop }

    /**
     * Step codes stored in mEtape; the value only selects a case in run and in mBleHandler, and
     * the order of steps is set by the finEtape methods. For example, a first scan result of 4
     * walks 1, 2, 3, 4, 5, 6, 7, 8, 9; a result of 5 skips 2, and a result of 3 jumps straight
     * from 1 to 6.
     */
    private final int ETAPE_CHECK_ETAT                      = 1;
    private final int ETAPE_FIN_INSTALLATION                = 2;
    private final int ETAPE_LECTURE                         = 3;
    private final int ETAPE_PASSAGE_MODEBOOTLOADER          = 4;
    private final int ETAPE_VERIFIE_ADVERTISE_DFU           = 5;
    private final int ETAPE_DFU                             = 6;
    private final int ETAPE_VERIFIE_ADVERTISE               = 7;
    private final int ETAPE_IDENTIFICATION                  = 8;
    private final int ETAPE_FIN_DFU                         = 9;

    /**
     * Delay in milliseconds given to postDelayed: 10000 ms before launching the DFU service once
     * the bootloader is seen, and again before rescanning once DFU reports its end.
     */
    private final int TEMPO_DFU = 10000;

    /**
     * Frames handed to execRequests; each step either replaces it with a fresh list from
     * mFrameManager or appends to it, so its contents only make sense for the step that built
     * them.
     */
    private ArrayList<byte[]> mQuestions;
    private Product mProduct;
    /**
     * Keeps the loop in run going; it is set to true when run starts and cleared only by a Stop
     * event.
     */
    private boolean mbControleBoucle;
    private static InputStream mIs;
    /**
     * Parameter of the last scan reply; it reaches the client only when the scan after the
     * bootloader request returns something other than 3.
     */
    private int mParametreLastSsAction;
    /**
     * Firmware file path, handed unchanged to the DFU service as its file-path extra on every
     * launch and relaunch.
     */
    private String customPath ;
    //variables de gestion des etapes
    private int mEtape;
    /**
     * Relaunches allowed after DFU error broadcasts. With 5, errors one to five each restart the
     * service and the sixth ends the update, so the service starts at most six times per DFU step.
     */
    public static final int DFU_MAX_REPRISES = 5;

    /**
     * Result of the last message 53 from a scan. It is written only in mBLDFUHandler, so the
     * identification and writing steps still read the result of the most recent scan, not anything
     * from the BLE exchange.
     */
    private int mResultatLastSsAction ;
    /**
     * Hand-off from the handler threads to the worker loop: handlers and the receiver put Step or
     * Stop, and run blocks on take. The queue is created inside run, so it exists only once the
     * thread has begun running.
     */
    private BlockingQueue<Event> mWaitHandle;

    /**
     * Context used to register the DFU receiver, start DfuBaseService and build each scan.
     */
    private Context mContext;

    /**
     * Scan of the current check step; rebuilt by each scan step and set to null when its reply is
     * handled.
     */
    private MaitreAction_DFUScan m_DFUScan = null;
    private Handler mClientHandler;
    /**
     * DFU error broadcasts seen in the current DFU step; reset to 0 each time the DFU step is
     * entered, then compared with DFU_MAX_REPRISES.
     */
    private int mCptLanceDFU = 0;
    /**
     * Application object giving access to the shared BLE manager, its frame builder and
     * getOrgProduct.
     */
    private App mApp;

    /**
     * Each runnable wraps one run… method so that it can be posted, possibly with a delay, to
     * mBLDFUHandler; the finEtape methods choose which one to post next.
     */
    private Runnable mRunnableLanceDFU;
    private Runnable mRunnableLanceCheckEtat;
    private Runnable mRunnablePasseEnModeDFU;
    private Runnable mRunnableFinModeInstall;
    private Runnable mRunnableLecture;
    private Runnable mRunnableEcriture;
    private Runnable mRunnableIdentification;

    /**
     * Listens for the DFU library's progress and error broadcasts. It is registered just before
     * each entry into the DFU step and unregistered in finEtapeDFU or when retries run out.
     */
    private final BroadcastReceiver mDfuUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            try {
                final String action = intent.getAction();

                // A missing progress extra reads as 0; negative values are state codes that
                // gereProgressionDFU maps to notifications or to a Step.
                if ("no.nordicsemi.android.dfu.broadcast.BROADCAST_PROGRESS".equals(action)) {
                    int progress = intent.getIntExtra("no.nordicsemi.android.dfu.extra.EXTRA_DATA", 0);
                    gereProgressionDFU(progress, false);
                 } else if ("no.nordicsemi.android.dfu.broadcast.BROADCAST_ERROR".equals(action)) {
                    // Counts this error first, then compares: with DFU_MAX_REPRISES at 5, counts 1
                    // to 5 post mRunnableLanceDFU again with the same extras, while count 6 falls
                    // through to the stop branch.
                    mCptLanceDFU++;
                    if (mCptLanceDFU <= DFU_MAX_REPRISES) {
                        mBLDFUHandler.post(mRunnableLanceDFU);
                    } else {
                        // On this path finEtapeDFU is never reached, so the loop is stopped and
                        // the receiver removed here, then the client gets code 8 with result 13.
                        mWaitHandle.put(Event.Stop);

                        LocalBroadcastManager mCtrl = LocalBroadcastManager.getInstance(mContext);
                        mCtrl.unregisterReceiver(mDfuUpdateReceiver);
                        EnvoiNotificationClient(8, 13, 0, mProduct.mMD.getAddress());
                    }
                }
            } catch (final InterruptedException e) {
                // nothing
            }
        }
    };

    //****************************************************************************
    //Description:  Constructeur
    //Resultat:     .
    public BLDFU(final App app, Context usrContext, Product productToUse, Handler clientHandler, String path) {
        // Sets the start step, builds the runnables, redirects BLE callbacks, starts the worker
        // thread and posts the first scan. Field initializers have already built both handlers
        // with the no-argument Handler constructor, which binds them to the calling thread's
        // Looper, so the object must be created on a thread that has one, such as the main thread.
        mEtape = ETAPE_CHECK_ETAT;
        m_DFUScan = null;
        mCptLanceDFU = 0;
        customPath = path ;
        mApp = app;
        mProduct = productToUse;
        mQuestions = new ArrayList<>();
        mIs = null;
        mContext = usrContext;
        mClientHandler = clientHandler;

        mRunnableLanceDFU = new Runnable() {
            @Override
            public void run() {
                runRunnableLanceDFU();
            }
        };

        mRunnableLanceCheckEtat = new Runnable() {
            @Override
            public void run() {
                runRunnableLanceCheckEtat();
            }
        };

        mRunnablePasseEnModeDFU = new Runnable() {
            @Override
            public void run() {
                runRunnableLancePassageEnModeDFU();
            }
        };

        mRunnableFinModeInstall = new Runnable() {
            @Override
            public void run() {
                runRunnableLanceFinModeInstall();
            }
        };

        mRunnableLecture = new Runnable() {
            @Override
            public void run() {
                runRunnableLanceLecture();
            }
        };

        mRunnableEcriture = new Runnable() {
            @Override
            public void run() {
                runRunnableLanceEcriture();
            }
        };
        mRunnableIdentification = new Runnable() {
            @Override
            public void run() {
                runRunnableIdentification();
            }
        };
        // The shared BLE manager is stopped and given mBleHandler, so BLE events during the update
        // are delivered to this class.
        mApp.stopBleManager();
        mApp.getBleManager().setHandler(mBleHandler);

        try {
            mEtape = ETAPE_CHECK_ETAT;
            // The thread is started before the first post because the scan reply is queued on
            // mWaitHandle, which run creates; a failure here is only logged, and the client gets
            // no notification.
            BLDFU.this.start();
            mBLDFUHandler.post(mRunnableLanceCheckEtat);
        }
        catch (Exception ex) {
            SuiviErreurs.traiteErreurClassique(TAG, "DFU_Standard", ex, 0);
        }
    }

    /**
     * Receives scan replies and runs every posted runnable on the constructing thread. For message
     * 53 it records result and parameter whatever the action; only action 51 also stores the found
     * device on the product and wakes the worker with Step, so other actions leave the worker
     * waiting.
     */
    protected Handler mBLDFUHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                int urlAction = msg.getData().getInt("fr.welmevio.wfblbases.cteswfbl.urlaction");
                int resultat = msg.getData().getInt("fr.welmevio.wfblbases.cteswfbl.resultat");
                int parametre = msg.getData().getInt("fr.welmevio.wfblbases.cteswfbl.parametre");
                // getParcelable yields null when the key is absent; the device is only used for
                // action 51.
                BluetoothDevice mbleDevice = (BluetoothDevice) msg.getData().getParcelable("fr.welmevio.wfblbases.cteswfbl.bledevice");

                switch (msg.what) {
                    case 53:
                        mResultatLastSsAction = resultat;
                        mParametreLastSsAction = parametre;
                        switch (urlAction) {
                            case 51:
                                mProduct.mCD.setBluetoothDevice(mbleDevice);
                                mWaitHandle.put(Event.Step);
                                break;

                            default:
                                break;
                        }
                        break;

                    default:
                        ;
                        break;
                }
            } catch (final InterruptedException e) {
                ;
            }
        }
    };

    /**
     * Worker loop: it blocks on mWaitHandle and, for each Step, calls the end handler of the step
     * named by mEtape; those handlers set the next step and post its runnable back to
     * mBLDFUHandler. Stop ends the loop and the thread, and any exception is logged and also ends
     * the thread.
     */
    @Override
    public void run() {
        try {
            mbControleBoucle = true;
            mWaitHandle = new LinkedBlockingQueue<>();

            while (mbControleBoucle) {
                switch (mWaitHandle.take()) {
                    case Step:
                        switch (mEtape) {
                            case ETAPE_CHECK_ETAT:
                                finEtapeCheckEtat();
                                break;

                            case ETAPE_PASSAGE_MODEBOOTLOADER:
                                finEtapePassageModeBootloader();
                                break;

                            case ETAPE_LECTURE:
                                finEtapeLecture();
                                break;

                            case ETAPE_VERIFIE_ADVERTISE_DFU:
                                finEtapeVerifieAdvertiseDFU();
                                break;

                            case ETAPE_DFU:
                                finEtapeDFU();
                                break;

                            case ETAPE_VERIFIE_ADVERTISE:
                                finEtapeVerificationAdvertise();
                                break;

                            case ETAPE_IDENTIFICATION:
                                finEtapeVerificationAdvertiseRetour();
                                break;

                            // Last step: the updated product is saved only when its serial number
                            // is not empty, then code 11 is sent with result 1. This case puts no
                            // Stop, so the loop keeps waiting on mWaitHandle.
                            case ETAPE_FIN_DFU:
                                if(!mProduct.mMD.getSN().isEmpty()) {
                                    DataManager.saveProduct(mProduct);
                                }
                                EnvoiNotificationClient(11, 1, 0, mProduct.mMD.getAddress());
                                break;

                            case ETAPE_FIN_INSTALLATION:
                                finEtapeModeInstallation();
                                break;

                            default:
                                //fin de la connection in error
                                EnvoiNotificationClient(11, 13, 0, mProduct.mMD.getAddress());
                                break;
                        }
                        break;

                    case Stop:
                        mbControleBoucle = false;
                        break;

                    default:
                        break;
                }
            }
        }
        catch (Exception ex) {
            SuiviErreurs.traiteErreurClassique(TAG, "run", ex, 0);
        }
    }

    /**
     * Branches on the first scan's result: 3 skips reading and goes straight to DFU, 4 ends
     * installation mode and then reads, 5 reads directly, and any other value stops the loop and
     * sends code 1 with result 13. For example, result 5 sets ETAPE_LECTURE and posts
     * mRunnableLecture.
     */
    private void finEtapeCheckEtat() {
        try {
            if (m_DFUScan != null ) {
                m_DFUScan = null;
            }

            if (mResultatLastSsAction == 3) {
                // mEtape is still ETAPE_CHECK_ETAT here, so the parameter sent is 1. The receiver
                // is registered before the service starts so that the first progress broadcasts
                // are caught.
                EnvoiNotificationClient(1, 1, mEtape, mProduct.mMD.getAddress());
                LocalBroadcastManager mCtrl = LocalBroadcastManager.getInstance(mContext);
                mCtrl.registerReceiver(mDfuUpdateReceiver, makeDfuUpdateIntentFilter());
                mCptLanceDFU = 0;
                mEtape = ETAPE_DFU;
                mBLDFUHandler.post(mRunnableLanceDFU);
            }
            else if (mResultatLastSsAction == 4) {
                mEtape = ETAPE_FIN_INSTALLATION;
                mBLDFUHandler.post(mRunnableFinModeInstall);
            }
            else if (mResultatLastSsAction == 5) {
                mEtape = ETAPE_LECTURE;
                mBLDFUHandler.post(mRunnableLecture);
            }
            else {
                //fin de la connection in error
                mWaitHandle.put(Event.Stop);
                EnvoiNotificationClient(1, 13, 0, mProduct.mMD.getAddress());
            }
        }
        catch (Exception ex) {
            SuiviErreurs.traiteErreurClassique(TAG, "finEtapeCheckEtat", ex, 0);
        }
    }

    /**
     * Runs after the bootloader reply was handled and the BLE manager stopped; it reports code 2
     * and rescans so finEtapeVerifieAdvertiseDFU can check how the product now advertises.
     */
    private void finEtapePassageModeBootloader() {
        try {
            EnvoiNotificationClient(2, 1, 0, mProduct.mMD.getAddress());
            mEtape = ETAPE_VERIFIE_ADVERTISE_DFU;
            mBLDFUHandler.post(mRunnableLanceCheckEtat);
        }
        catch (Exception ex) {
            SuiviErreurs.traiteErreurClassique(TAG, "finEtapePassageModeBootloader", ex, 0);
        }
    }

    /**
     * Reading has finished and mBleHandler has saved the DFU backup; the next step sends the
     * bootloader request.
     */
    private void finEtapeLecture() {
        try {
            mEtape = ETAPE_PASSAGE_MODEBOOTLOADER;
            mBLDFUHandler.post(mRunnablePasseEnModeDFU);
        }
        catch (Exception ex) {
            SuiviErreurs.traiteErreurClassique(TAG, "finEtapePassageModeBootloader", ex, 0);
        }
    }

    /**
     * Only a scan result of 3 lets the update go on, with the service launch delayed by TEMPO_DFU
     * (10000 ms). Any other result is forwarded to the client as code 3 carrying the scan's own
     * result and parameter, and the loop stops.
     */
    private void finEtapeVerifieAdvertiseDFU() {
        try {
            if (m_DFUScan != null) {
                m_DFUScan = null;
            }

            if (mResultatLastSsAction == 3) {
                EnvoiNotificationClient(3, 1, 0, mProduct.mMD.getAddress());
                LocalBroadcastManager mCtrl = LocalBroadcastManager.getInstance(mContext);
                mCtrl.registerReceiver(mDfuUpdateReceiver, makeDfuUpdateIntentFilter());

                mCptLanceDFU = 0;
                mEtape = ETAPE_DFU;
                mBLDFUHandler.postDelayed(mRunnableLanceDFU, TEMPO_DFU);
            } else {
                EnvoiNotificationClient(3, mResultatLastSsAction, mParametreLastSsAction, mProduct.mMD.getAddress());
                mWaitHandle.put(Event.Stop);
            }
        }
        catch (Exception ex) {
            SuiviErreurs.traiteErreurClassique(TAG, "finEtapeVerifieAdvertiseDFU", ex, 0);
        }
    }

    /**
     * Reached through progress code -6. It removes the receiver so that later DFU broadcasts no
     * longer drive steps, then rescans after TEMPO_DFU.
     */
    private void finEtapeDFU() {
        try {
            LocalBroadcastManager mCtrl = LocalBroadcastManager.getInstance(mContext);
            mCtrl.unregisterReceiver(mDfuUpdateReceiver);
            mEtape = ETAPE_VERIFIE_ADVERTISE;
            mBLDFUHandler.postDelayed(mRunnableLanceCheckEtat, TEMPO_DFU);
        }
        catch (Exception ex) {
            SuiviErreurs.traiteErreurClassique(TAG, "finEtapeDFU", ex, 0);
        }
    }

    /**
     * Sends code 10 with result 1 whatever the scan returned; the scan result is only judged after
     * identification, in finEtapeVerificationAdvertiseRetour.
     */
    private void finEtapeVerificationAdvertise() {
        try {
            if ( m_DFUScan != null ) {
                m_DFUScan = null;
            }
            EnvoiNotificationClient(10, 1, 0, mProduct.mMD.getAddress());
            mEtape = ETAPE_IDENTIFICATION;
            mBLDFUHandler.post(mRunnableIdentification);
        }
        catch (Exception ex) {
            SuiviErreurs.traiteErreurClassique(TAG, "finEtapeVerificationAdvertise", ex, 0);
        }
    }

    /**
     * Decides the end from mResultatLastSsAction, which still holds the result of the scan after
     * DFU. A result of 4 or 5 goes on to writing; anything else drops the saved DFU product and
     * DFU file for this type and address, stops the loop and sends code 11 with result 13.
     */
    private void finEtapeVerificationAdvertiseRetour() {
        try {
            if (mResultatLastSsAction == 5
                    || mResultatLastSsAction == 4) {
                mEtape = ETAPE_FIN_DFU;
                mBLDFUHandler.post(mRunnableEcriture);
            }
            else {

                DataManager.dropDfuProduct(mProduct) ;
                DataManager.dropDfuFile(mProduct.mMD.getType(), mProduct.mMD.getAddress()) ;
                //fin de la connection in error
                mWaitHandle.put(Event.Stop);
                EnvoiNotificationClient(11, 13, 0, mProduct.mMD.getAddress());
            }
        }
        catch (Exception ex) {
            SuiviErreurs.traiteErreurClassique(TAG, "finEtapeVerificationAdvertise", ex, 0);
        }
    }

    /**
     * Installation end and time have been written; from here the flow is the same as a first scan
     * result of 5.
     */
    private void finEtapeModeInstallation() {
        try {
            mEtape = ETAPE_LECTURE;
            mBLDFUHandler.post(mRunnableLecture);
        }
        catch (Exception ex) {
            SuiviErreurs.traiteErreurClassique(TAG, "finEtapeModeInstallation", ex, 0);
        }
    }

    /**
     * Matches only the two action strings that mDfuUpdateReceiver tests, progress and error.
     */
    private static IntentFilter makeDfuUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("no.nordicsemi.android.dfu.broadcast.BROADCAST_PROGRESS");
        intentFilter.addAction("no.nordicsemi.android.dfu.broadcast.BROADCAST_ERROR");
        return intentFilter;
    }

    /**
     * Starts DfuBaseService with the product address, type code, this app's package name and
     * customPath; every retry after an error broadcast calls this again with the same extras.
     * Results come back only through the broadcasts caught by mDfuUpdateReceiver.
     */
    private void  runRunnableLanceDFU() {
        try {
            final Intent intentPourService = new Intent(mContext, DfuBaseService.class);
            intentPourService.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS", mProduct.mMD.getAddress());
            intentPourService.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_MTYPE", mProduct.mMD.getType());
            intentPourService.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_PACKAGE_NAME", mApp.getPackageName());
            intentPourService.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_PATH", customPath);

            Log.e("adresse", mProduct.mMD.getAddress());
            Log.e("type", String.valueOf(mProduct.mMD.getType()));
            Log.e("package", mApp.getPackageName());

            mContext.startService(intentPourService);
        }
        catch (Exception ex) {
            SuiviErreurs.traiteErreurClassique(TAG, "runRunnableLanceDFU", ex, 0);
        }
    }

    /**
     * Shared by the three scan steps (first check, bootloader check and check after DFU); mEtape
     * at reply time decides which finEtape method handles the result. A new scan for this type and
     * address is built each time, with 30 * 1000 as its last argument, and it reports to
     * mBLDFUHandler.
     */
    private void  runRunnableLanceCheckEtat() {
        try {
            if (m_DFUScan != null) {
                m_DFUScan = null;
            }

            m_DFUScan = new MaitreAction_DFUScan(mContext, mBLDFUHandler, mProduct.mMD.getType(), mProduct.mMD.getAddress(), 30 * 1000);

            if (m_DFUScan != null) {
                m_DFUScan.startBLEScanDevices();
            } else {
                if (mEtape == ETAPE_CHECK_ETAT) {
                    EnvoiNotificationClient(1, 15, 0, mProduct.mMD.getAddress());
                }
                else if (mEtape == ETAPE_VERIFIE_ADVERTISE_DFU) {
                    EnvoiNotificationClient(3, 15, 0, mProduct.mMD.getAddress());
                }
                else if (mEtape == ETAPE_VERIFIE_ADVERTISE) {
                    EnvoiNotificationClient(10, 15, 0, mProduct.mMD.getAddress());
                }
            }
        }
        catch (Exception ex) {
            SuiviErreurs.traiteErreurClassique(TAG, "lanceEtapeVerificationI", ex, 0);
        }
    }

    /**
     * Sends the bootloader request when the BLE link is up; next-gen and V3 products both use the
     * NG frame and all others the older one. When not connected it connects instead, and
     * mBleHandler builds the same list for ETAPE_PASSAGE_MODEBOOTLOADER when it receives 4901.
     */
    private void runRunnableLancePassageEnModeDFU() {
        if (mApp.getBleManager() != null && mApp.getBleManager().isConnected()) {
            if (mProduct.isBluetoothAndNextGen()) {
                mQuestions = mApp.getBleManager().mFrameManager.bootloaderRequestNG();
            } else if (mProduct.isBluetoothAndV3()) {
                mQuestions = mApp.getBleManager().mFrameManager.bootloaderRequestNG();
            } else {
                mQuestions = mApp.getBleManager().mFrameManager.bootloaderRequest();
            }
            mApp.getBleManager().execRequests(mQuestions);
        } else {
            mApp.getBleManager().setHandler(mBleHandler);
            mApp.getBleManager().connect(mProduct);
        }
    }

    /**
     * Builds the install-end frame keyed by the product's Bluetooth key, followed by a time frame.
     * V3 products use the NG install-end frame but the V3 time frame.
     */
    private void runRunnableLanceFinModeInstall() {
        if (mApp.getBleManager() != null && mApp.getBleManager().isConnected()) {
            if (mProduct.isBluetoothAndNextGen()) {
                mQuestions = mApp.getBleManager().mFrameManager.installEndRequestNG(mProduct.mGD.getBluetoothKey());
                mQuestions.addAll(mApp.getBleManager().mFrameManager.setTimeRequestNG());
            } else if (mProduct.isBluetoothAndV3()) {
                mQuestions = mApp.getBleManager().mFrameManager.installEndRequestNG(mProduct.mGD.getBluetoothKey());
                mQuestions.addAll(mApp.getBleManager().mFrameManager.setTimeRequestV3());
            } else {
                mQuestions = mApp.getBleManager().mFrameManager.installEndRequest(mProduct.mGD.getBluetoothKey());
                mQuestions.addAll(mApp.getBleManager().mFrameManager.setTimeRequest());
            }
            mApp.getBleManager().execRequests(mQuestions);
        } else {
            mApp.getBleManager().setHandler(mBleHandler);
            mApp.getBleManager().connect(mProduct);
        }
    }

    /**
     * Uses the older identificationRequest for every product generation; the reply's fields are
     * copied onto the product in mBleHandler's 4902 case.
     */
    private void runRunnableIdentification() {
        if (mApp.getBleManager() != null && mApp.getBleManager().isConnected()) {
            mQuestions = mApp.getBleManager().mFrameManager.identificationRequest();
            mApp.getBleManager().execRequests(mQuestions);
        } else {
            mApp.getBleManager().setHandler(mBleHandler);
            mApp.getBleManager().connect(mProduct);
        }
    }

    /**
     * Always starts with the install-code request and then adds reads by generation: next-gen gets
     * status, identification, characteristics and configuration; V3 gets status, identification
     * and per-output reads; others get identification plus reads chosen by type code (66, 82
     * misting or not, 34 and 226). Any other type code sends only install code and identification.
     */
    private void runRunnableLanceLecture() {
        if (mApp.getBleManager() != null && mApp.getBleManager().isConnected()) {
            mQuestions = mApp.getBleManager().mFrameManager.installCodeRequest();
            if(mProduct.isBluetoothAndNextGen()) {
                mQuestions.addAll(mApp.getBleManager().mFrameManager.statusRequestNG());
                mQuestions.addAll(mApp.getBleManager().mFrameManager.identificationRequestNG());
                mQuestions.addAll(mApp.getBleManager().mFrameManager.readCaracRequest());
                mQuestions.addAll(mApp.getBleManager().mFrameManager.readConfigRequestNG());
            }else if(mApp.getOrgProduct().isBluetoothAndV3()){
                mQuestions.addAll(mApp.getBleManager().mFrameManager.statusRequestNG());
                mQuestions.addAll(mApp.getBleManager().mFrameManager.identificationRequestV3());
                mQuestions.addAll(mApp.getBleManager().mFrameManager.readRequestV3(mApp.getOrgProduct().mMD.getNbOut()));
            } else{
                mQuestions.addAll(mApp.getBleManager().mFrameManager.identificationRequest());
                switch (mProduct.mMD.getType()) {
                    case 66:
                        mQuestions.addAll(mApp.getBleManager().mFrameManager.readOLRequest());
                        break;
                    case 82:
                        if(mProduct.mMiD.isMisting()){
                            mQuestions.addAll(mApp.getBleManager().mFrameManager.readMistingRequest());
                        }else {
                            mQuestions.addAll(mApp.getBleManager().mFrameManager.statusRequest(mProduct.mMD.getNbOut()));
                            mQuestions.addAll(mApp.getBleManager().mFrameManager.readNRRequest());
                        }
                        break;
                    case 34:
                    case 226:
                        mQuestions.addAll(mApp.getBleManager().mFrameManager.statusRequest(mProduct.mMD.getNbOut()));
                        mQuestions.addAll(mApp.getBleManager().mFrameManager.readConfig_IP_IS_Request(mProduct.mMD.getNbOut()));
                        break;
                    default:
                        break;
                }
            }
            mApp.getBleManager().execRequests(mQuestions);
        } else {
            mApp.getBleManager().setHandler(mBleHandler);
            mApp.getBleManager().connect(mProduct);
        }
    }

    /**
     * Builds the post-update write list in this order: a forced install end when the last scan
     * result was 4, then the time, then the configuration saved before the update if its file
     * exists. The saved DFU product is dropped in both branches, so it is written back at most
     * once.
     */
    private void runRunnableLanceEcriture() {
        if (mApp.getBleManager() != null && mApp.getBleManager().isConnected()) {
            mQuestions.clear();
            // on force une fin d'installation
            if (mResultatLastSsAction == 4) {
                if (mProduct.isBluetoothAndNextGen()) {
                    mQuestions.addAll(mApp.getBleManager().mFrameManager.installEndRequestNG(mProduct.mGD.getBluetoothKey()));
                } else {
                    mQuestions.addAll(mApp.getBleManager().mFrameManager.installEndRequest(mProduct.mGD.getBluetoothKey()));
                }
            }
            // on ecrit la date
            if (mProduct.isBluetoothAndNextGen()) {
                mQuestions.addAll(mApp.getBleManager().mFrameManager.setTimeRequestNG());
            } else {
                mQuestions.addAll(mApp.getBleManager().mFrameManager.setTimeRequest());
            }

            // For next-gen products the configuration and output names come from the saved
            // productToWrite, while the type switch and the manual on/off state read mProduct; the
            // older branch builds all its frames from mProduct.
            if (DataManager.isDfuProductFileExist(mProduct.mMD.getType(), mProduct.mMD.getAddress())) {
                Product productToWrite = DataManager.loadDfuProduct(mProduct.mMD.getType(), mProduct.mMD.getAddress());
                DataManager.dropDfuProduct(mProduct);

                // Ecriture de la configuration sauvegardee avant la mise a jour

                if (mProduct.isBluetoothAndNextGen()) {
                    mQuestions.addAll(mApp.getBleManager().mFrameManager.configurationRequestNG(productToWrite, null));
                    // The bound is the saved product's output count, so its mStations must hold at
                    // least that many entries; for example, 4 outputs writes names for indices 0,
                    // 1, 2 and 3.
                    for (int index = 0; index < productToWrite.mMD.getNbOut(); index++) {
                        mQuestions.addAll(mApp.getBleManager().mFrameManager.writeOutputNameNG(productToWrite.mID.mStations[index].getName(), index));
                    }

                    switch (mProduct.mMD.getType()) {
                        case 34:
                        case 226:
                            // An off state of 0 sends manual on; any other value is passed as is
                            // to manual off.
                            if (mProduct.mISD.getOffState() == 0) {
                                mQuestions.addAll(mApp.getBleManager().mFrameManager.manualOnRequestNG());
                            } else {
                                mQuestions.addAll(mApp.getBleManager().mFrameManager.manualOffRequestNG(mProduct.mISD.getOffState()));
                            }
                            break;
                        case 82:
                            // Misting type-82 products get no manual on/off frame in the next-gen
                            // path.
                            if(!mProduct.mMiD.isMisting()) {
                                if (mProduct.mISD.getOffState() == 0) {
                                    mQuestions.addAll(mApp.getBleManager().mFrameManager.manualOnRequestNG());
                                } else {
                                    mQuestions.addAll(mApp.getBleManager().mFrameManager.manualOffRequestNG(mProduct.mISD.getOffState()));
                                }
                            }
                            break;
                        default:
                            break;
                    }
                } else {
                    switch (mProduct.mMD.getType()) {
                        case 66:
                            mQuestions.addAll(mApp.getBleManager().mFrameManager.toBinLightingProduct(mProduct));
                            break;
                        case 82:
                            if(mProduct.mMiD.isMisting()){
                                mQuestions.addAll(mApp.getBleManager().mFrameManager.configurationRequestNR(mProduct.mMiD));
                            }else {
                                mQuestions.addAll(mApp.getBleManager().mFrameManager.configurationRequestNR(mProduct));

                                if (mProduct.mISD.getOffState() == 0) {
                                    mQuestions.addAll(mApp.getBleManager().mFrameManager.manualOnRequest(mProduct.mMD.getNbOut()));
                                } else {
                                    mQuestions.addAll(mApp.getBleManager().mFrameManager.manualOffRequest(mProduct.mISD.getOffState(), mProduct.mMD.getNbOut()));
                                }
                            }
                            break;
                        case 34:
                        case 226:
                            mQuestions.addAll(mApp.getBleManager().mFrameManager.configuration_IP_IS_Request(mProduct));

                            if (mProduct.mISD.getOffState() == 0) {
                                mQuestions.addAll(mApp.getBleManager().mFrameManager.manualOnRequest(mProduct.mMD.getNbOut()));
                            } else {
                                mQuestions.addAll(mApp.getBleManager().mFrameManager.manualOffRequest(mProduct.mISD.getOffState(), mProduct.mMD.getNbOut()));
                            }
                            break;
                        default:
                            break;
                    }
                }

            }
            else {
                DataManager.dropDfuProduct(mProduct);
            }
            mApp.getBleManager().execRequests(mQuestions);
        } else {
            mApp.getBleManager().setHandler(mBleHandler);
            mApp.getBleManager().connect(mProduct);
        }
    }

    /**
     * Posts one Message to the client handler: what is the step code, and the bundle holds result,
     * parameter and a string under the serial-number key, which every caller in this class fills
     * with the product address. Any exception while building or sending is dropped, so a
     * notification failure never halts the step machine.
     */
    private void EnvoiNotificationClient(final int CodeEtape, final int resultat, final int parametre, String numeroSerie) {
        try {
            final Message notification = Message.obtain(mClientHandler);
            final Bundle result;
            String key;

            result = new Bundle(4);
            key = "fr.welmevio.ctrtblesolemwf.BLDFU.NOTIFICATION_ETAPE_RESULTAT";
            result.putInt(key, resultat);
            key = "fr.welmevio.ctrtblesolemwf.BLDFU.NOTIFICATION_ETAPE_PARAMETRE";
            result.putInt(key, parametre);
            key = "fr.welmevio.ctrtblesolemwf.BLDFU.NOTIFICATION_ETAPE_SN";
            result.putString(key, numeroSerie);

            notification.what = CodeEtape;
            notification.setData(result);
            notification.sendToTarget();
        }
        catch (Exception ex) {
            ;
        }
    }

    /**
     * Maps DFU progress values: -2 sends code 5; -6 sends code 8 and wakes the worker to run
     * finEtapeDFU; -1, -4 and -5 send nothing; every other value, for example 42, is forwarded as
     * code 9 with that value as the parameter.
     */
    private void gereProgressionDFU(final int progress, boolean error) {
        try {

            switch (progress) {

                case -1:
                    break;

                case -2:
                    EnvoiNotificationClient(5, 1, 0, mProduct.mMD.getAddress());
                    break;

                case -4:
                    break;

                case -5:
                    break;

                case -6:
                    EnvoiNotificationClient(8, 1, 0, mProduct.mMD.getAddress());
                    mWaitHandle.put(Event.Step);
                    break;

                default:
                    EnvoiNotificationClient(9, 1, progress, mProduct.mMD.getAddress());
                    break;
            }
        } catch (final InterruptedException e) {
            ;
        }
    }

    /**
     * Receives BLE manager events for the whole update. 4901 builds the request list for the
     * current mEtape and executes it; 4902 carries a reply, which is applied to the product and
     * followed by Step unless it contains an erreurs list; 4903, 4905 and 4906, or a 4902 with
     * errors, stop the loop and send code 1 with result 13; 4904 starts the manager's second
     * timeout.
     */
    protected Handler mBleHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 4901:
                    switch (mEtape) {
                        // Same frames as runRunnableLanceFinModeInstall, including the V3 mix of
                        // NG install end and V3 time.
                        case ETAPE_FIN_INSTALLATION:
                            if (mProduct.isBluetoothAndNextGen()) {
                                mQuestions = mApp.getBleManager().mFrameManager.installEndRequestNG(mProduct.mGD.getBluetoothKey());
                                mQuestions.addAll(mApp.getBleManager().mFrameManager.setTimeRequestNG());
                            } else if (mProduct.isBluetoothAndV3()) {
                                mQuestions = mApp.getBleManager().mFrameManager.installEndRequestNG(mProduct.mGD.getBluetoothKey());
                                mQuestions.addAll(mApp.getBleManager().mFrameManager.setTimeRequestV3());
                            } else {
                                mQuestions = mApp.getBleManager().mFrameManager.installEndRequest(mProduct.mGD.getBluetoothKey());
                                mQuestions.addAll(mApp.getBleManager().mFrameManager.setTimeRequest());
                            }
                            break;
                        // Same list as runRunnableLanceLecture, including the V3 test and output
                        // count read from getOrgProduct.
                        case ETAPE_LECTURE :
                            mQuestions = mApp.getBleManager().mFrameManager.installCodeRequest();
                            if (mProduct.isBluetoothAndNextGen()) {
                                mQuestions.addAll(mApp.getBleManager().mFrameManager.statusRequestNG());
                                mQuestions.addAll(mApp.getBleManager().mFrameManager.identificationRequestNG());
                                mQuestions.addAll(mApp.getBleManager().mFrameManager.readCaracRequest());
                                mQuestions.addAll(mApp.getBleManager().mFrameManager.readConfigRequestNG());
                            } else if (mApp.getOrgProduct().isBluetoothAndV3()) {
                                mQuestions.addAll(mApp.getBleManager().mFrameManager.statusRequestNG());
                                mQuestions.addAll(mApp.getBleManager().mFrameManager.identificationRequestV3());
                                mQuestions.addAll(mApp.getBleManager().mFrameManager.readRequestV3(mApp.getOrgProduct().mMD.getNbOut()));
                            } else {
                                mQuestions.addAll(mApp.getBleManager().mFrameManager.identificationRequest());
                                switch (mProduct.mMD.getType()) {
                                    case 66:
                                        mQuestions.addAll(mApp.getBleManager().mFrameManager.readOLRequest());
                                        break;
                                    case 82:
                                        if (mProduct.mMiD.isMisting()) {
                                            mQuestions.addAll(mApp.getBleManager().mFrameManager.readMistingRequest());
                                        } else {
                                            mQuestions.addAll(mApp.getBleManager().mFrameManager.statusRequest(mProduct.mMD.getNbOut()));
                                            mQuestions.addAll(mApp.getBleManager().mFrameManager.readNRRequest());
                                        }
                                        break;
                                    case 34:
                                    case 226:
                                        mQuestions.addAll(mApp.getBleManager().mFrameManager.statusRequest(mProduct.mMD.getNbOut()));
                                        mQuestions.addAll(mApp.getBleManager().mFrameManager.readConfig_IP_IS_Request(mProduct.mMD.getNbOut()));
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        case ETAPE_IDENTIFICATION:
                            mQuestions = mApp.getBleManager().mFrameManager.identificationRequest();
                            break;
                        case ETAPE_PASSAGE_MODEBOOTLOADER :
                            if (mProduct.isBluetoothAndNextGen()) {
                                mQuestions = mApp.getBleManager().mFrameManager.bootloaderRequestNG();
                            } else if (mProduct.isBluetoothAndV3()) {
                                mQuestions = mApp.getBleManager().mFrameManager.bootloaderRequestNG();
                            } else {
                                mQuestions = mApp.getBleManager().mFrameManager.bootloaderRequest();
                            }
                            break;
                        // Same restore logic as runRunnableLanceEcriture, except that here the
                        // time frame is added after the restored configuration instead of before
                        // it.
                        case ETAPE_FIN_DFU:
                            mQuestions.clear();
                            // on force une fin d'installation
                            if (mResultatLastSsAction == 4) {
                                if (mProduct.isBluetoothAndNextGen()) {
                                    mQuestions.addAll(mApp.getBleManager().mFrameManager.installEndRequestNG(mProduct.mGD.getBluetoothKey()));
                                } else {
                                    mQuestions.addAll(mApp.getBleManager().mFrameManager.installEndRequest(mProduct.mGD.getBluetoothKey()));
                                }
                            }

                            if (DataManager.isDfuProductFileExist(mProduct.mMD.getType(), mProduct.mMD.getAddress())) {
                                Product productToWrite = DataManager.loadDfuProduct(mProduct.mMD.getType(), mProduct.mMD.getAddress());
                                DataManager.dropDfuProduct(mProduct);

                                // Ecriture de la configuration sauvegardee avant la mise a jour
                                if (mProduct.isBluetoothAndNextGen()) {
                                    mQuestions.addAll(mApp.getBleManager().mFrameManager.configurationRequestNG(productToWrite, null));
                                    for (int index = 0; index < productToWrite.mMD.getNbOut(); index++) {
                                        mQuestions.addAll(mApp.getBleManager().mFrameManager.writeOutputNameNG(productToWrite.mID.mStations[index].getName(), index));
                                    }
                                    switch (mProduct.mMD.getType()) {
                                        case 34:
                                        case 226:
                                            if (mProduct.mISD.getOffState() == 0) {
                                                mQuestions.addAll(mApp.getBleManager().mFrameManager.manualOnRequestNG());
                                            } else {
                                                mQuestions.addAll(mApp.getBleManager().mFrameManager.manualOffRequestNG(mProduct.mISD.getOffState()));
                                            }
                                            break;
                                        case 82:
                                            if(!mProduct.mMiD.isMisting()) {
                                                if (mProduct.mISD.getOffState() == 0) {
                                                    mQuestions.addAll(mApp.getBleManager().mFrameManager.manualOnRequestNG());
                                                } else {
                                                    mQuestions.addAll(mApp.getBleManager().mFrameManager.manualOffRequestNG(mProduct.mISD.getOffState()));
                                                }
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                } else {
                                    switch (mProduct.mMD.getType()) {
                                        case 66:
                                            mQuestions.addAll(mApp.getBleManager().mFrameManager.toBinLightingProduct(mProduct));
                                            break;
                                        case 82:
                                            if (mProduct.mMiD.isMisting()) {
                                                mQuestions.addAll(mApp.getBleManager().mFrameManager.configurationRequestNR(mProduct.mMiD));
                                            } else {
                                                mQuestions.addAll(mApp.getBleManager().mFrameManager.configurationRequestNR(mProduct));

                                                if (mProduct.mISD.getOffState() == 0) {
                                                    mQuestions.addAll(mApp.getBleManager().mFrameManager.manualOnRequest(mProduct.mMD.getNbOut()));
                                                } else {
                                                    mQuestions.addAll(mApp.getBleManager().mFrameManager.manualOffRequest(mProduct.mISD.getOffState(), mProduct.mMD.getNbOut()));
                                                }
                                            }
                                            break;
                                        case 34:
                                        case 226:
                                            mQuestions.addAll(mApp.getBleManager().mFrameManager.configuration_IP_IS_Request(mProduct));

                                            if (mProduct.mISD.getOffState() == 0) {
                                                mQuestions.addAll(mApp.getBleManager().mFrameManager.manualOnRequest(mProduct.mMD.getNbOut()));
                                            } else {
                                                mQuestions.addAll(mApp.getBleManager().mFrameManager.manualOffRequest(mProduct.mISD.getOffState(), mProduct.mMD.getNbOut()));
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }else{
                                DataManager.dropDfuProduct(mProduct);
                            }

                            if (mProduct.isBluetoothAndNextGen()) {
                                mQuestions.addAll(mApp.getBleManager().mFrameManager.setTimeRequestNG());
                            } else {
                                mQuestions.addAll(mApp.getBleManager().mFrameManager.setTimeRequest());
                            }
                            break;
                        // Other steps leave mQuestions as it stands, and that list is still passed
                        // to execRequests below.
                        default:
                            break;
                    }
                    mApp.getBleManager().execRequests(mQuestions);
                    break;

                case 4902:
                    final Bundle resultBundle = msg.getData();
                    // A null erreurs list marks the reply as a success; any list, even an empty
                    // one, takes the stop branch.
                    ArrayList<String> erreurs = resultBundle.getStringArrayList("erreurs");
                    if (erreurs == null) {
                        switch (mEtape) {
                            case ETAPE_FIN_INSTALLATION:
                                break;
                            case ETAPE_LECTURE:
                                // The reply is merged into mProduct and the whole product is saved
                                // as the DFU backup that the writing step later reloads and drops.
                                manageAnswer(resultBundle);
                                DataManager.saveDfuProduct(mProduct);
                                break;

                            case ETAPE_IDENTIFICATION:
                                // Copies only the identification fields that are present; a
                                // missing bluetoothkey reads as -1 and leaves the key unchanged.
                                // Unlike manageAnswer, no serial number is checked here.
                                final Bundle infosIdentification = resultBundle.getBundle("informations");

                                if (infosIdentification != null) {
                                    if (infosIdentification.getString("nom") != null) {
                                        mProduct.mGD.setName(infosIdentification.getString("nom"));
                                    }
                                    if (infosIdentification.getString("adressemac") != null) {
                                        mProduct.mMD.setAddress(infosIdentification.getString("adressemac"));
                                    }

                                    if (infosIdentification.getString("software") != null) {
                                        mProduct.mMD.setVSoft(infosIdentification.getString("software"));
                                    }

                                    if (infosIdentification.getString("ssid") != null) {
                                        mProduct.mGD.setSsidInstall(infosIdentification.getString("ssid"));
                                    }

                                    if (infosIdentification.getString("uuid") != null) {
                                        mProduct.mMD.setIDWeb(infosIdentification.getString("uuid"));
                                    }

                                    final int mKeyCode = infosIdentification.getInt("bluetoothkey", -1);
                                    if (mKeyCode != -1) {
                                        mProduct.mGD.setBluetoothKey(mKeyCode);
                                    }
                                }
                                break;
                            // After the bootloader reply and after the final writes, the BLE
                            // manager is stopped before the worker moves on.
                            case ETAPE_FIN_DFU:
                            case ETAPE_PASSAGE_MODEBOOTLOADER:
                                mApp.stopBleManager();
                                break;
                            default:
                                break;
                        }

                        // Step is put for every successful reply, including
                        // ETAPE_FIN_INSTALLATION, where nothing is read.
                        try {
                            mWaitHandle.put(Event.Step);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            mWaitHandle.put(Event.Stop);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        EnvoiNotificationClient(1, 13, 0, mProduct.mMD.getAddress());
                    }
                    break;

                // These three events all end the update in the same way: Stop for the loop and
                // code 1 with result 13 for the client.
                case 4903:
                case 4905:
                case 4906:
                    try {
                        mWaitHandle.put(Event.Stop);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    EnvoiNotificationClient(1, 13, 0, mProduct.mMD.getAddress());
                    break;

                case 4904:
                    // Only restarts the manager's timeout; no step changes.
                    mApp.getBleManager().startSecondTimeout();
                    break;
            }

        }
    };

    /**
     * Returns a fixed version string chosen by type code alone; for example, 34 gives 5.1.4 and
     * 226 gives 5.1.2, while any unlisted type gives ??.??.??.
     */
    public static String donneVersions(Context usrContext, int mType, String mPackageName) {
        String strRlt = "??.??.??";

        if (mType == 82) {
            strRlt = "2.16.0";
        }
        else if (mType == 226) {
            strRlt = "5.1.2";
        }
        else if (mType == 34) {
            strRlt = "5.1.4";
        }
        else if (mType == 66) {
            strRlt = "1.13.0";
        }

        return strRlt;
    }

    /**
     * Merges a read reply into mProduct: identification fields first, then data by type code, with
     * 82 split into misting and irrigation, 66 relay lines, and every other type full irrigation
     * data. Only values present in the bundle overwrite the product, except the three programming
     * fields at the end.
     */
    private void manageAnswer(Bundle resultBundle) {
        final Bundle infosIdentification;
        final Bundle status;

        infosIdentification = resultBundle.getBundle("informations");
        status = resultBundle.getBundle("statut");

        if (infosIdentification != null) {
            // The serial number is not stored directly; it is passed with the product to
            // DataManager.checkClientIdInSN.
            if (infosIdentification.getString("numeroserie") != null) {
                DataManager.checkClientIdInSN(mProduct, infosIdentification.getString("numeroserie"));
            }
            if (infosIdentification.getString("nom") != null) {
                mProduct.mGD.setName(infosIdentification.getString("nom"));
            }
            if (infosIdentification.getString("adressemac") != null) {
                mProduct.mMD.setAddress(infosIdentification.getString("adressemac"));
            }

            if (infosIdentification.getString("software") != null) {
                mProduct.mMD.setVSoft(infosIdentification.getString("software"));
            }

            if (infosIdentification.getString("ssid") != null) {
                mProduct.mGD.setSsidInstall(infosIdentification.getString("ssid"));
            }

            if (infosIdentification.getString("uuid") != null) {
                mProduct.mMD.setIDWeb(infosIdentification.getString("uuid"));
            }

            final int mKeyCode = infosIdentification.getInt("bluetoothkey", -1);
            if (mKeyCode != -1) {
                mProduct.mGD.setBluetoothKey(mKeyCode);
            }
        }

        if (mProduct.mMD.getType() == 82) {
            if (mProduct.mMiD.isMisting()) {
                // Misting data is copied only when present, and the product is then marked as
                // misting again.
                MistingData mistingData = (MistingData) resultBundle.getParcelable("brumisation");
                if (mistingData != null) {
                    mistingData.copyFieldsToMisting(mProduct.mMiD);
                    mProduct.mMiD.setMisting(true);
                }
            }
            else {
                // Only the first valve and the first program of the reply are copied, into station
                // 0 and program 0 of the product.
                IrrigationStation[] valves = resultBundle.getParcelableArrayList("voies").toArray(new IrrigationStation[0]);
                IrrigationProgram[] programs = resultBundle.getParcelableArrayList("programmes").toArray(new IrrigationProgram[0]);

                valves[0].copyFieldsToValve(mProduct.mID.mStations[0]);
                programs[0].copyFieldsToProgram(mProduct.mID.mPrograms[0]);

                if (status != null) {
                    Utilitaires.setStatusIrrigation(mProduct, status);
                }
            }
        }
        else if (mProduct.mMD.getType() == 66) {
            // Read lines are copied onto the product's lines at the same index, so mRD.mLines must
            // hold at least as many entries as the reply.
            ArrayList<RelayLine> wiresArray = resultBundle.getParcelableArrayList("lignes");
            if (wiresArray != null) {
                for (int w = 0; w < wiresArray.size(); w++) {
                    RelayLine wireOrg = mProduct.mRD.mLines[w];
                    RelayLine wireRead = wiresArray.get(w);
                    wireRead.copyFieldsTo(wireOrg);
                }
            }
        }
        else {
            final ArrayList<IrrigationStation> valvesArray;
            valvesArray = resultBundle.getParcelableArrayList("voies");
            if (valvesArray != null) {
                Utilitaires.setStatusIrrigationStation(mProduct, valvesArray);
            }

            final ArrayList<IrrigationProgram> pgmArray;
            pgmArray = resultBundle.getParcelableArrayList("programmes");
            if (pgmArray != null) {
                Utilitaires.setStatusIrrigationPrograms(mProduct, pgmArray);
            }
            // Bundle.getInt returns 0 for a missing key, so an absent TMV sets mTempoMasterValve
            // to 0; only an explicit -1 keeps the old value.
            final int tmv = resultBundle.getInt("TMV");
            if (tmv != -1)
                mProduct.mID.mTempoMasterValve = tmv;

            // The month array is replaced as a whole, and only when the reply contains one.
            int[] monthWB = resultBundle.getIntArray("monthWB");
            if (monthWB != null) {
                mProduct.mID.mMonthWB = monthWB;
            }

            // These three fields are always assigned; a missing key sets each one to 0.
            mProduct.mID.mProgrammationType = resultBundle.getInt("programmationType");
            mProduct.mID.mCalendarDayOffDay = resultBundle.getInt("calendarDayOffDay");
            mProduct.mID.mCalendarDayOffMonth = resultBundle.getInt("calendarDayOffMonth");

            if (status != null) {
                Utilitaires.setStatusIrrigation(mProduct, status);
            }
        }
    }
    //============================================================================
}
