/*
 * Drives a misting controller over Bluetooth Low Energy: it reads the module, lets the user edit
 * span, interval, running days and start/end slots on an edited copy of the product, and sends the
 * changes back. Each exchange starts in sendCommand, which works from the numbered phase held in
 * mPhase. It then either connects, and mBleHandler queues that phase's frames once the link is up,
 * or it executes frames on the link already open. Answers reach manageAnswer, which branches on
 * the same phase and chains the first read: phase 2 identification, phase 14 key check, then phase
 * 1 status, time and configuration. Edits go only into the copy product; comparing it with the
 * original product drives the send button and status text, and a confirmed phase 4 answer copies
 * the copy into the original.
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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import fr.welmevio.solemwf.App;
import fr.welmevio.solemwf.DataManager;
import fr.welmevio.solemwf.Log;
import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.Utilitaires;
import fr.welmevio.solemwf.custom_views.NonScrollableListView;
import fr.welmevio.solemwf.dialogs.MistingDayDialog;
import fr.welmevio.solemwf.dialogs.MistingIntervalDialog;
import fr.welmevio.solemwf.dialogs.MistingSpanDialog;
import fr.welmevio.solemwf.dialogs.MistingStartEndDialog;
import fr.welmevio.wfblbases.IrrigationStartEnd;
import fr.welmevio.wfblbases.MistingData;

import java.util.ArrayList;

public class MistingNrActivity extends WFBLActivity {

	/**
	 * Values of mLaunched; LAUNCHED_INFO is set just before the info screen opens, so that
	 * onResume refreshes the screen from the copy instead of restarting status polling or reading
	 * the module again.
	 */
	private static final int LAUNCHED_NONE = 0;
	private static final int LAUNCHED_INFO = 1;

    /**
     * Result codes for setResult; RESULT_BAD_KEY is returned when the user cancels the key prompt,
     * right before the activity finishes.
     */
    static final int RESULT_BAD_KEY = 1;
    static final int RESULT_BAD_MODE = 2;

	/**
	 * Adapters for the two lists: section 1 holds span and interval, section 2 the auto settings
	 * (days and start/end slots).
	 */
	private Section1Adapter mSection1Adapter;
	private Section2Adapter mSection2Adapter;

	protected FloatingActionButton mSendButton;
	/**
	 * Misting command chosen on the buttons: 1 is the on button, 2 off, 3 auto. It goes out with
	 * the phase 4 frames and is passed to the consistency check, which words its error dialog
	 * differently for 3.
	 */
	private int mNewCmdManual = 0;

	private Button mOnButton;
	private Button mOffButton;
	private Button mAutoButton;

	private ImageView mBatteryImageView;
	private ImageView mRssiImageView;
	private ImageView mAlertImageView;

	/**
	 * Both lists are NonScrollableListView inside the page; section 2 and its title are shown only
	 * while the auto state is selected.
	 */
	private NonScrollableListView mSection1List;
	private NonScrollableListView mSection2List;
    private TextView mSection2Title;

    /**
     * Set once a battery dialog has been shown, so the empty-battery dialog in manageStatusAnswer
     * is not shown again on later status answers.
     */
    private boolean mBatteryReported;
    /**
     * Holds one of the LAUNCHED_ values; onResume reads it and puts it back to LAUNCHED_NONE.
     */
    private int mLaunched;

	public final static int MISTINGNR_ACTIVITY = 4953;
	/**
	 * Current exchange: 1 status/time/configuration read, 2 identification, 3 status only, 4
	 * configuration plus manual command, 8 name write, 14 key read, 0 idle. Both mBleHandler and
	 * manageAnswer branch on it, so it has to be set before sendCommand is called.
	 */
	protected int mPhase = 0;
	private boolean mBatteryAlert = false;
	static final int STATUS_DELAY = 30000;
	/**
	 * Reset to 0 in onResume each time status polling is restarted.
	 */
	protected int mStatusLaps;
	protected boolean mImmediateStatus = false;
	/**
	 * Set after the lost-connection message so it is shown once; this class does not clear it.
	 */
	protected boolean mWarningTold = false;

    /**
     * Key reported by the module in the phase 14 answer, kept for comparison with what the user
     * types in askForKey.
     */
    private int mKeyCode;
    /**
     * String resource used as the key prompt title; switched to the wrong-key title before each
     * retry.
     */
    private int mAlertDlgTitle;

	/**
	 * Frame list reused by every exchange: sendCommand clears it first, then frames are added and
	 * the list is handed to execRequests.
	 */
	private ArrayList<byte[]> mRequests = new ArrayList<>(1);
	/**
	 * Set when the module's key differs from the stored one; while it is true, onPause neither
	 * saves nor drops the stored current product.
	 */
	private Boolean mbluetoothKeyError = false;

    /**
     * Receives link events from the BLE manager; every message is ignored while the activity is
     * not in the foreground.
     */
    protected Handler mBleHandler = new Handler() {
		public void handleMessage(Message msg) {
            if (mInForeground) {
                switch (msg.what) {
                    // Message 4901: hides the continue/cancel dialog, keeps the progress indicator
                    // up, takes the RSSI from the bundle (0 when missing) and queues the frames
                    // for phases 2, 3, 4 and 8, picking the NG or older frame builders by product
                    // generation. Other phases add nothing before execRequests.
                    case 4901: {
                        mContinueCancelAlertDialog.hide();
                        mApp.mInfoManager.showProgress(mThisActivity);
                        Bundle resultBundleConnect = msg.getData();
                        if (resultBundleConnect != null) {
                            // The RSSI is stored on the original product, which updateState later
                            // uses for the signal image.
                            mApp.getOrgProduct().mGD.setRssi(resultBundleConnect.getInt("blemanager_rssi", 0));
                        }
                        if (mApp.getBleManager() != null) {
                            switch (mPhase) {
                                case 2: {
                                    if(mApp.getOrgProduct().isBluetoothAndNextGen()) {
                                        mRequests.addAll(mApp.getBleManager().mFrameManager.identificationRequestNG());}
                                    else {
                                        mRequests.addAll(mApp.getBleManager().mFrameManager.identificationRequest());
                                    }
                                }
                                break;
                                case 3: {
                                    if(mApp.getOrgProduct().isBluetoothAndNextGen()) {
                                        mRequests.addAll(mApp.getBleManager().mFrameManager.statusRequestNG());
                                    }
                                    else {
                                        mRequests.addAll(mApp.getBleManager().mFrameManager.statusRequest(mApp.getCpyProduct().mMD.getNbOut()));
                                    }
                                }
                                break;
                                case 4: {
                                    if(mApp.getOrgProduct().isBluetoothAndNextGen()) {
                                        // Configuration frames are added only when the copy's
                                        // misting data differ from the original's; the manual
                                        // command frame is always sent, so a changed button state
                                        // alone still reaches the module.
                                        if (mApp.getCpyProduct().mMiD.isDifferent(mApp.getOrgProduct().mMiD)) {
                                            mRequests.addAll(mApp.getBleManager().mFrameManager.configurationRequestNG(mApp.getCpyProduct(), mApp.getOrgProduct()));
                                        }
                                        mRequests.addAll(mApp.getBleManager().mFrameManager.manualMistingRequestNG(mNewCmdManual));
                                    }
                                    else {
                                        if (mApp.getCpyProduct().mMiD.isDifferent(mApp.getOrgProduct().mMiD)) {
                                            mRequests.addAll(mApp.getBleManager().mFrameManager.configurationRequestNR(mApp.getCpyProduct().mMiD));
                                        }
                                        mRequests.addAll(mApp.getBleManager().mFrameManager.manualMistingRequest(mNewCmdManual));
                                    }
                                }
                                break;
                                case 8:
                                    if(mApp.getOrgProduct().isBluetoothAndNextGen()) {
                                        mRequests.addAll(mApp.getBleManager().mFrameManager.writeNameRequestNG(mNewName));
                                    }
                                    else {
                                        mRequests.addAll(mApp.getBleManager().mFrameManager.writeNameRequest(mNewName));
                                    }
                                    break;
                                default:
                                    break;
                            }
                            mApp.getBleManager().execRequests(mRequests);
                        }
                    }
                    break;
                    // Message 4902 carries an answer. After phases 2, 14 and 8 the link is left
                    // open because manageAnswer may follow them with another exchange on it; after
                    // other phases the manager is stopped and the busy indicator hidden before the
                    // answer is handled.
                    case 4902: {
                        Bundle resultBundle = msg.getData();
                        if(mPhase == 2 || mPhase == 14 || mPhase == 8) {
                        }
                        else {
                            mApp.stopBleManager();
                            showBusy(false);
                        }
                        manageAnswer(resultBundle);
                        break;
                    }
                    // Messages 4903 and 4906 both end the exchange: busy indicator off, manager
                    // stopped, failure sound.
                    case 4903:
                    case 4906:
                        showBusy(false);
                        mApp.stopBleManager();
                        mSoundPlayer.playSound(false);
                        // A failed send restores the buttons to the state stored in the product,
                        // undoing the unsent selection.
                        if(mPhase == 4) {  // back to previous state of auto button
                            mNewCmdManual = mApp.getOrgProduct().mMiD.getMistingState();
                            updateOnOffAutoButtons(mNewCmdManual);
                        }
                        break;
                    // Messages 4904 and 4905 only show the matching timeout messages; the link is
                    // not stopped here.
                    case 4904:
                        showMsgBleTimeout1();
                        break;
                    case 4905:
                        showMsgBleTimeout2();
                        break;
                    default:
                        break;
                }
            }
        }
	};

	/**
	 * Receives the results of the edit dialogs; each result is written into the copy product only,
	 * then the matching list is refreshed and the send button re-evaluated against the original.
	 */
	protected Handler mButtonHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MistingSpanDialog.MISTING_SPAN_OK : {
				Bundle resultBundle = msg.getData();
				mApp.getCpyProduct().mMiD.setSpan(resultBundle.getInt("misting_span_result"));
                mSection1Adapter.notifyDataSetChanged();
                updateSendButton();
			}
			break;

            case MistingIntervalDialog.MISTING_INTERVAL_OK: {
                Bundle resultBundle = msg.getData();
                mApp.getCpyProduct().mMiD.setInterval(resultBundle.getInt("misting_interval_result"));
                mSection1Adapter.notifyDataSetChanged();
                updateSendButton();
            }
            break;

            // Running days arrive as a bit mask, bit 0 being the first day of the days row; -1 is
            // stored when the key is missing.
            case MistingDayDialog.MISTING_DAY_OK: {
                int jours = msg.getData().getInt("misting_day_result", -1);
                mApp.getCpyProduct().mMiD.setRunningDays(jours);
                mSection2Adapter.notifyDataSetChanged();
                updateSendButton();
            }
            break;

            // rank picks the start/end slot, 0 to 3 as opened from handleSection2ListClick; both
            // times are minutes since midnight, -1 when missing. The slots are re-sorted
            // afterwards, so the row a slot appears in follows sortStartEnds rather than the rank
            // that was edited.
            case MistingStartEndDialog.MISTING_STARTEND_OK : {
                Bundle resultBundle = msg.getData();
                int rank = resultBundle.getInt("misting_rank_result", 0);
                IrrigationStartEnd startEnd = mApp.getCpyProduct().mMiD.mStartEnds[rank];
                startEnd.setFromTime(resultBundle.getInt("misting_start_result", -1));
                startEnd.setUptoTime(resultBundle.getInt("misting_end_result", -1));
                mApp.getCpyProduct().mMiD.sortStartEnds();
                mSection2Adapter.notifyDataSetChanged();
                updateSendButton();

                // Relies on the list sitting two levels below a ScrollView; the page is then
                // scrolled to its bottom.
                ScrollView scrollView =(ScrollView) mSection2List.getParent().getParent();
                scrollView.smoothScrollTo(0, scrollView.getBottom());
            }
            break;

		default:
			break;
		}
		}
	};

	/**
	 * The send button starts GONE and only updateSendButton shows it; the module read itself is
	 * started from onResume through initialChoice, not here.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mistingnr_activity);
		Log.e("MistingNr", "OnCreate");

		Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		getSupportActionBar().setTitle("");
		mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed(); //go back to previous activity
			}
		});

		mSendButton = (FloatingActionButton) findViewById(R.id.sendButton);
		mSendButton.setVisibility(View.GONE);
		mLaunched = LAUNCHED_NONE;
        mBatteryReported = false;

		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int width = size.x;
		// The banner bitmap is requested at the screen width and a third of the screen height.
		int height = size.y / 3;
		ImageView banner = (ImageView) findViewById(R.id.banner);
		banner.setImageBitmap(Utilitaires.decodeSampledBitmapFromResource(
				getResources(), R.drawable.banner_misting, width, height));

		mAlertImageView = (ImageView) findViewById(R.id.alertImageView);

        mOnButton = (Button) findViewById(R.id.onButton);
        // The on button shows the upper-cased manuel string cut to at most three characters, so a
        // six-letter string keeps its first three and a three-letter one is kept whole.
        if (getString(R.string.manuel).toUpperCase().length() <= 3) {
            mOnButton.setText(getString(R.string.manuel).toUpperCase());
        }
        else {
            mOnButton.setText(getString(R.string.manuel).toUpperCase().substring(0, 3));
        }
		mOffButton = (Button) findViewById(R.id.offButton);
		mOffButton.setText(getString(R.string.off).toUpperCase());
		mAutoButton = (Button) findViewById(R.id.autoButton);
		mAutoButton.setText(getString(R.string.auto).toUpperCase());

		// Row clicks are routed by position to handleSection1ListClick and
		// handleSection2ListClick, which open the edit dialogs.
		mSection1List = (NonScrollableListView) findViewById(R.id.section1);
		mSection1Adapter = new Section1Adapter(this, R.layout.custom_listitem);
		mSection1List.setAdapter(mSection1Adapter);
		mSection1List.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				handleSection1ListClick(position);
			}
		});

		mSection2List = (NonScrollableListView) findViewById(R.id.section2);
		mSection2Adapter = new Section2Adapter(this, R.layout.custom_listitem);
		mSection2List.setAdapter(mSection2Adapter);
		mSection2List.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                handleSection2ListClick(position);
			}
		});

        mSection2Title = (TextView) findViewById(R.id.section2title);

		mApp.setCpyProduct(mApp.getCpyProduct());
		initGUID();

        mApp.getOrgProduct().mMD.getType();

        mBatteryImageView = (ImageView) findViewById(R.id.batteryImageView);
		mRssiImageView = (ImageView) findViewById(R.id.rssiImageView);
		mStateTextView = (TextView) findViewById(R.id.stateTextView);
		mEnteteTextView.setText(mApp.getCpyProduct().mGD.getName());
        // Prepares status polling; the polling runnable is posted from onResume once the module
        // has been read.
        initRunnableStatusDetect();
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_info, menu);
        Drawable d = menu.findItem(R.id.info).getIcon();
        // mutate gives this icon its own drawable state, so the colour filter does not tint other
        // users of the same drawable resource.
        d.mutate();
        d.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.toolbar_items_color), PorterDuff.Mode.SRC_ATOP);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bRlt = true;
        switch (item.getItemId()) {
            case R.id.info:
                // The menu item and a view click share onClickInfo, which ignores its view
                // argument.
                onClickInfo(null);
                break;
            default:
                bRlt = super.onOptionsItemSelected(item);
        }
        return bRlt;
    }

    @Override
	protected void initGUID() {
		mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);
		mEnteteTextView.setText(mApp.getCpyProduct().mGD.getName());
        ((ImageView) findViewById(R.id.productImageView)).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bl_nr_photo));
	}

	/**
	 * Refreshes the signal, battery and alert images from the original product and tells whether
	 * the copy still differs from it in misting data or name.
	 */
	protected void updateState() {
        if (mRssiImageView != null) {
            updateRssiImage(mApp.getOrgProduct(), mRssiImageView);
        }
        if (mBatteryImageView != null) {
            updateBatteryImage(mApp.getOrgProduct(), mBatteryImageView);
        }
		String IJCSynchro = getString(R.string.synchroOK);
		if (mApp.getOrgProduct().mMiD.isDifferent(mApp.getCpyProduct().mMiD)) {
			IJCSynchro = getString(R.string.newProgrammingToSend);
		} else if (mApp.getOrgProduct().mGD.isNameDifferent(mApp.getCpyProduct().mGD.getName())) {
            IJCSynchro = getString(R.string.newProgrammingToSend);
        }
        // Removing the pending runnable before posting keeps at most one delayed status update
        // queued; it runs 3000 ms after the latest call.
        updateStatusStringHandler.removeCallbacks(updateStatusStringRunnable);
        mStateTextView.setText(IJCSynchro);
        updateStatusStringHandler.postDelayed(updateStatusStringRunnable, 3000);
        updateValveSensorTimeAlert(mApp.getOrgProduct(), mAlertImageView);
	}

	@Override
	protected void initialChoice(boolean keepLast) {
		// Offline, the screen is filled from the stored copy and nothing is sent; online, a full
		// read starts with phase 2 behind the busy indicator.
		if (!mApp.getOrgProduct().mCD.isOnline()) {
			mSection1Adapter.notifyDataSetChanged();
			mSection2Adapter.notifyDataSetChanged();
            updateOnOffAutoButtons(mApp.getCpyProduct().mMiD.getMistingState());
            updateSendButton();
        } else {
			showBusy(true);
			requestRead();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
        mEnteteTextView.setText(mApp.getCpyProduct().mGD.getName());

		// Coming back from the info screen refreshes everything from the copy and clears the
		// launch marker.
		if (mLaunched != LAUNCHED_NONE) {
			switch (mLaunched) {
			case LAUNCHED_INFO: {
                updateSendButton();
                updateState();
			}
			break;

			default:
				break;
			}
			mLaunched = LAUNCHED_NONE;
			mSection1Adapter.notifyDataSetChanged();
			mSection2Adapter.notifyDataSetChanged();
            updateOnOffAutoButtons(mApp.getCpyProduct().mMiD.getMistingState());
		} else {
			// A module already read only restarts status polling from lap 0, first applying a
			// pending push when one was received.
			if (hasBeenRead) {
                if (mApp.pushHasBeenReceived) {
                    checkModuleUpdateReceived();
                }
                mStatusLaps = 0;
                mStatusDetectHandler.post(mStatusDetectRunnable);
			} else {
				// Without a last product, the stored current product for this serial number is
				// dropped before the read starts.
				if (mApp.getLastProduct() != null) {
					initialChoice(true);
				} else {
					// Drop du current product
					DataManager.dropCurrent(mApp.getOrgProduct().mMD.getSN());
					initialChoice(false);
				}
			}
		}
	}

	/**
	 * The send button is visible when the copy differs from the original in misting data, misting
	 * state or name, and enabled only while the original is online. Otherwise it is INVISIBLE,
	 * which keeps its layout space, unlike the GONE set in onCreate.
	 */
	protected void updateSendButton() {
		int visibity;

        if (mApp.getOrgProduct().mMiD.isDifferent(mApp.getCpyProduct().mMiD) || mApp.getOrgProduct().mMiD.getMistingState() != mApp.getCpyProduct().mMiD.getMistingState()) {
            visibity = View.VISIBLE;
		}
        else if (mApp.getOrgProduct().mGD.isNameDifferent(mApp.getCpyProduct().mGD.getName())) {
            visibity = View.VISIBLE;
        }
        else {
            visibity = View.INVISIBLE;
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
    public void enableView(View v, boolean enable) {
        v.setEnabled(enable);
    }

	@Override
	protected void onPause() {
		// Runs only when the activity is finishing: an edited copy (misting data or name) is saved
		// as the current product, otherwise the stored current product for this serial number is
		// dropped. Nothing is saved or dropped after a key mismatch.
		if (mThisActivity.isFinishing()) {
            if (!mbluetoothKeyError) {
                if (mApp.getCpyProduct().mMiD.isDifferent(mApp.getOrgProduct().mMiD) ||
                        !mApp.getOrgProduct().mGD.getName().equals(mApp.getCpyProduct().mGD.getName())) {
                    DataManager.saveCurrent(mApp.getCpyProduct());
                } else {
                    DataManager.dropCurrent(mApp.getOrgProduct().mMD.getSN());
                }
            }
		}
		super.onPause();
	}

    /**
     * Any state other than 1 or 2 selects the auto button, but only 3 shows the auto section.
     */
    private void updateOnOffAutoButtons(int state) {
        Button selectedButton;
        if (state == 1) {
            selectedButton = mOnButton;
        }
        else if (state == 2) {
            selectedButton = mOffButton;
        }
        else {
            selectedButton = mAutoButton;
        }
        // The state is written into the copy, so picking a button is itself an edit that
        // updateSendButton and onPause see.
        mApp.getCpyProduct().mMiD.setMistingState(state);
        updateAutoVisibility(state == 3);
        selectCmdButton(selectedButton);
    }

    private void updateAutoVisibility(boolean auto) {
        if (auto) {
            mSection2Title.setVisibility(View.VISIBLE);
            mSection2List.setVisibility(View.VISIBLE);
        }
        else {
            mSection2Title.setVisibility(View.GONE);
            mSection2List.setVisibility(View.GONE);
        }
    }

	/**
	 * Busy shows the shared progress indicator; not busy hides whatever the info manager is
	 * showing.
	 */
	protected void showBusy(boolean busy) {
		if (busy) {
			mApp.mInfoManager.showProgress(this);
		} else {
			mApp.mInfoManager.hide();
		}
	}


	/**
	 * Marks the launch so onResume refreshes instead of re-reading; the info activity's result
	 * returns under request code 4041 in onActivityResult.
	 */
	public void onClickInfo(View v) {
		mLaunched = LAUNCHED_INFO;
        Intent infoIntent = new Intent(this, InfoBleNGActivity.class);
        startActivityForResult(infoIntent, 4041);
		overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
	}

	/**
	 * A changed name is sent first as phase 8, and its answer continues with the program send;
	 * otherwise the copy is checked and, with no errors, sent as phase 4. Errors are listed in a
	 * dialog, prefixed with the auto settings title when the auto command is chosen.
	 */
	@Override
	public void onClickTransmit(View v) {
		if (!mApp.getOrgProduct().mGD.getName().equals(mApp.getCpyProduct().mGD.getName())) {
			// Status polling is stopped so it does not run during the name exchange.
			mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
            nameRequest();
		} else {
			String errors = Utilitaires.checkConsistencyMisting(mApp.getCpyProduct(), mNewCmdManual);
			if (errors.length() == 0) { // aucune erreur
				showBusy(true);
				mApp.mInfoManager.showProgress(this);
				mPhase = 4;
				sendCommand();
			} else { // il est impossible de passer le pgm
				AlertDialog.Builder adb = new AlertDialog.Builder(this);
				if (mNewCmdManual == 3) {
					adb.setMessage(String.format("%s :  \n %s", getString(R.string.reglagesauto), errors));
				}
				else {
					adb.setMessage(errors);
				}
				adb.setTitle(R.string.erreurspgm);
				adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Closing the error dialog re-evaluates the send button; the copy is left
						// unchanged so the user can correct it.
						updateSendButton();
					}
				});
				AlertDialog alert = adb.show();

				// Changement de couleur pour le bouton "OK"
				Button pbutton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
				pbutton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
			}
		}
	}

	/**
	 * Keeps both names for the phase 8 exchange; the name is applied to both products only when
	 * the module's answer comes back.
	 */
	private void nameRequest() {
        mNewName = mApp.getCpyProduct().mGD.getName();
        mOldName = mApp.getOrgProduct().mGD.getName();
        showBusy(true);
		mPhase = 8;
		sendCommand();
	}

	/**
	 * Selection is matched by view id, so exactly one of the three buttons ends up selected when
	 * one of them is passed in.
	 */
	private void selectCmdButton(Button buttonToSelect) {
		Button[] cmdButtons;

		cmdButtons = new Button[] { mOnButton, mOffButton, mAutoButton };
		for (int i = 0; i < cmdButtons.length; i++) {
			if (cmdButtons[i].getId() == buttonToSelect.getId()) {
				cmdButtons[i].setSelected(true);
			} else {
				cmdButtons[i].setSelected(false);
			}
		}
	}

	/**
	 * Each of the three button handlers only changes the pending command and the copy; nothing
	 * reaches the module until the send button is pressed.
	 */
	public void onClickOnButton(View v) {
        mNewCmdManual = 1;
        updateOnOffAutoButtons(mNewCmdManual);
        updateSendButton();
	}

	public void onClickOffButton(View v) {
		mNewCmdManual = 2;
        updateOnOffAutoButtons(mNewCmdManual);
        updateSendButton();
	}

	public void onClickAutoButton(View v) {
		mNewCmdManual = 3;
        updateOnOffAutoButtons(mNewCmdManual);
        updateSendButton();
	}

	/**
	 * Phase 2 always opens a new connection in sendCommand; its answer leads on towards the key
	 * read.
	 */
	@Override
	public void requestRead() {
		showBusy(true);
		mPhase = 2;
		sendCommand();
	}

	/**
	 * Phase 14 runs on the link already open, so it has to follow an answer that left the manager
	 * running.
	 */
	protected void requestReadKey() {
		showBusy(true);
		mPhase = 14;
		sendCommand();
	}

	/**
	 * Phase 1 also reuses the open link; NG products get status, time and configuration frames,
	 * older ones time and misting reads.
	 */
	protected void requestReadSuite() {
		showBusy(true);
		mPhase = 1;
		sendCommand();
	}

	/**
	 * Phases 1 and 14 execute directly on the current link. Phase 4 executes directly when
	 * connected, otherwise it connects and mBleHandler queues the same frames on message 4901.
	 * Phases 2, 3 and 8 always connect first and get their frames from mBleHandler.
	 */
	private void sendCommand() {
		mRequests.clear();
		if (mPhase == 1) {
            if (mApp.getOrgProduct().isBluetoothAndNextGen()) {
                mRequests.addAll(mApp.getBleManager().mFrameManager.statusRequestNG());
                mRequests.addAll(mApp.getBleManager().mFrameManager.setTimeRequestNG());
                mRequests.addAll(mApp.getBleManager().mFrameManager.readConfigRequestNG());
            }
            else {
                mRequests.addAll(mApp.getBleManager().mFrameManager.setTimeRequest());
                mRequests.addAll(mApp.getBleManager().mFrameManager.readMistingRequest());
            }
            mApp.getBleManager().execRequests(mRequests);
		} else if (mPhase == 14) {
			mRequests.addAll(mApp.getBleManager().mFrameManager.installCodeRequest());
			mApp.getBleManager().execRequests(mRequests);
		} else if (mPhase == 4) {
			if(mApp.getBleManager().isConnected()) {
				if(mApp.getOrgProduct().isBluetoothAndNextGen()) {
					if (mApp.getCpyProduct().mMiD.isDifferent(mApp.getOrgProduct().mMiD)) {
						mRequests.addAll(mApp.getBleManager().mFrameManager.configurationRequestNG(mApp.getCpyProduct(), mApp.getOrgProduct()));
					}
					mRequests.addAll(mApp.getBleManager().mFrameManager.manualMistingRequestNG(mNewCmdManual));
				}
				else {
					if (mApp.getCpyProduct().mMiD.isDifferent(mApp.getOrgProduct().mMiD)) {
						mRequests.addAll(mApp.getBleManager().mFrameManager.configurationRequestNR(mApp.getCpyProduct().mMiD));
					}
					mRequests.addAll(mApp.getBleManager().mFrameManager.manualMistingRequest(mNewCmdManual));
				}
				mApp.getBleManager().execRequests(mRequests);
			}
			else {
				// The handler is set before connecting so the connection and answer messages reach
				// this activity.
				mApp.getBleManager().setHandler(mBleHandler);
				mApp.getBleManager().connect(mApp.getOrgProduct());
			}
		} else {
			mApp.getBleManager().setHandler(mBleHandler);
			mApp.getBleManager().connect(mApp.getOrgProduct());
		}
	}

    /**
     * Both alarm flags are cleared on both products before the alarm text is checked, so an alarm
     * missing from this answer is lifted; the text may hold both pile and heure at once.
     */
    private void manageStatusAnswer(Bundle resultBundle) {
        // Erreur / conformité de la programmation
        Bundle infBundle = resultBundle.getBundle("informations");
        if (infBundle != null) {
            mApp.getOrgProduct().mGD.setAlarmeHeure(false);
            mApp.getCpyProduct().mGD.setAlarmeHeure(false);
            mApp.getOrgProduct().mGD.setAlarmePile(false);
            mApp.getCpyProduct().mGD.setAlarmePile(false);

            String alarm;
            alarm = infBundle.getString("alarme");
            if (alarm != null) {
                if (alarm.contains("pile")) {
                    mApp.getOrgProduct().mGD.setAlarmePile(true);
                    mApp.getCpyProduct().mGD.setAlarmePile(true);
                    mBatteryReported = true;

                    AlertDialog.Builder adb = new AlertDialog.Builder(this);
                    adb.setMessage(getString(R.string.batteriealertemessage));
                    adb.setTitle(getString(R.string.batteriealerte));
                    adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
                    AlertDialog alert = adb.show();

                    // Changement de couleur pour le bouton "OK"
                    Button pbutton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                    pbutton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
                }
                if (alarm.contains("heure")) {
                    mApp.getOrgProduct().mGD.setAlarmeHeure(true);
                    mApp.getCpyProduct().mGD.setAlarmeHeure(true);
                }
            }
        }

        // The status is applied to both products but only the original is saved. A module not in
        // misting mode ends here with the mode dialog, skipping the state refresh, the battery
        // check and the send button update.
        Bundle statusBundle = resultBundle.getBundle("statut");
        if (statusBundle != null) {
            Utilitaires.setMistingStatus(mApp.getOrgProduct(), statusBundle);
            DataManager.saveProduct(mApp.getOrgProduct());
            Utilitaires.setMistingStatus(mApp.getCpyProduct(), statusBundle);
            if (!mApp.getOrgProduct().mMiD.isMisting()) {
                showModeDialog();
                return;
            }
            updateState();

            // The buttons follow the state just reported, which also replaces any button choice
            // not yet sent.
            mNewCmdManual = mApp.getCpyProduct().mMiD.getMistingState();
            updateOnOffAutoButtons(mNewCmdManual);

            // phase 2 = première lecture
            if (mPhase == 2 && mApp.getOrgProduct().mMiD.isMisting()) {
                requestReadKey();
            }
        }

        // A zero battery level shows the empty-battery dialog once per activity, and not at all
        // after a battery alarm dialog has already set the flag.
        if ((mApp.getOrgProduct().mGD.getBatterie() == 0) && !mBatteryReported) {
            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            mBatteryReported = true;
            adb.setMessage(R.string.batterievidemessage);
            adb.setTitle(R.string.batterievide);
            adb.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            AlertDialog alert = adb.show();

            // Changement de couleur pour le bouton "OK"
            Button pbutton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
            pbutton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
        }
        updateSendButton();
    }


	/**
	 * An erreurs list means the exchange failed: the manager is stopped and any status in the
	 * answer is still applied. Without status, the lost-connection message is shown once, a
	 * pending phase 4 button choice is reverted to the original state, and the phase returns to 0.
	 */
	protected void manageAnswer(Bundle resultBundle) {
        ArrayList<String> errorsArray = resultBundle.getStringArrayList("erreurs");

		if (errorsArray != null) {
            mApp.stopBleManager();
            Bundle statusBundle = resultBundle.getBundle("statut");
            if (statusBundle != null) {
                manageStatusAnswer(resultBundle);
            }
            else {
                if (!mWarningTold) {  // communication rompue ?
                    mSoundPlayer.playSound(false);
                    mApp.mInfoManager.showMessage(mThisActivity, R.string.connectperdue);
                    mWarningTold = true;
                    if(mPhase == 4) {  // back to previous state of auto button
                        mNewCmdManual = mApp.getOrgProduct().mMiD.getMistingState();
                        updateOnOffAutoButtons(mNewCmdManual);
                    }
                }
                updateState();
                if (mPhase == 4) {
                    mPhase = 0;
                    if (mApp.pushHasBeenReceived) {
                        checkModuleUpdateReceived();
                    }
                }
                mPhase = 0;
            }
		}
		else {
            switch (mPhase) {
            // Phase 1 completes the first read: hasBeenRead is set, module identity is stored in
            // the original, module misting data replace the original's, and the original is saved
            // and copied into the copy.
            case 1: {
                hasBeenRead = true;
                mPhase = 0;

                // Information et Status
                Bundle infoBundle = resultBundle.getBundle("informations");
                if (infoBundle != null) {
                    if (infoBundle.getString("numeroserie") != null) {
                        DataManager.checkClientIdInSN(mApp.getOrgProduct(), infoBundle.getString("numeroserie"));
                    }
                    if (infoBundle.getString("nom") != null)
                        mApp.getOrgProduct().mGD.setName(infoBundle.getString("nom"));
                    if (infoBundle.getString("adressemac") != null)
                        mApp.getOrgProduct().mMD.setAddress(infoBundle.getString("adressemac"));
                    if (infoBundle.getString("software") != null) {
                        mApp.getOrgProduct().mMD.setVSoft(infoBundle.getString("software"));
                    }
                    if (infoBundle.getString("ssid") != null)
                        mApp.getOrgProduct().mGD.setSsidInstall(infoBundle.getString("ssid"));

                    if (infoBundle.getString("uuid") != null) {
                        mApp.getOrgProduct().mMD.setIDWeb(infoBundle.getString("uuid"));
                    }
                    mEnteteTextView.setText(mApp.getCpyProduct().mGD.getName());
                }

                // The module's misting data arrive as a MistingData parcelable; without it the
                // original keeps its stored values.
                MistingData moduleMistingData = resultBundle.getParcelable("brumisation");
                if (moduleMistingData != null) {
                    moduleMistingData.copyFieldsToMisting(mApp.getOrgProduct().mMiD);
                }

                DataManager.dropDfuFile(mApp.getOrgProduct().mMD.getType(), mApp.getOrgProduct().mMD.getAddress());

                mThisActivity.isBleUpdateAvailable(mApp.getOrgProduct(), new Runnable() {
                    public void run() {
                    }
                });

                DataManager.saveProduct(mApp.getOrgProduct());
                mApp.getOrgProduct().copyFieldsTo(mApp.getCpyProduct());

                // With a last product, its misting data replace the copy's, so those edits show up
                // as differences and the send button appears; status and address still come from
                // the original.
                if (mApp.getLastProduct() != null) {
                    mApp.getLastProduct().mMiD.copyFieldsToMisting(mApp.getCpyProduct().mMiD);
                    mApp.getOrgProduct().copyStatusTo(mApp.getCpyProduct());
                    mApp.getCpyProduct().mCD.setAddress(mApp.getOrgProduct().mCD.getAddress());
                    updateSendButton();
                } else {
                    mApp.getOrgProduct().copyFieldsTo(mApp.getCpyProduct());
                    mApp.getOrgProduct().copyStatusTo(mApp.getCpyProduct());
                    mApp.getOrgProduct().mMiD.copyFieldsToMisting(mApp.getCpyProduct().mMiD);
                }
                initUiAfterRead();

                mSection1Adapter.notifyDataSetChanged();
                mSection2Adapter.notifyDataSetChanged();

                // NG answers to phase 1 carry status as well, so it is applied here through the
                // same path as a status answer.
                if (mApp.getOrgProduct().isBluetoothAndNextGen()) {
                    manageStatusAnswer(resultBundle);
                }
            }
            break;
            // Phase 2: older products take the software version first, then the identity fields
            // are stored. Older products continue through manageStatusAnswer, which asks for the
            // key when the module is misting; NG products go straight to the key read.
            case 2: {
                Bundle infoBundle = resultBundle.getBundle("informations");
                if (!mApp.getOrgProduct().isBluetoothAndNextGen()) {
                    if (infoBundle != null) {
                        if (infoBundle.getString("software") != null) {
                            mApp.getOrgProduct().mMD.setVSoft(infoBundle.getString("software"));
                        }
                    }
                    if (mApp.getOrgProduct().isBluetoothAndNextGen()) {
                        mApp.getBleManager().execRequests(mApp.getBleManager().mFrameManager.identificationRequestNG());
                        break;
                    }
                }
                if (infoBundle != null) {
                    if (infoBundle.getString("numeroserie") != null) {
                        DataManager.checkClientIdInSN(mApp.getOrgProduct(), infoBundle.getString("numeroserie"));
                    }
                    if (infoBundle.getString("nom") != null)
                        mApp.getOrgProduct().mGD.setName(infoBundle.getString("nom"));
                    if (infoBundle.getString("adressemac") != null)
                        mApp.getOrgProduct().mMD.setAddress(infoBundle.getString("adressemac"));
                    if (infoBundle.getString("software") != null) {
                        mApp.getOrgProduct().mMD.setVSoft(infoBundle.getString("software"));
                    }
                    if (infoBundle.getString("ssid") != null)
                        mApp.getOrgProduct().mGD.setSsidInstall(infoBundle.getString("ssid"));

                    if (infoBundle.getString("uuid") != null) {
                        mApp.getOrgProduct().mMD.setIDWeb(infoBundle.getString("uuid"));
                    }
                    mEnteteTextView.setText(mApp.getCpyProduct().mGD.getName());
                }
                if (!mApp.getOrgProduct().isBluetoothAndNextGen()) {
                    manageStatusAnswer(resultBundle);
                }
                else {
                    requestReadKey();
                }
            }
                break;
            case 3: {  // ping
                manageStatusAnswer(resultBundle);
            }
            break;
            // Phase 4: an information bundle confirms the send; the copy becomes the original, is
            // saved and reported, the send button hides and the success sound plays. The status
            // part of the answer is applied either way.
            case 4: {  // mise à jour commande
                mPhase = 0;
                Bundle infBundle = resultBundle.getBundle("informations");
                if (infBundle != null) {
                    mApp.getCpyProduct().copyFieldsTo(mApp.getOrgProduct());
                    mApp.getOrgProduct().mMiD.setUpdatedAt(mApp.getCpyProduct().mMiD.getUpdatedAt());
                    DataManager.saveProduct(mApp.getOrgProduct());
                    mEnteteTextView.setText(mApp.getCpyProduct().mGD.getName());
                    mSendButton.setVisibility(View.INVISIBLE);
                    mSoundPlayer.playSound(true);

                    IJCReportModuleDatasSent(mApp.getOrgProduct());
                    IJCReportProgramsDatasSent(mApp.getOrgProduct());
                }
                if (mApp.pushHasBeenReceived) {
                    checkModuleUpdateReceived();
                }
                manageStatusAnswer(resultBundle);
            }
            break;
            // Phase 8: the new name is written to both products and saved, then the program goes
            // out as phase 4 if it passes the check; otherwise the error dialog is shown with the
            // busy indicator hidden.
            case 8: {
                mApp.getOrgProduct().mGD.setName(mNewName);
                mApp.getCpyProduct().mGD.setName(mNewName);
                mApp.getOrgProduct().mGD.setUpdatedAt(mApp.getCpyProduct().mGD.getUpdatedAt());
                DataManager.saveProduct(mApp.getOrgProduct());
                mEnteteTextView.setText(mApp.getCpyProduct().mGD.getName());

                String errors = Utilitaires.checkConsistencyMisting(mApp.getCpyProduct(), mNewCmdManual);
                if (errors.length() == 0) {
                    showBusy(true);
                    mApp.mInfoManager.showProgress(this);
                    mPhase = 4;
                    sendCommand();
                } else {
                    showBusy(false);
                    AlertDialog.Builder adb = new AlertDialog.Builder(this);
                    if (mNewCmdManual == 3) {
                        adb.setMessage(String.format("%s :  \n %s", getString(R.string.reglagesauto), errors));
                    }
                    else {
                        adb.setMessage(errors);
                    }
                    adb.setTitle(R.string.erreurspgm);
                    adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            updateSendButton();
                        }
                    });
                    AlertDialog alert = adb.show();

                    // Changement de couleur pour le bouton "OK"
                    Button pbutton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                    pbutton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
                }
            }
            break;
            // Phase 14: key 0 is stored and the read goes on, a key equal to the stored one also
            // goes on, and any other key stops status polling and opens the prompt. A missing key
            // reads as -1 and is compared like any other value.
            case 14: {
                Bundle infoBundle = resultBundle.getBundle("informations");
                if (infoBundle != null) {
                    mKeyCode = infoBundle.getInt("bluetoothkey", -1);
                    if (mKeyCode == 0) {
                        mApp.getOrgProduct().mGD.setBluetoothKey(mKeyCode);
                        requestReadSuite();
                    } else if (mKeyCode != mApp.getOrgProduct().mGD.getBluetoothKey()) { // mot de passe changé
                        mbluetoothKeyError = true;
                        mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
                        mAlertDlgTitle = R.string.clefchangeetitre;
                        // Posting shows the prompt only after this answer handling returns, on the
                        // same thread.
                        final Handler dlgHandler = new Handler();
                        dlgHandler.post(new Runnable() {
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
            break;

            default:
                break;
            }
        }
	}

	/**
	 * The prompt can be closed only through its buttons. Cancel returns RESULT_BAD_KEY and
	 * finishes; Validate compares the typed number with the module key, saving it and continuing
	 * with phase 1 on a match, or re-opening the prompt with the wrong-key title. Empty input
	 * counts as wrong.
	 */
	public void askForKey() {
		showBusy(false);
		View dialogView = getLayoutInflater().inflate(
				R.layout.simple_edittext_layout, null);
		final EditText keyEditText = (EditText) dialogView
				.findViewById(R.id.editText);
		AlertDialog.Builder adb = new AlertDialog.Builder(this);

		adb.setTitle(getString(mAlertDlgTitle));
		adb.setMessage(getString(R.string.clefsecuritesaisir));

		keyEditText.setHint(R.string.clefsecurite);
		keyEditText.setFocusable(true);
		keyEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
		adb.setView(dialogView);
		// Typed text also passes through mKeyInputFilter as well as the numeric input type.
		keyEditText.setFilters(new InputFilter[] { mKeyInputFilter });
		adb.setNegativeButton(R.string.annuler,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Intent returnIntent = new Intent();
						setResult(RESULT_BAD_KEY, returnIntent);
						finish();
					}
				});

		adb.setPositiveButton(R.string.valider,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(keyEditText.getWindowToken(), 0);
						String value = keyEditText.getText().toString();
						if (value.length() != 0 && mKeyCode == Integer.parseInt(value)) {
							mApp.getOrgProduct().mGD.setBluetoothKey(mKeyCode);
							DataManager.saveProduct(mApp.getOrgProduct());
							requestReadSuite();
						} else {
							mAlertDlgTitle = R.string.cleferronee;
							final Handler dlgHandler = new Handler();
							dlgHandler.post(new Runnable() {
								@Override
								public void run() {
									askForKey();
								}
							});
						}
					}
				});
		AlertDialog aDlg = adb.show();
		aDlg.setCancelable(false);
		// The keyboard is kept open so the key can be typed without tapping the field.
		aDlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		// Changement de couleur pour le bouton "Annuler"
		Button nbutton = aDlg.getButton(DialogInterface.BUTTON_NEGATIVE);
		nbutton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));

		// Changement de couleur pour le bouton "Valider"
		Button pbutton = aDlg.getButton(DialogInterface.BUTTON_POSITIVE);
		pbutton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
	}


	/**
	 * Row 0 edits the span, row 1 the interval; each dialog starts from the copy's current value
	 * and answers through mButtonHandler.
	 */
	public void handleSection1ListClick(int position) {
		switch (position) {
			case 0 : { // Span
				MistingSpanDialog spanDlg = new MistingSpanDialog(this, mButtonHandler, mApp.getCpyProduct().mMiD.getSpan());
				spanDlg.show();
			}
			break;

			case 1 : { // Interval
				MistingIntervalDialog intervalDlg = new MistingIntervalDialog(this, mButtonHandler, mApp.getCpyProduct().mMiD.getInterval());
				intervalDlg.show();
			}
			break;

			default:
				break;
		}
	}

    /**
     * Row 0 edits the running days and row 1 is only a header; rows 2 to 5 open the start/end
     * dialog for slots 0 to 3, passing the slot index so the answer lands on the same slot.
     */
    private void handleSection2ListClick(int position) {
		switch (position) {
			case 0 : {
                MistingDayDialog daydDlg = new MistingDayDialog(this, mButtonHandler, mApp.getCpyProduct().mMiD.getRunningDays());
                daydDlg.show();
            }
			break;

			case 2: case 3: case 4: case 5: {
				MistingStartEndDialog startendDlg = new MistingStartEndDialog(this, mButtonHandler,
						position-2,
						mApp.getCpyProduct().mMiD.mStartEnds[position-2].getFromTime(),
						mApp.getCpyProduct().mMiD.mStartEnds[position-2].getUptoTime());
				startendDlg.show();
			}
			break;

			default:
				break;
		}
	}


	/**
	 * 4041 is the info screen: result 1 starts the firmware update activity, 2 stops the link and
	 * leaves for the module screen. On 4641, RESULT_OK resets the read state so the next onResume
	 * drops the current product and reads from scratch; any other result marks the module offline.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
		super.onActivityResult(requestCode, resultCode, resultIntent);
		switch (requestCode) {
			case 4041: {
                if (resultCode == 1) {
                    launchBleDfuActivity(mApp.getOrgProduct());
                }
                else if (resultCode == 2) {
                    mApp.stopBleManager();
                    Intent intent = new Intent(mThisActivity, ModuleBleActivity.class);
                    startActivity(intent);
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    finish();
                }
			}
			break;

			case 4641: {
				if (resultCode == Activity.RESULT_OK) {
					mLaunched = LAUNCHED_NONE;
                    mApp.setLastProduct(null);
                    isFirstStatus = true;
                    hasBeenRead = false;
				}
				else {
					mSoundPlayer.playSound(false);
					mApp.getOrgProduct().mCD.setOffLine();
					updateState();
					updateSendButton();
				}
			}
			break;

			default : {
			}
			break;
		}
	}

	/**
	 * Shown when the status says the module is not misting; it cannot be cancelled, and OK stops
	 * the link, opens the module screen and finishes this one.
	 */
	protected void showModeDialog() {
		showBusy(false);
		AlertDialog.Builder adb = new AlertDialog.Builder(this);

		adb.setMessage(String.format(getString(R.string.changementmode), getString(R.string.arrosage)));
		adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
                mApp.stopBleManager();
				Intent intent = new Intent(mThisActivity, ModuleBleActivity.class);
				startActivity(intent);
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                finish();
			}
		});
        adb.setCancelable(false);

		AlertDialog alert = adb.show();

		// Changement de couleur pour le bouton "OK"
		Button pbutton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
		pbutton.setTextColor(ContextCompat.getColor(mThisActivity, R.color.welmevio_green));
	}

	/**
	 * Clears one slot to -1/-1, which showStartEnds displays as dashes, then re-sorts the slots
	 * and refreshes the list and send button.
	 */
	public void removeStartTime(int index) {
		IrrigationStartEnd s = mApp.getCpyProduct().mMiD.mStartEnds[index];
		s.setTime(-1, -1);
		mApp.getCpyProduct().mMiD.sortStartEnds();
		updateSendButton();
		mSection2Adapter.notifyDataSetChanged();
	}

	/**
	 * Called on BLE timeout: both products go offline, so updateSendButton disables the send
	 * button, and the buttons return to the copy's state.
	 */
	@Override
	public void bleTimeoutStop() {
		showBusy(false);
		mApp.stopBleManager();
		mApp.getOrgProduct().mCD.setOffLine();
		mApp.getCpyProduct().mCD.setOffLine();
        mSoundPlayer.playSound(false);
        updateOnOffAutoButtons(mApp.getCpyProduct().mMiD.getMistingState());
        updateState();
        updateSendButton();
	}

    /**
     * Module update checks are held back while a phase 4 send is running; manageAnswer calls the
     * check again once it has set the phase back to 0.
     */
    @Override
    protected void checkModuleUpdateReceived(boolean showPopup) {
        if (mPhase != 4) {
            super.checkModuleUpdateReceived(showPopup);
        }
    }

    /**
     * Refreshes the header name and send button after the base class update, since either product
     * may have changed.
     */
    @Override
    protected void updateUI() {
        super.updateUI();
        mEnteteTextView.setText(mApp.getCpyProduct().mGD.getName());
        updateSendButton();
    }

	/**
	 * Lists the auto settings: row 0 running days, row 1 a start/end header, then one row per
	 * start/end slot.
	 */
	private class Section2Adapter extends ArrayAdapter<String> {
		private Context mContext;
		private int mColor;

		private Section2Adapter(Context context, int layoutResourceId) {
			super(context, layoutResourceId);
			mContext = context;
			mColor = Color.BLACK;
		}

		/**
		 * Shows slot rows up to and including the first reset slot among the first three, so one
		 * empty slot is offered for input. Example: slot 0 reset gives 3 rows; slots 0 and 1 set
		 * with slot 2 reset gives 5; none of the first three reset gives 6, all four slots.
		 */
		@Override
		public int getCount() {
			int i;
			for (i=0; i< 3; i++) {
				if (mApp.getCpyProduct().mMiD.mStartEnds[i].isReset()) {
					return 3+i;
				}
			}
			return 6;
		}

		class Holder {
			ImageView ivProduct;
			ImageView ivAlert;
			TextView tvTitle;
			TextView tvInfo;
		}

		/**
		 * A fresh row is inflated every time because rows 0-1 and rows 2-5 use different layouts,
		 * and a recycled convertView could be of the other kind. Only rows 0 and 1 fill the image
		 * and info views.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
			Holder holder = new Holder();
			View row;

			if (position < 2) {
				row = inflater.inflate(R.layout.custom_listitem, parent, false);
				holder.ivProduct = (ImageView) row.findViewById(R.id.productImageView);
				holder.ivAlert = (ImageView) row.findViewById(R.id.alertImageView);
				holder.tvTitle = (TextView) row.findViewById(R.id.titleTextView);
				holder.tvInfo = (TextView) row.findViewById(R.id.infoTextView);
				holder.ivAlert.setVisibility(View.GONE);
				holder.tvTitle.setTextColor(mColor);
			} else {
				row = inflater.inflate(R.layout.startend_listitem, parent, false);
				holder.tvTitle = (TextView) row.findViewById(R.id.titleTextView);
				holder.tvInfo = (TextView) row.findViewById(R.id.textView1);
                holder.tvTitle.setTextColor(mColor);
			}
			row.setTag(holder);

			switch (position) {
			case 0: {
				holder.ivProduct.setVisibility(View.VISIBLE);
				holder.ivProduct.setImageResource(R.drawable.calendar);
				holder.ivProduct.getDrawable().mutate();
				holder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(mContext,R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);
				holder.tvTitle.setText(R.string.Jours);
				
				holder.tvInfo.setText(updateDays(mApp.getCpyProduct().mMiD.getRunningDays()),
						TextView.BufferType.SPANNABLE);
				holder.tvInfo.setVisibility(View.VISIBLE);
			}
				break;
			case 1: {
				holder.ivProduct.setVisibility(View.VISIBLE);
				holder.ivProduct.setImageResource(R.drawable.play);
				holder.ivProduct.getDrawable().mutate();
				holder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(mContext,R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);
				holder.tvTitle.setText(String.format("%s / %s",
						mContext.getString(R.string.debut),
						mContext.getString(R.string.fin)));
				holder.tvInfo.setVisibility(View.GONE);
			}
			break;
			case 2: case 3: case 4: case 5: {
				// Slot rows are numbered from 1 on screen, while the slot index is the position
				// minus 2.
				holder.tvInfo.setText( String.valueOf(position-1));
				showStartEnds(holder.tvTitle, position-2);
			}
			break;

			default:
				break;
			}

			return row;
		}

		/**
		 * Each abbreviation is followed by a space; bit i of jours colours the i-th abbreviation
		 * and its space green, otherwise black. Example: jours 5 has bits 0 and 2 set, so the
		 * first and third abbreviations are green.
		 */
		private Spannable updateDays(int jours) {
			int[] stringDays = {R.string.LundiAbr, R.string.MardiAbr, R.string.MercrediAbr, R.string.JeudiAbr,
					R.string.VendrediAbr, R.string.SamediAbr, R.string.DimancheAbr};

			String text = "";
			int i;
			for (i = 0; i < stringDays.length; i++) {
				text += getString(stringDays[i]) + " ";
			}
			Spannable span = new SpannableString(text);

			int start = 0;
			int end = 0;

			int colorCheck = ContextCompat.getColor(mContext,R.color.welmevio_green);
            int colorUncheck = ContextCompat.getColor(mContext, R.color.blackcolor);
			for (i=0; i < stringDays.length; i++) {
				end += getString(stringDays[i]).length() + 1;
				if (((jours >> i) & 1) == 1) {
					span.setSpan(new ForegroundColorSpan(colorCheck),start, end,Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				} else {
					span.setSpan(new ForegroundColorSpan(colorUncheck),start, end,Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				}
				start = end;
			}
			return span;
		}

		/**
		 * Times are minutes since midnight; a negative value in either one shows dashes. Example:
		 * 810 gives hh 13, mm 30, shown as 13:30 in 24-hour mode or 01:30 PM otherwise; 0 shows
		 * 12:00 AM and 720 shows 12:00 PM.
		 */
		private void showStartEnds(TextView textView, int position) {

			IrrigationStartEnd startEnd;
			startEnd = mApp.getCpyProduct().mMiD.mStartEnds[position];

			if (startEnd.getFromTime() < 0 || startEnd.getUptoTime() < 0) {
				textView.setText(String.format("-- : -- / -- : --"));
			} else {
				int hh, mm;
				hh = startEnd.getFromTime() / 60;
				mm = startEnd.getFromTime() % 60;
                int hh2, mm2;
                hh2 = startEnd.getUptoTime() / 60;
                mm2 = startEnd.getUptoTime() % 60;
                if (DateFormat.is24HourFormat(App.context())) {
                    textView.setText(String.format("%02d:%02d / %02d:%02d", hh, mm, hh2, mm2));
                }
                else {
                    String text;
                    if (hh < 12) {
                        text = String.format("%02d:%02d AM", (hh == 0) ? 12 : hh, mm);
                    }
                    else {
                        text = String.format("%02d:%02d PM", (hh > 12) ? hh - 12 : hh, mm);
                    }
                    if (hh2 < 12) {
                        text += String.format(" / %02d:%02d AM", (hh2 == 0) ? 12 : hh2, mm2);
                    }
                    else {
                        text += String.format(" / %02d:%02d PM", (hh2 > 12) ? hh2 - 12 : hh2, mm2);
                    }
                    textView.setText(text);
                }
			}
		}

	}

    /**
     * Two fixed rows, span and interval, sharing one layout, so recycled rows are reused through
     * the holder stored in the tag.
     */
    private class Section1Adapter extends ArrayAdapter<String> {
        private Context mContext;
        private int mColor;

        private Section1Adapter(Context context, int layoutResourceId) {
            super(context, layoutResourceId);
            mContext = context;
            mColor = Color.BLACK;
        }

        @Override
        public int getCount() {
            return 2;
        }

        class Holder {
            ImageView ivProduct;
            ImageView ivAlert;
            TextView tvTitle;
            TextView tvInfo;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            final Holder holder;

            if (row == null) {
                LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
                holder = new Holder();
                row = inflater.inflate(R.layout.custom_listitem, parent, false);
                holder.ivProduct = (ImageView) row.findViewById(R.id.productImageView);
                holder.ivAlert = (ImageView) row.findViewById(R.id.alertImageView);
                holder.tvTitle = (TextView) row.findViewById(R.id.titleTextView);
                holder.tvInfo = (TextView) row.findViewById(R.id.infoTextView);
                holder.ivAlert.setVisibility(View.GONE);
                holder.tvTitle.setTextColor(mColor);
                row.setTag(holder);
            } else {
                holder = (Holder) row.getTag();
            }

            switch (position) {
            case 0: {
                holder.ivProduct.setImageResource(R.drawable.clock);
                holder.ivProduct.getDrawable().mutate();
                holder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);
                holder.tvTitle.setText(R.string.duree);
                // The span is in seconds, split into hours, minutes and seconds: 3725 gives 01, 02
                // and 05, each followed by its unit string.
                int duree = mApp.getCpyProduct().mMiD.getSpan();
                int hh, mm, ss;
                hh = duree / 3600;
                mm = (duree - hh*3600)/60;
                ss = duree - hh*3600 - mm*60;
                holder.tvInfo.setText(String.format("%02d%s %02d%s %02d%s",
                		 hh, getString(R.string.h),
                		 mm, getString(R.string.m),
                		 ss, getString(R.string.s)));
            }
            break;
            case 1: 
            {
                holder.ivProduct.setImageResource(R.drawable.interval);
                holder.ivProduct.getDrawable().mutate();
                holder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);
                holder.tvTitle.setText(R.string.intervalle);

                // The interval is in seconds, split into days, hours, minutes and seconds: 90061
                // gives 01 for each of the four parts.
                int interval = mApp.getCpyProduct().mMiD.getInterval();
                int jj, hh, mm, ss;
                jj = interval/86400; 
                hh = (interval - 86400*jj)/3600;
                mm = (interval - 86400*jj - hh*3600)/60;
                ss = interval - 86400*jj - hh*3600 - mm*60;

                holder.tvInfo.setText(String.format("%02d%s %02d%s %02d%s %02d%s",
                		 jj, getString(R.string.j),
                		 hh, getString(R.string.h),
                		 mm, getString(R.string.m),
                		 ss, getString(R.string.s)));
            }
            break;

            default:
                break;
            }
            return row;
        }

    }

}
