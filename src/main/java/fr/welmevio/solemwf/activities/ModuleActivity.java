/*
 * Runs the module detail screen for an irrigation product, keeping two Product instances from
 * mApp: the original, which mirrors what the module reported, and the copy, which holds the user's
 * edits. Requests go out through empty hook methods such as requestRead, requestStatus,
 * nameRequest and configRequest, and each answer Bundle comes back to manageAnswer, where the
 * current mPhase picks how it is applied. For types that WFBLUtils.isBattery rejects, status is
 * polled by posting mStatusDetectRunnable on mStatusDetectHandler every STATUS_DELAY ms.
 * Differences between original and copy drive the send button and sync text, and onClickTransmit
 * writes the copy back to the module.
 */
package fr.welmevio.solemwf.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import fr.welmevio.solemwf.DataManager;
import fr.welmevio.solemwf.Log;
import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.Utilitaires;
import fr.welmevio.solemwf.com.WebConstants;
import fr.welmevio.solemwf.custom_views.NonScrollableListView;
import fr.welmevio.solemwf.dialogs.NameDialog;
import fr.welmevio.wfblbases.CtesWFBL;
import fr.welmevio.wfblbases.IrrigationProgram;
import fr.welmevio.wfblbases.IrrigationStation;
import fr.welmevio.wfblbases.WFBLUtils;
import fr.welmevio.wfblshared.Product;

import java.util.ArrayList;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base screen whose request methods are empty hooks; the answer handling, list menus and resume
 * logic here are shared by the screens that extend it, and several branches test the runtime class
 * against ModuleHttpActivity or ModuleTcpActivity.
 */
public class ModuleActivity extends WFBLActivity {

    /**
     * Records which sub-screen was opened last, so onResume knows what to resync on return;
     * LAUNCHED_NONE means no sub-screen is pending and sends onResume down the first-read or plain
     * refresh path.
     */
    private static final int LAUNCHED_NONE = 0;
    private static final int LAUNCHED_INFO = 1;
    private static final int LAUNCHED_MANUAL = 2;
    private static final int LAUNCHED_PROGRAM = 3;
    private static final int LAUNCHED_VALVES = 4;
    private static final int LAUNCHED_ON_OFF = 5;
    private static final int LAUNCHED_ADVANCED = 6;

    /**
     * Delay in milliseconds passed to postDelayed between two status polls, so 30000 gives one
     * poll every 30 seconds.
     */
    static final int STATUS_DELAY = 30000;

    /**
     * Both adapters are built on the original product, not the copy, so their rows follow its type
     * and mProgrammationType.
     */
    protected Section1Adapter mSection1Adapter;
    protected Section2Adapter mSection2Adapter;
    protected NonScrollableListView mSection1List;
    protected NonScrollableListView mSection2List;
    protected SwipeRefreshLayout swipeLayout;
    protected FloatingActionButton mSendButton;

    private ImageView mBatteryImageView;
    private ImageView mRssiImageView;
    private ImageView mAlertImageView;

    /**
     * Reset to 0 each time status polling restarts, in onResume and statusRefresh.
     */
    protected int mStatusLaps;
    private int mLaunched;

    /**
     * Selects the branch of manageAnswer that handles the next answer; 0 means no answer is
     * expected, and the error path of manageAnswer sets it back to 0.
     */
    protected int mPhase = 0;

    protected String mNewNameBL;

    /**
     * Makes the connection-lost sound and message play once per activity instance; it is cleared
     * in onCreate and only set afterwards.
     */
    protected boolean mWarningTold;
    private boolean mBatteryAlert;
    /**
     * Set to true before a status request triggered by the user or by a completed read, as opposed
     * to one fired by the polling runnable.
     */
    protected boolean mImmediateStatus;
    /**
     * Shared by the "pile" alarm dialog and the empty-battery dialog in manageStatusAnswer, so
     * once either has shown, neither shows again for this activity instance.
     */
    protected boolean mBatteryReported;

    /**
     * Result code returned for request code 4041 that makes onActivityResult leave for
     * MistingNrActivity.
     */
    static final int RESULT_BAD_MODE = 2;

    public static final int MODULE_ACTIVITY = 4342;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.e("OnCreate", "ModuleNG");

        // super.onCreate must run before setContentView, and the flags below are reset before any
        // answer can reach manageAnswer or manageStatusAnswer.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.module_activity);

        mBatteryAlert = false;
        mImmediateStatus = false;

        mWarningTold = false;
        // With isFirstStatus true, the first status answer reconciles the copy with the original
        // in manageStatusAnswer instead of only refreshing status.
        isFirstStatus = true;

        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("");

        // The toolbar arrow goes through onBackPressed, so leaving by the arrow and by the back
        // key follow the same path into onPause.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mSendButton = (FloatingActionButton) findViewById(R.id.sendButton);
        // Hidden until updateSendButton finds a difference between original and copy;
        // updateSendButton later uses INVISIBLE rather than GONE.
        mSendButton.setVisibility(View.GONE);
        mLaunched = LAUNCHED_NONE;

        mBatteryReported = false;

        // The banner is decoded at the full screen width and a third of its height, e.g. a 1080 x
        // 1920 display gives a 1080 x 640 request, which keeps the bitmap no larger than the
        // screen needs.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y / 3;

        ImageView banner = (ImageView) findViewById(R.id.banner);
        banner.setImageBitmap(Utilitaires.decodeSampledBitmapFromResource(getResources(), R.drawable.banner, width, height));

        mAlertImageView = (ImageView) findViewById(R.id.alertImageView);

