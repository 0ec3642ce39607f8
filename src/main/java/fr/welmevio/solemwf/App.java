/*
 * Android Application subclass that acts as the process-wide hub. onCreate stores the instance in
 * a static so context() can hand out the application context. It also builds the HTTP/XML links,
 * InfoManager, SoundPlayer and the dialog singletons, and probes for Bluetooth LE to decide
 * whether a BleManager exists. Boolean and string preferences all live in one SharedPreferences
 * file, whose name getKey picks from the package name. Volley's RequestQueue and ImageLoader are
 * created lazily on first use and shared by every caller. Many members are static, so they are
 * shared across the whole process rather than held per instance.
 */
package fr.welmevio.solemwf;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

import fr.welmevio.blelink.bl.MaitreAction_ScanGeneral;
import fr.welmevio.httplink.HTTP_BaseLink;
import fr.welmevio.httplink.WFEnInstallation;
import fr.welmevio.solemwf.com.BleManager;
import fr.welmevio.solemwf.com.CustomHurlStack;
import fr.welmevio.solemwf.com.LruBitmapCache;
import fr.welmevio.solemwf.custom_views.DeprecatedDialog;
import fr.welmevio.solemwf.custom_views.ModuleUpdateDialog;
import fr.welmevio.solemwf.custom_views.SessionExpiredDialog;
import fr.welmevio.wfblshared.Product;
import fr.welmevio.xmllink.XML_BaseLink;

import java.util.ArrayList;
import java.util.HashMap;

public class App extends Application
{
    /**
     * Set in onCreate; context() dereferences it, so context() must not be called before the
     * Application has been created.
     */
    private static App mApp = null;
    /**
     * Plain holder for a request code, written and read only through setOtafuRequestCode and
     * getOtafuRequestCode in this class.
     */
    private int  mOtafuRequestCode;

    /**
     * Keys inside the getKey() preferences file. Keys are case-sensitive, so changing a spelling
     * makes values already stored under the old key unreachable.
     */
    private static final String PREFERENCES_CLE_SHOWOVERLAYSCAN     = "showoverlayscan";
    private static final String PREFERENCES_CLE_SHOWOVERLAYTRANSMIT = "ShowOverlayTransmit";
    private static final String PREFERENCES_CLE_ALLOWWIFISEARCH     = "AllowWifiSearch";
    private static final String PREFERENCES_CLE_ALLOWBLESEARCH      = "AllowBleSearch";
    private static final String PREFERENCES_CLE_GID                 = "gid";
    private static final String PREFERENCE_CLE_SITEPOPUP            = "Sitepopup";
    private static final String PREFERENCE_CLE_EUIRRI               = "EUIrri";
    private static final String PREFERENCE_CLE_USPROGRAMMING        = "USProgramming";


    /**
     * File names returned by getKey(). Renaming one makes existing installs start again from the
     * getters' defaults, because SharedPreferences then opens a different, empty file.
     */
    public static final String PREFERENCES_NOM_SOLEMWF      = "WelmevioWF";
    public static final String PREFERENCES_NOM_JARDIBRIC    = "Jardibric";
    public static final String PREFERENCES_NOM_KRAIN        = "KRain";
    public static final String PREFERENCES_NOM_BEEWI        = "BeeWi";
    public static final String PREFERENCES_NOM_RAIN         = "Rain";

    /**
     * SSID remembered by callers through setStoredSsid; starts as "" in onCreate and is never
     * null.
     */
    private String mStoredSsid;
    private SoundPlayer mSoundPlayer = null;
    private static final String PREFERENCE_CLE_SUGGESTSEARCHDEACTIVATIONBL = "suggestsearchdeactivationbl";
    private static final String PREFERENCE_CLE_SUGGESTSEARCHDEACTIVATIONWF = "SuggestSearchDeactivationWF";
    private static final String PREFERENCE_CLE_SITEFIX = "Sitefix";
    private static final String PREFERENCE_CLE_V3TOV4 = "V3ToV4";

    public ArrayList<Product> mProductArray = new ArrayList<>();
    public HTTP_BaseLink      mHTTPLink;
    public XML_BaseLink       mXMLLink;
    public WFEnInstallation   mWFInst;
    public boolean            mbXMLLastInstalledWF;
    public SiteList           mSites = new SiteList();
    public InfoManager        mInfoManager;
    /**
     * Static, so setOrgProduct, setCpyProduct and setLastProduct on any App reference fill the
     * same three slots for the whole process.
     */
    private static Product    mOrgProduct;
    private static Product mLastProduct;
    private static Product    mCpyProduct;
    /**
     * Bitmaps keyed by string, created empty in onCreate.
     */
    public HashMap<String, Bitmap> avatars;

