/*
 * Runs the Bluetooth installation screen for one product: it builds a product object from the type
 * passed in the starting intent, connects through the shared BLE manager in onResume, and drives a
 * request and reply exchange through mBleHandler. Each success reply is dispatched on the first
 * byte of the first frame in mQuestions, so that list must still hold the batch whose answer is
 * arriving. Identification fills the product and reads its installation key, then the four-row
 * list lets the user rename it, change the key, associate or cancel. Associate or cancel sends
 * install-end and clock frames, and the final reply saves the product unless cancelled and returns
 * its type and address to the caller.
 */
package fr.welmevio.solemwf.activities;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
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
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.welmevio.solemwf.DataManager;
import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.custom_views.NonScrollableListView;
import fr.welmevio.wfblshared.Product;
import fr.welmevio.wfblshared.blwfproducts.BLIP;
import fr.welmevio.wfblshared.blwfproducts.BLIS;
import fr.welmevio.wfblshared.blwfproducts.BLNR;
import fr.welmevio.wfblshared.blwfproducts.BLOL;

import java.util.ArrayList;

/**
 * Back navigation is swallowed, so the screen ends only through endActivity or finish, reached
 * from the install-end reply, error code "4", a lost connection, a timeout stop or a recovery
 * serial mismatch.
 */
public class BleInstallActivity extends BaseActivity {
    public final static int BLEINSTALL_ACTIVITY = 4249;
    /**
     * Extra keys under which endActivity returns the product type and MAC address to the caller.
     */
    public final static String PRODUCT_TYPE    = "bleinstallactivity_product_type";
    public final static String PRODUCT_ADDRESS = "bleinstallactivity_product_address";

    private TextView        mEnteteTextView;
    private BluetoothDevice mBleDevice;
    private String          mBleName;
    private int             mBleType;
    /**
     * Copied into the product only when the identified serial number equals mRecovery.
     */
    private String          mIdIJC;     // For recovery
    private Product         mProduct;
    /**
     * Set by the Cancel row; the install-end reply then skips saving and returns RESULT_CANCELED.
     */
    private boolean         mSkipInstall;
    private Button          mIrrigationButton;
    private Button          mMistingButton;
    private LinearLayout    mModeLinearLayout;

    /**
     * Empty string when the extra is absent; any non-empty value turns on the recovery checks in
     * the identification replies.
     */
    private String                       mRecovery;          // Saving SN for recovery
    private int                          codeClient;
    /**
     * Frames of the batch last passed to execRequests; its first byte picks the branch that
     * handles a success reply in message 4902.
     */
    private ArrayList<byte[]>            mQuestions;         // Initialisé dans onCreate

    /**
     * Empty means unchanged; a non-empty value makes Associate write the name before ending
     * installation.
     */
    private String mNewName;     // Contiendra le nouveau nom si modifié
    /**
     * -1 means unchanged, so every install-end request falls back to mKeyCode.
     */
    private int    mNewCode;     // Contiendra le nouveau code d'installation si modifié
    /**
     * Kept between 0 and 9999999 once read; an out-of-range reading is replaced by 0.
     */
    private int    mKeyCode = -1;// Contiendra le code d'installation par défaut (lu sur le produit)
    /**
     * Lets onPause keep the BLE link and onResume skip reconnecting while InfoActivity is shown on
     * top of this screen.
     */
    private boolean launchInfo; // True si l'écran Info est affiché

