/*
 * Shows a read-only information screen for the product held by the application object. It inflates
 * the layout, wires the toolbar's up arrow to back navigation, then fills labelled text views with
 * the product's type, address, name or SSID, serial number and software version. The type label is
 * built in one StringBuffer in three passes: a base label from the manufacturer type,
 * brand-specific edits chosen by substrings of the package name, then suffixes for output count,
 * region and package. Bluetooth and other products differ in which captions are shown and whether
 * the default name or the install SSID fills the second field.
 */
package fr.welmevio.solemwf.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import fr.welmevio.solemwf.R;
import fr.welmevio.wfblbases.WFBLUtils;
import fr.welmevio.wfblshared.Product;
import fr.welmevio.wfblshared.blwfproducts.BLIP;
import fr.welmevio.wfblshared.blwfproducts.BLIS;
import fr.welmevio.wfblshared.blwfproducts.BLNR;
import fr.welmevio.wfblshared.blwfproducts.WFIP_EU;
import fr.welmevio.wfblshared.blwfproducts.WFIP_US;
import fr.welmevio.wfblshared.blwfproducts.WFIS;
import fr.welmevio.wfblshared.blwfproducts.WFMB_EU;
import fr.welmevio.wfblshared.blwfproducts.WFMB_US;

public class InfoActivity extends BaseActivity {


