/*
 * Shared link object for the HTTP side. It holds the Context, the Wi-Fi and connectivity managers,
 * the list of devices found on the LAN, the list of server IDs and public slots for the data
 * objects in use. Each discovery or installation call builds a short-lived helper, passing it this
 * object and the caller's Handler, so results reach the caller as messages while the helpers fill
 * the lists held here. The network checks gate the work: DecouverteHTTP starts an mDNS scan only
 * when estConnecteEnWifi returns true.
 */
package fr.welmevio.httplink;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;

import fr.welmevio.wfblbases.CommunicationData;
import fr.welmevio.wfblbases.GeneralData;
import fr.welmevio.wfblbases.IrrigationData;
import fr.welmevio.wfblbases.IrrigationStatusData;
import fr.welmevio.wfblbases.MBStatusData;
import fr.welmevio.wfblbases.MBTableauAssociation;
import fr.welmevio.wfblbases.ManufacturerData;
import fr.welmevio.wfblbases.RelayData;
import fr.welmevio.wfblbases.RelayStatusData;
import fr.welmevio.wfblbases.UnWFForAdd;

import java.util.ArrayList;

public class HTTP_BaseLink {
	private DecouverteHTTP mExploreLAN;
	/**
	 * decouvreLAN replaces this list with a new one, so a reference taken earlier from
	 * getListeWFToAdd no longer sees new entries; fetch the list again after starting a discovery.
	 */
	private ArrayList<UnWFForAdd> mListeWF;
	/**
	 * decouvreListeServeur replaces this list the same way before each request.
	 */
	private ArrayList<String> mListeIDSrvWeb;
	
