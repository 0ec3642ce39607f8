/*
 * Runs one firmware upload per start intent on the worker thread. The Intel HEX image is decoded
 * into one flat byte array first. connecte then opens the GATT link and finds the control point
 * and packet characteristics, and envoieImage drives the command sequence over them. The worker
 * thread and the thread running mGattCallback share only the fields guarded by mVerrou. Each step
 * calls arme to clear its event bit, issues its request, then blocks in attend until a callback
 * sets the bit or a failure is recorded. The finally block in onHandleIntent tears the link down
 * before the single final broadcast is sent.
 */
package fr.welmevio.blelink.bl.dfu;

import android.app.IntentService;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import fr.welmevio.blelink.bl.BleUUID;
import fr.welmevio.blelink.bl.dfu.exception.HexFileValidationException;
import fr.welmevio.blelink.bl.dfu.exception.UploadAbortedException;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.UUID;

/**
 * Mise à jour du firmware (DFU) d'un module BLE en mode bootloader, lancée par BLDFU avec
 * startService(new Intent(context, DfuBaseService.class)). Une image par démarrage, sur le thread
 * de travail de l'IntentService.
 *
 * Extras lus :
 *  - "no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS" (String, "aa:bb:cc:dd:ee:ff") ;
 *  - "no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_MTYPE" (int, type du produit) ;
 *  - "no.nordicsemi.android.dfu.extra.EXTRA_FILE_PATH" (String, fichier Intel HEX ; null : l'image
 *    du type, ressource du class path /res/raw/bl_&lt;type&gt;_&lt;version&gt;.hex avec la version de
 *    BLDFU.donneVersions, points en "_" : bl_82_2_16_0, bl_226_5_1_2, bl_34_5_1_4, bl_66_1_13_0).
 *  "…EXTRA_PACKAGE_NAME" est reçu mais le choix de l'image n'en dépend pas.
 *
 * Image : Intel HEX, lignes ":LLAAAATT<données>CC" ; chaque enregistrement est vérifié (":",
 * chiffres hexa, longueur LL, somme de tous les octets nulle modulo 256, type 00 à 05) ; les
 * données des enregistrements 00 sont mises bout à bout dans l'ordre du fichier, 02 à 05 sont
 * acceptés sans effet, 01 termine. Sans 01 ou sans donnée : HexFileValidationException.
 *
 * Échange GATT (chaque attente dure au plus TEMPO ms) :
 *  1. BluetoothManager.getAdapter().getRemoteDevice(adresse en majuscules)
 *     .connectGatt(this, false, callback), attente de onConnectionStateChange(GATT_SUCCESS,
 *     STATE_CONNECTED) ; une déconnexion à tout moment, sauf après activate and reset, est une
 *     erreur.
 *  2. discoverServices(), attente de onServicesDiscovered(GATT_SUCCESS). Il faut le service
 *     00001530-1212-EFDE-1523-785FEABCD123 avec le point de contrôle
 *     00001531-1212-EFDE-1523-785FEABCD123 (write + notify) et le paquet
 *     00001532-1212-EFDE-1523-785FEABCD123 (write sans réponse).
 *  3. setCharacteristicNotification(point de contrôle, true) (son retour n'est pas testé), puis,
 *     si le point de contrôle a le descripteur 0x2902, écriture de ENABLE_NOTIFICATION_VALUE et
 *     attente de onDescriptorWrite(GATT_SUCCESS).
 *  4. Chaque écriture (setValue puis writeCharacteristic) attend onCharacteristicWrite(GATT_SUCCESS).
 *     Chaque commande du point de contrôle (un octet, type d'écriture par défaut) attend la
 *     notification {0x10, commande, statut} du point de contrôle, statut 1 = succès :
 *     a. {0x01} start, puis sur le paquet la taille de l'image en 4 octets little endian ;
 *        réponse {0x10, 0x01, statut} ;
 *     b. {0x03} receive ; réponse {0x10, 0x03, statut} ; puis l'image sur le paquet en morceaux
 *        de 20 octets (le dernier plus court), type WRITE_TYPE_NO_RESPONSE, un à la fois ;
 *     c. {0x04} validate ; réponse {0x10, 0x04, statut} ;
 *     d. {0x05} activate and reset ; réponse {0x10, 0x05, statut}, ou la déconnexion du module.
 *  5. disconnect() et close().
 *
 * Diffusions par LocalBroadcastManager (android.support), lues par BLDFU :
 *  - "no.nordicsemi.android.dfu.broadcast.BROADCAST_PROGRESS", int
 *    "no.nordicsemi.android.dfu.extra.EXTRA_DATA" : -1 connexion, -2 démarrage (après la
 *    découverte des services), 0 à 100 pour cent envoyés, -4 validation, -5 déconnexion,
 *    -6 terminé (après close) ;
 *  - "no.nordicsemi.android.dfu.broadcast.BROADCAST_ERROR", même extra, code d'erreur (après
 *    close) : 0x1000 module déconnecté ou muet, 0x1001 image absente, 0x1003 image invalide,
 *    0x1004 erreur de lecture, 0x1006 service ou caractéristique absent, 0x1008 réponse
 *    inattendue, 0x100A pas de Bluetooth, 0x2000 | statut refusé par le module,
 *    0x4000 | statut GATT en erreur.
 * Un arrêt du service (onDestroy) pendant l'échange l'abandonne (UploadAbortedException) : le
 * module est déconnecté et rien n'est diffusé.
 */
