/*
 * Keeps one GATT link to a product and runs request frames over it, reporting each outcome as a
 * message to the screen's handler. connect closes any previous link and picks the UUIDs, then the
 * GATT callbacks step through service discovery, notification setup and an RSSI read until ready.
 * execRequests writes one frame at a time and gathers notifications until FrameManager says each
 * frame is answered. All callbacks are moved to the main thread by onMain and dropped unless they
 * come from the current mGatt, and one timeout runnable covers whichever wait is current.
 */
package fr.welmevio.solemwf.com;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import fr.welmevio.blelink.bl.BleUUID;
import fr.welmevio.solemwf.App;
import fr.welmevio.wfblbases.GeneralData;
import fr.welmevio.wfblshared.Product;

import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

/**
 * Liaison BLE (GATT) avec un produit, partagée par tous les écrans (singleton).
 * Messages envoyés au handler courant (setHandler) :
 * 4901 connecté et prêt (int "blemanager_rssi", niveau 0 à 4) : l'écran appelle alors execRequests ;
 * 4902 toutes les réponses de execRequests reçues (données : FrameManager.getResultBundle) ;
 * 4903 échec d'exécution ; 4904 premier délai dépassé (startSecondTimeout relance l'attente) ;
 * 4905 second délai dépassé (la liaison est fermée) ; 4906 connexion impossible ou perdue.
 * Tout est traité sur le thread principal.
 */
public class BleManager {

    /**
     * The whole connection sequence up to ready gets this long, and each frame write and each
     * non-final answer restarts it.
     */
    private static final int TIMEOUT_MS = 10000;
    /**
     * Descriptor of the READ characteristic that servicesDiscovered writes with
     * ENABLE_NOTIFICATION_VALUE so the product sends its answers as notifications.
     */
    private static final UUID CCC_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static BleManager sInstance;

    /**
     * Replaced by every connect, so a reference kept from before connect still belongs to the
     * previous product.
     */
    public FrameManager mFrameManager;

    private final App mApp;
    /**
     * Runs the timeout and the posted GATT callbacks; mHandler only receives the result messages.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private Handler mHandler;

    private BluetoothGatt mGatt;                 // null hors connexion
    private UUID mServiceUUID, mReadUUID, mWriteUUID;
    private BluetoothGattCharacteristic mWriteCharacteristic;
    private boolean mReady;                      // services trouvés, notifications activées
    private ArrayList<byte[]> mRequests;         // trames en cours d'exécution, null sinon
    private ArrayList<byte[]> mAnswers;
    private int mIndex;
    private boolean mSecondTimeout;

    private final Runnable mTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Only the second expiry closes the link; the first just reports, leaving the link and
            // any exchange as they are, so the screen may call startSecondTimeout.
            if (mSecondTimeout) {
                endConnection();
                send(4905, null);
            } else {
                send(4904, null);
            }
        }
    };

    public static synchronized BleManager getInstance(App app) {
        // A different App object gets a new BleManager with fresh state; the same App always gets
        // the same one.
        if (sInstance == null || sInstance.mApp != app) {
            sInstance = new BleManager(app);
        }
        return sInstance;
    }

    private BleManager(App app) {
        mApp = app;
        // Les écrans construisent parfois leurs trames avant de se connecter
        mFrameManager = new FrameManager(app, app.getOrgProduct());
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    public boolean isConnected() {
        return mReady;
    }

    public void connect(Product product) {
        // Closing first sets mGatt to null, so late callbacks from the old link fail onMain's
        // identity check.
        endConnection();
        mFrameManager = new FrameManager(mApp, product);
        chooseUUIDs(product);
        // A device stored with the product is used as is; otherwise it is looked up by address,
        // uppercased because getRemoteDevice accepts only uppercase hex addresses.
        BluetoothDevice device = product.mCD.getBluetoothDevice();
        try {
            if (device == null) {
                BluetoothManager btm = (BluetoothManager) mApp.getSystemService(Context.BLUETOOTH_SERVICE);
                device = btm.getAdapter().getRemoteDevice(product.mMD.getAddress().toUpperCase(Locale.US));
            }
            if (Build.VERSION.SDK_INT >= 23) {
                // autoConnect false makes one direct attempt; on API 23 and later TRANSPORT_LE
                // keeps a dual-mode device from being reached over classic Bluetooth.
                mGatt = device.connectGatt(mApp, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
            } else {
                mGatt = device.connectGatt(mApp, false, mGattCallback);
            }
        } catch (Exception e) {
            // pas d'adaptateur, adresse invalide ou permission refusée
            mGatt = null;
        }
        // Failure is reported at once; otherwise this first timeout runs until ready stops it.
        if (mGatt == null) {
            send(4906, null);
        } else {
            startTimeout(false);
        }
    }

    /**
     * Envoie les trames une à une sur WRITE ; chaque trame attend ses réponses sur READ jusqu'à
     * FrameManager.isLastAnswerForCommand, puis 4902 porte le résultat de toutes les réponses.
     */
    public void execRequests(ArrayList<byte[]> requests) {
        if (!mReady) {
            send(4903, null);
            return;
        }
        mRequests = new ArrayList<>(requests);
        mAnswers = new ArrayList<>();
        mIndex = 0;
        writeNext();
    }