    private TextView mEnteteTextView;
    private TextView mTypeTextView;
    private TextView mLibAddressTextView;
    private TextView mAddressTextView;
    private TextView mLibSsidOrDefaultNameTextView;
    private TextView mSsidOrDefaultNameTextView;
    private TextView mSerieTextView;
    private TextView mSoftTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.info_activity);

        final Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // The toolbar arrow leaves the screen through onBackPressed, the standard back path.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InfoActivity.this.onBackPressed();
            }
        });


        //region Initialisation des variable

        mEnteteTextView=(TextView)findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(R.string.informations);
        mTypeTextView=(TextView)findViewById(R.id.typeTextView);
        mLibAddressTextView=(TextView)findViewById(R.id.libaddressTextView);
        mAddressTextView=(TextView)findViewById(R.id.addressTextView);
        mLibSsidOrDefaultNameTextView=(TextView)findViewById(R.id.libssidordefaultnameTextView);
        mSsidOrDefaultNameTextView=(TextView)findViewById(R.id.ssidordefaultnameTextView);
        mSerieTextView=(TextView)findViewById(R.id.serieTextView);
        mSoftTextView =(TextView)findViewById(R.id.softTextView);
        //endregion

        //region Remplissage des TextView

        StringBuffer typeText=new StringBuffer(WFBLUtils.DonneLibelleManufacturerType(mApp.getOrgProduct().mMD.getType()));
        if(Product.isBluetooth(mApp.getOrgProduct().mMD.getType()))
        {
            mLibAddressTextView.setText(getString(R.string.hwaddr2p));
            mLibSsidOrDefaultNameTextView.setText(getString(R.string.defaultname2p));
            // The default name is asked for with the package name as its argument, so it can
            // differ per built app.
            mSsidOrDefaultNameTextView.setText(mApp.getOrgProduct().getDefaultName(mApp.getPackageName()));

            // The product label depends on the brand the app is built for
            if (mApp.getPackageName().contains("krain.krain")) {
                if (mApp.getOrgProduct().getClass().equals(BLIP.class)) {
                    // replace(3, 5, ...) swaps the characters at indexes 3 and 4, so a label
                    // ABCDEF becomes ABCKRF. A label shorter than three characters makes replace
                    // throw StringIndexOutOfBoundsException.
                    typeText.replace(3, 5, "KR");
                } else if (mApp.getOrgProduct().getClass().equals(BLNR.class)) {
                    typeText.replace(0, 2, "TC");
                    typeText.replace(3, 5, "KR");
                } else if (mApp.getOrgProduct().getClass().equals(BLIS.class)) {
                    // Deleting indexes 3 and 4 and then inserting at index 2 turns ABCDEF into
                    // ABCF and then AB24CF.
                    typeText.replace(3, 5, "");
                    typeText.insert(2, "24");
                }
            } else if (mApp.getPackageName().contains("rain.rain")) {
                if (mApp.getOrgProduct().getClass().equals(BLIP.class)) {
                    typeText.replace(3, 5, "RAIN");
                    // This runs after the first replace, which does not move indexes 0 and 1:
                    // ABCDEF gives ABCRAINF, then BCRAINF.
                    typeText.replace(0, 2, "B");
                }
            }
            else if (mApp.getPackageName().contains("welmevio.beewi"))
            {
                if (mApp.getOrgProduct().getClass().equals(BLNR.class)) {
                    typeText.replace(0, typeText.length(), "B.Water");
                }
            }
        }
        else
        {
            mLibAddressTextView.setText(getString(R.string.macaddr2p));
            mLibSsidOrDefaultNameTextView.setText(getString(R.string.ssid) + " :");
            mSsidOrDefaultNameTextView.setText(mApp.getOrgProduct().mGD.getSsidInstall());
        }
        // Colons are stripped, so AA:BB:CC is shown as AABBCC.
        mAddressTextView.setText(mApp.getOrgProduct().mMD.getAddress().replace(":", ""));

        // These checks compare exact runtime classes, so a subclass of one of these products
        // matches none of the branches and gets no count or region suffix.
        if(mApp.getOrgProduct().getClass().equals(WFMB_EU.class))
        {
            typeText.append("-EU");
        }
        else if (mApp.getOrgProduct().getClass().equals(WFIP_EU.class))
        {
            typeText.append(String.format("-%s", mApp.getOrgProduct().mMD.getNbOut()));
            typeText.append("-EU");
        }
        else if (mApp.getOrgProduct().getClass().equals(WFMB_US.class))
        {
            typeText.append("-US");
        }
        else if (mApp.getOrgProduct().getClass().equals(WFIP_US.class))
        {
            typeText.append(String.format("-%s", mApp.getOrgProduct().mMD.getNbOut()));
            typeText.append("-US");
        } else if (mApp.getOrgProduct().getClass().equals(BLIS.class) || mApp.getOrgProduct().getClass().equals(BLIP.class) || mApp.getOrgProduct().getClass().equals(WFIS.class)) {
            // For these packages the output count is appended without a hyphen, so a count of 4
            // adds 4 rather than -4 as in the default branch.
            if(mApp.getPackageName().contains("krain.krain"))
            {
                typeText.append(String.format("%s", mApp.getOrgProduct().mMD.getNbOut()));
            }
            else if (mApp.getPackageName().contains("jardibric.jardibric"))
            {
                typeText.append(String.format("%s", mApp.getOrgProduct().mMD.getNbOut()));
            } else if (mApp.getPackageName().contains("rain.rain"))
            {
                typeText.append(String.format("%s", mApp.getOrgProduct().mMD.getNbOut()));
            }
            else
            {
                typeText.append(String.format("-%s", mApp.getOrgProduct().mMD.getNbOut()));
            }
        }

        // This runs after every other edit, so for that package the label always ends with -J.
        if (mApp.getPackageName().contains("jardibric.jardibric"))
        {
            typeText.append("-J");
        }

        mTypeTextView.setText(typeText.toString());

        mSerieTextView.setText(mApp.getOrgProduct().mMD.getSN());
        mSoftTextView.setText(mApp.getOrgProduct().mMD.getVSoftString());

        //endregion




    }


    @Override
    protected void onPause() {
        // Pause handling goes to the base class's onPauseWithoutDisconnect rather than its usual
        // pause path.
        super.onPauseWithoutDisconnect();
    }



    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The result is set to canceled before the base class handles the key. The key is still
        // passed on, so the caller receives RESULT_CANCELED when this screen is left with the back
        // key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(RESULT_CANCELED);
        }
        return super.onKeyDown(keyCode, event);
    }


}
