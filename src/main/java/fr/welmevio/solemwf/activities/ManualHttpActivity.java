/*
 * Sends manual irrigation commands (run a valve, run a program, stop, test valves) to the product
 * over HTTP and reports each reply with a sound. Every request method builds a
 * CommandeManuelleIrrigation, fills it, and passes it with the shared mHttpHandler to
 * EffectueCommandeManuelle on the product. The boolean flag comes from the connection mode: false
 * when isByNet, true when isByWebSrv, and no call at all when neither holds. The handler then
 * hides the info display and, for action 11, plays a success or failure sound and refreshes the
 * send and stop buttons.
 */
package fr.welmevio.solemwf.activities;

import android.os.Handler;
import android.os.Message;

import fr.welmevio.httplink.CommandeManuelleIrrigation;
import fr.welmevio.solemwf.com.WebConstants;

public class ManualHttpActivity extends ManualActivity
{
    /**
     * Receives the outcome of each manual command; both bundle values default to 0 when missing,
     * so such a message matches no case and gets no sound or button update.
     */
    protected Handler     mHttpHandler = new Handler()
    {
        @Override
        public void handleMessage( Message msg )
        {
            int urlAction = msg.getData().getInt( "fr.welmevio.wfblbases.cteswfbl.urlaction", 0 );
            int resultat = msg.getData().getInt( "fr.welmevio.wfblbases.cteswfbl.resultat", 0 );

            // Done before the switch, so it runs for any action code, including ones not handled
            // below.
            mApp.mInfoManager.hide();

            switch (urlAction)
            {
                case 11:    // Commande manuelle
                    // Only a result of exactly 1 counts as success; 0 (also the default when
                    // absent) or any other value plays the failure sound.
                    if ( resultat == 1 )
                    {
                        mSoundPlayer.playSound( true );
                    }
                    else
                    {
                        mSoundPlayer.playSound( false );
                    }
                    updateSendAndStopButton();
                    break;
            }
        }

    };

    @Override
    protected void manualRunValveRequest( int numValve, int duration )
    {
        CommandeManuelleIrrigation newCmd = new CommandeManuelleIrrigation();

        newCmd.manuelStationDemande( numValve, duration );

        // isByNet is tested first, so if both modes report true the command is sent once, with
        // flag false.
        if ( mApp.getOrgProduct().mCD.isByNet() )
        {
            mApp.getOrgProduct().EffectueCommandeManuelle( mHttpHandler, false, WebConstants.getBaseUrl( mThisActivity ), mApp.GetPreferenceGID(), newCmd );
        }
        else if ( mApp.getOrgProduct().mCD.isByWebSrv() )
        {
            mApp.getOrgProduct().EffectueCommandeManuelle( mHttpHandler, true, WebConstants.getBaseUrl( mThisActivity ), mApp.GetPreferenceGID(), newCmd );
        }
    }

    @Override
    protected void manualRunProgramRequest( int pgmSelection )
    {
        CommandeManuelleIrrigation newCmd = new CommandeManuelleIrrigation();

        // pgmSelection is one-based here and sent zero-based, so choosing program 1 sends index 0.
        newCmd.manuelProgrammeDemande( pgmSelection - 1 );

        if ( mApp.getOrgProduct().mCD.isByNet() )
        {
            mApp.getOrgProduct().EffectueCommandeManuelle( mHttpHandler, false, WebConstants.getBaseUrl( mThisActivity ), mApp.GetPreferenceGID(), newCmd );
        }
        else if ( mApp.getOrgProduct().mCD.isByWebSrv() )
        {
            mApp.getOrgProduct().EffectueCommandeManuelle( mHttpHandler, true, WebConstants.getBaseUrl( mThisActivity ), mApp.GetPreferenceGID(), newCmd );
        }
    }

    @Override
    protected void manualStopRequest()
    {
        CommandeManuelleIrrigation newCmd = new CommandeManuelleIrrigation();

        newCmd.arretDemande();
        // resetEnCours on mISD runs before the mode check, so the local state is reset even when
        // neither mode matches and nothing is sent.
        mApp.getOrgProduct().mISD.resetEnCours();

        if ( mApp.getOrgProduct().mCD.isByNet() )
        {
            mApp.getOrgProduct().EffectueCommandeManuelle( mHttpHandler, false, WebConstants.getBaseUrl( mThisActivity ), mApp.GetPreferenceGID(), newCmd );
        }
        else if ( mApp.getOrgProduct().mCD.isByWebSrv() )
        {
            mApp.getOrgProduct().EffectueCommandeManuelle( mHttpHandler, true, WebConstants.getBaseUrl( mThisActivity ), mApp.GetPreferenceGID(), newCmd );
        }

    }

    @Override
    protected void manualTestValvesRequest( int duration )
    {
        CommandeManuelleIrrigation newCmd = new CommandeManuelleIrrigation();

        newCmd.testDemande( duration );

        if ( mApp.getOrgProduct().mCD.isByNet() )
        {
            mApp.getOrgProduct().EffectueCommandeManuelle( mHttpHandler, false, WebConstants.getBaseUrl( mThisActivity ), mApp.GetPreferenceGID(), newCmd );
        }
        else if ( mApp.getOrgProduct().mCD.isByWebSrv() )
        {
            mApp.getOrgProduct().EffectueCommandeManuelle( mHttpHandler, true, WebConstants.getBaseUrl( mThisActivity ), mApp.GetPreferenceGID(), newCmd );
        }
    }
}
