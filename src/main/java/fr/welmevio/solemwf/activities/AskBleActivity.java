/*
 * Shows a yes/no dialog asking the user to turn Bluetooth on, then finishes with a result code
 * telling the caller whether Bluetooth ended up on. The dialog is posted from onCreate, and a
 * receiver for adapter state broadcasts is registered only between onResume and onPause. The
 * receiver and the dialog's positive button both write mResultCode and then call endActivity,
 * which hands that code to setResult before finishing. Choosing yes when Bluetooth is off only
 * asks the adapter to enable itself; the activity closes when the STATE_ON broadcast arrives.
 */
package fr.welmevio.solemwf.activities;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.Button;

import fr.welmevio.solemwf.R;

public class AskBleActivity extends AppCompatActivity {

    /* --------------------------------------------------------------------------------------------------------------- */
    /* Static-fields */
    /* --------------------------------------------------------------------------------------------------------------- */
    public final static int ASKBLE_ACTIVITY = 4141;

    /* --------------------------------------------------------------------------------------------------------------- */
    /* Fields */
    /* --------------------------------------------------------------------------------------------------------------- */
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Result handed back by endActivity; it starts as RESULT_CANCELED and is set to RESULT_OK only
     * when the adapter is seen as enabled.
     */
    private int mResultCode;

    /* --------------------------------------------------------------------------------------------------------------- */
    /* Overrides */
    /* --------------------------------------------------------------------------------------------------------------- */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.askble_activity);

        BluetoothManager btm = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (btm != null) {
            mBluetoothAdapter = btm.getAdapter();
        }
        // Default, so the "no" button, which never touches this field, finishes as cancelled
        // unless a state broadcast has already changed it.
        mResultCode = RESULT_CANCELED;

        // Posting defers the dialog to a later message on the main thread, so it is built only
        // after onCreate has returned.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                askBle();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Register for broadcasts on BluetoothAdapter state change
        IntentFilter iFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Registration here must stay paired with the unregisterReceiver in onPause, or Android
        // reports a leaked or unregistered receiver.
        registerReceiver(mBtaReceiver, iFilter);
    }

    @Override
    protected void onPause() {
        unregisterReceiver(mBtaReceiver);

        super.onPause();
    }

    /**
     * Only STATE_OFF and STATE_ON end the activity; transitional states such as STATE_TURNING_ON,
     * and the ERROR default for a missing extra, fall through the switch unhandled.
     */
    private final BroadcastReceiver mBtaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        // Bluetooth has been turned off;
                        mResultCode = RESULT_CANCELED;
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                endActivity();
                            }
                        });
                        break;

                    case BluetoothAdapter.STATE_ON:
                        // Bluetooth is turned on
                        mResultCode = RESULT_OK;
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                endActivity();
                            }
                        });
                        break;
                }
            }
        }
    };

    /* --------------------------------------------------------------------------------------------------------------- */
    /* Private methods *************************************************************************************************/
    /* --------------------------------------------------------------------------------------------------------------- */
    private void askBle() {
        // The layout set in onCreate stays behind this dialog, which carries all of the user's
        // choices.
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setMessage(R.string.activerble);
        adb.setNegativeButton(R.string.non, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        endActivity();
                    }
                });
            }
        });
        adb.setPositiveButton(R.string.oui, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // If Bluetooth is already on, the activity finishes at once with RESULT_OK;
                // otherwise enable() only starts the switch, and the STATE_ON broadcast to
                // mBtaReceiver finishes the activity later.
                if (mBluetoothAdapter.isEnabled()) {
                    mResultCode = RESULT_OK;
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            endActivity();
                        }
                    });
                } else {
                    mBluetoothAdapter.enable();
                }
            }
        });
        AlertDialog alert = adb.show();
        // With cancelling turned off, back presses and outside touches cannot close the dialog, so
        // one of the two buttons must end the activity.
        alert.setCancelable(false);
        Button nbutton = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
        // getButton is called after show() because AlertDialog creates its buttons only when it is
        // shown.
        nbutton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
        Button pbutton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
        pbutton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
    }

    /**
     * Every path out of this activity goes through here, so the caller always gets the current
     * mResultCode.
     */
    private void endActivity() {
        setResult(mResultCode);
        finish();
    }

}
