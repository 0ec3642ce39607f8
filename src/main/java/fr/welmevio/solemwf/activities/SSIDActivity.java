package fr.welmevio.solemwf.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import fr.welmevio.httplink.InstalleWFEnClient;
import fr.welmevio.solemwf.DataManager;
import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.adapters.SSIDAdapterHTTP;
import fr.welmevio.solemwf.adapters.SSIDAdapterXML;
import fr.welmevio.solemwf.custom_views.NonScrollableListView;
import fr.welmevio.xmllink.TcpManager;
import fr.welmevio.xmllink.XmlInstall;

import java.util.ArrayList;

/**
 * 
 * It handles the wifi hotspot info using XML or HTTP. It checks the password validity according to the security used.
 *
 */
public class SSIDActivity extends BaseActivity {
	private final static int PASSWORD_SIZE					= 64;
	public final static int NET_USE 						= 1117;
	
	private XmlInstall 		mXxmlInstall;

	private String 	mSsidName;
	private String 	mSidPwd 						= "";	
	private String 	mIpAddress;
	private String 	mProductName;
	private String 	mValidPassword;
	
	private Bundle 	mInfoBundle;
	private Bundle 	mHotspotsBundle[];
	
	private boolean mInstallationProduitHTTP;
	private boolean mPwdIsForWep;
	
