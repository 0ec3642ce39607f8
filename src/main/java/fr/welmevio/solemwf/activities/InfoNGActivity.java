/*
 * Activity that shows a connected module's details in four stacked non-scrolling lists. The first
 * holds the product name, Bluetooth key and location, the second the station or line names, the
 * third read-only facts plus recover, reset and update actions, and the fourth backup creation and
 * restore. Dialog edits go into the copy product from mApp.getCpyProduct(); within this class,
 * mApp.getOrgProduct() is changed only inside manageAnswer, which dispatches each module answer on
 * mPhase. The requests those flows lead to (eraseRequest, writeNameRequest, recover) are empty
 * protected hooks here. The screen ends with a result for the caller: INFO_ACTIVITY_RESULT_DFU
 * after a confirmed update, INFO_ACTIVITY_RESULT_BAD_MODE after a phase-12 reset, and
 * RESULT_CANCELED on the back key.
 */
package fr.welmevio.solemwf.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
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

import fr.welmevio.solemwf.DataManager;
import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.Utilitaires;
import fr.welmevio.solemwf.VersionManager;
import fr.welmevio.solemwf.custom_views.NonScrollableListView;
import fr.welmevio.wfblbases.IrrigationProgram;
import fr.welmevio.wfblbases.IrrigationStation;
import fr.welmevio.wfblbases.MistingData;
import fr.welmevio.wfblbases.RelayLine;
import fr.welmevio.wfblshared.Product;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Screen class built on WFBLActivity, from which it takes mApp, mSoundPlayer, mThisActivity,
 * mNameInputFilter, mMaxLenghtInputFilter, mNewName, addBackupToModule and
 * updateAndReportDataSent. Subclasses can override the empty protected hooks (onClickClef,
 * trtApresEcritureNomStationOuLigne, eraseRequest, recover, writeNameRequest, updateModeButtons)
 * to perform the actual module exchanges. The four adapters are inner classes, so they read mApp
 * directly as well as the product given to them.
 */
public class InfoNGActivity extends WFBLActivity {

    static final int INFO_ACTIVITY = 0xfc9;

    /**
     * Result codes passed to setResult just before finish(). Value 1 follows the positive button
     * of the update dialog; value 2 follows a phase-12 answer that has reset, saved and reloaded
     * the product. The caller reads them in its activity-result callback.
     */
    static final int INFO_ACTIVITY_RESULT_DFU = 1;
    static final int INFO_ACTIVITY_RESULT_BAD_MODE = 2;

    protected TextView mSection2title;
    protected TextView mSection2info;

    protected NonScrollableListView mSection1List;
    protected NonScrollableListView mSection2List;
    protected NonScrollableListView mSection3List;
    protected NonScrollableListView mSection4List;

    protected Section1Adapter       mSection1Adapter;
    protected Section2Adapter       mSection2Adapter;
    protected Section3Adapter       mSection3Adapter;
    protected Section4Adapter       mSection4Adapter;

    protected Button mIrrigationButton;
    protected Button mMistingButton;
    protected View layoutNRMode;

    protected TextView mSection4title;

    /**
     * Set by the first error answer in manageAnswer and never cleared in this class. Later error
     * answers in the same activity instance therefore only hide the progress, play the failure
     * sound and mark the product offline, with no second popup.
     */
    protected boolean mWarningTold = false;
    protected Boolean mFirstConnect = true;

    /**
     * Selects how manageAnswer treats the next module answer: 1 product read, 7 Bluetooth key, 8
     * product name, 11 station or line name, 12 reset with mode change; other values do nothing.
     * Phases 1 and 11 set it back to 0. While it is 11, checkModuleUpdateReceived skips the
     * inherited handling.
     */
    protected int mPhase = 0;
    /**
     * Key value that a phase-7 answer copies into both products. It must already hold the new key
     * when that answer arrives.
     */
    protected int mNewCode;
    /**
     * Misting flag applied to the original product after the phase-12 reset. It must hold the
     * wanted mode before that answer is handled.
     */
    protected boolean mNewMistingMode;
    protected String mNewNameStationOuLigne;
    protected int mNewNameStationOuLignePosition;

    /**
     * Builds the four sections. The order matters: the section 3 adapter exists before its
     * available, DFU and grey flags are set, and setOnline runs after those flags so the first
     * redraw matches the connection state. Sections 1 and 2 are bound to the copy product so
     * unsent edits show at once. Sections 3 and 4 are bound to the original product. Type checks
     * then hide whatever does not apply to the connected module.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.info_ng_activity);

        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        // The toolbar navigation arrow is routed to onBackPressed, so it leaves the screen the
        // same way the system back action does.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // On remplace le texte par celui de l'activité
        mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(R.string.informations);

        // Gestion du status ------------------------->
        initRunnableStatusDetect();

        layoutNRMode = findViewById(R.id.layoutNRMode);
        mIrrigationButton = (Button)findViewById(R.id.irrigationButton);
        mMistingButton = (Button)findViewById(R.id.mistingButton);

        // For two specific application package names the irrigation button shows the watering
        // label instead; every other package keeps the layout's text.
        if (mApp.getPackageName().contains("jardibric.jardibric") || mApp.getPackageName().contains("krain.krain")) {
            // Pour ces applications, on affiche "Arrosage" sur le bouton "Irrigation"
            mIrrigationButton.setText(R.string.arrosage);
        }

        // Only type 82 shows the irrigation or misting mode row. The buttons start from the
        // original product's misting flag, and updateModeButtons does nothing in this class.
        if (mApp.getOrgProduct().mMD.getType() == 82) {
            layoutNRMode.setVisibility(View.VISIBLE);

            updateModeButtons(mApp.getOrgProduct().mMiD.isMisting());
        }

        mSection1List = (NonScrollableListView) findViewById(R.id.section1);
        mSection1List.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                InfoNGActivity.this.handleSection1ListClick(position);
            }
        });
        // Bound to the copy product so that a name typed in the section 1 dialog appears in the
        // list before it is written to the module.
        mSection1Adapter = new Section1Adapter(this, R.layout.custom_listitem, mApp.getCpyProduct());
        mSection1List.setAdapter(mSection1Adapter);

        mSection2title = (TextView) findViewById(R.id.section2title);
        mSection2info = (TextView) findViewById(R.id.section2info);
        mSection2List = (NonScrollableListView) findViewById(R.id.section2);
        mSection2List.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                InfoNGActivity.this.handleSection2ListClick(position);
            }
        });
        mSection2Adapter = new Section2Adapter(this, R.layout.reverse_custom_listitem, mApp.getCpyProduct());
        mSection2List.setAdapter(mSection2Adapter);

        mSection2title = (TextView) findViewById(R.id.section2title);
        // Types 66 and 67 list lines and all others list stations. The same test chooses the
        // labels here, the count in Section2Adapter and the array edited in
        // handleSection2ListClick.
        if (mApp.getOrgProduct().mMD.getType() == 66
                || mApp.getOrgProduct().mMD.getType() == 67) {
            mSection2title.setText(getString(R.string.linesName));
        }
        else {
            mSection2title.setText(getString(R.string.stationsName));
        }

        mSection2info = (TextView) findViewById(R.id.section2info);
        if (mApp.getOrgProduct().mMD.getType() == 66
                || mApp.getOrgProduct().mMD.getType() == 67) {
            mSection2info.setText(getString(R.string.selectALineToChangeItsName));
        }
        else {
            mSection2info.setText(getString(R.string.selectAStationToChangeItsName));
        }

        mSection3List = (NonScrollableListView) findViewById(R.id.section3);
        mSection3List.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                InfoNGActivity.this.handleSection3ListClick(position);
            }
        });
        mSection3Adapter = new Section3Adapter(this, R.layout.custom_listitem, mApp.getOrgProduct(), mApp.getPackageName());
        mSection3List.setAdapter(mSection3Adapter);

        mSection4title = (TextView) findViewById(R.id.section4title);
        mSection4List = (NonScrollableListView) findViewById(R.id.section4);
        mSection4List.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                InfoNGActivity.this.handleSection4ListClick(position);
            }
        });
        mSection4Adapter = new Section4Adapter(this, R.layout.custom_listitem, mApp.getOrgProduct(), mApp.getPackageName());
        mSection4List.setAdapter(mSection4Adapter);

        // Section 4 is made visible only when every condition holds: the type is neither 1 nor 9,
        // the product is IJC-compatible with a non-empty getIdIJC(), a non-empty token is stored
        // in the preferences file named by mApp.getKey(), and either the product is not reached by
        // net or the HTTP link is online. In any other case the visibility stays as the layout
        // defines it.
        if (mApp.getOrgProduct().mMD.getType() != 1
                && mApp.getOrgProduct().mMD.getType() != 9) {
            // La section 4 (sauvegardes) n'est visible que pour un module compatible IJC
            // et si l'utilisateur dispose d'un token
            if (mApp.getOrgProduct().isIJCCompatible() &&
                    !mApp.getOrgProduct().mMD.getIdIJC().isEmpty()) {
                // On recherche le token
                final SharedPreferences preferences = getSharedPreferences(mApp.getKey(), MODE_PRIVATE);
                // The empty-string default makes a missing token key behave exactly like an empty
                // token, so the section stays as laid out.
                String token = preferences.getString("token", "");
                if (!token.isEmpty()) {
                    if (mApp.getOrgProduct().mCD.isByNet()) {
                        if (mApp.mHTTPLink.isOnline()) {
                            mSection4List.setVisibility(View.VISIBLE);
                            mSection4title.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        mSection4List.setVisibility(View.VISIBLE);
                        mSection4title.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        // Types 1 and 9 lose the recover and erase rows, which shortens Section3Adapter.getCount
        // by 2. For example, a non-Bluetooth type 1 with DFU available shows 6 - 2 = 4 rows:
        // default name, version, SSID and, at position 3, the update.
        if (mApp.getOrgProduct().mMD.getType() == 1
                || mApp.getOrgProduct().mMD.getType() == 9) {
            mSection3Adapter.setEraseAvailable(false);
            mSection3Adapter.setRecoverAvailable(false);
        }

        // On ne vérifie la mise à jour que dans le cas d'un produit Bluetooth
        if (Product.isBluetooth(mApp.getOrgProduct().mMD.getType())) {
            if (VersionManager.isUpdateAvailable(this, mApp.getOrgProduct(), mApp.getPackageName())) {
                mSection3Adapter.setDfuAvailable(true);
            }
            else {
                mSection3Adapter.setDfuAvailable(false);
            }
        }
        else {
            mSection3Adapter.setDfuAvailable(false);
        }

        // Synchro pour la section 3 qui est activée ou grisée suivant Online ou pas
        setOnline(mApp.getOrgProduct().mCD.isOnline());

        // suppression selon le type produit
        switch (mApp.getOrgProduct().mMD.getType()) {
            // Types 1, 9 and 82 hide section 2 entirely. Section2Adapter.getCount also returns 0
            // for these types, so the list would have no rows anyway.
            case 1:
            case 9:
            case 82:
                mSection2info.setVisibility(View.GONE);
                mSection2List.setVisibility(View.GONE);
                mSection2title.setVisibility(View.GONE);
                break;

            default:
                break;
        }

    }


    /**
     * Refreshes sections 1 and 2 here rather than in onCreate, because the existing note says the
     * list must be laid out before the notify makes it size itself. A push flag set on mApp
     * triggers the inherited no-argument update check.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Note : on ne peut pas appeler cette méthode dans onCreate ou onStart
        // car le layout n'est pas "inflaté" (a réservé la place pour les choses...)
        // et le notify doit donc se faire ici pour que le ListView se dimensionne bien
        mSection1Adapter.notifyDataSetChanged();
        mSection2Adapter.notifyDataSetChanged();

        if (mApp.pushHasBeenReceived) {
            checkModuleUpdateReceived();
        }
    }


    /**
     * The grey flags are the inverse of isOnline and gray the recover, erase and update rows while
     * offline. The available flags are untouched, so the row count stays the same. The final
     * notify makes the list redraw. manageAnswer calls this with false after an error answer.
     */
    protected void setOnline(boolean isOnline) {
        mSection3Adapter.setRecoverGrey(!isOnline);
        mSection3Adapter.setEraseGrey(!isOnline);
        mSection3Adapter.setDfuGrey(!isOnline);
        mSection3Adapter.notifyDataSetChanged();
    }