    protected NonScrollableListView mSection1List;
    protected Section1Adapter       mSection1Adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bleinstall_activity);
        Toolbar mToolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);

        mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(R.string.initialisation);

        mSkipInstall = false;
        // getExtras() is dereferenced directly, so the starting intent must carry extras; an
        // absent type or client code reads as 0, which selects BLOL and no preset serial.
        mBleDevice = getIntent().getExtras().getParcelable("fr.welmevio.solemwf.bledevice");
        mBleName = getIntent().getExtras().getString("fr.welmevio.solemwf.blename");
        mBleType = getIntent().getExtras().getInt("fr.welmevio.solemwf.bltype");
        codeClient = getIntent().getExtras().getInt("fr.welmevio.solemwf.clientCode");
        mRecovery = getIntent().getExtras().getString("fr.welmevio.solemwf.recovery", "");
        mIdIJC = getIntent().getExtras().getString("fr.welmevio.solemwf.id", "");
        mApp.setCpyProduct(null);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        mIrrigationButton = (Button) findViewById(R.id.irrigationButton);
        mMistingButton    = (Button) findViewById(R.id.mistingButton);
        mModeLinearLayout = (LinearLayout) findViewById(R.id.modeLinearLayout);

        /* Construction de la première section */
        mSection1List    = (NonScrollableListView) findViewById(R.id.section1);
        mSection1List.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                handleSection1ListClick(position);
            }
        });
        // The adapter starts with the name received in the intent and is updated through setName
        // after a rename.
        mSection1Adapter = new Section1Adapter(this, R.layout.custom_listitem, mBleName);
        mSection1List.setAdapter(mSection1Adapter);
        // Le choix du mode n'est proposé que pour le type 82 (BLNR)
        if (mBleType != 82)
            mModeLinearLayout.setVisibility(View.GONE);
        // Pour ces applications, la commande 1 est affichée comme Arrosage
        if (mApp.getPackageName().contains("jardibric.jardibric") || mApp.getPackageName().contains("krain.krain")) {
            mIrrigationButton.setText(R.string.arrosage);
        }

        mQuestions = new ArrayList<>(1);
        mNewName   = "";
        mNewCode   = -1;

        // Picks the product class from the type: 82 gives BLNR, 226 BLIP, 34 BLIS, anything else
        // BLOL; identification later updates mBleType but keeps this object.
        if (mBleType == 82) {
            mProduct = new BLNR();
        } else if (mBleType == 226) {
            mProduct = new BLIP();
        } else if (mBleType == 34) {
            mProduct = new BLIS();
        } else {
            mProduct = new BLOL();
        }

        // For client code 8 a fixed serial number is preset on the product before connecting.
        if( codeClient == 8) {
            mProduct.mMD.setSN("00000000000008");
        }

        // Actions nécessaires pour démarrer la connection BLE
        enableControls(false);
        mSection1Adapter.notifyDataSetChanged();
        launchInfo = false;
        // Attaches the device from the intent so the BLE manager can reach it when onResume calls
        // connect.
        mProduct.mCD.setBluetoothDevice(mBleDevice);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Connects on a fresh start or after any pause not caused by InfoActivity; after
        // InfoActivity the link was kept open, so only the flag is cleared. The handler is set
        // before connect so the first connection message reaches mBleHandler.
        if (!launchInfo) {
            // Actions nécessaires pour démarrer la connection BLE
            enableControls(false);
            mApp.mInfoManager.showProgress(this);
            mApp.getBleManager().setHandler(mBleHandler);
            mApp.getBleManager().connect(mProduct);
        } else {
            launchInfo = false;
        }
    }

    @Override
    protected void onPause() {
        // onPauseWithoutDisconnect keeps the connection for the round trip to InfoActivity; the
        // plain base onPause runs in every other case.
        if (launchInfo) {
            super.onPauseWithoutDisconnect();
        } else {
            super.onPause();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes back, so the screen cannot be left with back while the exchange
        // runs; every other key goes to the base class.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /* Enable/disable des controles (irrigation, brumisation et liste) */
    private void enableControls(boolean enable) {
        // Disables the two mode buttons and the list, so row actions wait until the key code or
        // product information has been read.
        enableView(mIrrigationButton, enable);
        enableView(mMistingButton,    enable);
        mSection1List.setEnabled(enable);
    }

    /* Passage arrosage ou brumisation */
    public void onClickModeButton(View v) {
        // The view is one of the two mode buttons; selection only changes local state and the
        // product flag, which is sent later with Associate.
        selectModeButton((Button)v);
    }

    /* Gestionnaire d'événement des cellules de la première section */
    public void handleSection1ListClick(int position) {
        // Positions follow the fixed row order of Section1Adapter: 0 name, 1 key, 2 associate, 3
        // cancel.
        switch (position) {
            /* Name */
            case 0:
                onClickName();
                break;
            /* Security */
            case 1:
                onClickClef();
                break;
            /* Associate */
            case 2:
                onClickAssoc();
                break;
            /* Cancel */
            case 3:
                onClickSkip();
                break;
            default:
                break;
        }
    }

    /* Name */
    public void onClickName() {
        // Opens a rename dialog; the chosen name is kept in mNewName and row 0 and reaches the
        // product only when Associate is tapped.
        final View dialogView = getLayoutInflater().inflate(R.layout.simple_edittext_layout, null);
        final EditText nomEditText = (EditText) dialogView.findViewById(R.id.editText);
        nomEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        nomEditText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        nomEditText.setFocusable(true);

        android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(this);
        alert.setTitle(R.string.ChangerNom);
        alert.setMessage(R.string.changerlenommessage);
        nomEditText.setText(mBleName);
        nomEditText.setSelection(nomEditText.length());
        alert.setView(dialogView);
        // Sets the length limit read by mNameInputFilter to 15 characters before the filter is
        // attached.
        mMaxLenghtInputFilter = 15;
        nomEditText.setFilters(new InputFilter[]{mNameInputFilter});
        alert.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(nomEditText.getWindowToken(), 0);
            }
        });
        alert.setPositiveButton(R.string.valider, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Storing the name in mNewName makes onClickAssoc send a name frame first instead
                // of ending installation at once.
                mNewName = nomEditText.getText().toString();
                mBleName = mNewName;
                mSection1Adapter.setName(mBleName);
                mSection1Adapter.notifyDataSetChanged();
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(nomEditText.getWindowToken(), 0);
            }
        });
        // getButton returns the dialog buttons only once the dialog is shown, so the OK state,
        // watcher and colours are all set after show().
        final android.support.v7.app.AlertDialog dlg = alert.show();
        dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        Button okBtn = dlg.getButton(DialogInterface.BUTTON_POSITIVE);
        // OK starts disabled because the field opens with the current name, which the watcher also
        // rejects; setText ran before the watcher was added, so it did not trigger it.
        okBtn.setEnabled(false);
        nomEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                Button okButton = dlg.getButton(DialogInterface.BUTTON_POSITIVE);
                String nom = nomEditText.getText().toString();
                // Empty text or the unchanged name keeps OK disabled; e.g. with current name
                // "Pump", typing "Pump" back stays disabled while "Pump2" enables it.
                if (nom.length() == 0 || nom.equals(mBleName))
                    okButton.setEnabled(false);
                else
                    okButton.setEnabled(true);
            }
        });

        // Couleur
        Button nbutton=dlg.getButton(DialogInterface.BUTTON_NEGATIVE);
        nbutton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
        Button pbutton=dlg.getButton(DialogInterface.BUTTON_POSITIVE);
        pbutton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
    }

    /* Information */
    public void onClickInfo(View v) {
        // Info needs the identified product, which the handler stores with setOrgProduct in the
        // identification replies.
        if( mApp.getOrgProduct() == null )
            return;

        // Set before starting InfoActivity so the onPause that follows keeps the connection and
        // the next onResume skips reconnecting.
        launchInfo = true;
        Intent infoIntent = new Intent(this, fr.welmevio.solemwf.activities.InfoActivity.class);
        startActivity(infoIntent);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    /* Security */
    public void onClickClef() {
        // Asks for a new installation key; it is only stored in mNewCode here and is sent with the
        // install-end request once Associate is tapped.
        final View dialogView = getLayoutInflater().inflate(R.layout.simple_edittext_layout, null);
        final EditText nomEditText = (EditText) dialogView.findViewById(R.id.editText);
        android.support.v7.app.AlertDialog.Builder adb = new android.support.v7.app.AlertDialog.Builder(this);
        String ccs;
        ccs = getResources().getString(R.string.changementclefsecu);
        adb.setTitle(R.string.changerclef);
        adb.setMessage(String.format(ccs, mBleName));
        nomEditText.setHint(R.string.maxseptchiffres);
        nomEditText.setFocusable(true);
        // mKeyInputFilter and the numeric input type limit what can be typed; the watcher below
        // adds the rule of 1 to 7 characters.
        nomEditText.setFilters(new InputFilter[]{mKeyInputFilter});
        nomEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        adb.setView(dialogView);
        adb.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(nomEditText.getWindowToken(), 0);
            }
        });
        adb.setPositiveButton(R.string.changer, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String value = nomEditText.getText().toString();
                // OK is enabled only for 1 to 7 characters, so a digit entry is at most 9999999,
                // the same upper bound kept for mKeyCode; e.g. "0042" parses to 42.
                mNewCode = Integer.parseInt(value);
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(nomEditText.getWindowToken(), 0);
            }
        });
        final android.support.v7.app.AlertDialog aDlg = adb.show();
        aDlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        Button okBtn = aDlg.getButton(DialogInterface.BUTTON_POSITIVE);
        okBtn.setEnabled(false);
        nomEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                Button okButton = aDlg.getButton(DialogInterface.BUTTON_POSITIVE);
                String nom = nomEditText.getText().toString();
                if (nom.length() == 0 || (nom.length() > 7)) {
                    okButton.setEnabled(false);
                } else {
                    okButton.setEnabled(true);
                }
            }
        });

        // Couleur
        Button nbutton=aDlg.getButton(DialogInterface.BUTTON_NEGATIVE);
        nbutton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
        Button pbutton=aDlg.getButton(DialogInterface.BUTTON_POSITIVE);
        pbutton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
    }

    /* Associate */
    public void onClickAssoc() {
        // With a new name only the name frame is sent now, and its reply sends install end and
        // time; otherwise install end and time go out at once. Each branch picks the next-gen, V3
        // or older frame builders, and V3 uses the next-gen install-end frame with the V3 time
        // frame.
        if(mNewName.length() > 0) {
            if (mProduct.isBluetoothAndNextGen()) {
                mQuestions = mApp.getBleManager().mFrameManager.installNameRequestNG(mNewName, mProduct.mID.mTempoMasterValve);
            } else if (mProduct.isBluetoothAndV3()) {
                mQuestions = mApp.getBleManager().mFrameManager.installNameRequestV3(mNewName);
            } else {
                mQuestions = mApp.getBleManager().mFrameManager.installNameRequest(mNewName);
            }
        } else {
            if (mProduct.isBluetoothAndNextGen()) {
                // The key sent is the one typed in onClickClef, else the key read from the
                // product; e.g. read 1234 with nothing typed sends 1234, typing 42 sends 42.
                mQuestions = mApp.getBleManager().mFrameManager.installEndRequestNG(mNewCode == -1 ? mKeyCode : mNewCode);
                mQuestions.addAll(mApp.getBleManager().mFrameManager.setTimeRequestNG());
            } else if (mProduct.isBluetoothAndV3()) {
                mQuestions = mApp.getBleManager().mFrameManager.installEndRequestNG(mNewCode == -1 ? mKeyCode : mNewCode);
                mQuestions.addAll(mApp.getBleManager().mFrameManager.setTimeRequestV3());
            } else {
                mQuestions = mApp.getBleManager().mFrameManager.installEndRequest(mNewCode == -1 ? mKeyCode : mNewCode);
                mQuestions.addAll(mApp.getBleManager().mFrameManager.setTimeRequest());
            }
        }
        // The mode frame is appended whenever the mode choice is visible, so it travels in the
        // same batch as the name or install-end frames and carries the flag set by
        // selectModeButton.
        if (mModeLinearLayout.getVisibility() == View.VISIBLE) {
            mQuestions.addAll(mApp.getBleManager().mFrameManager.modeRequest(mProduct.mMiD.isMisting()));
        }
        mApp.mInfoManager.showProgress(this);
        mApp.getBleManager().execRequests(mQuestions);
    }

    /* Skip (cancel) */
    public void onClickSkip() {
        // Set first so the install-end reply neither saves the product nor returns RESULT_OK.
        mSkipInstall = true;
        // Ends installation with the key read from the product, ignoring any key typed in
        // onClickClef, and sends no name or mode frame.
        if (mProduct.isBluetoothAndNextGen()) {
            mQuestions = mApp.getBleManager().mFrameManager.installEndRequestNG(mKeyCode);
            mQuestions.addAll(mApp.getBleManager().mFrameManager.setTimeRequestNG());
        } else if (mProduct.isBluetoothAndV3()) {
            mQuestions = mApp.getBleManager().mFrameManager.installEndRequestNG(mKeyCode);
            mQuestions.addAll(mApp.getBleManager().mFrameManager.setTimeRequestV3());
        } else {
            mQuestions = mApp.getBleManager().mFrameManager.installEndRequest(mKeyCode);
            mQuestions.addAll(mApp.getBleManager().mFrameManager.setTimeRequest());
        }
        mApp.mInfoManager.showProgress(this);
        mApp.getBleManager().execRequests(mQuestions);
    }

    /**
     * Marks the button whose id matches as selected and the other as not, and sets the product's
     * misting flag true only when the misting button was passed.
     */
    private void selectModeButton(Button buttonToSelect) {
        Button[] cmdButtons = { mIrrigationButton, mMistingButton};
        for (int i=0; i < cmdButtons.length; i++) {
            if (cmdButtons[i].getId() == buttonToSelect.getId()) {
                cmdButtons[i].setSelected(true);
            } else {
                cmdButtons[i].setSelected(false);
            }
            mProduct.mMiD.setMisting(buttonToSelect == mMistingButton);
        }
    }

    /**
     * Returns the product type and address under PRODUCT_TYPE and PRODUCT_ADDRESS with the given
     * result code, then closes the screen.
     */
    private void endActivity(int resultCode) {
        if (mProduct != null) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra(PRODUCT_TYPE, mProduct.mMD.getType());
            returnIntent.putExtra(PRODUCT_ADDRESS, mProduct.mMD.getAddress());
            setResult(resultCode, returnIntent);
        }
        finish();
    }

    /**
     * Plays the sound with false and shows the lost-connection message, then waits 2000 ms before
     * cancelling so the message stays on screen meanwhile.
     */
    private void abend() {
        mSoundPlayer.playSound(false);
        mApp.mInfoManager.showMessage(mThisActivity, R.string.connectperdue);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                endActivity(RESULT_CANCELED);
            }
        }, 2000);
    }

    /**
     * Serves the four fixed rows of the first section from mName and string resources; the
     * underlying ArrayAdapter holds no items, and getCount alone sets the row count.
     */
    protected class Section1Adapter extends ArrayAdapter<String> {
        protected Context mContext;
        protected String  mName;

        protected Section1Adapter(Context context, int layoutResourceId, String name) {
            super(context, layoutResourceId);
            mContext = context;
            mName    = name;
        }

        /**
         * Callers must follow with notifyDataSetChanged for row 0 to show the new name.
         */
        protected void setName(String newName) {
            mName = newName;
        }

        @Override
        public int getCount() {
            // Fixed at 4 to match the positions handled by handleSection1ListClick.
            return 4;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Row 0 inflates name_listitem and the others custom_listitem; full setup runs only
            // when a row is inflated, and a reused row refreshes just the name text of row 0.
            View row = convertView;
            Holder holder;
            if (row == null) {
                LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();
                holder = new Holder();
                if (position != 0) {
                    row = inflater.inflate(R.layout.custom_listitem, parent, false);
                } else {
                    row = inflater.inflate(R.layout.name_listitem, parent, false);
                }

                holder.ivProduct = (ImageView) row.findViewById(R.id.productImageView);
                holder.tvTitle   = (TextView)  row.findViewById(R.id.titleTextView);
                holder.tvInfo    = (TextView)  row.findViewById(R.id.infoTextView);
                holder.ivAlert   = (ImageView) row.findViewById(R.id.alertImageView);

                switch (position) {
                    /* Name cell */
                    case 0: {
                        holder.ivProduct.setImageResource(R.drawable.name);
                        // mutate() gives this view its own drawable state so the green filter does
                        // not tint other users of the same drawable resource.
                        holder.ivProduct.getDrawable().mutate();
                        holder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);
                        holder.tvTitle.setText(mName);
                        holder.tvInfo.setText(R.string.toucheznom);
                        // Ajout d'un bouton pour les informations produit
                        holder.ivAlert.setImageResource(R.drawable.info);
                        Drawable d = holder.ivAlert.getDrawable();
                        d.mutate();
                        d.setColorFilter(ContextCompat.getColor(mContext, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);
                        // The info icon calls onClickInfo through its own listener, separate from
                        // the row click routed to handleSection1ListClick.
                        holder.ivAlert.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                onClickInfo(v);
                            }
                        });
                    }
                    break;
                    /* Security cell */
                    case 1:
                        holder.ivProduct.setImageResource(R.drawable.padlock);
                        holder.ivProduct.getDrawable().mutate();
                        holder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);
                        holder.tvTitle.setText(R.string.clefsecurite);
                        holder.tvInfo.setVisibility(View.GONE);
                        break;
                    /* Associate cell */
                    case 2:
                        holder.ivProduct.setVisibility(View.GONE);
                        holder.ivAlert.setVisibility(View.GONE);
                        holder.tvInfo.setVisibility(View.GONE);
                        holder.tvTitle.setText(mContext.getString(R.string.associer));
                        holder.tvTitle.setGravity(Gravity.CENTER);
                        holder.tvTitle.setTextColor(ContextCompat.getColor(mContext, R.color.welmevio_green));
                        break;
                    /* Skip/cancel cell */
                    case 3:
                        holder.ivProduct.setVisibility(View.GONE);
                        holder.ivAlert.setVisibility(View.GONE);
                        holder.tvInfo.setVisibility(View.GONE);
                        holder.tvTitle.setText(mContext.getString(R.string.annuler));
                        holder.tvTitle.setGravity(Gravity.CENTER);
                        holder.tvTitle.setTextColor(ContextCompat.getColor(mContext, R.color.redcolor));
                        break;
                    default:
                        break;
                }

                // The holder is stored on the row so the reuse branch can reach the title view
                // without new lookups.
                row.setTag(holder);
            } else {
                holder = (Holder)row.getTag();
                switch (position) {
                    /* Name cell */
                    case 0:
                        holder.tvTitle.setText(mName);
                        break;
                    default:
                        break;
                }
            }
            return row;
         }

        class Holder {
            ImageView ivProduct;
            TextView  tvTitle;
            TextView  tvInfo;
            ImageView ivAlert;
        }
    }

    @Override
    public void bleTimeoutStop() {
        // Hides progress, stops the BLE manager and plays the sound, then posts the cancel so
        // endActivity runs after this call has returned.
        mApp.mInfoManager.hide();
        mApp.stopBleManager();
        mSoundPlayer.playSound(false);
        /* Pb. Bluetooth: abend */
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                endActivity(RESULT_CANCELED);
            }
        });
    }

    /**
     * Receives every BLE event for this screen once onResume registers it; the message code
     * selects start, reply, loss or timeout handling.
     */
    protected Handler mBleHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle    iBundle, resultBundle;
            ArrayList<String> errorsArray;
            String    soft, serno;

            switch (msg.what) {
                /* Lancement de l'identification du produit */
                case 4901:
                    // Hides the continue/cancel dialog, shows progress and starts identification
                    // by sending its frames, which become the head of mQuestions.
                    mContinueCancelAlertDialog.hide();
                    mApp.mInfoManager.showProgress(mThisActivity);
                    mQuestions = mApp.getBleManager().mFrameManager.identificationRequest();
                    mApp.getBleManager().execRequests(mQuestions);
                    break;
                case 4902:
                    resultBundle = msg.getData();
                    // No error list means success; the command byte of the first frame sent
                    // selects how the informations bundle is used.
                    if (resultBundle.getStringArrayList("erreurs") == null) {
                        // Read before any branch reassigns mQuestions, so it reflects the batch
                        // that produced this reply.
                        byte command = mQuestions.get(0)[0];
                        iBundle = resultBundle.getBundle("informations");
                        serno   = iBundle.getString("numeroserie");
                        soft    = iBundle.getString("software");
                        switch (command) {
                            /* Nom écrit : fin d'installation et mise à l'heure */
                            case -13:
                                // Copies the written name into the product, then sends install end
                                // and time with the same key choice and builders as onClickAssoc.
                                mApp.mInfoManager.hide();
                                mProduct.mGD.setName(mNewName);
                                if (mProduct.isBluetoothAndNextGen()) {
                                    mQuestions = mApp.getBleManager().mFrameManager.installEndRequestNG(mNewCode == -1 ? mKeyCode : mNewCode);
                                    mQuestions.addAll(mApp.getBleManager().mFrameManager.setTimeRequestNG());
                                } else if (mProduct.isBluetoothAndV3()) {
                                    mQuestions = mApp.getBleManager().mFrameManager.installEndRequestNG(mNewCode == -1 ? mKeyCode : mNewCode);
                                    mQuestions.addAll(mApp.getBleManager().mFrameManager.setTimeRequestV3());
                                } else {
                                    mQuestions = mApp.getBleManager().mFrameManager.installEndRequest(mNewCode == -1 ? mKeyCode : mNewCode);
                                    mQuestions.addAll(mApp.getBleManager().mFrameManager.setTimeRequest());
                                }
                                mApp.getBleManager().execRequests(mQuestions);
                                break;
                            /* Lecture du code d'installation actuel */
                            case -9:
                                mKeyCode = iBundle.getInt("bluetoothkey");
                                // Clamps the read key into 0..9999999; e.g. -1 or 10000000 both
                                // become 0. Controls are enabled only after this, so Associate and
                                // Cancel always have a key to send.
                                if (mKeyCode < 0 || mKeyCode > 9999999) {
                                    mKeyCode = 0;
                                }
                                mApp.mInfoManager.hide();
                                enableControls(true);
                                break;
                            /* Fin d'installation : sauvegarde du produit */
                            case -7:
                                mApp.mInfoManager.hide();
                                // Stores the typed key, or the read one when mNewCode is -1,
                                // before the product is saved.
                                mProduct.mGD.setBluetoothKey(mNewCode == -1 ? mKeyCode : mNewCode);
                                if (!mSkipInstall) {
                                    DataManager.saveProduct(mProduct);
                                }
                                // Ends after 1000 ms with RESULT_OK, or RESULT_CANCELED when
                                // Cancel was used; the product was saved only in the first case.
                                postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        endActivity(!mSkipInstall ? RESULT_OK : RESULT_CANCELED);
                                    }
                                }, 1000);
                                break;
                            /* Identification du produit */
                            case 1:
                                // The first two serial characters are read as hex, e.g. "52" gives
                                // 82, which the type-82 check below uses; mProduct keeps the class
                                // chosen in onCreate.
                                mBleType = Integer.parseInt(serno.substring(0, 2), 16);
                                mProduct.mMD.setVSoft(soft);
                                // Next-gen products get a second identification plus the key-code
                                // request in one batch and are not filled in here.
                                if (mProduct.isBluetoothAndNextGen()) {
                                    mQuestions = mApp.getBleManager().mFrameManager.identificationRequestNG();
                                    mQuestions.addAll(mApp.getBleManager().mFrameManager.installCodeRequest());
                                } else {
                                    // In recovery mode the older path stops here with result 4847,
                                    // before any product field is set.
                                    if (!mRecovery.isEmpty()) {
                                        setResult(4847);
                                        finish();
                                        break;
                                    }
                                    // Shows the mode choice only for type 82 with software 1.5 or
                                    // later; e.g. "1.4" hides it, "1.5" shows it, and text that is
                                    // not a number leaves the visibility as it was.
                                    if (mBleType == 82) {
                                        try {
                                            Double version = Double.valueOf(soft);
                                            if( version >= 1.5 ) {
                                                mModeLinearLayout.setVisibility(View.VISIBLE);
                                            } else {
                                                mModeLinearLayout.setVisibility(View.GONE);
                                            }
                                        } catch (Exception e) {

                                        }
                                    }
                                    mProduct.mCD.setBluetoothDevice(mBleDevice);
                                    mProduct.mMD.setSN(serno);
                                    // Characters 2 and 3 of the serial, read as hex, give the
                                    // output count; e.g. "0C" gives 12.
                                    mProduct.mMD.setNbOut(Integer.parseInt(serno.substring(2, 4), 16));
                                    mProduct.mMD.setAddress(iBundle.getString("adressemac"));
                                    mProduct.mMD.setVSoft(iBundle.getString("software"));
                                    mProduct.mGD.setName(iBundle.getString("nom"));
                                    // Stored so onClickInfo can open InfoActivity.
                                    mApp.setOrgProduct(mProduct);
                                    // When the mode choice is visible, the product's reported
                                    // misting state preselects a button; a missing status bundle
                                    // leaves both unselected.
                                    if (mModeLinearLayout.getVisibility() == View.VISIBLE) {
                                        Bundle status = resultBundle.getBundle("statut");
                                        if (status != null) {
                                            boolean misting = status.getBoolean("modebrumisation", false);
                                            if (misting) {
                                                selectModeButton(mMistingButton);
                                            } else {
                                                selectModeButton(mIrrigationButton);
                                            }
                                        }
                                    }
                                    // Older products next request the current installation key;
                                    // controls stay disabled until that reply arrives.
                                    mQuestions = mApp.getBleManager().mFrameManager.installCodeRequest();
                                }
                                mApp.getBleManager().execRequests(mQuestions);
                                break;
                            /* Informations (serial number, soft, etc.) */
                            case 15:
                                // Fills the product as the older identification branch does, adds
                                // the web id when a uuid is present, applies the same 1.5 rule for
                                // type 82 and reads the key directly from this reply.
                                mApp.mInfoManager.hide();

                                mProduct.mCD.setBluetoothDevice(mBleDevice);
                                mProduct.mMD.setSN(serno);
                                mProduct.mMD.setNbOut(Integer.parseInt(serno.substring(2, 4), 16));

                                mProduct.mMD.setAddress(iBundle.getString("adressemac"));
                                mProduct.mMD.setVSoft(iBundle.getString("software"));
                                mProduct.mGD.setName(iBundle.getString("nom"));

                                if (iBundle.getString("uuid") != null)
                                    mProduct.mMD.setIDWeb(iBundle.getString("uuid"));

                                mApp.setOrgProduct(mProduct);

                                if (mBleType == 82) {
                                    try {
                                        Double version = Double.valueOf(soft);
                                        if( version >= 1.5 ) {
                                            mModeLinearLayout.setVisibility(View.VISIBLE);
                                        } else {
                                            mModeLinearLayout.setVisibility(View.GONE);
                                        }
                                    } catch (Exception e) {

                                    }
                                }

                                if (mModeLinearLayout.getVisibility() == View.VISIBLE) {
                                    Bundle status = resultBundle.getBundle("statut");
                                    if (status != null) {
                                        boolean misting = status.getBoolean("modebrumisation", false);
                                        if (misting) {
                                            selectModeButton(mMistingButton);
                                        } else {
                                            selectModeButton(mIrrigationButton);
                                        }
                                    }
                                }

                                mKeyCode = iBundle.getInt("bluetoothkey");
                                if (mKeyCode < 0 || mKeyCode > 9999999) {
                                    mKeyCode = 0;
                                }

                                // In recovery mode the serial must equal mRecovery: a match copies
                                // mIdIJC into the product and enables the controls, any other
                                // serial finishes with result 4847.
                                if (!mRecovery.isEmpty()) {
                                    if (mProduct.mMD.getSN().equals(mRecovery)) {
                                        mProduct.mMD.setIdIJC(mIdIJC);
                                        enableControls(true);
                                    } else {
                                        setResult(4847);
                                        finish();
                                    }
                                } else {
                                    enableControls(true);
                                }
                                break;
                            default:
                                break;
                        }
                    } else {
                        // Only error code "4" is acted on: it stores the key, saves unless skipped
                        // and ends as the install-end reply does, but without the 1000 ms delay;
                        // other codes leave the screen open.
                        errorsArray = resultBundle.getStringArrayList("erreurs");
                        if (errorsArray != null) {
                            for (String errorCode : errorsArray) {
                                if (errorCode.equals("4")) {
                                    mProduct.mGD.setBluetoothKey(mNewCode == -1 ? mKeyCode : mNewCode);
                                    if (!mSkipInstall) {
                                        DataManager.saveProduct(mProduct);
                                    }
                                    post(new Runnable() {
                                        @Override
                                        public void run() {
                                            endActivity(!mSkipInstall ? RESULT_OK : RESULT_CANCELED);
                                        }
                                    });
                                }
                            }
                        } else {
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    abend();
                                }
                            });
                        }
                    }
                    break;
                /* Pb. Bluetooth: abend */
                case 4903:
                // A lost connection hides progress, stops the BLE manager and closes the screen
                // through abend.
                case 4906:
                    mApp.mInfoManager.hide();
                    mApp.stopBleManager();
                    post(new Runnable() {
                        @Override
                        public void run() {
                            abend();
                        }
                    });
                    break;
                // The two timeout codes only hide progress and show the base class's timeout
                // messages; the screen stays open.
                case 4904:
                    mApp.mInfoManager.hide();
                    showMsgBleTimeout1();
                    break;
                case 4905:
                    mApp.mInfoManager.hide();
                    showMsgBleTimeout2();
                    break;
                default:
                    break;
            }
        }
    };
}
