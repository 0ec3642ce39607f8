package fr.welmevio.blelink.bl.bases;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

/**
 * Classe de base SCAN des action  en lien avec Bluetooh (Services BL, BLIS et Mobile)
 */
public class BaseAction_Scan
{
    //################ ATTRIBUS ################

    // CONTEXTE DE L'ORGANISATION APELANTE
    protected Handler					mOrgHandler = null;
    protected Context 					mContext = null;
    /**
     * Time in milliseconds before mRunnableHorsTps stops the scan and reports the timeout.
     */
    protected int						mDureeScan = 0;

    // SCAN DFU
    protected 	Boolean 		mbScanning = false;
    protected 	String			mNomDFU;

    // BLUETOOTH ================================================
    // Gestionnaire Bluetooth global du smartphone
    protected BluetoothManager 		mBluetoothManager;
    // Adaptateur Bluetooth
    protected BluetoothAdapter		mBluetoothAdapter;

    // Traitement hors delai
    protected Runnable			mRunnableHorsTps;

    //################ CONSTRUCTEUR ################

    /**
     * Constructeur. Initialisation des informations de base.
     * @param contextToUse Contexte appelant
     * @param handlerToUse Handler de notification des résultats
     * @param dureeScan Durée du scan en milli secondes
     */
    public BaseAction_Scan(Context contextToUse, Handler handlerToUse, int dureeScan)
    {
        mContext = contextToUse;
        mOrgHandler = handlerToUse;
        mDureeScan = dureeScan;

        // Recuperer le gestionnaire Bluetooth
        mBluetoothAdapter = null;
        mBluetoothManager = (BluetoothManager)mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        if(mBluetoothManager != null)
        {
            mBluetoothAdapter = mBluetoothManager.getAdapter();
        }

        // Initialisations
        mRunnableHorsTps = new Runnable()
        {
            // The timeout first stops the scan and then notifies the subclass; the same runnable
            // also handles scan failure.
            @Override public void run()
            {
                stopBLEScan();
                notificationHorsTemps();
            }
        };

        // Initialisations pour les SDK Lollipop
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
        {
            // Callback pour le retour du scan BL avec le nom avec options de Lollipop
            mMyScanCallback = new ScanCallback()
            {
                @Override public void onScanResult(int callbackType, ScanResult result)
                {
                    super.onScanResult(callbackType, result);
                    // A Lollipop result is sent to traiteScanResult, never to traiteAdvertisement.
                    if(mbScanning) traiteScanResult(result);
                }
                @Override public void onScanFailed(int errorCode)
                {
                    super.onScanFailed(errorCode);
                    mbScanning = false;
                    // Removing any pending timeout before posting makes a failure run the timeout
                    // path once right away.
                    mOrgHandler.removeCallbacks(mRunnableHorsTps);
                    mOrgHandler.post(mRunnableHorsTps);
                }
            };
        }
    }

    //################ FONCTIONS ################

