/*
 * Screen for starting and stopping watering on a product reached over Bluetooth LE, and for
 * polling its irrigation status. The user picks a duration in minutes on hour and minute pickers,
 * up to 12:00. Send and stop fill mRequests with a command frame list followed by a status frame
 * list, then either execute it on a live link or connect first, with mBleHandler executing the
 * list once connected. Each answer updates status, alarms and the water-drop image, re-enables the
 * buttons and schedules the next poll through mStatusHandler: every 5 s at first, every 30 s once
 * mStatusLaps passes 12. Polling stops while paused and restarts from onResume.
 */
package fr.welmevio.solemwf.activities;

import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import fr.welmevio.solemwf.App;
import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.Utilitaires;
import fr.welmevio.solemwf.custom_views.CustomNumberPicker;

import java.util.ArrayList;

/**
 * Manage activity for Irrigation Le Controller.
 */
public class ManualNrActivity    extends BaseActivity
{

    private TextView                               mEnteteTextView;
    /**
     * True from onCreate or onResume until onPause; an answer arriving while false stops the BLE
     * manager instead of scheduling another poll.
     */
    protected boolean                              mInForeground;
    private ImageView                              mStateImageView;
    private Handler                                mStatusHandler;
    private Runnable                               mStatusRunnable;
    /**
     * Number of status polls since the last send or refresh; above 12 the poll interval becomes 30
     * s, and a stop sets it straight to 13.
     */
    private int                                    mStatusLaps=0;
    /**
     * Duration in minutes, hour * 60 + minute; 1 h 30 gives 90.
     */
    private int                                    mDuration;

    public  FloatingActionButton                   mSendButton;
    public  FloatingActionButton                   mStopButton;

    private CustomNumberPicker                     mNumberPickerHour;
    private CustomNumberPicker                     mNumberPickerMinute;
    /**
     * Frames of the exchange in progress; the handler reads its first byte to tell which command
     * was answered, so it is refilled only when a new exchange starts.
     */
    private ArrayList<byte[]>                      mRequests = new ArrayList<byte[]>( 1 );