        mSection1List = (NonScrollableListView) findViewById(R.id.section1);
        mSection1Adapter = new Section1Adapter(this, R.layout.custom_listitem, mApp.getOrgProduct());
        mSection1List.setAdapter(mSection1Adapter);
        // Row positions here must match the ones that Section1Adapter.getView draws and
        // handleSection1ListClick opens.
        mSection1List.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                handleSection1ListClick(position);
            }
        });

        mSection2List = (NonScrollableListView) findViewById(R.id.section2);
        mSection2Adapter = new Section2Adapter(this, R.layout.custom_listitem, mApp.getOrgProduct());
        mSection2List.setAdapter(mSection2Adapter);

        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        // A swipe reuses onClickRefresh, which stops the spinner itself right after sending the
        // status request.
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                onClickRefresh(null);
            }
        });
        swipeLayout.setColorSchemeResources(R.color.welmevio_green, R.color.welmevio_green_dark);

        // initGUID assigns mEnteteTextView, which is written a few lines below, so it has to run
        // first.
        initGUID();

        // The class test is an exact equality, so only a ModuleHttpActivity instance counts as
        // HTTP here; for any other class section 2 is hidden.
        InternetButtonVisibility(this.getClass().equals(ModuleHttpActivity.class), mApp.getOrgProduct());

        mBatteryImageView = (ImageView) findViewById(R.id.batteryImageView);
        mRssiImageView = (ImageView) findViewById(R.id.rssiImageView);
        mStateTextView = (TextView) findViewById(R.id.stateTextView);

        mEnteteTextView.setText(mApp.getCpyProduct().mGD.getName());

        // Called last, once all views and adapters exist.
        initRunnableStatusDetect();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_info, menu);
        // mutate() gives this menu icon its own drawable state, so the colour filter does not tint
        // other users of the same drawable resource.
        Drawable d = menu.findItem(R.id.info).getIcon();
        d.mutate();
        d.setColorFilter(ContextCompat.getColor(mThisActivity,R.color.toolbar_items_color), PorterDuff.Mode.SRC_ATOP);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bRlt;

        switch (item.getItemId()) {
            case R.id.info:
                onClickInfo(null);
                bRlt = true;
                break;
            default:
                bRlt = super.onOptionsItemSelected(item);
                break;
        }
        return bRlt;
    }

    @Override
    public void InternetButtonVisibility(boolean isHTTP, Product product){
        if (!isHTTP) {
            mSection2List.setVisibility(View.GONE);
        } else if (product.mMD.getType() == 242 ||
                product.mMD.getType() == 250) {
            mSection2List.setVisibility(View.GONE);
        } else if (!product.mCD.isByNet() && product.mCD.isByWebSrv()) {
            mSection2List.setVisibility(View.GONE);
        }

        if(product.mCD.getAddress().equals(CtesWFBL.ADDRESSE_INSTALLATION)) {
            mSection2List.setVisibility(View.GONE);
        }
    }

    @Override
    protected void initGUID() {
        Drawable d = null;

        mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(mApp.getCpyProduct().mGD.getName());

        switch (mApp.getOrgProduct().mMD.getType()) {
            case 18:
                d = ContextCompat.getDrawable(this, R.drawable.wf_is_photo);
                break;
            case 34:
                d = ContextCompat.getDrawable(this, R.drawable.bl_is_photo);
                break;
            case 82:
                d = ContextCompat.getDrawable(this, R.drawable.bl_nr_photo);
                break;
            case 226:
                // For type 226 the client code picks between two photos; any code other than
                // "0008" gets the default one.
                if (mApp.getOrgProduct().mMD.getClientCode().equals("0008")) {
                    d = ContextCompat.getDrawable(this, R.drawable.bl_ip_2_photo);
                } else {
                    d = ContextCompat.getDrawable(this, R.drawable.bl_ip_photo);
                }
                break;
            case 242:
            case 250:
                d = ContextCompat.getDrawable(this, R.drawable.wf_ip_photo);
                break;
            default:
                break;
        }

        ImageView image = (ImageView) findViewById(R.id.productImageView);
        image.setImageDrawable(d);
    }

    @Override
    protected void initialChoice(boolean keepLast) {

        if (!mApp.getOrgProduct().mCD.isOnline()) {
            initUiAfterRead();
            updateSendButton();
            updateState();
        } else {
            showBusy(true);

            if (Product.isBluetooth(mApp.getOrgProduct().mMD.getType())) {
                requestRead();
            } else {
                if (mApp.getOrgProduct().mMD.getMajorVSoft() >= 4) {
                    requestInfo();
                } else {
                    if (mApp.getOrgProduct().mMD.getType() == 250 ||
                            mApp.getOrgProduct().mMD.getType() == 242) {
                        requestInfo();
                    } else {
                        requestRead();
                    }
                }
            }
        }
    }

    @Override
    protected void onPause() {

        // Polling is stopped first so that no status request fires while the screen is paused or
        // being finished.
        mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);

        // Only when the activity is finishing: unsent program or name edits in the copy are saved
        // as the current product so they survive, and otherwise the stored current entry for this
        // serial number is dropped.
        if (mThisActivity.isFinishing()) {
            if (mApp.getOrgProduct().mID.isProgramDifferent(mApp.getCpyProduct().mID) ||
                    !mApp.getOrgProduct().mGD.getName().equals(mApp.getCpyProduct().mGD.getName())) {
                DataManager.saveCurrent(mApp.getCpyProduct());
            } else {
                DataManager.dropCurrent(mApp.getOrgProduct().mMD.getSN());
            }
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        // Two paths: coming back from a sub-screen (mLaunched set) resyncs the copy and restarts
        // polling; otherwise the screen either refreshes status after a completed read or starts
        // the initial read.
        Log.e("OnResume", "ModuleNG");

        super.onResume();

        mEnteteTextView.setText(mApp.getCpyProduct().mGD.getName());

        if (mLaunched != LAUNCHED_NONE) {
            boolean bImmediat = false;

            if (mApp.pushHasBeenReceived) {
                checkModuleUpdateReceived();
            }

            switch (mLaunched) {
                case LAUNCHED_INFO:
                    // The info screen may have renamed the module, so the header is refreshed from
                    // the copy.
                    mEnteteTextView.setText(mApp.getCpyProduct().mGD.getName());
                    break;
                // Manual and On/Off screens change live state on the module, so the original's
                // status and mISD fields are copied into the copy.
                case LAUNCHED_MANUAL:
                case LAUNCHED_ON_OFF:
                    mApp.getOrgProduct().copyStatusTo(mApp.getCpyProduct());
                    mApp.getOrgProduct().mISD.copyFieldsTo(mApp.getCpyProduct().mISD);
                    break;
                default:
                    break;
            }

            updateState();
            updateSendButton();

            // Cleared before the comparisons below so the next onResume without a sub-screen takes
            // the other path.
            mLaunched = LAUNCHED_NONE;

            // The copy is compared with the last product when one exists, otherwise with the
            // original: a name or station-name change triggers updateIJCModule, and a programming
            // change triggers updateIJCPrograms.
            if (mApp.getLastProduct() != null) {
                if (!mApp.getCpyProduct().mGD.getName().equals(mApp.getLastProduct().mGD.getName()) ||
                        mApp.getCpyProduct().mID.areStationsNameDifferent(mApp.getLastProduct().mID)) {
                    updateIJCModule(mApp.getCpyProduct());
                }

                if (mApp.getCpyProduct().mID.isProgrammingDifferent(mApp.getLastProduct().mID)) {
                    updateIJCPrograms(mApp.getCpyProduct());
                }
            } else {
                if (!mApp.getCpyProduct().mGD.getName().equals(mApp.getOrgProduct().mGD.getName()) ||
                        mApp.getCpyProduct().mID.areStationsNameDifferent(mApp.getOrgProduct().mID)) {
                    updateIJCModule(mApp.getCpyProduct());
                }

                if (mApp.getCpyProduct().mID.isProgrammingDifferent(mApp.getOrgProduct().mID)) {
                    updateIJCPrograms(mApp.getCpyProduct());
                }
            }

            mSection1Adapter.notifyDataSetChanged();
            mSection2Adapter.notifyDataSetChanged();

            // Polling restarts only for types that WFBLUtils.isBattery rejects, with the count
            // reset; battery modules are not polled from here.
            if (!WFBLUtils.isBattery(mApp.getOrgProduct().mMD.getType())) {
                mStatusLaps = 0;

                if (bImmediat) {
                    mStatusDetectHandler.postDelayed(mStatusDetectRunnable, 500);
                } else {
                    mStatusDetectHandler.postDelayed(mStatusDetectRunnable, STATUS_DELAY);
                }
            }
        } else {
            // hasBeenRead is set by the phase-1 answer in manageAnswer, so after a full read a
            // resume only asks for fresh status.
            if (hasBeenRead) {
                if (mApp.pushHasBeenReceived) {
                    checkModuleUpdateReceived();
                }

                mStatusLaps = 0;
                onClickRefresh(null);
            } else {
                // With no last product the stored current entry for this serial number is dropped
                // before reading, so the read starts from the module's data alone.
                if (mApp.getLastProduct() != null) {
                    initialChoice(true);
                } else {
                    DataManager.dropCurrent(mApp.getOrgProduct().mMD.getSN());
                    initialChoice(false);
                }

                // The update message is shown only for the HTTP and TCP screens, on the first read
                // path.
                if (this.getClass().equals(ModuleHttpActivity.class) ||
                        this.getClass().equals(ModuleTcpActivity.class)) {
                    showMsgUpdate(mApp.getOrgProduct());
                }
            }
        }
    }

    /**
     * The button shows when the copy's programs or name differ from the original's, and is enabled
     * only while the original is online. With no difference it becomes INVISIBLE, which keeps its
     * place in the layout.
     */
    protected void updateSendButton() {
        int visibity = View.INVISIBLE;

        if (mApp.getOrgProduct().mID.isProgramDifferent(mApp.getCpyProduct().mID)) {
            visibity = View.VISIBLE;
        } else if (mApp.getOrgProduct().mGD.isNameDifferent(mApp.getCpyProduct().mGD.getName())) {
            visibity = View.VISIBLE;
        }

        mSendButton.setVisibility(visibity);

        if (visibity == View.VISIBLE) {
            if (mApp.getOrgProduct().mCD.isOnline()) {
                enableView(mSendButton, true);
            } else {
                enableView(mSendButton, false);
            }
        }

    }

    @Override
    public void enableView(final View v, boolean enable) {

        v.setEnabled(enable);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {

        super.onActivityResult(requestCode, resultCode, resultIntent);

        switch (requestCode) {
            case 4041:
                if (resultCode == 1) {
                    launchBleDfuActivity(mApp.getOrgProduct());
                } else if (resultCode == RESULT_BAD_MODE) {
                    mApp.stopBleManager();

                    Intent intent = new Intent(mThisActivity, MistingNrActivity.class);
                    startActivity(intent);
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    finish();
                }
                break;
            case 4641:
                if (resultCode == -1) {
                    mLaunched = LAUNCHED_NONE;
                    mApp.setLastProduct(null);
                    isFirstStatus = true;
                    hasBeenRead = false;
                } else {
                    mSoundPlayer.playSound(false);
                    mApp.getOrgProduct().mCD.setOffLine();
                    updateState();
                    updateSendButton();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Empty here; manageStatusAnswer calls it when a type-82 status reports misting mode.
     */
    protected void showModeDialog() {
    }

    /**
     * Refreshes the RSSI and battery icons only when those views were found, and the alert icon in
     * every case. The state text shows the sync message, or the new-programming message when
     * programs or name differ, and a fresh updateStatusStringRunnable is posted 3000 ms later
     * after any pending one is removed, so only one timer is ever queued.
     */
    protected void updateState() {
        if (mRssiImageView != null) {
            updateRssiImage(mApp.getOrgProduct(), mRssiImageView);
        }

        if (mBatteryImageView != null) {
            updateBatteryImage(mApp.getOrgProduct(), mBatteryImageView);
        }

        updateValveSensorTimeAlert(mApp.getOrgProduct(), mAlertImageView);

        String IJCSynchro = getString(R.string.synchroOK);

        if (mApp.getOrgProduct().mID.isProgramDifferent(mApp.getCpyProduct().mID)) {
            IJCSynchro = getString(R.string.newProgrammingToSend);
        } else if (mApp.getOrgProduct().mGD.isNameDifferent(mApp.getCpyProduct().mGD.getName())) {
            IJCSynchro = getString(R.string.newProgrammingToSend);
        }

        updateStatusStringHandler.removeCallbacks(updateStatusStringRunnable);
        mStateTextView.setText(IJCSynchro);
        updateStatusStringHandler.postDelayed(updateStatusStringRunnable, 3000);

        mSection1Adapter.notifyDataSetChanged();
        mSection2Adapter.notifyDataSetChanged();
    }

    /**
     * Shows or hides the progress indicator through mApp.mInfoManager.
     */
    protected void showBusy(boolean busy) {

        if (busy) {
            mApp.mInfoManager.showProgress(mThisActivity);
        } else {
            mApp.mInfoManager.hide();
        }
    }

    /**
     * mLaunched is set before clickInfo so that onResume refreshes the header name after the info
     * screen closes.
     */
    public void onClickInfo(View v) {

        mLaunched = LAUNCHED_INFO;
        clickInfo();
    }

    @Override
    public void clickInfo() {
    }

    @Override
    public void onClickTransmit(View v) {

        enableView(mSendButton, false);

        String errors = Utilitaires.checkConsistencyIrrigation(mApp.getCpyProduct());

        if (errors.length() == 0) {
            // Polling is stopped so that no status request interleaves with the name and
            // configuration writes.
            mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);

            // Renaming goes first and its answer chains into configRequest; the TCP screen always
            // skips straight to configRequest, the name travelling in its configuration.
            if (!mApp.getOrgProduct().mGD.getName().equals(mApp.getCpyProduct().mGD.getName()) &&
                    !this.getClass().equals(ModuleTcpActivity.class)) {
                nameRequest();
            } else {
                configRequest();
            }
        } else {
            // On errors nothing is sent; pressing OK in the dialog runs updateSendButton and
            // updateState, which re-enable the button.
            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            adb.setMessage(errors);
            adb.setTitle(R.string.erreurspgm);
            adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    updateSendButton();
                    updateState();
                }
            });

            Button pbutton = adb.show().getButton(DialogInterface.BUTTON_POSITIVE);
            pbutton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
        }
    }

    /**
     * Positions follow the rows of Section1Adapter. Each case sets mLaunched before the sub-screen
     * starts so onResume knows what to resync, and the target class depends on the type, on
     * next-generation or V3 Bluetooth modules, on mProgrammationType and on whether this screen is
     * the HTTP one.
     */
    public void handleSection1ListClick(int position) {

        Intent nextIntent = new Intent();

        switch (position) {
            case 0: //Commande manuelle
                mLaunched = LAUNCHED_MANUAL;
                // Type 82 gets its own manual screen, other Bluetooth types the BLE one, and
                // network modules the HTTP or TCP screen matching this screen's class.
                if (Product.isBluetooth(mApp.getOrgProduct().mMD.getType())) {
                    if(mApp.getOrgProduct().mMD.getType() == 82) {
                        nextIntent.setClass(this, ManualNrActivity.class);
                    }
                    else {
                        nextIntent.setClass(this, ManualBleActivity.class);
                    }

                } else {
                    if (this.getClass().equals(ModuleHttpActivity.class))
                        nextIntent.setClass(this, ManualHttpActivity.class);
                    else
                        nextIntent.setClass(this, ManualTcpActivity.class);
                }
                break;
            case 1: //Liste des programmes
                mLaunched = LAUNCHED_PROGRAM;
                if (mApp.getOrgProduct().mMD.getType() == 82) {
                    nextIntent.setClass(this, ProgramNRActivity.class);
                } else {
                    nextIntent.setClass(this, ProgramActivity.class);
                }
                break;
            case 2: //Stations
                // Type 82 opens On/Off here, the same row that draws On/Off for that type;
                // next-generation or V3 modules in programming type 1 also get On/Off, and
                // everything else gets the valves screen.
                if (mApp.getOrgProduct().mMD.getType() == 82) {
                    mLaunched = LAUNCHED_ON_OFF;
                    nextIntent.setClass(this, OnOffBleActivity.class);
                }
                else if (mApp.getOrgProduct().isBluetoothAndNextGen() || mApp.getOrgProduct().isBluetoothAndV3()) {
                    if (mApp.getOrgProduct().mID.mProgrammationType == 1) {
                        mLaunched = LAUNCHED_ON_OFF;
                        if (Product.isBluetooth(mApp.getOrgProduct().mMD.getType())) {
                            nextIntent.setClass(this, OnOffBleActivity.class);
                        } else {
                            if (this.getClass().equals(ModuleHttpActivity.class))
                                nextIntent.setClass(this, OnOffHttpActivity.class);
                            else
                                nextIntent.setClass(this, OnOffTcpActivity.class);
                        }
                    } else {
                        mLaunched = LAUNCHED_VALVES;
                        nextIntent.setClass(this, ValvesActivity.class);
                    }
                } else {
                    mLaunched = LAUNCHED_VALVES;
                    nextIntent.setClass(this, ValvesActivity.class);
                }
                break;
            case 3: //On/Off ou Programmation avancée
                // The fourth row exists only for types other than 82: next-generation or V3
                // modules in programming type 1 get the advanced screen, and all others get On/Off
                // for their transport.
                if (mApp.getOrgProduct().isBluetoothAndNextGen() || mApp.getOrgProduct().isBluetoothAndV3()) {
                    if (mApp.getOrgProduct().mID.mProgrammationType == 1) {
                        mLaunched = LAUNCHED_ADVANCED;
                        nextIntent.setClass(this, AdvancedActivity.class);
                    } else {
                        mLaunched = LAUNCHED_ON_OFF;
                        if (Product.isBluetooth(mApp.getOrgProduct().mMD.getType())) {
                            nextIntent.setClass(this, OnOffBleActivity.class);
                        } else {
                            if (this.getClass().equals(ModuleHttpActivity.class))
                                nextIntent.setClass(this, OnOffHttpActivity.class);
                            else
                                nextIntent.setClass(this, OnOffTcpActivity.class);
                        }
                    }
                } else {
                    mLaunched = LAUNCHED_ON_OFF;
                    if (Product.isBluetooth(mApp.getOrgProduct().mMD.getType())) {
                        nextIntent.setClass(this, OnOffBleActivity.class);
                    } else {
                        if (this.getClass().equals(ModuleHttpActivity.class))
                            nextIntent.setClass(this, OnOffHttpActivity.class);
                        else
                            nextIntent.setClass(this, OnOffTcpActivity.class);
                    }
                }
                break;
            default:
                break;
        }

        // The slide animation is applied after startActivity, matching the call order used
        // elsewhere in this class.
        startActivity(nextIntent);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    public void onClickStation(View v) {

        // FLAG_ACTIVITY_SINGLE_TOP reuses a ValvesActivity already on top of the task instead of
        // stacking a second one.
        mLaunched = LAUNCHED_VALVES;

        Intent valveIntent = new Intent(this, ValvesActivity.class);
        valveIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(valveIntent);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    /**
     * Ignored unless the screen is in the foreground. Any pending poll is cancelled before the
     * status request, and the spinner is stopped right away instead of waiting for the answer.
     */
    public void onClickRefresh(View v) {
        if (mInForeground) {
            mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
            mImmediateStatus = true;
            requestStatus();
            swipeLayout.setRefreshing(false);
        }
    }

    /**
     * Unlike onClickRefresh, this neither checks the foreground state nor removes a pending poll;
     * it only resets the count and requests status.
     */
    private void statusRefresh() {

        mStatusLaps = 0;
        requestStatus();
    }

    /**
     * The "informations" part handles alarms: both alarm flags are first cleared on original and
     * copy, then set again from substrings of the alarm text, with "pile" honoured only for
     * battery types. For example, "pile,heure" on a battery type sets both flags, while on a
     * non-battery type it sets only the hour flag.
     */
    protected void manageStatusAnswer(Bundle resultBundle) {

        Bundle infBundle = resultBundle.getBundle("informations");
        if (infBundle != null) {
            mApp.getOrgProduct().mGD.setAlarmeHeure(false);
            mApp.getCpyProduct().mGD.setAlarmeHeure(false);
            mApp.getOrgProduct().mGD.setAlarmePile(false);
            mApp.getCpyProduct().mGD.setAlarmePile(false);

            String alarm = infBundle.getString("alarme");
            if (alarm != null) {
                if (alarm.contains("pile") && WFBLUtils.isBattery(mApp.getOrgProduct().mMD.getType())) {
                    mApp.getOrgProduct().mGD.setAlarmePile(true);
                    mApp.getCpyProduct().mGD.setAlarmePile(true);

                    if (!mBatteryReported) {
                        mBatteryReported = true;

                        AlertDialog.Builder adb = new AlertDialog.Builder(this);
                        adb.setMessage(getString(R.string.batteriealertemessage));
                        adb.setTitle(getString(R.string.batteriealerte));
                        adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });

                        AlertDialog alert = adb.show();

                        Button pbutton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                        pbutton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
                    }
                }

                if (alarm.contains("heure")) {
                    mApp.getOrgProduct().mGD.setAlarmeHeure(true);
                    mApp.getCpyProduct().mGD.setAlarmeHeure(true);
                }
            }
        }

        // The "statut" part is applied to the original and saved before anything else, so the
        // stored product matches the module even when the method returns early below.
        Bundle statusBundle = resultBundle.getBundle("statut");
        if (statusBundle != null) {
            Utilitaires.setStatusIrrigation(mApp.getOrgProduct(), statusBundle);
            DataManager.saveProduct(mApp.getOrgProduct());

            // A type-82 module in misting mode is marked, saved and handed to showModeDialog, and
            // the method returns before the copy is updated and before isFirstStatus is cleared.
            if (mApp.getOrgProduct().mMD.getType() == 82 &&
                    statusBundle.getBoolean("modebrumisation", false)) {
                mApp.getOrgProduct().mMiD.setMisting(true);
                DataManager.saveProduct(mApp.getOrgProduct());
                showModeDialog();
                return;
            }

            Utilitaires.setStatusIrrigation(mApp.getCpyProduct(), statusBundle);
            updateState();
            updateIJCRssiAndBattery(mApp.getOrgProduct());

            // A battery level of exactly 0 on a battery type shows the empty-battery dialog,
            // unless a battery dialog was already shown.
            if (WFBLUtils.isBattery(mApp.getOrgProduct().mMD.getType()) &&
                    mApp.getOrgProduct().mGD.getBatterie() == 0) {
                if (!mBatteryReported) {
                    mBatteryReported = true;

                    AlertDialog.Builder adb = new AlertDialog.Builder(this);
                    adb.setMessage(R.string.batterievidemessage);
                    adb.setTitle(R.string.batterievide);
                    adb.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });

                    AlertDialog alert = adb.show();

                    Button pbutton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                    pbutton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
                }
            }

            if (mApp.getOrgProduct().mMD.getType() == 18) {
                askStationAnomayReset();
            }

            // During phase 2 the status answer continues into requestReadKey, except for a type-82
            // module that is in misting mode.
            if (mPhase == 2) {
                if (mApp.getOrgProduct().mMD.getType() == 82) {
                    if (!mApp.getOrgProduct().mMiD.isMisting()) {
                        requestReadKey();
                    }
                } else {
                    requestReadKey();
                }
            }
        }

        // On the first status the copy is reconciled. With a last product, the user's unsent edits
        // are restored from it, the live status comes from the original, and the original's
        // connection address is kept.
        if (isFirstStatus) {
            boolean updateAfterRead = false;

            if (mApp.getLastProduct() != null) {
                mApp.getLastProduct().copyFieldsTo(mApp.getCpyProduct());
                mApp.getOrgProduct().copyStatusTo(mApp.getCpyProduct());
                mApp.getCpyProduct().mCD.setAddress(mApp.getOrgProduct().mCD.getAddress());
                checkJustCreatedFlags();
            } else {
                // Without a last product, the copy is checked for name, station-name or
                // programming differences from the original, and is then overwritten by it.
                if (!mApp.getCpyProduct().mGD.getName().equals(mApp.getOrgProduct().mGD.getName()) ||
                        mApp.getCpyProduct().mID.areStationsNameDifferent(mApp.getOrgProduct().mID))
                    updateAfterRead = true;

                if (mApp.getCpyProduct().mID.isProgrammingDifferent(mApp.getOrgProduct().mID)) {
                    updateAfterRead = true;
                }

                mApp.getOrgProduct().copyFieldsTo(mApp.getCpyProduct());
                mApp.getOrgProduct().copyStatusTo(mApp.getCpyProduct());

                // When the copy differed and neither just-created flag is set, addBackup is called
                // with the automaticBackup label, and its runnable sets both flags before running
                // checkJustCreatedFlags.
                if (updateAfterRead &&
                        !mApp.getOrgProduct().mGD.isJustCreated() &&
                        !mApp.getOrgProduct().mID.isJustCreated()) {
                    addBackup(mThisActivity.getString(R.string.automaticBackup),
                            new Runnable() {
                                @Override
                                public void run() {
                                    mApp.getOrgProduct().mGD.setJustCreated(true);
                                    mApp.getOrgProduct().mID.setJustCreated(true);
                                    checkJustCreatedFlags();
                                }
                            }, null);
                } else {
                    checkJustCreatedFlags();
                }
            }
        }
        // Cleared even when the answer held no status, so reconciliation is tried only on the
        // first status answer that does not take the misting return.
        isFirstStatus = false;
    }

    /**
     * Finds the lowest station index flagged as an anomaly among getNbOut outputs and offers to
     * reset it; the title shows it 1-based. For example, with 6 outputs and anomalies at indexes 2
     * and 4, i stops at 2 and the title uses 3.
     */
    protected void askStationAnomayReset() {
        int i;
        for (i = 0; i < mApp.getOrgProduct().mMD.getNbOut(); i++) {
            if (mApp.getOrgProduct().mISD.getStationAnomaly(i)) {
                break;
            }
        }

        if (i < mApp.getOrgProduct().mMD.getNbOut()) {
            final int numStation = i;
            String title = String.format("%s %d %s", getString(R.string.station), i + 1, getString(R.string.endefaut));
            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            adb.setTitle(title);
            adb.setPositiveButton(R.string.valider, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Confirming stops polling before resetAnomalyStation, which receives the
                    // 0-based index.
                    mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
                    resetAnomalyStation(numStation);
                }
            });

            Button pbutton = adb.show().getButton(DialogInterface.BUTTON_POSITIVE);
            pbutton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
        } else {
            // With no anomaly, polling resumes for types that WFBLUtils.isBattery rejects; while
            // the dialog is shown nothing is reposted here.
            if (!WFBLUtils.isBattery(mApp.getOrgProduct().mMD.getType())) {
                mStatusDetectHandler.postDelayed(mStatusDetectRunnable, STATUS_DELAY);
            }
        }
    }

    /**
     * Returns false when the answer holds an "erreurs" list and true otherwise. On success, the
     * branch for the current mPhase applies the answer and often chains the next request, so the
     * phase value must be set before each request is sent.
     */
    protected boolean manageAnswer(Bundle resultBundle) {

        boolean withoutErrors = true;

        ArrayList<String> errorsArray = resultBundle.getStringArrayList("erreurs");

        if (errorsArray != null) {
            withoutErrors = false;

            // The lost-connection sound and message are given once; later errors only refresh the
            // state display.
            if (!mWarningTold) {
                mSoundPlayer.playSound(false);
                mApp.mInfoManager.showMessage(mThisActivity, R.string.connectperdue);

                mWarningTold = true;
            }

            updateState();

            // After an error in phase 3 (status), polling is rescheduled for types that
            // WFBLUtils.isBattery rejects; in phase 4 mPhase is cleared before pushes are checked,
            // which matters if that call reaches the checkModuleUpdateReceived override below,
            // which does nothing while mPhase is 4.
            switch (mPhase) {
                case 3:
                    if (!WFBLUtils.isBattery(mApp.getOrgProduct().mMD.getType())) {
                        mStatusDetectHandler.postDelayed(mStatusDetectRunnable, STATUS_DELAY);
                    }
                    break;
                case 4:
                    mPhase = 0;
                    if (mApp.pushHasBeenReceived) {
                        checkModuleUpdateReceived();
                    }
                    break;
                default:
                    break;
            }
            mPhase = 0;
        } else {
            switch (mPhase) {
                // Phase 1 handles a full read. For network modules, the readable info fields
                // overwrite the original's only when present, so an absent key keeps the stored
                // value.
                case 1: {
                    hasBeenRead = true;

                    mPhase = 0;
                    Bundle infoBundle = resultBundle.getBundle("informations");

                    if (infoBundle != null) {
                        if (!Product.isBluetooth(mApp.getOrgProduct().mMD.getType())) {
                            if (infoBundle.getString("nom") != null) {
                                mApp.getOrgProduct().mGD.setName(infoBundle.getString("nom"));
                            }
                            if (infoBundle.getString("adressemac") != null) {
                                mApp.getOrgProduct().mMD.setAddress(infoBundle.getString("adressemac"));
                            }
                            if (infoBundle.getString("software") != null) {
                                mApp.getOrgProduct().mMD.setVSoft(infoBundle.getString("software"));
                            }
                            if (infoBundle.getString("ssid") != null) {
                                mApp.getOrgProduct().mGD.setSsidInstall(infoBundle.getString("ssid"));
                            }
                            if (infoBundle.getString("uuid") != null) {
                                mApp.getOrgProduct().mMD.setIDWeb(infoBundle.getString("uuid"));
                            }
                            mEnteteTextView.setText(mApp.getCpyProduct().mGD.getName());
                        }
                    }

                    // Type 82 takes only the first station and first program from the answer, so
                    // both lists must be present and non-empty.
                    if (mApp.getOrgProduct().mMD.getType() == 82) {
                        IrrigationStation[] stations = resultBundle.getParcelableArrayList("voies").toArray(new IrrigationStation[0]);
                        IrrigationProgram[] programs = resultBundle.getParcelableArrayList("programmes").toArray(new IrrigationProgram[0]);

                        stations[0].copyFieldsToValve(mApp.getOrgProduct().mID.mStations[0]);
                        programs[0].copyFieldsToProgram(mApp.getOrgProduct().mID.mPrograms[0]);
                    } else {
                        ArrayList<IrrigationStation> valvesArray = resultBundle.getParcelableArrayList("voies");

                        if (valvesArray != null) {
                            Utilitaires.setStatusIrrigationStation(mApp.getOrgProduct(), valvesArray);
                        }

                        ArrayList<IrrigationProgram> pgmArray = resultBundle.getParcelableArrayList("programmes");
                        if (pgmArray != null) {
                            Utilitaires.setStatusIrrigationPrograms(mApp.getOrgProduct(), pgmArray);
                        }

                        // getInt returns 0 for an absent key, and only values above 1 are stored,
                        // so a missing TMV keeps the previous master valve delay.
                        int tmv = resultBundle.getInt("TMV");
                        if (tmv > 1) {
                            mApp.getOrgProduct().mID.mTempoMasterValve = tmv;
                        }

                        int[] monthWB = resultBundle.getIntArray("monthWB");
                        if (monthWB != null) {
                            mApp.getOrgProduct().mID.mMonthWB = monthWB;
                        }

                        // These three are read with getInt's default of 0, so an answer without
                        // them sets them to 0.
                        mApp.getOrgProduct().mID.mProgrammationType = resultBundle.getInt("programmationType");
                        mApp.getOrgProduct().mID.mCalendarDayOffDay = resultBundle.getInt("calendarDayOffDay");
                        mApp.getOrgProduct().mID.mCalendarDayOffMonth = resultBundle.getInt("calendarDayOffMonth");
                    }

                    // For Bluetooth modules the stored firmware file for this type and address is
                    // dropped before checking for a BLE update, so the check starts fresh.
                    if (Product.isBluetooth(mApp.getOrgProduct().mMD.getType())) {
                        DataManager.dropDfuFile(mApp.getOrgProduct().mMD.getType(), mApp.getOrgProduct().mMD.getAddress());

                        mThisActivity.isBleUpdateAvailable(mApp.getOrgProduct(), new Runnable() {
                            @Override
                            public void run() {
                            }
                        });

                        // "defautsvoies" is a comma-separated list of 1-based station numbers. All
                        // anomaly flags are cleared first and then set from the list; for example
                        // "2,5" with 4 outputs sets index 1, while 5 becomes 4, which is not below
                        // 4, and is ignored.
                        String defauts = infoBundle.getString("defautsvoies", "");
                        if (defauts.length() > 0) {
                            Scanner s = new Scanner(defauts);
                            s.useDelimiter(",");

                            for (int i = 0; i < mApp.getOrgProduct().mMD.getNbOut(); i++) {
                                mApp.getOrgProduct().mISD.setStationAnomaly(i, false);
                            }

                            while (s.hasNextInt()) {
                                int n = s.nextInt();
                                n--;

                                if (n < mApp.getOrgProduct().mMD.getNbOut()) {
                                    mApp.getOrgProduct().mISD.setStationAnomaly(n, true);
                                }
                            }

                            s.close();

                            showValveDefauts(defauts);
                        }
                    }

                    DataManager.saveProduct(mApp.getOrgProduct());
                    mSection1Adapter.setProduct(mApp.getOrgProduct());

                    // Network modules follow the read with an immediate status request.
                    if (!Product.isBluetooth(mApp.getOrgProduct().mMD.getType())) {
                        mImmediateStatus = true;
                        statusRefresh();
                    }

                    // Older Bluetooth modules, neither next-generation nor V3, reconcile the copy
                    // here the same way manageStatusAnswer does on the first status, but without
                    // the backup check; the others pass this same bundle to manageStatusAnswer.
                    if (Product.isBluetooth(mApp.getOrgProduct().mMD.getType()) && !mApp.getOrgProduct().isBluetoothAndNextGen() && !mApp.getOrgProduct().isBluetoothAndV3()) {
                        if (mApp.getLastProduct() != null) {
                            mApp.getLastProduct().copyFieldsTo(mApp.getCpyProduct());
                            mApp.getOrgProduct().copyStatusTo(mApp.getCpyProduct());
                            mApp.getCpyProduct().mCD.setAddress(mApp.getOrgProduct().mCD.getAddress());
                        } else {
                            mApp.getOrgProduct().copyFieldsTo(mApp.getCpyProduct());
                            mApp.getOrgProduct().copyStatusTo(mApp.getCpyProduct());
                        }
                    }
                    else {
                        manageStatusAnswer(resultBundle);
                    }

                    updateSendButton();
                    initUiAfterRead();
                    mEnteteTextView.setText(mApp.getCpyProduct().mGD.getName());
                }
                    break;
                // Phase 2 handles the identification answer; for modules not yet known as
                // next-generation, the software version is stored first because it can change that
                // classification.
                case 2: {
                    Bundle infoBundle = resultBundle.getBundle("informations");

                    if (!mApp.getOrgProduct().isBluetoothAndNextGen()) {
                        if (infoBundle != null && infoBundle.getString("software") != null) {
                            mApp.getOrgProduct().mMD.setVSoft(infoBundle.getString("software"));
                        }

                        // The software version just read may reveal a next-generation module
                        if (mApp.getOrgProduct().isBluetoothAndNextGen()) {
                            // break here leaves the switch with mPhase still 2, so the
                            // next-generation identification answer comes back into this case.
                            mApp.getBleManager().execRequests(mApp.getBleManager().mFrameManager.identificationRequestNG());
                            break;
                        }
                    }

                    // Present fields overwrite the original's, and a serial number goes to
                    // DataManager.checkClientIdInSN.
                    if (infoBundle != null) {
                        if (infoBundle.getString("numeroserie") != null) {
                            DataManager.checkClientIdInSN(mApp.getOrgProduct(), infoBundle.getString("numeroserie"));
                        }
                        if (infoBundle.getString("nom") != null) {
                            mApp.getOrgProduct().mGD.setName(infoBundle.getString("nom"));
                        }
                        if (infoBundle.getString("adressemac") != null) {
                            mApp.getOrgProduct().mMD.setAddress(infoBundle.getString("adressemac"));
                        }
                        if (infoBundle.getString("software") != null) {
                            mApp.getOrgProduct().mMD.setVSoft(infoBundle.getString("software"));
                        }
                        if (infoBundle.getString("ssid") != null) {
                            mApp.getOrgProduct().mGD.setSsidInstall(infoBundle.getString("ssid"));
                        }
                        if (infoBundle.getString("uuid") != null) {
                            mApp.getOrgProduct().mMD.setIDWeb(infoBundle.getString("uuid"));
                        }
                        mEnteteTextView.setText(mApp.getCpyProduct().mGD.getName());
                    }

                    // Older modules go on to manageStatusAnswer, which during phase 2 itself ends
                    // in requestReadKey; next-generation and V3 modules go straight to the key
                    // read.
                    if (!mApp.getOrgProduct().isBluetoothAndNextGen() && !mApp.getOrgProduct().isBluetoothAndV3()) {
                        manageStatusAnswer(resultBundle);
                    } else {
                        requestReadKey();
                    }
                }
                break;
                case 3:
                    manageStatusAnswer(resultBundle);
                    break;
                // Phase 4 handles the configuration write. When the answer has "informations", the
                // copy's mID and name are committed to the original and program ids are copied
                // index by index over the original's program count, so the copy needs at least as
                // many programs.
                case 4: {
                    mPhase = 0;

                    Bundle infoBundle = resultBundle.getBundle("informations");
                    if (infoBundle != null) {
                        mApp.getOrgProduct().mISD.resetEnCoursSansAlarme();

                        mApp.getCpyProduct().mID.copyFieldsTo(mApp.getOrgProduct().mID);
                        mApp.getOrgProduct().mGD.setName(mApp.getCpyProduct().mGD.getName());
                        for (int i = 0; i < mApp.getOrgProduct().mID.mPrograms.length; i++)
                            mApp.getOrgProduct().mID.mPrograms[i].setId(mApp.getCpyProduct().mID.mPrograms[i].getId());

                        DataManager.saveProduct(mApp.getOrgProduct());
                        mSendButton.setVisibility(View.INVISIBLE);
                        mSoundPlayer.playSound(true);
                        updateState();
                        // The two reports run after the save, so they see the committed original.
                        IJCReportModuleDatasSent(mApp.getOrgProduct());
                        IJCReportProgramsDatasSent(mApp.getOrgProduct());
                    }

                    if (mApp.pushHasBeenReceived) {
                        checkModuleUpdateReceived();
                    }
                }
                break;
                // Phase 5 only triggers an immediate status refresh for network modules.
                case 5:
                    if (!Product.isBluetooth(mApp.getOrgProduct().mMD.getType())) {
                        mImmediateStatus = true;
                        statusRefresh();
                    }
                    break;
                // Phase 8 is the rename answer: mNewName goes into both products, the copy's
                // update time is kept, and configRequest continues the send started by
                // onClickTransmit.
                case 8: {
                        mApp.getOrgProduct().mGD.setName(mNewName);
                        mApp.getCpyProduct().mGD.setName(mNewName);
                        mApp.getOrgProduct().mGD.setUpdatedAt(mApp.getCpyProduct().mGD.getUpdatedAt());
                        DataManager.saveProduct(mApp.getOrgProduct());
                        mEnteteTextView.setText(mApp.getCpyProduct().mGD.getName());
                        configRequest();
                    }
                    break;
                case 14: {
                    Bundle infoBundle = resultBundle.getBundle("informations");
                    if (infoBundle != null) {
                        // -1 means the answer had no key. A key of 0 is stored and the read
                        // continues, as does a key equal to the stored one; any other value flags
                        // a key error, stops polling and asks for the key.
                        mKeyCode = infoBundle.getInt("bluetoothkey", -1);

                        if (mKeyCode == 0) {
                            mApp.getOrgProduct().mGD.setBluetoothKey(mKeyCode);
                            requestReadSuite();
                        } else {
                            if (mKeyCode != mApp.getOrgProduct().mGD.getBluetoothKey()) {
                                mbluetoothKeyError = true;
                                mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);

                                mAlertDlgTitle = R.string.clefchangeetitre;
                                // The key dialog is posted to a new Handler on the current
                                // thread's looper, so it opens after this answer has been fully
                                // handled.
                                new Handler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        askForKey();
                                    }
                                });
                            } else {
                                requestReadSuite();
                            }
                        }
                    }
                }
                break;
                // Phase 15 stores the software version, switches to phase 2 and sends the
                // next-generation or V3 identification request, whose answer is then handled by
                // case 2.
                case 15: {
                    Bundle infoBundle = resultBundle.getBundle("informations");
                    if (infoBundle != null) {
                        if (infoBundle.getString("software") != null) {
                            mApp.getOrgProduct().mMD.setVSoft(infoBundle.getString("software"));
                        }
                    }

                    mPhase = 2;

                    if (mApp.getOrgProduct().isBluetoothAndNextGen()) {
                        mApp.getBleManager().execRequests(mApp.getBleManager().mFrameManager.identificationRequestNG());
                    } else {
                        mApp.getBleManager().execRequests(mApp.getBleManager().mFrameManager.identificationRequestV3());
                    }
                }
                break;
                default:
                    break;
            }
        }

        return withoutErrors;
    }

    @Override
    protected void fonctionRunnableStatusDetect() {
        if (!Product.isBluetooth(mApp.getOrgProduct().mMD.getType())) {
            requestStatus();
        }
    }

    @Override
    protected void trtAvantEcritureNomV4() {
        mApp.getCpyProduct().mGD.setName(mApp.getOrgProduct().mGD.getName());
        mApp.getCpyProduct().mMD.setIDWeb(mApp.getOrgProduct().mMD.getIDWeb());
    }

    @Override
    protected void trtApresEcritureNom(Message msg) {
        // NAME_OK and NAME_CANCEL are the only two outcomes handled; NAME_OK swaps the names
        // between original and copy, and any other code leaves the UI untouched.
        if (msg.what == NameDialog.NAME_OK) {
            // NewName is read from the original before it is overwritten, so the two names swap:
            // an original "A" and copy "B" become "B" and "A", and updateSendButton then finds the
            // names different.
            String NewName = mApp.getOrgProduct().mGD.getName();
            mApp.getOrgProduct().mGD.setName(mApp.getCpyProduct().mGD.getName());
            mApp.getCpyProduct().mGD.setName(NewName);
            mEnteteTextView.setText(mApp.getCpyProduct().mGD.getName());
            updateSendButton();
            updateState();
            if (mApp.getOrgProduct().mCD.isOnline() && !Product.isBluetooth(mApp.getOrgProduct().mMD.getType())) {
                statusRefresh();
            }
        } else if (msg.what == NameDialog.NAME_CANCEL) {
            updateSendButton();
            updateState();
            if (mApp.getOrgProduct().mCD.isOnline() && !Product.isBluetooth(mApp.getOrgProduct().mMD.getType())) {
                statusRefresh();
            }
        }
    }

    /**
     * Empty in this class; reached from onClickTransmit and from the phase-8 answer in
     * manageAnswer.
     */
    protected void configRequest() {
    }

    /**
     * Empty here; initialChoice uses it for network modules with software version 4 or more, and
     * for types 242 and 250.
     */
    protected void requestInfo() {
    }

    @Override
    protected void requestRead() {
    }

    /**
     * Empty here; called from phase 14 once the Bluetooth key is 0 or matches the stored one.
     */
    protected void requestReadSuite() {
    }

    /**
     * Empty here; called during phase 2 from manageAnswer and manageStatusAnswer.
     */
    protected void requestReadKey() {
    }

    /**
     * Empty here; posted from phase 14 when the module's key differs from the stored one.
     */
    protected void askForKey() {
    }

    /**
     * Empty here; receives the raw "defautsvoies" text after the anomaly flags are set.
     */
    protected void showValveDefauts(String defauts) {
    }

    /**
     * Empty here; called by polling, by onClickRefresh and by statusRefresh.
     */
    protected void requestStatus() {
    }

    /**
     * Empty here; onClickTransmit calls it when the names differ, except on the TCP screen.
     */
    protected void nameRequest() {
    }

    @Override
    protected void ecritParametresInternet() {
    }

    /**
     * Empty here; receives the 0-based station index confirmed in askStationAnomayReset.
     */
    protected void resetAnomalyStation(int numStation) {
    }

    @Override
    protected void checkModuleUpdateReceived(boolean showPopup) {

        if (mPhase != 4) {
            super.checkModuleUpdateReceived(showPopup);

            updateState();
        }
    }

    @Override
    protected void updateUI() {
        super.updateUI();

        mEnteteTextView.setText(mApp.getCpyProduct().mGD.getName());
        updateSendButton();
        updateState();
    }

    /**
     * An ArrayAdapter with no items of its own: getCount and getView build the rows from the
     * product's type and programming mode.
     */
    protected class Section1Adapter extends ArrayAdapter<String> {

        private Context mContext;
        private Product mProduct;
        private int mColor;

        public Section1Adapter(Context context, int layoutResourceId, Product p) {
            super(context, layoutResourceId);
            mContext = context;
            mColor = Color.BLACK;
            mProduct = p;
        }

        /**
         * Used after a read so that rows follow the product just loaded, and redraws the list at
         * once.
         */
        public void setProduct(Product p) {
            mProduct = p;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // One more row is added for types other than 82: On/Off, or the advanced settings for
            // next-generation or V3 modules in programming type 1; this must match the positions
            // handled in handleSection1ListClick.
            int i = 3; // Commande manuelle (0), Liste des programmes (1), On/Off ou Stations (2)

            // For example, type 82 gives 3 rows and any other type 4.
            if (mProduct.mMD.getType() != 82) {
                i++;
            }

            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View row = convertView;
            Holder holder = null;

            if (row == null) {
                LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
                holder = new Holder();

                row = inflater.inflate(R.layout.custom_listitem, parent, false);
                holder.ivProduct = (ImageView) row.findViewById(R.id.productImageView);
                holder.ivAlert = (ImageView) row.findViewById(R.id.alertImageView);
                holder.tvTitle = (TextView) row.findViewById(R.id.titleTextView);

                holder.ivAlert.setVisibility(View.GONE);

                TextView tv = (TextView) row.findViewById(R.id.infoTextView);
                tv.setVisibility(View.GONE);

                row.setTag(holder);
            } else {
                holder = (Holder) row.getTag();
            }

            switch (position) {
                case 0: //Commande manuelle
                    holder.ivProduct.setImageResource(R.drawable.hand);
                    // mutate() before setColorFilter keeps the green tint from reaching other
                    // users of the same drawable resource; each case below repeats this.
                    holder.ivProduct.getDrawable().mutate();
                    holder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);
                    holder.tvTitle.setText(R.string.commandemanuelle);
                    break;
                case 1: //Liste des programmes
                    holder.ivProduct.setImageResource(R.drawable.program);
                    holder.ivProduct.getDrawable().mutate();
                    holder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);

                    // This test reads the original from mApp, while the other rows read mProduct.
                    if (mApp.getOrgProduct().mMD.getType() == 82) {
                        holder.tvTitle.setText(R.string.programme);
                    } else {
                        holder.tvTitle.setText(R.string.programmes);
                    }
                    break;
                case 2: //Stations
                    if (mProduct.mMD.getType() == 82) {
                        holder.ivProduct.setImageResource(R.drawable.onoff);
                        holder.ivProduct.getDrawable().mutate();
                        holder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);

                        String title = mContext.getString(R.string.on) + " / " + mContext.getString(R.string.off);
                        holder.tvTitle.setText(title);
                    } else {
                        if (mProduct.isBluetoothAndNextGen() || mProduct.isBluetoothAndV3()) {
                        if (mProduct.mID.mProgrammationType == 1) {
                                holder.ivProduct.setImageResource(R.drawable.onoff);
                                holder.ivProduct.getDrawable().mutate();
                                holder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);

                                String title = mContext.getString(R.string.on) + " / " + mContext.getString(R.string.off);
                                holder.tvTitle.setText(title);
                            } else {
                                holder.ivProduct.setImageResource(R.drawable.sprinkler);
                                holder.ivProduct.getDrawable().mutate();
                                holder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);
                                holder.tvTitle.setText(R.string.stations);
                            }
                        } else {
                            holder.ivProduct.setImageResource(R.drawable.sprinkler);
                            holder.ivProduct.getDrawable().mutate();
                            holder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);
                            holder.tvTitle.setText(R.string.stations);
                        }
                    }
                    break;
                case 3: //On/Off ou Programmation Avancée
                    if (mProduct.isBluetoothAndNextGen() || mProduct.isBluetoothAndV3()) {
                        if (mProduct.mID.mProgrammationType == 1) {
                            holder.ivProduct.setImageResource(android.R.drawable.ic_lock_idle_lock);
                            holder.ivProduct.getDrawable().mutate();
                            holder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);
                            String title = mContext.getString(R.string.advanced);
                            holder.tvTitle.setText(title);
                        } else {
                            holder.ivProduct.setImageResource(R.drawable.onoff);
                            holder.ivProduct.getDrawable().mutate();
                            holder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);

                            String title = mContext.getString(R.string.on) + " / " + mContext.getString(R.string.off);
                            holder.tvTitle.setText(title);
                        }
                    } else {
                        holder.ivProduct.setImageResource(R.drawable.onoff);
                        holder.ivProduct.getDrawable().mutate();
                        holder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);

                        String title = mContext.getString(R.string.on) + " / " + mContext.getString(R.string.off);
                        holder.tvTitle.setText(title);
                    }
                    break;
                default:
                    break;
            }

            // mColor is set only in the constructor, so the titles stay black.
            holder.tvTitle.setTextColor(mColor);

            return row;
        }

        private class Holder {
            ImageView ivProduct;
            ImageView ivAlert;
            TextView tvTitle;
        }
    }

    /**
     * Builds the single internet-access row, whose switch turns web server access on or off and
     * writes the change to the module through ecritParametresInternet.
     */
    private class Section2Adapter extends ArrayAdapter<String> {

        private Context mContext;
        private Product mProduct;
        private int mColor;

        public Section2Adapter(Context context, int layoutResourceId, Product p) {
            super(context, layoutResourceId);
            mContext = context;
            mColor = Color.BLACK;
            mProduct = p;
        }

        /**
         * Changes only the title colour, applied the next time a row is bound.
         */
        public void setGrayed(boolean gray) {
            mColor = (gray ? Color.LTGRAY : Color.BLACK);
        }

        @Override
        public int getCount() {
            // One row: internet access at position 0.
            int i = 1; // Acces Internet (0)

            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View row = convertView;
            Holder holder = null;

            if (row == null) {
                LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
                holder = new Holder();

                row = inflater.inflate(R.layout.internet_listitem, parent, false);
                holder.ivProduct = (ImageView) row.findViewById(R.id.productImageView);
                holder.internetSwitch = (Switch) row.findViewById(R.id.internetSwitch);
                holder.tvTitle = (TextView) row.findViewById(R.id.titleTextView);

                holder.tvTitle.setTextColor(mColor);

                switch (position) {
                    case 0: //Acces Internet
                        holder.ivProduct.setImageResource(R.drawable.internet);
                        holder.ivProduct.getDrawable().mutate();
                        holder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);
                        holder.tvTitle.setText(R.string.accesinternet);
                        break;
                    default:
                        break;
                }

                row.setTag(holder);
            } else {
                holder = (Holder) row.getTag();
                holder.tvTitle.setTextColor(mColor);
            }

            final Holder holder1 = holder;
            // The listener is removed before setChecked so that restoring the stored state does
            // not fire the handler and send settings to the module.
            holder.internetSwitch.setOnCheckedChangeListener(null);
            holder.internetSwitch.setChecked(mProduct.mGD.getWebSrv() == 1);
            holder.internetSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton cb, boolean newValue) {

                    // Polling stops and the switch is disabled until the row is bound again.
                    mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
                    holder1.internetSwitch.setEnabled(false);

                    if (newValue) {
                        mApp.mInfoManager.showProgress(mThisActivity);

                        // Turning on first checks the serial number against the blacklist; a
                        // blacklisted module gets a popup and the switch is turned back off with
                        // no listener attached, so nothing is sent.
                        checkSnBlacklist(new Runnable() {
                            @Override
                            public void run() {
                                if (DataManager.checkBlacklisted(mApp.getOrgProduct().mMD.getSN())) {
                                    showBlackListedPopup();
                                    holder1.internetSwitch.setOnCheckedChangeListener(null);
                                    holder1.internetSwitch.setChecked(false);

                                    mSection2Adapter.notifyDataSetChanged();
                                } else {
                                    // The token and the user JSON come from the SharedPreferences
                                    // named by mApp.getKey(); a parse failure leaves the user
                                    // empty and the id "", which blocks the switch-on below.
                                    JSONObject user = new JSONObject();
                                    String token = mThisActivity.getSharedPreferences(mApp.getKey(), Context.MODE_PRIVATE).getString(
                                            "token",
                                            "");
                                    String userString = mThisActivity.getSharedPreferences(mApp.getKey(), Context.MODE_PRIVATE).getString(
                                            "user",
                                            "");

                                    try {
                                        user = new JSONObject(userString);
                                    } catch (JSONException e) {
                                    }

                                    String id = "";

                                    try {
                                        id = user.getString("id");
                                    } catch (JSONException e) {
                                    }

                                    // With both token and id, the web fields get the domain from
                                    // WebConstants and fixed site and GID strings, the product is
                                    // saved and the settings are written; otherwise the alert is
                                    // shown and the list is redrawn from the unchanged stored
                                    // state.
                                    if (!token.isEmpty() && !id.isEmpty()) {
                                        mApp.getOrgProduct().mGD.setWebSrv(1);
                                        mApp.getOrgProduct().mGD.setWebURL(WebConstants.getDomain(mApp));
                                        mApp.getOrgProduct().mGD.setWebSite("PlaceHolder");
                                        mApp.getOrgProduct().mGD.setWebGID("00000000000000000000000000000001");
                                        DataManager.saveProduct(mApp.getOrgProduct());

                                        mInternetChange = true;
                                        ecritParametresInternet();
                                    } else {
                                        mApp.mInfoManager.hide();
                                        showInternetAlert();
                                        mSection2Adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                        });
                    } else {
                        // Turning off clears the web fields on the adapter's product, which is the
                        // original passed at construction, saves it and writes the settings.
                        mProduct.mGD.setWebSrv(0);
                        mProduct.mGD.setWebURL("");
                        mProduct.mGD.setWebSite("");
                        mProduct.mGD.setWebGID("00000000000000000000000000000000");
                        DataManager.saveProduct(mProduct);

                        mInternetChange = true;
                        ecritParametresInternet();
                    }
                }
            });


            // The switch is enabled on every bind and then disabled again when the product is
            // offline, which also re-enables a switch left disabled by the handler.
            holder.internetSwitch.setEnabled(true);

            if (mProduct.mCD.isOnline()) {
                holder.internetSwitch.setEnabled(true);
            } else {
                holder.internetSwitch.setEnabled(false);
            }

            // The row icon is hidden on every bind, so the internet image set at inflation is
            // never shown.
            holder.ivProduct.setVisibility(View.GONE);

            return row;
        }

        private class Holder {
            ImageView ivProduct;
            TextView tvTitle;
            Switch internetSwitch;
        }
    }
}
