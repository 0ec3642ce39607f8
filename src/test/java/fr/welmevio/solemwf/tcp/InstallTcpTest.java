package fr.welmevio.solemwf.tcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.AdapterView;
import android.widget.EditText;

import fr.welmevio.solemwf.DataManager;
import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.Screens;
import fr.welmevio.solemwf.activities.AccessActivity;
import fr.welmevio.solemwf.activities.InstallActivity;
import fr.welmevio.solemwf.activities.LastActivity;
import fr.welmevio.solemwf.activities.MainActivity;
import fr.welmevio.solemwf.activities.SSIDActivity;
import fr.welmevio.stubs.WifiModuleState;
import fr.welmevio.wfblbases.CtesWFBL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Installing a module of software 3 over TCP (InstallActivity, AccessActivity, SSIDActivity, LastActivity). */
@RunWith(RobolectricTestRunner.class)
public class InstallTcpTest extends TcpJob {
    static final String SN = "12068282820003";

    private WifiModuleState mModule;
    private ActivityController<InstallActivity> mScreen;

    /**
     * The module in its own access point; it sees networks on channels 1 to 8, "Home" (WPA2) on 11
     * and "Jardin" (WPA2) on 6.
     */
    private void open(String ssid) throws Exception {
        // Error 0, so the module answers every request normally.
        start(ssid, 0);
        // software 3.2 is offered an update first: later
        ((AlertDialog) Screens.latestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Screens.idle();
    }

    /** The install screen opened on that module, which answers every request with the error when not 0. */
    private void start(String ssid, int error) throws Exception {
        mModule = standIn(CtesWFBL.ADDRESSE_INSTALLATION, new WifiModuleState(18, 6, SN, null, "GARDEN"));
        // setup marks the module as in installation; the skip test checks that it is cleared.
        mModule.setup = true;
        mModule.vsoft = "3.2";
        mModule.ssid = ssid;
        mModule.error = error;
        // The fourth field of each entry is the channel, giving "Home" 11 and "Jardin" 6.
        mModule.hotspots.add("Home,aa:bb:cc:dd:ee:ff,-60,11,16");
        mModule.hotspots.add("Jardin,aa:bb:cc:dd:ee:fe,-70,6,16");
        // N1 to N8 fill channels 1 to 8, one each.
        for (int c = 1; c <= 8; c++) mModule.hotspots.add("N" + c + ",aa:bb:cc:dd:ee:0" + c + ",-80," + c + ",4");
        // as HelpWFActivity starts it for a module found in installation mode
        Intent intent = new Intent(Screens.app(), InstallActivity.class).putExtra("fr.welmevio.solemwf.type", 18)
                .putExtra("fr.welmevio.solemwf.nbout", 6).putExtra("fr.welmevio.solemwf.mid", "")
                .putExtra("fr.welmevio.solemwf.vsoft", "3.2.0");
        // setup() runs create, start and resume before the helpers look at the screen.
        mScreen = Robolectric.buildActivity(InstallActivity.class, intent).setup();
        served("identification");
    }

    private void tapRow(int row) {
        Screens.tapRow((AdapterView<?>) mScreen.get().findViewById(R.id.section1), row);
    }

    private ActivityController<LastActivity> last(ActivityController<?> over) {
        // The send is answered asynchronously, so this waits until the screen has started another
        // before taking it as LastActivity.
        Screens.waitFor(() -> shadowOf(over.get()).peekNextStartedActivity() != null);
        return next(over, LastActivity.class);
    }

    @Test
    public void asItsOwnAccessPointOnTheFreestChannel() throws Exception {
        open("");
        tapRow(0);                                  // renamed first
        AlertDialog name = (AlertDialog) Screens.latestDialog();
        ((EditText) name.findViewById(R.id.editText)).setText("Serre Nord");
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
        // Row 2 sets the module up as its own access point.
        tapRow(2);
        ActivityController<AccessActivity> access = next(mScreen, AccessActivity.class);
        ((EditText) access.get().findViewById(R.id.ssidEditText)).setText("WF-Garden");
        click(access.get(), R.id.sendButton);
        ActivityController<LastActivity> last = last(access);

        // Mode 0 is the own-access-point mode; mode 2 is asserted for the home-network client.
        assertEquals(0, mModule.mode);
        assertEquals("WF-Garden", mModule.ssid);
        assertEquals("Serre Nord", mModule.name);
        // channels 1 to 8 and 11 are taken: 9 is the first free one
        assertEquals(9, mModule.canal);
        assertTrue(text(last.get()).contains("WF-Garden"));
        // The installed module is saved as the first product, under its name.
        assertEquals(SN, DataManager.getAllProductsInOrder().get(0).mMD.getSN());
        assertEquals("Serre Nord", DataManager.getAllProductsInOrder().get(0).mGD.getName());

        // Pausing and resuming the last screen leads on to MainActivity.
        last.pause().resume();
        Screens.idle();
        next(last, MainActivity.class);
    }

    @Test
    public void asAClientOfTheHomeNetwork() throws Exception {
        open("");
        // Row 3 sets the module up as a client of a network picked in SSIDActivity.
        tapRow(3);
        ActivityController<SSIDActivity> ssid = next(mScreen, SSIDActivity.class);
        // Row 0 is "Home", and its password dialog takes the password.
        Screens.tapRow((AdapterView<?>) ssid.get().findViewById(R.id.hotspotsList), 0);
        AlertDialog pwd = (AlertDialog) Screens.latestDialog();
        ((EditText) pwd.findViewById(R.id.pwdEditText)).setText("secret123");
        pwd.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
        // another secured network tapped, its password dialog cancelled: "Home" stays as it was
        Screens.tapRow((AdapterView<?>) ssid.get().findViewById(R.id.hotspotsList), 1);
        ((AlertDialog) Screens.latestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Screens.idle();
        click(ssid.get(), R.id.sendButton);
        ActivityController<LastActivity> last = last(ssid);

        assertEquals(2, mModule.mode);
        assertEquals("Home", mModule.ssid);
        assertEquals("secret123", mModule.pwd);
        assertTrue(text(last.get()).contains("Home"));
    }

    @Test
    public void namedAfterTheModuleRefusedItsIdentification() throws Exception {
        // Every request is answered with error 7; the rename must still leave the install screen
        // open.
        start("", 7);
        tapRow(0);
        AlertDialog name = (AlertDialog) Screens.latestDialog();
        ((EditText) name.findViewById(R.id.editText)).setText("Serre Nord");
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
        assertFalse(mScreen.get().isFinishing());
    }

    @Test
    public void skippedOnAModuleAlreadyOnANetwork() throws Exception {
        open("Home");
        // Row 1 keeps the network the module is already on and goes straight to LastActivity.
        tapRow(1);
        ActivityController<LastActivity> last = last(mScreen);
        assertFalse(mModule.setup);
        assertTrue(text(last.get()).contains("Home"));
    }
}