    /**
     * A back key press records RESULT_CANCELED first and then lets the default handling close the
     * screen, so the caller sees a cancel rather than a leftover result.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(Activity.RESULT_CANCELED);
        }

        return super.onKeyDown(keyCode, event);
    }


    // ------------->
    // ----- Click des boutons -----
    // ------------->

    public void onClickErase(View v) {
        // Does nothing unless the original product is marked online. On confirmation it resets
        // data in the copy product only; the module write is delegated to eraseRequest, or first
        // to writeNameRequest when the name was edited.
        if (mApp.getOrgProduct().mCD.isOnline()) {

            AlertDialog.Builder adb = new AlertDialog.Builder(this);

            adb.setTitle(R.string.resetAlertTitle);
            adb.setMessage(R.string.resetAlertText);

            adb.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {}
            });

            adb.setPositiveButton(R.string.reset, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Types other than 66 and 67 reset mID and, when present, mMiD in the copy.
                    // Types 66 and 67 reset mRD and mRSD instead. The null check on mMiD means
                    // products without that part are still reset.
                    if (mApp.getOrgProduct().mMD.getType() != 66
                            && mApp.getOrgProduct().mMD.getType() != 67) {
                        // Reset des prog, stations, maître
                        mApp.getCpyProduct().mID.resetAll();
                        // Et de la brumisation si besoin
                        if (mApp.getCpyProduct().mMiD != null) {
                            mApp.getCpyProduct().mMiD.resetAll();
                        }
                    }
                    else {
                        // Reset de lignes, couples ligne-prog
                        mApp.getCpyProduct().mRD.resetAll();
                        mApp.getCpyProduct().mRSD.doReset();
                    }

                    // Si le nom a changé, on l'écrit d'abord, le RAZ suit ensuite
                    if (mApp.getCpyProduct().mGD.getName().equals(mApp.getOrgProduct().mGD.getName())) {
                        // If the copy's name equals the original's, the reset is sent at once.
                        // Otherwise writeNameRequest goes first, and the phase-8 branch of
                        // manageAnswer saves the new name and then calls eraseRequest, so the
                        // rename is never lost by the reset.
                        eraseRequest(); // Ecritures necessaires pour valider le RAZ
                    }
                    else {
                        writeNameRequest();
                    }
                }
            });

            AlertDialog dlg = adb.show();

            // AlertDialog.getButton only returns the buttons after the dialog has been shown,
            // which is why coloring follows adb.show(). Cancel is green and the destructive action
            // red.
            Button nbutton = dlg.getButton(AlertDialog.BUTTON_NEGATIVE);
            nbutton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));

            Button pbutton = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
            pbutton.setTextColor(ContextCompat.getColor(this, R.color.redcolor));

        }
    }


    public void onClickRecover(View v) {
        // Recover is offered only while online. IJC-compatible products defer to the recover hook.
        // Every other product simply discards local edits by copying the original product back
        // into the copy.
        if (mApp.getOrgProduct().mCD.isOnline()) {
            AlertDialog.Builder adb = new AlertDialog.Builder(this);

            adb.setTitle(R.string.recoverAlertTitle);
            adb.setMessage(R.string.recoverAlertText);

            adb.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {}
            });

            adb.setPositiveButton(R.string.recover, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (mApp.getOrgProduct().isIJCCompatible()) {
                        recover();
                    }
                    else {
                        // The copy is overwritten field by field from the original. For type 82
                        // the misting state is then copied explicitly from the original as well.
                        // The two adapters are refreshed so the restored names show, and a success
                        // beep is played.
                        mApp.getOrgProduct().copyFieldsTo(mApp.getCpyProduct());

                        // On conserve l'état de brumisation de l'original
                        if (mApp.getOrgProduct().mMD.getType() == 82) {
                            mApp.getCpyProduct().mMiD.setMistingState(mApp.getOrgProduct().mMiD.getMistingState());
                        }

                        mSection1Adapter.notifyDataSetChanged();
                        mSection2Adapter.notifyDataSetChanged();

                        // Simple bip de confirmation
                        mThisActivity.mSoundPlayer.playSound(true);
                    }
                }
            });

            AlertDialog dlg = adb.show();

            Button nbutton = dlg.getButton(AlertDialog.BUTTON_NEGATIVE);
            nbutton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));

            Button pbutton = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
            pbutton.setTextColor(ContextCompat.getColor(this, R.color.redcolor));
        }
    }


    /**
     * The update itself is not run here. Confirming sets INFO_ACTIVITY_RESULT_DFU and finishes, so
     * the caller starts the update. "Later" just closes the dialog.
     */
    public void onClickDfu(View v) {
        if (mApp.getOrgProduct().mCD.isOnline()) {
            AlertDialog.Builder adb = new AlertDialog.Builder(this);

            adb.setMessage(R.string.miseajourtitre);

            adb.setNegativeButton(R.string.plustard, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    return;
                }
            });