    /**
     * Lance le Scan Bluetooth des périphériques DFU à proximité
     * @return True si le scan a pu être lancé
     */
    public boolean startBLEScanDevices()
    {
        boolean						bRlt = false;

        if(BLEUtilitaires.isBluetoothLEStarted(mContext) && (mBluetoothAdapter != null))
        {
            // Préparation à la récupération
            initialiseResultat();

            // démarrer le chronomètre de fin de scan
            mOrgHandler.postDelayed(mRunnableHorsTps, mDureeScan);

            // Pour android 5 (API 21)
            if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP))
            {
                List<ScanFilter> 					scanFilters;
                ScanSettings.Builder 				scanSettingsBuilder;
                ScanSettings 						scanSettings;
                android.bluetooth.le.BluetoothLeScanner				scanner;

                // An empty filter list reports every nearby advertiser; the subclasses do the
                // filtering.
                scanFilters = new ArrayList<>();
                scanSettingsBuilder = new ScanSettings.Builder();
                scanSettingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
                scanSettings = scanSettingsBuilder.build();

                // This uses the default adapter, not mBluetoothAdapter. A null scanner here would
                // throw, whereas stopBLEScan checks for it.
                scanner =  BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
                scanner.startScan(scanFilters, scanSettings, mMyScanCallback);

                mbScanning = true;
                bRlt = true;
            }
            else
            {
                // Scan
                if(mBluetoothAdapter.startLeScan(mLeScanCallback)) {mbScanning = true; bRlt=true;}
                else								    			mbScanning = false;
            }
        }
        return	bRlt;
    }

    /**
     * Arrêt du Scan Bluetooth.
     */
    protected void stopBLEScan()
    {
        // The timeout is cancelled even when no scan is running, so a manual stop never triggers
        // notificationHorsTemps.
        mOrgHandler.removeCallbacks(mRunnableHorsTps);
        if(mbScanning)
        {
            if(Build.VERSION.SDK_INT >=  android.os.Build.VERSION_CODES.LOLLIPOP)
            {
                android.bluetooth.le.BluetoothLeScanner			scanner;

                scanner =  BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
                if(scanner != null)
                {
                    // Pending batched results are flushed before stopping. They only reach
                    // traiteScanResult if mbScanning is still true.
                    scanner.flushPendingScanResults(mMyScanCallback);
                    scanner.stopScan(mMyScanCallback);
                }
            }
            else	mBluetoothAdapter.stopLeScan(mLeScanCallback);
            mbScanning = false;
        }
    }

    /**
     * Annulation d'un scan bluetooth
     */
    public void stopBLEScanDevices()
    {
        Boolean	mbScan = mbScanning;
        stopBLEScan();
    }

    /*
     * RECETTAGE DES ADVERTISEMENT BLE
     */

    // Gestionnaire classique du callback du scan de recherche
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback()
    {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord)
        {
            if(mbScanning) traiteAdvertisement(device, rssi, scanRecord);
        }
    };

    /**
     * Assigned only on Lollipop and later; otherwise it stays null.
     */
    private ScanCallback mMyScanCallback ;

    //################ TRAITEMENTS GERES PAR LES SOUS-CLASSES ################

    /**
     * Traitement du résultat du Scan
     * @param result Résultat du scan Bluetooth Lollipop
     */
    protected void traiteScanResult(ScanResult result) {}

    /**
     * Déclenchée lors de la détection d'un advertissement Bluetooth
     * Cette fonction est surchargée dans les classes dérivées
     */
    protected void traiteAdvertisement(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {}

    /**
     * Notification de fin de délai
     */
    protected void notificationHorsTemps() { }

    /**
     * Initialisation des résultats au début du scan
     */
    protected void initialiseResultat() { }

    //################ METHODES SUPPLEMENTAIRES DE TOOLS ################

    /*
     * Fonction: NomDFU
     * Description: Donne le nom DFU en fonction du type BL/BLIS/BLIP pour restriction du scan
     * IN    typeToScan   Type d'équipement à recherecher (BL, BLIS ou BLIP)
     * Retour: Le nom DFU normalisé
     */
    protected String nomDFU(int typeToScan)
    {
        String		nomRlt = "";
        // Type DLO = 0x52
        if(typeToScan == 82) nomRlt = "DFU-BL";
            // Type III = 0x22
        else if(typeToScan == 34) nomRlt = "DFU-BLIS";
            // Type IoT = 0xE2
        else if(typeToScan == 226) nomRlt = "DFU-BLIP";
            // Type OLED = 0x42
        else if(typeToScan == 66) nomRlt = "DFU-BLOL";
        return 	nomRlt;
    }

    /*
     * Fonction: TypeFromDFUName
     * Description: Donne le type BL/BLIS/BLIP en fonction du nom DFU pour restriction du scan
     * IN    nomDFU   Nom au format DFU avec lequel chercher
     * Retour: Le type (BL, BLIS ou BLIP)
     */
    protected int typeFromDFUName(String nomDFU)
    {
        int		type = 0;
        // Type DLO = 0x52
        if(nomDFU.equals("DFU-BL")) type = 82;
            // Type III = 0x22
        else if(nomDFU.equals("DFU-BLIS")) type = 34;
            // Type IoT = 0xE2
        else if(nomDFU.equals("DFU-BLIP")) type = 226;
            // Type OLED = 0x42
        else if(nomDFU.equals("DFU-BLOL")) type = 66;

        return 	type;
    }
}
