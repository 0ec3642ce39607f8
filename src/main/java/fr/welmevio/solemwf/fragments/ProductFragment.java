/*
 * Reloads the stored products on resume and runs one round of reachability checks at a time.
 * verifieProduitsInternet sorts the products, clears the lists of what was found, and starts up to
 * four checks: mDNS, the TCP scan, the Bluetooth scan and a chain of cloud relay queries. Each
 * check answers on its own Handler, and every answer sets flags in the products' mCD and goes
 * through rafraichit, which copies a hub's links to the modules behind it and redraws the grid.
 * stoppeAllScans ends the round on pause, on a click and before a new round, so a late answer
 * finds no queued product or scanner to act on.
 */
package fr.welmevio.solemwf.fragments;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;

import fr.welmevio.blelink.bl.MaitreAction_ScanGeneral;
import fr.welmevio.solemwf.App;
import fr.welmevio.solemwf.DataManager;
import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.activities.BorneHTTPActivity;
import fr.welmevio.solemwf.activities.BorneTcpActivity;
import fr.welmevio.solemwf.activities.HelpBlActivity;
import fr.welmevio.solemwf.activities.LightBleActivity;
import fr.welmevio.solemwf.activities.LightHTTPActivity;
import fr.welmevio.solemwf.activities.LightTcpActivity;
import fr.welmevio.solemwf.activities.MainActivity;
import fr.welmevio.solemwf.activities.MistingNrActivity;
import fr.welmevio.solemwf.activities.ModuleBleActivity;
import fr.welmevio.solemwf.activities.ModuleHttpActivity;
import fr.welmevio.solemwf.activities.ModuleTcpActivity;
import fr.welmevio.solemwf.adapters.HomeGridAdapter;
import fr.welmevio.solemwf.com.WebConstants;
import fr.welmevio.wfblbases.UnWFForAdd;
import fr.welmevio.wfblshared.Product;

import java.util.ArrayList;

/**
 * Home page 0: the stored products (App.mProductArray) in a grid grouped by reachability. While
 * the page is shown, the LAN (mDNS, and the TCP scan for modules older than software 4), Bluetooth
 * and the cloud relay are checked, and each answer updates the products' mCD flags and the grid.
 * A tap opens the product's screen; the screens read the product from App, not from extras.
 */
public class ProductFragment extends Fragment {

    /**
     * Item ids of the long-click menu; only onContextItemSelected reads them back.
     */
    static final int CONTEXT_MENU_REMOVE_ITEM = 101;
    static final int CONTEXT_MENU_CANCEL = 102;

    /**
     * Ten seconds, passed to MaitreAction_ScanGeneral as the duration of each Bluetooth scan.
     */
    private static final int DUREE_SCAN_BLE = 10 * 1000;

    /**
     * Shown instead of the list, and the list hidden, when showHolderView(true) is called.
     */
    public View holder;
    public MainActivity mActivity;
    public HomeGridAdapter mHomeGridAdapter;

    private App mApp;
    private ExpandableListView mListView;
    /**
     * Set by handleGridLongClick just before the menu opens and read by both menu callbacks, so it
     * is never null there.
     */
    private Product mProductSelected;

    // What the current round found: serial numbers on the LAN, addresses over Bluetooth (upper
    // case). At the end of a scan, the products not found lose that link.
    private ArrayList<String> mFoundOnLan = new ArrayList<>();
    private ArrayList<String> mFoundByBle = new ArrayList<>();
    /**
     * Non-null only while a Bluetooth scan runs; finScanBle and stoppeAllScans clear it.
     */
    private MaitreAction_ScanGeneral mBleScanner;

    // Products checked through the cloud relay one at a time, since they share mApp.mHTTPLink.
    private ArrayList<Product> mWebQueue = new ArrayList<>();
    /**
     * The product whose relay answer is awaited. mWebHandler ignores answers while it is null or
     * names another serial number, which is how an answer arriving after stoppeAllScans gets
     * dropped.
     */
    private Product mWebProduct;

    public ProductFragment() {
        // required empty constructor
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.product_fragment, container, false);
        // The ExpandableListView and the holder view are swapped by showHolderView.
        mListView = (ExpandableListView) view.findViewById(R.id.productsListView);
        holder = view.findViewById(R.id.holder);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mActivity = (MainActivity) getActivity();
        // mApp stays null until here, which is why stoppeAllScans returns early when called before
        // this point.
        mApp = MainActivity.mApp;

