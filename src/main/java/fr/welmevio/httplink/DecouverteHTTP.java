package fr.welmevio.httplink;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import javax.jmdns.ServiceInfo;
import fr.welmevio.wfblbases.UnWFForAdd;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs one mDNS scan and reports to a Handler: what 9 carries is one product found or updated, and
 * what 10 means is the scan finished.
 */
public class DecouverteHTTP {
	private Handler mMainHandler;
	protected Context mUsrContext;
	private NetworkDiscovery mNetworkDiscovery;
	private Bundle mIpBundle;
	private HTTP_BaseLink mParent;
			
	/**
	 * Discovered products go into the parent's list, not into this object.
	 */
	public DecouverteHTTP(HTTP_BaseLink Parent){
		mParent = Parent;
		mUsrContext = Parent.mContext;
		mMainHandler = null;  
		mIpBundle = new Bundle(4);
	}
	/**
	 * Clears the parent's list first. Without Wi-Fi no scan runs, and message 10 is still sent so
	 * the caller never waits forever.
	 */
	public boolean LanceDecouverte(Handler MainHandler){
		boolean bRlt = false;
		mMainHandler = MainHandler;
		mParent.getListeWFToAdd().clear();
		if(mParent.estConnecteEnWifi() == true){
			bRlt = true;
			new Discovery().execute();
		}else{
			// Decouverte terminee
			Message checkerMsg = Message.obtain(mMainHandler, 10, 0, 0);
			checkerMsg.setData(mIpBundle);
			checkerMsg.sendToTarget();
		}
		return bRlt;
	}
	/**
	 * Only drops the handler; a running scan goes on but sends nothing more.
	 */
	public void StoppeDecouverte(){
		mMainHandler = null;
	}
	private class Discovery extends AsyncTask<Object,Void,Object> {
		protected Object doInBackground(Object... args) {
			Thread.currentThread().setName("Discovery JmDns");
			Discovery();
			return null;
		}
	}
	
	/**
	 * Blocking: ListInfo waits up to 4 s. Message 10 is sent while the handler is still set, even
	 * if JmDNS failed. The NetworkDiscovery is always reset after the scan so the multicast
	 * lock is released.
	 */
	private void Discovery(){
		boolean bFinEnvoyee = false;
		try {
			if (mNetworkDiscovery == null) {
				mNetworkDiscovery = new NetworkDiscovery(mUsrContext,this);
			}
			mNetworkDiscovery.StartListenerService();
			List<ServiceInfo> services = new ArrayList<ServiceInfo>();
			ServiceInfo[] infosComplet = mNetworkDiscovery.ListInfo();
			// The services list is filled but not used further.
			if(mMainHandler != null){
				if (infosComplet != null) for (ServiceInfo InfoCmp : infosComplet) 
					services.add(InfoCmp);
				// Decouverte terminee
				Message checkerMsg = Message.obtain(mMainHandler, 10, 0, 0);
				checkerMsg.setData(mIpBundle);
				checkerMsg.sendToTarget();
				bFinEnvoyee = true;
			}
			mNetworkDiscovery.reset();
			mNetworkDiscovery = null;
		} catch (Exception e) {
			e.printStackTrace();
			if(!bFinEnvoyee && mMainHandler != null){
				// Decouverte terminee
				Message checkerMsg = Message.obtain(mMainHandler, 10, 0, 0);
				checkerMsg.setData(mIpBundle);
				checkerMsg.sendToTarget();
			}
		}

	}

	/**
	 * Adds an entry keyed by serial number only if none exists, so repeated resolutions of one
	 * product do not duplicate it.
	 */
	private void checkCreationProduitDansListe(String mSN){
		// On vérifie si le wf est dans la liste
		boolean bTrouve = false;
		for (UnWFForAdd WFTrt : mParent.getListeWFToAdd()) {
			if( WFTrt.mMSN.equals(mSN) == true){
				bTrouve = true;
				break;
			}
		}	
		if(bTrouve == false){
			// C'est un nouveau produit on l'ajoute a la liste !
			UnWFForAdd ToAdd = new UnWFForAdd();
			ToAdd.mMSN = mSN;
			mParent.getListeWFToAdd().add(ToAdd);
		}
	}

