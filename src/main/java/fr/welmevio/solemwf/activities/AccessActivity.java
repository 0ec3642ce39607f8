/*
 * Screen where the user enters the network name, security choice, password and channel a product
 * should use, then sends them to the product. onCreate reads the product's IP address, info
 * bundle, suggested channel, name and install mode from the intent extras. onClickTransmit
 * validates the input, and sendInstall sends either an XML command over TCP on a worker thread or
 * an HTTP write through mApp.mHTTPLink. The reply comes back to accessHandler or
 * HTTPAccessHandler, which on success stores the name and SSID on the product and opens
 * LastActivity. The radio buttons set mSecType and minPwdLength, which the password watcher and
 * the request both read.
 */
package fr.welmevio.solemwf.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import fr.welmevio.httplink.InstalleWFEnAP;
import fr.welmevio.solemwf.DataManager;
import fr.welmevio.solemwf.R;
import fr.welmevio.wfblshared.Product;
import fr.welmevio.xmllink.TcpManager;
import fr.welmevio.xmllink.XmlInstall;

import java.util.ArrayList;

/**
 * This class presents the WIFI console of the WD to get the required network
 * parameter values and install the network
 */

public class AccessActivity extends BaseActivity implements AdapterView.OnItemSelectedListener {
    /**
     * Filled from the password field at each transmit, whichever security is selected.
     */
    private String mSsidPwd = "";
    private String mIpAddress;
    /**
     * Extras bundle from the launching screen; only its "numeroserie" entry is read, for the TCP
     * request.
     */
    private Bundle mInfoBundle;
    private String mProductName;
    /**
     * Channel counted from 1; the spinner position is this value minus one.
     */
    private int mSuggestedChannel;
    /**
     * Chooses the send path in sendInstall: false uses the XML request over TCP, true the HTTP
     * write.
     */
    private boolean mInstallationProduitHTTP;

    private TextView mEnteteTextView;
    private EditText mSsidEditText;
    private EditText mPwdEditText;
    private TextView mPwdTextView;
    private RadioButton mNoneRadioButton;
    private RadioButton mWpa2RadioButton;


    private Spinner mChannelSpinner;
    private ArrayList<String> mChannelsArrayList;

    /**
     * Threshold used only for the red or black colouring of the password: 0 with no security, 8
     * with WPA2.
     */
    private int minPwdLength = 0;

    private XmlInstall mXmlInstall;
    /**
     * Held from sendInstall until accessHandler handles the reply and clears it.
     */
    private TcpManager mTcpMgr;

