/*
 * Drives the base's HTTP screens against a WifiModuleStandIn serving one hub with three
 * sub-modules. The steps are renaming the hub, removing modules, associating one the hub detects,
 * and asking for internet access without an account. Every action goes through the real screen.
 * Each check then reads mHub, the state the server holds, so what the app actually sent is what
 * gets tested, and names() renders the hub's module list in its order.
 */
package fr.welmevio.solemwf.http;

import static fr.welmevio.solemwf.http.HttpScreens.alert;
import static fr.welmevio.solemwf.http.HttpScreens.back;
import static fr.welmevio.solemwf.http.HttpScreens.into;
import static fr.welmevio.solemwf.http.HttpScreens.press;
import static fr.welmevio.solemwf.http.HttpScreens.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.Screens;
import fr.welmevio.solemwf.activities.BorneDetectHTTPActivity;
import fr.welmevio.solemwf.activities.BorneHTTPActivity;
import fr.welmevio.stubs.WifiModuleStandIn;
import fr.welmevio.stubs.WifiModuleState;
import fr.welmevio.wfblshared.blwfproducts.WFMB_EU;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** The base's screens over HTTP against the module stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BaseHttpTest {
    /**
     * A loopback address of its own, different from the one the install tests use, for the server
     * on port 80.
     */
    private static final String IP = "127.0.81.4";

    private WifiModuleStandIn mStandIn;
    private WifiModuleState mHub;

    @Before
    public void setUp() throws Exception {
        mStandIn = new WifiModuleStandIn(IP, 80).start();
        // A hub with no outputs of its own; its modules are the entries in subs.
        mHub = mStandIn.add(new WifiModuleState(1, 0, "01000000200003", "mid-hub", "BASE"));
        mHub.vsoft = "4.2.6";
        mHub.subs.add(new WifiModuleState(0xF2, 6, "F2060012340003", null, "BED"));
        mHub.subs.add(new WifiModuleState(0xF2, 6, "F2060012350003", null, "LAWN"));
        mHub.subs.add(new WifiModuleState(0xF2, 4, "F2040012360003", null, "HEDGE"));
    }

    @After
    public void tearDown() throws Exception {
        mStandIn.stop();
    }

    @Test
    public void theBaseIsRenamedAndManagesItsModules() {
        // The hub is saved first because open reloads the product by type and serial.
        ActivityController<BorneHTTPActivity> controller = HttpScreens.open(HttpScreens.saved(new WFMB_EU(), mHub), IP, BorneHTTPActivity.class);
        BorneHTTPActivity screen = controller.get();
        ListView modules = screen.findViewById(R.id.section1);
        // The list fills only after the hub has been read, so the count is awaited before any tap.
        Screens.waitFor(() -> modules.getAdapter().getCount() == 3);

        // Tapping the heading opens the rename dialog.
        screen.findViewById(R.id.enteteTextView).performClick();
        ((EditText) alert().findViewById(R.id.nameEditText)).setText("SHED");
        press(alert(), 0);
        // Waiting on the hub's own state proves the name reached the module before the heading is
        // checked.
        Screens.waitFor(() -> mHub.name.equals("SHED"));
        assertEquals("SHED", ((TextView) screen.findViewById(R.id.enteteTextView)).getText().toString());

        // two modules removed
        Screens.tapRow(modules, row(modules, "BED"));
        // Both rows are tapped before pressing remove, so one removal takes out both selections.
        Screens.tapRow(modules, row(modules, "LAWN"));
        screen.findViewById(R.id.removeButton).performClick();
        Screens.waitFor(() -> modules.getAdapter().getCount() == 1);
        assertEquals("[HEDGE]", names());

        // one found again by the base's detection and associated
        mHub.detected = new WifiModuleState(0xF2, 6, "F2060012350003", null, "LAWN");
        screen.findViewById(R.id.addButton).performClick();
        BorneDetectHTTPActivity detect = into(controller, BorneDetectHTTPActivity.class);
        ListView found = detect.findViewById(R.id.section1);
        Screens.waitFor(() -> found.getAdapter().getCount() == 1);
        Screens.tapRow(found, 0);
        detect.findViewById(R.id.sendButton).performClick();
        Screens.waitFor(detect::isFinishing);
        // The detection screen was started for a result; back hands that result to the base
        // screen, and resuming the controller then lets its list reach two.
        back(detect, screen);
        controller.resume();
        Screens.waitFor(() -> modules.getAdapter().getCount() == 2);
        // The returning module comes after HEDGE in the hub's own list.
        assertEquals("[HEDGE, LAWN]", names());

        // removing another leaves the one associated since
        Screens.tapRow(modules, row(modules, "HEDGE"));
        screen.findViewById(R.id.removeButton).performClick();
        Screens.waitFor(() -> modules.getAdapter().getCount() == 1);
        assertEquals("[LAWN]", names());

        // internet access asked for without an account: the alert, and the screen still usable
        Screens.find(screen.findViewById(R.id.section2), Switch.class).setChecked(true);
        Screens.waitFor(() -> alert() != null);
        assertTrue(screen.findViewById(R.id.addButton).isEnabled());
    }

    /**
     * Names of the hub's modules in their order on the hub, as List.toString renders them, for
     * example [HEDGE, LAWN].
     */
    private String names() {
        List<String> names = new ArrayList<>();
        for (WifiModuleState s : mHub.subs) names.add(s.name);
        return names.toString();
    }
}