    /**
     * Arms the final timeout only while something is still awaited, the connection sequence or an
     * exchange; after 4901 or 4902 it does nothing, so no late 4905 closes an idle link.
     */
    public void startSecondTimeout() {
        // Seulement si une connexion ou une réponse est encore attendue
        if (mGatt != null && (!mReady || mRequests != null)) {
            startTimeout(true);
        }
    }

    public void endConnection() {
        stopTimeout();
        mReady = false;
        mRequests = null;
        if (mGatt != null) {
            BluetoothGatt gatt = mGatt;
            mGatt = null;       // les rappels de cette liaison seront ignorés
            gatt.disconnect();
            gatt.close();
        }
    }

    /* Service, READ et WRITE selon le type et le code client (4 derniers caractères du numéro de série) */
    private void chooseUUIDs(Product product) {
        // A client code that is not a number, or is 0, falls back to the client ID of the
        // application package; for example "12ab" throws NumberFormatException and ends there.
        int code;
        try {
            code = Integer.parseInt(product.mMD.getClientCode());
        } catch (NumberFormatException e) {
            code = 0;
        }
        if (code == 0) {
            code = App.getClientID(mApp.getPackageName());
        }
        BleUUID uuids = new BleUUID(code);
        // The product type picks one of BleUUID's UUID sets; every type not listed uses the OL
        // set.
        switch (product.mMD.getType()) {
            case 82:
                setUUIDs(uuids.getUUID_BL_NR(), uuids.getUUID_BL_NR_READ(), uuids.getUUID_BL_NR_WRITE());
                break;
            case 34:
                setUUIDs(uuids.getUUID_BL_IS(), uuids.getUUID_BL_IS_READ(), uuids.getUUID_BL_IS_WRITE());
                break;
            case 226:
                // Le code client 8 utilise le second service IP, comme le scan
                if (code == 8) {
                    setUUIDs(uuids.getUUID_BL_IP_2(), uuids.getUUID_BL_IP_2_READ(), uuids.getUUID_BL_IP_2_WRITE());
                } else {
                    setUUIDs(uuids.getUUID_BL_IP(), uuids.getUUID_BL_IP_READ(), uuids.getUUID_BL_IP_WRITE());
                }
                break;
            default:
                setUUIDs(uuids.getUUID_BL_OL(), uuids.getUUID_BL_OL_READ(), uuids.getUUID_BL_OL_WRITE());
                break;
        }
    }

    private void setUUIDs(UUID service, UUID read, UUID write) {
        mServiceUUID = service;
        mReadUUID = read;
        mWriteUUID = write;
    }

    private void servicesDiscovered(BluetoothGatt gatt, int status) {
        // A failed discovery, a missing service or a missing READ or WRITE characteristic all end
        // in lost, so the screen gets 4906.
        BluetoothGattService service = (status == BluetoothGatt.GATT_SUCCESS) ? gatt.getService(mServiceUUID) : null;
        BluetoothGattCharacteristic read = (service != null) ? service.getCharacteristic(mReadUUID) : null;
        mWriteCharacteristic = (service != null) ? service.getCharacteristic(mWriteUUID) : null;
        if (read == null || mWriteCharacteristic == null) {
            lost();
            return;
        }
        // This only enables delivery on the phone side; the descriptor write below asks the
        // product to send.
        gatt.setCharacteristicNotification(read, true);
        BluetoothGattDescriptor ccc = read.getDescriptor(CCC_UUID);
        if (ccc != null) {
            ccc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            if (gatt.writeDescriptor(ccc)) {
                return;         // suite dans onDescriptorWrite
            }
        }
        // Reached when the descriptor is absent or its write cannot be started.
        readRssi(gatt);
    }

    private void readRssi(BluetoothGatt gatt) {
        // If the read cannot be started the link is still declared ready, with level 4.
        if (!gatt.readRemoteRssi()) {
            ready(4);
        }
    }