public class DfuBaseService extends IntentService {

    /**
     * Also the name of the worker thread, passed to the IntentService constructor.
     */
    private static final String TAG = DfuBaseService.class.getSimpleName();

    private static final String BROADCAST_PROGRESS = "no.nordicsemi.android.dfu.broadcast.BROADCAST_PROGRESS";
    private static final String BROADCAST_ERROR = "no.nordicsemi.android.dfu.broadcast.BROADCAST_ERROR";
    private static final String EXTRA_DATA = "no.nordicsemi.android.dfu.extra.EXTRA_DATA";

    private static final int PROGRESS_CONNECTING = -1;
    private static final int PROGRESS_STARTING = -2;
    private static final int PROGRESS_VALIDATING = -4;
    private static final int PROGRESS_DISCONNECTING = -5;
    private static final int PROGRESS_COMPLETED = -6;

    /**
     * Codes sent as EXTRA_DATA of BROADCAST_ERROR. The two mask values are ORed with a status
     * byte: a device refusal with status 6 gives 0x2006, and a GATT status of 133 gives 0x4085.
     */
    private static final int ERROR_DEVICE_DISCONNECTED = 0x1000;
    private static final int ERROR_FILE_NOT_FOUND = 0x1001;
    private static final int ERROR_FILE_INVALID = 0x1003;
    private static final int ERROR_FILE_IO_EXCEPTION = 0x1004;
    private static final int ERROR_SERVICE_NOT_FOUND = 0x1006;
    private static final int ERROR_INVALID_RESPONSE = 0x1008;
    private static final int ERROR_BLUETOOTH_DISABLED = 0x100A;
    private static final int ERROR_REMOTE_MASK = 0x2000;
    private static final int ERROR_CONNECTION_MASK = 0x4000;

    private static final UUID UUID_CONTROLE = UUID.fromString("00001531-1212-EFDE-1523-785FEABCD123");
    private static final UUID UUID_PAQUET = UUID.fromString("00001532-1212-EFDE-1523-785FEABCD123");
    private static final UUID UUID_CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Each opcode is written alone as one byte on the control point. The device echoes it in the
     * second byte of its notification, which commande checks.
     */
    private static final byte OP_START = 0x01;
    private static final byte OP_RECEIVE = 0x03;
    private static final byte OP_VALIDATE = 0x04;
    private static final byte OP_ACTIVATE_AND_RESET = 0x05;
    /**
     * Size of each image chunk on the packet characteristic; the last chunk is shorter, so 50
     * bytes go as 20, 20 and 10.
     */
    private static final int TAILLE_PAQUET = 20;
    /**
     * Counted from the start of each attend call, so the whole upload has no single time limit;
     * only each wait is bounded.
     */
    private static final long TEMPO = 15000;