    @Override
    public void onCreate() {
        super.onCreate();
        mApp = this;
        mStoredSsid = "";

        // Bluetooth LE APIs exist from API 18 (JELLY_BEAN_MR2). Below that, BLE is forced off
        // without asking the PackageManager.
        if(Build.VERSION.SDK_INT >= 18) {
            //BLE feature is present
            mBleFeature = getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        } else {
            mBleFeature = false;
        }
        // getBleManager assigns the static mBleManager, so afterwards it is non-null only when the
        // device reports BLE; stopBleManager relies on that null to skip closing.
        if (mBleFeature) {
            getBleManager();
        } else {
            mBleManager = null;
        }

        noLocationPermission = false;

        // popup
        deprecatedDialog = DeprecatedDialog.getInstance();
        // The dialog singletons are fetched into static fields here. showDeprecatedPopup,
        // showSessionExpiredPopup and showModuleUpdatePopup dereference them, so those calls must
        // come after onCreate.
        moduleUpdateDialog = ModuleUpdateDialog.getInstance();
        sessionExpiredDialog = SessionExpiredDialog.getInstance();

        mBleScanner = null;
        mbFromHandleClick = false;

        // The Volley objects stay null here and are built on first use by getRequestQueue and
        // getImageLoader.
        mRequestQueue = null;
        mImageLoader  = null;
        mLruBitmapCache = null;

        mInfoManager = new InfoManager();
        mSoundPlayer = new SoundPlayer(this.getApplicationContext());

        // Both links receive the application context, which lives as long as the process, instead
        // of an Activity context.
        mHTTPLink = new HTTP_BaseLink(this.getApplicationContext());
        mXMLLink = new XML_BaseLink(this.getApplicationContext());
        mWFInst = new WFEnInstallation();

        mbXMLLastInstalledWF = false;


        mJustAskedBTActivation = false;

        OLToRefresh = false;



        pushHasBeenReceived = false;
        avatars = new HashMap<>();
    }

    /**
     * Static accessor for code that has no Context at hand. It requires onCreate to have stored
     * mApp.
     */
    public static Context context() {
        return mApp.getApplicationContext();
    }

    public SoundPlayer  getSoundPlayer() { return mSoundPlayer; }

    public int getOtafuRequestCode(){
        return mOtafuRequestCode;
    }

    public void setOtafuRequestCode(int otafuRCode){
        mOtafuRequestCode = otafuRCode;
    }



    /**
     * Returns the connected Wi-Fi SSID without its surrounding quotes, or "" when Wi-Fi is not
     * connected or not available, when WifiInfo is null, or when no IP address is assigned.
     * Example: getSSID() returning "\"Garden\"" loses one leading and one trailing quote, giving
     * Garden; an unquoted name passes through unchanged.
     */
    public String getPresentSsid() {
        String SSID = "";

        // recupere SSID
        Context context = getApplicationContext();
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo conn = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            if (conn.isConnected()) {
                if (conn.isAvailable()) {
                    WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    if(wifiInfo != null) {
                        // This value should be wrapped in double quotes, so we need to unwrap it.
                        if (wifiInfo.getIpAddress() != 0) {
                            SSID = wifiInfo.getSSID();

                            if (SSID.substring(0, 1).equals("\""))
                                SSID = SSID.substring(1, SSID.length());
                            if (SSID.substring(SSID.length()-1, SSID.length()).equals("\""))
                                SSID = SSID.substring(0, SSID.length() - 1);
                        } else
                            SSID = "";
                    }
                } else
                    SSID = "";
            } else {
                SSID = "";

            }
        return SSID;
    }

    /**
     * null is normalised to "", so getStoredSsid never returns null.
     */
    public void setStoredSsid(String pSsid) {
        if (null != pSsid) {
            mStoredSsid = pSsid;
        }
        else {
            mStoredSsid = "";
        }
    }

    public String getStoredSsid() {
        return mStoredSsid;
    }

