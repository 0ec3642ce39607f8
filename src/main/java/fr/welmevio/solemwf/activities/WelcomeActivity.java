/*
 * Shows the product types this app can set up as a sectioned list, filtered by the running app's
 * package name, and starts the matching help screen when one is tapped. onCreate builds usedTypes
 * from the WFBLUtils labels, splits them into a BL list and a WF list, and gives each non-empty
 * list its own WelcomeSection in the adapter. A tap goes through onClickWiFi or onClickBt, which
 * store mManufacturerType and set an allowed preference before starting HelpWFActivity,
 * HelpBlActivity or AskBleActivity for a result. onActivityResult closes this screen with
 * RESULT_OK on success; otherwise it restores the preferences captured in onCreate.
 */
package fr.welmevio.solemwf.activities;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import fr.welmevio.solemwf.App;
import fr.welmevio.solemwf.Log;
import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.solemwf.custom_views.StatelessSection;
import fr.welmevio.wfblbases.WFBLUtils;

import java.util.ArrayList;
import java.util.Collections;

public class WelcomeActivity extends BaseActivity  {

    private App mApp;
    /**
     * Set in onCreate from the FEATURE_BLUETOOTH_LE check; when false, taps in the BL section do
     * nothing and the warning view stays visible.
     */
    private boolean mBleFeature;
    private TextView mEnteteTextView;
    private TextView mPermetTextView;
    private SectionedRecyclerViewAdapter sectionAdapter;
    /**
     * Filled in onCreate by splitting usedTypes; each list that ends up non-empty becomes one
     * section of the adapter.
     */
    ArrayList<String> BLTypes;
    ArrayList<String> WFTypes;
    ArrayList<String> LRTypes;
    /**
     * Labels that survive the package-name filtering in onCreate, kept in the order
     * getAllProductLabels returns them unless the clear-and-add branch replaces them.
     */
    private ArrayList<String> usedTypes;

    /**
     * Preference values captured in onCreate before any tap, written back when a help screen
     * returns without RESULT_OK, which undoes the true set by onClickWiFi or onClickBt.
     */
    private boolean mWifiWasAllowed;
    private boolean mBleWasAllowed;
    /**
     * Type code of the last tapped label, from DonneTypeFromLibelle; launchBlHelp and launchWFHelp
     * read it, so a click handler must set it before either runs.
     */
    private int mManufacturerType;


