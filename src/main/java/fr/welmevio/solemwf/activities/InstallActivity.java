/*
 * Runs first-time setup of a device reached at the fixed installation address. On the first resume
 * it asks the device to identify itself: over a TCP XML exchange when the software version in the
 * launch intent is below 4, and over HTTP otherwise. Each path has its own answer handler, and
 * both build the matching Product, register it with the app and unlock menu rows. The four-row
 * menu then lets the user rename the device, skip installation, or continue to access-point or
 * client Wi-Fi setup. ePhase records which request is outstanding, so the handlers can tell
 * whether an answer completes identification or skip. After identification a firmware update may
 * be offered; it runs Otafu and ends on LastActivity.
 */
package fr.welmevio.solemwf.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import fr.welmevio.httplink.URLOtafu;
import fr.welmevio.httplink.WFEnInstallation;
import fr.welmevio.solemwf.App;
import fr.welmevio.solemwf.DataManager;
import fr.welmevio.solemwf.Otafu;
import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.VersionManager;
import fr.welmevio.solemwf.custom_views.NonScrollableListView;
import fr.welmevio.wfblbases.CtesWFBL;
import fr.welmevio.wfblbases.WFBLUtils;
import fr.welmevio.wfblshared.Product;
import fr.welmevio.wfblshared.blwfproducts.WFIS;
import fr.welmevio.wfblshared.blwfproducts.WFMB_EU;
import fr.welmevio.wfblshared.blwfproducts.WFMB_US;
import fr.welmevio.wfblshared.blwfproducts.WFOL;
import fr.welmevio.xmllink.TcpManager;
import fr.welmevio.xmllink.XmlInstall;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Screen state lives in fields written by the main-thread handlers. Menu rows 1 to 3 stay disabled
 * until an identification answer or a rename unlocks them.
 */
public class InstallActivity extends BaseActivity {
	
	/**
	 * Stays 0 until askIdent runs. askIdent and askSkip set it before sending, and both answer
	 * handlers act only when it matches the request kind. An answer that arrives after the phase
	 * has changed is therefore not acted on.
	 */
	private int ePhase = 0;
	static final int EPHASEIDENT = 1;
	static final int EPHASESKIP = 2;
	
	private Product mProduct;
	private String mName;
	private String mExistingSsid;
	/**
	 * True from onCreate until the first onPause. Identification is requested only on the first
	 * resume, not when the user comes back from a following screen.
	 */
	private boolean mJustCreated = false;
	
	/**
	 * Holds the hotspot bundles from the TCP answer, sorted by SSID. On the HTTP path hotspots are
	 * read from mApp.mWFInst.listeHotSpots instead, and this field is never assigned.
	 */
	private ArrayList<Bundle> mHotspotsArray;
	/**
	 * The "informations" bundle of the TCP answer, forwarded to the Wi-Fi setup screens. The HTTP
	 * path never sets it.
	 */
	private Bundle mInfoBundle;
	private XmlInstall mXml = new XmlInstall();
	private TextView mEnteteTextView;
	protected NonScrollableListView mSection1List;
	protected Section1Adapter mSection1Adapter;

