/*
 * Sends the on/off choice as an XML command over TCP to the product's address, using a TcpManager
 * on a background thread. mTcpHandler parses the answer with the same XmlModule that built the
 * command. An answer carrying another serial number is checked against the network. Otherwise
 * errors or status from the answer update the sound, the stored state and the screen.
 */
package fr.welmevio.solemwf.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.Utilitaires;
import fr.welmevio.wfblbases.WFBLUtils;
import fr.welmevio.xmllink.TcpManager;
import fr.welmevio.xmllink.XmlModule;

import java.util.ArrayList;

public class OnOffTcpActivity extends OnOffActivity
{
	private TcpManager mTcpMgr;
	/**
	 * The module both builds the commands and parses the answers. getSernoString reflects the most
	 * recent parseXml call.
	 */
	private XmlModule mXmlModule = new XmlModule();

	protected Handler mTcpHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Progress is hidden for every message, including ones this switch ignores.
			mApp.mInfoManager.hide();
			switch (msg.what)
			{
				case 5524737:
				{
					String xmlData = msg.getData().getString("answer");
					Bundle resultBundle = mXmlModule.parseXml(xmlData);

					// answer from another module than the current product
					if(mXmlModule.getSernoString().equalsIgnoreCase(mApp.getOrgProduct().mMD.getSN()) == false)
					{
						// When the serial differs, the send button is refreshed only if
						// checkSsidSame returns false.
						boolean isSame = checkSsidSame();
						if(isSame == false)
							updateSendButton();
					}
					else
					{
						// An error list takes precedence over any status in the same answer.
						ArrayList<String> errorsArray = resultBundle.getStringArrayList("erreurs");
						if(errorsArray != null)
						{
							mSoundPlayer.playSound(false);
							break;
						}

						Bundle statusBundle = resultBundle.getBundle("statut");
						if(statusBundle != null)
						{
							mSoundPlayer.playSound(true);
							Utilitaires.setStatusIrrigation(mApp.getOrgProduct(), statusBundle);

							mOffStateNew = mApp.getOrgProduct().mISD.getOffState();
							setOnOff();
							updateSendButton();
							break;
						}
					}
					break;
				}

				case 5524738:
				case 5524753:
				case 5524754:
				{
					// On failure, a lost-connection message is shown while checkSsidSame returns
					// true. Otherwise only the send button is refreshed.
					mSoundPlayer.playSound(false);
					if(checkSsidSame() == true)
						mApp.mInfoManager.showMessage(mThisActivity, R.string.connectperdue);
					else
						updateSendButton();
					break;
				}
				default:
					break;
			}
		}
	};

	private void sendCommand(String xmlCmd)
	{
		// A new manager is created for each command, targeting the product's stored address.
		mTcpMgr = new TcpManager(mTcpHandler, mApp.getOrgProduct().mCD.getAddress());
		// Battery types pass a single value, 19000. Other types pass three increasing values.
		if(WFBLUtils.isBattery(mApp.getOrgProduct().mMD.getType()))
			mTcpMgr.setCommand(xmlCmd, new int[] {19000});
		else
			mTcpMgr.setCommand(xmlCmd, new int[] {1000, 2000, 4000});

		// The exchange runs off the UI thread, and its results come back through mTcpHandler.
		Thread tcpThread = new Thread(mTcpMgr);
		tcpThread.start();
	}

	@Override
	protected void manualOnRequest()
	{
		sendCommand(mXmlModule.manualOnRequest(mApp.getOrgProduct().mMD.getSN()));
	}


	@Override
	protected void manualOffRequest(int offState)
	{
		sendCommand(mXmlModule.manualOffRequest(mApp.getOrgProduct().mMD.getSN(), offState));
	}

}