    static final int WELCOME_ACTIVITY = 4843;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.welcome_activity);
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        mApp = (App) getApplication();

        String[] types = WFBLUtils.getAllProductLabels();
        usedTypes = new ArrayList<>();
        Collections.addAll(usedTypes, types);
        // List.remove(Object) drops only the first equal entry and does nothing when the label is
        // absent, so overlapping package checks can remove the same label without error.
        if( mApp.getPackageName().contains("jardibric.jardibric")) {
            usedTypes.remove(WFBLUtils.DonneLibelleManufacturerType(0xF2));
            usedTypes.remove(WFBLUtils.DonneLibelleManufacturerType(0x1));
        }
        if( mApp.getPackageName().contains("rain.rain")) {
            usedTypes.remove(WFBLUtils.DonneLibelleManufacturerType(0x43));
            usedTypes.remove(WFBLUtils.DonneLibelleManufacturerType(0x42));
        }
        // For a package matching this substring the list is rebuilt from exactly four labels in
        // this order, so earlier removals no longer matter; for every other package the 0xe22
        // label is dropped here.
        if (mApp.getPackageName().contains("krain.krain")) {
            usedTypes.clear();
            usedTypes.add(WFBLUtils.DonneLibelleManufacturerType(0xe22));
            usedTypes.add(WFBLUtils.DonneLibelleManufacturerType(0xE2));
            usedTypes.add(WFBLUtils.DonneLibelleManufacturerType(0x22));
            usedTypes.add(WFBLUtils.DonneLibelleManufacturerType(0x52));
        } else {
            usedTypes.remove(WFBLUtils.DonneLibelleManufacturerType(0xe22));
        }

        // This check runs after the 0xe22 branch, so it trims whatever list that branch left
        // behind.
        if( mApp.getPackageName().contains("welmevio.brl")) {
            usedTypes.remove(WFBLUtils.DonneLibelleManufacturerType(0xF2));
            usedTypes.remove(WFBLUtils.DonneLibelleManufacturerType(0x01));
            usedTypes.remove(WFBLUtils.DonneLibelleManufacturerType(0x43));
            usedTypes.remove(WFBLUtils.DonneLibelleManufacturerType(0x12));
            usedTypes.remove(WFBLUtils.DonneLibelleManufacturerType(0x42));
            usedTypes.remove(WFBLUtils.DonneLibelleManufacturerType(0x22));
            usedTypes.remove(WFBLUtils.DonneLibelleManufacturerType(0x52));
        }
        // showing the back button in action bar
        if (getSupportActionBar()!=null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });


        mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(R.string.bienvenue);
        mPermetTextView = (TextView) findViewById(R.id.permetTextView);
        // permetdepiloter is used as a format string, and the app name fills its placeholder.
        mPermetTextView.setText(String.format(getString(R.string.permetdepiloter),getString(R.string.app_name)));

        LRTypes = new ArrayList<>();
        BLTypes = new ArrayList<>();
        WFTypes = new ArrayList<>();

        // Labels equal to one of the five listed codes go to BLTypes and all others to WFTypes;
        // for example the 0x12 label lands in WFTypes. Each list keeps the order of usedTypes.
        for( String type : usedTypes ) {
            if( type.equals(WFBLUtils.DonneLibelleManufacturerType(0x52))
                    || type.equals(WFBLUtils.DonneLibelleManufacturerType(0xE2))
                    || type.equals(WFBLUtils.DonneLibelleManufacturerType(0xe22))
                    || type.equals(WFBLUtils.DonneLibelleManufacturerType(0x22))
                    || type.equals(WFBLUtils.DonneLibelleManufacturerType(0x42)) ) {
                BLTypes.add(type);
            } else {
                WFTypes.add(type);
            }
        }

        sectionAdapter = new SectionedRecyclerViewAdapter();

        // The upper-cased string is both the adapter key and the section title; the row click
        // listener compares the title with the upper-cased moduleswf string to choose the Wi-Fi
        // path, so both must be built the same way.
        if( !BLTypes.isEmpty() ) sectionAdapter.addSection(getString(R.string.modulesbl).toUpperCase(), new WelcomeSection(getString(R.string.modulesbl).toUpperCase(),BLTypes));
        if( !WFTypes.isEmpty() ) sectionAdapter.addSection(getString(R.string.moduleswf).toUpperCase(), new WelcomeSection(getString(R.string.moduleswf).toUpperCase(),WFTypes));

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(sectionAdapter);

        mBleFeature = this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        // The warning is hidden on devices with Bluetooth LE, so it stays visible only on devices
        // without it.
        if( mBleFeature )  ((TextView)findViewById(R.id.warningTextView)).setVisibility(View.GONE);

        // Captured here, before any tap changes the preferences, so a cancelled help screen can
        // restore them.
        mWifiWasAllowed = mApp.getWifiAllowedPreference();
        mBleWasAllowed = mApp.getBleAllowedPreference();

        try {
            String info = "";
            boolean versionProduction = true;
            // The version text is "V. " followed by versionName; if the package lookup fails, the
            // view is hidden instead.
            PackageInfo pInfo = mThisActivity.getPackageManager().getPackageInfo(mThisActivity.getPackageName(), 0);

            if (!versionProduction) {
                info = " (" + pInfo.versionCode + "Q)";
            }
            ((TextView) findViewById(R.id.versionTextView)).setText("V. " + pInfo.versionName + info);
        }
        catch (PackageManager.NameNotFoundException e) {
            findViewById(R.id.versionTextView).setVisibility(View.GONE);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e("OnResume","WelcomeActivity");

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super.onBackPressed, so the reverse animation replaces the default
        // transition of the finishing activity.
        overridePendingTransition(R.anim.reverse_out,R.anim.reverse_in);
    }


    /**
     * For type 0xe22 this sends type 0xE2 with client code 8 and also rewrites mManufacturerType
     * to 0xE2; for any other type it sends the stored type with the client code App.getClientID
     * returns for the package name.
     */
    public void launchBlHelp() {
        Intent helpIntent = new Intent(WelcomeActivity.this, HelpBlActivity.class);
        if (mManufacturerType == 0xe22) {
            mManufacturerType = 0xE2;
            helpIntent.putExtra("fr.welmevio.solemwf.clientCode", 8);
        } else {
            helpIntent.putExtra("fr.welmevio.solemwf.clientCode", App.getClientID(mApp.getPackageName()));
        }
        helpIntent.putExtra("fr.welmevio.solemwf.type",mManufacturerType);
        // Request code 4846 is handled in onActivityResult together with 3841; the slide animation
        // follows the start so it applies to the new screen.
        startActivityForResult(helpIntent,4846);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    public void launchWFHelp() {
        Intent helpIntent = new Intent(WelcomeActivity.this, HelpWFActivity.class);
        helpIntent.putExtra("fr.welmevio.solemwf.type", mManufacturerType);
        startActivityForResult(helpIntent, 3841);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    /**
     * The Wi-Fi preference is set to true before the help screen starts; onActivityResult restores
     * it if that screen does not return RESULT_OK.
     */
    public void onClickWiFi(String item) {
        mApp.setWifiAllowedPreference(true);
        mManufacturerType = WFBLUtils.DonneTypeFromLibelle(item);
        (new Handler()).post(new Runnable() {
            @Override
            public void run() {
                launchWFHelp();
            }
        });
    }

    /**
     * Without Bluetooth LE this does nothing. Otherwise it stores the type and sets the BLE
     * preference; if Bluetooth LE is already started it posts launchBlHelp, and if not it asks for
     * activation, whose RESULT_OK continues to launchBlHelp through request 4141.
     */
    public void onClickBt(String item) {
        if( mBleFeature ) {
            mManufacturerType = WFBLUtils.DonneTypeFromLibelle(item);
            mApp.setBleAllowedPreference(true);
            if (mApp.isBluetoothLEStarted()) {
                (new Handler()).post(new Runnable() {
                    @Override
                    public void run() {
                        launchBlHelp();
                    }
                });
            } else {
                askBTActivation();
            }
        }
    }

    private void askBTActivation() {
        Intent askIntent = new Intent(this, AskBleActivity.class);
        // 4141 is the request code that onActivityResult matches in order to continue to
        // launchBlHelp.
        startActivityForResult(askIntent,4141);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 4141:
                // Only RESULT_OK continues to the BL help screen, using the type still held in
                // mManufacturerType; any other result leaves the list on screen.
                if(resultCode == RESULT_OK) {
                    (new Handler()).post(new Runnable() {
                        @Override
                        public void run() {
                            launchBlHelp();
                        }
                    });
                }
                break;
            // Both help request codes share this handling: success passes RESULT_OK to this
            // screen's caller and closes it, and any other result restores the two preferences
            // captured in onCreate.
            case 4846:
            case 3841:
                if( resultCode == RESULT_OK ) {
                    setResult(RESULT_OK);
                    finish();
                } else {
                    mApp.setWifiAllowedPreference(mWifiWasAllowed);
                    mApp.setBleAllowedPreference(mBleWasAllowed);
                    // 1 is the value of Activity.RESULT_FIRST_USER; on it the activation request
                    // is posted again, but only when Bluetooth LE is not already started.
                    if( resultCode == 1 ) {
                        if( !mApp.isBluetoothLEStarted() ) {
                            (new Handler()).post(new Runnable() {
                                @Override
                                public void run() {
                                    askBTActivation();
                                }
                            });
                        }
                    }
                }
                break;
        }
    }

    /**
     * Maps a label to the title shown in its row. Four codes can be renamed according to the
     * package name; any other label, or a package matching none of the substrings, comes back
     * unchanged. For example the 0x22 label under a package matching neither substring returns the
     * label itself.
     */
    public String getTitle(String item) {

        String itemTitle = item;

        if(itemTitle.equals(WFBLUtils.DonneLibelleManufacturerType(0x52))) {
            if( mApp.getPackageName().contains("jardibric.jardibric") ) {
                itemTitle = "BL-PNR";
            } else if( mApp.getPackageName().contains("krain.krain") ) {
                itemTitle = "TC-KR";
            } else if( mApp.getPackageName().contains("welmevio.beewi") ) {
                itemTitle = "B.Water";
            }
        } else if(itemTitle.equals(WFBLUtils.DonneLibelleManufacturerType(0x22))) {
            if( mApp.getPackageName().contains("jardibric.jardibric") ) {
                itemTitle = "BL-IS6";
            } else if( mApp.getPackageName().contains("krain.krain") ) {
                itemTitle = "BL-24";
            }
        } else if(itemTitle.equals(WFBLUtils.DonneLibelleManufacturerType(0xE2))) {
            if( mApp.getPackageName().contains("jardibric.jardibric") ) {
                itemTitle = "BL-IP6";
            } else if( mApp.getPackageName().contains("krain.krain") ) {
                itemTitle = "BL-KR V1.0";
            } else if( mApp.getPackageName().contains("rain.rain") ) {
                itemTitle = "B-RAIN";
            }
        } else if(itemTitle.equals(WFBLUtils.DonneLibelleManufacturerType(0xe22))) {
            // Unlike the other codes, this label is renamed the same way for every package.
            itemTitle = "BL-KR V2.0";
        }
        return itemTitle;
    }


    /**
     * One header plus one row per label in mTypes; the title is both the header text and the value
     * that picks the Wi-Fi or BL path on a click.
     */
    class WelcomeSection extends StatelessSection {

        String title;

        /**
         * Holds the same list object passed to the constructor, so its size and order drive
         * getContentItemsTotal and the row positions.
         */
        public ArrayList<String> mTypes;

        public WelcomeSection(String title,ArrayList<String> types) {
            super(R.layout.custom_header, R.layout.custom_listitem);

            this.title = title;
            this.mTypes = types;
        }

        @Override
        public int getContentItemsTotal() {
            return mTypes.size();
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view) {
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {


            // The cast holds because getItemViewHolder always creates ItemViewHolder for this
            // section.
            ItemViewHolder itemHolder = (ItemViewHolder) holder;

            // bind your view here
            String type = mTypes.get(position);
            itemHolder.tvTitle.setText(getTitle(type));
            // The image is chosen by comparing the label with each code in turn; a label matching
            // none of them leaves the image view unchanged.
            if(type.equals(WFBLUtils.DonneLibelleManufacturerType(0x01)))
                itemHolder.ivProduct.setImageResource(R.drawable.wf_mb_small);
            else if(type.equals(WFBLUtils.DonneLibelleManufacturerType(0x12)))
                itemHolder.ivProduct.setImageResource(R.drawable.wf_is_small);
            else if(type.equals(WFBLUtils.DonneLibelleManufacturerType(0x43)))
                itemHolder.ivProduct.setImageResource(R.drawable.wf_ol_small);
            else if(type.equals(WFBLUtils.DonneLibelleManufacturerType(0xF2)))
                itemHolder.ivProduct.setImageResource(R.drawable.wf_ip_small);
            else if(type.equals(WFBLUtils.DonneLibelleManufacturerType(0x52)))
                itemHolder.ivProduct.setImageResource(R.drawable.bl_nr_small);
            else if(type.equals(WFBLUtils.DonneLibelleManufacturerType(0xE2)))
                itemHolder.ivProduct.setImageResource(R.drawable.bl_ip_small);
            else if(type.equals(WFBLUtils.DonneLibelleManufacturerType(0xe22)))
                itemHolder.ivProduct.setImageResource(R.drawable.bl_ip_2_small);
            else if(type.equals(WFBLUtils.DonneLibelleManufacturerType(0x22)))
                itemHolder.ivProduct.setImageResource(R.drawable.bl_is_small);
            else if(type.equals(WFBLUtils.DonneLibelleManufacturerType(0x42)))
                itemHolder.ivProduct.setImageResource(R.drawable.bl_ol_small);


            // At click time the listener reads the label at the bound position. A Wi-Fi titled
            // section calls onClickWiFi; any other section calls onClickBt, and only when
            // Bluetooth LE is present.
            itemHolder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if( title.equals(getString(R.string.moduleswf).toUpperCase()) ) {
                        onClickWiFi(mTypes.get(position));
                    } else if (mBleFeature) {
                        onClickBt(mTypes.get(position));
                    }
                }
            });
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;

            // bind your header view here
            headerHolder.tvTitle.setText(title);
        }
    }

    /**
     * The shared row layout has alert and info views that this screen never makes visible, so they
     * are hidden once when each holder is created.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder {

        private final View rootView;
        private final TextView tvTitle;
        private final ImageView ivProduct;

        public ItemViewHolder(View itemView) {
            super(itemView);

            rootView = itemView;

            ivProduct = (ImageView) itemView.findViewById(R.id.productImageView);
            tvTitle = (TextView) itemView.findViewById(R.id.titleTextView);

            View v= itemView.findViewById(R.id.alertImageView);
            v.setVisibility(View.GONE);
            v = itemView.findViewById(R.id.infoTextView);
            v.setVisibility(View.GONE);
        }
    }

    /**
     * Holds the header text view that onBindHeaderViewHolder fills with the section title.
     */
    class HeaderViewHolder extends RecyclerView.ViewHolder {

        private final TextView tvTitle;

        public HeaderViewHolder(View view) {
            super(view);
            this.tvTitle = (TextView)  view.findViewById(R.id.tvTitle);
        }
    }
}