	private NonScrollableListView 	mHotspotsListView;
	private int 	mSelectedHotspot = -1;
	private TcpManager mTcpMgr;
	
	
    private TextView mEnteteTextView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.ssid_activity);

        // toolbar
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

		mEnteteTextView = (TextView)findViewById(R.id.enteteTextView);
		mEnteteTextView.setText(R.string.SelectWiFi);
		
		mHotspotsListView = (NonScrollableListView)findViewById(R.id.hotspotsList);
		Bundle extras = getIntent().getExtras();
		mIpAddress = extras.getString("fr.welmevio.solemwf.ip");
		mInfoBundle = extras.getBundle("fr.welmevio.solemwf.info");
		mProductName = extras.getString("fr.welmevio.solemwf.nom");
		mInstallationProduitHTTP = extras.getBoolean("fr.welmevio.solemwf.installeProduithttp");
		
		// depends on installation type
		if (!mInstallationProduitHTTP)
		{
			mXxmlInstall = new XmlInstall();
			ArrayList<Bundle> hotspotsArray = extras.getParcelableArrayList("fr.welmevio.solemwf.hotspots");
			mHotspotsBundle = new Bundle[hotspotsArray.size()]; 
			// colors SSID list
			for (int i = 0; i < hotspotsArray.size(); i++)
			{
				mHotspotsBundle[i] = hotspotsArray.get(i); 
				mHotspotsBundle[i].putInt("checked", 0);
			}
			SSIDAdapterXML adapter = new SSIDAdapterXML(this, R.layout.ssid_listitem, mHotspotsBundle); 	
			mHotspotsListView.setAdapter(adapter);
		}
		else
		{
			mXxmlInstall = null;
			SSIDAdapterHTTP adapter = new SSIDAdapterHTTP(this, R.layout.ssid_listitem, mApp.mWFInst.listeHotSpots); 
			mHotspotsListView.setAdapter(adapter);
		}
		
		mHotspotsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) 
			{
				// Tapping the row already selected does nothing, so its password cannot be
				// re-entered without picking another row first.
				if (position != mSelectedHotspot)
				{
					// checks if password has to be entered according to the SSID security
					String sec;
					// depends on installation type
					if (!mInstallationProduitHTTP)
					{
						sec = mHotspotsBundle[position].getString("securite");
					}
					else
						sec = mApp.mWFInst.listeHotSpots.get(position).mSecurite;

					// Open networks are recognised by "SANS" or "NONE" anywhere in the security
					// string; any other value, including one with no password, goes through the
					// password dialog.
					if (sec.contains("SANS") || sec.contains("NONE"))
					{	// password not needed
						mSelectedHotspot = position;
						checkHotspot();
					}
					else
						handlePassword(position);					
				}
			}
		});
	}

	/**
     * SSID selected and password valid -> transmit data
     * @param v
	 */
	public void onClickTransmit(View v)
	{
		// mSelectedHotspot stays -1 until an open network is tapped or a password is confirmed.
		if (mSelectedHotspot >= 0)
		{
			sendInstall();			
		}
		else
			mApp.mInfoManager.showMessage(this,R.string.prmincomplet);
	}
	/**
	 *  Sets the client data and sends them to the server according to the installation type
	 */
	private void sendInstall()
	{
		// depends on installation type
		if (!mInstallationProduitHTTP)
		{
			mApp.mInfoManager.showProgress(this);
			
			Bundle clientBundle = new Bundle(6);		
			clientBundle.putString("numeroserie", mInfoBundle.getString("numeroserie"));
			clientBundle.putString("nom", mProductName);
			clientBundle.putString("ssid", mSsidName);
			clientBundle.putString("motdepasse", mSidPwd);
	
			// XML path: the request carries the serial number from the info bundle together with
			// the name, SSID and password chosen here.
			String xmlCommand = mXxmlInstall.clientRequest(clientBundle);

			// used to know if a XML data was sent
			mApp.mbXMLLastInstalledWF = true;
			
			mTcpMgr = new TcpManager(clientHandler, mIpAddress);
			
			// command , delays
			mTcpMgr.setCommand(xmlCommand, new int[] {1000, 2000, 4000});

			Thread tcpThread = new Thread(mTcpMgr);
	    	tcpThread.start();
		}
		else // HTTP
		{
			mApp.mInfoManager.showProgress(mThisActivity);
			InstalleWFEnClient forInstall = new InstalleWFEnClient();
			forInstall.mMID = mApp.mWFInst.mMID;
			forInstall.mMSN = mApp.mWFInst.mMSN;
			forInstall.mName = mProductName;
			forInstall.mSSIDName = mSsidName;
			forInstall.mPWD = mSidPwd;
			mApp.mHTTPLink.EcritInstallationClient(HTTPClientHandler, forInstall);
		}
	}
	
	/**
	 * Handler to communicate with server when not installing a product HTTP
	 */
	protected Handler clientHandler = new Handler() {
		public void handleMessage(Message msg)
		{
			// The progress indicator is hidden on every message, including the error codes.
			mApp.mInfoManager.hide();
			boolean outcome = true;
			
			switch (msg.what) 
			{
				// answer received
				case 5524737: 
				{
					String xmlData = msg.getData().getString("answer");

					Bundle bundle = mXxmlInstall.parseXml(xmlData);

					// is there an error ?
					ArrayList<String> errorsArray = bundle.getStringArrayList("erreurs");
					// A non-null "erreurs" list means the product refused; only its first entry is
					// shown.
					if ( errorsArray != null )
					{
						outcome = false;
						String err = errorsArray.get(0);
						mApp.mInfoManager.showMessage(mThisActivity, err);
					}
					else
					{	// installation modified -> print result
						outcome = true;
						launchLastActivity();
					}
				}
				break;
				
				// tcp errors
				case 5524738: 
				// These codes only mark failure for the sound; no message is shown to the user.
				case 5524753: 
				case 5524754:
				{
					outcome = false;
				}
				break;
				default:
					break;
			}
			mSoundPlayer.playSound(outcome);
			// Dropped after each reply so a new transmit builds a fresh TcpManager.
			mTcpMgr = null;
		}
	};
	
	/**
	 * Handler to communicate with server when installing a product HTTP
	 */
    protected Handler HTTPClientHandler = new Handler() {
		public void handleMessage(Message msg)
		{
			mApp.mInfoManager.hide();
			boolean outcome = false;

			// Both values default to 0 when missing, which counts as failure; any action other
			// than 3 just plays the failure sound.
			int urlAction = msg.getData().getInt("fr.welmevio.wfblbases.cteswfbl.urlaction",0);
			int resultat = msg.getData().getInt("fr.welmevio.wfblbases.cteswfbl.resultat", 0);
			
			switch (urlAction)
			{
				// Ecriture installation du client
				case 3:
				{
					// Only a result of 1 counts as success.
					if (resultat == 1 )
					{			// installation modifiée -> imprime résultats
						outcome = true;
						launchLastActivity();
					}
					else
					{
						outcome = false;
						mApp.mInfoManager.showMessage(mThisActivity, R.string.echectransmit);
					}
				}
				break;
			}
			mSoundPlayer.playSound(outcome);
		}
    };
	
    /**
	 * Sets the selected SSID 
	 */
	private void checkHotspot()
	{
		// depends on installation type
		if (!mInstallationProduitHTTP)
		{
			// XML path: exactly one bundle gets "checked" 1 so the adapter marks the chosen row;
			// the HTTP path sets mbChecked on the shared hotspot list instead.
			mSsidName = new String(mHotspotsBundle[mSelectedHotspot].getString("ssid"));
		
			// update UI
			for (int i = 0; i < mHotspotsBundle.length; i++)
			{
				if (i == mSelectedHotspot)
					mHotspotsBundle[i].putInt("checked", 1);
				else
					mHotspotsBundle[i].putInt("checked", 0);
			}
		}
		else
		{
			mSsidName = mApp.mWFInst.listeHotSpots.get(mSelectedHotspot).mSSID;
			// update UI
			for (int i = 0; i < mApp.mWFInst.listeHotSpots.size(); i++)
			{
				if (i == mSelectedHotspot)
					mApp.mWFInst.listeHotSpots.get(i).mbChecked = true;
				else
					mApp.mWFInst.listeHotSpots.get(i).mbChecked = false;
			}
		}

		mHotspotsListView.invalidateViews();
	}
	/**
	 * open a dialog to enter the password for the selected SSID. Depending on the security type used, it checks the password validity 
	 * thanks to the type and count of characters
	 * @param position: selected SSID row
	 */
	private void handlePassword(final int position)
	{		
		final int index;
		String sec;
		String ssidName;
		
		index = position;
		// depends on installation type
		if (!mInstallationProduitHTTP)
		{
			sec = mHotspotsBundle[position].getString("securite");			
			ssidName = new String(mHotspotsBundle[position].getString("ssid"));
		}
		else
		{
			sec = mApp.mWFInst.listeHotSpots.get(position).mSecurite;			
			ssidName = mApp.mWFInst.listeHotSpots.get(position).mSSID;		
		}
			
		// Only an exact "WEP" (any case) uses the WEP length rules; every other secured type uses
		// the 8 to 63 character rule.
		mPwdIsForWep = sec.equalsIgnoreCase("WEP"); 
		
		final View alertDialogView = LayoutInflater.from(this).inflate(R.layout.pwd_dlg, null);
		TextView pwdTextView = (TextView) alertDialogView.findViewById(R.id.pwdTextView);
		final EditText pwdEditText = (EditText) alertDialogView.findViewById(R.id.pwdEditText);
		pwdTextView.setText(ssidName);	
		
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setView(alertDialogView);
		adb.setTitle(R.string.motdepasse);
		adb.setPositiveButton(R.string.valider, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mSelectedHotspot = index;

				// mValidPassword is the last value accepted by verifyPassword; OK is enabled only
				// while it is valid, so it holds the converted form, e.g. ASCII WEP "abcde" is
				// sent as "6162636465".
				mSidPwd = mValidPassword;
				checkHotspot();								
			}
		});
		adb.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			 	// Cancel keeps the previous selection, its SSID and its password.
			}
		});
		
		final AlertDialog ad = adb.show();
		ad.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		
		// desactive bouton OK
		ad.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);				
		
		pwdEditText.addTextChangedListener(new TextWatcher() {				
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }								
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }								
			@Override
			public void afterTextChanged(Editable s) {
				// activate OK button if the password is valid
				Button okButton = ad.getButton(DialogInterface.BUTTON_POSITIVE);
				
				if ( verifyPassword(pwdEditText.getText().toString())) 
					okButton.setEnabled(true);
				else
					okButton.setEnabled(false);
			}
		});			
		
        Button nbutton = ad.getButton(DialogInterface.BUTTON_NEGATIVE);
        nbutton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
        Button pbutton = ad.getButton(DialogInterface.BUTTON_POSITIVE);
        pbutton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
	}
	/**
	 * Gives the password validity depending on the security type used and count of characters
	 * @param pwd: password to check
	 * @return true if valid
	 */
	private boolean verifyPassword(String pwd)
	{
		boolean valid = false;
		// Cleared on each call so a failing check never leaves an older valid password behind.
		mValidPassword = "";
		
		if( mPwdIsForWep )
		{
			
			// WEP keys are 5 or 13 printable characters for ASCII keys, or 10 or 26 hex digits;
			// any other length is rejected.
			if( pwd.length() == 5 || pwd.length() == 13 ){ 		
			// ASCII mode 40(5)-128(13) bits
				byte[] octet = pwd.getBytes();
				
				for( int i = 0; i < octet.length; i++ )
					if( octet[i] < 32 || octet[i] > 127 )
						return valid;
	
				mValidPassword = toHexa(octet);
				return true;
			}	
			else if( pwd.length() == 10  || pwd.length() == 26 ){ 	
			// HEXA mode 40(10)-128(26) bits
				byte[] octet = pwd.toUpperCase().getBytes();				
				
				for( int i = 0; i < octet.length; i++ )
				{
					// After upper-casing, accepts only '0'-'9' and 'A'-'F'; the characters between
					// '9' and 'A' are excluded by the last condition.
					if( octet[i] < '0' || octet[i] > 'F' || octet[i] > '9' && octet[i] < 'A' )
						return valid;
				}
				
				valid = true;
				// Hex WEP keys are sent as typed, upper-cased, not converted again.
				mValidPassword = pwd.toUpperCase();
			}
		}
		else if( 7 < pwd.length() && pwd.length() < PASSWORD_SIZE ){ 	
		// ASCII mode  8 to 63 ( ASCII code from 32 to 127 )
			byte[] octet = pwd.getBytes();
			
			for( int i = 0; i < octet.length; i++ )
				if( octet[i] < 32 || octet[i] > 127 )
					return valid;
			
			mValidPassword = pwd;
			return true;
		}	
		
		return valid;
	}
	/**
	 * Converts a byte array to a string representation of its hexa values
	 * @param bytes array to convert
	 * @return hexa string
	 */
	private String toHexa( byte[] bytes )
	{
	    StringBuilder hexa = new StringBuilder( bytes.length * 2 ) ;

	    for( int i = 0; i < bytes.length; i++ ){
	        // Two upper-case digits per byte, e.g. byte 0x0A gives "0A", so the output is exactly
	        // twice the input length.
	        hexa.append( String.format("%02X", bytes[i] ) ) ;
	    }
	    return hexa.toString() ;
	}
	/**
	 * Recovers product data, saves them and open Last page
	 */
	private void launchLastActivity()
	{
		mApp.getOrgProduct().mGD.setName(mProductName);
		mApp.getOrgProduct().mGD.setSsidInstall(mSsidName);
		
		// The new name and SSID are stored in the original product and saved before the final
		// screen opens.
		DataManager.saveProduct(mApp.getOrgProduct());
		
		Intent lastIntent = new Intent(this, LastActivity.class);
		lastIntent.putExtra("fr.welmevio.solemwf.tete", getString(R.string.fininstalltete));
		lastIntent.putExtra("fr.welmevio.solemwf.milieu", mSsidName);
		lastIntent.putExtra("fr.welmevio.solemwf.pied", getString(R.string.fininstallpied));
		
		startActivity(lastIntent);
		overridePendingTransition(R.anim.slide_in, R.anim.slide_out);	
	}

}
