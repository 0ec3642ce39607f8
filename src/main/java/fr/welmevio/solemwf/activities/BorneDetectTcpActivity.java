/*
 * Runs the detection and association steps of a device-detection screen over TCP with XML
 * messages. LanceDetection, StoppeDetection, EtatDetection and Associe each record a phase in
 * mTcpPhase, then call sendCommand, which starts a TcpManager on a new thread. Replies come back
 * to mTcpHandler. It parses them with XmlModule or XmlBorne depending on the phase, checks that
 * the replying serial matches the connected product, and hands the result to manageAnswer, which
 * acts according to the phase that is current when the reply arrives. The phase must therefore be
 * set before each request is sent.
 */
package fr.welmevio.solemwf.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import fr.welmevio.xmllink.CtesXMLWF;
import fr.welmevio.xmllink.TcpManager;
import fr.welmevio.xmllink.XmlBorne;
import fr.welmevio.xmllink.XmlModule;

import java.util.ArrayList;

public class BorneDetectTcpActivity extends BorneDetectActivity {
	/* Ctes Automate TCP-XML */
	static final int PHASE_NONE = 0;
	/**
	 * Phase values are stored in mTcpPhase before a request and read when its reply arrives, to
	 * pick the parser and the branch in manageAnswer.
	 */
	static final int PHASE_INVENTORY = 1;
	static final int PHASE_DETECT = 3;
	static final int PHASE_CANCEL = 4;
	static final int PHASE_DETECTSTATE = 5;
	static final int PHASE_ASSOCIATE = 6;

	/**
	 * Holds the manager for the request in flight. sendCommand creates a new one for each command,
	 * and the handler clears it after every message.
	 */
	private TcpManager mTcpMgr;
	private int mTcpPhase = PHASE_NONE;
	
	/**
	 * Both parsers are reused across replies. getSernoString is read right after parseXml, so it
	 * reports the serial of the reply just parsed.
	 */
	private XmlBorne mXmlBorne = new XmlBorne();
	private XmlModule mXmlModule = new XmlModule();

	/**
	 * A Handler built without a Looper binds to the looper of the thread that creates the
	 * activity, so handleMessage runs there rather than on the TcpManager thread.
	 */
	protected Handler mTcpHandler = new Handler() {
/***********************************************************************
**
** Callback for connection and data exchanges results
** The answer is checked against the connected product and passed
** to manageAnswer; connection failures close the activity.
**
***********************************************************************/
		@Override
		public void handleMessage(Message msg)
		{

			Bundle XMLresponse; 
			String XMLstring;
			
			switch (msg.what) {
				case 5524737:
					String s;
					Bundle b = new Bundle(1);
					b = msg.getData();
					
					XMLstring = b.getString("answer");
					// Only inventory replies go through the module parser; every other phase uses
					// the borne parser.
					if(mTcpPhase == PHASE_INVENTORY) {
						XMLresponse = mXmlModule.parseXml(XMLstring);
					}
					else {
						XMLresponse = mXmlBorne.parseXml(XMLstring);
					}
					
					// The serial is compared case-insensitively with the connected product's
					// serial. On a mismatch the reply is dropped, and the product is marked
					// offline only when checkSsidSame returns false.
					if(mTcpPhase == PHASE_INVENTORY) 
						s = mXmlModule.getSernoString();
					else
						s = mXmlBorne.getSernoString();
					
					/* La borne ayant répondu n'est pas celle connectée : erreur */
					if (s.equalsIgnoreCase(mApp.getOrgProduct().mMD.getSN())) {
						manageAnswer(XMLresponse);
					}
					else if (!checkSsidSame()) {
						mApp.getOrgProduct().mCD.setOffLine();
					}
					break;
				// These three codes all end the screen the same way: hide the info panel, play the
				// failure sound, mark the product offline, cancel the timeout and finish.
				case 5524738:
				case 5524753:
				case 5524754:
					mApp.mInfoManager.hide();
					mSoundPlayer.playSound(false);
					mApp.getOrgProduct().mCD.setOffLine();
					
					mTimeoutHandler.removeCallbacks(mTimeoutRunnable);
					finish();
					
					break;
				default:
					break;
			}
			
			// Reached after every message, including unknown codes, so each sendCommand starts
			// from a fresh manager.
			mTcpMgr = null;
		}
	};

	@Override
	protected void LanceDetection() {
		// The phase is set before sending because the reply is handled asynchronously and
		// interpreted by whatever phase is current at that moment.
		mTcpPhase = PHASE_DETECT;
		sendCommand(mXmlBorne.detectRequest(mApp.getOrgProduct().mMD.getSN()), CtesXMLWF.HRSTEMPS_XML_SECTEUR);
		
	}