    // tout les flagges concernant les préférences : même procédure
    private void setSharedPreference(String key, boolean regarder) {
        // Mode 0 is Context.MODE_PRIVATE. commit() writes synchronously on the calling thread, and
        // its boolean result is ignored.
        SharedPreferences settings = getSharedPreferences(getKey(), 0);
        SharedPreferences.Editor prefEditor = settings.edit();

        prefEditor.putBoolean(key, regarder);
        prefEditor.commit();
    }

    public void setOverlayPreferenceScan(boolean needed) {
        setSharedPreference(PREFERENCES_CLE_SHOWOVERLAYSCAN, needed);
    }

    public void setOverlayPreferenceTransmit(boolean needed) {
        setSharedPreference(PREFERENCES_CLE_SHOWOVERLAYTRANSMIT, needed);
    }

    public void setBleAllowedPreference(boolean needed) {
        setSharedPreference(PREFERENCES_CLE_ALLOWBLESEARCH, needed);
    }

    /**
     * Defaults to true when the key was never written, unlike the other stored boolean getters
     * here, which default to false.
     */
    public boolean getOverlayPreferenceTransmit() {
        SharedPreferences settings = getSharedPreferences(getKey(), 0);
        boolean showOverlayTransmit = settings.getBoolean(PREFERENCES_CLE_SHOWOVERLAYTRANSMIT /* le nom de la  clé  */ , true /* la valeur par défaut */);
        return showOverlayTransmit;
    }

    /**
     * Returns a constant true; the AllowWifiSearch value written by setWifiAllowedPreference is
     * not consulted.
     */
    public boolean getWifiAllowedPreference() {
        boolean allowWifiSearch = true;

        return allowWifiSearch;
    }

    public void setWifiAllowedPreference(boolean allow) {
        SetPreferenceBoolean(PREFERENCES_CLE_ALLOWWIFISEARCH, allow);
    }

    /**
     * Constant true, with no preference lookup; getBleAllowedPreference and
     * getSuggestDeactivationWFPreference behave the same way.
     */
    public boolean getInternetAllowedPreference() {
        boolean allowInternetSearch = true;
        return allowInternetSearch;
    }



    public boolean getBleAllowedPreference() {
        boolean allowBleSearch = true;

        return allowBleSearch;
    }

    public boolean getSitePopupPreference() {
        SharedPreferences settings = getSharedPreferences(getKey(), 0);
        boolean showAgain          = settings.getBoolean(PREFERENCE_CLE_SITEPOPUP, false /* la valeur par défaut */);
        return showAgain;
    }

    /**
     * The boxed Boolean is unboxed into SetPreferenceBoolean's primitive parameter, so passing
     * null throws NullPointerException; the same holds for the other Boolean setters below.
     */
    public void setSitePopupPreference(Boolean value) {
        SetPreferenceBoolean(PREFERENCE_CLE_SITEPOPUP, value);
    }

    public boolean getEUIrriConversionPreference() {
        SharedPreferences settings = getSharedPreferences(getKey(), 0);
        boolean value          = settings.getBoolean(PREFERENCE_CLE_EUIRRI, false /* la valeur par défaut */);
        return value;
    }

    public void setEUIrriConversionPreference(Boolean value) {
        SetPreferenceBoolean(PREFERENCE_CLE_EUIRRI, value);
    }

    public boolean getUSProgrammingUpdatedAtPreference() {
        SharedPreferences settings = getSharedPreferences(getKey(), 0);
        boolean value          = settings.getBoolean(PREFERENCE_CLE_USPROGRAMMING, false /* la valeur par défaut */);
        return value;
    }

    public void setUSProgrammingUpdatedAtPreference(Boolean value) {
        SetPreferenceBoolean(PREFERENCE_CLE_USPROGRAMMING, value);
    }

    /**
     * Reads V3ToV4, which stays false until setV3ToV4ConversionPreference stores a value.
     */
    public boolean getV3ToV4ConversionPreference() {
        SharedPreferences settings = getSharedPreferences(getKey(), 0);
        boolean value          = settings.getBoolean(PREFERENCE_CLE_V3TOV4, false /* la valeur par défaut */);
        return value;
    }

    public void setV3ToV4ConversionPreference(Boolean value) {
        SetPreferenceBoolean(PREFERENCE_CLE_V3TOV4, value);
    }

    public boolean getSiteFixPreference() {
        SharedPreferences settings = getSharedPreferences(getKey(), 0);
        boolean value          = settings.getBoolean(PREFERENCE_CLE_SITEFIX, false /* la valeur par défaut */);
        return value;
    }

