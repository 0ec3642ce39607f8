/*
 * Runs a Bluetooth LE firmware update (DFU) for the app's current product and reports the outcome
 * to the calling activity through setResult. onCreate first secures the coarse-location permission
 * and, on API 23 and later, an enabled GPS provider, either directly or through the permission
 * callback and the location-settings screen; each of these paths that succeeds ends in startDfu,
 * while a denied permission or GPS left off finishes the activity. startDfu shows a progress
 * dialog, recreates the DFU file record and passes mDfuHandler to BLDFU; messages arriving on that
 * handler drive the dialog and set mResultCode. Completion, step failure and a 120-second silence
 * timeout all reach endDfu after a 2-second delay, which stops BLE and finishes.
 */
package fr.welmevio.solemwf.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;

import fr.welmevio.solemwf.DataManager;
import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.com.BLDFU;
import fr.welmevio.wfblshared.Product;

import java.io.InputStream;

public class BleDfuActivity extends BaseActivity {
    public static final int BLE_DFU_ACTIVITY = 4641;
    /**
     * Shifting by zero leaves RESULT_FIRST_USER (1), which differs from RESULT_OK (-1) and
     * RESULT_CANCELED (0), so callers can tell a BLE failure from success or a stall.
     */
    public static final int RESULT_DFU_BLE_ERROR = RESULT_FIRST_USER << 0;
    private static final int SELECT_FILE_REQ = 4444;
    private static final int GPS_REQ= 5555;
    /**
     * Last percentage reported by the handler; a finish message counts as success only if this
     * reached 100.
     */
    private int mProgress;
    /**
     * Starts at 0 (RESULT_CANCELED) in startDfu and becomes RESULT_DFU_BLE_ERROR or RESULT_OK once
     * the outcome is known; once final, mDfuHandler ignores further messages.
     */
    private int mResultCode;
    private BLDFU mBlDfu;
    private Handler mEndDfuHandler;
    private Product mProduct;
    private InputStream is;
    private ProgressDialog mProgressDialog;
    private Runnable mEndDfuRunnable;
    private Runnable mTimeoutRunnable;


    /**
     * Passed unchanged to BLDFU; stays null when the launching intent carries no extras.
     */
    private String customPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mProduct = mApp.getOrgProduct();
        mEndDfuHandler = new Handler();

        mEndDfuRunnable = new Runnable() {
            @Override
            public void run() {
                endDfu();
            }
        };

        mTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                timeout();
            }
        };

        if(this.getIntent()!= null && this.getIntent().getExtras()!=null)
            customPath = getIntent().getStringExtra("Path");


        // check android Locations permission
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog is shown only when the system reports it should be; its OK
            // button sends the same request, with code 123, that onRequestPermissionsResult
            // checks.
            if (shouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
                builder.setMessage(R.string.locationPermissionInfo)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(mThisActivity, new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION}, 123);
                            }
                        });
                builder.create().show();
            }
            else {
                ActivityCompat.requestPermissions(mThisActivity, new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION}, 123);
            }
        }


        // check if location is enabled
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // A null mLocationManager is treated as location being on, so the DFU starts.
            if (mLocationManager != null && !mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                AlertDialog.Builder adb = new AlertDialog.Builder(this);
                adb.setMessage(getResources().getString(R.string.locationPermissionInfo) + " " + getResources().getString(R.string.locationRequest));
                adb.setNegativeButton(R.string.non, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });
                adb.setPositiveButton(R.string.oui, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent enableLocationIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        // The answer comes back in onActivityResult under GPS_REQ, which checks
                        // the provider again.
                        mThisActivity.startActivityForResult(enableLocationIntent, GPS_REQ);
                    }
                });
                AlertDialog alert = adb.show();
                // Non-cancelable so Back or an outside tap cannot leave the activity waiting with
                // no DFU and no finish; the user must choose yes or no.
                alert.setCancelable(false);

                // Styling alert dialog buttons
                Button nbutton = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
                // The buttons are read after show() because AlertDialog creates them only when it
                // is shown.
                nbutton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
                Button pbutton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                pbutton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
            }
            else {
                this.startDfu();
            }
        }
        else {
            this.startDfu();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {

            // On return from the location settings, the activity finishes if the GPS provider is
            // still off; otherwise, or below API 23, the DFU starts.
            case GPS_REQ : {
                // Make sure the Location tracking is enabled
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (mLocationManager != null && !mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        finish();
                    }
                    else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (mLocationManager != null && !mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                            AlertDialog.Builder adb = new AlertDialog.Builder(this);
                            adb.setMessage(getResources().getString(R.string.locationPermissionInfo) + " " + getResources().getString(R.string.locationRequest));
                            adb.setNegativeButton(R.string.non, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    finish();
                                }
                            });
                            adb.setPositiveButton(R.string.oui, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Intent enableLocationIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    mThisActivity.startActivityForResult(enableLocationIntent, GPS_REQ);
                                }
                            });
                            AlertDialog alert = adb.show();
                            alert.setCancelable(false);

                            // Styling alert dialog buttons
                            Button nbutton = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
                            nbutton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
                            Button pbutton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                            pbutton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
                        }
                        else {
                            this.startDfu();
                        }
                    }
                }
                else {
                    this.startDfu();
                }

                break;
            }

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 123 : {
                // An empty grantResults array, as on a cancelled request, is handled like a denial
                // and finishes the activity.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Make sure the Location tracking is enabled
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (mLocationManager != null && !mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                            AlertDialog.Builder adb = new AlertDialog.Builder(this);
                            adb.setMessage(getResources().getString(R.string.locationPermissionInfo) + " " + getResources().getString(R.string.locationRequest));
                            adb.setNegativeButton(R.string.non, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    finish();
                                }
                            });
                            adb.setPositiveButton(R.string.oui, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Intent enableLocationIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    mThisActivity.startActivityForResult(enableLocationIntent, GPS_REQ);
                                }
                            });

                            AlertDialog alert = adb.show();
                            alert.setCancelable(false);

                            // Styling alert dialog buttons
                            Button nbutton = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
                            nbutton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
                            Button pbutton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                            pbutton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
                        }
                        else {
                            this.startDfu();
                        }
                    }
                    else {
                        this.startDfu();
                    }
                } else {
                    this.finish();
                }
                break;
            }
        }
    }

    /**
     * Handler for BLE callback
     */
    @SuppressWarnings("HandlerLeak")
    protected Handler mDfuHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int etapeResult;

            // Once the result is final, late messages must not change the code or post a second
            // endDfu.
            if ((mResultCode == RESULT_DFU_BLE_ERROR) || (mResultCode == RESULT_OK)) {
                return;
            }

            Bundle data = msg.getData();

            etapeResult = data.getInt("fr.welmevio.ctrtblesolemwf.BLDFU.NOTIFICATION_ETAPE_RESULTAT");

            // Cancelling the timeout here and re-posting it at the end makes the 120 s count from
            // the last message rather than from the start.
            mEndDfuHandler.removeCallbacks(mTimeoutRunnable);

            // 1 means the step succeeded
            if (etapeResult != 1) {
                // On a failed step the handler returns before re-arming the timeout, so only the 2
                // s endDfu remains pending and it returns RESULT_DFU_BLE_ERROR.
                mResultCode = RESULT_DFU_BLE_ERROR;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateProgressTitle(getString(R.string.majechouee));
                    }
                });
                // The 2 s delay leaves the failure title visible before the activity finishes.
                mEndDfuHandler.postDelayed(mEndDfuRunnable, 2000);
                return;
            }

            switch(msg.what) {
                // DFU started
                case 5:
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateProgressOnDfuStart();
                        }
                    });

                    break;

                // back to connecting
                case 10:
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateProgressOnDfuAdvI();
                        }
                    });
                    break;

                // transfer complete
                case 8:
                    // Setting 100 here lets the later finish message (11) count as success even
                    // when the last percentage report was below 100.
                    mProgress = 100;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateProgressOnDfuProgression(mProgress);
                        }
                    });
                    break;

                // progress percentage
                case 9:
                    // The step parameter carries the percentage, e.g. 42 moves the bar to 42 of
                    // the dialog's max of 100.
                    final int percentage = data.getInt("fr.welmevio.ctrtblesolemwf.BLDFU.NOTIFICATION_ETAPE_PARAMETRE");
                    mProgress = percentage;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateProgressOnDfuProgression(mProgress);
                        }
                    });
                    break;

                // DFU finished
                case 11:
                    // If progress never reached 100, mResultCode stays 0, the dialog shows the
                    // failure message and endDfu returns RESULT_CANCELED.
                    if (mProgress == 100)
                        mResultCode = RESULT_OK;
                    runOnUiThread(new Runnable() {
                        @Override 
                        public void run() {
                            updateProgressOnDfuEnd();
                        }
                    });
                    mEndDfuHandler.postDelayed(mEndDfuRunnable, 2000);
                    break;

                default:
                    break;
            }

            // Re-armed for every message except a successful finish; when the finish was not a
            // success, the timeout is still pending, but endDfu removes it when it runs 2 s later.
            if (mResultCode != RESULT_OK)
                mEndDfuHandler.postDelayed(mTimeoutRunnable, 120000);

        }
    };


    /**
     * Starts indeterminate with the connecting message until message 5 switches to a 0–100 bar;
     * the dialog cannot be cancelled, so only endDfu closes the screen.
     */
    private void setWidgets() {
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        updateProgressTitle(mProduct.mGD.getName());
        mProgressDialog.setMax(100);
        mProgressDialog.setProgressNumberFormat(null);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setMessage(getString(R.string.connecting));
        mProgressDialog.show();
    }

    private void updateProgressTitle(String msg) {
        mProgressDialog.setTitle(msg);
    }

    /**
     * Tranform 12-character address (like "2f28542a2b88") in the following format: 2f:28:54:2a:2b:88
     */
    private String macAdrWithSeparator(String macAdr, char sep) {
        // Copies every character but the last and adds sep after each second one, then appends the
        // last, so no separator trails. For "2f28542a2b88", i runs 0..10, giving
        // "2f:28:54:2a:2b:8", and the final '8' makes "2f:28:54:2a:2b:88". Odd lengths give an
        // uneven last group ("abc" becomes "ab:c"), empty input returns "", and a null input
        // throws on length().
        int i;
        String macAdrResult = "";

        if (macAdr.length() == 0)
            return macAdrResult;
        for (i=0; i<(macAdr.length()-1); i++) {
            macAdrResult += macAdr.charAt(i);
            if ((i+1)%2 == 0) {
                macAdrResult += sep;
            }
        }
        macAdrResult += macAdr.charAt(macAdr.length()-1);
        return macAdrResult;
    }

    private void endDfu() {
        // Both runnables are removed so that a pending timeout or a second endDfu cannot call
        // setResult or finish again.
        mBlDfu = null;
        mApp.stopBleManager();
        mEndDfuHandler.removeCallbacks(mTimeoutRunnable);
        mEndDfuHandler.removeCallbacks(mEndDfuRunnable);
        if (mResultCode == RESULT_OK) {
            // The DFU file record is dropped only on success; otherwise the one created by
            // startDfu stays in place.
            DataManager.dropDfuFile(mProduct.mMD.getType(), mProduct.mMD.getAddress());
        }

        setResult(mResultCode);
        finish();
    }


    private void startDfu() {

        setWidgets();

        // Any earlier record for this type and address is dropped first, so exactly one fresh
        // record exists when the transfer begins.
        boolean dfuFileExist = DataManager.isDfuFileExist(mProduct.mMD.getType(), mProduct.mMD.getAddress());
        if (dfuFileExist) {
            DataManager.dropDfuFile(mProduct.mMD.getType(), mProduct.mMD.getAddress());
        }
        DataManager.createDfuFile(mProduct.mMD.getType(), mProduct.mMD.getAddress());

        try {


            mProgress = 0;
            mBlDfu = null;
            // Each attempt starts as RESULT_CANCELED with progress 0, so leftovers from a previous
            // run cannot gate the handler.
            mResultCode = 0;
            String macAdr;
            // Addresses already containing ':' are kept as they are; bare hex strings get a
            // separator after every two characters.
            if (mProduct.mMD.getAddress().contains(":")) {
                macAdr = mProduct.mMD.getAddress();
            } else
            {
                macAdr = macAdrWithSeparator(mProduct.mMD.getAddress(), ':');
            }

            // The normalized address is written back into the shared product before BLDFU receives
            // it.
            mProduct.mMD.setAddress(macAdr);
            mBlDfu = new BLDFU(mApp, this, mProduct, mDfuHandler, customPath);


        } catch (Exception e) {}
        // Armed after the try block, so whether BLDFU is built or throws, the activity still ends
        // through timeout() if no message arrives within 120 s.
        mEndDfuHandler.postDelayed(mTimeoutRunnable, 120000);
    }


    public void onSelectFileClicked(View view) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("application/octet-stream");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // The picker is started only if some app can handle the intent, because
        // startActivityForResult throws ActivityNotFoundException when none can.
        if (intent.resolveActivity(this.getPackageManager()) != null) {
            startActivityForResult(intent, SELECT_FILE_REQ);
        }
    }

    /**
     * mResultCode is left unchanged, so after a stall the caller normally receives 0
     * (RESULT_CANCELED); the 2 s delay keeps the failure title visible.
     */
    private void timeout() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateProgressTitle(getString(R.string.echectransmit));
            }
        });
        mEndDfuHandler.postDelayed(mEndDfuRunnable, 2000);
    }

    /**
     * Switches the bar from indeterminate to determinate at 0, ready for percentage messages.
     */
    private void updateProgressOnDfuStart() {
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setProgress(0);
        mProgressDialog.setMessage(getString(R.string.majencours));
    }

    private void updateProgressOnDfuProgression(int progress) {
        mProgressDialog.setProgress(progress);
    }

    /**
     * Used when BLDFU reports it is connecting again; the bar returns to indeterminate until the
     * next start message.
     */
    private void updateProgressOnDfuAdvI() {
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setMessage(getString(R.string.connecting));
    }

    /**
     * Relies on the finish-message case setting mResultCode before this runnable is posted.
     */
    private void updateProgressOnDfuEnd() {
        if (mResultCode == RESULT_OK) {
            mProgressDialog.setMessage(getString(R.string.majterminee));
        } else {
            mProgressDialog.setMessage(getString(R.string.majechouee));
        }
    }

}
