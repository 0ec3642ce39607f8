/*
 * Shows a relay product's lines, each with an off/on/auto choice, its remaining time and a
 * programming button, plus an internet-access row, and sends the user's edits to the module. Two
 * product objects from the application are used side by side: the original holds what the module
 * reported or accepted, and the copy holds the user's edits. The send button and the
 * synchronisation text follow whenever the two differ. The request hooks are empty in this class,
 * and their answers come back through manageAnswer, manageStatusAnswer and gereReponseOK, which
 * branch on mPhase. While online on a non-Bluetooth link, a status request is rescheduled every
 * STATUS_DELAY milliseconds on mStatusDetectHandler, and that callback is removed before dialogs,
 * child screens and writes.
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import fr.welmevio.solemwf.DataManager;
import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.Utilitaires;
import fr.welmevio.solemwf.com.WebConstants;
import fr.welmevio.solemwf.custom_views.NonScrollableListView;
import fr.welmevio.solemwf.dialogs.NameDialog;
import fr.welmevio.solemwf.dialogs.SpanDialog;
import fr.welmevio.wfblbases.CtesWFBL;
import fr.welmevio.wfblbases.RelayLine;
import fr.welmevio.wfblbases.RelayStatusData;
import fr.welmevio.wfblshared.Product;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class LightActivity extends WFBLActivity {

	public static final int LIGHT_ACTIVITY = 4841;
	/**
	 * Which child screen was started from here (none, info or line settings). onResume uses it to
	 * tell a return from a child screen apart from a first display, then resets it to
	 * LAUNCHED_NONE.
	 */
	private int mLaunched;
	private static final int LAUNCHED_NONE = 0;
	private static final int LAUNCHED_INFO = 1;
	/**
	 * Also used as the request code for the line settings screen, which is why onActivityResult
	 * handles request code 2 as a line configuration result.
	 */
	private static final int LAUNCHED_WIRE = 2;
	private Section1Adapter mSection1Adapter;
	private Section2Adapter mSection2Adapter;
	private NonScrollableListView mSection1List;
	private NonScrollableListView mSection2List;
	/**
	 * Index of the line whose parameters are being edited. It is -1 until a line is chosen, and
	 * the span dialog handler writes its ON time to this index.
	 */
	private int mNumWireSelected;
	protected int mNewCode;
	private ImageView mAlertImageView;
	/**
	 * Passed to postDelayed, so it is in milliseconds: a status poll every 30 seconds.
	 */
	static final int STATUS_DELAY = 30000;
	private ImageView mRssiImageView, mBatteryImageView;
	protected SwipeRefreshLayout swipeLayout;
	protected boolean mImmediateStatus = false;
	/**
	 * When true, the next manageUpdateLineState copies the line states from the original into the
	 * copy and calls initUiAfterRead, then clears the flag. It starts true so the first status
	 * received is applied in full.
	 */
	protected boolean mWithUpdateLineState = true;
	/**
	 * Step of the exchange in progress with the module. The answer handlers branch on it, and
	 * phases 1 and 4 and every error reset it to 0.
	 */
	protected int mPhase = 0;
	private FloatingActionButton mSendButton;
	/**
	 * Reset to 0 before each status refresh requested from statusRefresh or onResume.
	 */
	protected int mStatusLaps;
	private String mErrors;
	/**
	 * Keeps a second span dialog from opening over the first. It is set when the dialog is shown
	 * and cleared by mSpanDialogHandler when the dialog reports back.
	 */
	private boolean mDlgShow = false;

	// *****************
	// *** LifeCycle ***
	// *****************

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.light_activity);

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

		// Fresh creation: no child screen is pending, and the first status answer must still
		// reconcile the copy with the original.
		mLaunched = LAUNCHED_NONE;
		mInForeground = true;
		isFirstStatus = true;
		mSendButton = (FloatingActionButton) findViewById(R.id.sendButton);
		// Hidden until updateSendButton finds a difference between the original and the copy.
		mSendButton.setVisibility(View.GONE);
		// Recopie des donnees de communication vers la copie du produit
		mApp.getOrgProduct().transfertCommunicationDatas(mApp.getCpyProduct());

		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int width = size.x;
		// The banner is decoded for the screen width and a third of the screen height, so the
		// bitmap is sampled down to that size rather than loaded at full resolution.
		int height = size.y / 3;

		ImageView banner = (ImageView) findViewById(R.id.banner);
		banner.setImageBitmap(Utilitaires.decodeSampledBitmapFromResource(
				getResources(), R.drawable.banner_light, width, height));

		mAlertImageView = (ImageView) findViewById(R.id.alertImageView);
		mStateTextView = (TextView) findViewById(R.id.stateTextView);
		mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);

		mSection1List = (NonScrollableListView) findViewById(R.id.section1);
		// The adapter gets mMsgHandler, so off/on/auto changes in a row come back as
		// MSG_UPDATE_TRANSMIT_BUTTON messages instead of direct calls.
		mSection1Adapter = new Section1Adapter(this, R.layout.light_listitem,
				mMsgHandler);
		mSection1List.setAdapter(mSection1Adapter);

		mSection2List = (NonScrollableListView) findViewById(R.id.section2);
		// The internet row is bound to the original product, not the copy, so its switch reads and
		// writes the original's web settings.
		mSection2Adapter = new Section2Adapter(this,
				R.layout.custom_listitem, mApp.getOrgProduct());
		mSection2List.setAdapter(mSection2Adapter);

		swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		swipeLayout
				.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {
						LightActivity.this.onClickRefresh(null);
					}
				});

		swipeLayout.setColorSchemeResources(R.color.welmevio_green,
				R.color.welmevio_green_dark);
		mNumWireSelected = -1;

		mEnteteTextView.setText(mApp.getCpyProduct().mGD.getName());
		initGUID();

		// The first argument is true only when this instance is a LightHTTPActivity, so the
		// internet row starts hidden for every other kind of link.
		InternetButtonVisibility(getClass().equals(LightHTTPActivity.class), mApp.getOrgProduct());
		mRssiImageView = (ImageView) findViewById(R.id.rssiImageView);
		mBatteryImageView = (ImageView) findViewById(R.id.batteryImageView);
		updateState();
		initRunnableStatusDetect();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_info, menu);
		Drawable d = menu.findItem(R.id.info).getIcon();
		d.mutate();
		d.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.toolbar_items_color), PorterDuff.Mode.SRC_ATOP);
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
	public void InternetButtonVisibility(boolean isHTTP, Product product) {
		// Any link other than HTTP hides the internet row. On HTTP, two product types hide it, and
		// so does a product reached by web service but not by net.
		if (!isHTTP) {
			mSection2List.setVisibility(View.GONE);
		} else if ((product.mMD.getType() == 250)
				|| (product.mMD.getType() == 242)) {
			// Pour ces types de produit, l'option internet n'apparait pas
			mSection2List.setVisibility(View.GONE);
		} else {
			if (!product.mCD.isByNet() && product.mCD.isByWebSrv()) {
				mSection2List.setVisibility(View.GONE);
			}
		}
        // Checked after all the branches above, so the installation address hides the row even on
        // an HTTP link that passed them.
        if (product.mCD.getAddress().equals(CtesWFBL.ADDRESSE_INSTALLATION)) {
            mSection2List.setVisibility(View.GONE);
        }
	}

	@Override
	protected void initGUID() {
		mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);
		mEnteteTextView.setText(mApp.getCpyProduct().mGD.getName());
		Drawable d = null;
		// Only two product types get a picture. Any other type leaves d null, which clears the
		// image view.
		switch (mApp.getOrgProduct().mMD.getType()) {
			case 66:
				d = ContextCompat.getDrawable(this, R.drawable.bl_ol_photo);
				break;
			case 67:
				d = ContextCompat.getDrawable(this, R.drawable.wf_ol_photo);
				break;
		}
		ImageView iv = (ImageView) findViewById(R.id.productImageView);
		iv.setImageDrawable(d);
	}

	@Override
	public void onResume() {
		super.onResume();

		mEnteteTextView.setText(mApp.getCpyProduct().mGD.getName());
		// Returning from the info or line screen: the copy is compared with the last saved product
		// when there is one, otherwise with the original. Name and program differences are
		// reported through updateIJCModule and updateIJCPrograms before the lists are redrawn.
		if (mLaunched != LAUNCHED_NONE) {
			mLaunched = LAUNCHED_NONE;
			if (mApp.pushHasBeenReceived) {
				checkModuleUpdateReceived();
			}
			if (mApp.getLastProduct() != null) {
				if (!mApp.getCpyProduct().mGD.getName().equals(mApp.getLastProduct().mGD.getName())) {
					updateIJCModule(mApp.getCpyProduct());
				}
				if (mApp.getCpyProduct().mRD.isProgramDifferent(mApp.getLastProduct().mRD)) {
					updateIJCPrograms(mApp.getCpyProduct());
				}
			} else {
				if (!mApp.getCpyProduct().mGD.getName().equals(mApp.getOrgProduct().mGD.getName())) {
					updateIJCModule(mApp.getCpyProduct());
				}
				if (mApp.getCpyProduct().mRD.isProgramDifferent(mApp.getOrgProduct().mRD)) {
					updateIJCPrograms(mApp.getCpyProduct());
				}
			}

			mSection1Adapter.notifyDataSetChanged();
			mSection2Adapter.notifyDataSetChanged();
			mEnteteTextView.setText(mApp.getCpyProduct().mGD.getName());
			updateSendButton();
			updateState();
			// The application asked for the lines to be refreshed, so line states are taken in
			// full from the next status.
			if (mApp.OLToRefresh) {
				mWithUpdateLineState = true;
				onClickRefresh(null);
			}
		} else if (hasBeenRead) {
			if (mApp.pushHasBeenReceived) {
				checkModuleUpdateReceived();
			}
			mStatusLaps = 0;
			requestStatus();
		} else {
			// First display. A saved last product is kept and reused. Otherwise the saved file for
			// this serial number is dropped and the screen starts from the original alone.
			if (mApp.getLastProduct() != null) {
				initialChoice(true);
			} else {
				// Suppression du fichier de sauvegarde
				DataManager.dropCurrent(mApp.getOrgProduct().mMD.getSN());
				initialChoice(false);
			}
            // Message d'avertissement pour recuperation de configuration automatique en cas d'update?
            if (getClass().equals(LightHTTPActivity.class) || getClass().equals(LightTcpActivity.class)) {
                // Shown only for the HTTP and TCP subclasses.
                showMsgUpdate(mApp.getOrgProduct());
            }

		}
	}

	@Override
	protected void onPause() {
		// Polling stops whenever the screen leaves the foreground. onResume and the answer
		// handlers restart it.
		mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
		if (mThisActivity.isFinishing()) {
			mApp.OLToRefresh = false;
			// On finishing, when the copy matches the original in programs and name, the saved
			// state is dropped. Otherwise the copy is saved, so unsent edits come back as the last
			// product on the next visit.
			if (!mApp.getOrgProduct().mRD.isProgramDifferent(mApp.getCpyProduct().mRD) && mApp.getOrgProduct().mGD.getName().equals(mApp.getCpyProduct().mGD.getName())) {
				DataManager.dropCurrent(mApp.getOrgProduct().mMD.getSN());
			} else {
				DataManager.saveCurrent(mApp.getCpyProduct());
			}
			mApp.OLToRefresh = false;
		}
		super.onPause();
	}

	@Override
	protected void initialChoice(boolean keepLast) {
		// Offline, the screen only shows what is held.
		if (!mApp.getOrgProduct().mCD.isOnline()) {
			mSection1Adapter.notifyDataSetChanged();
			mSection2Adapter.notifyDataSetChanged();
			updateSendButton();
			updateState();
		} else {
			showBusy(true);
			// Online, Bluetooth products are always read first. Other products with a major
			// software version of 4 or more ask for information first, and older ones are read
			// directly; for example, major version 3 goes to requestRead.
			if (Product.isBluetooth(mApp.getOrgProduct().mMD.getType())) {
				requestRead();
			} else if (mApp.getOrgProduct().mMD.getMajorVSoft() >= 4) {
				requestInfo();
			} else {
				requestRead();
			}
		}
	}

	// ****************
	// *** Handlers ***
	// ****************
	
	protected Handler mSpanDialogHandler = new Handler() {
		// mDlgShow is cleared whatever the dialog returned. Only SPAN_OK applies "span_result" as
		// the ON time of the selected line. Polling, removed in onClickParametres, then restarts
		// when the product is online and not on Bluetooth.
		@Override
		public void handleMessage(Message msg) {
			mDlgShow = false;
			switch (msg.what) {
			case SpanDialog.SPAN_OK:
				Bundle resultBundle = msg.getData();
				mApp.getCpyProduct().mRSD.setONTime(mNumWireSelected,
						resultBundle.getInt("span_result"));
				mSection1Adapter.notifyDataSetChanged();
				updateSendButton();
				updateState();
				break;
			}
			if (mApp.getOrgProduct().mCD.isOnline() &&
                    (!Product.isBluetooth(mApp.getOrgProduct().mMD.getType()))) {
				mStatusDetectHandler.postDelayed(mStatusDetectRunnable,
						STATUS_DELAY);
			}
		}
	};
	
	protected Handler mMsgHandler = new Handler() {
		public void handleMessage(Message msg) {
			// The busy indicator is hidden for any message, and messages arriving while the screen
			// is in the background are ignored.
			showBusy(false);
			if (mInForeground) {
				boolean launchAsked = false;
				switch (msg.what) {
				case Section1Adapter.MSG_UPDATE_TRANSMIT_BUTTON:
					int numWire = msg.getData().getInt("numWire");
					int state = msg.getData().getInt("state");
					// Switching a line to on takes its remaining time from the original. If the
					// copy holds no ON time yet, the span dialog opens so one is chosen, and the
					// refresh below is skipped.
					if (state == 1) // Gestion du temps de passage a On quand on
									// vient de programmation en AUTO
					{
						mApp.getCpyProduct().mRSD.setState(
								numWire,
								state,
								0,
								mApp.getOrgProduct().mRSD.getTimeLeft(numWire));
						if (mApp.getCpyProduct().mRSD.getONTime(numWire) == 0) {
							launchAsked = true;
							onClickParametres(numWire, R.id.onRadioButton);
						}
					} else if (state == 2) // Gestion du temps de passage a Auto
											// quand on vient de On
					{
						// Switching to auto opens the line settings screen when the line's first
						// slot starts at 1440, so a schedule is set before sending.
						mApp.getCpyProduct().mRSD.setState(
								numWire,
								state,
								0,
								mApp.getOrgProduct().mRSD.getTimeLeft(numWire));
						int from[] = { 0 };
						int upto[] = { 0 };
						mApp.getCpyProduct().mRD.mLines[numWire].mSlots[0]
								.getTime(from, upto);
						if (from[0] == 1440) {
							launchAsked = true;
							onClickParametres(numWire, R.id.autoRadioButton);
						}
					} else {
						mApp.getCpyProduct().mRSD.setState(
								numWire,
								state,
								0,
								mApp.getOrgProduct().mRSD.getTimeLeft(numWire));
					}
					// When a dialog or screen was opened, its own return path refreshes the button
					// and state.
					if (!launchAsked) {
						updateSendButton();
						updateState();
					}
					break;
				}
			}
		}

	};


	
	// ****************************
	// *** Entree sur une ligne ***
	// ****************************

	public void onClickRefresh(View v) {
		// Ignored in the background. The pending poll is cancelled so the manual request does not
		// run alongside a scheduled one.
		if (mInForeground) {
		    mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
			mImmediateStatus = true;
			if (mApp.getOrgProduct().mCD.isOnline()) {
				requestStatus();
			}
			// The swipe spinner is stopped at once, without waiting for the status answer.
			swipeLayout.setRefreshing(false);
		}
	}
	
	public void onClickParametres(int numWire, int idCheckedRadioButton)
	{
		mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
		mNumWireSelected = numWire;
		// The on choice edits a duration in the span dialog, starting from the copy's current ON
		// time, or from 1440 when that is 0. Any other choice opens the line settings screen.
		if (idCheckedRadioButton == R.id.onRadioButton) {
			int time = 1440;
			if (mApp.getCpyProduct().mRSD.getONTime(mNumWireSelected) != 0) {
				time = mApp.getCpyProduct().mRSD
						.getONTime(mNumWireSelected);
			}
			if (!mDlgShow) {
				mDlgShow = true;
				SpanDialog spanDlg = new SpanDialog(this, mSpanDialogHandler,
						time, true);
				spanDlg.show();
			}
		} else {
			mApp.setCpyProduct(mApp.getCpyProduct());
			Intent paramIntent = new Intent(this, WireActivity.class);
			paramIntent.putExtra("fr.welmevio.solemwf.numWire", mNumWireSelected);
			// mLaunched makes onResume reconcile on return. Request code 2 is handled by case 2 of
			// onActivityResult.
			mLaunched = LAUNCHED_WIRE;
			startActivityForResult(paramIntent, LAUNCHED_WIRE);
			// slide de l'activite de droite a gauche
			overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
		}
	}

	public void onClickParametres(View v) {

		// The program button sits two levels below the row that holds the radio group, so the row
		// is found through the parent of the parent. Any missing level or radio group ends the
		// click silently.
		View relLayout = (View) v.getParent();
		if (relLayout != null) {
			View linLayout = (View) relLayout.getParent();
			if (linLayout != null) {
				RadioGroup rg = (RadioGroup) linLayout
						.findViewById(R.id.offOnAutoRadioGroup);
				if (rg != null) {
					// The line index comes from the button's position in the list, and the mode
					// from the group's checked button.
					onClickParametres(mSection1List.getPositionForView(v),
							rg.getCheckedRadioButtonId());
				}
			}
		}
	}

	@Override
	public void onClickTransmit(View v) {
        // Disabled at once so a second tap cannot send twice. updateSendButton enables it again
        // once it is visible and the product is online.
        enableView(mSendButton, false);
		// A changed name goes first through nameRequest, except on the TCP subclass. Its phase 8
		// answer stores the name and then runs configRequest.
		if (!mApp.getOrgProduct().mGD.getName().equals(mApp.getCpyProduct().mGD.getName()) &&
                (!getClass().equals(LightTcpActivity.class))) {
			mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
			nameRequest();
		} else {
			String errors = Utilitaires.checkConsistencyRelay(mApp
					.getCpyProduct());
			// An empty error string means the copy passed the relay consistency check. Otherwise
			// the errors are listed, and OK refreshes the button, which enables it again.
			if (errors.length() == 0) {
				mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
				showBusy(true);
				configRequest();
			} else {
				AlertDialog.Builder adb = new AlertDialog.Builder(this);
				adb.setMessage(errors);
				adb.setTitle(R.string.erreurspgm);

				adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						updateSendButton();
						updateState();
					}
				});
				Button pbutton = adb.show().getButton(DialogInterface.BUTTON_POSITIVE);
				pbutton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
			}
		}
	}

	public void onClickInfo(View v) {
		// Marks the info screen as launched so onResume takes the return path. clickInfo is empty
		// in this class.
		mLaunched = LAUNCHED_INFO;
		clickInfo();
	}

	@Override
	public void clickInfo() {
	}

	// ********************
	// *** Interactions ***
	// ********************


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
		// Request code 2 comes from onClickParametres. The other two codes are handled by
		// resultCode alone.
		super.onActivityResult(requestCode, resultCode, resultIntent);
		switch (requestCode) {
		case 2: // Configuration d'une ligne
			if (resultCode == Activity.RESULT_OK) {
				mSection1Adapter.notifyDataSetChanged();
				updateSendButton();
				updateState();
			}
			break;
		case 4041:
			if (resultCode == 1) {
				launchBleDfuActivity(mApp.getOrgProduct());
			}
			break;
		// On RESULT_OK, mLaunched, the last product, isFirstStatus and hasBeenRead are all reset,
		// so the next onResume falls through to initialChoice and a full read. Any other result
		// marks the product offline.
		case 4641:
			if (resultCode == Activity.RESULT_OK) {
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
		}
		// Runs for every request code and result, restarting polling when online and not on
		// Bluetooth.
		if (mApp.getOrgProduct().mCD.isOnline() &&
				(!Product.isBluetooth(mApp.getOrgProduct().mMD.getType()))) {
			mStatusDetectHandler.postDelayed(mStatusDetectRunnable, STATUS_DELAY);
		}
	}

	protected void updateSendButton() {
		// The button is shown when programs, relay status data or name differ between the original
		// and the copy. It is enabled only while online, and its enabled state is left as it was
		// when hidden.
		int visibity = View.INVISIBLE;
		if (mApp.getOrgProduct().mRD.isProgramDifferent(
				mApp.getCpyProduct().mRD)) {
			visibity = View.VISIBLE;
		} else if (mApp.getOrgProduct().mRSD.isProgramDifferent(
				mApp.getCpyProduct().mRSD)) {
			visibity = View.VISIBLE;
		} else if (mApp.getOrgProduct().mGD.isNameDifferent(mApp.getCpyProduct().mGD.getName())) {
			visibity = View.VISIBLE;
		}

		mSendButton.setVisibility(visibity);
		if (visibity == View.VISIBLE)
		{
		    if (mApp.getOrgProduct().mCD.isOnline())
		    {
                enableView(mSendButton, true);
		    }
		    else
            {
                enableView(mSendButton, false);
            }
		}
	}

	protected void showBusy(boolean busy) {
        if (busy) {
            mApp.mInfoManager.showProgress(mThisActivity);
        } else {
            mApp.mInfoManager.hide();
        }
	}

	// **********************
	// *** Adapter Sect 1 ***
	// **********************

	private class Section1Adapter extends ArrayAdapter<String> {

		/**
		 * Fields for the line list. Rows are built from the copy product held by the activity.
		 */
		private Context mContext;
		private int mLayoutResourceId;
		private Handler mParentHandler;
		/**
		 * Message code sent to the activity's handler when a row's mode changes.
		 */
		public static final int MSG_UPDATE_TRANSMIT_BUTTON = 769;
		private boolean mGrayed = false;

		public Section1Adapter(Context context, int layoutResourceId,
				Handler handler) {
			super(context, layoutResourceId);
			mContext = context;
			mLayoutResourceId = layoutResourceId;
			mParentHandler = handler;

		}

		@Override
		public int getCount() {
			// One row per line of the copy, so the list length follows its mLines array.
			return mApp.getCpyProduct().mRD.mLines.length;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			int textColor = Color.BLACK;
			if (mGrayed) {
				textColor = Color.LTGRAY;
			}
			Holder holder = null;
			// Recherche du layout correspondant pour la premiere ligne et les
			// suivantes
			if (row == null) {
				LayoutInflater inflater = ((Activity) mContext)
						.getLayoutInflater();
				row = inflater.inflate(mLayoutResourceId, parent, false);

				holder = new Holder();
				holder.tvNum = (TextView) row.findViewById(R.id.numLigneTextView);
				holder.etNom = (TextView) row.findViewById(R.id.nomLigneTextView);
				holder.tvDuree = (TextView) row
						.findViewById(R.id.dureeLigneTextView);
				holder.rgOffOnAuto = (RadioGroup) row
						.findViewById(R.id.offOnAutoRadioGroup);
				holder.btProgram = (Button) row
						.findViewById(R.id.programButton);
				holder.btProgram.setTag(holder.rgOffOnAuto.getId());

				// Mise a jour couleur icone
				Drawable d = holder.btProgram.getBackground();
				// mutate gives this button its own drawable state, so the tint does not spread to
				// other views sharing the same background.
				d.mutate();

				// Mise a jour couleur icone
				d.setColorFilter(ContextCompat.getColor(mContext, R.color.welmevio_green),
						PorterDuff.Mode.SRC_ATOP);

				row.setTag(holder);
			} else {
				holder = (Holder) row.getTag();
			}

			holder.tvNum.setTextColor(textColor);
			holder.etNom.setTextColor(textColor);
			holder.tvDuree.setTextColor(textColor);
			holder.btProgram.setTextColor(textColor);

			// The row position is stored on the radio group, so the listener reads the right line
			// index even after the view is recycled for another position.
			holder.rgOffOnAuto.setTag(position);
			// The listener is removed before check() below, so restoring the stored mode does not
			// report as a user change.
			holder.rgOffOnAuto.setOnCheckedChangeListener(null);

			holder.tvNum.setText(String.format("%d.", (position + 1)));
			holder.etNom.setText(mApp.getCpyProduct().mRD.mLines[position].getName());

			// The remaining time is hidden when 0 and otherwise shown as two two-digit fields; for
			// example, 125 gives 125/60 = 2 and 125%60 = 5, shown as "02:05".
			int duree = mApp.getCpyProduct().mRSD.getTimeLeft(position);
			if (duree == 0) {
				holder.tvDuree.setVisibility(View.INVISIBLE);
			} else {
				holder.tvDuree.setVisibility(View.VISIBLE);
			}
			holder.tvDuree.setText(String.format("%02d:%02d", (duree / 60),
					(duree % 60)));

			// Mise a jour valeur des 3 boutons radio
			if (mApp.getCpyProduct().mRSD
					.getState(position) == 0) {
				// Mode 0 checks off, mode 1 checks on, and any other value checks auto. The
				// program button below stays enabled except in off.
				holder.rgOffOnAuto.check(R.id.offRadioButton);
			} else if (mApp.getCpyProduct().mRSD
					.getState(position) == 1) {
				holder.rgOffOnAuto.check(R.id.onRadioButton);
			} else {
				holder.rgOffOnAuto.check(R.id.autoRadioButton);
			}

			// Activation du bouton de programmation
			holder.btProgram.setEnabled(mApp.getCpyProduct().mRSD
					.getState(position) != 0);

			// Mise en place de l'intercepteur qui gere les clicks sur les
			// boutons off / on / auto
			holder.rgOffOnAuto
					.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(RadioGroup group,
								int checkedId) {
							// The line index set on the group's tag in getView.
							int numWire = (Integer) group.getTag();
							Button btProgram = (Button) ((View) group
									.getParent()).findViewById(R.id.programButton);
							btProgram.setEnabled(checkedId != R.id.offRadioButton);
							int stateOld = mApp.getCpyProduct().mRSD
									.getState(numWire);
							int stateNew = 0;
							if (checkedId == R.id.offRadioButton) {
								stateNew = 0;
							} else if (checkedId == R.id.onRadioButton) {
								stateNew = 1;
							} else {
								stateNew = 2;
							}
							// A message is sent only for a real change. It carries the line index
							// and the new mode (0 off, 1 on, 2 auto) to mMsgHandler, which updates
							// the copy.
							if (stateNew != stateOld) {
								Message msg = Message
										.obtain(mParentHandler);
								msg.what = MSG_UPDATE_TRANSMIT_BUTTON;
								Bundle result = new Bundle(1);
								result.putInt("numWire", numWire);
								result.putInt("state", stateNew);
								msg.setData(result);
								msg.sendToTarget();
							}
						}
					});
			return row;
		}

		class Holder {
			TextView tvNum;
			TextView etNom;
			TextView tvDuree;
			RadioGroup rgOffOnAuto;
			Button btProgram;
		}
	}

	// **********************
	// *** Adapter Sect 2 ***
	// **********************

	private class Section2Adapter extends ArrayAdapter<String> {

		private Context mContext;
		/**
		 * Title colour, black or light grey from setGrayed. It is applied when a row is built and
		 * again when one is reused.
		 */
		private int mColor;
		private Product mProduct;

		public Section2Adapter(Context context, int layoutResourceId,
				Product p) {
			super(context, layoutResourceId);
			mContext = context;
			mColor = Color.BLACK;
			mProduct = p;

		}

		public void setGrayed(boolean gray) {

			mColor = gray ? Color.LTGRAY : Color.BLACK;
		}

		@Override
		public int getCount() {
			// The section always has exactly one row, the internet-access row.
			return 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			Holder holder = null;
			if (row == null) {
				LayoutInflater inflater = ((Activity) mContext)
						.getLayoutInflater();
				holder = new Holder();
				row = inflater.inflate(R.layout.internet_listitem, parent,
						false);

				holder.ivProduct = (ImageView) row
						.findViewById(R.id.productImageView);
				holder.internetSwitch = (Switch) row
						.findViewById(R.id.internetSwitch);
				holder.tvTitle = (TextView) row
						.findViewById(R.id.titleTextView);
				holder.tvTitle.setTextColor(mColor);

				// Only position 0 exists, so only its icon and title are set.
				switch (position) { // row number
				case 0:
					holder.ivProduct
							.setImageResource(R.drawable.internet);
					holder.ivProduct.getDrawable().mutate();
					holder.ivProduct.getDrawable().setColorFilter(
							ContextCompat.getColor(mContext, R.color.welmevio_green),
							PorterDuff.Mode.SRC_ATOP);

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

			// Cleared before setChecked, so binding the saved web setting does not trigger a
			// write.
			holder.internetSwitch.setOnCheckedChangeListener(null);
			// A web service value of 1 shows the switch as on; any other value shows it as off.
			if (mProduct.mGD.getWebSrv() == 1) {
				holder.internetSwitch.setChecked(true);
			} else {
				holder.internetSwitch.setChecked(false);
			}
			final Holder capturedHolder = holder;
			holder.internetSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Polling stops and the switch stays disabled until the list is rebound, which
					// re-enables it while online.
					mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
					capturedHolder.internetSwitch.setEnabled(false);
					if (isChecked) {
						mApp.mInfoManager.showProgress(mThisActivity);
						// Turning on first runs the serial-number blacklist check, and the rest
						// runs in its callback.
						checkSnBlacklist(new Runnable() {
							@Override
							public void run() {
                                if (DataManager.checkBlacklisted(mApp.getOrgProduct().mMD.getSN())) {
									showBlackListedPopup();
									// The listener is dropped before unchecking so the off branch
									// below does not run. Rebinding then restores the listener and
									// the state.
									capturedHolder.internetSwitch.setOnCheckedChangeListener(null);
									capturedHolder.internetSwitch.setChecked(false);
                                    mSection2Adapter.notifyDataSetChanged();
								} else {
									JSONObject user = new JSONObject();
									// The token and user JSON come from shared preferences under
									// the application key. A malformed user string or missing "id"
									// leaves id empty, and either empty value shows the internet
									// alert instead of enabling.
									String token = mThisActivity.getSharedPreferences(mApp.getKey(), 0).getString("token","");
									String userString = mThisActivity.getSharedPreferences(mApp.getKey(), 0).getString("user","");
									try {
										user = new JSONObject(userString);
									} catch (JSONException ignored) {}
									String id = "";
									try {
										id = user.getString("id");
									} catch (JSONException ignored) {}
									if ((token.isEmpty()) || (id.isEmpty())) {
										mApp.mInfoManager.hide();
										showInternetAlert();
										mSection2Adapter.notifyDataSetChanged();
									} else {
										// The original product is switched to web service with the
										// domain from WebConstants, saved, and the internet
										// parameters are written to the module. mInternetChange is
										// cleared in gereReponseOK.
										mApp.getOrgProduct().mGD.setWebSrv(1);
										mApp.getOrgProduct().mGD.setWebURL(WebConstants.getDomain(mApp));
										mApp.getOrgProduct().mGD.setWebSite("PlaceHolder");
										mApp.getOrgProduct().mGD.setWebGID("00000000000000000000000000000001");
										DataManager.saveProduct(mApp.getOrgProduct());
										mInternetChange = true;
										ecritParametresInternet();
									}
								}
							}
						});
					} else {
						// Turning off clears the web settings of the product bound to this
						// adapter, saves it and writes the change to the module.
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
			// The switch is usable only while the product is online, which also undoes the disable
			// done in the listener.
			holder.internetSwitch.setEnabled(true);
			if (mProduct.mCD.isOnline()) {
				holder.internetSwitch.setEnabled(true);
			} else {
				holder.internetSwitch.setEnabled(false);
			}
			// The icon set up for position 0 is hidden on every bind.
			holder.ivProduct.setVisibility(View.GONE);
			return row;
		}

		private class Holder {
			ImageView ivProduct;
			TextView tvTitle;
			Switch internetSwitch;
		}
	}

	// *****************
	// *** Commandes ***
	// *****************

	protected void configRequest() {
	}

	/**
	 * The request hooks in this block are empty in this class. initialChoice, onResume,
	 * onClickTransmit and the answer handlers call them, and their answers arrive in manageAnswer
	 * or gereReponseOK.
	 */
	protected void requestInfo() {
	}

	@Override
	protected void requestRead() {
	}

	protected void requestReadKey() {
	}

	protected void askForKey() {
	}

	protected void requestReadSuite() {
	}

	protected void requestStatus() {
	}

	protected void nameRequest() {
	}

	@Override
	protected void ecritParametresInternet() {
	}

	// ***************************
	// *** Gestion des Réponses ***
	// ***************************

	protected void manageStatusAnswer(Bundle resultBundle) {
		// An "alarme" value of "heure" sets the time alarm on both products, and a missing value
		// clears it. Any other value leaves it unchanged.
		Bundle infBundle = resultBundle.getBundle("informations");
		if (infBundle != null) {
			String alarm = infBundle.getString("alarme");
			if (alarm != null) {
				if (alarm.equalsIgnoreCase("heure")) {
					mApp.getOrgProduct().mGD.setAlarmeHeure(true);
					mApp.getCpyProduct().mGD.setAlarmeHeure(true);
				}
			} else {
				mApp.getOrgProduct().mGD.setAlarmeHeure(false);
				mApp.getCpyProduct().mGD.setAlarmeHeure(false);
			}
		}
		// Snapshot of the copy's status before the answer overwrites it, so manageUpdateLineState
		// can restore the user's line states.
		RelayStatusData rsd = Utilitaires.CopyRelayStatusDataFrom(mApp.getCpyProduct().mRSD);
		ArrayList<Bundle> statusArray = resultBundle.getParcelableArrayList("statut");
		// The received status goes into both products, and only the original is saved.
		if (statusArray != null) {
			Utilitaires.setStatusRelay(mApp.getOrgProduct(), statusArray);
			Utilitaires.setStatusRelay(mApp.getCpyProduct(), statusArray);
			DataManager.saveProduct(mApp.getOrgProduct());
			updateState();
			updateSendButton();
		}
		manageUpdateLineState(rsd);
		// Phase 2 means this status arrived as part of the info sequence. In that case the key is
		// read next, the periodic status poll is not rescheduled yet, and the first status is left
		// to the read that follows.
		if (mPhase != 2) {
			// The first status reconciles the two products once. A saved last product gives the
			// copy its fields, with status and address from the original.
			if (isFirstStatus) {
				boolean updateAfterRead = false;
				if (mApp.getLastProduct() != null) {
					mApp.getLastProduct().copyFieldsTo(mApp.getCpyProduct());
					mApp.getOrgProduct().copyStatusTo(mApp.getCpyProduct());
					mApp.getCpyProduct().mCD.setAddress(mApp.getOrgProduct().mCD.getAddress());
					checkJustCreatedFlags();
				} else {
					// With no saved product, the check for whether the copy differed from the
					// original in name or programs runs before the copy is overwritten.
					if (!mApp.getCpyProduct().mGD.getName().equals(mApp.getOrgProduct().mGD.getName())) {
						updateAfterRead = true;
					} else if (mApp.getCpyProduct().mRD.isProgramDifferent(mApp.getOrgProduct().mRD)) {
						updateAfterRead = true;
					}
					mApp.getOrgProduct().copyFieldsTo(mApp.getCpyProduct());
					mApp.getOrgProduct().copyStatusTo(mApp.getCpyProduct());
					// A difference on a product not yet flagged as just created triggers an
					// automatic backup. Its callback sets both flags before checkJustCreatedFlags.
					if (updateAfterRead &&
							!mApp.getOrgProduct().mGD.isJustCreated() &&
							!mApp.getOrgProduct().mRD.isJustCreated()) {
						addBackup(mThisActivity.getString(R.string.automaticBackup), new Runnable() {
							@Override
							public void run() {
								mApp.getOrgProduct().mGD.setJustCreated(true);
								mApp.getOrgProduct().mRD.setJustCreated(true);
								checkJustCreatedFlags();
							}
						}, null);
					} else {
						checkJustCreatedFlags();
					}
				}
				updateState();
				updateSendButton();
				isFirstStatus = false;
			}
			// Polling is rescheduled only for non-Bluetooth products.
			if (!Product.isBluetooth(mApp.getOrgProduct().mMD.getType())) {
				mStatusDetectHandler.postDelayed(mStatusDetectRunnable, STATUS_DELAY);
			}
		} else {
			requestReadKey();
		}
		mSection1Adapter.notifyDataSetChanged();
	}

	protected boolean manageAnswer(Bundle resultBundle) {
		boolean withoutErrors = true;
		// The presence of an "erreurs" list, even an empty one, counts as failure: the failure
		// sound plays, the product goes offline and the phase returns to 0.
		ArrayList<String> errorsArray = resultBundle
				.getStringArrayList("erreurs");

		if (errorsArray != null) {
			withoutErrors = false;
			mSoundPlayer.playSound(false);
			mApp.getOrgProduct().mCD.setOffLine();
			updateState();
			updateSendButton();
			// A failed phase 4 write still processes a pending push notification.
			switch (mPhase) {
				case 4:
					if (mApp.pushHasBeenReceived) {
						checkModuleUpdateReceived();
					}
					break;
			}
			mPhase = 0;
		} else {
			switch (mPhase) {
				// Phase 1 answers a read. Information fields are applied only for non-Bluetooth
				// products, and each one only when present in the answer.
				case 1:
					hasBeenRead = true;
					mPhase = 0;
					Bundle infoRead = resultBundle.getBundle("informations");
					if (infoRead != null && !Product.isBluetooth(mApp.getOrgProduct().mMD.getType())) {
						if (infoRead.getString("nom") != null) {
							mApp.getOrgProduct().mGD.setName(
									infoRead.getString("nom"));
						}
						if (infoRead.getString("adressemac") != null) {
							mApp.getOrgProduct().mMD.setAddress(
									infoRead.getString("adressemac"));
						}
						if (infoRead.getString("software") != null) {
							mApp.getOrgProduct().mMD.setVSoft(
									infoRead.getString("software"));
						}
						if (infoRead.getString("ssid") != null) {
							mApp.getOrgProduct().mGD.setSsidInstall(
									infoRead.getString("ssid"));
						}
						if (infoRead.getString("uuid") != null) {
							mApp.getOrgProduct().mMD.setIDWeb(infoRead.getString("uuid"));
						}
						mEnteteTextView.setText(mApp.getCpyProduct().mGD.getName());
					}
					// The lines read are copied in order into the original's lines, by index.
					ArrayList<RelayLine> wiresArray = resultBundle.getParcelableArrayList("lignes");
					if (wiresArray != null) {
						for (int w = 0; w < wiresArray.size(); ++w) {
							RelayLine wireOrg = mApp.getOrgProduct().mRD.mLines[w];
							RelayLine wireRead = wiresArray.get(w);
							wireRead.copyFieldsTo(wireOrg);
						}
					}
					// For Bluetooth, the stored firmware file is dropped before checking for an
					// update, and the check's callback does nothing.
					if (Product.isBluetooth(mApp.getOrgProduct().mMD.getType())) {
						DataManager.dropDfuFile(mApp.getOrgProduct().mMD.getType(),
								mApp.getOrgProduct().mMD.getAddress());
						mThisActivity.isBleUpdateAvailable(mApp.getOrgProduct(), new Runnable() {
							@Override
							public void run() {
							}
						});
					}
					DataManager.saveProduct(mApp.getOrgProduct());
					// Non-Bluetooth products request a fresh status. Bluetooth products take their
					// status from this same answer.
					if (!Product.isBluetooth(mApp.getOrgProduct().mMD.getType())) {
						statusRefresh();
					} else {
						// An old-generation read holds no status (an empty list): the status
						// handled in phase 2 stays, and the first status runs on the lines read.
						if (!mApp.getOrgProduct().isBluetoothAndNextGen()) {
							resultBundle.remove("statut");
						}
						manageStatusAnswer(resultBundle);
					}
					updateSendButton();
					initUiAfterRead();
					mEnteteTextView.setText(mApp.getCpyProduct().mGD.getName());
					break;
				case 2:
					// Phase 2 answers the information request. The next-generation check is
					// repeated after setVSoft, so a version that changes its result sends the
					// next-generation identification request and ends this answer.
					if (!mApp.getOrgProduct().isBluetoothAndNextGen()) {
						Bundle version = resultBundle.getBundle("informations");
						if (version != null && version.getString("software") != null) {
							mApp.getOrgProduct().mMD.setVSoft(version.getString("software"));
						}
						if (mApp.getOrgProduct().isBluetoothAndNextGen()) {
							mApp.getBleManager().execRequests(mApp.getBleManager()
									.mFrameManager.identificationRequestNG());
							break;
						}
					}
					Bundle infoBundle = resultBundle.getBundle("informations");
					if (infoBundle != null) {
                        // The serial number is checked against the client id through DataManager.
                        if (infoBundle.getString("numeroserie") != null) {
                            DataManager.checkClientIdInSN(mApp.getOrgProduct(), infoBundle.getString("numeroserie"));
                        }
						if (infoBundle.getString("nom") != null) {
							mApp.getOrgProduct().mGD.setName(
									infoBundle.getString("nom"));
						}
						if (infoBundle.getString("adressemac") != null) {
							mApp.getOrgProduct().mMD.setAddress(
									infoBundle.getString("adressemac"));
						}
						if (infoBundle.getString("software") != null) {
							mApp.getOrgProduct().mMD.setVSoft(
									infoBundle.getString("software"));
						}
						if (infoBundle.getString("ssid") != null) {
							mApp.getOrgProduct().mGD.setSsidInstall(
									infoBundle.getString("ssid"));
						}
						if (infoBundle.getString("uuid") != null) {
							mApp.getOrgProduct().mMD.setIDWeb(infoBundle.getString("uuid"));
						}
						mEnteteTextView.setText(mApp.getCpyProduct().mGD.getName());
					}
					// Without a saved last product, the copy starts from the original.
					// manageStatusAnswer then sees mPhase 2 and asks for the key. Next-generation
					// products ask for the key directly.
					if (!mApp.getOrgProduct().isBluetoothAndNextGen()) {
						if (mApp.getLastProduct() == null) {
							mApp.getOrgProduct().copyFieldsTo(mApp.getCpyProduct());
						}
						manageStatusAnswer(resultBundle);
					} else {
						requestReadKey();
					}
					break;
				// Phase 8 answers the name write: the new name goes into both products, then the
				// relay program is checked and sent, or its errors are listed.
				case 8:
					mApp.getOrgProduct().mGD.setName(mNewName);
					mApp.getCpyProduct().mGD.setName(mNewName);
					mApp.getOrgProduct().mGD.setUpdatedAt(mApp.getCpyProduct().mGD.getUpdatedAt());
					DataManager.saveProduct(mApp.getOrgProduct());
					mEnteteTextView.setText(mApp
							.getCpyProduct().mGD.getName());
					String errors = Utilitaires
							.checkConsistencyRelay(mApp.getCpyProduct());
					if (errors.length() == 0) {
						configRequest();
					} else {
						showBusy(false);
						AlertDialog.Builder adb = new AlertDialog.Builder(this);
						adb.setMessage(errors);
						adb.setTitle(R.string.erreurspgm);

						adb.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										updateSendButton();
										updateState();
									}
								});
						Button pbutton = adb.show().getButton(DialogInterface.BUTTON_POSITIVE);
						pbutton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
					}
					break;
				// Phase 4 answers the program write. ON times are cleared on both products for
				// every line not in mode 1, the copy's programs become the original's, and the
				// success sound plays.
				case 4:
					mPhase = 0;
					Bundle infoBundle2 = resultBundle
							.getBundle("informations");
					if (infoBundle2 != null) {
						if (infoBundle2.getString("nom") != null) {
							mApp.getOrgProduct().mGD.setName(
									infoBundle2.getString("nom"));
						}
						for (int i = 0; i < mApp.getCpyProduct().mRD.mLines.length; ++i) {
							if (mApp.getCpyProduct().mRSD
									.getState(i) != 1) {
								mApp.getCpyProduct().mRSD.setONTime(i, 0);
								mApp.getOrgProduct().mRSD.setONTime(i, 0);
							}
						}
						mApp.getCpyProduct().mRD
								.copyFieldsTo(mApp.getOrgProduct().mRD);
						DataManager.saveProduct(mApp.getOrgProduct());
						mEnteteTextView.setText(mApp.getCpyProduct().mGD.getName());
						updateSendButton();
						updateState();
						mSoundPlayer.playSound(true);
                        if ((!Product.isBluetooth(mApp.getOrgProduct().mMD.getType()))) {
                            statusRefresh();
                        }
					}
                    // Sent even when the answer holds no information bundle.
                    IJCReportModuleDatasSent(mApp.getOrgProduct());
                    IJCReportProgramsDatasSent(mApp.getOrgProduct());
                    if (mApp.pushHasBeenReceived) {
                        checkModuleUpdateReceived();
                    }
				// Phase 4 has no break, so a successful write also runs the status handling.
				// mPhase is already 0 there, so manageStatusAnswer takes its polling path rather
				// than asking for the key.
				case 3:
					manageStatusAnswer(resultBundle);
					break;
				case 14:
					Bundle infoKey = resultBundle
							.getBundle("informations");
					if (infoKey != null) {
						// A missing key reads as -1. A key of 0 is stored and the read continues.
						mKeyCode = infoKey
								.getInt("bluetoothkey", -1);
						if (mKeyCode == 0) {
							mApp.getOrgProduct().mGD.setBluetoothKey(mKeyCode);
							requestReadSuite();
						} else {
							// A key different from the stored one stops polling and flags the
							// error. askForKey is posted so it runs after the current answer has
							// finished.
							if (mKeyCode != mApp.getOrgProduct().mGD
									.getBluetoothKey()) {
								mbluetoothKeyError = true;
								mStatusDetectHandler
										.removeCallbacks(mStatusDetectRunnable);
								mAlertDlgTitle = R.string.clefchangeetitre;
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
					break;
			}
		}

		mSection1Adapter.notifyDataSetChanged();
		return withoutErrors;
	}
	
	protected void gereReponseOK() {

		showBusy(false);
		// Any pending internet change counts as done once an OK answer arrives.
		if (mInternetChange) {
			mInternetChange = false;
		}

		switch (mPhase) {
		// Phase 1: the original's name and data are saved, and non-Bluetooth products refresh
		// their status.
		case 1:
			mPhase = 0;
			mEnteteTextView.setText(mApp.getCpyProduct().mGD.getName());
			DataManager.saveProduct(mApp.getOrgProduct());
			updateSendButton();
			updateState();
            if ((!Product.isBluetooth(mApp.getOrgProduct().mMD.getType()))) {
                statusRefresh();
            }
			break;

		case 4:
			mPhase = 0;
			// Phase 4: the whole copy becomes the original. ON times are then cleared on both
			// products for lines not in mode 1, before saving and reporting the sent data.
			mApp.getCpyProduct().copyFieldsTo(mApp.getOrgProduct());
			for (int i = 0; i < mApp.getCpyProduct().mRD.mLines.length; ++i) {
				if (mApp.getCpyProduct().mRSD
						.getState(i) != 1) {
					mApp.getOrgProduct().mRSD.setONTime(i, 0);
					mApp.getCpyProduct().mRSD.setONTime(i, 0);
				}
			}
			mApp.getCpyProduct().mRD
					.copyFieldsTo(mApp.getOrgProduct().mRD);
			DataManager.saveProduct(mApp.getOrgProduct());
			updateSendButton();
			updateState();
			mSoundPlayer.playSound(true);
            IJCReportModuleDatasSent(mApp.getOrgProduct());
            IJCReportProgramsDatasSent(mApp.getOrgProduct());
            if ((!Product.isBluetooth(mApp.getOrgProduct().mMD.getType()))) {
                statusRefresh();
            }
			if (mApp.pushHasBeenReceived) {
				checkModuleUpdateReceived();
			}
			break;
		// Phase 3 marks the product read, and the status already stored in the original is
		// applied.
		case 3:
			hasBeenRead = true;
			gereStatusHTTP();
			break;

		// Same name handling as phase 8 in manageAnswer, without hiding the busy indicator first.
		case 8:
			mApp.getOrgProduct().mGD.setName(mNewName);
			mApp.getCpyProduct().mGD.setName(mNewName);
			mApp.getOrgProduct().mGD.setUpdatedAt(mApp.getCpyProduct().mGD.getUpdatedAt());
			DataManager.saveProduct(mApp.getOrgProduct());
			mEnteteTextView.setText(mApp.getCpyProduct().mGD.getName());
			String errors = Utilitaires.checkConsistencyRelay(mApp.getCpyProduct());
			if (errors.length() == 0) {
				configRequest();
			} else {
				AlertDialog.Builder adb = new AlertDialog.Builder(this);
				adb.setMessage(errors);
				adb.setTitle(R.string.erreurspgm);

				adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						updateSendButton();
						updateState();
					}
				});
				Button pbutton = adb.show().getButton(DialogInterface.BUTTON_POSITIVE);
				pbutton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
			}
			break;

        case 13:
            DataManager.saveProduct(mApp.getOrgProduct());
            mEnteteTextView.setText(mApp.getCpyProduct().mGD.getName());
			// Phase 13 after a blacklist operation starts a new read. Otherwise it plays the
			// success sound and resumes polling.
			if (mBlacklistOperation) {
				mBlacklistOperation = false;
				requestRead();
			} else {
				mSoundPlayer.playSound(true);
				mStatusDetectHandler.postDelayed(mStatusDetectRunnable, STATUS_DELAY);
			}
			break;

		}
		mSection1Adapter.notifyDataSetChanged();
		mSection2Adapter.notifyDataSetChanged();
	}

	/**
	 * Counterpart of manageStatusAnswer for answers without a status bundle: the status is taken
	 * from the original product, and polling is always rescheduled.
	 */
	private void gereStatusHTTP() {

		// Snapshot of the copy's line states before copyStatusTo overwrites them.
		RelayStatusData	rsd = Utilitaires.CopyRelayStatusDataFrom(mApp.getCpyProduct().mRSD);
		mApp.getOrgProduct().copyStatusTo(mApp.getCpyProduct());
		mApp.getCpyProduct().mGD.setAlarmeHeure(mApp.getOrgProduct().mGD.getAlarmeHeure());
		updateState();
		manageUpdateLineState(rsd);
		mStatusDetectHandler.postDelayed(mStatusDetectRunnable, STATUS_DELAY);
		if (isFirstStatus) {
			boolean updateAfterRead = false;
			if (mApp.getLastProduct() != null) {
				mApp.getLastProduct().copyFieldsTo(mApp.getCpyProduct());
				mApp.getOrgProduct().copyStatusTo(mApp.getCpyProduct());
				mApp.getCpyProduct().mCD.setAddress(mApp.getOrgProduct().mCD.getAddress());
				checkJustCreatedFlags();
			} else {
				if (!mApp.getCpyProduct().mGD.getName().equals(mApp.getOrgProduct().mGD.getName())) {
					updateAfterRead = true;
				} else if (mApp.getCpyProduct().mRD.isProgramDifferent(mApp.getOrgProduct().mRD)) {
					updateAfterRead = true;
				}
				mApp.getOrgProduct().copyFieldsTo(mApp.getCpyProduct());
				mApp.getOrgProduct().copyStatusTo(mApp.getCpyProduct());
				if (updateAfterRead &&
						!mApp.getOrgProduct().mGD.isJustCreated() &&
						!mApp.getOrgProduct().mRD.isJustCreated()) {
					addBackup(mThisActivity.getString(R.string.automaticBackup), new Runnable() {
						@Override
						public void run() {
							mApp.getOrgProduct().mGD.setJustCreated(true);
							mApp.getOrgProduct().mRD.setJustCreated(true);
							checkJustCreatedFlags();
						}
					}, null);
				} else {
					checkJustCreatedFlags();
				}
			}
			updateState();
			updateSendButton();
		}
		// Cleared even when it was already false, so only the first call reconciles the products.
		isFirstStatus = false;
	}

	/**
	 * Resets the lap counter and asks for a status; used after reads, writes and name changes.
	 */
	private void statusRefresh() {
		mStatusLaps = 0;
		requestStatus();
	}

	/**
	 * Body of the periodic status runnable; Bluetooth products are never polled here.
	 */
	@Override
	protected void fonctionRunnableStatusDetect() {
        if ((!Product.isBluetooth(mApp.getOrgProduct().mMD.getType()))) requestStatus();
	}
	
	private void manageUpdateLineState(RelayStatusData rsd) {

		// Clears the application's refresh request, since this status answers it.
		mApp.OLToRefresh = false;
		for (int i = 0; i < 4; ++i) {
			// Covers line indexes 0 to 3. With the flag set, line states come from the module;
			// without it, they come from the snapshot, so a poll keeps the user's pending edits.
			if (mWithUpdateLineState) {
				mApp.getCpyProduct().mRSD
						.mLineState[i] = mApp.getOrgProduct().mRSD.mLineState[i];
			} else {
				mApp.getCpyProduct().mRSD
						.mLineState[i] = rsd.mLineState[i];
			}
			// Both products get the module's remaining time as ON time; for example, a remaining
			// time of 90 sets 90 on both.
			int timeleft = mApp.getOrgProduct().mRSD
					.getTimeLeft(i);
			mApp.getOrgProduct().mRSD.setONTime(i, timeleft);
			mApp.getCpyProduct().mRSD.setONTime(i, timeleft);
		}

		updateState();
		updateSendButton();
		// The full refresh and initUiAfterRead run once per request, then the flag drops.
		if (mWithUpdateLineState) {
			initUiAfterRead();
			mWithUpdateLineState = false;
		}
	}

	protected void updateState() {
		
		// The signal and battery views may be absent from the layout, so each is updated only when
		// found.
		if (mRssiImageView != null) {
			updateRssiImage(mApp.getOrgProduct(), mRssiImageView);
		}
		if (mBatteryImageView != null) {
			updateBatteryImage(mApp.getOrgProduct(), mBatteryImageView);
		}
	
		updateValveSensorTimeAlert(mApp.getOrgProduct(), mAlertImageView);
	
		// The text reads synchronised unless the original and the copy differ in programs or name.
		String IJCSynchro = getString(R.string.synchroOK);
		if (mApp.getOrgProduct().mRD.isProgramDifferent(mApp.getCpyProduct().mRD)) {
			IJCSynchro = getString(R.string.newProgrammingToSend);
		} else if (mApp.getOrgProduct().mGD.isNameDifferent(mApp.getCpyProduct().mGD.getName())) {
			IJCSynchro = getString(R.string.newProgrammingToSend);
		}
		// Any pending update of the status text is cancelled before a new one is set 3000 ms
		// ahead, so only one is waiting.
		updateStatusStringHandler.removeCallbacks(updateStatusStringRunnable);
		mStateTextView.setText(IJCSynchro);
		updateStatusStringHandler.postDelayed(updateStatusStringRunnable, 3000);
	
		mSection1Adapter.notifyDataSetChanged();
		mSection2Adapter.notifyDataSetChanged();
	}

	// *******************************************
	// *** Traitements autour de l'ecriture du nom ***
	// *******************************************

	@Override
	protected void trtAvantEcritureNomV4() {
        // Before a name write, the copy's name is set back to the original's.
        mApp.getCpyProduct().mGD
                .setName(mApp.getOrgProduct().mGD.getName());
    }
	
	/**
	 * Only toggles the enabled flag, which onClickTransmit and updateSendButton use on the send
	 * button.
	 */
	@Override
	public void enableView(View v, boolean enable) {
		v.setEnabled(enable);
	}

	@Override
	protected void trtApresEcritureNom(Message msg) {
		if (msg.what == NameDialog.NAME_OK) {

			// NAME_OK swaps the names of the two products: with original "A" and copy "B", the
			// original becomes "B" and the copy "A". Both results then refresh the screen and
			// resume polling when online on a non-Bluetooth link.
			String NewName = mApp.getOrgProduct().mGD.getName();
			mApp.getOrgProduct().mGD.setName(mApp
					.getCpyProduct().mGD.getName());
			mApp.getCpyProduct().mGD
					.setName(NewName);

			mEnteteTextView.setText(mApp.getCpyProduct().mGD.getName());

			updateSendButton();
			updateState();
            if ((mApp.getOrgProduct().mCD.isOnline()) &&
                    (!Product.isBluetooth(mApp.getOrgProduct().mMD.getType()))) {
                statusRefresh();
            }
		} else if (msg.what == NameDialog.NAME_CANCEL) {

			updateSendButton();
			updateState();
            if ((mApp.getOrgProduct().mCD.isOnline()) &&
                    (!Product.isBluetooth(mApp.getOrgProduct().mMD.getType()))) {
                statusRefresh();
            }
		}
	}

    @Override
    protected void checkModuleUpdateReceived(boolean showPopup) {
        // Does nothing while mPhase is 4. The phase 4 success handlers set mPhase to 0 before
        // calling checkModuleUpdateReceived.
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
		// A refresh the application requested runs here only after the product has been read once.
		if (mApp.OLToRefresh && hasBeenRead) {
			mWithUpdateLineState = true;
			onClickRefresh(null);
		}
	}
}