            adb.setPositiveButton(R.string.miseajour, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    InfoNGActivity.this.setResult(INFO_ACTIVITY_RESULT_DFU);
                    InfoNGActivity.this.finish();
                }
            });

            AlertDialog dlg = adb.show();

            // The message view is looked up only after show(), when the dialog content exists, so
            // it can be centered.
            TextView messageText = (TextView)dlg.findViewById(android.R.id.message);
            messageText.setGravity(Gravity.CENTER);

            Button nbutton = dlg.getButton(AlertDialog.BUTTON_NEGATIVE);
            nbutton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));

            Button pbutton = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
            pbutton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));

        }
    }


    /**
     * Counts bytes, not characters, of the UTF-8 encoding: "abc" gives 3, while a word with two
     * accented letters among three characters gives 5, because each accented letter takes 2 bytes.
     * Every Java platform must support UTF-8, so the catch branch is not expected to run.
     */
    @Override
    protected int utf8Length(String s) {
        byte[] bytes = {0};
        try
        {
            bytes = s.getBytes("UTF-8");
        }
        catch(UnsupportedEncodingException e)
        {
            bytes[0] = 0;
        }

        return bytes.length;
    }


    /**
     * The framework title view has no public id constant, so it is found by the name "alertTitle"
     * in the android package. The null checks cover dialogs that have no title or no message view.
     */
    protected void centerAlertDlg(AlertDialog alertDlg) {
        int titleRid = getResources().getIdentifier( "alertTitle", "id", "android");
        TextView titleText = (TextView)alertDlg.findViewById(titleRid);
        if (titleText != null) {
            titleText.setGravity(Gravity.CENTER);;
        }

        TextView msgText = (TextView)alertDlg.findViewById(android.R.id.message);
        if (msgText != null) {
            msgText.setGravity(Gravity.CENTER);
        }
    }


    // Nom des stations (ou des lignes)
    public void handleSection2ListClick(final int position) {
        // Opens a rename dialog for the station or line at the list position. position indexes
        // mStations or mLines directly, and it stays in range because Section2Adapter.getCount is
        // the station output count or the line array length. The new name goes into the copy
        // product only. trtApresEcritureNomStationOuLigne(position) is then the point where a
        // subclass can send it.
        LayoutInflater li = getLayoutInflater();
        final View dialogView = li.inflate(R.layout.simple_edittext_layout, null);

        final EditText nomEditText = (EditText) dialogView.findViewById(R.id.editText);
        nomEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        nomEditText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        nomEditText.setFocusable(true);

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.ChangerNom);

        alert.setMessage(R.string.changerlenommessage);

        // Nom actuel et limitation de la longueur du nom selon le produit
        final String oldName;
        // Sets mMaxLenghtInputFilter before mNameInputFilter is installed below. Next-gen
        // Bluetooth allows 31. Stations on other products allow 12 on both branches. Lines allow
        // 16 on non-Bluetooth products and 15 on Bluetooth ones. The station-or-line choice of
        // oldName follows the same 66/67 test used everywhere else.
        if (mApp.getOrgProduct().isBluetoothAndNextGen()) {
            mMaxLenghtInputFilter = 31;
            if (mApp.getOrgProduct().mMD.getType() != 66 && mApp.getOrgProduct().mMD.getType() != 67) {
                oldName = mApp.getCpyProduct().mID.mStations[position].getName();
            }
            else {
                oldName = mApp.getCpyProduct().mRD.mLines[position].getName();
            }
        }
        else if (mApp.getOrgProduct().mMD.getType() != 66 && mApp.getOrgProduct().mMD.getType() != 67) {
            oldName = mApp.getCpyProduct().mID.mStations[position].getName();
            if (Product.isBluetooth(mApp.getOrgProduct().mMD.getType())) {
                mMaxLenghtInputFilter = 12;
            }
            else {
                mMaxLenghtInputFilter = 12;
            }
        }
        else {
            oldName = mApp.getCpyProduct().mRD.mLines[position].getName();
            if (!Product.isBluetooth(mApp.getOrgProduct().mMD.getType())) {
                mMaxLenghtInputFilter = 16;
            }
            else {
                mMaxLenghtInputFilter = 15;
            }
        }

        // The field starts with the current name and the cursor at its end, so the user can edit
        // rather than retype.
        nomEditText.setText(oldName);
        nomEditText.setSelection(nomEditText.length());

        alert.setView(dialogView);

        // The filter array replaces any filters set before, so mNameInputFilter is the only one on
        // this field.
        nomEditText.setFilters(new InputFilter[] { mNameInputFilter });

        alert.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Cancelled.
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(nomEditText.getWindowToken(), 0);
            }
        });

        alert.setPositiveButton(R.string.valider, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String newName = nomEditText.getText().toString();

                // The edit goes into the same array the old name was read from, which keeps the
                // dialog and the list in agreement. The adapter is refreshed before the hook runs.
                if (mApp.getOrgProduct().mMD.getType() != 66 && mApp.getOrgProduct().mMD.getType() != 67) {
                    mApp.getCpyProduct().mID.mStations[position].setName(newName);
                }
                else {
                    mApp.getCpyProduct().mRD.mLines[position].setName(newName);
                }
                mSection2Adapter.notifyDataSetChanged();
                trtApresEcritureNomStationOuLigne(position);

                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(nomEditText.getWindowToken(), 0);
            }
        });

        final AlertDialog aDlg = alert.show();
        // Forces the soft keyboard open as soon as the dialog appears. Both buttons hide it again,
        // using the field's window token.
        aDlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        // OK starts disabled because the field initially equals oldName. The watcher below
        // re-enables it only for a non-empty name that differs from oldName, so a no-op rename
        // cannot be confirmed.
        aDlg.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);

        nomEditText.addTextChangedListener(new TextWatcher() {
            // Appelée lors de la saisie d'un caractère
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            public void afterTextChanged(Editable s) {
                Button okButton = aDlg.getButton(AlertDialog.BUTTON_POSITIVE);
                String newName = nomEditText.getText().toString();

                if (newName.length() != 0 && !newName.equals(oldName)) {
                    okButton.setEnabled(true);
                }
                else {
                    okButton.setEnabled(false);
                }

            }
        });

        Button nbutton = aDlg.getButton(AlertDialog.BUTTON_NEGATIVE);
        nbutton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));

        Button pbutton = aDlg.getButton(AlertDialog.BUTTON_POSITIVE);
        pbutton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
    }


    // Recover, RAZ et mise à jour (positions selon les fonctions disponibles)
    public void handleSection3ListClick(int position) {
        // Maps a section 3 row position to an action. The available rows collapse upward when a
        // flag is false, so this mapping must match Section3Adapter.getView. On Bluetooth, actions
        // start at position 2: with recover unavailable but erase and DFU available, position 2 is
        // erase and position 3 is the update. Positions 0 and 1 are read-only and do nothing.
        if (Product.isBluetooth(mApp.getOrgProduct().mMD.getType())) {
            switch (position) {
                case 2:
                    if (mSection3Adapter.mRecoverAvailable) {
                        onClickRecover(null);
                        break;
                    }

                    if (mSection3Adapter.mEraseAvailable) {
                        onClickErase(null);
                        break;
                    }

                    if (mSection3Adapter.mDfuAvailable) {
                        onClickDfu(null);
                    }
                    break;

                // Position 3 exists only if at least two actions are available. If recover is
                // available, position 2 was recover, so 3 is erase or else the update. Without
                // recover, positions 2 and 3 can only be erase and update.
                case 3:
                    if (mSection3Adapter.mRecoverAvailable) {
                        if (mSection3Adapter.mEraseAvailable) {
                            onClickErase(null);
                            break;
                        }

                        if (mSection3Adapter.mDfuAvailable) {
                            onClickDfu(null);
                        }
                        break;
                    }

                    if (mSection3Adapter.mDfuAvailable) {
                        onClickDfu(null);
                    }
                    break;

                // Position 4 exists only when all three actions are available (5 rows), so it is
                // always the update.
                case 4:
                    onClickDfu(null);
                    break;

                default:
                    break;
            }
        }
        else {
            // Non-Bluetooth products have an extra read-only SSID row at position 2, so the same
            // mapping is shifted down by one: actions start at 3, and position 5 is the update
            // when all three are available.
            switch (position) {
                case 3:
                    if (mSection3Adapter.mRecoverAvailable) {
                        onClickRecover(null);
                        break;
                    }

                    if (mSection3Adapter.mEraseAvailable) {
                        onClickErase(null);
                        break;
                    }

                    if (mSection3Adapter.mDfuAvailable) {
                        onClickDfu(null);
                    }
                    break;

                case 4:
                    if (mSection3Adapter.mRecoverAvailable) {
                        if (mSection3Adapter.mEraseAvailable) {
                            onClickErase(null);
                            break;
                        }

                        if (mSection3Adapter.mDfuAvailable) {
                            onClickDfu(null);
                        }
                        break;
                    }

                    if (mSection3Adapter.mDfuAvailable) {
                        onClickDfu(null);
                    }
                    break;

                case 5:
                    onClickDfu(null);
                    break;

                default:
                    break;
            }
        }
    }


    /**
     * Position 0 creates a backup and position 1 opens the restore screen. Section4Adapter always
     * reports exactly these 2 rows.
     */
    public void handleSection4ListClick(int position) {
        switch (position) {
            // Création d'une sauvegarde
            case 0:
                onClickSaveGhost();
                break;

            // Restauration à partir d'une sauvegarde
            case 1:
                onClickLoadGhosts();
                break;


            default:
                break;
        }
    }


    /**
     * Restore happens in BackupActivity. This screen only starts it with the shared slide
     * animation and expects no result from it.
     */
    private void onClickLoadGhosts() {
        Intent backupIntent = new Intent(this, BackupActivity.class);
        startActivity(backupIntent);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }


    /**
     * Asks for a backup name and passes it to the inherited addBackupToModule with two callbacks:
     * the first shows a success popup and the second an internet-unavailable popup. The progress
     * indicator is shown before the call, and the keyboard is hidden right after the request is
     * made, not after it completes.
     */
    private void onClickSaveGhost() {
        // Choix du nom
        LayoutInflater li = getLayoutInflater();
        final View dialogView = li.inflate(R.layout.simple_edittext_layout, null);

        final EditText nomEditText = (EditText) dialogView.findViewById(R.id.editText);
        nomEditText.setFocusable(true);

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.createABackup);
        nomEditText.setHint(getString(R.string.nom));
        nomEditText.setSelection(0);

        alert.setView(dialogView);

        alert.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Cancelled.
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(nomEditText.getWindowToken(), 0);
            }
        });

        alert.setPositiveButton(R.string.creer, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String newName = nomEditText.getText().toString();

                mApp.mInfoManager.showProgress(mThisActivity);
                addBackupToModule(newName, new Runnable() {
                    @Override
                    public void run() {
                        mApp.mInfoManager.showPopupCheck(mThisActivity, getString(R.string.backupCreatedSuccessfully));
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        mApp.mInfoManager.showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
                    }
                });

                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(nomEditText.getWindowToken(), 0);
            }
        });

        final AlertDialog aDlg = alert.show();
        aDlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        // The field starts empty with only a hint, so OK is disabled until the user types
        // something.
        final Button okBtn = aDlg.getButton(AlertDialog.BUTTON_POSITIVE);
        okBtn.setEnabled(false);

        nomEditText.addTextChangedListener(new TextWatcher() {
            // Appelée lors de la saisie d'un caractère
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            public void afterTextChanged(Editable s) {
                Button okButton = aDlg.getButton(AlertDialog.BUTTON_POSITIVE);
                String newName = nomEditText.getText().toString();

                // A backup name equal to the original product's current name keeps OK disabled, as
                // does an empty field.
                if (newName.length() != 0 && !newName.equals(mApp.getOrgProduct().mGD.getName())) {
                    okButton.setEnabled(true);
                }
                else {
                    okButton.setEnabled(false);
                }

            }
        });

        Button nbutton = aDlg.getButton(AlertDialog.BUTTON_NEGATIVE);
        nbutton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));

        Button pbutton = aDlg.getButton(AlertDialog.BUTTON_POSITIVE);
        pbutton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));

    }


    // Nom, clef et localisation du module
    public void handleSection1ListClick(int position) {
        // Handles the section 1 rows: 0 renames the product, 1 is the Bluetooth key on Bluetooth
        // products and the location elsewhere, and 2 is the location, a row that exists only on
        // Bluetooth products because Section1Adapter.getCount returns 3 there and 2 otherwise.
        switch (position) {
            case 0:
                // Nom de la machine
                // Choix du nom
                LayoutInflater li = getLayoutInflater();
                final View dialogView = li.inflate(R.layout.simple_edittext_layout, null);

                final EditText nomEditText = (EditText) dialogView.findViewById(R.id.editText);
                nomEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                nomEditText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                nomEditText.setFocusable(true);

                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle(R.string.ChangerNom);

                alert.setMessage(R.string.changerlenommessage);

                nomEditText.setText(mApp.getCpyProduct().mGD.getName());
                nomEditText.setSelection(nomEditText.length());

                alert.setView(dialogView);

                // Limitation de la longueur du nom...
                if (mApp.getOrgProduct().mMD.getType() != 250 && mApp.getOrgProduct().mMD.getType() != 242) {
                    // Types 250 and 242 and other Bluetooth products allow 15; every remaining
                    // product allows 32. The value must be set before the filter is installed on
                    // the field.
                    if (Product.isBluetooth(mApp.getOrgProduct().mMD.getType())) {
                        mMaxLenghtInputFilter = 15;
                    }
                    else {
                        mMaxLenghtInputFilter = 32;
                    }
                }
                else {
                    mMaxLenghtInputFilter = 15;
                }

                nomEditText.setFilters(new InputFilter[] { mNameInputFilter });

                alert.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Cancelled.
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(nomEditText.getWindowToken(), 0);
                    }
                });

                alert.setPositiveButton(R.string.valider, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String newName = nomEditText.getText().toString();

                        // Only the copy's name changes here. The module is written later by the
                        // erase flow through writeNameRequest, and phase 8 then saves the name
                        // into the original. The length test repeats the watcher's guard for an
                        // empty field.
                        if (newName.length() > 0) {
                            // On ne modifie ici que la copie du produit
                            mApp.getCpyProduct().mGD.setName(newName);
                            mSection1Adapter.notifyDataSetChanged();
                        }

                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(nomEditText.getWindowToken(), 0);
                    }
                });

                final AlertDialog aDlg = alert.show();
                aDlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

                final Button okBtn = aDlg.getButton(AlertDialog.BUTTON_POSITIVE);
                // The field holds the copy's current name, so OK stays disabled until the text
                // differs from it and is not empty.
                okBtn.setEnabled(false);

                nomEditText.addTextChangedListener(new TextWatcher() {
                    // Appelée lors de la saisie d'un caractère
                    public void onTextChanged(CharSequence s, int start, int before, int count) {}
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                    public void afterTextChanged(Editable s) {
                        Button okButton = aDlg.getButton(AlertDialog.BUTTON_POSITIVE);
                        String newName = nomEditText.getText().toString();

                        if (newName.length() != 0 && !newName.equals(mApp.getCpyProduct().mGD.getName())) {
                            okButton.setEnabled(true);
                        }
                        else {
                            okButton.setEnabled(false);
                        }

                    }
                });

                Button nbutton = aDlg.getButton(AlertDialog.BUTTON_NEGATIVE);
                nbutton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));

                Button pbutton = aDlg.getButton(AlertDialog.BUTTON_POSITIVE);
                pbutton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));

                break;

            case 1:
                // The key row opens onClickClef only while the original product is online;
                // offline, a tap does nothing. The break inside the Bluetooth branch keeps control
                // from reaching the location code.
                if (Product.isBluetooth(mApp.getOrgProduct().mMD.getType())) {
                    // Mdp bluetooth
                    if (mApp.getOrgProduct().mCD.isOnline()) {
                        onClickClef(null);
                    }
                    break;
                }
                else {
                    // Location
                    onClickLocation(null);
                }

                break;

            // Reached only on Bluetooth products, where location is the third row.
            case 2:
                // Location (produits Bluetooth)
                onClickLocation(null);
                break;

            default:
                break;
        }
    }


    /**
     * Empty here; a subclass can override it to change the Bluetooth key. handleSection1ListClick
     * calls it only while the product is online.
     */
    protected void onClickClef(View v) {

    }


    /**
     * Empty here; called right after a station or line name has been put into the copy product and
     * the list refreshed, with the same list position.
     */
    protected void trtApresEcritureNomStationOuLigne(int position) {

    }


    /**
     * Opens MapActivity for the location with the same slide animation as the backup screen,
     * expecting no result.
     */
    public void onClickLocation(View v) {
        Intent locationIntent = new Intent(this, MapActivity.class);
        startActivity(locationIntent);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }


    /**
     * Builds the backups label, a space, then today's date in the long style of the device's
     * configured locale, which spells out the month name for an English locale.
     */
    public String getDefaultBackupName() {
        String name = getString(R.string.backups) + " ";

        Locale current = getResources().getConfiguration().locale;

        Calendar cal = Calendar.getInstance();
        Date d = cal.getTime();
        name += SimpleDateFormat.getDateInstance(SimpleDateFormat.LONG, current).format(d);

        return name;
    }


    /**
     *      Traite la réponse du module selon la phase en cours
     *
     * @param resultBundle
     */
    protected boolean manageAnswer(Bundle resultBundle) {
        // Handles one module answer. An "erreurs" list in the bundle means failure: the product is
        // taken offline and false is returned. Otherwise the branch for mPhase copies the answer
        // into the original product, then saves or refreshes as that phase needs. Returns true
        // whenever the bundle has no error list, even if the phase matched no case.
        boolean withoutErrors = true;
        ArrayList<String> errorsArray = resultBundle.getStringArrayList("erreurs");
        if (errorsArray != null) {
            // Il y a des erreurs
            withoutErrors = false;

            mApp.mInfoManager.hide();

            mSoundPlayer.playSound(false);

            // Un seul popup même si plusieurs erreurs successives
            if (!mWarningTold) {
                // Only the first error in this activity's life shows the lost-connection message.
                // Each error still hides the progress and plays the failure sound first.
                mApp.mInfoManager.showMessage(mThisActivity, R.string.connectperdue);
                mWarningTold = true;
            }

            // The offline mark on the original product and setOnline(false) keep the section 3
            // actions grayed and stop onClickErase, onClickRecover and onClickDfu from opening
            // their dialogs.
            mApp.getOrgProduct().mCD.setOffLine();
            setOnline(false);

        }
        else {
            switch (mPhase) {
                // Phase 1 copies a full product read into the original and then mirrors it into
                // the copy. Each info string is applied only when present, so a partial answer
                // leaves the other fields as they were.
                case 1:
                    // Lecture du produit
                    mApp.mInfoManager.hide();

                    Bundle infoBundle = resultBundle.getBundle("informations");

                    Bundle statusBundle = resultBundle.getBundle("statut");

                    if (infoBundle != null) {
                        // Infos...
                        if (infoBundle.getString("numeroserie") != null) {
                            // The serial number is not stored directly; it is passed to
                            // DataManager.checkClientIdInSN with the original product.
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

                        // -1 is the default when "bluetoothkey" is absent, so the stored key
                        // changes only when the answer carries one.
                        int mKeyCode = infoBundle.getInt("bluetoothkey", -1);
                        if (mKeyCode != -1) {
                            mApp.getOrgProduct().mGD.setBluetoothKey(mKeyCode);
                        }
                    }

                    // Type 82 reads misting data when the original is in misting mode, otherwise
                    // only element 0 of the received stations and programs, copied into
                    // mStations[0] and mPrograms[0], plus the status if present.
                    if (mApp.getOrgProduct().mMD.getType() == 82) {
                        if (mApp.getOrgProduct().mMiD.isMisting()) {
                            MistingData mistingData = resultBundle.getParcelable("brumisation");
                            if (mistingData != null) {
                                mistingData.copyFieldsToMisting(mApp.getOrgProduct().mMiD);
                                mApp.getOrgProduct().mMiD.setMisting(true);
                            }
                        }
                        else {
                            IrrigationStation[] stations = resultBundle.getParcelableArrayList("voies").toArray(new IrrigationStation[0]);
                            IrrigationProgram[] programs = resultBundle.getParcelableArrayList("programmes").toArray(new IrrigationProgram[0]);

                            stations[0].copyFieldsToValve(mApp.getOrgProduct().mID.mStations[0]);
                            programs[0].copyFieldsToProgram(mApp.getOrgProduct().mID.mPrograms[0]);

                            if (statusBundle != null) {
                                Utilitaires.setStatusIrrigation(mApp.getOrgProduct(), statusBundle);
                            }
                        }
                    }
                    else if (mApp.getOrgProduct().mMD.getType() == 66) {
                        // -------- M A J    L I G N E S  ----------------
                        ArrayList<RelayLine> wiresArray = resultBundle.getParcelableArrayList("lignes");
                        // Only type 66 takes the lines branch; every other type except 82 takes
                        // the station branch below. Received line w overwrites mLines[w], so the
                        // array must hold at least as many entries as the list.
                        if (wiresArray != null) {
                            for (int w=0; w<wiresArray.size(); w++) {
                                RelayLine wireOrg = mApp.getOrgProduct().mRD.mLines[w];
                                RelayLine wireRead = wiresArray.get(w);
                                wireRead.copyFieldsTo(wireOrg);
                            }
                        }
                    }
                    else {
                        // -------- M A J   S T A T I O N S  ----------------
                        ArrayList<IrrigationStation> valvesArray = resultBundle.getParcelableArrayList("voies");
                        if (valvesArray != null) {
                            Utilitaires.setStatusIrrigationStation(mApp.getOrgProduct(), valvesArray);
                        }

                        // -------- M A J   P R O G R A M M E S ---------------
                        ArrayList<IrrigationProgram> pgmArray = resultBundle.getParcelableArrayList("programmes");
                        if (pgmArray != null) {
                            Utilitaires.setStatusIrrigationPrograms(mApp.getOrgProduct(), pgmArray);
                        }

                        // Tempo vanne maître
                        int tmv = resultBundle.getInt("TMV");
                        // Bundle.getInt returns 0 when the key is missing, so only an explicit -1
                        // from the sender leaves mTempoMasterValve unchanged; a missing key stores
                        // 0.
                        if (tmv != -1) {
                            mApp.getOrgProduct().mID.mTempoMasterValve = tmv;
                        }

                        // A null array keeps the previous mMonthWB. A non-null one is stored as
                        // the same array object, not a copy.
                        int[] monthWB = resultBundle.getIntArray("monthWB"); // null si pb
                        if (monthWB != null) {
                            mApp.getOrgProduct().mID.mMonthWB = monthWB;
                        }

                        // Vacances
                        mApp.getOrgProduct().mID.mProgrammationType = resultBundle.getInt("programmationType");
                        // These three values are stored unconditionally; a missing key stores 0,
                        // per Bundle.getInt.
                        mApp.getOrgProduct().mID.mCalendarDayOffDay = resultBundle.getInt("calendarDayOffDay");
                        mApp.getOrgProduct().mID.mCalendarDayOffMonth = resultBundle.getInt("calendarDayOffMonth");

                        // Statut
                        if (statusBundle != null) {
                            Utilitaires.setStatusIrrigation(mApp.getOrgProduct(), statusBundle);
                        }
                    }

                    // The copy is brought in line with what was just read, which drops any unsent
                    // edits. Both lists then refresh and updateAndReportDataSent runs before the
                    // phase goes back to 0.
                    mApp.getOrgProduct().copyFieldsTo(mApp.getCpyProduct());

                    mSection1Adapter.notifyDataSetChanged();
                    mSection2Adapter.notifyDataSetChanged();

                    updateAndReportDataSent();

                    mPhase = 0;
                    break;

                case 7:
                    // Mise à jour de la clef Bluetooth
                    mApp.mInfoManager.hide();

                    mSoundPlayer.playSound(true);

                    // The same key goes into both products so they still agree, and only the
                    // original is saved through DataManager.
                    mApp.getOrgProduct().mGD.setBluetoothKey(mNewCode);
                    mApp.getCpyProduct().mGD.setBluetoothKey(mNewCode);
                    DataManager.saveProduct(mApp.getOrgProduct());
                    break;


                // Second step of a reset that follows a rename. The name becomes mNewName in both
                // products and is saved, then eraseRequest sends the reset. This branch leaves the
                // progress shown and mPhase unchanged.
                case 8:
                    // Changement de nom du produit

                    // On met à jour le nom
                    mApp.getOrgProduct().mGD.setName(mNewName);
                    mApp.getCpyProduct().mGD.setName(mNewName);
                    DataManager.saveProduct(mApp.getOrgProduct());

                    mSection1Adapter.notifyDataSetChanged();

                    // On fait le RAZ
                    eraseRequest(); // Ecritures necessaires pour valider
                    break;


                case 11:
                    // Changement de nom d'une station (ou d'une ligne)
                    mApp.mInfoManager.hide();

                    mSoundPlayer.playSound(true);

                    if (mApp.getOrgProduct().mMD.getType() != 66
                                    && mApp.getOrgProduct().mMD.getType() != 67) {
                        // On recopie la copie dans l'original, ids des programmes compris
                        mApp.getCpyProduct().mID.copyFieldsTo(mApp.getOrgProduct().mID);
                        // mID.copyFieldsTo is followed by an explicit copy of each program id, so
                        // the original ends with the copy's ids. The loop indexes the copy's
                        // mPrograms with the original's length, so both arrays must be the same
                        // size.
                        for (int i=0; i<mApp.getOrgProduct().mID.mPrograms.length; i++) {
                            mApp.getOrgProduct().mID.mPrograms[i].setId(mApp.getCpyProduct().mID.mPrograms[i].getId());
                        }

                        // Misting data and state are carried over only when the copy is type 82
                        // and in misting mode. Types 66 and 67 copy mRD and mRSD instead. The
                        // original is saved either way.
                        if (mApp.getCpyProduct().mMD.getType() == 82 && mApp.getCpyProduct().mMiD.isMisting()) {
                            mApp.getCpyProduct().mMiD.copyFieldsToMisting(mApp.getOrgProduct().mMiD);
                            mApp.getOrgProduct().mMiD.setMistingState(mApp.getCpyProduct().mMiD.getMistingState());
                        }
                    }
                    else {
                        // On recopie la copie dans l'original
                        mApp.getCpyProduct().mRD.copyFieldsTo(mApp.getOrgProduct().mRD);
                        mApp.getCpyProduct().mRSD.copyFieldsTo(mApp.getOrgProduct().mRSD);
                    }
                    DataManager.saveProduct(mApp.getOrgProduct());

                    mSection2Adapter.notifyDataSetChanged();

                    updateAndReportDataSent();

                    mPhase = 0;  // Pour ne pas être considéré comme en mode édition
                    break;


                // Phase 12 resets the original's mID and mMiD and applies mNewMistingMode, saves,
                // replaces the copy with the product DataManager.loadProduct returns for this type
                // and serial number, clears the current and last product, and finishes with
                // INFO_ACTIVITY_RESULT_BAD_MODE.
                case 12:
                    // RAZ des settings, puis rechargement du produit
                    mApp.mInfoManager.hide();

                    mSoundPlayer.playSound(true);

                    mApp.getOrgProduct().mID.resetAll();
                    mApp.getOrgProduct().mMiD.resetAll();
                    mApp.getOrgProduct().mMiD.setMisting(mNewMistingMode);

                    DataManager.saveProduct(mApp.getOrgProduct());

                    // On "reload" le produit....
                    mApp.setCpyProduct(DataManager.loadProduct(mApp.getOrgProduct().mMD.getType(), mApp.getOrgProduct().mMD.getSN()));

                    // Runs after the save and reload, so the reloaded copy reflects the reset
                    // before the current entry for this serial number is dropped and mApp's last
                    // product is cleared.
                    DataManager.dropCurrent(mApp.getOrgProduct().mMD.getSN());
                    mApp.setLastProduct(null);

                    // Puis on prévient l'activité appelante
                    setResult(INFO_ACTIVITY_RESULT_BAD_MODE);
                    finish();

                    break;


                default:
                    break;
            }
        }

        // Callers can use false to stop a chain of requests after a communication error.
        return withoutErrors;
    }


    /**
     * Empty here; called from the reset confirmation and from the phase-8 branch of manageAnswer,
     * so a subclass override is what sends the reset.
     */
    protected void eraseRequest() { }


    /**
     * Empty here; called instead of the local copy-back when the product is IJC-compatible.
     */
    protected void recover() { }


    /**
     * Empty here; called by the reset confirmation when the product name in the copy differs from
     * the original's.
     */
    protected void writeNameRequest() { }


    /**
     * Empty here; onCreate calls it with the original's misting flag for type 82 products.
     */
    protected void updateModeButtons(boolean mistingMode) { }



    /**
     * While a station or line rename is in phase 11, incoming module updates are not processed by
     * the inherited check. Once manageAnswer resets mPhase to 0, the check runs again.
     */
    @Override
    protected void checkModuleUpdateReceived(boolean showPopup) {
        if (mPhase != 11) {
            super.checkModuleUpdateReceived(showPopup);
        }
    }


    /**
     * After the inherited refresh, all four adapters are notified so every section redraws from
     * the current product data.
     */
    @Override
    protected void updateUI() {
        super.updateUI();

        mSection1Adapter.notifyDataSetChanged();
        mSection2Adapter.notifyDataSetChanged();
        mSection3Adapter.notifyDataSetChanged();
        mSection4Adapter.notifyDataSetChanged();
    }


    // -----------------------------------
    // C L A S S E S   S E C T I O N
    // -----------------------------------

    protected class Section4Adapter extends ArrayAdapter<String> {
        /**
         * The adapter has no backing items. getCount fixes the size and getView builds each row
         * from its position, so these fields are all it needs.
         */
        protected Context mContext;
        protected Product mProduct;
        protected String  mPackageName;


        protected Section4Adapter(Context context, int layoutResourceId, Product product, String packageName) {
            super(context, layoutResourceId);

            mContext = context;
            mProduct = product;
            mPackageName = packageName;
        }


        /**
         * Always 2 rows: create and restore, matching handleSection4ListClick.
         */
        @Override
        public int getCount() {
            return 2;
        }


        /**
         * Reuses a recycled row when one is given. The views are looked up only when a row is
         * inflated, and the holder is kept in the row's tag. The title text and color are set on
         * every call, so a recycled row is always relabeled.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            final Holder holder;

            if (row == null) {
                LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();

                holder = new Holder();

                row = inflater.inflate(R.layout.custom_listitem, parent, false);
                holder.tvTitle = (TextView) row.findViewById(R.id.titleTextView);
                holder.tvInfo = (TextView) row.findViewById(R.id.infoTextView);

                View v = row.findViewById(R.id.productImageView);
                v.setVisibility(View.GONE);

                v = row.findViewById(R.id.alertImageView);
                v.setVisibility(View.GONE);

                row.setTag(holder);
            }
            else {
                holder = (Holder) row.getTag();
            }

            switch (position) {
                // Création d'une sauvegarde
                case 0:
                    holder.tvInfo.setVisibility(View.GONE);
                    holder.tvTitle.setText(mContext.getString(R.string.createABackup));
                    holder.tvTitle.setTextColor(mContext.getResources().getColor(R.color.welmevio_green));
                    break;

                // Restauration
                case 1:
                    holder.tvInfo.setVisibility(View.GONE);
                    holder.tvTitle.setText(mContext.getString(R.string.restoreFromASave));
                    holder.tvTitle.setTextColor(mContext.getResources().getColor(R.color.welmevio_green));
                    break;

                default: {
                }
            }

            return row;
        }

        /**
         * Caches the two text views of an inflated row so rebinding needs no findViewById.
         */
        class Holder {
            TextView tvInfo;
            TextView tvTitle;
        }

    }


    /**
     * Lists the default name and software version, then SSID on non-Bluetooth products, then the
     * available actions packed upward. handleSection3ListClick must use the same packing rule to
     * map a tap to an action.
     */
    protected class Section3Adapter extends ArrayAdapter<String> {
        protected Context mContext;
        protected Product mProduct;
        protected String mPackageName;

        /**
         * Available flags remove rows; grey flags keep a row but draw it in the darker gray.
         * onCreate and setOnline set them after construction.
         */
        public boolean mDfuAvailable;
        public boolean mEraseAvailable;
        public boolean mRecoverAvailable;

        public boolean mDfuGrey;
        public boolean mEraseGrey;
        public boolean mRecoverGrey;

        public Section3Adapter(Context context, int layoutResourceId, Product product, String packageName)
        {
            super(context, layoutResourceId);
            mContext = context;
            mProduct = product;
            mPackageName = packageName;

            // Everything starts available and grayed; onCreate then narrows availability and
            // setOnline decides the gray state.
            mDfuAvailable = true;
            mEraseAvailable = true;
            mRecoverAvailable = true;

            mDfuGrey = true;
            mEraseGrey = true;
            mRecoverGrey = true;
        }

        public void setDfuAvailable(boolean available) {
            mDfuAvailable = available;
        }

        public void setEraseAvailable(boolean available) {
            mEraseAvailable = available;
        }

        public void setRecoverAvailable(boolean available) {
            mRecoverAvailable = available;
        }

        public void setDfuGrey(boolean grayed) {
            mDfuGrey = grayed;
        }

        public void setEraseGrey(boolean grayed) {
            mEraseGrey = grayed;
        }

        public void setRecoverGrey(boolean grayed) {
            mRecoverGrey = grayed;
        }

        /**
         * Starts from the full count and subtracts one per unavailable action. Bluetooth: default
         * name, version and 3 actions give 5, so with DFU off the result is 4. Others add the SSID
         * row and give 6, so with recover and erase off the result is 4.
         */
        @Override
        public int getCount() {
            if (Product.isBluetooth(mProduct.mMD.getType())) {
                // Nom par défaut et version du système, puis recover, RAZ et DFU si disponibles
                int minus = 0;
                if (!mRecoverAvailable) minus--;
                if (!mEraseAvailable) minus--;
                if (!mDfuAvailable) minus--;
                return 5+minus;
            }
            else {
                // Version système et SSID
                int minus = 0;
                if (!mRecoverAvailable) minus--;
                if (!mEraseAvailable) minus--;
                if (!mDfuAvailable) minus--;
                return 6+minus;
            }
        }

        /**
         * Rows 0 and 1 are filled on every call. The SSID and action rows are filled only inside
         * the inflation branch below, so their text and color come from the flags as they stood
         * when the row was created.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            final Holder holder;

            if (row == null) {
                LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();

                holder = new Holder();

                row = inflater.inflate(R.layout.custom_listitem, parent, false);
                holder.tvTitle = (TextView) row.findViewById(R.id.titleTextView);
                holder.tvInfo = (TextView) row.findViewById(R.id.infoTextView);

                View v = row.findViewById(R.id.productImageView);
                v.setVisibility(View.GONE);

                v = row.findViewById(R.id.alertImageView);
                v.setVisibility(View.GONE);

                row.setTag(holder);


                // Bluetooth positions 2 to 4 follow the packing rule: each position shows the
                // first available action not already placed above it, so the row at position 2 is
                // recover, else erase, else update.
                if (Product.isBluetooth(mProduct.mMD.getType())) {
                    // Case 0 = Defaut name (read only)
                    // Case 1 = Version du système  (read only)
                    switch (position) {
                        case 2:
                            // Recover
                            if (mRecoverAvailable) {
                                holder.tvInfo.setVisibility(View.GONE);
                                holder.tvTitle.setText(mContext.getString(R.string.recoverAlertTitle));
                                holder.tvTitle.setTextColor(ContextCompat.getColor(mContext, (mRecoverGrey) ? android.R.color.darker_gray : R.color.redcolor));
                                break;
                            }

                            // Erase
                            if (mEraseAvailable) {
                                holder.tvInfo.setVisibility(View.GONE);
                                holder.tvTitle.setText(mContext.getString(R.string.effacerprogdurees));
                                holder.tvTitle.setTextColor(ContextCompat.getColor(mContext, (!mEraseGrey) ? R.color.redcolor : android.R.color.darker_gray));
                                break;
                            }

                            // Update
                            if (mDfuAvailable) {
                                holder.tvInfo.setVisibility(View.GONE);
                                holder.tvTitle.setText(mContext.getString(R.string.majlogicielle));
                                holder.tvTitle.setTextColor(ContextCompat.getColor(mContext, (!mDfuGrey) ? R.color.welmevio_green : android.R.color.darker_gray));
                                break;
                            }

                            break;

                        // Position 3 shows erase or the update when recover took position 2;
                        // otherwise it can only be the update, because position 2 was then erase.
                        case 3:
                            // Recover
                            if (mRecoverAvailable) {
                                // Erase
                                if (mEraseAvailable) {
                                    holder.tvInfo.setVisibility(View.GONE);
                                    holder.tvTitle.setText(mContext.getString(R.string.effacerprogdurees));
                                    holder.tvTitle.setTextColor(ContextCompat.getColor(mContext, (!mEraseGrey) ? R.color.redcolor : android.R.color.darker_gray));
                                    break;
                                }

                                // Update
                                if (mDfuAvailable) {
                                    holder.tvInfo.setVisibility(View.GONE);
                                    holder.tvTitle.setText(mContext.getString(R.string.majlogicielle));
                                    holder.tvTitle.setTextColor(ContextCompat.getColor(mContext, (!mDfuGrey) ? R.color.welmevio_green : android.R.color.darker_gray));
                                    break;
                                }

                                break;
                            }

                            // Update
                            if (mDfuAvailable) {
                                holder.tvInfo.setVisibility(View.GONE);
                                holder.tvTitle.setText(mContext.getString(R.string.majlogicielle));
                                holder.tvTitle.setTextColor(ContextCompat.getColor(mContext, (!mDfuGrey) ? R.color.welmevio_green : android.R.color.darker_gray));
                                break;
                            }

                            break;

                        // Position 4 exists only with all three actions available, so it is always
                        // the update.
                        case 4:
                            holder.tvInfo.setVisibility(View.GONE);
                            holder.tvTitle.setText(mContext.getString(R.string.majlogicielle));
                            holder.tvTitle.setTextColor(ContextCompat.getColor(mContext, (!mDfuGrey) ? R.color.welmevio_green : android.R.color.darker_gray));
                            break;

                        default: {
                        }
                    }
                }
                else {
                    // Case 0 = Defaut name (read only)
                    // Case 1 = Version du système (read only)
                    // Case 2 = SSID
                    switch (position) {
                        // The SSID comes from mApp's original product rather than mProduct;
                        // onCreate passes the original product to this adapter, so they are the
                        // same here.
                        case 2:
                            holder.tvTitle.setText(mContext.getString(R.string.ssid));
                            holder.tvInfo.setText(mApp.getOrgProduct().mGD.getSsidInstall());
                            break;

                        // Same packing as the Bluetooth case, shifted by one position for the SSID
                        // row.
                        case 3:
                            // Recover
                            if (mRecoverAvailable) {
                                holder.tvInfo.setVisibility(View.GONE);
                                holder.tvTitle.setText(mContext.getString(R.string.recoverAlertTitle));
                                holder.tvTitle.setTextColor(ContextCompat.getColor(mContext, (!mRecoverGrey) ? R.color.redcolor : android.R.color.darker_gray));
                                break;
                            }

                            // Erase
                            if (mEraseAvailable) {
                                holder.tvInfo.setVisibility(View.GONE);
                                holder.tvTitle.setText(mContext.getString(R.string.effacerprogdurees));
                                holder.tvTitle.setTextColor(ContextCompat.getColor(mContext, (!mEraseGrey) ? R.color.redcolor : android.R.color.darker_gray));
                                break;
                            }

                            // Update
                            if (mDfuAvailable) {
                                holder.tvInfo.setVisibility(View.GONE);
                                holder.tvTitle.setText(mContext.getString(R.string.majlogicielle));
                                holder.tvTitle.setTextColor(ContextCompat.getColor(mContext, (!mDfuGrey) ? R.color.welmevio_green : android.R.color.darker_gray));
                                break;
                            }

                            break;

                        // Mirrors Bluetooth position 3: erase or update after recover, otherwise
                        // the update.
                        case 4:
                            // Recover
                            if (mRecoverAvailable) {
                                // Erase
                                if (mEraseAvailable) {
                                    holder.tvInfo.setVisibility(View.GONE);
                                    holder.tvTitle.setText(mContext.getString(R.string.effacerprogdurees));
                                    holder.tvTitle.setTextColor(ContextCompat.getColor(mContext, (!mEraseGrey) ? R.color.redcolor : android.R.color.darker_gray));
                                    break;
                                }

                                // Update
                                if (mDfuAvailable) {
                                    holder.tvInfo.setVisibility(View.GONE);
                                    holder.tvTitle.setText(mContext.getString(R.string.majlogicielle));
                                    holder.tvTitle.setTextColor(ContextCompat.getColor(mContext, (!mDfuGrey) ? R.color.welmevio_green : android.R.color.darker_gray));
                                    break;
                                }

                                break;
                            }

                            // Update
                            if (mDfuAvailable) {
                                holder.tvInfo.setVisibility(View.GONE);
                                holder.tvTitle.setText(mContext.getString(R.string.majlogicielle));
                                holder.tvTitle.setTextColor(ContextCompat.getColor(mContext, (!mDfuGrey) ? R.color.welmevio_green : android.R.color.darker_gray));
                                break;
                            }

                            break;

                        // Reached only with all three actions available, giving 6 rows.
                        case 5:
                            holder.tvInfo.setVisibility(View.GONE);
                            holder.tvTitle.setText(mContext.getString(R.string.majlogicielle));
                            holder.tvTitle.setTextColor(ContextCompat.getColor(mContext, (!mDfuGrey) ? R.color.welmevio_green : android.R.color.darker_gray));
                            break;

                        default: {
                        }
                    }
                }
            }
            else {
                holder = (Holder) row.getTag();
            }

            // The read-only rows are rebound on every call, so a recycled row always shows the
            // current default name and version string.
            switch (position) {
                case 0:
                    holder.tvTitle.setText(mContext.getString(R.string.defaultName));
                    holder.tvInfo.setText(mProduct.getDefaultName(mPackageName));
                    break;

                case 1:
                    holder.tvTitle.setText(mContext.getString(R.string.softwareVersion));
                    holder.tvInfo.setText(mProduct.mMD.getVSoftString());
                    break;

                default: {
                }
            }

            return row;
        }

        /**
         * Caches the row's title and info views, kept in the row tag.
         */
        class Holder {
            TextView tvInfo;
            TextView tvTitle;
        }

    }


    /**
     * Backed by no items. The count and each row's name come straight from the product's mStations
     * or mLines arrays, so a notify after editing the copy is enough to redraw.
     */
    protected class Section2Adapter extends ArrayAdapter<int[]> {
        protected Context mContext;
        protected int mLayoutResourceId;
        protected Product mProduct;

        public Section2Adapter(Context context, int layoutResourceId, Product product) {
            super(context, layoutResourceId);
            mContext = context;
            mLayoutResourceId = layoutResourceId;
            mProduct = product;
        }

        /**
         * Types 66 and 67 show one row per line. Types 1, 9 and 82 show none. Every other type
         * shows getNbOut() stations, which must not exceed mStations' length because getView
         * indexes it by position.
         */
        @Override
        public int getCount() {
            if (mProduct.mMD.getType() == 66
                    || mProduct.mMD.getType() == 67) {
                return mProduct.mRD.mLines.length;
            }
            else {
                if (mProduct.mMD.getType() == 1
                        || mProduct.mMD.getType() == 9
                        || mProduct.mMD.getType() == 82) return 0;
                else return mProduct.mMD.getNbOut();
            }
        }

        /**
         * Unlike the other adapters, it inflates the layout given to the constructor, which is the
         * reversed list item here.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View row = convertView;
            final Holder holder;

            if (row == null) {
                LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();
                row = inflater.inflate(mLayoutResourceId, parent, false);

                holder = new Holder();
                holder.titleTextView = (TextView)row.findViewById(R.id.titleTextView);
                holder.nameTextView = (TextView)row.findViewById(R.id.infoTextView);

                View v = row.findViewById(R.id.productImageView);
                v.setVisibility(View.GONE);

                v = row.findViewById(R.id.alertImageView);
                v.setVisibility(View.GONE);

                row.setTag(holder);
            }
            else {
                holder = (Holder)row.getTag();
            }

            // Stays empty for types 1 and 9, which have no stations.
            String name = "";

            if (mProduct.mMD.getType() == 1
                    || mProduct.mMD.getType() == 9) {
                // No station
            }
            else {
                if (mProduct.mMD.getType() == 66
                        || mProduct.mMD.getType() == 67) {
                    name = mProduct.mRD.mLines[position].getName();
                }
                else {
                    name = mProduct.mID.mStations[position].getName();
                }
            }

            // The title is the 1-based number: position 0 shows "1".
            holder.titleTextView.setText(String.format("%d", position+1));
            // A null name leaves the text view unchanged.
            if (name != null) holder.nameTextView.setText(name);

            return row;
        }

        class Holder {
            TextView nameTextView;
            TextView titleTextView;
        }

    }



    /**
     * mProduct is the copy product, so the name row shows unsent edits. The row count and the
     * key-or-location choice are read from the original product's type instead.
     */
    protected class Section1Adapter extends ArrayAdapter<String> {
        protected Context mContext;
        protected Product mProduct;

        public Section1Adapter(Context context, int layoutResourceId, Product product) {
            super(context, layoutResourceId);
            mContext = context;
            mProduct = product;
        }

        /**
         * Bluetooth products get the extra key row, giving name, key and location; others get name
         * and location.
         */
        @Override
        public int getCount() {
            if (Product.isBluetooth(mApp.getOrgProduct().mMD.getType()))
                return 3;
            else {
                return 2;
            }
        }

        /**
         * Each call sets the icon and title for the position, so recycled rows are always
         * relabeled. Only the title and icon are used; the info view is hidden once at inflation.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            final Holder holder;

            if (row == null) {
                LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();

                holder = new Holder();

                row = inflater.inflate(R.layout.custom_listitem, parent, false);
                holder.ivProduct = (ImageView) row.findViewById(R.id.productImageView);
                holder.tvTitle = (TextView) row.findViewById(R.id.titleTextView);

                View v = row.findViewById(R.id.infoTextView);
                v.setVisibility(View.GONE);

                row.setTag(holder);
            }
            else {
                holder = (Holder) row.getTag();
            }

            switch (position) {
                case 0:
                    // Name
                    holder.ivProduct.setImageResource(R.drawable.name);
                    // mutate() gives this view's drawable its own state, so the green tint is not
                    // shared with other uses of the same drawable resource.
                    holder.ivProduct.getDrawable().mutate();
                    holder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);
                    holder.tvTitle.setText(mProduct.mGD.getName());
                    break;

                // Same type test as getCount and handleSection1ListClick: padlock and key title on
                // Bluetooth products, pin and location title elsewhere.
                case 1:
                    // Clef BLE
                    // Location
                    if (Product.isBluetooth(mApp.getOrgProduct().mMD.getType())) {
                        holder.ivProduct.setImageResource(R.drawable.padlock);
                        holder.ivProduct.getDrawable().mutate();
                        holder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);
                        holder.tvTitle.setText(R.string.clefsecurite);
                    }
                    else {
                        holder.ivProduct.setImageResource(R.drawable.location_pin);
                        holder.ivProduct.getDrawable().mutate();
                        holder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);
                        holder.tvTitle.setText(R.string.location);
                    }
                    break;

                // Only Bluetooth products reach position 2, where location has moved down one row.
                case 2:
                    // Location
                    holder.ivProduct.setImageResource(R.drawable.location_pin);
                    holder.ivProduct.getDrawable().mutate();
                    holder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);
                    holder.tvTitle.setText(R.string.location);
                    break;

                default: {
                }
            }

            return row;
        }

        /**
         * Caches the icon and title of an inflated row, kept in the row tag.
         */
        class Holder {
            ImageView ivProduct;
            TextView tvTitle;
        }

    }

}