    public void setSiteFixPreference(Boolean value) {
        SetPreferenceBoolean(PREFERENCE_CLE_SITEFIX, value);
    }


    public void setSuggestDeactivationBLPreference(boolean value) {
        setSharedPreference(PREFERENCE_CLE_SUGGESTSEARCHDEACTIVATIONBL, value);
    }

    public boolean getSuggestDeactivationWFPreference() {
        return true;
    }

    public void setSuggestDeactivationWFPreference(boolean value) {
        setSharedPreference(PREFERENCE_CLE_SUGGESTSEARCHDEACTIVATIONWF, value);
    }

    /**
     * Order matters: "rain.rain" is tested last because it is also a substring of "krain.krain",
     * which must map to KRain first. Any other package falls back to WelmevioWF.
     */
    public String getKey(){
        // recuperation de la clef en fonction du package
        String key = PREFERENCES_NOM_SOLEMWF;
        // Example: package fr.krain.krain contains "krain.krain" and yields KRain, while a name
        // matching none of the four tests keeps the initial value.
        if(getPackageName().contains("jardibric.jardibric"))
            key = PREFERENCES_NOM_JARDIBRIC;
        else if(getPackageName().contains("krain.krain"))
            key = PREFERENCES_NOM_KRAIN;
        else if(getPackageName().contains("welmevio.beewi"))
            key = PREFERENCES_NOM_BEEWI;
        else if(getPackageName().contains("rain.rain"))
            key = PREFERENCES_NOM_RAIN;

        return key;
    }
    /**
     * TargetApi only covers the BLE calls for lint. The method returns false when BLE is absent,
     * when the BluetoothManager or adapter is missing, or when the adapter is switched off.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public boolean isBluetoothLEStarted() {
        boolean isBLEEnable = false;
        PackageManager pm = context().getPackageManager();
        if (pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            BluetoothManager btm = (BluetoothManager) context().getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter bta = null;
            if(btm != null) {
                bta = btm.getAdapter();
            }
            if (bta != null) {
                isBLEEnable = bta.isEnabled();
            }
        }
        return isBLEEnable;
    }


    /**
     * The setter writes a static field, so the stored product is the same whichever App reference
     * reads it.
     */
    public void setOrgProduct(Product product){
        mOrgProduct = product;
    }

    public Product getOrgProduct(){
        return mOrgProduct;
    }

    public void setCpyProduct(Product product){
        mCpyProduct = product;
    }

    public Product getCpyProduct() { return mCpyProduct; }

    public void setLastProduct(Product product) {
        mLastProduct = product;
    }

    public Product getLastProduct(){
        return mLastProduct;
    }

    ///////////////////////
    // GENERIQUE PREFERENCES

    // SHARED PREFERENCES GENERIQUES
    private String GetPreferenceString(String cleStr) {
        // A missing key yields "" here and false in GetPreferenceBoolean. The contains test makes
        // that absent case explicit rather than relying on the default argument.
        String result = "";
        SharedPreferences settings = getSharedPreferences(getKey(), 0);
        if (settings.contains(cleStr))                              // cle existe ?
            result = settings.getString(cleStr, "");
        return result;
    }

    private void SetPreferenceString(String cleStr, String valeurStr) {
        SharedPreferences settings = getSharedPreferences(getKey(), 0);
        SharedPreferences.Editor prefEditor = settings.edit();
        prefEditor.putString(cleStr, valeurStr);
        prefEditor.commit();
    }

    private boolean GetPreferenceBoolean(String cleStr) {
        boolean result = false;
        SharedPreferences settings = getSharedPreferences(getKey(), 0);
        if (settings.contains(cleStr))                              // cle existe ?
            result = settings.getBoolean(cleStr, false);
        return result;
    }

    /**
     * Same write path as setSharedPreference: both put a boolean and commit it synchronously to
     * the getKey() file, so a key written by either is visible to every getter.
     */
    private void SetPreferenceBoolean(String cleStr, boolean valeurBool) {
        SharedPreferences settings = getSharedPreferences(getKey(), 0);
        SharedPreferences.Editor prefEditor = settings.edit();
        prefEditor.putBoolean(cleStr, valeurBool);
        prefEditor.commit();
    }

    ///////////////////////
    // SHARED PREFERENCES Krain