    // Événements attendus par le thread de travail, posés par le callback GATT
    private static final int EVT_CONNECTE = 1;
    /**
     * Powers of two, so that several signalled events can sit in mEvenements at once and each can
     * be cleared on its own.
     */
    private static final int EVT_SERVICES = 2;
    private static final int EVT_ECRITURE = 4;
    private static final int EVT_DESCRIPTEUR = 8;
    private static final int EVT_REPONSE = 16;

    /**
     * Guards the shared fields below and is the monitor on which attend waits and the callbacks,
     * signale and onDestroy call notifyAll.
     */
    private final Object mVerrou = new Object();
    /**
     * Bit set of events reported with GATT_SUCCESS and not yet consumed by attend.
     */
    private int mEvenements;
    /**
     * Set by any STATE_DISCONNECTED callback and cleared only at the start of the next intent.
     */
    private boolean mDeconnecte;
    /**
     * Becomes true only after validate succeeded, just before activate and reset. From then on, a
     * disconnection ends a wait successfully and a refused write in ecrit is tolerated.
     */
    private boolean mFinAttendue;
    /**
     * Last non-success status from a callback; GATT_SUCCESS is 0, so 0 means no error. Once set,
     * every later attend fails with it.
     */
    private int mStatutGatt;
    /**
     * Private copy of the last control point notification; arme(EVT_REPONSE) clears it so that a
     * previous command's answer is never read as the next one.
     */
    private byte[] mReponse;
    /**
     * Written by onDestroy on the main thread and read by attend on the worker thread.
     */
    private volatile boolean mAbandon;

    /**
     * Non-null from a successful connectGatt until the teardown in onHandleIntent, which is how
     * that teardown knows a link exists.
     */
    private BluetoothGatt mGatt;
    private BluetoothGattCharacteristic mControle;
    private BluetoothGattCharacteristic mPaquet;

    /**
     * Erreur de l'échange, avec le code diffusé par BROADCAST_ERROR.
     */
    private static class ErreurDfu extends Exception {
        private static final long serialVersionUID = 1L;
        /**
         * Copied unchanged into the error broadcast by onHandleIntent.
         */
        private final int mCode;

        ErreurDfu(int code) {
            mCode = code;
        }
    }

    /**
     * The IntentService processes queued intents one at a time on one worker thread, so two
     * uploads never overlap inside this service.
     */
    public DfuBaseService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // erreur stays 0 both on success and on abandon. Together with termine it selects between
        // the completed broadcast, the error broadcast or nothing.
        int erreur = 0;
        boolean termine = false;

