/*
 * Shows a settings dialog whose Wi‑Fi, BLE and help switches write their preference into the App
 * object as soon as they are clicked. onCreate snapshots the stored BLE and Wi‑Fi preferences
 * before any click. When OK is pressed, onClickOk compares the stored preferences with that
 * snapshot and notifies the owner Handler only if either one changed. The warning view is shown
 * only while both connectivity switches are off. onClickVersion opens a second dialog listing the
 * app, library and firmware versions.
 */
package fr.welmevio.solemwf.dialogs;

import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import fr.welmevio.blelink.bl.LibraryInfo;
import fr.welmevio.solemwf.App;
import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.com.BLDFU;
import fr.welmevio.solemwf.com.WebConstants;
import fr.welmevio.wfblbases.WFBLUtils;

/**
 * Classe de gestion du dialog parametres
 */

public class ParmDialog extends AlertDialog implements View.OnClickListener {
    /**
     * Preference values captured in onCreate before any switch click; onClickOk compares the live
     * preferences against them to decide whether to notify the owner.
     */
    private boolean mBleAllowedOldValue, mWifiAllowedOldValue;

    /**
     * Message.what sent to the owner Handler when a connectivity preference changed; its Bundle
     * carries a boolean under PARM_DIALOG_RESULT_KEY.
     */
    public static final int PARM_DIALOG_ENDED = 0x50524D;
    public static final String PARM_DIALOG_RESULT_KEY = "parmdialog_result_askble";

    private TextView mVersionTextView, mAllowWifiTextView, mWarningTextView, mAllowBleTV;
    private Switch mAllowWifiCB, mAllowBleCB, mShowHelpCB;
    private App mApp;
    private boolean mHasBle;

    private AppCompatActivity mOwnerActivity;
    private Handler mOwnerHandler;

