package fr.welmevio.blelink.bl;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;

import fr.welmevio.blelink.bl.bases.BLEUtilitaires;
import fr.welmevio.blelink.bl.bases.BaseAction_Scan;

 /*
Classe de scan BL recherchant le device d'adresse mAddrToCheck
Le Scan s'arrète dès que ce device est reçu
On notifie alors le créateur selon son nom : nom DFU, terminé par I, par N ou autre
 */



public class MaitreAction_DFUScan extends BaseAction_Scan {

// *************** PUBLIC ***************

    public static final int UNPRODUIT_EN_DFU = 0;
    /**
     * Outcome kinds of the DFU scan, keyed on the name of the device that was found.
     */
    public static final int UNPRODUIT_EN_I = 1;
    public static final int UNPRODUIT_EN_N = 2;
    public static final int PRODUITS_EN_DFU = 3;

 // *************** PRIVATE ***************

    private String mAddrToCheck;        // The Saved BD address to scan in this app

    // init l'add
    public MaitreAction_DFUScan(final Context context,final Handler orgHandler,final int mTypeToScan,final String addrToCheck,
                                final int dureeScan) {
        // The scan duration is handed to the base class, which ends the scan and calls
        // notificationHorsTemps when it runs out.
        super(context, orgHandler,dureeScan);
        mAddrToCheck = addrToCheck;
        
        // The expected DFU name depends on the scanned type, and mNomDFU must be set before any
        // scan result comes in.
        mNomDFU = nomDFU(mTypeToScan); // on charge la bonne valeur de scan suivant le client
    }

                // Scan terminé sans avoir reçu le device recherché
    @Override
    protected void notificationHorsTemps(){
        // Timeout notification sent without a device, because nothing matched before the scan
        // ended.
        BLEUtilitaires.notifieDfuDevice(mOrgHandler, 51, 11, 0, null);
    }

     // On Traite les data reçues d'un advertise en cours de scan
    @Override
    protected void traiteAdvertisement(final BluetoothDevice device, final int rssi_irrelevant, final byte[] scanRecord){

                // Si l'adresse du device reçu est celle recherchée
                // on met fin au scan
                // on dit au créateur qu'il a été trouvé, selon son nom

        String nom = BLEUtilitaires.getWholeName(scanRecord);
        // Advertisements without a name are skipped, since the outcome is chosen from the name.
        if (nom == null || nom.isEmpty()) return;

        // Advertisements from every other address are ignored, and the scan keeps running until
        // the target is seen or time runs out.
        if (device.getAddress().equals(mAddrToCheck)) {
            // The scan is stopped before notifying, so that no second result for the same device
            // sends a duplicate notification.
            stopBLEScan(); // on a le devive requis ==> on arrête le scan

            // An exact match with the DFU name comes first. Otherwise only the last character of
            // the name is tested, and its outcome codes are 4 for I, 5 for N and 14 for anything
            // else.
            if (mNomDFU.equals(nom)) {
                BLEUtilitaires.notifieDfuDevice(mOrgHandler, 51, 3, 0, device);
            }
            else { // on regarde si c'est I ou N
                String teststring =  nom.substring(nom.length() -1);
                if (teststring.equals("I")) {
                    BLEUtilitaires.notifieDfuDevice(mOrgHandler, 51, 4, 0, device);
                }
                else if (teststring.equals("N")) {
                    BLEUtilitaires.notifieDfuDevice(mOrgHandler, 51, 5, 0, device);
                }
                else {
                    BLEUtilitaires.notifieDfuDevice(mOrgHandler, 51, 14, 0, device);
                }
            }
        }
    }

    @TargetApi(21)
    @Override
    protected void traiteScanResult(final ScanResult result ) {
        String nom = result.getDevice().getName();
        final BluetoothDevice device = result.getDevice();
        // Devices without a name, or with a blank one, are skipped, since the outcome is chosen from the name.
        if (nom == null || nom.trim().isEmpty()) return;

        // The name is trimmed so that trailing spaces do not hide the DFU name or the last
        // character.
        nom = nom.trim();

        if (result.getDevice().getAddress().equals(mAddrToCheck)) {
            stopBLEScan();               // on a le devive requis, on arrête le scan

            if (mNomDFU.equals(nom)) {
                BLEUtilitaires.notifieDfuDevice(mOrgHandler, 51, 3, 0, device);
            } else { // on regarde si c'est I ou N
                String teststring = nom.substring(nom.length() - 1);
                if (teststring.equals("I")) {
                    BLEUtilitaires.notifieDfuDevice(mOrgHandler, 51, 4, 0, device);
                } else if (teststring.equals("N")) {
                    BLEUtilitaires.notifieDfuDevice(mOrgHandler, 51, 5, 0, device);
                } else {
                    BLEUtilitaires.notifieDfuDevice(mOrgHandler, 51, 14, 0, device);
                }
            }
        }
    }
}
