/*
 * Runs the app's home screen: on first launch it converts stored product files and data once, then
 * shows a tabbed pager whose pages depend on the package name and on the logged-in user stored in
 * shared preferences. Page changes drive the floating add button's fade, scale and slide, hide the
 * keyboard, retitle the header, dim the other tab icons and start or stop scans in the product
 * page. A user event from the EventBus calls initFromUser, which rebuilds the adapter and tabs
 * from the stored user. The nested PagerAdapter creates and caches one fragment per page so the
 * activity can cast and call them directly.
 */
package fr.welmevio.solemwf.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import fr.welmevio.solemwf.App;
import fr.welmevio.solemwf.DataManager;
import fr.welmevio.solemwf.Log;
import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.com.UserEvent;
import fr.welmevio.solemwf.com.gcm.RegistrationIntentService;
import fr.welmevio.solemwf.custom_views.SlidingTabLayout;
import fr.welmevio.solemwf.fragments.AccountFragment;
import fr.welmevio.solemwf.fragments.CustomersFragment;
import fr.welmevio.solemwf.fragments.LoginFragment;
import fr.welmevio.solemwf.fragments.ProductFragment;
import fr.welmevio.wfblbases.ApplicationStringSingleton;
import fr.welmevio.wfblbases.IrrigationProgram;
import fr.welmevio.wfblbases.RelayLine;
import fr.welmevio.wfblbases.WFBLUtils;
import fr.welmevio.wfblshared.Product;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity {

    /**
     * Request code handed to the Play Services error dialog so its result can be told apart in
     * activity results.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    public static ViewPager mViewPager;
    public FloatingActionButton fab;
    /**
     * Rebuilt by each initFromUser call; the page listener reads it, so it must be set before any
     * page event reaches that listener.
     */
    private PagerAdapter mPagerAdapter;
    private SharedPreferences sharedprefs;
    private JSONObject user = new JSONObject();
    /**
     * Passed to PagerAdapter and checked for "professionnel" or "client"; in this class it is only
     * set here, so the client layout of product and account pages is the one built.
     */
    private String userType = "client";
    private TextView mEnteteTextView;
    private SlidingTabLayout mSlidingTabs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Registered before anything else so a UserEvent posted during start-up reaches
        // onUserEvent; it is unregistered in onDestroy.
        EventBus.getDefault().register(this);

        ApplicationStringSingleton.setContextApp(this);
        ApplicationStringSingleton.setPackageNameApp(getPackageName());
        // Preferences are keyed by mApp.getKey(); initFromUser and onUserEvent reopen the same
        // file to read the "user" entry.
        sharedprefs = this.getSharedPreferences( mApp.getKey(), Context.MODE_PRIVATE);

        /* Convertit si pas déjà converti tous les fichiers de la V3 */

        if (!mApp.getV3ToV4ConversionPreference()) { //convertit si nécessaire
            // Each conversion sets its done flag only after it returns, so a conversion that
            // throws is tried again on the next launch instead of being marked done.
            DataManager d = new DataManager();
            d.convertAllFileV3toV4();
            mApp.setV3ToV4ConversionPreference(true);
        }

        // Runs after the V3 to V4 file conversion, so it reads products already in the V4 format.
        if (!mApp.getEUIrriConversionPreference()) { // converti les stations de toutes les modules en EUIrri
            convertAllProductsToEUIrri();
            mApp.setEUIrriConversionPreference(true);
        }

        if (!mApp.getUSProgrammingUpdatedAtPreference()) { // converti les ProgrammingUpdatedAt et ProgrammingSentAt de toutes les modules
            convertAllProductsToUSProgrammingUpdatedAt();
            mApp.setUSProgrammingUpdatedAtPreference(true);
        }

        /* barre de menu du haut */

        Toolbar mToolbar = findViewById(R.id.toolbar);
        // The toolbar becomes the action bar before getSupportActionBar is used below; otherwise
        // those calls would have no bar to act on.
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        mEnteteTextView = findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(R.string.Modules);

        /* pager */

        mViewPager = (ViewPager) findViewById(R.id.main_ViewPager);
        mSlidingTabs = findViewById(R.id.main_sliding_tabs);
        // The listener reads fab, mPagerAdapter and mEnteteTextView, which are all assigned before
        // initFromUser attaches an adapter and moves to page 0.
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int i, float v, int i1) {


            /* gestion de la fab qui disparaît ou s'inverse */

                Display display = getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                int screenwidth = size.x;

                if (i == 0) { //sur la première page

                    if (userType.equals("professionnel")) { //le + arrive / part par la droite
                        // Slides the button from -40 to 0 pixels as the page leaves; with width
                        // 1080 and offset 540 it sits at -40 + 40 * 0.5 = -20.
                        fab.setTranslationX(-40.0f+(40.0f*((float) i1 / screenwidth)));
                    }

                    // Shows the button again after a swipe back only when the product page's
                    // holder view is hidden; getItem(0) creates that page if it is not cached.
                    if (fab.getVisibility() != View.VISIBLE && ((ProductFragment) mPagerAdapter.getItem(0)).holder.getVisibility() != View.VISIBLE) { // on rend visible la fab si elle est invisible et qu'on n'a pas de produit
                        fab.setVisibility(View.VISIBLE);
                    }

                    // Fades and shrinks the button with the swipe; at width 1080 and offset 540,
                    // alpha and both scales are 1 - 0.5 = 0.5, and at offset 0 all are 1.
                    fab.setAlpha(1.0f - (float) i1 / screenwidth);
                    fab.setScaleX(1.0f - (float) i1 / screenwidth);
                    fab.setScaleY(1.0f - (float) i1 / screenwidth);

                } else {

                    // Any offset that starts on page 1 or later hides the button, so it stays gone
                    // while those pages are shown.
                    fab.setVisibility(View.GONE);

                }

            }

            @Override
            public void onPageSelected(int i) {

                // Only a view with focus can own the keyboard, so nothing is done when no view has
                // focus.
                View view = mThisActivity.getCurrentFocus(); //on retire le clavier des qu'on change de page
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }

                // The header shows the adapter's page title, which is an empty string for a
                // position the adapter does not name.
                mEnteteTextView.setText(mPagerAdapter.getPageTitle(i));
                // on rend toutes les icones de slidingtabs opaques sauf celui sur lequel on est en transparent
                updateSlidingTabs(i);

                if (i == 0) { // page n°0

                    Log.w("page", "0");
                    ((ProductFragment) mPagerAdapter.getItem(0)).stoppeAllScans(); // arrête les scans en cours
                    ((ProductFragment) mPagerAdapter.getItem(0)).verifieProduitsInternet(); // verifie les produits internet

                } else { //autres pages

                    Log.w("page", "!0");
                    ((ProductFragment) mPagerAdapter.getItem(0)).stoppeAllScans(); // arrête les scans en cours

                    //gère le rafraichissement de la page compte si jamais on a rentré nos identifiants à la page 1
                    if (mPagerAdapter.getItem(1) instanceof AccountFragment) {
                        ((AccountFragment) mPagerAdapter.getItem(1)).refreshAvatar();
                    }
                }
            }


            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });


        /* autres fabs */

        fab = (FloatingActionButton) findViewById(R.id.FAB);
        // mutate gives this button its own drawable state, so the white tint below does not reach
        // other users of the same image.
        fab.getDrawable().mutate();
        fab.getDrawable().setColorFilter(ContextCompat.getColor(mThisActivity, R.color.whitecolor), PorterDuff.Mode.SRC_ATOP); // le + passe en blanc

        /* initialise */

        initFromUser();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); // on empêche le clavier d'apparaître quand on change de page le view pager


    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.e("OnPause", "MainActivity");
	}

	@Override
    protected void onResume(){
    	super.onResume();

        // For package names containing "welmevio.tryme", every resume reopens the add-product
        // flow.
        if (mApp.getPackageName().contains("welmevio.tryme")){
            onClickAddProduct();
        }
    }

    @Override
    protected void onDestroy(){
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			// 123 is the only request code handled; results for other codes are ignored.
			case 123:{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Grant is judged on the first result only; a cancelled request arrives with
                    // empty arrays and counts as a denial.
                    App.noLocationPermission=false;
				} else {

                    App.noLocationPermission=true;

                }
                return;
			}
		}
	}

	/**
	 * Converts stations only for modules that are neither next-gen nor V3 Bluetooth and that carry
	 * irrigation data; the saved product and, if one exists, its current copy for the same serial
	 * number are converted and saved apart.
	 */
	private void convertAllProductsToEUIrri(){

	    ArrayList<Product> allProducts = DataManager.getAllProductsInOrder();
	    for (Product p : allProducts){
            if (!p.isBluetoothAndNextGen() && !p.isBluetoothAndV3() && p.mID != null) {
                p.mID.convertStationsToEUIIrri();
                DataManager.saveProduct(p);
                Product current = DataManager.loadCurrentProduct(p.mMD.getSN());
                if (current != null){
                    current.mID.convertStationsToEUIIrri();
                    DataManager.saveCurrent(current);
                }
            }
        }
    }

    /**
     * Fills each product's ProgrammingUpdatedAt and ProgrammingSentAt with the latest such dates
     * found among its irrigation programs or, when it has none, its relay lines, then repeats this
     * for the current copy.
     */
    private void convertAllProductsToUSProgrammingUpdatedAt(){

        ArrayList<Product> allProducts = DataManager.getAllProductsInOrder();
        for (Product p : allProducts){
            // Trackers start at "" and 0, so with no programs, or only dates whose millis are not
            // above 0, the stored values become "".
            String trackingProgrammingUpdatedAt = "";
            String trackingProgrammingSentAt = "";
            long longprogrammingUpdatedAtTracker = 0;
            long longprogrammingSentAtTracker = 0;
            if (p.mID != null){ // programmes d'irrigation
                for (IrrigationProgram program : p.mID.mPrograms){
                    // The strict greater test keeps the first of equal dates; for programs updated
                    // at 1000 and 3000 millis, the 3000 date string is stored.
                    if (WFBLUtils.getDateMillis(program.getUpdatedAt()) > longprogrammingUpdatedAtTracker) {
                        longprogrammingUpdatedAtTracker = WFBLUtils.getDateMillis(program.getUpdatedAt());
                        trackingProgrammingUpdatedAt = program.getUpdatedAt();

                    }
                    if (WFBLUtils.getDateMillis(program.getSentAt()) > longprogrammingSentAtTracker) {
                        longprogrammingSentAtTracker = WFBLUtils.getDateMillis(program.getSentAt());
                        trackingProgrammingSentAt = program.getSentAt();
                    }
                }
            } else if (p.mRD != null){ // lignes de relais
                for (RelayLine program : p.mRD.mLines){
                    if (WFBLUtils.getDateMillis(program.getUpdatedAt()) > longprogrammingUpdatedAtTracker) {
                        longprogrammingUpdatedAtTracker = WFBLUtils.getDateMillis(program.getUpdatedAt());
                        trackingProgrammingUpdatedAt = program.getUpdatedAt();

                    }
                    if (WFBLUtils.getDateMillis(program.getSentAt()) > longprogrammingSentAtTracker) {
                        longprogrammingSentAtTracker = WFBLUtils.getDateMillis(program.getSentAt());
                        trackingProgrammingSentAt = program.getSentAt();
                    }
                }
            }
            // Written even when no date was found, so the empty string replaces whatever was
            // stored before.
            p.mGD.setProgrammingUpdatedAt(trackingProgrammingUpdatedAt);
            p.mGD.setProgrammingSentAt(trackingProgrammingSentAt);
            DataManager.saveProduct(p);

            Product current = DataManager.loadCurrentProduct(p.mMD.getSN());
            if (current != null){ // fait la même chose pour le current
                // Trackers are reset so the current copy's dates are computed from its own
                // programs alone, not from the saved product's.
                trackingProgrammingUpdatedAt = "";
                trackingProgrammingSentAt = "";
                longprogrammingUpdatedAtTracker = 0;
                longprogrammingSentAtTracker = 0;

                if (current.mID != null){ // programmes d'irrigation
                    for (IrrigationProgram program : current.mID.mPrograms){
                        if (WFBLUtils.getDateMillis(program.getUpdatedAt()) > longprogrammingUpdatedAtTracker) {
                            longprogrammingUpdatedAtTracker = WFBLUtils.getDateMillis(program.getUpdatedAt());
                            trackingProgrammingUpdatedAt = program.getUpdatedAt();

                        }
                        if (WFBLUtils.getDateMillis(program.getSentAt()) > longprogrammingSentAtTracker) {
                            longprogrammingSentAtTracker = WFBLUtils.getDateMillis(program.getSentAt());
                            trackingProgrammingSentAt = program.getSentAt();
                        }
                    }
                } else if (current.mRD != null){ // lignes de relais
                    for (RelayLine program : current.mRD.mLines){
                        if (WFBLUtils.getDateMillis(program.getUpdatedAt()) > longprogrammingUpdatedAtTracker) {
                            longprogrammingUpdatedAtTracker = WFBLUtils.getDateMillis(program.getUpdatedAt());
                            trackingProgrammingUpdatedAt = program.getUpdatedAt();

                        }
                        if (WFBLUtils.getDateMillis(program.getSentAt()) > longprogrammingSentAtTracker) {
                            longprogrammingSentAtTracker = WFBLUtils.getDateMillis(program.getSentAt());
                            trackingProgrammingSentAt = program.getSentAt();
                        }
                    }
                }
                current.mGD.setProgrammingUpdatedAt(trackingProgrammingUpdatedAt);
                current.mGD.setProgrammingSentAt(trackingProgrammingSentAt);
                DataManager.saveCurrent(current);
            }

        }
    }

    /**
     * Called at start-up and on each UserEvent; it rereads the stored user and rebuilds the pager,
     * tabs and header from scratch, which puts the view back on page 0.
     */
    public void initFromUser() { // à chaque login/logout, différent pour un client ou un pro (user)

        user = new JSONObject();
        try {
            sharedprefs = this.getSharedPreferences(mApp.getKey(), Context.MODE_PRIVATE);
            // A missing entry gives "", which fails to parse, leaving user as an empty object; the
            // adapter then puts a LoginFragment on page 1.
            user = new JSONObject(sharedprefs.getString("user", ""));
        } catch (JSONException ignored) {
        }

        // A new adapter with empty caches makes every page fragment be rebuilt for the new user
        // state.
        mPagerAdapter = new PagerAdapter(this, getSupportFragmentManager(), user, userType);
        mViewPager.setAdapter(mPagerAdapter);
        // The adapter has at most two pages, so a limit of 5 keeps all of them alive and their
        // cached fragments valid for the casts in the listener.
        mViewPager.setOffscreenPageLimit(5);

        mSlidingTabs.setCustomTabView(R.layout.custom_tabview, R.id.tabImageView);
        mSlidingTabs.setDistributeEvenly(true);
        mSlidingTabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                // The indicator uses the toolbar item color for package names containing
                // "rain.rain" or "krain.krain", and white otherwise.
                if (mApp.getPackageName().contains("rain.rain") || mApp.getPackageName().contains("krain.krain")) {
                    return ContextCompat.getColor(mThisActivity, R.color.toolbar_items_color);
                } else {
                    return ContextCompat.getColor(mThisActivity, R.color.whitecolor);
                }
            }
        });
        mSlidingTabs.setViewPager(mViewPager);
        // With a single page, as in packages other than the two that get two pages, the tab strip
        // is hidden.
        if (mPagerAdapter.getCount() < 2)
            mSlidingTabs.setVisibility(View.GONE);

        // on rend toutes les icones  de slidingtabs opaques sauf celui sur lequel on est en transparent
        updateSlidingTabs(0);

        mViewPager.setCurrentItem(0);
        mEnteteTextView.setText(R.string.Modules);

        if (mApp.getPackageName().contains("welmevio.solemwf") || mApp.getPackageName().contains("krain.krain")) { // n'enregistre le mobile que lorsque l'utilisateur est connecté
            // The registration service starts only when a user is stored and checkPlayServices
            // reports Play Services available.
            if (user.length() != 0 && checkPlayServices()) { // inutile si pas de user ou si pas de push
                Intent intent = new Intent(this, RegistrationIntentService.class);
                startService(intent);
            }
        }

    }

    /**
     * Takes the selected page index and sets that tab's icon to full alpha (255) and every other
     * tab's icon to 120, after tinting each icon.
     */
    private void updateSlidingTabs(int position) {

        for (int i = 0; i < mPagerAdapter.getCount(); i++) {
            // The tab strip's first child is the row that holds one tab view per adapter page,
            // looked up by the same index i.
            LinearLayout layout = (LinearLayout) mSlidingTabs.getChildAt(0);
            View v = layout.getChildAt(i);
            ImageView image = v.findViewById(R.id.tabImageView);
            Drawable d = image.getDrawable();
            // mutate keeps the tint and alpha on this tab's own drawable rather than on every view
            // sharing it.
            d.mutate();
            if (mApp.getPackageName().contains("krain.krain")) {
                d.setColorFilter(ContextCompat.getColor(this, R.color.toolbar_items_color), PorterDuff.Mode.SRC_ATOP);
            } else {
                d.setColorFilter(ContextCompat.getColor(this, R.color.whitecolor), PorterDuff.Mode.SRC_ATOP);
            }
            d.setAlpha(i == position ? 255 : 120);
        }
    }

    /**
     * Bound to the button, presumably from the layout; it acts only on page 0 with the client user
     * type, and does nothing otherwise.
     */
    public void onClickFAB(View v) {

        if (mViewPager.getCurrentItem() == 0 && userType.equals("client")) { //+ cliquable
            onClickAddProduct();

        }

    }

    @Override
    public void onBackPressed() {

        // The flag is cleared, and the task moves to the background instead of the activity
        // finishing, so the pager state survives the back press.
        App.mJustAskedBTActivation = false;
        moveTaskToBack(true);

    }

    /**
     * Returns true only when Play Services reports SUCCESS; any other code returns false, showing
     * the resolution dialog first when the error is one the user can recover from.
     */
    public boolean checkPlayServices() {

        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
            return false;
        }
        return true;
    }

    public void onClickAddProduct() {

        // Package names with "welmevio.beewi" or "welmevio.tryme" go through the Bluetooth help
        // screen; all others open the welcome screen.
        if (mApp.getPackageName().contains("welmevio.beewi") || mApp.getPackageName().contains("welmevio.tryme")) {

            if (App.mBleFeature) { // smartdevice supporte le BLE

                // The Bluetooth preference is set before the help screen opens, and only on
                // devices that report BLE support.
                mApp.setBleAllowedPreference(true); // ok pour BT

                Intent myIntent = new Intent(this, HelpBlActivity.class);
                // Type 82 is sent to HelpBlActivity, and 4846 is the request code its result comes
                // back with.
                myIntent.putExtra("fr.welmevio.solemwf.type", 82);
                startActivityForResult(myIntent, 4846);
                overridePendingTransition(R.anim.slide_in, R.anim.slide_out);

            } else {
                AlertDialog.Builder adb = new AlertDialog.Builder(this);
                adb.setMessage(R.string.pascompatible);
                adb.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

                AlertDialog alert = adb.show();
                // The dialog is made non-cancelable after show, so only the OK button, which does
                // nothing more, closes it.
                alert.setCancelable(false);
                Button pbutton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                pbutton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
            }

        } else {

            // Set before WelcomeActivity starts so that screen can see the launch came from this
            // click; the bundle also turns off its help message.
            App.mbFromHandleClick = true;

            Intent myIntent = new Intent(this, WelcomeActivity.class);

            Bundle hBundle = new Bundle(1);
            hBundle.putBoolean("fr.welmevio.solemwf.showmsginhelp", false);
            myIntent.putExtras(hBundle);
            startActivity(myIntent);
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);

        }

    }

    public void onClickAddCustomer() {
        Intent myIntent = new Intent(this, PersonalActivity.class);
        // The same value, 4, is sent as the requestType extra and used as the request code for the
        // result.
        myIntent.putExtra("requestType", 4);
        startActivityForResult(myIntent, 4);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);

    }

    @Override
    protected void onUpdateModuleProgramming(String programSN, boolean result) { // mise à jour du statut de la prog de la module dans la liste des produits

        super.onUpdateModuleProgramming(programSN, result);

        // The product grid is refreshed and the push flag cleared only while resumed; otherwise
        // the flag keeps its value.
        if (isResumed) {
            ((ProductFragment) mPagerAdapter.getItem(0)).mHomeGridAdapter.notifyDataSetChanged();
            mApp.pushHasBeenReceived = false;
        }

    }

    /**
     * Delivered on the main thread, so the pager can be rebuilt here directly from any posting
     * thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserEvent(UserEvent userEvent) {

        user = new JSONObject();
        try {
            sharedprefs = this.getSharedPreferences(mApp.getKey(), Context.MODE_PRIVATE);
            user = new JSONObject(sharedprefs.getString("user", ""));
        } catch (JSONException ignore) {
        }

        initFromUser(); //on recrée le pager

    }

    /**
     * Pages are cached in fragments so the activity's casts reach the live fragment; the page
     * count comes from the package name.
     */
    public static class PagerAdapter extends FragmentStatePagerAdapter {

        private FragmentActivity mActivity;
        private int mSize;
        private String mUserType;
        private JSONObject mUser;
        private Fragment[] fragments;

        public PagerAdapter(FragmentActivity activity, FragmentManager fm, JSONObject user, String userType) {
            super(fm);
            mActivity = activity;
            mUser = user;
            mUserType = userType;

            // Package names containing "welmevio.solemwf" or "krain.krain" get two pages (list and
            // account); all others get only page 0.
            if (mApp.getPackageName().contains("welmevio.solemwf") || mApp.getPackageName().contains("krain.krain")) {
                mSize = 2;
            } else {
                mSize = 1;
            }
            fragments = new Fragment[mSize];
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE makes the pager drop and recreate every page whenever the
            // data set changes.
            return POSITION_NONE;
        }

        @Override
        public Fragment getItem(int position) {

            // Creates a page only when none is cached; for client users page 1 is LoginFragment
            // with an empty user and AccountFragment otherwise.
            if (fragments[position] == null) {
                if (mUserType.equals("professionnel")) {

                    switch (position) {
                        case 0:
                            fragments[position] = new CustomersFragment();
                            break;
                        case 1:
                            fragments[position] = new AccountFragment();
                            break;
                        default:
                            fragments[position] = new Fragment();
                    }
                } else {

                    switch (position) {
                        case 0:
                            fragments[position] = new ProductFragment();
                            break;
                        case 1:
                            if (mUser.length() == 0) { // pas d'utilisateur connecté
                                fragments[position] = new LoginFragment();
                            } else {
                                fragments[position] = new AccountFragment();
                            }
                            break;
                        default:
                            fragments[position] = new Fragment();
                    }
                }
            }
            return fragments[position];
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The base class may return a fragment restored from saved state rather than one from
            // getItem, so the cache is overwritten with it.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragments[position] = fragment;
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Cleared so a later getItem builds a fresh fragment instead of returning one whose
            // view is destroyed.
            fragments[position] = null;
            super.destroyItem(container, position, object);
        }

        @Override
        public int getCount() {
            return mSize;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Positions outside 0 and 1 keep the empty string.
            String pageTitle = "";
            if (mUserType.equals("professionnel")) {
                switch (position) {
                    case 0:
                        pageTitle = mActivity.getResources().getString(R.string.listeclients);
                        break;
                    case 1:
                        pageTitle = mActivity.getResources().getString(R.string.myAccount);
                        break;
                }
            } else {
                switch (position) {
                    case 0:
                        pageTitle = mActivity.getResources().getString(R.string.listemodules);
                        break;
                    case 1:
                        pageTitle = mActivity.getResources().getString(R.string.myAccount);
                        break;
                }
            }
            return pageTitle;
        }

        /**
         * Returns null for positions outside 0 and 1; for professional users page 0 shows the
         * account icon rather than the product icon.
         */
        public Drawable getPageIcon(int position) {
            Drawable pageIcon = null;
            if (!mUserType.equals("professionnel")) {
                switch (position) {
                    case 0:
                        pageIcon = ContextCompat.getDrawable(mActivity, R.drawable.product);
                        break;
                    case 1:
                        pageIcon = ContextCompat.getDrawable(mActivity, R.drawable.gearing);
                        break;
                }
            } else {
                switch (position) {
                    case 0:
                        pageIcon = ContextCompat.getDrawable(mActivity, R.drawable.account);
                        break;

                    case 1:
                        pageIcon = ContextCompat.getDrawable(mActivity, R.drawable.gearing);
                        break;

                }
            }
            return pageIcon;
        }

    }

}
