/*
 * Runs one mDNS browse for the application's service type on the Wi-Fi interface using JmDNS. The
 * constructor takes a multicast lock and binds JmDNS to the Wi-Fi IPv4 address.
 * StartListenerService then forwards each resolved service that has an address to
 * DecouverteHTTP.displayDiscoveredServices, and ListInfo blocks up to 4 s on JmDNS.list. reset
 * removes the listener, closes JmDNS and releases the lock. The order matters: ListInfo skips the
 * browse, and returns the previous result or null, when no listener has been registered.
 */
package fr.welmevio.httplink;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

import java.io.IOException;
import java.net.InetAddress;

public class NetworkDiscovery {
    private final String DEBUG_TAG = NetworkDiscovery.class.getName();
    private static final long JMDNS_DICSOVERY_TIMEOUT = 4000;

    private WifiManager.MulticastLock mMulticastLock;
    private JmDNS mJmDNS;
    private ServiceListener mServiceListener;
    private ServiceInfo[] infComp;
    private Context mContext;
    private DecouverteHTTP mAppelant;

    public NetworkDiscovery(Context context, DecouverteHTTP appelant) {
        mContext = context;
        mAppelant = appelant;

        try {
 	        // Le verrou multicast permet de recevoir les paquets mDNS
 		    WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
 	        // In a new instance mMulticastLock and mJmDNS are still null at this point, so this
 	        // release and the close below do nothing on construction.
 	        if (mMulticastLock != null) {
 	            if(mMulticastLock.isHeld())
 	                mMulticastLock.release();
 	        }

 		    WifiInfo wifiInfo = wm.getConnectionInfo();

 		    mMulticastLock = wm.createMulticastLock(getClass().getName());
 	        // Not reference counted, so a single release frees the lock however many times it was
 	        // acquired.
 	        mMulticastLock.setReferenceCounted(false);

 		    int intaddr = wifiInfo.getIpAddress();
 		    // getIpAddress gives the address in little-endian order, so its low byte is the first
 		    // octet: 0x0101A8C0 gives 192.168.1.1.
 		    byte[] byteaddr = new byte[] { (byte) (intaddr & 0xff), (byte) (intaddr >> 8 & 0xff), (byte) (intaddr >> 16 & 0xff), (byte) (intaddr >> 24 & 0xff) } ;
 		    InetAddress addr = InetAddress.getByAddress(byteaddr);

 		    if(!mMulticastLock.isHeld())
 		    	mMulticastLock.acquire();
 		    if (mJmDNS != null) {
 				if (mServiceListener != null) {
 					mJmDNS.removeServiceListener(getServiceName(), mServiceListener);
 					mServiceListener = null;
 			    }
 			    mJmDNS.unregisterAllServices();
 				try {
 					mJmDNS.close();
 				} catch (IOException e) {
 					e.printStackTrace();
				}
 		    }
 		    // If creation throws, mJmDNS stays null while the lock stays held until reset.
 		    // StartListenerService then does nothing, and ListInfo returns null.
 		    mJmDNS =  JmDNS.create(addr);
        } catch (IOException e) {
            Log.d(DEBUG_TAG, "Error in JmDNS creation: " + e);
        }
    }

	public String getServiceName(){
		// The service type is chosen from the app's package name, so the same code browses a
		// different type in each application.
		if( mContext.getPackageName().contains("jardibric.jardibric") == true){
	        return CtesHTTPWF.SERVICE_NAME_JARDIBRICWF;
		}else{
	        return CtesHTTPWF.SERVICE_NAME_SOLEMWF;
		}
	}
   
    public  void StartListenerService(){
        if (mJmDNS != null) {
			mJmDNS.addServiceListener(getServiceName(), mServiceListener = new ServiceListener() {
				@Override
				public void serviceResolved(ServiceEvent ev) {
					ServiceInfo info = ev.getInfo();
					// Resolved services for which Utils returns an empty address are skipped.
					if( Utils.ServiceInfo_DonneAdresse(info).equals("") == false){
						mAppelant.displayDiscoveredServices(info);
					}
				}
	
				@Override
				public void serviceRemoved(ServiceEvent ev) {
				}
	
				@Override
				public void serviceAdded(ServiceEvent ev) {
				}
			});
		  }		            	 
	    }

	    /***
	     * Liste les services trouves, en attendant au plus JMDNS_DICSOVERY_TIMEOUT ms
	     */
	    public ServiceInfo[] ListInfo(){
	        if (mJmDNS != null) {
	             if(mServiceListener != null){
	            	 // JmDNS.list waits up to the timeout and returns the services known at that
	            	 // point. The result is kept in infComp and returned again on any later call
	            	 // that skips the browse.
	            	 infComp = mJmDNS.list(getServiceName(),JMDNS_DICSOVERY_TIMEOUT);
	             }
	         }
	        return infComp;
	     }
	    public void reset() {
	    	    if (mJmDNS != null) {
	    		if (mServiceListener != null) {
	    		    mJmDNS.removeServiceListener(getServiceName(), mServiceListener);
	    		    mServiceListener = null;
	    		}
	    		mJmDNS.unregisterAllServices();
	    		try {
	    		    mJmDNS.close();
	    		} catch (IOException e) {
	    		    e.printStackTrace();
	    		}
	    	    }
	    	    // mJmDNS is nulled even when close fails, so this instance cannot browse again;
	    	    // DecouverteHTTP creates a new one for the next scan.
	    	    mJmDNS = null;
	    	    if (mMulticastLock != null) {
	    		if(mMulticastLock.isHeld())
	   		    mMulticastLock.release();
	    	    }
	    	}
}