	public Context mContext;
	/**
	 * Public slots for the current device data. The constructor sets every one to null and this
	 * class never fills them, so readers must handle null.
	 */
	public ManufacturerData mMDToUse;
	public GeneralData mGDToUse;
	public CommunicationData mCDToUse;
	public IrrigationData mIDToUse;
	public IrrigationStatusData mISDToUse;
	public RelayData mRDToUse;
	public RelayStatusData mRSDToUse;
	public MBStatusData mMBSDToUse;
	public MBTableauAssociation mMBTAToUse;
	private ConnectivityManager mConnectivity;
	private WifiManager mWifiManager;
	public WifiManager getWifiManager(){
		return mWifiManager;
	}
	public ArrayList<UnWFForAdd> getListeWFToAdd(){
		return mListeWF;
	}
	public ArrayList<String> getListeIDsServeur(){
		return mListeIDSrvWeb;
	}
	/**
	 * Empties both lists in place, unlike the discovery calls, which swap in new lists.
	 */
	public void clearAllLists(){
		mListeWF.clear();
		mListeIDSrvWeb.clear();
	}
	public HTTP_BaseLink(Context context){
		mContext = context;
		// Both managers come from the given Context and are kept. estConnecteEnWifi and donneSSID
		// still look the services up again on each call.
		mWifiManager =    (WifiManager) mContext.getSystemService(mContext.WIFI_SERVICE);
		mConnectivity =   (ConnectivityManager)  mContext.getSystemService(mContext.CONNECTIVITY_SERVICE);
		mExploreLAN = null;
		mMDToUse = null;
		mGDToUse = null;
		mCDToUse = null;
		mIDToUse = null;
		mISDToUse = null;
		mRDToUse = null;
		mRSDToUse = null;
		mMBSDToUse = null;
		mMBTAToUse = null;
		mListeWF = new ArrayList<UnWFForAdd>();
		mListeWF.clear();
		mListeIDSrvWeb = new ArrayList<String>();
		mListeIDSrvWeb.clear();		
	}
	//Les methodes de lancement des decouvertes
	public  void decouvreLAN(Handler handler){
		// LanceDecouverte clears this fresh list again and then fills it from the JmDNS listener,
		// so the list is written off the calling thread while the scan runs.
		mListeWF = new ArrayList<UnWFForAdd>();
		mExploreLAN = new DecouverteHTTP(this);
		mExploreLAN.LanceDecouverte(handler);
	}
	/**
	 * Only drops the helper's handler; a scan already running is not interrupted and keeps filling
	 * the list, but it posts no more messages.
	 */
	public void stoppeDecouverteLAN(){
		if( mExploreLAN != null){
			mExploreLAN.StoppeDecouverte();
			mExploreLAN = null;
		}
	}
	/**
	 * MyId and GId are passed unchanged to URLListeServeur.litListe.
	 */
	public  void decouvreListeServeur(Handler handler,String MyId,String GId){
		URLListeServeur explore = new URLListeServeur(this,handler);
		mListeIDSrvWeb = new ArrayList<String>();
		explore.litListe(MyId, GId);
	}
	// Les methodes d'installation
	public  boolean LitInstallation(Handler handler,WFEnInstallation wfEnInst){
		// Each installation call builds a new helper bound to the given handler and returns that
		// helper's boolean result.
		URLInstallation	GETInstallation =  new URLInstallation (this,handler);
		return GETInstallation.litWFEnInstallation(wfEnInst);
	}
	public  boolean AnnuleInstallation(Handler handler,String midStr){
		URLAbortInstallation GETAbort = new URLAbortInstallation(this,handler);
		return GETAbort.annuleInstallation(midStr);
	}		
	public  boolean EcritInstallationAP(Handler handler,InstalleWFEnAP lesPmts){
		URLInstallation POSTInstallation =  new URLInstallation (this,handler);
		return POSTInstallation.installeEnAP(lesPmts);
	}
	public  boolean EcritInstallationClient(Handler handler,InstalleWFEnClient lesPmts){
		URLInstallation POSTInstallation =  new URLInstallation (this,handler);
		return POSTInstallation.installeEnClient(lesPmts);
	}
	/**
	 * Verifie si on est connecte a un wifi
	 * @return true si le wifi est connecte avec une adresse IP
	 */
	public boolean estConnecteEnWifi(){
		boolean bIsConnected = false;
		// Three checks must all pass: Wi-Fi enabled, the Wi-Fi network connected and available,
		// and a nonzero IP address, which excludes a link that is up but has no address yet.
		if( getWifiManager().isWifiEnabled() == true){
			NetworkInfo info = ((ConnectivityManager)  mContext.getSystemService(mContext.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI );
	   		if( (info.isConnected() == true) && (info.isAvailable() == true)){
	   			WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
	   			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
	   			if (wifiInfo != null) {
	                int ipAddress = wifiInfo.getIpAddress();
	                if (ipAddress != 0){
		   				bIsConnected = true;
	                }
	            }	   			
	   		}
		}
		return bIsConnected;
	}
	//pour savoir si le reseau est utilisable que ce soit sur 3G ou sur Wifi
	// ATTENTION Il es possible d'avoir internet sur 3G et d'utiliser le reseau local Wifi en P2P
	//On doit tester isOnline pour le serveur web et en Wifi le app pour le reseau local !
	public boolean isOnline() {
		//Quel que soit le type de connexion
	    ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
	    // Unlike estConnecteEnWifi, this accepts any network type and counts a connecting state as
	    // online; it returns false when no network is active.
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	  	
	    return netInfo != null && netInfo.isConnectedOrConnecting();
	}
	
	/**
	 * 
	 * @return SSID du reseau WIFI en cas de connexion WIFI
	 */
	public String donneSSID(){
		//mySsid contient le nom du reseau si une connexion wifi existe
		String mySsid = "";
		// Runs the same three checks as estConnecteEnWifi; if any check fails, the empty string is
		// returned.
		if( getWifiManager().isWifiEnabled() == true){
			NetworkInfo info = ((ConnectivityManager)  mContext.getSystemService(mContext.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI );
	   		if( (info.isConnected() == true) && (info.isAvailable() == true)){
	   			WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
	   			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
	   			if (wifiInfo != null) {
	                int ipAddress = wifiInfo.getIpAddress();
	                if (ipAddress != 0){
						mySsid = wifiInfo.getSSID();
						// Android reports the SSID inside double quotes when it decodes as UTF-8.
						// Each quote is stripped separately, so a quoted "Garden" becomes Garden
						// and an unquoted name is left unchanged.
						if ((mySsid.substring(0, 1)).equals("\"")) {
							mySsid = mySsid.substring(1,mySsid.length());
						}
						if ((mySsid.substring(mySsid.length()-1, mySsid.length())).equals("\"")) {
							mySsid = mySsid.substring(0, mySsid.length()-1);
						}	                	
	                }
	   			}
	   		}
		}
		return mySsid;
	}
}