	/**
	 * Set for each TCP request and cleared by installHandler after every message it receives.
	 */
	private TcpManager mTcpMgr;
	/**
	 * Chooses the transport for identification and skip. It is derived in onCreate from the major
	 * software version and forwarded to the setup screens.
	 */
	private boolean mInstallationProduitHTTP;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setContentView( R.layout.install_activity );

        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);     //set visibility of icon
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

		mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);
		mEnteteTextView.setText(R.string.installation);
		// Resets the product held through setCpyProduct so none carries over into this
		// installation. The product set by setOrgProduct is registered only after identification.
		mApp.setCpyProduct(null);
		mJustCreated = true;

		this.mInstallationProduitHTTP = false;
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN );
		// Valeurs par défaut
		mApp.mWFInst = new WFEnInstallation();

		mApp.mInfoManager.setActivity(this);
		// The launch intent must carry the software version, id, type and output count extras.
		// vSoft must not be null, because it is split below.
		String vSoft = getIntent().getExtras().getString("fr.welmevio.solemwf.vsoft");
		mApp.mWFInst.mMID = getIntent().getExtras().getString("fr.welmevio.solemwf.mid");
		mApp.mWFInst.mMType = getIntent().getExtras().getInt("fr.welmevio.solemwf.type");
		mApp.mWFInst.mNbOut = getIntent().getExtras().getInt("fr.welmevio.solemwf.nbout");

		// Only the text before the first dot decides the transport: "4.1.2" gives major 4 and
		// HTTP, "3.9" gives TCP, and a version with no dot such as "4" stays on TCP. The first
		// part must be numeric, or Integer.valueOf throws NumberFormatException.
		String[] tabVersion = vSoft.split("\\.");
		if (tabVersion.length >=2){
			if (Integer.valueOf(tabVersion[0]) >= 4) this.mInstallationProduitHTTP = true;
			else this.mInstallationProduitHTTP = false;
		}else this.mInstallationProduitHTTP = false;
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN );

		mSection1List = (NonScrollableListView) findViewById(R.id.section1);
		mSection1List.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				handleSection1ListClick(position);
				}
			});

		// mName is still null here. The name row shows a real name only after identification or a
		// rename calls setName.
		mSection1Adapter = new Section1Adapter(this, R.layout.custom_listitem, mName);
		mSection1List.setAdapter(mSection1Adapter);

		// Only the name row starts enabled. Skip, access-point and client rows are unlocked later
		// by the identification handlers and the rename dialog.
		mSection1Adapter.setEnabled(1, false);
		mSection1Adapter.setEnabled(2, false);
		mSection1Adapter.setEnabled(3, false);
		
	}
	

	@Override
	public void onResume(){
		super.onResume();
		if (mJustCreated) askIdent();
	}

	/**
	 * Rows map to actions by position: 0 renames, 1 skips installation, 2 opens AccessActivity
	 * with the channel from findBestChannel, and 3 opens SSIDActivity with the hotspot list. Taps
	 * on disabled rows do nothing.
	 */
	public void handleSection1ListClick(int position) {
		if (mSection1Adapter.getEnabled(position)) {
			Intent clientIntent;
			switch (position) {
				case 0:
					this.onClickName();
					break;
				case 1 : 
					askSkip();
					break;
				case 2:
					clientIntent = new Intent(this, AccessActivity.class);
					clientIntent.putExtra("fr.welmevio.solemwf.ip", CtesWFBL.ADDRESSE_INSTALLATION);
					clientIntent.putExtra("fr.welmevio.solemwf.info", mInfoBundle);
					clientIntent.putExtra("fr.welmevio.solemwf.canal", findBestChannel());
					clientIntent.putExtra("fr.welmevio.solemwf.nom", mName);
					clientIntent.putExtra("fr.welmevio.solemwf.installeProduithttp", mInstallationProduitHTTP);
					startActivity(clientIntent);
					overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
					break;
				case 3:
					clientIntent = new Intent(this, SSIDActivity.class);
					clientIntent.putExtra("fr.welmevio.solemwf.ip", CtesWFBL.ADDRESSE_INSTALLATION);
					clientIntent.putExtra("fr.welmevio.solemwf.info", mInfoBundle);
					clientIntent.putExtra("fr.welmevio.solemwf.hotspots", mHotspotsArray);
					clientIntent.putExtra("fr.welmevio.solemwf.nom", mName);
					clientIntent.putExtra("fr.welmevio.solemwf.installeProduithttp", mInstallationProduitHTTP);
					startActivity(clientIntent);
					overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
					break;
				default:
					break;
			}
		}
	}
	
	@Override
	public void onPause(){
		mJustCreated = false;
		super.onPause();
	}
	
	// listener pour le Back
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
	
    @SuppressLint("HandlerLeak")
	protected Handler installHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	
        	switch (msg.what) {
        	// Only this code carries an "answer" payload. During the skip phase the payload is not
        	// parsed; the reply alone completes the skip.
        	case 5524737:
        		if (ePhase == EPHASEIDENT) {
        			String xmlData = msg.getData().getString("answer");
    				Bundle grosBundle = mXml.parseXml(xmlData);
    				ArrayList<String> erreursBundle = grosBundle.getStringArrayList("erreurs");
    				
    				// A non-empty "erreurs" list replaces the progress display with its first
    				// entry, and the menu is left as it was.
    				if (erreursBundle != null) { // Erreur de la réponse
    					String err = erreursBundle.get(0);
    					mApp.mInfoManager.showMessage(mThisActivity, err);
    					
    				} else { // Tout semble bon
    					mApp.mInfoManager.hide();
    					// If "informations" is missing, the progress is hidden and the menu stays
    					// unchanged.
    					mInfoBundle = grosBundle.getBundle("informations");

    					if (mInfoBundle != null) {
    						String mac = mInfoBundle.getString("adressemac");
    						String ser = mInfoBundle.getString("numeroserie");
    						String ssid = mInfoBundle.getString("ssid");
    						String nom = mInfoBundle.getString("nom");
    						String soft = mInfoBundle.getString("software");
							// Type and output count come from the serial number here, not from the
							// launch extras used on the HTTP path.
							int mType = WFBLUtils.getWFMTypeFromMSN(ser);
							int nbOut = WFBLUtils.getWFNbOutFromMSN(ser);

							// Type 18 builds WFIS, 67 builds WFOL, 1 builds WFMB_EU, and any other
							// value builds WFMB_US. The HTTP handler uses the same mapping on
							// mApp.mWFInst.mMType.
							if (mType == 18){
								mProduct = new WFIS(mApp.mHTTPLink);
							} else if (mType == 67){
								mProduct = new WFOL(mApp.mHTTPLink);
							} else if (mType == 1){
								mProduct = new WFMB_EU(mApp.mHTTPLink);
							} else {
								mProduct = new WFMB_US(mApp.mHTTPLink);
							}
    						mProduct.mMD.setNbOut(nbOut);
							// Expects the MAC as at least 12 characters without separators and
							// inserts a colon every two: "0123456789AB" becomes
							// "01:23:45:67:89:AB". A shorter string throws
							// StringIndexOutOfBoundsException.
							String macAddr = String.format("%s:%s:%s:%s:%s:%s", mac.substring(0,2), mac.substring(2,4), mac.substring(4,6),
									mac.substring(6,8), mac.substring(8,10), mac.substring(10,12));
							mProduct.mMD.setAddress(macAddr);
    						mProduct.mMD.setSN(ser);
    						mProduct.mGD.setParentSN("");
    						mProduct.mGD.setSsidInstall( ssid);
    						mProduct.mGD.setName( nom );
    						mProduct.mMD.setVSoft(soft);
    						// Registering the product here is what lets onClickInfo open
    						// InfoActivity.
    						mApp.setOrgProduct(mProduct);

    						mName = nom;
    						mSection1Adapter.setName(mName);
    						mSection1Adapter.notifyDataSetChanged();
    						// Any successful identification unlocks access-point setup.
    						mSection1Adapter.setEnabled(2, true);

    						mExistingSsid = mInfoBundle.getString("ssid");
    						// Skip is offered only when the device already has a non-empty SSID;
    						// launchSkip then shows that SSID on the final screen.
    						if ((mExistingSsid != null) && (mExistingSsid.length() > 0)) {
    							mSection1Adapter.setEnabled(1, true);
    						}
    						else {
    							mSection1Adapter.setEnabled(1, false);
    						}
    						
    						
    			        	ArrayList<Bundle> hArray = grosBundle.getParcelableArrayList("hotspots");
    			        	if ((hArray != null) && (hArray.size() != 0)) {
    			        		// Client mode needs both at least one hotspot and a non-empty
    			        		// name.
    			        		if (mName.length() > 0) {
    			        			mSection1Adapter.setEnabled(3, true);
    			        		}
    	    					mHotspotsArray = hArray;
    	    					// Sorted case-insensitively by "ssid" for SSIDActivity. Each
    	    					// bundle must carry a non-null ssid, since compareToIgnoreCase is
    	    					// called on it.
    	    					if (hArray.size() > 1) {
    	    						Collections.sort(mHotspotsArray, new Comparator<Object>() {
    	    							public int compare(Object o1, Object o2) {
    	    								String sa = ((Bundle)o1).getString("ssid");
    	    								String sb = ((Bundle)o2).getString("ssid");
    	    								return sa.compareToIgnoreCase(sb);
    	    						    }
    	    						});
    	    					}
    			        	}
    			        	else {
    			        		// An empty list is stored in place of null, and findBestChannel
    			        		// iterates it on the TCP path. setAutreAp(false) makes row 3 show
    			        		// the no-other-access-point text once that row is rebound.
    			        		mHotspotsArray = new ArrayList<Bundle>(0);
    			        		mSection1Adapter.setAutreAp(false);
    			        	}

							// Offers a firmware update now that the product and its software
							// version are known. If no update exists nothing is shown, and the
							// menu stays as set above.
							askForUpdateByOtafu(mOtafuOKHandler,mProduct);
						}
    				}
    							
				}
				
        		else if (ePhase == EPHASESKIP) {
        			launchSkip();
        		}
    			
    			break;
        			
			// These three codes all end the request with the transmission-failure message.
			case 5524738:
			case 5524753:
			case 5524754:
        		mApp.mInfoManager.showMessage(mThisActivity, R.string.echectransmit);
	
    			break;
    			
    		default : break;
        	}
        	
        	// Every message ends the current TCP exchange, so the manager reference is dropped
        	// whatever the outcome.
        	mTcpMgr = null;
        }
    };

	/**
	 * Receives HTTP results as a bundle holding an action code and a result. The progress is
	 * hidden for every message. Only an action matching the current phase counts: 3 during
	 * identification, 4 during skip. Result 1 is success, and any other result shows the failure
	 * message.
	 */
	protected Handler mIHTTPInstallHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle coll = msg.getData();
			int urlAction = coll.getInt("fr.welmevio.wfblbases.cteswfbl.urlaction", 0);
			int resultat = coll.getInt("fr.welmevio.wfblbases.cteswfbl.resultat", 0);
			
			mApp.mInfoManager.hide();
			
			if ((urlAction == 3) && (ePhase == EPHASEIDENT)){
				if (resultat == 1){
					// Built from the fields of mApp.mWFInst, with the type and output count taken
					// from the launch intent and the same type mapping as the TCP handler. This
					// path also sets IHard, IDWeb, the web fields and the CD address.
					if (mApp.mWFInst.mMType == 18) mProduct = new WFIS(mApp.mHTTPLink);
					else if (mApp.mWFInst.mMType == 67) mProduct = new WFOL(mApp.mHTTPLink);
					else if (mApp.mWFInst.mMType == 1) mProduct = new WFMB_EU(mApp.mHTTPLink);
					else mProduct = new WFMB_US(mApp.mHTTPLink);

					mProduct.mMD.setNbOut(mApp.mWFInst.mNbOut);
					mProduct.mMD.setAddress(mApp.mWFInst.mAdresseMac);
					mProduct.mMD.setSN(mApp.mWFInst.mMSN);
					mProduct.mMD.setVSoft(mApp.mWFInst.mVSoft);
					mProduct.mMD.setIHard(mApp.mWFInst.mIHard);
					mProduct.mMD.setIDWeb(mApp.mWFInst.mMID);
					mProduct.mGD.setName(mApp.mWFInst.mNom);
					mProduct.mGD.setSsidInstall(mApp.mWFInst.mSSID);
					mProduct.mGD.setParentSN("");
					mProduct.mGD.setWebSrv(mApp.mWFInst.mWebSrv);
					mProduct.mGD.setWebURL(mApp.mWFInst.mWebURL);
					mProduct.mGD.setWebGID(mApp.mWFInst.mWebGID);
					mProduct.mGD.setWebSite(mApp.mWFInst.mWebSite);
					mProduct.mCD.setAddress(CtesWFBL.ADDRESSE_INSTALLATION);

					mApp.setOrgProduct(mProduct);

					mName = mApp.mWFInst.mNom;
					mSection1Adapter.setName(mName);
					mSection1Adapter.notifyDataSetChanged();
					mSection1Adapter.setEnabled(2, true);

					mExistingSsid = mApp.mWFInst.mSSID;
					if ((mExistingSsid != null) && (mExistingSsid.length() > 0)) {
						mSection1Adapter.setEnabled(1, true);
					}
					else {
						mSection1Adapter.setEnabled(1, false);
					}
						
						
					// Hotspots stay in mApp.mWFInst.listeHotSpots on this path and are not copied
					// into mHotspotsArray. As on TCP, client mode also needs a non-empty name.
					if ((mApp.mWFInst.listeHotSpots.size() > 0)){
						if (mName.length() > 0) {
							mSection1Adapter.setEnabled(3, true);
						}
					}else{
						mSection1Adapter.setAutreAp(false);
					}

					askForUpdateByOtafu(mOtafuOKHandler,mProduct);
				}
				else {
					mApp.mInfoManager.showMessage(mThisActivity, R.string.echectransmit);
				}
			}
			else if ((urlAction == 4) && (ePhase == EPHASESKIP)){
				if (resultat == 1){
					launchSkip();
				}
				else {
					mApp.mInfoManager.showMessage(mThisActivity, R.string.echectransmit);
				}
			}
		}
	};

	/**
	 * Results of the OTAFU request sent by startOtafu are ignored here; startOtafu moves on after
	 * a fixed delay instead.
	 */
	protected Handler mURLOtafuHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

		}
	};

	/**
	 * Otafu reports through this handler. Only a what equal to BUTTON_POSITIVE is treated as a
	 * finished update; any other value is ignored.
	 */
	protected Handler mOtafuOKHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
            if (msg.what == DialogInterface.BUTTON_POSITIVE){
            	mSoundPlayer.playSound(true);
            	AlertDialog.Builder alertDialog = new AlertDialog.Builder(InstallActivity.this);
        		alertDialog.setMessage( InstallActivity.this.getString(R.string.majterminee));
        		alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int which) {
						// Saving the new version and leaving the screen both wait until the user
						// acknowledges the dialog.
						launchOtafuEnd();
        			}
        		});
        		
        		AlertDialog alert = alertDialog.show();
                Button pbutton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                pbutton.setTextColor(ContextCompat.getColor(mThisActivity, R.color.welmevio_green));
            }    		
       	}
	};

	/**
	 * The phase is set before the request starts. The answer then arrives later on the main thread
	 * and is routed to identification.
	 */
	private void askIdent() {
		mApp.mInfoManager.showProgress(this.mThisActivity);
		ePhase = EPHASEIDENT;
		if (!mInstallationProduitHTTP){
			mTcpMgr = new TcpManager(installHandler, CtesWFBL.ADDRESSE_INSTALLATION);

			mTcpMgr.setCommand(mXml.identificationRequest(),new int[] {
					1000, 2000, 4000
			});

			// Start lengthy operation in a background thread
			Thread tcpThread = new Thread(mTcpMgr);
			tcpThread.start();
		}else{
			// On the HTTP path the request is given mApp.mWFInst, whose fields
			// mIHTTPInstallHandler reads when the answer arrives.
			mApp.mHTTPLink.LitInstallation(mIHTTPInstallHandler, mApp.mWFInst);
		}
	}
	
	/**
	 * Mirrors askIdent with a cancel request. In either handler a successful answer ends in
	 * launchSkip.
	 */
	private void askSkip() {
		mApp.mInfoManager.showProgress(this.mThisActivity);
		ePhase = EPHASESKIP;
		if (!mInstallationProduitHTTP){
			mTcpMgr = new TcpManager(installHandler, CtesWFBL.ADDRESSE_INSTALLATION);
			
			mTcpMgr.setCommand(mXml.cancelRequest(),new int[] {
					1000, 2000, 4000
			});
			
			// Start lengthy operation in a background thread
			Thread tcpThread = new Thread(mTcpMgr);
			tcpThread.start();
		}else{
			// The HTTP skip request needs only the id passed in the launch intent.
			mApp.mHTTPLink.AnnuleInstallation(mIHTTPInstallHandler, mApp.mWFInst.mMID);
		}
		
	}
	
	/**
	 * Ends on LastActivity with the device's existing SSID as the middle text. This activity is
	 * not finished, so it stays on the back stack.
	 */
	private void launchSkip() {
		mSoundPlayer.playSound(true);
		Intent lastIntent = new Intent(this, LastActivity.class);
		lastIntent.putExtra("fr.welmevio.solemwf.tete", getString(R.string.fininstalltete));
		lastIntent.putExtra("fr.welmevio.solemwf.milieu", mExistingSsid);
		startActivity(lastIntent);
		overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
	
	}

	/**
	 * Opens the rename dialog. OK starts disabled, and a TextWatcher enables it only for a
	 * non-empty name that differs from the current one. Confirming stores the name locally, sends
	 * no request, and the name then travels to the next screens as the "nom" extra.
	 */
	public void onClickName() {
		LayoutInflater factory = this.getLayoutInflater();
		View textEntryView = factory.inflate(R.layout.simple_edittext_layout, null);
		final EditText nomEditText = (EditText) textEntryView.findViewById(R.id.editText);
		nomEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		nomEditText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		nomEditText.setFocusable(true);
		
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(R.string.ChangerNom);
		alert.setMessage(R.string.changerlenommessage);
		nomEditText.setText(mName);
		// Places the cursor after the current name so typing appends to it.
		nomEditText.setSelection(nomEditText.length());
		alert.setView(textEntryView);

		mMaxLenghtInputFilter = 32;
		nomEditText.setFilters(new InputFilter[]{mNameInputFilter});

		alert.setNegativeButton( R.string.annuler, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(nomEditText.getWindowToken(), 0);

			}
		});

		alert.setPositiveButton(R.string.valider, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				mName = nomEditText.getText().toString();
				mSection1Adapter.setName(mName);
				mSection1Adapter.notifyDataSetChanged();
				// Confirming a name enables row 2 whatever the identification state. Row 3 also
				// needs at least one known hotspot.
				mSection1Adapter.setEnabled(2, true);
				
				if ( ! mInstallationProduitHTTP ) {
					// On the TCP path, mHotspotsArray is null until identification succeeds.
					// Client mode then stays disabled.
					if ((mHotspotsArray != null) && (mHotspotsArray.size() > 0)) {
						mSection1Adapter.setEnabled(3, true);
					}
				}else{
					if (mApp.mWFInst.listeHotSpots.size() > 0) {
						mSection1Adapter.setEnabled(3, true);
					}
				}
				
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(nomEditText.getWindowToken(), 0);
				
			}
		});

		// An AlertDialog's buttons exist only after show(), so they are fetched and colored
		// afterwards.
		final AlertDialog dlg = alert.show();
		dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		
		Button okBtn = dlg.getButton(DialogInterface.BUTTON_POSITIVE);
        // Disabled until the text differs from the current name; the watcher below re-enables it.
        okBtn.setEnabled(false); 


        nomEditText.addTextChangedListener(new TextWatcher() {      
            @Override          
            public void afterTextChanged(Editable s) {             
                Button okButton = dlg.getButton(DialogInterface.BUTTON_POSITIVE);               
                String nom = nomEditText.getText().toString();
                
                // On vérifie qu'un nom a ete choisi et qu'il est different de l'ancien nom
                
                if ((nom.length() == 0) || (nom.equals(mName))) {                  
                    okButton.setEnabled(false);               
                }              
                else {                 
                    okButton.setEnabled(true);               
                }          
            }                      
            @Override          
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }    
                   
            @Override          
            public void onTextChanged(CharSequence s, int start, int before, int count) {             
            }      
        });

		Button nbutton = dlg.getButton(DialogInterface.BUTTON_NEGATIVE);
		nbutton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
		Button pbutton = dlg.getButton(DialogInterface.BUTTON_POSITIVE);
        pbutton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));

	}

	/**
	 * Called from the info icon on the name row. It does nothing until an identification answer
	 * has registered the product.
	 */
	public void onClickInfo(View v) {
		if (mApp.getOrgProduct() != null) {
			Intent infoIntent = new Intent(this, InfoActivity.class);
			startActivity(infoIntent);
			overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
		}
	}

	/**
	 * Counts visible hotspots per channel 1 to 13 in cc[0..12]. It then returns the center of the
	 * lowest run of five unused channels, else the center of the lowest run of three, else the
	 * least-used channel of 1 to 11.
	 */
	private int findBestChannel() {
		int cc[] = new int[13];
		
		for (int c = 0; c < cc.length; c++) cc[c] = 0;
		if (! mInstallationProduitHTTP ) {
			for (int h = 0; h < mHotspotsArray.size(); h++) {
				String ch = mHotspotsArray.get(h).getString("canal");
				int n = Integer.parseInt(ch);
				// TCP path: channels 1 to 13 are counted, as on the HTTP path; a channel of 0 or
				// below would index out of range. A "canal" string that is not a number throws from
				// parseInt.
				if (n < 14) cc[n-1] += 1;
			}
		}else{
			for (int h = 0; h < mApp.mWFInst.listeHotSpots.size(); h++) {
				int canalTrt = mApp.mWFInst.listeHotSpots.get(h).mCanal;
				// HTTP path: only channels 1 to 13 are counted.
				if ((canalTrt >=1) && (canalTrt <= 13)){ cc[canalTrt-1] += 1;}
			}
		}

		int wrk, c;
		// Bit k is set when index c+k is empty, so 31 means all five are free. c stops at 8, so
		// the last window ends at index 12. The result c+3 is the middle channel. For example,
		// hotspots only on channels 1 and 2 fail at c=0 and c=1; c=2 covers channels 3 to 7 and
		// returns 5. With no hotspots at all, c=0 matches and 3 is returned.
		for (c = 0; c < cc.length - 4; c++) {
			wrk = 0;
			wrk |= (cc[c] == 0)? 1: 0;
			wrk |= (cc[c+1] == 0)? (1 << 1): 0;
			wrk |= (cc[c+2] == 0)? (1 << 2): 0;
			wrk |= (cc[c+3] == 0)? (1 << 3): 0;
			wrk |= (cc[c+4] == 0)? (1 << 4): 0;
			if (wrk == 31) {
				return ((c+2)+1);
			}
		}
		// The three-channel fallback returns the middle channel, c+2. c stops at 9, so the last
		// window is channels 10 to 12. For example, hotspots on channels 1, 4, 8 and 12 leave no
		// five-run, and c=4 (channels 5 to 7) returns 6.
		for (c = 0; c < cc.length - 3; c++) {
			wrk = 0;
			wrk |= (cc[c] == 0)? 1: 0;
			wrk |= (cc[c+1] == 0)? (1 << 1): 0;
			wrk |= (cc[c+2] == 0)? (1 << 2): 0;
			if (wrk == 7) {
				return ((c+1)+1);
			}
		}
		
		// Last resort: the least-used channel among 1 to 11. 0xffff is above any count, and the
		// strict comparison keeps the lowest channel on ties.
		wrk = 0xffff;
		int last = 0;
		for (c = 0; c < 11; c++) {
			if (cc[c] < wrk) {
				wrk = cc[c];
				last = c;
			}
		}
		
		return(last + 1);
	}
	
	/**
	 * A fixed four-row menu. Row content comes from the position, the name and the enabled and
	 * autreAp flags, not from adapter items: no items are ever added, and getCount returns 4.
	 */
	protected class Section1Adapter extends ArrayAdapter<String> {
		protected Context mContext;
		protected boolean autreAp;
		/**
		 * Indexed by row position 0 to 3. Any other position passed to setEnabled or getEnabled
		 * throws ArrayIndexOutOfBoundsException.
		 */
		protected boolean[] enabled;
		protected String mName;
		
		protected Section1Adapter(Context context, int layoutResourceId, String name) {
			super(context, layoutResourceId);
			mContext = context;
			this.mName = name;
			enabled = new boolean[4]; // 4 cases possibles
			for (int i = 0; i < 4; i++) {enabled[i] = true;}
			autreAp = true;
		}
		/**
		 * Each change refreshes the list so the row can be redrawn in its enabled or gray color.
		 */
		protected void setEnabled(int position, boolean enabled) {
			this.enabled[position] = enabled;
			notifyDataSetChanged(); 
		}
		protected boolean getEnabled(int position) {
			return(this.enabled[position]);
		}
		protected void setAutreAp(boolean b) {
			this.autreAp = b;
			notifyDataSetChanged(); 

		}
        /**
         * Does not refresh the list itself; callers follow it with notifyDataSetChanged.
         */
        protected void setName(String newName) {
        	this.mName = newName;
		}
		@Override
        public int getCount() {
            return 4;
        }
		
        @Override 
        public View getView(int position, View row, ViewGroup parent) {
            final Holder holder; 
            if (row == null) {
                LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();

	            	holder = new Holder();
                    // Row 0 uses the name layout with an icon, a hint and an info button; the
                    // other rows use a centered layout.
                    if (position != 0) {
                        row = inflater.inflate(R.layout.centered_custom_listitem, parent, false);
                    }
                    else {
                        row = inflater.inflate(R.layout.name_listitem, parent, false);
                    }
	            	holder.ivProduct = (ImageView) row.findViewById(R.id.productImageView);
		        	holder.tvTitle = (TextView) row.findViewById(R.id.titleTextView);
		        	holder.tvInfo = (TextView) row.findViewById(R.id.infoTextView);
		        	holder.ivAlert = (ImageView) row.findViewById(R.id.alertImageView);
		        	
		        	switch(position) {
		        	case 0 :
		        		holder.ivProduct.setImageResource(R.drawable.name);
		        		Drawable drw = holder.ivProduct.getDrawable();
		        		// mutate() gives this image its own drawable state, so the green tint does
		        		// not spread to other users of the same resource.
		        		drw.mutate();
		        		drw.setColorFilter(ContextCompat.getColor(mContext, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);
		        		holder.tvTitle.setText(mName);
		        		holder.tvInfo.setText(R.string.toucheznom);
		        		holder.ivAlert.setImageResource(R.drawable.info);
		        		drw = holder.ivAlert.getDrawable();
		        		drw.mutate();
		        		drw.setColorFilter(ContextCompat.getColor(mContext, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);
		        		// The info icon opens InfoActivity through onClickInfo once a product
		        		// exists.
		        		holder.ivAlert.setOnClickListener(new View.OnClickListener() {
			        		public void onClick(View v) {
			        			onClickInfo(v);
			        		}
		        		});
		        		break;
					case 1 :
						holder.ivProduct.setVisibility(View.GONE);
		        		holder.ivAlert.setVisibility(View.GONE);
		        		holder.tvInfo.setVisibility(View.GONE);
						holder.tvTitle.setText(mContext.getString(R.string.ignorerinstall));
						holder.tvTitle.setTextColor(mContext.getResources().getColor(R.color.redcolor));
						holder.tvTitle.setGravity(Gravity.CENTER);
						break;
					case 2:
						holder.ivProduct.setVisibility(View.GONE);
		        		holder.tvTitle.setText(R.string.modeapwifi);
		        		holder.tvInfo.setVisibility(View.GONE);
		        		holder.ivAlert.setVisibility(View.GONE);
		        		holder.tvTitle.setTextColor(mContext.getResources().getColor(R.color.welmevio_green));
		        		holder.tvTitle.setGravity(Gravity.CENTER);
						break;
					case 3: 
						holder.ivProduct.setVisibility(View.GONE);
		        		holder.tvTitle.setText(R.string.modeclientwifi);
		        		holder.tvInfo.setVisibility(View.GONE);
		        		holder.ivAlert.setVisibility(View.GONE);
		        		holder.tvTitle.setTextColor(mContext.getResources().getColor(R.color.welmevio_green));
		        		holder.tvTitle.setGravity(Gravity.CENTER);
						break;
					default : break;
		        	}
	                row.setTag(holder);
            }
            else {
                holder = (Holder) row.getTag();
            
                switch(position) {
                case 0 :
            		holder.tvTitle.setText(mName);
            		holder.tvTitle.setTextColor(ContextCompat.getColor(mContext, this.enabled[position]? R.color.blackcolor: android.R.color.darker_gray));
            		break;
    			case 1 :
    				holder.tvTitle.setTextColor(ContextCompat.getColor(mContext, this.enabled[position]? R.color.redcolor: android.R.color.darker_gray));
    				break;
    			case 2:
    				holder.tvTitle.setTextColor(ContextCompat.getColor(mContext,this.enabled[position]? R.color.welmevio_green: android.R.color.darker_gray));
    				break;
    			case 3: 
    				if (! this.autreAp) {
    					holder.tvTitle.setText(R.string.aucunautreap);
    				}
    				holder.tvTitle.setTextColor(ContextCompat.getColor(mContext, this.enabled[position]? R.color.welmevio_green: android.R.color.darker_gray));
    				break;
    			default : break;
            	}
            }
	                    		
            return row; 
        } 
            
        /**
         * Cached in the row tag so a reused row skips the findViewById lookups.
         */
        class Holder 
        {
            ImageView ivProduct; 
        	TextView tvTitle; 
            TextView tvInfo; 
            ImageView ivAlert;  
        } 
    }
	
	/**
	 * For device software 4.1 or later, an OTAFU request is sent first, with replies going to
	 * mIHTTPInstallHandler, which acts only on actions 3 and 4. OtafuActivity opens in every case.
	 * mProduct must already be set by a finished identification.
	 */
	public void onClickOTAFU(View v) {
		if ((mProduct.mMD.getMajorVSoft() == 4) && (mProduct.mMD.getMinorVSoft() >= 1)){
			URLOtafu GETOtafu = new URLOtafu(mApp.mHTTPLink, mIHTTPInstallHandler);
			GETOtafu.demandeOTAFU(mApp.mWFInst, false);
		}
		Intent deviceIntent = new Intent(this, OtafuActivity.class);
		startActivity(deviceIntent);
		overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
	}

	/**
	 * Returns true only when VersionManager reports an update and the dialog is shown. The dialog
	 * cannot be cancelled by back or an outside touch. An obligatory update has no cancel button
	 * and puts title and text in one message.
	 */
	protected boolean askForUpdateByOtafu(Handler otafuOKhandler, Product product){
		boolean bRV = false;
		boolean isUpdateAvailable = VersionManager.isUpdateAvailable(this, product, mApp.getPackageName());
		if (isUpdateAvailable) {
			boolean isUpdateObligatory = VersionManager.isUpdateObligatory(this, product);
			bRV = true;
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setTitle(R.string.majrequisetitre);
			if (!isUpdateObligatory) {
				adb.setMessage(R.string.majrequisetext);
				adb.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});

			} else {
				adb.setMessage(String.format("%s. \n %s", getString(R.string.majrequisetitre), getString(R.string.majrequisetext)));
			}
			adb.setPositiveButton(R.string.miseajour,new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					// Posting to a new main-thread Handler runs startOtafu after this click
					// callback has returned.
					new Handler().post(new Runnable() {
						@Override
						public void run() {
							startOtafu();
						}
					});
				}
			});
			adb.setCancelable( false );

			AlertDialog dlg = adb.show();
			TextView messageText = (TextView) dlg.findViewById(android.R.id.message);
			messageText.setGravity(Gravity.CENTER);
			Button nbutton = dlg.getButton(DialogInterface.BUTTON_NEGATIVE);
			// The negative button is null for an obligatory update, hence the check.
			if (nbutton != null) { nbutton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green)); }
			Button pbutton = dlg.getButton(DialogInterface.BUTTON_POSITIVE);
			pbutton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
		}
		return bRV;
	}

	/**
	 * For software 4.1 or later, an OTAFU request is sent over HTTP first, and Otafu starts 3
	 * seconds later without waiting for the reply. Older software goes straight to Otafu.
	 */
	public void startOtafu() {
		mApp.mInfoManager.showProgress(mThisActivity);
		if ((mProduct.mMD.getMajorVSoft() == 4) && (mProduct.mMD.getMinorVSoft() >= 1)){
			URLOtafu GETOtafu = new URLOtafu(mApp.mHTTPLink, mURLOtafuHandler);
			GETOtafu.demandeOTAFU(mApp.mWFInst, false);
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					startOtafuSuite();
				}
			}, 3*1000);
		}else{
			startOtafuSuite();
		}
	}

	/**
	 * Hides the progress shown by startOtafu and runs Otafu on mProduct; completion comes back
	 * through mOtafuOKHandler.
	 */
	public void startOtafuSuite() {
		mApp.mInfoManager.hide();
		Otafu otafu = new Otafu(this, mOtafuOKHandler, mProduct);
		otafu.Start();
	}

	/**
	 * Acts only if a product is already saved under this type and serial. mProduct's version is
	 * set to the newest one VersionManager lists for the type and output count, so {4, 2, 1} gives
	 * "4.2.1"; an array of any other length leaves it unchanged. mProduct, not the loaded p, is
	 * saved. LastActivity then opens with this activity kept on the back stack.
	 */
	private void launchOtafuEnd() {
		Product p = DataManager.loadProduct(mProduct.mMD.getType(), mProduct.mMD.getSN());
		if (p != null) {
			int version[] = VersionManager.getWFVersionAvailableForType(mThisActivity, mProduct.mMD.getType(), mProduct.mMD.getNbOut());
			if (version.length == 3) {
				mProduct.mMD.setVSoft(String.format("%d.%d.%d", version[0], version[1], version[2]));
			} else if (version.length == 2) {
				mProduct.mMD.setVSoft(String.format("%d.%d", version[0], version[1]));
			}
			DataManager.saveProduct(mProduct);
		}
		App.mbFromHandleClick = false;
		Intent lastIntent = new Intent(this, LastActivity.class);
		lastIntent.putExtra("fr.welmevio.solemwf.tete", getString(R.string.modulemaj));
		lastIntent.putExtra("fr.welmevio.solemwf.milieu", getString(R.string.allerreglages));
		startActivity(lastIntent);
		overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
	}
}
