package fr.welmevio.solemwf.tcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.AdapterView;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.Screens;
import fr.welmevio.solemwf.activities.BorneDetectTcpActivity;
import fr.welmevio.solemwf.activities.BorneTcpActivity;
import fr.welmevio.stubs.WifiModuleState;
import fr.welmevio.wfblshared.blwfproducts.WFMB_EU;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** A base (BorneTcpActivity, BorneDetectTcpActivity) and its battery sub-modules, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BorneTcpTest extends TcpJob {
    static final String SN = "01008282820001";

    private WifiModuleState mHub;
    private ActivityController<BorneTcpActivity> mScreen;

    /** The base with "Hedge" associated, its screen showing it. */
    private void open() throws Exception {
        // The hub must be served before the screen opens, since open waits for the sub-module's
        // name to show.
        mHub = standIn(MODULE_IP, new WifiModuleState(1, 0, SN, null, "HUB"));
        mHub.vsoft = "3.2";
        mHub.subs.add(new WifiModuleState(0xF2, 4, "F2048282830001", null, "Hedge"));
        mScreen = openFromList(product(new WFMB_EU(), 1, 0, SN, "3.2", "HUB"), BorneTcpActivity.class);
        Screens.waitFor(() -> text(mScreen.get()).contains("Hedge"));
    }

    private void tapModule(ActivityController<?> screen, int position) {
        Screens.tapRow((AdapterView<?>) screen.get().findViewById(R.id.section1), position);
    }

    @Test
    public void aSelectedSubModuleIsRemoved() throws Exception {
        open();
        // Added after the screen read the hub, so it shows only once refresh reads the hub again.
        mHub.subs.add(new WifiModuleState(0xF2, 6, "F2068282840001", null, "Pots"));
        mScreen.get().onClickRefresh(null);
        Screens.waitFor(() -> text(mScreen.get()).contains("Pots"));

        // Row 0 is "Hedge", the sub-module added first.
        tapModule(mScreen, 0);
        click(mScreen.get(), R.id.removeButton);
        Screens.waitFor(() -> !text(mScreen.get()).contains("Hedge"));
        // Exactly the selected sub-module is gone from the hub; the other is kept.
        assertEquals(1, mHub.subs.size());
        assertEquals("Pots", mHub.subs.get(0).name);
        assertTrue(text(mScreen.get()).contains("Pots"));
    }

    @Test
    public void aDetectedModuleIsAssociated() throws Exception {
        open();
        // The hub reports this state when asked to detect.
        mHub.detected = new WifiModuleState(0xF2, 6, "F2068282840001", null, "Pots");
        click(mScreen.get(), R.id.addButton);
        ActivityController<BorneDetectTcpActivity> detect = next(mScreen, BorneDetectTcpActivity.class);
        Screens.waitFor(() -> text(detect.get()).contains("Pots"));

        tapModule(detect, 0);
        click(detect.get(), R.id.sendButton);
        // The detection screen finishes itself once the association is sent.
        Screens.waitFor(() -> detect.get().isFinishing());
        assertEquals(2, mHub.subs.size());
        back(detect, mScreen);
        Screens.waitFor(() -> text(mScreen.get()).contains("Pots"));
    }

    @Test
    public void aDetectionThatFindsNothingSaysSo() throws Exception {
        open();
        click(mScreen.get(), R.id.addButton);
        ActivityController<BorneDetectTcpActivity> detect = next(mScreen, BorneDetectTcpActivity.class);
        Screens.waitFor(() -> mHub.detection == 1);
        // Advances the main looper's clock by two minutes and runs what was due, so the search
        // with no result ends without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertTrue(detect.get().isFinishing());
        // The result of an activity built by Robolectric does not reach its caller by itself, so
        // the base screen is given it by hand.
        shadowOf(mScreen.get()).receiveResult(detect.getIntent(), shadowOf(detect.get()).getResultCode(), null);
        back(detect, mScreen);
        assertTrue(dialogText().contains(mScreen.get().getString(R.string.noBatteryModulesFoundTitle)));
    }
}