	/**
	 * Called from the JmDNS listener thread for each resolved service; fills the matching entry,
	 * then sends message 9 with that entry as obj.
	 */
	public void displayDiscoveredServices(ServiceInfo aService){
		UnWFForAdd wfTrouve = null;
		String MacAddress, serviceName, mSN = "",Util_Str;
		serviceName = aService.getName();
		mSN = Utils.ServiceInfo_DonneNumeroSerie(aService);
		checkCreationProduitDansListe(mSN);// on cree le produit si il n'existe pas
		//On recherche se produit dans notre liste et on remplis ses informations
		for (UnWFForAdd WFTrt : mParent.getListeWFToAdd()) {
			if( WFTrt.mMSN.equals(mSN) == false){
				// ce n'est pas ce produit ! on continue !
				continue;
			}
			wfTrouve = WFTrt;
			MacAddress = Utils.ServiceInfo_DonneAdresse(aService);
			WFTrt.mPort = Utils.ServiceInfo_DonnePort(aService);
			WFTrt.mAdIP = Utils.ServiceInfo_DonneAdresse(aService);
			WFTrt.mNom = serviceName.toUpperCase();
			WFTrt.mMacAddr = Utils.ServiceInfo_DonneAdresseMAC(aService);
			WFTrt.mMID = Utils.ServiceInfo_DonneMIDSerie(aService);
			// Extraction du Type du Wf et du nombre de voies
			Util_Str = Utils.ServiceInfo_DonneDescription(aService);
			if( Util_Str != null){
				int PosDeb,PosFin,PosEsp;
				// On cherche la (
				PosDeb = Util_Str.indexOf('(');
				// On cherche la )
				PosFin = Util_Str.indexOf(')');
				// Parses "(Kind:<hex> Out:<n>)", e.g. "(Kind:1A Out:6)" gives type 26 and 6
				// outputs. A malformed number throws NumberFormatException out of this method.
				if( (PosDeb > -1 )&& (PosFin > -1)){
					Util_Str = Util_Str.substring(PosDeb+1,PosFin);
					PosEsp = Util_Str.indexOf(' ');
					if( PosEsp > -1){
						String Type_Str;
						String Voies_Str;
						Type_Str = Util_Str.substring(0,PosEsp);
						Voies_Str = Util_Str.substring(PosEsp+1);
						Type_Str = Type_Str.replace("Kind:", "");
						Voies_Str = Voies_Str.replace("Out:", "");
						WFTrt.mMType =  Integer.parseInt(Type_Str, 16);
						WFTrt.mNbVoies =  Integer.parseInt(Voies_Str);
					}
				}
			}
			//fin de l'extraction
			// Extraction de la version du hardware et du logiciel
			Util_Str = Utils.ServiceInfo_DonneNiveau(aService);
			if( Util_Str != null){
				int PosDeb,PosFin,PosEsp;
				// On cherche la (
				PosDeb = Util_Str.indexOf('(');
				// On cherche la )
				PosFin = Util_Str.indexOf(')');
				// Parses "(Hard:<x> Soft:<y>)" into the hardware and software version strings,
				// kept as text.
				if( (PosDeb > -1 )&& (PosFin > -1)){
					Util_Str = Util_Str.substring(PosDeb+1,PosFin);
					PosEsp = Util_Str.indexOf(' ');
					if( PosEsp > -1){
						String Hard_Str;
						String Soft_Str;
						Hard_Str = Util_Str.substring(0,PosEsp);
						Soft_Str = Util_Str.substring(PosEsp+1);
						WFTrt.mIHard = Hard_Str.replace("Hard:", "");
						WFTrt.mVSoft = Soft_Str.replace("Soft:", "");
					}
				}
			}
			//fin de l'extraction
			// Extraction des fonctions du produit
			WFTrt.mbIrrigation = false;
			WFTrt.mbRelais =  false;
			WFTrt.mbOtafu = false;
			WFTrt.mbInstallation = false;
			Util_Str = Utils.ServiceInfo_DonneFonction(aService);
			if( Util_Str != null){
				WFTrt.mbIrrigation= Util_Str.contains("Irrigation");
				WFTrt.mbRelais =  Util_Str.contains("Lighting");	
				WFTrt.mbOtafu =  Util_Str.contains("Otafu");	
				WFTrt.mbInstallation =  Util_Str.contains("Setup");	
			}
			break;
		}
		if(mMainHandler != null){
			// WF detecte
			Message checkerMsg = Message.obtain(mMainHandler, 9, 0, 0);
			checkerMsg.setData(mIpBundle);
			checkerMsg.obj = wfTrouve;
			checkerMsg.sendToTarget();
		}
	}

}