    private void ready(int rssiLevel) {
        // Guards against a second 4901 if the sequence completes twice.
        if (mReady) {
            return;
        }
        mReady = true;
        stopTimeout();
        Bundle data = new Bundle();
        data.putInt("blemanager_rssi", rssiLevel);
        send(4901, data);
    }

    private void writeNext() {
        // All frames done: two frames answered by two notifications and one give three arrays in
        // mAnswers, all handed to getResultBundle.
        if (mIndex >= mRequests.size()) {
            ArrayList<byte[]> answers = mAnswers;
            // Cleared before sending, so notifications that arrive later are dropped by
            // answerReceived.
            mRequests = null;
            stopTimeout();
            send(4902, mFrameManager.getResultBundle(answers));
            return;
        }
        mWriteCharacteristic.setValue(mRequests.get(mIndex));
        // A write the stack refuses ends the exchange with 4903 but keeps the link; an accepted
        // one restarts the timeout for its first answer.
        if (mGatt.writeCharacteristic(mWriteCharacteristic)) {
            startTimeout(false);
        } else {
            execFailed();
        }
    }

    private void answerReceived(byte[] answer) {
        // Ignored outside an exchange; an empty notification never counts as an answer.
        if (mRequests == null || answer.length == 0) {
            return;
        }
        mAnswers.add(answer);
        boolean last;
        // Any exception from FrameManager counts as the last answer, so the exchange moves on
        // instead of waiting for the timeout.
        try {
            last = mFrameManager.isLastAnswerForCommand(answer);
        } catch (RuntimeException e) {
            last = true;        // trame trop courte
        }
        if (last) {
            mIndex++;
            writeNext();
        } else {
            // Another answer is due for the same frame, so it gets a full timeout of its own.
            startTimeout(false);
        }
    }

    private void execFailed() {
        // Reports 4903 at most once per exchange; the link stays open for a new execRequests.
        if (mRequests != null) {
            mRequests = null;
            stopTimeout();
            send(4903, null);
        }
    }

    private void lost() {
        endConnection();
        send(4906, null);
    }

    private void startTimeout(boolean second) {
        mSecondTimeout = second;
        mMainHandler.removeCallbacks(mTimeoutRunnable);
        mMainHandler.postDelayed(mTimeoutRunnable, TIMEOUT_MS);
    }

    private void stopTimeout() {
        mMainHandler.removeCallbacks(mTimeoutRunnable);
    }

    private void send(int what, Bundle data) {
        if (mHandler != null) {
            Message msg = Message.obtain(mHandler, what);
            if (data != null) {
                msg.setData(data);
            }
            msg.sendToTarget();
        }
    }

    /* Les rappels GATT arrivent sur un autre thread : on les traite sur le thread principal, et
       seulement s'ils viennent de la liaison courante */
    private void onMain(final BluetoothGatt gatt, final Runnable action) {
        // The check runs on the main thread, where mGatt changes, so it compares against the link
        // current when the action runs, not when the callback arrived.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (gatt == mGatt) {
                    action.run();
                }
            }
        });
    }

    private void notified(BluetoothGatt gatt, final UUID uuid, byte[] value) {
        if (value == null) {
            return;
        }
        // Cloned on the callback thread, so a later notification cannot change these bytes before
        // the main thread reads them.
        final byte[] answer = value.clone();
        onMain(gatt, new Runnable() {
            @Override
            public void run() {
                if (uuid.equals(mReadUUID)) {
                    answerReceived(answer);
                }
            }
        });
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            onMain(gatt, new Runnable() {
                @Override
                public void run() {
                    // Any other outcome, including a plain disconnect of a ready link, is treated
                    // as lost.
                    if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                        if (!gatt.discoverServices()) {
                            lost();
                        }
                    } else {
                        lost();
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            onMain(gatt, new Runnable() {
                @Override
                public void run() {
                    servicesDiscovered(gatt, status);
                }
            });
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            onMain(gatt, new Runnable() {
                @Override
                public void run() {
                    // The descriptor write status is not checked; the sequence goes on to the RSSI
                    // read either way.
                    readRssi(gatt);
                }
            });
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, final int rssi, final int status) {
            onMain(gatt, new Runnable() {
                @Override
                public void run() {
                    // A failed RSSI read still makes the link ready, at level 4.
                    ready(status == BluetoothGatt.GATT_SUCCESS ? GeneralData.RssiRawToLevel(rssi) : 4);
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, final int status) {
            // A successful write needs no step here: the exchange goes on when the answer
            // notification arrives.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                onMain(gatt, new Runnable() {
                    @Override
                    public void run() {
                        execFailed();
                    }
                });
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            notified(gatt, characteristic.getUuid(), characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            notified(gatt, characteristic.getUuid(), value);
        }
    };
}
