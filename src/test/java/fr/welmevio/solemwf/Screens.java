/*
 * Helpers that drive the app's screens under Robolectric the way a job test needs them. A test
 * either builds an activity straight from an intent (open) or follows what the app itself started
 * (openNext), then finds views in the shown tree (withText, find), taps them and runs the main
 * looper (idle, waitFor). The BLE helpers chain these steps: saveBle stores a product built from a
 * BleModule's fields, and openBle starts the launcher, taps the first home tile and opens the
 * screen it starts. waitFor is the only helper that also lets real time pass, for work the app
 * does off the main thread.
 */
package fr.welmevio.solemwf;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowNetworkInfo;
import java.net.InetAddress;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiInfo;
import android.net.NetworkInfo;
import android.net.ConnectivityManager;
import android.content.Context;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import fr.welmevio.solemwf.custom_views.CustomGridView;
import fr.welmevio.stubs.StartProgram;
import fr.welmevio.stubs.ble.BleModule;
import fr.welmevio.wfblbases.ApplicationStringSingleton;
import fr.welmevio.wfblshared.Product;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.Supplier;

/** What the job tests do with the screens: start them as the app does, find, tap, wait. */
public final class Screens {

    /**
     * Static helpers only; never instantiated.
     */
    private Screens() {
    }

    /**
     * The cast assumes the manifest's application class is App; every helper that reads the
     * product or the app's services goes through it.
     */
    public static App app() {
        return (App) RuntimeEnvironment.getApplication();
    }

    /** Runs what the main thread has due now. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the background threads answer, running the main thread meanwhile, until done holds. */
    public static void waitFor(java.util.function.BooleanSupplier done) {
        // The 20 s limit is wall-clock time, so a condition that never holds fails the test
        // instead of hanging it.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Each round moves the paused main looper 50 ms of virtual time, so posted delays come
            // due, then sleeps 20 ms of real time so background threads can post their answers.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Creates, starts and resumes the activity the intent names, as the system does. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent) {
        try {
            // The activity class is loaded from the intent's component by name, so an intent
            // without an explicit component fails here.
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            // setup() runs create, start, post-create, resume and visible, as the system does for
            // a newly launched activity.
            T activity = Robolectric.buildActivity(type, intent).setup().get();
            // Runs whatever the activity posted to the main thread while it started.
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The next activity the app started, opened; fails when there is none. */
    public static <T extends Activity> T openNext(Class<T> expected) {
        // getNextStartedActivity consumes the intent, so each started activity can be opened once;
        // a null means nothing was started since the last call.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null || !expected.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + expected.getName() + ", started: " + intent);
        }
        return open(intent);
    }

    /** The first shown view whose text is the given one. */
    public static View withText(View root, String text) {
        // A hidden view hides its whole subtree, so the search skips it without looking at the
        // children.
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        // contentEquals compares the TextView's CharSequence by content, so styled text with the
        // same characters still matches.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        // Depth-first in child order, so the first match in layout order wins; null when nothing
        // shown carries the text.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps a list row the way a finger does: the click goes to the list's item listener. */
    public static void tapRow(AdapterView<?> list, int position) {
        // The row view is freshly built from the adapter rather than taken from the screen, so
        // this works even when the row is not laid out; the item id comes from the adapter too.
        list.performItemClick(list.getAdapter().getView(position, null, list), position,
                list.getAdapter().getItemId(position));
        idle();
    }

    /**
     * The dialog most recently created by the app, whether or not it is still showing.
     */
    public static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** saveBle then openBle: the BLE module's product, as installed, opened from the home list (the BLE job tests). */
    public static <T extends Activity> T openBle(Supplier<Product> kind, BleModule m, Class<T> screen) {
        saveBle(kind, m);
        return openBle(m, screen);
    }

    /** The BLE module's product saved as BleInstallActivity saves it (the BLE job tests). */
    public static Product saveBle(Supplier<Product> kind, BleModule m) {
        ApplicationStringSingleton.setContextApp(app());    // as MainActivity did before any install
        ApplicationStringSingleton.setPackageNameApp(app().getPackageName());
        Product p = kind.get();
        // The colons are dropped, so a MAC like C8:B9:61:01:02:A3 becomes C8B9610102A3 and
        // substring(6) keeps its last six hex digits, 0102A3.
        String mac = m.mac.replace(":", "");
        // Type and outputs as two hex digits each, then the MAC tail, then the client code as four
        // hex digits: type 34, 3 outputs, the MAC above and client code 3 give 22030102A30003.
        p.mMD.setSN(String.format("%02X%02X%s%04X", m.type, m.outputs, mac.substring(6), m.clientCode));
        p.mMD.setNbOut(m.outputs);
        p.mMD.setAddress(mac);
        // Software {3, 2, 0} gives 3.2 when m.ng() is false and 3.2.0 when it is true.
        p.mMD.setVSoft(m.software[0] + "." + m.software[1] + (m.ng() ? "." + m.software[2] : ""));
        p.mGD.setName(m.name);
        p.mGD.setBluetoothKey(m.key);
        // Only products that have an mMiD part carry the misting mode.
        if (p.mMiD != null) {
            p.mMiD.setMisting(m.misting);
        }
        // Saved before openBle starts the launcher, so the home list already holds it.
        DataManager.saveProduct(p);
        return p;
    }

    /** The saved product opened as on the phone: the home scan finds the module, a tap starts its screen. */
    public static <T extends Activity> T openBle(BleModule m, Class<T> screen) {
        App.mBleFeature = true;     // the phone's Bluetooth LE, which App.onCreate read before attach()
        Activity home = StartProgram.startFromLauncher();
        m.pump();
        // The home screen's product grid; the tap on its first child assumes the saved product is
        // listed first.
        AdapterView<?> grid = find(home.getWindow().getDecorView(), CustomGridView.class);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        idle();
        // Fails unless the tap started exactly the screen class asked for.
        T opened = openNext(screen);
        m.pump();
        return opened;
    }

    /** The first view of the type in the tree. */
    public static <V extends View> V find(View view, Class<V> type) {
        // The view itself is checked before its children, so a match at the root returns the root.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        // The loop condition also checks the type, so a leaf view ends the recursion without a
        // cast; null when no view of the type is found.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            V found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The phone on a Wi-Fi network at the given address, as the discoveries read it. */
    public static void phoneOnWifi(String address) throws java.io.IOException {
        WifiManager wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        // The address is set on the WifiInfo the WifiManager shadow hands back as its connection
        // info.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(address));
        shadowOf(wifi).setConnectionInfo(info);
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The Wi-Fi network is also reported as connected, so code that checks connectivity before
        // reading the Wi-Fi address sees a usable network.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }
}