    /**
     * hasBle decides whether the BLE switch can be used at all; the owner Handler receives the end
     * message, and the activity's Application must be an App or the cast throws.
     */
    public ParmDialog(AppCompatActivity activity, Handler ownerHandler, boolean hasBle) {
        super(activity);
        mOwnerActivity = activity;
        mOwnerHandler = ownerHandler;
        mHasBle = hasBle;
        mApp = ((App) mOwnerActivity.getApplication());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(mOwnerActivity);
        final View view = inflater.inflate(R.layout.parm_dialog, null);

        setIcon(0);
        setTitle(R.string.reglages);
        setView(view);
        // The view and buttons are registered before super.onCreate, which is where AlertDialog
        // builds its layout from them.
        setButton(AlertDialog.BUTTON_POSITIVE, mOwnerActivity.getResources().getString(R.string.ok), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onClickOk();
            }
        });

        // Back and outside touches cannot close the dialog, so it ends only through OK and
        // onClickOk.
        setCancelable(false);

        mVersionTextView = (TextView)view.findViewById(R.id.versionTextView);
        try {
            PackageInfo pInfo = mOwnerActivity.getPackageManager().getPackageInfo(mOwnerActivity.getPackageName(), 0);
            mVersionTextView.setText("V " + pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e1) {
        }
        mAllowWifiTextView = (TextView)view.findViewById(R.id.allowWifiTextView);
        mAllowWifiCB = (Switch) view.findViewById(R.id.allowWifiCheckBox);
        mAllowWifiCB.setChecked(mApp.getWifiAllowedPreference());

        mAllowBleTV = (TextView)view.findViewById(R.id.allowBleTextView);
        mAllowBleTV.setTextColor(mHasBle ? Color.BLACK : Color.LTGRAY);
        mAllowBleCB = (Switch)view.findViewById(R.id.allowBleCheckBox);
        // Without BLE the switch shows unchecked whatever the stored preference is, and it is
        // disabled so it cannot be toggled. The snapshot below still reads the stored preference
        // rather than the switch state.
        mAllowBleCB.setChecked(mHasBle & mApp.getBleAllowedPreference());
        mAllowBleCB.setEnabled(mHasBle);

        // Taken after the switches are initialised but before any listener is attached, so it
        // reflects the preferences as they were when the dialog opened.
        mBleAllowedOldValue = mApp.getBleAllowedPreference();
        mWifiAllowedOldValue = mApp.getWifiAllowedPreference();
        mShowHelpCB = (Switch)view.findViewById(R.id.showHelpCheckBox);

        mWarningTextView = (TextView)view.findViewById(R.id.warningTextView);

        mAllowWifiCB.setOnClickListener(this);
        mAllowBleCB.setOnClickListener(this);
        mShowHelpCB.setOnClickListener(this);

        // For package names containing either of these substrings, both connectivity rows are
        // hidden and only version, help and warning remain.
        if (mApp.getPackageName().contains("krain.krain") || mApp.getPackageName().contains("welmevio.beewi")) {
            mAllowWifiTextView.setVisibility(View.GONE);
            mAllowWifiCB.setVisibility(View.GONE);
            mAllowBleTV.setVisibility(View.GONE);
            mAllowBleCB.setVisibility(View.GONE);
        }

        setTitle(R.string.reglages);
        // Looks up a title TextView inside the inflated layout and centres it only when one is
        // found.
        TextView tv = (TextView)view.findViewById(android.R.id.title);
        if (tv != null)
            tv.setGravity(Gravity.CENTER);

        // A long press on the warning replaces its text with the domain returned by
        // WebConstants.getDomain.
        mWarningTextView.setOnLongClickListener(mWarningLongListener);

        // Sets the initial warning visibility from the switch states. With no BLE and Wi‑Fi off,
        // the warning starts visible.
        setWarning();

        // getButton returns the positive button only after super.onCreate has built the dialog, so
        // the colour is applied afterwards.
        super.onCreate(savedInstanceState);
        Button pbutton = getButton(DialogInterface.BUTTON_POSITIVE);
        pbutton.setTextColor(ContextCompat.getColor(mOwnerActivity, R.color.welmevio_green));
    }

    /**
     * Each switch writes its new state straight into the App preferences, so a change persists
     * even though nothing is sent to the owner until OK.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.allowWifiCheckBox:
                mApp.setWifiAllowedPreference(mAllowWifiCB.isChecked());
                setWarning();
                break;
            case R.id.allowBleCheckBox:
                mApp.setBleAllowedPreference(mAllowBleCB.isChecked());
                setWarning();
                break;
            // A single help switch sets four preferences together: both overlay flags and both
            // deactivation-suggestion flags.
            case R.id.showHelpCheckBox:
                mApp.setOverlayPreferenceScan(mShowHelpCB.isChecked());
                mApp.setOverlayPreferenceTransmit(mShowHelpCB.isChecked());
                mApp.setSuggestDeactivationBLPreference(mShowHelpCB.isChecked());
                mApp.setSuggestDeactivationWFPreference(mShowHelpCB.isChecked());
                break;
        }
    }

    /**
     * Sends a message only when the BLE or Wi‑Fi preference differs from the snapshot, and
     * dismisses the dialog in every case.
     */
    private void onClickOk() {
        if ((mBleAllowedOldValue != mApp.getBleAllowedPreference()) || (mWifiAllowedOldValue != mApp.getWifiAllowedPreference())) {
            boolean shouldAsk = false;
            // shouldAsk is true only for an off-to-on change of BLE. For example, BLE false→true
            // gives true, while BLE unchanged with Wi‑Fi true→false still sends the message but
            // with false.
            if (!mBleAllowedOldValue && mApp.getBleAllowedPreference()) {
                shouldAsk = true;
            }

            Bundle prmBundle = new Bundle(1);
            prmBundle.putBoolean(PARM_DIALOG_RESULT_KEY, shouldAsk);

            // The message is bound to mOwnerHandler, so sendToTarget delivers it to that handler.
            Message parmMsg = Message.obtain(mOwnerHandler);
            parmMsg.what = PARM_DIALOG_ENDED;
            parmMsg.setData(prmBundle);
            parmMsg.sendToTarget();
        }
        dismiss();
    }

    /**
     * The warning is shown only when both the Wi‑Fi and BLE switches are unchecked. Any one
     * checked hides it.
     */
    private void setWarning() {
        if (!mAllowWifiCB.isChecked() && !mAllowBleCB.isChecked()) {
            mWarningTextView.setVisibility(View.VISIBLE);
        }
        else {
            mWarningTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Returning true consumes the long press, so no regular click is processed after it.
     */
    View.OnLongClickListener mWarningLongListener = new View.OnLongClickListener() {
        public boolean onLongClick(View v) {
            mWarningTextView.setText(WebConstants.getDomain(mApp));
            return true;
        }
    };

    /**
     * Builds and shows a version dialog. If the package lookup fails, the exception is swallowed
     * and no dialog appears.
     */
    public void onClickVersion(View arg) {
        try {
            PackageInfo pInfo = mOwnerActivity.getPackageManager().getPackageInfo(mOwnerActivity.getPackageName(), 0);

            AlertDialog.Builder builder = new AlertDialog.Builder(mOwnerActivity);
            builder.setTitle(R.string.app_name);
            builder.setView(getLayoutInflater().inflate(R.layout.versions_dialog, null));
            builder.setCancelable(false);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                }
            });

            // The TextViews looked up below exist only once show() has created the dialog's
            // content, so they are filled after it. Each firmware row combines a label from
            // WFBLUtils with the versions returned by BLDFU for the same manufacturer type code.
            AlertDialog dialog = builder.create();
            dialog.show();
            ((TextView)dialog.findViewById(R.id.appnameTextView)).setText(String.format("%s :", mOwnerActivity.getString(R.string.app_name)));
            ((TextView)dialog.findViewById(R.id.appnameVersionTextView)).setText(String.format("V %s (%s)", pInfo.versionName, String.valueOf(pInfo.versionCode)));
            ((TextView)dialog.findViewById(R.id.solemblelinkTextView)).setText(String.format("%s :", LibraryInfo.getName()));
            ((TextView)dialog.findViewById(R.id.solemblelinkVersionTextView)).setText(LibraryInfo.getversion());
            ((TextView)dialog.findViewById(R.id.solemhttplinkTextView)).setText(String.format("%s :", fr.welmevio.httplink.LibraryInfo.getName()));
            ((TextView)dialog.findViewById(R.id.solemhttplinkVersionTextView)).setText(fr.welmevio.httplink.LibraryInfo.getVersion());
            ((TextView)dialog.findViewById(R.id.solemxmllinkTextView)).setText(String.format("%s :", fr.welmevio.xmllink.LibraryInfo.getName()));
            ((TextView)dialog.findViewById(R.id.solemxmllinkVersionTextView)).setText(fr.welmevio.xmllink.LibraryInfo.getVersion());
            ((TextView)dialog.findViewById(R.id.solemwfblbasesTextView)).setText(String.format("%s :", fr.welmevio.wfblbases.LibraryInfo.getName()));
            ((TextView)dialog.findViewById(R.id.solemwfblbasesVersionTextView)).setText(fr.welmevio.wfblbases.LibraryInfo.getVersion());
            ((TextView)dialog.findViewById(R.id.solemwfblsharedTextView)).setText(String.format("%s :", fr.welmevio.wfblshared.LibraryInfo.getName()));
            ((TextView)dialog.findViewById(R.id.solemwfblsharedVersionTextView)).setText(fr.welmevio.wfblshared.LibraryInfo.getVersion());


            ((TextView)dialog.findViewById(R.id.fwblnrTextView)).setText(String.format("FW %s :", WFBLUtils.DonneLibelleManufacturerType(0x52)));
            ((TextView)dialog.findViewById(R.id.fwblnrVersionTextView)).setText(BLDFU.donneVersions(mOwnerActivity, 0x52, mApp.getPackageName()));

            ((TextView)dialog.findViewById(R.id.fwblisTextView)).setText(String.format("FW %s :", WFBLUtils.DonneLibelleManufacturerType(0x22)));
            ((TextView)dialog.findViewById(R.id.fwblisVersionTextView)).setText(BLDFU.donneVersions(mOwnerActivity, 0x22, mApp.getPackageName()));

            ((TextView)dialog.findViewById(R.id.fwblipTextView)).setText(String.format("FW %s :", WFBLUtils.DonneLibelleManufacturerType(0xE2)));
            ((TextView)dialog.findViewById(R.id.fwblipVersionTextView)).setText(BLDFU.donneVersions(mOwnerActivity, 0xE2, mApp.getPackageName()));

            ((TextView)dialog.findViewById(R.id.fwblolTextView)).setText(String.format("FW %s :", WFBLUtils.DonneLibelleManufacturerType(0x42)));
            ((TextView)dialog.findViewById(R.id.fwblolVersionTextView)).setText(BLDFU.donneVersions(mOwnerActivity, 0x42, mApp.getPackageName()));

            ((TextView)dialog.findViewById(R.id.fwwfTextView)).setText(String.format("FW %s :", "WF"));
            ((TextView)dialog.findViewById(R.id.fwwfVersionTextView)).setText(fr.welmevio.httplink.LibraryInfo.getFWversions(mOwnerActivity));

        } catch (PackageManager.NameNotFoundException e1) {
        }
    }
}