        // The adapter keeps this list; chargeProduits refills it in place.
        mHomeGridAdapter = new HomeGridAdapter(this, mApp.mProductArray);
        mListView.setAdapter(mHomeGridAdapter);

        // Bluetooth scans and the Wi-Fi name need the location permission; MainActivity handles
        // the answer (123) and remembers a refusal.
        if (!App.noLocationPermission && ContextCompat.checkSelfPermission(mActivity,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Request code 123 is the one MainActivity answers.
            ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 123);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // chargeProduits replaces the list's contents in place, so the adapter must be told to
        // redraw.
        chargeProduits();
        mHomeGridAdapter.notifyDataSetChanged();
        // MainActivity starts and stops the scans when the page changes; here only for page 0.
        if (MainActivity.mViewPager.getCurrentItem() == 0) {
            // The running round is stopped first. Otherwise its handlers would write into the
            // lists and queue that verifieProduitsInternet is about to clear.
            stoppeAllScans();
            verifieProduitsInternet();
        }
    }

    @Override
    public void onPause() {
        // Stopped before super so no scan outlives the visible page.
        stoppeAllScans();
        super.onPause();
    }

    public void showHolderView(boolean show) {
        holder.setVisibility(show ? View.VISIBLE : View.GONE);
        mListView.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    /**
     * Reloads the stored products; a product already listed keeps its reachability.
     */
    private void chargeProduits() {
        ArrayList<Product> products = DataManager.getAllProductsInOrder();
        for (Product p : products) {
            for (Product old : mApp.mProductArray) {
                if (old.mMD.getSN().equals(p.mMD.getSN())) {
                    old.mCD.copyFieldsTo(p.mCD);
                    break;
                }
            }
        }
        mApp.mProductArray.clear();
        mApp.mProductArray.addAll(products);
    }

    /**
     * Starts a round of checks: mDNS (and the TCP scan if a module is older than software 4) for
     * the Wi-Fi products, a Bluetooth scan for the BLE products, and, for a logged-in user, the
     * cloud relay for the modules it serves.
     */
    public void verifieProduitsInternet() {
        // The adapter is null until onActivityCreated, and this public method can be called before
        // that.
        if (mHomeGridAdapter == null) {
            return;
        }
        // The network the products are found on; BaseActivity.checkSsidSame compares with it.
        try {
            // Reading the present SSID can throw; an empty stored SSID is then kept instead.
            mApp.setStoredSsid(mApp.getPresentSsid());
        } catch (Exception e) {
            mApp.setStoredSsid("");
        }

        // One pass decides which checks run. Bluetooth products need the Bluetooth scan, and all
        // others need mDNS. A Wi-Fi product whose software major version is below 4 also needs the
        // TCP scan, for example a module at 3.x. A hub-attached module counts with its hub's
        // version.
        boolean wifiProducts = false;
        boolean tcpProducts = false;
        boolean bleProducts = false;
        mWebQueue.clear();
        for (Product p : mApp.mProductArray) {
            int type = p.mMD.getType();
            if (Product.isBluetooth(type)) {
                bleProducts = true;
            } else {
                wifiProducts = true;
                if (majorVSoft(p) < 4) {
                    tcpProducts = true;
                }
                // 242/250 are reached through their hub and follow it (rafraichit).
                if (type != 242 && type != 250 && p.isIJCCompatible()) {
                    mWebQueue.add(p);
                }
            }
        }

        // Cleared even when discovery is not started. In that case no end message arrives, so the
        // byNet flags keep their old values.
        mFoundOnLan.clear();
        if (wifiProducts && mApp.getWifiAllowedPreference() && mApp.mHTTPLink != null) {
            mApp.mHTTPLink.decouvreLAN(mLanHandler);
            if (tcpProducts && mApp.mXMLLink != null) {
                // The TCP scan only runs alongside mDNS, under the same Wi-Fi preference.
                mApp.mXMLLink.decouvreLAN(mTcpHandler, false);
            }
        }

        mFoundByBle.clear();
        if (bleProducts && App.mBleFeature && mApp.getBleAllowedPreference()) {
            // A new scanner is made for each round; stoppeAllScans drops the old one.
            mBleScanner = new MaitreAction_ScanGeneral(mActivity, mBleHandler, 0, DUREE_SCAN_BLE,
                    App.getClientID(mApp.getPackageName()));
            if (!mBleScanner.startBLEScanDevices()) {
                // If the scan cannot start, finScanBle runs at once with an empty found list, so
                // every Bluetooth product loses its device.
                finScanBle();
            }
        }

        // The token is read from the preferences named by mApp.getKey(); an empty token means no
        // user is logged in.
        String token = mActivity.getSharedPreferences(mApp.getKey(), Context.MODE_PRIVATE).getString("token", "");
        if (token.isEmpty() || !mApp.getInternetAllowedPreference()) {
            // Without a login or internet permission, the queued modules are marked as not
            // reachable through the relay, and the queue is emptied so the chain below ends at
            // once.
            for (Product p : mWebQueue) {
                p.mCD.setByWebSrv(false);
            }
            mWebQueue.clear();
            rafraichit();
        }
        // Starts the relay chain; with an empty queue it only sets mWebProduct to null.
        verifieSuivantWeb();
    }

    public void stoppeAllScans() {
        // Guards calls made before onActivityCreated, such as an early onPause.
        if (mApp == null) {
            return;
        }
        // Emptying the queue and dropping mWebProduct ends the relay chain: a pending answer no
        // longer matches, and nothing is queued after it.
        mWebQueue.clear();
        mWebProduct = null;
        if (mApp.mHTTPLink != null) {
            mApp.mHTTPLink.stoppeDecouverteLAN();
        }
        if (mApp.mXMLLink != null) {
            mApp.mXMLLink.stoppeDecouverteLAN();
        }
        if (mBleScanner != null) {
            mBleScanner.stopBLEScanDevices();
            mBleScanner = null;
        }
    }

    /**
     * Modules of type 242 or 250 report the major version of their parent hub, since they are
     * reached through it.
     */
    private int majorVSoft(Product p) {
        int type = p.mMD.getType();
        return (type == 242 || type == 250) ? p.mGD.getParentMajorVSoft() : p.mMD.getMajorVSoft();
    }

    /**
     * The modules behind a hub (242/250) take its address and links, then the grid is redrawn.
     */
    private void rafraichit() {
        // For each module of type 242 or 250, the parent is looked up by serial number, and its
        // address, byNet and byWebSrv flags are copied. Online is only ever set here, never
        // cleared. A module whose parent is not in the list keeps its own values.
        for (Product p : mApp.mProductArray) {
            if (p.mMD.getType() == 242 || p.mMD.getType() == 250) {
                for (Product parent : mApp.mProductArray) {
                    if (parent.mMD.getSN().equals(p.mGD.getParentSN())) {
                        p.mCD.setAddress(parent.mCD.getAddress());
                        p.mCD.setByNet(parent.mCD.isByNet());
                        p.mCD.setByWebSrv(parent.mCD.isByWebSrv());
                        if (parent.mCD.isOnline()) {
                            p.mCD.setOnline();
                        }
                        break;
                    }
                }
            }
        }
        // Handler answers can arrive after the fragment is detached; the grid is then not redrawn.
        if (isAdded()) {
            mHomeGridAdapter.notifyDataSetChanged();
        }
    }

    private void marqueTrouveLan(UnWFForAdd wf) {
        if (wf == null) {
            return;
        }
        // Stored in upper case so the end-of-scan check compares one case only. Every product with
        // a matching serial number is updated, ignoring case.
        mFoundOnLan.add(wf.mMSN.toUpperCase());
        for (Product p : mApp.mProductArray) {
            if (p.mMD.getSN().equalsIgnoreCase(wf.mMSN)) {
                p.mCD.setAddress(wf.mAdIP);
                p.mCD.setByNet(true);
                p.mCD.setOnline();
            }
        }
        rafraichit();
    }

    // mDNS: 9 = one module answered, 10 = the scan is over
    private Handler mLanHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Each module found marks its product at once. The end message then removes byNet from
            // every Wi-Fi product that was not found in this round. Hub-attached modules lose it
            // too, but rafraichit puts back their parent's flag.
            if (msg.what == 9) {
                marqueTrouveLan((UnWFForAdd) msg.obj);
            } else if (msg.what == 10) {
                for (Product p : mApp.mProductArray) {
                    if (!Product.isBluetooth(p.mMD.getType()) && !mFoundOnLan.contains(p.mMD.getSN().toUpperCase())) {
                        p.mCD.setByNet(false);
                    }
                }
                rafraichit();
            }
        }
    };

    // TCP scan of the subnet, read as HelpWFActivity reads it
    private Handler mTcpHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Discovery is stopped on every message except one whose obj is Boolean false.
            if (!(msg.obj instanceof Boolean && !(Boolean) msg.obj) && mApp.mXMLLink != null) {
                mApp.mXMLLink.stoppeDecouverteLAN();
            }
            Bundle resultBundle = msg.getData();
            // Found modules are only taken when the result is neither an error nor an
            // installation. The link's list is copied before the loop, so changes to it during the
            // loop cannot break the iteration.
            if (!resultBundle.getBoolean("iserror") && !resultBundle.getBoolean("isinstall") && mApp.mXMLLink != null) {
                for (UnWFForAdd wf : new ArrayList<>(mApp.mXMLLink.getListeWFToAdd())) {
                    marqueTrouveLan(wf);
                }
            }
        }
    };

    // Bluetooth scan: 1 = a device seen for the first time, 53 = the scan is over
    private Handler mBleHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                // The address is stored in upper case for finScanBle, and the device is given to
                // every Bluetooth product with that address, ignoring case.
                String address = msg.getData().getString("fr.welmevio.wfblbases.cteswfbl.madresse");
                BluetoothDevice device = msg.getData().getParcelable("fr.welmevio.wfblbases.cteswfbl.bledevice");
                mFoundByBle.add(address.toUpperCase());
                for (Product p : mApp.mProductArray) {
                    if (Product.isBluetooth(p.mMD.getType()) && p.mMD.getAddress().equalsIgnoreCase(address)) {
                        p.mCD.setBluetoothDevice(device);
                    }
                }
                rafraichit();
            } else if (msg.what == 53) {
                finScanBle();
            }
        }
    };

    /**
     * Runs when the scan ends or fails to start. Bluetooth products whose address was not seen in
     * this round lose their device.
     */
    private void finScanBle() {
        for (Product p : mApp.mProductArray) {
            if (Product.isBluetooth(p.mMD.getType()) && !mFoundByBle.contains(p.mMD.getAddress().toUpperCase())) {
                p.mCD.setBluetoothDevice(null);
            }
        }
        mBleScanner = null;
        rafraichit();
    }

    /**
     * Asks the next queued module for its information through the cloud relay; the answer tells
     * whether it is reachable that way.
     */
    private void verifieSuivantWeb() {
        // The queue is consumed from the front, one product at a time. The next request is only
        // sent from finVerificationWeb, after an answer or a failed send.
        mWebProduct = mWebQueue.isEmpty() ? null : mWebQueue.remove(0);
        if (mWebProduct != null) {
            mWebProduct.SetHTTPLink(mApp.mHTTPLink);
            // A request that cannot be sent counts as not reachable, and the chain moves on at
            // once.
            if (!mWebProduct.Identifie(mWebHandler, true, WebConstants.getBaseUrl(mActivity), mApp.GetPreferenceGID())) {
                finVerificationWeb(false);
            }
        }
    }

    private void finVerificationWeb(boolean joignable) {
        // False clears the relay flag but leaves online alone, since the LAN or Bluetooth may have
        // set it.
        mWebProduct.mCD.setByWebSrv(joignable);
        if (joignable) {
            mWebProduct.mCD.setOnline();
        }
        rafraichit();
        verifieSuivantWeb();
    }

    // Relay answer: 12 with action 2 (information); resultat 1 = the module answered
    private Handler mWebHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            // Only information answers (action 2) for the product being checked end its check; any
            // other message is ignored and the chain waits.
            if (msg.what == 12 && data.getInt("fr.welmevio.wfblbases.cteswfbl.urlaction") == 2 && mWebProduct != null
                    && mWebProduct.mMD.getSN().equals(data.getString("fr.welmevio.wfblbases.cteswfbl.msn"))) {
                finVerificationWeb(data.getInt("fr.welmevio.wfblbases.cteswfbl.resultat") == 1);
            }
        }
    };

    /**
     * Opens the product's screen after putting it in App: the original, a copy reloaded from its
     * file, and the pending changes if any.
     */
    public void handleGridClick(Product p) {
        // Stopped first because the next screen uses the same links and App state.
        stoppeAllScans();
        int type = p.mMD.getType();
        Intent intent;

        if (Product.isBluetooth(type)) {
            // Example: a product added from the account on another phone has an empty address, so
            // the Bluetooth search screen opens instead, with request code 4846.
            if (p.mMD.getAddress().isEmpty()) {
                // Known (from the account) but never paired with this phone: find it over
                // Bluetooth; BleInstallActivity checks the serial number (recovery).
                intent = new Intent(mActivity, HelpBlActivity.class);
                intent.putExtra("fr.welmevio.solemwf.type", type);
                intent.putExtra("fr.welmevio.solemwf.clientCode",
                        p.mMD.getClientCode().equals("0008") ? 8 : App.getClientID(mApp.getPackageName()));
                intent.putExtra("fr.welmevio.solemwf.recovery", p.mMD.getSN());
                intent.putExtra("fr.welmevio.solemwf.id", p.mMD.getIdIJC());
                mActivity.startActivityForResult(intent, 4846);
                mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                return;
            }
            // Type 66 opens the light screen; type 82 opens the misting screen only when mMiD
            // reports misting; every other Bluetooth type opens the generic module screen.
            if (type == 66) {
                intent = new Intent(mActivity, LightBleActivity.class);
            } else if (type == 82 && p.mMiD.isMisting()) {
                intent = new Intent(mActivity, MistingNrActivity.class);
            } else {
                intent = new Intent(mActivity, ModuleBleActivity.class);
            }
        } else {
            // HTTP from software 4 on; the cloud relay exists only in the HTTP classes.
            boolean http = p.mCD.isByWebSrv() || majorVSoft(p) >= 4;
            if (http) {
                p.SetHTTPLink(mApp.mHTTPLink);
            } else {
                p.SetXMLLink(mApp.mXMLLink);
            }
            // Type 67 opens a light screen, types 1 and 9 open a terminal screen, and all others
            // open the module screen, each in its HTTP or TCP form.
            if (type == 67) {
                intent = new Intent(mActivity, http ? LightHTTPActivity.class : LightTcpActivity.class);
            } else if (type == 1 || type == 9) {
                intent = new Intent(mActivity, http ? BorneHTTPActivity.class : BorneTcpActivity.class);
            } else {
                intent = new Intent(mActivity, http ? ModuleHttpActivity.class : ModuleTcpActivity.class);
            }
        }

        // The copy comes from the stored file but carries the live reachability. The original, the
        // copy and the pending state are put in App before startActivity, because the screens read
        // them from there.
        Product copy = DataManager.loadProduct(type, p.mMD.getSN());
        p.mCD.copyFieldsTo(copy.mCD);
        mApp.setOrgProduct(p);
        mApp.setCpyProduct(copy);
        mApp.setLastProduct(DataManager.loadCurrentProduct(p.mMD.getSN()));

        startActivity(intent);
        mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    // a long click offers to remove the product from the phone
    public void handleGridLongClick(Product p, AdapterView<?> parent) {
        // Registered for this one opening only, as in the other fragments.
        mProductSelected = p;
        registerForContextMenu(parent);
        mActivity.openContextMenu(parent);
        unregisterForContextMenu(parent);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The title is the selected product's name; Cancel only closes the menu.
        menu.setHeaderTitle(mProductSelected.mGD.getName());
        menu.add(Menu.NONE, CONTEXT_MENU_REMOVE_ITEM, Menu.NONE, R.string.enlever);
        menu.add(Menu.NONE, CONTEXT_MENU_CANCEL, Menu.NONE, R.string.annuler);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() == CONTEXT_MENU_REMOVE_ITEM) {
            // Removes the product file, its backups and its pending state, then the list entry, so
            // the next chargeProduits does not bring it back.
            DataManager.dropProduct(mProductSelected);
            DataManager.dropProductBackups(mProductSelected);
            DataManager.dropCurrent(mProductSelected.mMD.getSN());
            mApp.mProductArray.remove(mProductSelected);
            mHomeGridAdapter.notifyDataSetChanged();
            return true;
        } else if (item.getItemId() == CONTEXT_MENU_CANCEL) {
            return true;
        }
        return super.onContextItemSelected(item);
    }
}