    public String GetPreferenceGID() {
        // Returns a fixed 32-character string; the value SetPreferenceGID stores under gid is not
        // read back here.
        return "00000000000000000000000000000001";
    }

    public void SetPreferenceGID(String GID) {
        SetPreferenceString(PREFERENCES_CLE_GID, GID);
    }
    ///////////////////////


    //BLE, WiFi connection
    public static boolean           mBleFeature;
    /**
     * Static BLE state: mBleManager is null when the device lacks BLE, and mBleScanner and
     * mbFromHandleClick are reset in onCreate.
     */
    public static BleManager mBleManager;
    public static MaitreAction_ScanGeneral mBleScanner;

    public static boolean mbFromHandleClick;

    private RequestQueue mRequestQueue;
    public ImageLoader mImageLoader;
    public LruBitmapCache mLruBitmapCache;

    // assure les procédures de fermeture
    public void stopBleManager() {
        // si l'initialisation s'est mal faite
        if (mBleManager != null)
            mBleManager.endConnection();
        else
            Log.e("bleManager", "null => no close() call");
    }

    /**
     * Maps the package name to a numeric client id with the same first-match substring tests as
     * getKey, plus a welmevio.tryme case and a default of 1. Example: fr.krain.krain gives 3, and
     * a name containing only "rain.rain" has no case here, so it gives 1.
     */
    public static int getClientID(String pack) {
        int ret = 1;
        if(pack.contains("jardibric.jardibric"))
            ret = 2;
        else if(pack.contains("krain.krain"))
            ret = 3;
        else if(pack.contains("welmevio.beewi"))
            ret = 4;
        else if(pack.contains("welmevio.tryme"))
            ret = 5;

        return ret;
    }

    /**
     * Lazy singleton queue, built on first call around a CustomHurlStack wrapping a UrlRewriter,
     * so every request added through addToRequestQueue goes through that stack.
     */
    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {

            mRequestQueue = Volley.newRequestQueue(getApplicationContext(), new CustomHurlStack(new CustomHurlStack.UrlRewriter()));
        }
        return mRequestQueue;
    }

    /**
     * getRequestQueue() is called only to make sure mRequestQueue is non-null, because the
     * ImageLoader below reads the field directly. The cache and the loader are created together
     * once and then reused.
     */
    public ImageLoader getImageLoader() {
        getRequestQueue();
        if (mImageLoader == null) {
            mLruBitmapCache = new LruBitmapCache(this);
            mImageLoader = new ImageLoader(mRequestQueue, mLruBitmapCache);
        }

        return this.mImageLoader;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        getRequestQueue().add(req);
    }

    /**
     * Does nothing if no request was ever queued. The filter matches only when both the request's
     * tag and the given tag are non-null and equal, so a null tag cancels nothing and untagged
     * requests are never cancelled.
     */
    public void cancelPendingRequests(Object tag) {
        if (mRequestQueue != null) {
            mRequestQueue.cancelAll(new RequestQueue.RequestFilter() {
                @Override
                public boolean apply(Request<?> request) {
                    return request.getTag() != null && tag != null ? request.getTag().equals(tag) : false;
                }
            });
        }
    }

    private static SessionExpiredDialog sessionExpiredDialog;
    private static DeprecatedDialog deprecatedDialog;
    private static ModuleUpdateDialog moduleUpdateDialog;
    public void showDeprecatedPopup(Activity context){
        deprecatedDialog.show(context);
    }

    /**
     * Dismisses any InfoManager overlay first, so it does not remain on top of the session-expired
     * dialog.
     */
    public void showSessionExpiredPopup(Activity context) {
        mInfoManager.hide();
        sessionExpiredDialog.show(context);
    }

    public void showModuleUpdatePopup(Activity context) {
        moduleUpdateDialog.show(context);
    }


    public void hideModuleUpdatePopup() {
        moduleUpdateDialog.hide();
    }

    // Keep track if we just asked to enable bluetooth
    public static boolean mJustAskedBTActivation;

    public static boolean noLocationPermission;

    /**
     * Each call fetches BleManager.getInstance(this) again and overwrites the static mBleManager
     * with it.
     */
    public BleManager getBleManager(){
        mBleManager = BleManager.getInstance(this);
        return mBleManager;
    }

    /**
     * Instance flags reset to false in onCreate; nothing in this class reads them.
     */
    public boolean OLToRefresh;

    public boolean pushHasBeenReceived;
}