    /**
     * Security string put in the request: empty for none, "WPA2" otherwise.
     */
    private String mSecType = "";
    /**
     * Network name captured at transmit and reused by startLastActivity once the reply arrives.
     */
    private String mSsidName;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Layout.
        setContentView(R.layout.access_activity);

        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);

        mEnteteTextView.setText(R.string.ConfigWiFi);

        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        //IP address
        Bundle extras = getIntent().getExtras();
        // getExtras() is used without a null check, so the launching intent must carry these
        // extras.
        mIpAddress       = extras.getString("fr.welmevio.solemwf.ip");

        mInfoBundle  = extras.getBundle("fr.welmevio.solemwf.info");
        mSuggestedChannel = extras.getInt("fr.welmevio.solemwf.canal");
        mProductName      = extras.getString("fr.welmevio.solemwf.nom");
        mInstallationProduitHTTP   = extras.getBoolean("fr.welmevio.solemwf.installeProduithttp");

        mXmlInstall = new XmlInstall();

        //Network name
        mSsidEditText = (EditText) findViewById(R.id.ssidEditText);
        mSsidEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        mSsidEditText.setInputType(0x90);
        mSsidEditText.setOnEditorActionListener(actionDone);
        mSsidEditText.setFilters(new InputFilter[]{mSsidInputFilter});

        //Security
        mPwdTextView = (TextView) findViewById(R.id.pwdTextView);
        mPwdEditText = (EditText) findViewById(R.id.pwdEditText);
        mPwdEditText.addTextChangedListener(pwdChanged);
        mPwdEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        mPwdEditText.setInputType(0x90);
        mPwdEditText.setFilters(new InputFilter[]{mPwdInputFilter});
        mNoneRadioButton = (RadioButton) findViewById(R.id.radio_aucune);
        mWpa2RadioButton = (RadioButton) findViewById(R.id.radio_wpa2);
        // Starts with no security, so the password label and field stay hidden until WPA2 is
        // chosen.
        mNoneRadioButton.setChecked(true); //init
        mPwdTextView.setVisibility(View.GONE);
        mPwdEditText.setVisibility(View.GONE);

        //Channel
        mChannelSpinner = (Spinner) findViewById(R.id.channelSpinner);

        mChannelsArrayList = new ArrayList<String>();

        String chan;
        // Builds labels for channels 1 to 11; item position i stands for channel i+1, the offset
        // sendInstall adds back.
        for (int i=0; i<11; i++) {
            chan = getString(R.string.channel);
            mChannelsArrayList.add(String.format("%s %d", chan, i+1));
        }

        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(
                this, R.layout.solemwf_spinner_item, mChannelsArrayList);
        spinnerAdapter
                .setDropDownViewResource(R.layout.solemwf_dropdown_item);
        mChannelSpinner.setAdapter(spinnerAdapter);
        // A suggested channel of 6 selects position 5.
        mChannelSpinner.setSelection(mSuggestedChannel-1, true);
    }


    /**
     * Only a button that is now checked changes state. Choosing WPA2 shows the password field and
     * raises the colouring threshold to 8; choosing none hides it and resets the threshold to 0.
     */
    public void onRadioButtonClicked(View view) {
        // Is the button now checked?
        boolean checked = ((RadioButton) view).isChecked();

        // Check which radio button was clicked
        switch (view.getId()) {
            case R.id.radio_aucune:
                if (checked) {
                    mSecType = "";
                    mPwdTextView.setVisibility(View.GONE);
                    mPwdEditText.setVisibility(View.GONE);
                    minPwdLength = 0;
                }
                break;
            case R.id.radio_wpa2:
                if (checked)
                {
                    mSecType = "WPA2";
                    mPwdTextView.setVisibility(View.VISIBLE);
                    mPwdEditText.setVisibility(View.VISIBLE);
                    minPwdLength = 8;
                }
                break;
        }
    }

    /**
     * Rejects an empty SSID, and with WPA2 a password under 8 characters, showing a message
     * instead of sending. Here the length is counted with String.length, unlike the utf8Length
     * used by the watcher.
     */
    public void onClickTransmit(View v) {
        mSsidName = mSsidEditText.getText().toString();

        if (mSsidName.length() == 0) {
            mApp.mInfoManager.showMessage(this, R.string.manquessid);
        } else {
            mSsidPwd = mPwdEditText.getText().toString();
            if ((mWpa2RadioButton.isChecked()) && (mSsidPwd.length() < 8)) {
                mApp.mInfoManager.showMessage(this, R.string.manquemotdepasse);
            } else {
                sendInstall();
            }
        }
    }

    /**
     * Nothing to do on selection, because sendInstall reads the spinner position directly.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos,
                               long id) {
    }

    /**
     * Both paths carry the channel as spinner position plus one, so the product receives a value
     * from 1 to 11.
     */
    private void sendInstall() {
        if (!mInstallationProduitHTTP)
        {
            String chaneel = String.format("%d", mChannelSpinner.getSelectedItemPosition() + 1);
            // These keys are the ones passed to XmlInstall.apRequest to build the command.
            Bundle apBundle = new Bundle(6);
            apBundle.putString("numeroserie", mInfoBundle.getString("numeroserie"));
            apBundle.putString("nom", mProductName);
            apBundle.putString("ssid", mSsidName);
            apBundle.putString("canal", chaneel);
            apBundle.putString("securite", mSecType);
            apBundle.putString("motdepasse", mSsidPwd);

            String xmlCommand = mXmlInstall.apRequest(apBundle);

            // TcpManager reports back through accessHandler and runs on its own thread, so the UI
            // thread does not block on the connection.
            mTcpMgr = new TcpManager(accessHandler, mIpAddress);

            mTcpMgr.setCommand(xmlCommand, new int[]{1000, 2000, 4000});
            Thread tcpThread = new Thread(mTcpMgr);
            tcpThread.start();
        }
        else
        {
            // On the HTTP path mMID comes from mApp.mWFInst and the channel is sent as an int
            // rather than a string; the answer arrives at HTTPAccessHandler.
            InstalleWFEnAP newInstall = new InstalleWFEnAP();
            newInstall.mMID = mApp.mWFInst.mMID;
            newInstall.mNom = mProductName;
            newInstall.mSSID = mSsidName;
            newInstall.mSecurite = mSecType;
            newInstall.mCanal = mChannelSpinner.getSelectedItemPosition() + 1;
            newInstall.mPWD = mSsidPwd;

            mApp.mHTTPLink.EcritInstallationAP(HTTPAccessHandler, newInstall);
        }


    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {
    }

    /**
     * A focused view is needed for its window token, so nothing happens when no view has focus.
     */
    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        if (getCurrentFocus() != null) {
            inputManager.hideSoftInputFromWindow(
                    getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS
            );
        }
    }

    /**
     * Called only after a successful reply. It writes the name and SSID onto the product from
     * mApp.getOrgProduct, saves it through DataManager, then opens LastActivity with header, SSID
     * and footer texts.
     */
    private void startLastActivity() {
        Product prod = mApp.getOrgProduct();
        prod.mGD.setName(mProductName);
        prod.mGD.setSsidInstall(mSsidName);
        DataManager.saveProduct(prod);

        Intent lastIntent = new Intent(this, LastActivity.class);
        lastIntent.putExtra("fr.welmevio.solemwf.tete", getString(R.string.fininstalltete));
        lastIntent.putExtra("fr.welmevio.solemwf.milieu", mSsidName);
        lastIntent.putExtra("fr.welmevio.solemwf.pied", getString(R.string.fininstallpied));
        startActivity(lastIntent);
        overridePendingTransition(R.anim.slide_in,R.anim.slide_out);
    }

    /***  HANDLERS  ***/

    /**
     * Managing network installation response, to know whether succeeded or not
     */
    protected Handler accessHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            boolean success;
            String err;

            mApp.mInfoManager.hide();
            success = true;
            // Code 5524737 carries the XML reply under "answer". Success means the parsed bundle
            // has no "erreurs" list; otherwise the first error is shown. Codes 5524738, 5524753
            // and 5524754 count as failure, and any other code leaves success true.
            switch (msg.what) {
                case 5524737:
                    String xmlData = msg.getData().getString("answer");
                    Bundle data = mXmlInstall.parseXml(xmlData);
                    ArrayList<String> errorsArray = data
                            .getStringArrayList("erreurs");
                    success = errorsArray == null;
                    if (success)
                    {
                        startLastActivity();
                    }
                    else
                    {
                        err = errorsArray.get(0);
                        mApp.mInfoManager.showMessage(mThisActivity, err);
                    }
                    break;
                case 5524738:
                case 5524753:
                case 5524754:
                    success = false;
            }

            // Runs for every message: plays the sound that matches the outcome and drops the TCP
            // manager.
            mSoundPlayer.playSound(success);
            mTcpMgr = null;
        }

    };

    protected Handler HTTPAccessHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            boolean success;

            mApp.mInfoManager.hide();


            success = false;
            // Both values default to 0 when missing. Success needs urlaction 3 together with
            // resultat 1. Action 3 with any other result shows the transmit-failure message, while
            // any other action only plays the failure sound.
            int URL = msg.getData().getInt("fr.welmevio.wfblbases.cteswfbl.urlaction", 0);
            int resultat = msg.getData().getInt("fr.welmevio.wfblbases.cteswfbl.resultat", 0);
            if (URL == 3)
            {
                if (resultat == 1)
                {
                    success = true;
                    startLastActivity();
                }
                else
                {
                    mApp.mInfoManager.showMessage(mThisActivity, R.string.echectransmit);
                    success = false;
                }

            }
            mSoundPlayer.playSound(success);
        }

    };



    /**
     * Consumes only the Done action, hiding the keyboard; other actions return false and keep
     * their default handling.
     */
    private TextView.OnEditorActionListener actionDone = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId,
                                      KeyEvent event) {
            boolean isConsumed = false;
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                isConsumed = true;
                hideKeyboard();
            }
            return isConsumed;
        }
    };

    private TextWatcher pwdChanged = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        // Colours the password red while its utf8Length is below minPwdLength. With WPA2, 7 bytes
        // shows red and 8 shows black; with no security the threshold is 0, so it always stays
        // black.
        @Override
        public void afterTextChanged(Editable s) {
            String pwd = mPwdEditText.getText().toString();

            if (utf8Length(pwd) < minPwdLength) {
                mPwdEditText.setTextColor(Color.RED);
            } else {
                mPwdEditText.setTextColor(Color.BLACK);
            }
        }
    };

}