        // The same service instance can handle several queued intents, so the state left by a
        // previous run is cleared first.
        synchronized (mVerrou) {
            mEvenements = 0;
            mDeconnecte = false;
            mFinAttendue = false;
            mStatutGatt = 0;
            mReponse = null;
        }
        try {
            // The image is read and validated before any Bluetooth work, so a missing or bad file
            // ends the run without connecting. A missing resource arrives as
            // ErreurDfu(ERROR_FILE_NOT_FOUND), the same code as a missing file.
            final byte[] image = litImage(intent.getStringExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_PATH"),
                    intent.getIntExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_MTYPE", 0));
            envoieProgression(PROGRESS_CONNECTING);
            connecte(intent.getStringExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS"));
            envoieProgression(PROGRESS_STARTING);
            envoieImage(image);
            termine = true;
        } catch (FileNotFoundException ex) {
            erreur = ERROR_FILE_NOT_FOUND;
        } catch (HexFileValidationException ex) {
            erreur = ERROR_FILE_INVALID;
        } catch (IOException ex) {
            erreur = ERROR_FILE_IO_EXCEPTION;
        } catch (ErreurDfu ex) {
            erreur = ex.mCode;
        } catch (UploadAbortedException ex) {
            // abandon : rien n'est diffusé
        } finally {
            // mGatt is still null when the failure came from litImage or from connecte before
            // connectGatt returned, so there is nothing to close. The disconnecting progress is
            // sent only on success.
            if (mGatt != null) {
                if (termine) {
                    envoieProgression(PROGRESS_DISCONNECTING);
                }
                mGatt.disconnect();
                mGatt.close();
                mGatt = null;
            }
        }

        // Both final broadcasts are sent after close, so a receiver gets them only once the GATT
        // client has been released.
        if (termine) {
            envoieProgression(PROGRESS_COMPLETED);
        } else if (erreur != 0) {
            final Intent diffusion = new Intent(BROADCAST_ERROR);
            diffusion.putExtra(EXTRA_DATA, erreur);
            LocalBroadcastManager.getInstance(this).sendBroadcast(diffusion);
        }
    }

    @Override
    public void onDestroy() {
        // notifyAll wakes a pending attend immediately rather than at its timeout; attend then
        // sees mAbandon and throws UploadAbortedException.
        synchronized (mVerrou) {
            mAbandon = true;
            mVerrou.notifyAll();
        }
        super.onDestroy();
    }

    private void envoieProgression(int valeur) {
        final Intent diffusion = new Intent(BROADCAST_PROGRESS);
        diffusion.putExtra(EXTRA_DATA, valeur);
        LocalBroadcastManager.getInstance(this).sendBroadcast(diffusion);
    }

    /**
     * Lit l'image : le fichier donné, sinon la ressource de l'image du type.
     */
    private static byte[] litImage(String chemin, int type) throws IOException, ErreurDfu {
        // The stream is closed in finally, whichever branch opened it.
        InputStream is = null;
        try {
            if (chemin != null) {
                is = new FileInputStream(chemin);
            } else {
                String nom = null;
                if (type == 82) {
                    nom = "bl_82_2_16_0";
                } else if (type == 226) {
                    nom = "bl_226_5_1_2";
                } else if (type == 34) {
                    nom = "bl_34_5_1_4";
                } else if (type == 66) {
                    nom = "bl_66_1_13_0";
                }
                // A null path with any other type leaves nom null, and a resource that is not
                // found gives a null stream; both end in ERROR_FILE_NOT_FOUND below.
                if (nom != null) {
                    is = DfuBaseService.class.getResourceAsStream("/res/raw/" + nom + ".hex");
                }
            }
            if (is == null) {
                throw new ErreurDfu(ERROR_FILE_NOT_FOUND);
            }
            return litHex(is);
        } finally {
            if (is != null) {
                is.close();
            }
        }
    }

    /**
     * Décode un fichier Intel HEX et rend les données mises bout à bout.
     */
    private static byte[] litHex(InputStream is) throws IOException {
        // Decodes each line into its raw bytes, checks the record and keeps only the data bytes of
        // type 00 records.
        final ByteArrayOutputStream image = new ByteArrayOutputStream();
        final BufferedReader lecteur = new BufferedReader(new InputStreamReader(is, "US-ASCII"));
        boolean fin = false;
        int numero = 0;
        String ligne;

        // Reading stops at the first type 01 record, so any lines after it are never read or
        // checked.
        while (!fin && (ligne = lecteur.readLine()) != null) {
            numero++;
            ligne = ligne.trim();
            if (ligne.isEmpty()) {
                continue;
            }
            // A record is ':' followed by an even number of hex digits, so its length is odd. The
            // shortest is 11 characters (':' plus length, address, type and checksum), for example
            // ":00000001FF".
            if (ligne.charAt(0) != ':' || ligne.length() < 11 || (ligne.length() % 2) == 0) {
                throw new HexFileValidationException("Bad record at line " + numero);
            }
            // An 11-character line gives 5 bytes: length, two address bytes, type and checksum.
            final byte[] enreg = new byte[(ligne.length() - 1) / 2];
            int somme = 0;
            for (int i = 0; i < enreg.length; i++) {
                final int haut = Character.digit(ligne.charAt(1 + 2 * i), 16);
                final int bas = Character.digit(ligne.charAt(2 + 2 * i), 16);
                if (haut < 0 || bas < 0) {
                    throw new HexFileValidationException("Bad character at line " + numero);
                }
                enreg[i] = (byte) (haut * 16 + bas);
                // The bytes are added as signed values, but only the low 8 bits of the sum are
                // tested, and these match those of the unsigned sum.
                somme += enreg[i];
            }
            // For ":00000001FF" the bytes are 00 00 00 01 FF: LL is 0, which equals 5 - 5, the sum
            // 0x100 has a zero low byte, and type 1 passes. A type byte of 0x80 or above is
            // negative and fails the < 0 test.
            if ((enreg[0] & 0xFF) != enreg.length - 5 || (somme & 0xFF) != 0 || enreg[3] < 0 || enreg[3] > 5) {
                throw new HexFileValidationException("Bad length, checksum or type at line " + numero);
            }
            if (enreg[3] == 0) {
                // Data starts at offset 4, after LL, the two address bytes and the type. The
                // address is never used, so gaps or out-of-order addresses are neither filled nor
                // sorted.
                image.write(enreg, 4, enreg.length - 5);
            } else if (enreg[3] == 1) {
                fin = true;
            }
        }
        if (!fin || image.size() == 0) {
            throw new HexFileValidationException("No end of file record or no data");
        }
        return image.toByteArray();
    }

    /**
     * Connexion, découverte du service DFU et abonnement aux notifications du point de contrôle.
     */
    private void connecte(String adresse) throws ErreurDfu, UploadAbortedException {
        final BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        final BluetoothAdapter adaptateur = (manager != null) ? manager.getAdapter() : null;
        if (adaptateur == null) {
            throw new ErreurDfu(ERROR_BLUETOOTH_DISABLED);
        }
        // BluetoothAdapter.checkBluetoothAddress accepts only upper-case hex digits, hence the
        // conversion both here and in getRemoteDevice.
        if (adresse == null || !BluetoothAdapter.checkBluetoothAddress(adresse.toUpperCase())) {
            throw new ErreurDfu(ERROR_DEVICE_DISCONNECTED);
        }

        // Arming before the request means a callback that arrives before attend starts still
        // leaves its bit set, and the event is not lost.
        arme(EVT_CONNECTE);
        // autoConnect is false, so this is a direct connection attempt, bounded here by TEMPO.
        mGatt = adaptateur.getRemoteDevice(adresse.toUpperCase()).connectGatt(this, false, mGattCallback);
        if (mGatt == null) {
            throw new ErreurDfu(ERROR_DEVICE_DISCONNECTED);
        }
        attend(EVT_CONNECTE);

        arme(EVT_SERVICES);
        // A false return means the discovery request was not started, so no callback will come.
        if (!mGatt.discoverServices()) {
            throw new ErreurDfu(ERROR_SERVICE_NOT_FOUND);
        }
        attend(EVT_SERVICES);

        final BluetoothGattService service = mGatt.getService(BleUUID.UUID_WELMEVIO_DFU);
        mControle = (service != null) ? service.getCharacteristic(UUID_CONTROLE) : null;
        mPaquet = (service != null) ? service.getCharacteristic(UUID_PAQUET) : null;
        if (mControle == null || mPaquet == null) {
            throw new ErreurDfu(ERROR_SERVICE_NOT_FOUND);
        }
        // Only the packet characteristic writes without response; the control point keeps its
        // default write type.
        mPaquet.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

        // This only enables local delivery of notifications. The device starts sending them once
        // the 0x2902 descriptor has been written below.
        mGatt.setCharacteristicNotification(mControle, true);
        final BluetoothGattDescriptor cccd = mControle.getDescriptor(UUID_CCCD);
        if (cccd != null) {
            arme(EVT_DESCRIPTEUR);
            cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            if (!mGatt.writeDescriptor(cccd)) {
                throw new ErreurDfu(ERROR_CONNECTION_MASK | BluetoothGatt.GATT_FAILURE);
            }
            attend(EVT_DESCRIPTEUR);
        }
    }

    /**
     * start + taille, receive + image par paquets, validate, activate and reset.
     */
    private void envoieImage(byte[] image) throws ErreurDfu, UploadAbortedException {
        final int taille = image.length;
        // The size is sent little endian: 74565 bytes (0x012345) is sent as 45 23 01 00. commande
        // writes it on the packet after the opcode and before waiting for the reply.
        commande(OP_START, new byte[] {(byte) taille, (byte) (taille >> 8), (byte) (taille >> 16), (byte) (taille >> 24)});
        commande(OP_RECEIVE, null);

        int envoye = 0;
        int pourcent = 0;
        // 0 % is always broadcast first, even for images whose first chunk already changes the
        // percentage.
        envoieProgression(pourcent);
        while (envoye < taille) {
            final int longueur = Math.min(TAILLE_PAQUET, taille - envoye);
            final byte[] paquet = new byte[longueur];
            System.arraycopy(image, envoye, paquet, 0, longueur);
            // ecrit waits for onCharacteristicWrite, so only one chunk is ever in flight.
            ecrit(mPaquet, paquet);
            envoye += longueur;
            // The product is computed as a long so that it cannot overflow for large images. A
            // broadcast goes out only when the integer percentage changes: a 1000-byte image
            // reports 2, 4, 6 and so on after each 20-byte chunk.
            if ((int) (envoye * 100L / taille) != pourcent) {
                pourcent = (int) (envoye * 100L / taille);
                envoieProgression(pourcent);
            }
        }

        envoieProgression(PROGRESS_VALIDATING);
        commande(OP_VALIDATE, null);
        // Set before activate and reset so that the module dropping the link during that command,
        // or while its reply is awaited, counts as success rather than ERROR_DEVICE_DISCONNECTED.
        mFinAttendue = true;
        commande(OP_ACTIVATE_AND_RESET, null);
    }

    /**
     * Écrit une commande sur le point de contrôle (et ses paramètres sur le paquet) et vérifie la
     * réponse {0x10, commande, 1}.
     */
    private void commande(byte op, byte[] parametres) throws ErreurDfu, UploadAbortedException {
        // The response is armed before anything is written, so a fast notification arriving during
        // the writes below is kept. ecrit arms its own write event separately.
        arme(EVT_REPONSE);
        ecrit(mControle, new byte[] {op});
        if (parametres != null) {
            ecrit(mPaquet, parametres);
        }
        attend(EVT_REPONSE);

        final byte[] reponse;
        synchronized (mVerrou) {
            reponse = mReponse;
        }
        // Sans réponse, seule la déconnexion après activate and reset a pu finir l'attente
        if (reponse == null) {
            return;
        }
        // The reply must be at least {0x10, op, status}; a notification for another opcode, for
        // example {0x10, 0x03, 1} after start, is ERROR_INVALID_RESPONSE.
        if (reponse.length < 3 || reponse[0] != 0x10 || reponse[1] != op) {
            throw new ErreurDfu(ERROR_INVALID_RESPONSE);
        }
        if (reponse[2] != 1) {
            // A refusal with status 6 gives 0x2006; the & 0xFF keeps statuses of 0x80 and above
            // positive.
            throw new ErreurDfu(ERROR_REMOTE_MASK | (reponse[2] & 0xFF));
        }
    }

    private void ecrit(BluetoothGattCharacteristic caracteristique, byte[] valeur) throws ErreurDfu, UploadAbortedException {
        arme(EVT_ECRITURE);
        caracteristique.setValue(valeur);
        if (!mGatt.writeCharacteristic(caracteristique)) {
            // Le module peut déjà être parti après activate and reset
            if (!mFinAttendue || !mDeconnecte) {
                throw new ErreurDfu(ERROR_CONNECTION_MASK | BluetoothGatt.GATT_FAILURE);
            }
        }
        // After activate and reset and a disconnection, this wait returns at once through the
        // mDeconnecte && mFinAttendue case of attend.
        attend(EVT_ECRITURE);
    }

    private void arme(int evenements) {
        synchronized (mVerrou) {
            // Only the given bits are cleared; events that other steps are still to consume keep
            // their bits.
            mEvenements &= ~evenements;
            if ((evenements & EVT_REPONSE) != 0) {
                mReponse = null;
            }
        }
    }

    /**
     * Attend un événement (ou la déconnexion quand elle est la fin attendue) ; échoue sur abandon,
     * statut GATT en erreur, déconnexion ou délai dépassé.
     */
    private void attend(int evenement) throws ErreurDfu, UploadAbortedException {
        // The deadline is fixed once, so early wakeups from other events do not extend the total
        // wait beyond TEMPO.
        final long limite = System.currentTimeMillis() + TEMPO;
        synchronized (mVerrou) {
            while (true) {
                // Success is tested first, so an event already signalled wins over an abandon or
                // an error recorded at the same time. When the wait ended through a disconnection,
                // the cleared bit was never set, which is harmless.
                if ((mEvenements & evenement) != 0 || (mDeconnecte && mFinAttendue)) {
                    mEvenements &= ~evenement;
                    return;
                }
                if (mAbandon) {
                    throw new UploadAbortedException();
                }
                // mStatutGatt is never reset during a run, so one failed callback, even for a
                // different event, fails this and every later wait.
                if (mStatutGatt != BluetoothGatt.GATT_SUCCESS) {
                    throw new ErreurDfu(ERROR_CONNECTION_MASK | mStatutGatt);
                }
                final long reste = limite - System.currentTimeMillis();
                // This check also keeps reste above zero, since wait(0) would wait with no limit.
                if (mDeconnecte || reste <= 0) {
                    throw new ErreurDfu(ERROR_DEVICE_DISCONNECTED);
                }
                try {
                    // A wakeup by any notifyAll or a spurious wakeup only loops back to re-test
                    // all conditions with a recomputed remaining time.
                    mVerrou.wait(reste);
                } catch (InterruptedException e) {
                    throw new UploadAbortedException();
                }
            }
        }
    }

    private void signale(int evenement, int statut) {
        synchronized (mVerrou) {
            // A failure sets no bit; it records the status, so the waiting attend throws
            // ERROR_CONNECTION_MASK | status instead.
            if (statut == BluetoothGatt.GATT_SUCCESS) {
                mEvenements |= evenement;
            } else {
                mStatutGatt = statut;
            }
            mVerrou.notifyAll();
        }
    }

    private void recoitNotification(BluetoothGattCharacteristic caracteristique, byte[] valeur) {
        // Notifications from any other characteristic and null values are ignored. The array is
        // copied so that later changes to the passed array cannot alter the stored reply.
        if (UUID_CONTROLE.equals(caracteristique.getUuid()) && valeur != null) {
            synchronized (mVerrou) {
                mReponse = valeur.clone();
            }
            signale(EVT_REPONSE, BluetoothGatt.GATT_SUCCESS);
        }
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // A connection reported with a failure status records that status through signale, so
            // attend(EVT_CONNECTE) fails with it.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                signale(EVT_CONNECTE, status);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                synchronized (mVerrou) {
                    mDeconnecte = true;
                    // A clean disconnection leaves mStatutGatt at success; it still fails a wait
                    // through mDeconnecte unless mFinAttendue is set.
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        mStatutGatt = status;
                    }
                    mVerrou.notifyAll();
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            signale(EVT_SERVICES, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            signale(EVT_ECRITURE, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            signale(EVT_DESCRIPTEUR, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            recoitNotification(characteristic, characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            recoitNotification(characteristic, value);
        }
    };
}
