/*
 * Talks to an irrigation module over a direct TCP socket with XML messages. Each request sets
 * mPhase, builds XML with mXmlModule and hands it to sendCommand. sendCommand starts a fresh
 * TcpManager on its own thread. The reply or error comes back through mTcpHandler, which parses
 * answers and passes them to manageAnswer. mTcpMgr holds only the command in flight and is cleared
 * after each message.
 */
package fr.welmevio.solemwf.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import fr.welmevio.solemwf.R;
import fr.welmevio.wfblbases.WFBLUtils;
import fr.welmevio.xmllink.TcpManager;
import fr.welmevio.xmllink.XmlModule;

public class ModuleTcpActivity extends ModuleActivity {


    private XmlModule mXmlModule = new XmlModule();
    private TcpManager mTcpMgr;


    /**
     * Handles every TCP message by first hiding the busy indicator, even when the activity is in
     * the background.
     */
    protected Handler mTcpHandler = new Handler() {


        @Override
        public void handleMessage(Message msg) {
            showBusy(false);

            if( mInForeground ) {
                switch (msg.what) {
                    // Answer received
                    case 5524737:
                        Bundle dataTCP = new Bundle(1);

                        String xmlData = msg.getData().getString("answer");

                        Bundle resultBundle = mXmlModule.parseXml(xmlData);

                        // An answer whose serial number differs from the product's is still
                        // processed when checkSsidSame passes. Otherwise the answer is dropped and
                        // only the displayed state is refreshed.
                        if (!mXmlModule.getSernoString().equalsIgnoreCase(mApp.getOrgProduct().mMD.getSN())) {
                            if(!checkSsidSame()){
                                updateState();
                            } else {
                                manageAnswer(resultBundle);
                            }
                        } else {
                            manageAnswer(resultBundle);
                        }
                        break;

                    // No command sent, socket error or timeout
                    case 5524738:
                    case 5524753:
                    case 5524754:

                        mSoundPlayer.playSound(false);

                        // The lost-connection warning is shown only while still on the same SSID,
                        // and only once per mWarningTold.
                        if(checkSsidSame()) {
                            if(!mWarningTold) {
                                mWarningTold = true;
                                mApp.mInfoManager.showMessage(mThisActivity,R.string.connectperdue);
                            }
                        }

                        // Status polling restarts after 30 seconds only for modules that are
                        // online and not battery-powered.
                        if( mApp.getOrgProduct().mCD.isOnline() && !WFBLUtils.isBattery(mApp.getOrgProduct().mMD.getType()))
                            mStatusDetectHandler.postDelayed(mStatusDetectRunnable, 30*1000);

                        break;

                    default:
                        //Nothing should be done
                        break;
                }
            }

            //Erase object
            mTcpMgr = null;
        }
    };

    /**
     * Each command gets its own TcpManager aimed at the product's address and runs on a new
     * thread, so the UI thread never blocks. The int array passed with the command holds the
     * single value 19000 for battery-powered types and the three values 1000, 2000 and 4000 for
     * the others.
     */
    private void sendCommand(String xmlCmd) {
        mTcpMgr = new TcpManager(mTcpHandler, mApp.getOrgProduct().mCD.getAddress());

        if( WFBLUtils.isBattery(mApp.getCpyProduct().mMD.getType()) ) {
            mTcpMgr.setCommand(xmlCmd,new int[]{19000});
        } else {
            mTcpMgr.setCommand(xmlCmd, new int[]{1000, 2000, 4000});
        }
        Thread tcpThread = new Thread(mTcpMgr);
        tcpThread.start();
    }


    @Override
    protected void configRequest() {
        showBusy(true);

        mPhase = 4;

        sendCommand(mXmlModule.configurationRequest(mApp.getCpyProduct().mMD, mApp.getCpyProduct().mGD, mApp.getCpyProduct().mID));
    }

    @Override
    protected void requestInfo() {
        showBusy(true);
        mPhase = 1;

        sendCommand(mXmlModule.readRequest(mApp.getOrgProduct().mMD.getSN()));
    }

    @Override
    protected void requestRead() {
        showBusy(true);
        mPhase = 1;

        sendCommand(mXmlModule.readRequest(mApp.getOrgProduct().mMD.getSN()));
    }

    @Override
    protected void requestStatus() {
        if (mApp.getOrgProduct().mCD.isOnline()) {
            // Follows the same gating as the HTTP screen: immediate requests always go out,
            // periodic ones only while mStatusLaps is below 11.
            if (mImmediateStatus) {
                mImmediateStatus = false;

                showBusy(true);

                mPhase = 3;

                sendCommand(mXmlModule.statusRequest(mApp.getOrgProduct().mMD.getSN()));
            }
            else {
                if (mStatusLaps < 11) {
                    mStatusLaps++;

                    showBusy(true);

                    mPhase = 3;

                    sendCommand(mXmlModule.statusRequest(mApp.getOrgProduct().mMD.getSN()));
                }
            }
        }
    }

    @Override
    protected void resetAnomalyStation(int numStation) {
        // Unlike the other requests, this one does not show the busy indicator before sending.
        mPhase = 5;

        sendCommand(mXmlModule.manualResetValveRequest(mApp.getOrgProduct().mMD.getSN(),numStation));
    }



    //Clic sur l'info
    @Override
    public void clickInfo() {

        Intent infoIntent = new Intent( this, InfoTcpNGActivity.class);
        // The result of the info screen comes back under the same request code 4041 as on the HTTP
        // screen.
        startActivityForResult(infoIntent, 4041);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);

    }
}
