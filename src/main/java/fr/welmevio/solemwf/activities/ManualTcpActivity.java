/*
 * Sends manual irrigation commands to the product as XML over TCP. Each request method builds the
 * command text with XmlModule from the product serial number and passes it to sendCommand.
 * sendCommand creates a new TcpManager for the product address, sets a timeout list that depends
 * on the product type, and runs it on its own thread. Replies come back as messages to
 * mTcpHandler, which parses the XML answer, plays a success or failure sound, applies any status
 * and may show a battery alert.
 */
package fr.welmevio.solemwf.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.widget.Button;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.Utilitaires;
import fr.welmevio.wfblbases.WFBLUtils;
import fr.welmevio.xmllink.TcpManager;
import fr.welmevio.xmllink.XmlModule;

import java.util.ArrayList;

public class ManualTcpActivity extends ManualActivity
{
    /**
     * One instance both builds the outgoing XML and parses the answers.
     */
    private XmlModule mXmlModule = new XmlModule();
    private TcpManager mTcpMgr;

    protected Handler  mTcpHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // Hidden before the switch, so it happens for every message code, handled or not.
            mApp.mInfoManager.hide();

            switch ( msg.what )
            {
                case 5524737:    // Answer received
                    Bundle data = new Bundle(1);

                    data = msg.getData();

                    String xmlData = data.getString( "answer" );
                    // The answer text becomes a Bundle with optional "erreurs", "statut" and
                    // "informations" entries.
                    data = mXmlModule.parseXml( xmlData );

                    ArrayList<String> errorsArray = data.getStringArrayList( "erreurs" );

                    // An errors list wins: the failure sound plays and no status is applied.
                    if ( errorsArray != null )
                    {
                        mSoundPlayer.playSound( false );
                    }
                    else
                    {
                        Bundle statut = data.getBundle( "statut" );
                        if ( statut != null )
                        {
                            mSoundPlayer.playSound( true );
                            // We should do that only if we have not received any error from WF
                            Utilitaires.setStatusIrrigation( mApp.getOrgProduct(), statut );
                            updateSendAndStopButton() ;
                        }
                    }

                    Bundle info = data.getBundle( "informations" );
                    if ( info != null )
                    {
                        if ( info.getString( "alarme" ) != null )
                        {
                            // The alarm text must equal "pile", ignoring case, so a text that also
                            // names other alarms shows no alert.
                            if ( info.getString( "alarme" ).equalsIgnoreCase( "pile" ) )
                            {
                                AlertDialog.Builder adb = new AlertDialog.Builder(ManualTcpActivity.this);	//Show message
                                adb.setMessage( getString( R.string.batteriealertemessage ) );
                                adb.setTitle( getString( R.string.batteriealerte ) );
                                adb.setPositiveButton( "OK", new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick( DialogInterface dialog, int id )
                                    {
                                    }
                                } );
                                AlertDialog alert = adb.show();
                                Button pbutton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                                pbutton.setTextColor(ContextCompat.getColor(mThisActivity, R.color.welmevio_green));
                            }
                        }
                    }
                    break;
                case 5524738:    // Timeout
                case 5524753:    // Cannot create socket
                case 5524754:    // Cannot connect
                    mSoundPlayer.playSound( false );
                    // When checkSsidSame is true a lost-connection message is shown; otherwise
                    // only the buttons are refreshed.
                    if ( checkSsidSame() )
                    {
                        mApp.mInfoManager.showMessage( mThisActivity, R.string.connectperdue );
                    }
                    else
                    {
                        updateSendAndStopButton();
                    }
                    break;
            }
        }
    };

    private void sendCommand( String xmlCmd, int timeOut[] )
    {
        // A new TcpManager is made for each command; the field keeps only the latest one.
        mTcpMgr = new TcpManager( mTcpHandler, mApp.getOrgProduct().mCD.getAddress() );
        // Battery products get a single 19000 ms timeout; others get three steps of 1000, 2000 and
        // 4000 ms.
        if ( WFBLUtils.isBattery( mApp.getOrgProduct().mMD.getType() ) )
        {
            mTcpMgr.setCommand( xmlCmd, new int[] { 1000 * 19 } );
        }
        else
        {
            mTcpMgr.setCommand( xmlCmd, new int[] { 1000, 2000, 4000 } );
        }

        // The exchange runs on its own thread so the network wait does not block the screen; the
        // result arrives through mTcpHandler.
        Thread tcpThread = new Thread( mTcpMgr );
        tcpThread.start();
    }

    @Override
    protected void manualRunValveRequest( int numValve, int duration )
    {
        String xmlCommand = mXmlModule.manualRunValveRequest( mApp.getOrgProduct().mMD.getSN(),
                numValve, duration );

        sendCommand( xmlCommand, new int[] { 1000, 2000, 4000 } );
    }

    @Override
    protected void manualRunProgramRequest( int pgmSelection )
    {
        // pgmSelection is one-based here and sent zero-based, so program 1 becomes index 0.
        String xmlCommand = mXmlModule.manualRunProgramRequest( mApp.getOrgProduct().mMD.getSN(),
                pgmSelection - 1 );

        sendCommand( xmlCommand, new int[] { 1000, 2000, 4000 } );
    }

    @Override
    protected void manualStopRequest()
    {
        String xmlCommand = mXmlModule.manualStopRequest( mApp.getOrgProduct().mMD.getSN() );

        sendCommand( xmlCommand, new int[] { 1000, 2000, 4000 } );
    }

    @Override
    protected void manualTestValvesRequest( int duration )
    {
        String xmlCommand = mXmlModule.manualTestValvesRequest( mApp.getOrgProduct().mMD.getSN(), duration );

        sendCommand( xmlCommand, new int[] { 1000, 2000, 4000 } );
    }
}
