/*
 * Shared setup for the TCP screen tests. It starts a TcpModuleStandIn, points the app's ARP lookup
 * at a temporary file listing it, saves a product and launches the app so discovery marks it
 * online. Subclasses move between activities with next and back, which follow the system's pause
 * and resume order. They synchronise with served and busy, which poll until the module has
 * answered and no progress dialog shows. The standIn field and the ARP file property are shared
 * state that stopStandIn resets after each test.
 */
package fr.welmevio.solemwf.tcp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import fr.welmevio.solemwf.DataManager;
import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.Screens;
import fr.welmevio.solemwf.custom_views.CustomGridView;
import fr.welmevio.stubs.StartProgram;
import fr.welmevio.stubs.TcpModuleStandIn;
import fr.welmevio.stubs.WifiModuleState;
import fr.welmevio.wfblshared.Product;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileWriter;

/**
 * What the TCP job tests share: modules behind stand-ins on 127.0.82.x (the phone at .100 on
 * their Wi-Fi, the ARP table listing them), a saved product opened from the home list the way a
 * finger does, and the screens it leads to, paused and resumed as the system does.
 */
public abstract class TcpJob {
    static final String MODULE_IP = "127.0.82.2";

    private File mArp;
    /**
     * Package-visible so subclasses can clear and read its served log.
     */
    TcpModuleStandIn standIn;

    @After
    public void stopStandIn() throws Exception {
        if (standIn != null) standIn.stop();
        // Points the property away from the temporary file deleted next, so later tests never read
        // a missing file.
        System.setProperty("fr.welmevio.arp.file", "/dev/null");   // as surefire sets it
        if (mArp != null) mArp.delete();
    }

    /** A module answering on that address, port 8255, and listed in the ARP table. */
    WifiModuleState standIn(String address, WifiModuleState module) throws Exception {
        standIn = new TcpModuleStandIn(address, module).start();
        mArp = File.createTempFile("arp", ".txt");
        FileWriter w = new FileWriter(mArp);
        // Written in the Linux /proc/net/arp layout: a header, then address, HW type, flags,
        // lowercased MAC, mask and device.
        w.write("IP address       HW type     Flags       HW address            Mask     Device\n"
                + address + "      0x1         0x2         " + module.mac.toLowerCase() + "     *        wlan0\n");
        w.close();
        // The app takes its ARP table path from this property.
        System.setProperty("fr.welmevio.arp.file", mArp.getPath());
        return module;
    }

    /** A stored product as the app keeps it for a module of that serial, software and name. */
    static <P extends Product> P product(P p, int type, int out, String sn, String vsoft, String name) {
        // Only type, outputs, serial, software and name are filled in; everything else stays as
        // the product's constructor left it.
        p.mMD.setType(type);
        p.mMD.setNbOut(out);
        p.mMD.setSN(sn);
        p.mMD.setVSoft(vsoft);
        p.mGD.setName(name);
        return p;
    }

    /** Saves the product, starts the program, waits for the discovery to find it, taps it and opens its screen. */
    <T extends Activity> ActivityController<T> openFromList(Product p, Class<T> screen) throws Exception {
        // the phone on the modules' Wi-Fi at 127.0.82.100: the discovery scans 127.0.82.1 to .253
        Screens.phoneOnWifi("127.0.82.100");
        // Saved before the launch so the home list loads it.
        DataManager.saveProduct(p);
        Activity home = StartProgram.startFromLauncher();
        // Discovery has reached the module once the first listed product is marked online.
        Screens.waitFor(() -> !Screens.app().mProductArray.isEmpty() && Screens.app().mProductArray.get(0).mCD.isOnline());
        CustomGridView grid = Screens.find(home.getWindow().getDecorView(), CustomGridView.class);
        // Taps position 0, so the product saved here must be the first in the grid.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Screens.idle();
        // Passing null makes next take the intent the application context started.
        return next(null, screen);
    }

    /** The screen the app started last, opened over the given one (paused), as the system does. */
    static <T extends Activity> ActivityController<T> next(ActivityController<?> over, Class<T> screen) {
        // getNextStartedActivity removes the intent it returns, so each started screen can be
        // taken only once.
        Intent intent = over != null ? shadowOf(over.get()).getNextStartedActivity()
                : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Fails when nothing was started or a different activity was, naming the expected class
        // and the actual intent.
        if (intent == null || !screen.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + screen.getName() + ", started: " + intent);
        }
        // The screen underneath pauses before the new one is set up, in the order the system uses.
        if (over != null) over.pause();
        ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
        Screens.idle();
        return c;
    }

    /** Leaves the screen for the one under it. */
    static void back(ActivityController<?> screen, ActivityController<?> under) {
        // Finishing comes first, then the full teardown to destroy, and only then is the screen
        // underneath resumed.
        screen.get().finish();
        screen.pause().stop().destroy();
        under.resume();
        Screens.idle();
    }

    /** Waits until the module has answered that command (that many times) and the app has taken the answer (no progress shown). */
    void served(String command, int times) {
        // Counts every answer of that command in the log, so earlier ones count too unless the log
        // was cleared.
        Screens.waitFor(() -> standIn.served.stream().filter(command::equals).count() >= times && !busy());
    }

    void served(String command) {
        served(command, 1);
    }

    /**
     * Tells the progress dialog from other dialogs by its messageTextView.
     */
    static boolean busy() {
        Dialog d = Screens.latestDialog();
        return d != null && d.isShowing() && d.findViewById(R.id.messageTextView) != null;
    }

    /** The text of the message popup shown, or null. */
    static String message() {
        Dialog d = Screens.latestDialog();
        // Message popups are recognised by messageView instead, so a progress dialog gives null
        // here.
        android.widget.TextView tv = d != null && d.isShowing() ? (android.widget.TextView) d.findViewById(R.id.messageView) : null;
        return tv == null ? null : tv.getText().toString();
    }

    /** The texts the latest dialog shows. */
    static String dialogText() {
        // Expects a dialog to exist; with none, the chained calls fail.
        return StartProgram.visibleTexts(Screens.latestDialog().getWindow().getDecorView()).toString();
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        Screens.idle();
    }

    static String text(Activity a) {
        return StartProgram.visibleTexts(a.getWindow().getDecorView()).toString();
    }

}
