/*
 * Talks to a lighting product over TCP: each request method sets a phase, shows progress or a busy
 * marker, builds an XML request and hands it to a TcpManager run on a new thread. Replies come
 * back to one Handler, which parses an answer and passes it on only when its serial number matches
 * the original product's. On failure codes it plays a sound and either reports a lost connection
 * or, when checkSsidSame returns false, marks the product as not reachable by network.
 */
package fr.welmevio.solemwf.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import fr.welmevio.solemwf.R;
import fr.welmevio.xmllink.TcpManager;
import fr.welmevio.xmllink.XmlAutomat;

public class LightTcpActivity extends LightActivity {


	private TcpManager					mTcpMgr;
	private XmlAutomat mXmlAutomat = new XmlAutomat();
	private Handler mTcpHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			showBusy(false);
			// Messages arriving while not in the foreground are ignored, but the busy marker and
			// manager are still reset.
			if (mInForeground) {
				switch(msg.what) {
				case 5524737:
					Bundle result = new Bundle(1);
					String answer = msg.getData().getString("answer");
					result = mXmlAutomat.parseXml(answer);
					// The serial is compared ignoring case; a reply with another serial is never
					// handled, and clears the network flag if checkSsidSame fails.
					if (mXmlAutomat.getSernoString().equalsIgnoreCase(BaseActivity.mApp.getOrgProduct().mMD.getSN())) {
						manageAnswer(result);
					}else{
						if (!checkSsidSame()) {
							BaseActivity.mApp.getOrgProduct().mCD.setByNet(false);
							updateSendButton();
							updateState();
							
						}
					}
					break;
				// These three codes share one failure path.
				case 5524738:
				case 5524753:
				case 5524754:
					mSoundPlayer.playSound(false);
					if (checkSsidSame()) {
						BaseActivity.mApp.mInfoManager.showMessage(mThisActivity,R.string.connectperdue);					
					}else {
						BaseActivity.mApp.getOrgProduct().mCD.setByNet(false);
						updateSendButton();
						updateState();						
					}
					break;
				default:
					break;
				}
			}
			// Runs after every message, so each sendCommand builds a fresh manager.
			mTcpMgr = null;
		}
	};
	
	
	/**
	 * Each call starts its own thread; the timeout array is always 1000, 2000, 4000 here.
	 */
	private void sendCommand(String xml, int[] timeout) {
		mTcpMgr = new TcpManager(mTcpHandler, mApp.getOrgProduct().mCD.getAddress());
		mTcpMgr.setCommand(xml, timeout);
		Thread tcpThread = new Thread(mTcpMgr);
		tcpThread.start();
    }
	@Override
	protected void configRequest() {

		mApp.mInfoManager.showProgress(this);
		mPhase = 4;
		// Demande d'envoi
		sendCommand(
				mXmlAutomat.toXmlLighting(mApp.getCpyProduct().mMD, mApp.getCpyProduct().mGD, mApp.getCpyProduct().mRD, mApp.getCpyProduct().mRSD, mApp.getOrgProduct().mGD, mApp.getOrgProduct().mRD),
				new int[] { 1000, 2000, 4000 });

	}
	@Override
	protected void requestRead() {
		mApp.mInfoManager.showProgress(this);
		mPhase = 1;
		// Demande de lecture
		sendCommand(
				mXmlAutomat.readRequest(mApp.getOrgProduct().mMD.getSN()),
				new int[] { 1000, 2000, 4000 });
	}
	@Override
	protected void requestInfo() {
		mApp.mInfoManager.showProgress(this);
		mPhase = 1;
		sendCommand(
				mXmlAutomat.readRequest(mApp.getOrgProduct().mMD.getSN()),
				new int[] { 1000, 2000, 4000 });
	}
	@Override
	protected void requestStatus() {
		if (mApp.getOrgProduct().mCD.isOnline()) {
			// An immediate request does not advance the lap counter.
			if(mImmediateStatus) {
				mImmediateStatus = false;
				showBusy(true);
				mPhase = 3;
				sendCommand(
						mXmlAutomat.statusRequest(mApp.getOrgProduct().mMD.getSN()),
						new int[] { 1000, 2000, 4000 });
			} else {
				// Each periodic send increments mStatusLaps, so polling stops once it reaches 11.
				if (mStatusLaps < 11) {
					mStatusLaps++;
					showBusy(true);
					mPhase = 3;
					sendCommand(
							mXmlAutomat.statusRequest(mApp.getOrgProduct().mMD.getSN()),
							new int[] { 1000, 2000, 4000 });
				}
			}
		}
	}
	@Override
	public void clickInfo() {
		Intent i = new Intent(this, InfoTcpNGActivity.class);
		startActivityForResult(i, 4041);
		overridePendingTransition(R.anim.slide_in,R.anim.slide_out);
	}

}
