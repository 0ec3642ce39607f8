/*
 * Sends the on/off choice through the product's ChangeEtat call as a ChangeEtatIrrigation object,
 * with the boolean argument false on the net link and true on the web-service link. mHttpHandler
 * hides progress and plays a success or failure sound. After a successful action 10 it also
 * reloads the stored off state into the screen.
 */
package fr.welmevio.solemwf.activities;

import android.os.Handler;
import android.os.Message;

import fr.welmevio.httplink.ChangeEtatIrrigation;
import fr.welmevio.solemwf.com.WebConstants;

public class OnOffHttpActivity extends OnOffActivity
{
	protected Handler mHttpHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Both values default to 0, so a message without a result counts as a failure.
			int urlAction = msg.getData().getInt("fr.welmevio.wfblbases.cteswfbl.urlaction", 0);
			int resultat = msg.getData().getInt("fr.welmevio.wfblbases.cteswfbl.resultat", 0);
			mApp.mInfoManager.hide();

			if (resultat == 1)
			{
				// Only action 10 refreshes the radio group and picker. Other successful actions
				// just hide the progress.
				if (urlAction == 10)
				{
					mSoundPlayer.playSound(true);
					mOffStateNew = mApp.getOrgProduct().mISD.getOffState();
					setOnOff();
					updateSendButton();
				}
			}
			else
			{
				mSoundPlayer.playSound(false);
			}
		}
	};

	@Override
	protected void manualOnRequest()
	{
		ChangeEtatIrrigation newState = new ChangeEtatIrrigation();
		newState.mbON = true;
		// If the link is neither net nor web service, no request is sent.
		if(mApp.getOrgProduct().mCD.isByNet())
			mApp.getOrgProduct().ChangeEtat(mHttpHandler, false, WebConstants.getBaseUrl(mThisActivity), mApp.GetPreferenceGID(), newState);
		else if(mApp.getOrgProduct().mCD.isByWebSrv())
			mApp.getOrgProduct().ChangeEtat(mHttpHandler, true, WebConstants.getBaseUrl(mThisActivity), mApp.GetPreferenceGID(), newState);
	}


	@Override
	protected void manualOffRequest(int offState)
	{
		ChangeEtatIrrigation newState = new ChangeEtatIrrigation();
		newState.mbON = false;
		// The rain delay uses the same encoding as mOffStateNew: 255 for permanent, otherwise 1 to
		// 15 days.
		newState.mRainDelay = offState;
		if(mApp.getOrgProduct().mCD.isByNet())
			mApp.getOrgProduct().ChangeEtat(mHttpHandler, false, WebConstants.getBaseUrl(mThisActivity), mApp.GetPreferenceGID(), newState);
		else if(mApp.getOrgProduct().mCD.isByWebSrv())
			mApp.getOrgProduct().ChangeEtat(mHttpHandler, true, WebConstants.getBaseUrl(mThisActivity), mApp.GetPreferenceGID(), newState);
	}

}
