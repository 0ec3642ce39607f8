/*
 * Sends configuration, name, identification, configuration-read and manual-command requests for
 * the app's org product, and handles their replies in mHttpHandler. Each sender tries the network
 * path first (flag false), then the web-service path (flag true). If neither flag is set, or the
 * product call returns false, PBLancementCommande runs instead. The senders set mPhase before
 * sending so the handler and InfoNGActivity know what was asked. A name write also stores
 * mOldName, and the handler puts that name back if phase 8 fails.
 */
package fr.welmevio.solemwf.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import fr.welmevio.solemwf.com.WebConstants;

import java.util.ArrayList;

public class InfoHTTPNGActivity extends InfoNGActivity
{
	// Handler des réponses aux requêtes HTTP.
	protected Handler mHttpHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Replies that arrive while the activity is not in the foreground are dropped, with no
			// UI update.
			if (mInForeground)
			{
				// A missing key reads as 0, so a message without "resultat" is treated as a
				// failure.
				int action = msg.getData().getInt("fr.welmevio.wfblbases.cteswfbl.urlaction", 0);
				int resultat = msg.getData().getInt("fr.welmevio.wfblbases.cteswfbl.resultat", 0);
				int param = msg.getData().getInt("fr.welmevio.wfblbases.cteswfbl.parametre", 0);
				boolean bGet = msg.getData().getBoolean("fr.welmevio.wfblbases.cteswfbl.fonction");
				
				Bundle b = new Bundle();
				
				// Only 1 counts as success; 0, a missing key or any other value goes to the error
				// branch.
				if (resultat == 1)
				{

					
					if (action == 2)
					{
						// Écriture de configuration.
						if (bGet == false)
						{
							// Coup de pouce.
							manageAnswer(b);
						}
						else
						{
							// Product types 1 and 9 refresh the screen straight away. Any other
							// type calls requestRead, which resets mPhase to 1 and sends a
							// configuration read.
							if (BaseActivity.mApp.getOrgProduct().mMD.getType() == 1 || BaseActivity.mApp.getOrgProduct().mMD.getType() == 9)
							{
								BaseActivity.mApp.getOrgProduct().copyFieldsTo(BaseActivity.mApp.getCpyProduct());
								mSection1Adapter.notifyDataSetChanged();
								mSection2Adapter.notifyDataSetChanged();
								updateAndReportDataSent();
								BaseActivity.mApp.mInfoManager.hide();
							}
							else requestRead();
						}
					}
					else if (action == 20)
					{
						// Commande manuelle.
						if (bGet == false)
						{
							// Coup de pouce.
							traiteManuel();
						}
						else
						{
							BaseActivity.mApp.getOrgProduct().copyFieldsTo(BaseActivity.mApp.getCpyProduct());
							mSection1Adapter.notifyDataSetChanged();
							mSection2Adapter.notifyDataSetChanged();
							updateAndReportDataSent();
							BaseActivity.mApp.mInfoManager.hide();
							
							// True here, on success, while PBLancementCommande plays false when a
							// request cannot be sent.
							mSoundPlayer.playSound(true);
						}
					}
					else if (action == 12 && bGet)
					{
						// Lecture de caractéristiques ou de configuration, 
						// on fait le contraire de manageAnswer().
						BaseActivity.mApp.getOrgProduct().copyFieldsTo(BaseActivity.mApp.getCpyProduct());
						mSection1Adapter.notifyDataSetChanged();
						mSection2Adapter.notifyDataSetChanged();
						updateAndReportDataSent();
						BaseActivity.mApp.mInfoManager.hide();

						mSoundPlayer.playSound(true);
					}
					else
					{
						// Fin de requête pour InfoNGActivity (lecture de configuration, idetification, etc).
						manageAnswer(b);
					}
					
				}
				else
				{
					// Phase 8 is set by writeNameRequest, which has already put the new name on
					// the org product, so it is rolled back.
					if (mPhase == 8)
					{
						// Modification nom impossible. Remise en place du nom précédent.
						BaseActivity.mApp.getOrgProduct().mGD.setName(mOldName);
					}
					
					// The error path passes an empty "erreurs" list, while the success branches
					// pass the bare Bundle b.
					b.putStringArrayList("erreurs", new ArrayList<String>());
					manageAnswer(b);
				}			
			}
		}
	};
	
	/**
	 * mNewName is set from the org name here, but writeNameRequest then reassigns it from the copy
	 * product's name.
	 */
	protected void trtApresEcritureNom()
	{
		mNewName = mApp.getOrgProduct().mGD.getName();
		writeNameRequest();
	}

	protected void configRequest()
	{
		EcritConfiguration();
	}
	
	/**
	 * Clears both transport flags, plays the failure sound, hides the progress display and sets
	 * the online state from mCD.
	 */
	private void PBLancementCommande()
	{
		mApp.getOrgProduct().mCD.setByNet(false);
		mApp.getOrgProduct().mCD.setByWebSrv(false);
		mSoundPlayer.playSound(false);
		mApp.mInfoManager.hide();
		setOnline(mApp.getOrgProduct().mCD.isOnline());
	}
	
	/**
	 * Type 67 sends the copy product's mRD and every other type sends its mID. Progress is shown
	 * before the send and stays up until the handler or PBLancementCommande hides it.
	 */
	protected void EcritConfiguration()
	{
		boolean bOK = false;
		
		mApp.mInfoManager.showProgress(this);

		if (mApp.getOrgProduct().mMD.getType() == 67)
		{
			if (mApp.getOrgProduct().mCD.isByNet() == true)
			{
				bOK = mApp.getOrgProduct().EcritConfiguration(mHttpHandler, false, WebConstants.getBaseUrl(mThisActivity), mApp.GetPreferenceGID(), mApp.getCpyProduct().mRD);
			}
			else if (mApp.getOrgProduct().mCD.isByWebSrv() == true)
			{
				bOK = mApp.getOrgProduct().EcritConfiguration(mHttpHandler, true, WebConstants.getBaseUrl(mThisActivity), mApp.GetPreferenceGID(), mApp.getCpyProduct().mRD);
			}
		}
		else
		{
			if (mApp.getOrgProduct().mCD.isByNet() == true)
			{
				bOK = mApp.getOrgProduct().EcritConfiguration(mHttpHandler, false, WebConstants.getBaseUrl(mThisActivity), mApp.GetPreferenceGID(), mApp.getCpyProduct().mID);
			}
			else if (mApp.getOrgProduct().mCD.isByWebSrv() == true)
			{
				bOK = mApp.getOrgProduct().EcritConfiguration(mHttpHandler, true, WebConstants.getBaseUrl(mThisActivity), mApp.GetPreferenceGID(), mApp.getCpyProduct().mID);
			}
		}

		if (bOK == false)
		{
			PBLancementCommande();
		}
	}

	/**
	 * Sends the copy product's mRSD. Unlike the other senders it shows no progress itself.
	 */
	private void traiteManuel()
	{
		boolean bOK = false;
		
		if (mApp.getOrgProduct().mCD.isByNet() == true)
		{
			bOK = mApp.getOrgProduct().EffectueCommandeManuelle(mHttpHandler, false, WebConstants.getBaseUrl(mThisActivity), mApp.GetPreferenceGID(), mApp.getCpyProduct().mRSD);
		}
		else if (mApp.getOrgProduct().mCD.isByWebSrv() == true)
		{
			bOK = mApp.getOrgProduct().EffectueCommandeManuelle(mHttpHandler, true, WebConstants.getBaseUrl(mThisActivity), mApp.GetPreferenceGID(), mApp.getCpyProduct().mRSD);
		}

		if (bOK == false)
		{
			PBLancementCommande();
		}
	}

	@Override
	protected void ecritLeNom()
	{
		boolean bOK = false;
		
		mApp.mInfoManager.showProgress(this);
		if (mApp.getOrgProduct().mCD.isByNet() == true)
		{
			bOK = mApp.getOrgProduct().EcritNom(mHttpHandler, false, WebConstants.getBaseUrl(mThisActivity), mApp.GetPreferenceGID(), "nom");
		}
		else if (mApp.getOrgProduct().mCD.isByWebSrv() == true)
		{
			bOK = mApp.getOrgProduct().EcritNom(mHttpHandler, true, WebConstants.getBaseUrl(mThisActivity), mApp.GetPreferenceGID(), "nom");
		}

		if (bOK == false)
		{
			PBLancementCommande();
		}
	}
	
	/**
	 * The new name goes onto the org product before it is sent, so the handler must restore
	 * mOldName if the write fails.
	 */
	@Override
	protected void writeNameRequest()
	{
		mNewName		= mApp.getCpyProduct().mGD.getName();
		mOldName		= mApp.getOrgProduct().mGD.getName();
		
		mApp.getOrgProduct().mGD.setName(mNewName);
		
		mPhase = 8;
		ecritLeNom();
	}
	
	/**
	 * Phases 11, 9 and 10 all send the same configuration write; only mPhase tells the reply
	 * apart.
	 */
	@Override
	protected void eraseRequest()
	{
		mPhase = 11;
		configRequest();
	}

	protected void writeNameStationRequest()
	{
		mPhase = 9;
		configRequest();
	}

	protected void writeNameLigneRequest()
	{
		mPhase = 10;
		configRequest();
	}

	/**
	 * Uses phase 1, like requestRead, but sends an identification request and shows progress
	 * first.
	 */
	@Override
	protected void recover()
	{
		boolean bOK = false;
		
		mPhase = 1;

		mApp.mInfoManager.showProgress(this);

		if (mApp.getOrgProduct().mCD.isByNet() == true)
		{
			bOK = mApp.getOrgProduct().Identifie(mHttpHandler, false, WebConstants.getBaseUrl(mThisActivity), mApp.GetPreferenceGID());
		}
		else if (mApp.getOrgProduct().mCD.isByWebSrv() == true)
		{
			bOK = mApp.getOrgProduct().Identifie(mHttpHandler, true, WebConstants.getBaseUrl(mThisActivity), mApp.GetPreferenceGID());
		}

		if (bOK == false)
		{
			PBLancementCommande();
		}
	}

	@Override
	protected void requestRead()
	{
		boolean bOK = false;
		
		mPhase = 1;
		if (mApp.getOrgProduct().mCD.isByNet() == true)
		{
			bOK = mApp.getOrgProduct().LitConfiguration(mHttpHandler, false, WebConstants.getBaseUrl(mThisActivity), mApp.GetPreferenceGID());
		}
		else if (mApp.getOrgProduct().mCD.isByWebSrv() == true)
		{
			bOK = mApp.getOrgProduct().LitConfiguration(mHttpHandler, true, WebConstants.getBaseUrl(mThisActivity), mApp.GetPreferenceGID());
		}

		if (bOK == false)
		{
			PBLancementCommande();
		}
	}
}
