package fr.welmevio.solemwf.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import fr.welmevio.solemwf.R;
import fr.welmevio.wfblbases.WFBLUtils;
import fr.welmevio.xmllink.TcpManager;
import fr.welmevio.xmllink.XmlAutomat;
import fr.welmevio.xmllink.XmlBorne;
import fr.welmevio.xmllink.XmlModule;

/**
 * Variant of the info screen that sends XML commands over TCP to the product's address on a
 * background thread.
 */
public class InfoTcpNGActivity extends InfoNGActivity
{
	private TcpManager				mTcpMgr;
	private XmlModule				mXmlModule		= new XmlModule();
	private XmlAutomat				mXmlAutomat		= new XmlAutomat();
	private XmlBorne				mXmlBorne		= new XmlBorne();
	
	// Handler des réponses TCP.
	protected Handler mTcpHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Progress is hidden for every TCP message, even in the background, and mTcpMgr is
			// dropped at the end of the handler either way.
			BaseActivity.mApp.mInfoManager.hide();
			
			if (mInForeground)
			{
				Bundle		b;
				Bundle		bundleResp;
				String		Xml;
				
				switch (msg.what)
				{
					case 5524737:
						b = new Bundle(1);
						Xml = msg.getData().getString("answer");
						bundleResp = mXmlModule.parseXml(Xml);
						// Est-ce la réponse pour le produit affiché ?
						if (mXmlModule.getSernoString().equalsIgnoreCase(BaseActivity.mApp.getOrgProduct().mMD.getSN()))
						{
							manageAnswer(bundleResp);
						}
						else
						{
							// Le résultat ne nous concerne pas (configuration de caractéristiques d'un produit non affiché).
							// Si pas de perte de connexion (borne déjà reconfigurée), on affiche quand même.
							if (checkSsidSame() == false)
							{
								setOnline(false);
							}
							else
							{
								manageAnswer(bundleResp);
							}
						}
						break;
						
					case 5524738:
					case 5524753:
					case 5524754:
						mSoundPlayer.playSound(false);
						// Si pas de perte de connexion (borne déjà reconfigurée), on affiche un warning.
						if (checkSsidSame() == true)
						{
							// The lost-connection warning is shown at most once per mWarningTold
							// reset.
							if (mWarningTold == false)
							{
								mWarningTold = true;
								BaseActivity.mApp.mInfoManager.showMessage(mThisActivity, R.string.connectperdue);
							}
						}
						setOnline(false);
						break;
				}
			}
			mTcpMgr = null;
		}
	};

	
	protected void trtApresEcritureNom()
	{
		mNewName = mApp.getOrgProduct().mGD.getName();
		// The original product takes back the working copy's name; only types 9 and 1 send the new
		// name to the device, other types keep it locally in the copy.
		mApp.getOrgProduct().mGD.setName(mApp.getCpyProduct().mGD.getName());
		
		if (mApp.getOrgProduct().mMD.getType() == 9 || mApp.getOrgProduct().mMD.getType() == 1)
		{
			writeNameRequest();
		}
		else
		{
			mApp.getCpyProduct().mGD.setName(mNewName);
		}
	}
	

	/*
	 * Envoyer une requête de configuration.
	 */
	protected void configRequest()
	{
		mApp.mInfoManager.showProgress(this);
		if (mApp.getOrgProduct().mMD.getType() == 67)
		{
			// Type 67 sends a lighting document built from both the working copy and the original
			// product's mGD and mRD.
			sendCommand(mXmlAutomat.toXmlLighting(mApp.getCpyProduct().mMD, mApp.getCpyProduct().mGD, mApp.getCpyProduct().mRD, mApp.getCpyProduct().mRSD, mApp.getOrgProduct().mGD, mApp.getOrgProduct().mRD));
		}
		else
		{
			sendCommand(mXmlModule.configurationRequest(mApp.getCpyProduct().mMD, mApp.getCpyProduct().mGD, mApp.getCpyProduct().mID));
		}
	}

	
	/*
	 * Envoyer le nom global.
	 */
	protected void nameRequest()
	{
		mApp.mInfoManager.showProgress(this);
		sendCommand(mXmlBorne.configNameRequest(mApp.getCpyProduct().mMD.getSN(), mNewName));
	}

	
	/*
	 * Envoyer le nom.
	 */
	@Override
	protected void writeNameRequest()
	{
		mPhase = 8;
		mNewName = mApp.getCpyProduct().mGD.getName();
		nameRequest();
	}
	

	/*
	 * Demande d'effacement.
	 */
	@Override
	protected void eraseRequest()
	{
		mPhase = 11;
		configRequest();
	}


	/*
	 * Envoyer le nom de la station.
	 */
	protected void writeNameStationRequest()
	{
		mPhase = 9;
		configRequest();
	}
	

	/*
	 * Envoyer le nom de la ligne.
	 */
	protected void writeNameLigneRequest()
	{
		mPhase = 10;
		configRequest();
	}

	
	private void sendCommand(String command)
	{
		mTcpMgr = new TcpManager(mTcpHandler, mApp.getOrgProduct().mCD.getAddress());
		// Battery products get a single 19000 try; other products retry with rising values 1000,
		// 2000, 4000.
		if (WFBLUtils.isBattery(mApp.getCpyProduct().mMD.getType()))
		{
			mTcpMgr.setCommand(command, new int[] { 19000 } );
		}
		else
		{
			mTcpMgr.setCommand(command, new int[] { 1000, 2000, 4000 } );
		}

		Thread tcpThread = new Thread(mTcpMgr);
		tcpThread.start();
	}
	
}
