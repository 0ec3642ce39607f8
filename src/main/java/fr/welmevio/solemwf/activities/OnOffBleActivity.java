/*
 * Sends the on/off choice over Bluetooth Low Energy. Each request fills mRequests with command
 * frames followed by status-request frames. It then gives mBleHandler to the BLE manager and
 * connects. The handler runs the queued frames on message 4901. On 4902 it reads the result
 * bundle, updates the alarm flags and the stored status, and redraws the radio group and picker.
 * Timeouts and failures stop the manager and restore the send button.
 */
package fr.welmevio.solemwf.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import fr.welmevio.solemwf.Utilitaires;
import fr.welmevio.wfblbases.WFBLUtils;

import java.util.ArrayList;

public class OnOffBleActivity extends OnOffActivity
{
	/**
	 * The list is reused across commands and cleared at the start of each request. It is executed
	 * only when message 4901 arrives.
	 */
	private ArrayList<byte[]> mRequests = new ArrayList<byte[]> (1);

	protected Handler mBleHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case 4901:
				{
					mContinueCancelAlertDialog.hide();
					mApp.mInfoManager.showProgress(mThisActivity);
					mApp.getBleManager().execRequests(mRequests);
					break;
				}

				// Any error list ends the handling with the failure sound, before the alarms or
				// status are touched.
				case 4902:
				{
					mApp.mInfoManager.hide();
					Bundle resultBundle = msg.getData();
					mApp.stopBleManager();

					ArrayList<String> errorsArray = resultBundle.getStringArrayList("erreurs");
					if(errorsArray != null)
					{
						mSoundPlayer.playSound(false);
						break;
					}

					Bundle infBundle = resultBundle.getBundle("informations");
					if(infBundle != null)
					{
						// Both alarm flags are cleared first and set again only if the alarm text
						// mentions them. The battery alarm applies only to battery product types.
						mApp.getOrgProduct().mGD.setAlarmeHeure(false);
						mApp.getOrgProduct().mGD.setAlarmePile(false);
						String alarm = infBundle.getString("alarme");
						if(alarm != null)
						{
							if (alarm.contains("pile") && WFBLUtils.isBattery(mApp.getOrgProduct().mMD.getType()))
								mApp.getOrgProduct().mGD.setAlarmePile(true);
							if(alarm.contains("heure"))
								mApp.getOrgProduct().mGD.setAlarmeHeure(true);
						}
					}

					Bundle statusBundle = resultBundle.getBundle("statut");
					if(statusBundle != null)
					{
						mSoundPlayer.playSound(true);
						Utilitaires.setStatusIrrigation(mApp.getOrgProduct(), statusBundle);

						// Taking the device's reported state as the pending one makes
						// updateSendButton hide the button.
						mOffStateNew = mApp.getOrgProduct().mISD.getOffState();
						setOnOff();
						updateSendButton();
					}
					break;
				}

				case 4904:
				{
					showMsgBleTimeout1();
					break;
				}

				case 4905:
				{
					showMsgBleTimeout2();
					break;
				}

				// These two messages get the same cleanup as bleTimeoutStop.
				case 4903:
				case 4906:
				{
					mApp.mInfoManager.hide();
					mApp.stopBleManager();
					mSoundPlayer.playSound(false);
					updateSendButton();
					break;
				}
				default:
					break;
			}
		}
	};

	private void sendCommand()
	{
		// The handler is set before connecting so that every manager message reaches this
		// activity.
		mApp.getBleManager().setHandler(mBleHandler);
		mApp.getBleManager().connect(mApp.getOrgProduct());
	}

	@Override
	protected void manualOnRequest()
	{
		mRequests.clear();
		// Next-gen Bluetooth products use NG frames without an output count. The others pass the
		// product's number of outputs.
		if (mApp.getOrgProduct().isBluetoothAndNextGen())
		{
			mRequests.addAll(mApp.getBleManager().mFrameManager.manualOnRequestNG());
			mRequests.addAll(mApp.getBleManager().mFrameManager.statusRequestNG());
		}
		else
		{
			mRequests.addAll(mApp.getBleManager().mFrameManager.manualOnRequest(mApp.getOrgProduct().mMD.getNbOut()));
			mRequests.addAll(mApp.getBleManager().mFrameManager.statusRequest(mApp.getOrgProduct().mMD.getNbOut()));
		}
		sendCommand();
	}


	@Override
	protected void manualOffRequest(int offState)
	{
		mRequests.clear();
		// Type 82 is tested first, so it uses the frames that take an output count even if it is
		// also next-gen.
		if (mApp.getOrgProduct().mMD.getType() == 82)
		{
			mRequests.addAll(mApp.getBleManager().mFrameManager.manualOffRequest(offState, mApp.getOrgProduct().mMD.getNbOut()));
			mRequests.addAll(mApp.getBleManager().mFrameManager.statusRequest(mApp.getOrgProduct().mMD.getNbOut()));
		}
		else if(mApp.getOrgProduct().isBluetoothAndNextGen())
		{
			mRequests.addAll(mApp.getBleManager().mFrameManager.manualOffRequestNG(offState));
			mRequests.addAll(mApp.getBleManager().mFrameManager.statusRequestNG());
		}
		else
		{
			mRequests.addAll(mApp.getBleManager().mFrameManager.manualOffRequest(offState, mApp.getOrgProduct().mMD.getNbOut()));
			mRequests.addAll(mApp.getBleManager().mFrameManager.statusRequest(mApp.getOrgProduct().mMD.getNbOut()));
		}
		sendCommand();
	}

	@Override
	public void bleTimeoutStop()
	{
		// This mirrors the handling of messages 4903 and 4906.
		mApp.mInfoManager.hide();
		mApp.stopBleManager();
		mSoundPlayer.playSound(false);
		updateSendButton();
	}

}