    /**
     * Manage the communication with the bluetooth device
     */
    protected Handler                               mBleHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch ( msg.what )
            {
                case 4901:    // Connected
                    // The frames already queued in mRequests are executed now, so every caller
                    // fills the list before calling connect.
                    mContinueCancelAlertDialog.hide();
                    mApp.mInfoManager.showProgress(mThisActivity);
                    mApp.getBleManager().execRequests( mRequests );
                    break;
                case 4902:    // Answer received
                {
                    // First byte of the first queued frame: for a send or stop it comes from the
                    // command frame, for a poll from the status frame.
                    int cmd = mRequests.get( 0 )[ 0 ];

                    mApp.mInfoManager.hide();
                    Bundle data = msg.getData();
                    Bundle statut;

                    ArrayList<String> errorsArray = data.getStringArrayList( "erreurs" );
                    // A non-null errors list wins: the failure sound plays and the status bundle
                    // is not applied.
                    if ( errorsArray != null )
                    {
                        mSoundPlayer.playSound( false );
                    }
                    else
                    {
                        statut = data.getBundle( "statut" );
                        if ( statut != null )
                        {
                            // Answers whose first frame starts with 0x0D get no success sound,
                            // though their status is still applied.
                            if (cmd != 0x0D )
                            {
                                mSoundPlayer.playSound( true );
                            }
                            // We should do that only if we have not received any error from Le
                            Utilitaires.setStatusIrrigation( mApp.getOrgProduct(), statut );
                        }
                    }

                    Bundle info = data.getBundle( "informations" );
                    if ( info != null )
                    {
                        // Both alarm flags are cleared first, so any alarm missing from this
                        // answer is reset.
                        mApp.getOrgProduct().mGD.setAlarmeHeure( false );
                        mApp.getOrgProduct().mGD.setAlarmePile( false );

                        if ( info.getString( "alarme" ) != null )
                        {
                            // Matched as substrings, so one alarm text naming both "pile" and
                            // "heure" sets both flags and shows the battery dialog.
                            if ( info.getString( "alarme" ).contains( "pile" ) )
                            {
                                mApp.getOrgProduct().mGD.setAlarmePile( true );
                                AlertDialog.Builder adb = new AlertDialog.Builder(mThisActivity);    //Show message
                                adb.setMessage( getString( R.string.batteriealertemessage ) );
                                adb.setTitle( getString( R.string.batteriealerte ) );
                                // The OK button only closes the dialog; its colour is set after
                                // show(), since the button exists only once the dialog is shown.
                                adb.setPositiveButton( "OK", new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick( DialogInterface dialog, int id)
                                    {
                                    }
                                } );
                                AlertDialog alert = adb.show();
                                Button pbutton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                                pbutton.setTextColor(ContextCompat.getColor(mThisActivity, R.color.welmevio_green));
                            }
                            if ( info.getString( "alarme" ).contains( "heure" ) )
                            {
                                mApp.getOrgProduct().mGD.setAlarmeHeure( true );
                            }
                        }
                    }
                    // On lap 1 the buttons come back at once; otherwise after 3 s, except when cmd
                    // is 0x0D, where this answer leaves them as they are.
                    if ( mStatusLaps == 1 )
                    {
                        new Handler().post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                enableButtons(true);
                            }
                        });
                    }
                    else if ( cmd != 0x0D  )
                    {
                        new Handler().postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                enableButtons(true);
                            }
                        }, 3000);
                    }
                    // Runs for every answer, so the image follows the status from this answer 3 s
                    // later whatever command was sent.
                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            showState();
                        }
                    }, 3000 );	// Wait n sec to get more accurate status
                    if ( !mInForeground )
                    {	// Polling starts again from onResume
                        mApp.stopBleManager();
                    }
                    else if ( mStatusLaps > 12 )
                    {	// Stop the frequent requests for status after 12 requests
                        mApp.stopBleManager();
                        mStatusHandler.postDelayed( mStatusRunnable, 30000 );
                    }
                    else
                    {
                        // Worked trace after a send: the send's answer (lap 0) and the answers to
                        // polls 1 to 12 each wait 5 s; the answer to poll 13 has lap 13 > 12, so
                        // the link is stopped and the next poll waits 30 s.
                        mStatusHandler.postDelayed( mStatusRunnable, 5000 );
                    }
                }
                break;
                case 4903:    // Execution error
                // On failure the link is dropped, but while the screen is in front polling goes on
                // with the same 5 s / 30 s rule, so the screen keeps trying.
                case 4906:    // Cannot connect
                    mApp.mInfoManager.hide();
                    mApp.stopBleManager();
                    mSoundPlayer.playSound(false);
                    // Buttons return after 3 s whichever command failed, unlike the answer path,
                    // which holds them back for 0x0D.
                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            enableButtons(true) ;
                        }
                    }, 3000 );
                    if ( !mInForeground ) break;	// Polling starts again from onResume
                    if ( mStatusLaps > 12 )
                    {	// Stop the frequent requests for status after 12 requests
                        mStatusHandler.postDelayed( mStatusRunnable, 30000 );
                    }
                    else
                    {
                        mStatusHandler.postDelayed( mStatusRunnable, 5000 );
                    }
                    break;
                case 4904:    // Connecting timeout 1
                    // Timeouts only show a message here; they neither re-enable buttons nor
                    // schedule a poll.
                    showMsgBleTimeout1();
                    break;
                case 4905:    // Connecting timeout 2
                    showMsgBleTimeout2();
                    break;
            } //switch
        } // handleMessage
    };


    /**
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.manualnr_activity);
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(R.string.commandemanuelle);
        mApp = (App) getApplication();
        // Already true on creation, so the first onResume does not call refreshStatus; polling
        // first starts with a send or stop.
        mInForeground = true;
        mSendButton = (FloatingActionButton) findViewById(R.id.sendButton);
        mStopButton = (FloatingActionButton) findViewById(R.id.stopButton);
        mStateImageView = (ImageView) findViewById(R.id.stateImageView);
        // Tag 0 is no resource id, so the first showState call always loads an image.
        mStateImageView.setTag(0);
        mStateImageView.setVisibility(View.INVISIBLE);
        mNumberPickerHour = (CustomNumberPicker) findViewById(R.id.hourPicker);
        mNumberPickerMinute = (CustomNumberPicker) findViewById(R.id.minutePicker);
        // The first station's watering duration is divided by 60 into the minutes the pickers use;
        // 600 gives 10, shown as 00:10.
        mDuration = mApp.getOrgProduct().mID.getEUWateringDurationForStationAtIndex(0) / 60;	// Duree par defaut du premier secteur
        mNumberPickerHour.setMaxValue(12);
        mNumberPickerHour.setMinValue(0);
        mNumberPickerHour.setLongClickable(false);
        mNumberPickerHour.setClickable(false);
        // Thirteen two-digit labels, 00 to 12, one for each hour value from 0 to 12.
        String[] values = new String[13];
        for ( int i = 0; i < values.length; i++ )
        {
            values[ i ] = String.format( "%02d", i );
        }
        mNumberPickerHour.setDisplayedValues(values);
        mNumberPickerHour.setOnValueChangedListener( new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // At 12 hours the minutes are set to 0 before their maximum shrinks to 0, so the
                // longest duration is 720 minutes.
                if (newVal == 12) {
                    mNumberPickerMinute.setValue(0);
                    mNumberPickerMinute.setMaxValue(0);
                } else {
                    mNumberPickerMinute.setMaxValue(59);
                }
                mDuration = mNumberPickerHour.getValue() * 60 + mNumberPickerMinute.getValue();
                updateSendAndStopButton() ;
            }
        } );
        mNumberPickerMinute.setMaxValue(59);
        mNumberPickerMinute.setMinValue(0);
        mNumberPickerMinute.setLongClickable(false);
        mNumberPickerMinute.setClickable(false);
        // Sixty labels, 00 to 59, matching the 0 to 59 minute range.
        values = new String[ 60 ];
        for ( int i = 0; i < values.length; i++ )
        {
            values[ i ] = String.format( "%02d", i );
        }
        mNumberPickerMinute.setDisplayedValues(values);
        mNumberPickerMinute.setOnValueChangedListener( new NumberPicker.OnValueChangeListener()
        {
            @Override
            public void onValueChange( NumberPicker picker, int oldVal, int newVal )
            {
                mDuration = mNumberPickerHour.getValue() * 60 + mNumberPickerMinute.getValue();
                updateSendAndStopButton() ;
            }
        } );
        // A zero default is replaced by 2 minutes, so the pickers open on 00:02 rather than a
        // duration that would disable send.
        if ( mDuration == 0 )
        {
            mDuration = 2;
        }
        // The hour goes first because at 12 hours the minute maximum must be 0 before the minute
        // is set; 90 minutes gives hour 1, maximum 59, minute 30.
        mNumberPickerHour.setValue( mDuration / 60 );
        if ( mNumberPickerHour.getValue() == 12 )
        {
            mNumberPickerMinute.setMaxValue( 0 );
        }
        else
        {
            mNumberPickerMinute.setMaxValue( 59 );
        }
        mNumberPickerMinute.setValue( mDuration % 60 );

        mStatusHandler = new Handler();
        // The single poll task: removeCallbacks on it cancels a pending poll, and each run sends
        // one status request.
        mStatusRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                requestStatus();
            }
        };

        // Affiche l'animation de la goutte d'eau selon les caracteristiques courantes
        showState();

        if ( !mApp.getOrgProduct().mCD.isOnline() )
        {
            // Offline products open with both buttons disabled.
            enableButtons(false);
        }
    }

    public void updateSendAndStopButton()
    {
        // Online, send is enabled only for a non-zero duration and stop always; offline, both are
        // disabled.
        if(mApp.getOrgProduct().mCD.isOnline()){
            if ( mDuration != 0 )
            {
                enableView(mSendButton, true) ;
            }
            else
            {
                enableView(mSendButton, false) ;
            }
            enableView(mStopButton, true) ;
        }
        else{
            enableView(mSendButton, false) ;
            enableView(mStopButton, false) ;
        }
    }

    /**
     * @see android.app.Activity#onPause()
     *      Le Controller only Use Bluetooth requests.
     */
    @Override
    public void onPause()
    {
        // Cancelling the pending poll and clearing the flag means a later answer stops the link
        // rather than scheduling another poll.
        mStatusHandler.removeCallbacks(mStatusRunnable);
        mInForeground = false;
        super.onPause();
    }


    /**
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        // For Bluetooth Connection Mode
        if ( mApp.getOrgProduct().mCD.isOnline() )
        {
            // Only a resume after a pause (flag still false) refreshes, and only for an online
            // product.
            if ( !mInForeground )
            {
                refreshStatus();
            }
        }
        mInForeground = true;
    }


    /**
     * Envoie une requete d'etat et desactive les boutons
     */
    private void refreshStatus()
    {
        // Any pending poll is cancelled before one is posted now, and the count goes back to 0 so
        // the 5 s rate applies again.
        mStatusHandler.removeCallbacks( mStatusRunnable );
        mStatusLaps = 0;
        mStatusHandler.post( mStatusRunnable );

        mApp.mInfoManager.showProgress( this );
        enableButtons(false) ;
    }


    /**
     * Envoie une trame demande de status
     */
    private void requestStatus()
    {
        // The count goes up before sending, so the handler sees 1 for the first poll after a send
        // or refresh.
        mStatusLaps++;
        // The list holds only the status frames, so the handler's cmd comes from the status frame.
        mRequests.clear();
        mRequests.addAll(mApp.getBleManager().mFrameManager.statusRequest(mApp.getOrgProduct().mMD.getNbOut()));

        // Connected: the frames go out now; otherwise connect, and they are executed on the
        // connected message.
        if (mApp.getBleManager().isConnected())
        {
            mApp.getBleManager().execRequests(mRequests);
        }
        else
        {
            mApp.getBleManager().setHandler(mBleHandler);
            mApp.getBleManager().connect(mApp.getOrgProduct());
        }
    }


    /**
     * Affiche la goutte d'eau selon les caracteristiques courantes
     */
    private void showState()
    {
        // L'image reste invisible si le produit est hors ligne
        mStateImageView.setVisibility(View.INVISIBLE);

        // The tag holds the id of the drawable shown, so an unchanged state does not reload the
        // image or restart its animation.
        int tagImgOld = (int) mStateImageView.getTag();

        if( mApp.getOrgProduct().mCD.isOnline() )
        {
            int tagImgNew;
            // Four cases: a positive off state picks the off images and a positive running station
            // picks the image with water; e.g. off 0 with station 3 starts the animation.
            if ( mApp.getOrgProduct().mISD.getOffState() > 0 )
            {
                if ( mApp.getOrgProduct().mISD.getEncoursStation() > 0 )
                {
                    tagImgNew = R.drawable.irrigation_5_off;
                }
                else
                {
                    tagImgNew = R.drawable.irrigation_0_off;
                }
            }
            else
            {
                if ( mApp.getOrgProduct().mISD.getEncoursStation() > 0 )
                {
                    tagImgNew = R.drawable.irrigation_animation;
                }
                else
                {
                    tagImgNew = R.drawable.irrigation_0;
                }
            }

            if ( tagImgOld != tagImgNew )
            {
                mStateImageView.setTag( tagImgNew );
                mStateImageView.setImageResource( tagImgNew );
                if ( tagImgNew == R.drawable.irrigation_animation )
                {
                    ( (Animatable) ( mStateImageView.getDrawable() ) ).start();
                }
            }

            Drawable d = mStateImageView.getDrawable();
            // mutate() gives this view its own drawable state, so the green tint does not reach
            // other users of the same resource.
            d.mutate();
            d.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);
            mStateImageView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Methode de rappel du bouton stop. Stoppe l'arrosage.
     */
    public void onClickStop( View v )
    {
        // A count of 13 (over 12) sends the polling after a stop straight to the 30 s rate, with
        // the link stopped after each answer.
        mStatusLaps = 13 ;
        mStatusHandler.removeCallbacks( mStatusRunnable );

        mApp.mInfoManager.showProgress( this );
        enableButtons(false) ;

        // BLE
        mRequests.clear();
        // The stop frames go before the status frames, so the answer carries the status after
        // stopping and cmd is taken from the stop frame.
        mRequests.addAll(mApp.getBleManager().mFrameManager.manualStopRequest(mApp.getOrgProduct().mMD.getNbOut()));
        mRequests.addAll(mApp.getBleManager().mFrameManager.statusRequest(mApp.getOrgProduct().mMD.getNbOut()));

        if (mApp.getBleManager().isConnected())
        {
            mApp.getBleManager().execRequests(mRequests);
        }
        else
        {
            mApp.getBleManager().setHandler(mBleHandler);
            mApp.getBleManager().connect(mApp.getOrgProduct());
        }
    }


    /**
     * Methode de rappel du bouton d'envoi. Lance l'arrosage.
     */
    public void onClickTransmit(View v)
    {
        // A count of 0 restarts the 5 s polling after watering starts.
        mStatusLaps = 0 ;
        mStatusHandler.removeCallbacks(mStatusRunnable);

        mApp.mInfoManager.showProgress( this );
        enableButtons(false) ;

        // BLE
        mRequests.clear();
        // mDuration is passed in minutes, as read from the pickers.
        mRequests.addAll(mApp.getBleManager().mFrameManager.manualRunValveRequest(mDuration));
        mRequests.addAll(mApp.getBleManager().mFrameManager.statusRequest(mApp.getOrgProduct().mMD.getNbOut()));

        if ( mApp.getBleManager().isConnected() )
        {
            mApp.getBleManager().execRequests( mRequests );
        }
        else
        {
            mApp.getBleManager().setHandler( mBleHandler );
            mApp.getBleManager().connect( mApp.getOrgProduct() );
        }
    }

    @Override
    public void enableView( View v, boolean enable )
    {
        // Only the enabled state changes.
        v.setEnabled( enable );
    }

    /**
     * Active/Desactive les boutons
     *
     * @param enable true pour activer les boutons
     */
    private void enableButtons( boolean enable )
    {
        enableView( mSendButton, enable ) ;
        enableView( mStopButton, enable ) ;
    }

    @Override
    public void bleTimeoutStop()
    {
        // Cleanup after a BLE timeout: hides the progress, stops the link and plays the failure
        // sound; buttons and polling are left as they are.
        mApp.mInfoManager.hide();
        mApp.stopBleManager();
        mSoundPlayer.playSound(false);
    }
}