	@Override
	protected void StoppeDetection() {
		mTcpPhase = PHASE_CANCEL;
		sendCommand(mXmlBorne.cancelDetectRequest(mApp.getOrgProduct().mMD.getSN()), CtesXMLWF.HRSTEMPS_XML_SECTEUR);
		
	}

	@Override
	protected void EtatDetection() {
		mTcpPhase = PHASE_DETECTSTATE;
		sendCommand(mXmlBorne.detectionStateRequest(mApp.getOrgProduct().mMD.getSN()), CtesXMLWF.HRSTEMPS_XML_SECTEUR);
		
	}

	@Override
	protected void Associe() {
		mTcpPhase = PHASE_ASSOCIATE;
		// Association waits with its own single timeout value of 19000 instead of the shared
		// constant used by the other requests.
		sendCommand(mXmlBorne.associateRequest(mSelectedArray,mApp.getOrgProduct().mMD.getSN()), new int[] {19000});
		
	}
	
/***********************************************************************
** 
**  send a command to the WELMEVIO product
** 
** @param XMLcommand XML command ready to be sent
** @param timeout the duration to wait for borne's answer
**
***********************************************************************/
	private void sendCommand(String XMLcommand, int[] timeout)
	{
		// The connection targets the address of the currently connected product.
		mTcpMgr = new TcpManager(mTcpHandler, mApp.getOrgProduct().mCD.getAddress());
		/* L'objet qui sera executé après le démarrage du Thread
		   recoit la commande et le temps d'attente max en paramètre */
		mTcpMgr.setCommand(XMLcommand, timeout);
		/* Start the thread to connect to the product
		*/
		Thread temp = new Thread(mTcpMgr);
		// The exchange runs off the calling thread, and its outcome comes back only through
		// mTcpHandler.
		temp.start();
	}
	
	
	/**
	 * Any "erreurs" list, even an empty one, ends the activity and returns false. Otherwise the
	 * reply is handled by phase and true is returned.
	 */
	protected boolean manageAnswer(Bundle bValue) {
		ArrayList<Bundle> theArrayList;
		boolean Ok = true;

		ArrayList<String> errorsList = bValue.getStringArrayList("erreurs");
		if (errorsList != null) {
			mThisActivity.mApp.mInfoManager.hide();
			Ok = false;
			mSoundPlayer.playSound(false);
			mTimeoutHandler.removeCallbacks(mTimeoutRunnable);
			finish();
		} else {
			int i;
	  		// en fonction de la demande Faite
	  		switch (mTcpPhase) {
	  			case PHASE_INVENTORY:
	  				
	  				mThisActivity.mApp.mInfoManager.hide();
	  				// Each device is copied into a new three-field bundle appended to mKnownArray,
	  				// with no check for serials already present.
	  				theArrayList = bValue.getParcelableArrayList("devices");
	  				if(theArrayList != null) {
		  				for (i = 0; i < theArrayList.size(); i++) {
		  					Bundle b = theArrayList.get(i);
		  					
		  					String ser  = b.getString("numeroserie");
		  					String type = b.getString("type");
		  					String name = b.getString("nom");
		  				
							Bundle b2 = new Bundle(3);
							b2.putString("numeroserie", ser);
							b2.putString("nom", name);
							b2.putString("type", type);
		
							mKnownArray.add(b2);
		  				}
	  				}
		    		break;
		  		case PHASE_DETECT:
		  			String acquit = bValue.getString("acquit");
			  		// Only an "detection" acknowledgement starts detection: the list is locked and
			  		// the first state poll is scheduled 5000 ms later.
			  		if(acquit!=null && acquit.equals("detection")) {
			  			mApp.getOrgProduct().mMBSD.setCategorieDetectee(1);
			  			mApp.getOrgProduct().mMBSD.setDetectionEnCours(true);
			  			mSection1List.setEnabled(false);
			  			mStatusDetectHandler.postDelayed(mStatusDetectRunnable, 5000);
			  		}
			  		break;
		  		case PHASE_CANCEL:
		  			mThisActivity.mApp.mInfoManager.hide();
			  		acquit = bValue.getString("acquit");
			  		// An "annuldetection" acknowledgement stops any pending state poll and unlocks
			  		// the list.
			  		if(acquit!=null && acquit.equals("annuldetection")) {
			  			mApp.getOrgProduct().mMBSD.setCategorieDetectee(1);
			  			mApp.getOrgProduct().mMBSD.setDetectionEnCours(false);
			  			mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
			  			mSection1List.setEnabled(true);
			  		}
		  			break;
		  		case PHASE_DETECTSTATE:
		  			// Fin de détection produit détécté
		  			/* Seul le premier élément reçu est pris en compte */
		  			theArrayList = bValue.getParcelableArrayList("produits");
		  			if(theArrayList != null) {
		  				// A missing list reschedules the poll 5 s later. An empty list does
		  				// neither, so polling stops there.
		  				if(theArrayList.size() > 0) {
		  				    mSoundPlayer.playSound(true);
		  					mThisActivity.mApp.mInfoManager.hide();
		  					mTimeoutHandler.removeCallbacks(mTimeoutRunnable);
		  					mSection1Title.setVisibility(View.VISIBLE);
		  					
			  				// Only the first product is kept and recorded as the detected one.
			  				Bundle b = theArrayList.get(0);
			  				b.putBoolean("selected", false);
			  				
			  				String SN  = b.getString("numeroserie");
			  				String Name  = b.getString("nom");
							String Type = b.getString("type");
							b.putString("numeroserie", SN);
			  				
							mApp.getOrgProduct().mMBSD.setDetectedType(Type);
							mApp.getOrgProduct().mMBSD.setDetectedMSN(SN);
							mApp.getOrgProduct().mMBSD.setDetectedNom(Name);
			  				mApp.getOrgProduct().mMBSD.setDetectionEnCours(false);
			  				mProductsArray.add(b);
			  				mSection1List.invalidateViews();
			  				mSection1List.setEnabled(true);
		  				}
		  			}
		  			else {
		  				mStatusDetectHandler.postDelayed(mStatusDetectRunnable, 5000);
		  			}
	  				break;
		  		case PHASE_ASSOCIATE:
		  			mThisActivity.mApp.mInfoManager.hide();
		  			theArrayList = bValue.getParcelableArrayList("associes");
		  			if(theArrayList != null) {
		  				int j, a;
			  			for ( a = 0; a < theArrayList.size(); a++) {
			  				Bundle b = theArrayList.get(a);
		
		  					String aSN  = b.getString("numeroserie");
		  					// Linear search by serial. When nothing matches, the loop ends with i
		  					// equal to the list size.
		  					for (i = 0; i < mKnownArray.size(); i++) {
		  						Bundle b1 = mKnownArray.get(i);
				  				String bSN  = b1.getString("numeroserie");
		  						if(bSN.equalsIgnoreCase(aSN)) 
		  							break;
		  					}
		  				
		  					// An associated serial not yet known is added to mKnownArray, with its
		  					// serial used as the name if it has none, and its entry is removed
		  					// from mProductsArray.
		  					if (i >= mKnownArray.size()) {
			  					if(b.getString("nom") == null) {
			  					  b.putString("nom", aSN);
			  					}
		  						mKnownArray.add(b);
				
				  				for (j = 0; j < mProductsArray.size(); j++) {
				  					Bundle b2 = mProductsArray.get(j);
				  					String bSN2  = b2.getString("numeroserie");
				  					if (bSN2.equals(aSN)) {
				  						mProductsArray.remove(j);
				  						break;
				  					}
				  				}
		  					}
			  			}
		
			  			// Success requires one returned device per selection. For example, 2
			  			// selected and 2 returned stores the product and finishes, while 1
			  			// returned plays the failure sound and clears the products.
			  			if(theArrayList.size() == mSelectedArray.size()) {
			  				// Première place libre parmi les 8 emplacements
			  				for (j = 0; j < 8; j++) {
			  					if(mApp.getOrgProduct().mMBTA.getSN(j).equals("")) {
			  							// The characters at index 2 and 3 of the detected serial
			  							// are parsed as an integer, so "04" there gives 4.
			  							int NbOut = Integer.parseInt(mApp.getOrgProduct().mMBSD.getDetectedMSN().substring(2, 4));
			  							mApp.getOrgProduct().mMBTA.setSN(j,   mApp.getOrgProduct().mMBSD.getDetectedMSN());
			  							mApp.getOrgProduct().mMBTA.setNom(j,  mApp.getOrgProduct().mMBSD.getDetectedNom());
			  							mApp.getOrgProduct().mMBTA.setNbOut(j, NbOut);
			  							break;
			  						}
			  					
			  				}
	
			  				mApp.getOrgProduct().mMBSD.doReset();
			  				mSoundPlayer.playSound(true);
			  				finish(); 
			  			} else {
			  				mSoundPlayer.playSound(false);
			  				mProductsArray.clear();
			  			}
			  		
		  				// Redraws the list so the removals and clearing above become visible.
		  				mSection1List.invalidateViews();
		  			}
					break;
	  		}
		}
		return(Ok);
	}
}
