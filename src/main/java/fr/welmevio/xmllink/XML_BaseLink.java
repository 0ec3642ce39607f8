/*
 * Holds the shared state of an XML link to devices on the local network: the Wi-Fi and
 * connectivity services, a set of public data objects that start out null, and the list of devices
 * found for adding. decouvreLAN starts a discovery on its own HandlerThread only when Wi-Fi is up
 * and has an address, and otherwise posts an error message to the caller's handler. While one
 * discovery is held in mExploreLAN, no other starts, so stoppeDecouverteLAN must run before a new
 * discovery can be launched.
 */
package fr.welmevio.xmllink;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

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

public class XML_BaseLink {

	// definies ci-apres :
	public Context mContext;
	private WifiManager mWifiManager;
	private ConnectivityManager mConnectivity;
	/**
	 * Non-null only while a discovery is running; it is cleared by stoppeDecouverteLAN, which is
	 * what allows the next decouvreLAN to start a new one.
	 */
	private DecouverteXML mExploreLAN;

	public ManufacturerData mMDToUse;
	public GeneralData mGDToUse;
	public CommunicationData mCDToUse;
	public IrrigationData mIDToUse;
	public IrrigationStatusData mISDToUse;
	public RelayData mRDToUse;
	public RelayStatusData mRSDToUse;
	public MBStatusData mMBSDToUse;
	public MBTableauAssociation mMBTAToUse;
	/**
	 * Replaced by a fresh list at every decouvreLAN call, so a reference obtained earlier from
	 * getListeWFToAdd keeps pointing at the old list.
	 */
	private ArrayList<UnWFForAdd> mListeWF;

	public WifiManager getWifiManager() {
		return mWifiManager;
	}

	public ArrayList<UnWFForAdd> getListeWFToAdd() {
		return mListeWF;
	}

	public XML_BaseLink(Context _context){
		mContext = _context;
		mWifiManager =
			(WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		mConnectivity =
			(ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		mExploreLAN = null;
		mMDToUse = null;
		mGDToUse = null;
		mCDToUse = null;
		mIDToUse = null;
		mISDToUse = null;
		mRDToUse = null;
		mRSDToUse = null;
		mMBSDToUse = null;
		mMBTAToUse =null;
		mListeWF = new ArrayList<UnWFForAdd>();
		mListeWF.clear();
	}

	public void clearAllLists() {
		mListeWF.clear();
	}

	// lancer l'exploration avec le handler qu'on lui specifie
	public void decouvreLAN(Handler handler, boolean scanOnlyInstallIP) {
		// The list is renewed even when a discovery is already running and none is started.
		mListeWF = new ArrayList<UnWFForAdd>();
		// est-ce qu'on est sur Wifi?
		if (estConnecteEnWifi() == true) {
			if (mExploreLAN == null) {
				// The discovery gets its own thread's looper, so its work runs off the caller's
				// thread, while results go to the handler passed in.
				HandlerThread ht = new HandlerThread("xmlThreadDecouverte");
				ht.start();
				mExploreLAN = new DecouverteXML(this, ht.getLooper(), handler, mContext, scanOnlyInstallIP);
			}
		}
		else {
			// Not on Wi-Fi: a message with what 11, both arguments 0 and iserror set to true tells
			// the handler that no discovery was started.
			Message exMsg = Message.obtain(handler, 11, 0, 0);
			Bundle b = new Bundle(1);
			b.putBoolean("iserror", true);
			exMsg.setData(b);
			exMsg.sendToTarget();
		}
	}

	// stopper l'exploration
	public void stoppeDecouverteLAN() {
		if (mExploreLAN != null) {
			mExploreLAN.StoppeDecouverte();
			mExploreLAN = null;
		}
	}

	/**
	 * True only when Wi-Fi is enabled, the Wi-Fi network reports itself both connected and
	 * available, and the connection has a non-zero IP address; an address of 0 counts as not
	 * connected.
	 */
	public boolean estConnecteEnWifi() {
		boolean bIsConnected = false;
		// verifier si une connexion wifi est etablie
		if (getWifiManager().isWifiEnabled() == true) {
			ConnectivityManager cm =
				(ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo nwinfoWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (nwinfoWifi.isConnected() == true && nwinfoWifi.isAvailable() == true) {
				WifiManager wm =
					(WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
				WifiInfo wInfos = wm.getConnectionInfo();
				if (wInfos != null) {
					int ip = wInfos.getIpAddress();
					if(ip != 0)
						bIsConnected = true;
				}
			}
		}
		return bIsConnected;
	}

}
