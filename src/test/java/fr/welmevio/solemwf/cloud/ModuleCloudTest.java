/*
 * Exercises a Wi-Fi module's screens together with the cloud: a hub whose modules join the user's
 * account, a first reading sent to the account, a banished serial number, the internet switch with
 * the server down, and a module reached through the cloud relay. setUp starts a fresh cloud server
 * and one module on a loopback address; each test signs in and opens the screen it needs through
 * HttpScreens. associateAtTheHub is shared by the first two tests and leaves the hub's sub-module
 * registered in the account.
 */
package fr.welmevio.solemwf.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import fr.welmevio.solemwf.DataManager;
import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.Screens;
import fr.welmevio.solemwf.http.HttpScreens;
import fr.welmevio.solemwf.activities.BorneDetectHTTPActivity;
import fr.welmevio.solemwf.activities.BorneHTTPActivity;
import fr.welmevio.solemwf.activities.ModuleHttpActivity;
import fr.welmevio.solemwf.com.WebConstants;
import fr.welmevio.solemwf.custom_views.CustomGridView;
import fr.welmevio.stubs.StartProgram;
import fr.welmevio.stubs.WifiModuleStandIn;
import fr.welmevio.stubs.WifiModuleState;
import fr.welmevio.stubs.cloud.CloudStandIn;
import fr.welmevio.wfblshared.blwfproducts.WFIS;
import fr.welmevio.wfblshared.blwfproducts.WFMB_EU;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A Wi-Fi module's screens with the cloud: the relay, the sync, the serial-number check. */
@RunWith(RobolectricTestRunner.class)
public class ModuleCloudTest {
    /**
     * A loopback address that differs from those the other module test classes in this package
     * use.
     */
    private static final String IP = "127.0.88.2";
    /**
     * Serial number of the hub's sub-module that associateAtTheHub registers.
     */
    private static final String POTAGER = "F2040A0B0E0003";

    private CloudStandIn mCloud;
    private WifiModuleStandIn mModules;
    private WifiModuleState mModule;
    private String mAnne;

    @Before
    public void setUp() throws Exception {
        Cloud.forgetSubscribers();
        mCloud = CloudStandIn.start();
        mAnne = mCloud.addUser("Anne", "Martin", "anne@example.com", "secret");
        mModules = new WifiModuleStandIn(IP, 80).start();
        // The module starts with web at 0; the internet tests read that field and url to see what
        // the app wrote to it.
        mModule = mModules.add(new WifiModuleState(18, 6, "12060A0B0C0003", "mid-garden", "GARDEN"));
    }

    @After
    public void tearDown() throws Exception {
        mModules.stop();
        mCloud.stop();
        Cloud.forgetSubscribers();
    }

    @Test
    public void theHubsModulesJoinTheUsersAccountWhenOneIsAssociated() throws Exception {
        associateAtTheHub();

        JSONObject module = mCloud.moduleBySerial(POTAGER);
        // The cloud record's type and hardware version are compared as strings.
        assertEquals("F2", module.getString("manufacturerType"));
        assertEquals("0", module.getString("hardwareVersion"));
        assertEquals("POTAGER", module.getString("name"));
        // moduleUsers links the module's id to the ids of its users.
        assertTrue(mCloud.moduleUsers.get(module.getString("id")).contains(mAnne));
    }

    @Test
    public void theFirstReadingOfAModuleNewToTheAccountIsSentToTheCloud() throws Exception {
        associateAtTheHub();
        JSONObject module = mCloud.moduleBySerial(POTAGER);
        // The hub's first sub-module is POTAGER; the changes below alter what its next reading
        // returns.
        WifiModuleState potager = mModules.modules.get("mid-hub").subs.get(0);
        potager.name = "POTAGER NORD";
        // The first program's wb becomes 70 and its first start time 360; they must reach the
        // cloud as waterBudget and startTimes[0].
        potager.programs[0].put("wb", 70).getJSONArray("st").put(0, 360);

        // the account's answers (its id, then its programs' ids) are stored with the product
        Screens.waitFor(() -> !DataManager.loadProduct(242, POTAGER).mID.mPrograms[0].getId().isEmpty());

        // The product is loaded again here, so it carries the ids the account stored with it.
        HttpScreens.open(DataManager.loadProduct(242, POTAGER), IP, ModuleHttpActivity.class).get();

        // sentAt and programmingSentAt appear once both the reading and the programs have been
        // sent.
        Screens.waitFor(() -> mCloud.moduleBySerial(POTAGER).has("sentAt") && mCloud.moduleBySerial(POTAGER).has("programmingSentAt"));
        assertEquals("POTAGER NORD", module.getString("name"));
        JSONObject program = module.getJSONArray("programs").getJSONObject(0);
        assertEquals(70, program.getInt("waterBudget"));
        // The first start time stays as the number 360 on its way to the cloud.
        assertEquals(360, program.getJSONArray("startTimes").getInt(0));
    }

    @Test
    public void aBanishedSerialNumberKeepsTheModuleOffTheInternetEvenOffline() throws Exception {
        Cloud.signedIn(mCloud, mAnne);
        // Banishing the module's serial on the server makes the app refuse to switch it to the
        // internet.
        mCloud.banished.add(mModule.msn);
        ModuleHttpActivity screen = HttpScreens.open(HttpScreens.saved(new WFIS(), mModule), IP, ModuleHttpActivity.class).get();
        Switch internet = screen.findViewById(R.id.internetSwitch);
        // The switch becomes enabled once the screen has read the module, so setChecked before
        // that would test nothing.
        Screens.waitFor(internet::isEnabled);

        internet.setChecked(true);
        Screens.waitFor(() -> screen.getString(R.string.deviceBlacklistedText).equals(Cloud.popup()));
        // The refusal sets the switch back to off.
        assertFalse(internet.isChecked());

        // With the server stopped the refusal still comes, and the module's web field never left
        // 0.
        mCloud.stop();
        Screens.latestDialog().dismiss();
        internet.setChecked(true);
        Screens.waitFor(() -> screen.getString(R.string.deviceBlacklistedText).equals(Cloud.popup()));
        assertFalse(internet.isChecked());
        assertEquals(0, mModule.web);
    }

    @Test
    public void theInternetSwitchOpensTheModuleToTheCloudWithTheBundledListWhenOffline() throws Exception {
        Cloud.signedIn(mCloud, mAnne);
        mCloud.stop();
        ModuleHttpActivity screen = HttpScreens.open(HttpScreens.saved(new WFIS(), mModule), IP, ModuleHttpActivity.class).get();
        Switch internet = screen.findViewById(R.id.internetSwitch);
        Screens.waitFor(internet::isEnabled);

        internet.setChecked(true);

        Screens.waitFor(() -> mModule.web == 1);
        // With the server down, enabling the switch still sets the module's url to the domain
        // WebConstants gives.
        assertEquals(WebConstants.getDomain(screen), mModule.url);
    }

    /** A hub that knows POTAGER associates the module it detects (the detection screen's job). */
    private void associateAtTheHub() throws Exception {
        Cloud.signedIn(mCloud, mAnne);
        WifiModuleState hub = mModules.add(new WifiModuleState(1, 0, "01000A0B0D0003", "mid-hub", "HUB"));
        hub.subs.add(new WifiModuleState(242, 4, POTAGER, null, "POTAGER"));
        hub.detected = new WifiModuleState(242, 4, "F2040A0B0F0003", null, "VERGER");
        BorneHTTPActivity screen = HttpScreens.open(HttpScreens.saved(new WFMB_EU(), hub), IP, BorneHTTPActivity.class).get();
        // POTAGER showing on the hub screen means its sub-modules have been read.
        Screens.waitFor(() -> Screens.withText(screen.getWindow().getDecorView(), "POTAGER") != null);
        screen.findViewById(R.id.addButton).performClick();
        BorneDetectHTTPActivity detect = Screens.openNext(BorneDetectHTTPActivity.class);
        ListView found = detect.findViewById(R.id.section1);
        // The detection list fills in the background; one row means the detected module has been
        // found.
        Screens.waitFor(() -> found.getAdapter().getCount() == 1);
        Screens.tapRow(found, 0);
        detect.findViewById(R.id.sendButton).performClick();
        Screens.waitFor(() -> mCloud.moduleBySerial(POTAGER) != null);
    }

    @Test
    public void aModuleAwayFromTheLanIsReachedThroughTheCloud() {
        Cloud.signedIn(mCloud, mAnne);
        // The relay maps the module's mid to its LAN address, so requests through the cloud reach
        // the same local module.
        mCloud.relays.put(mModule.mid, "http://" + IP);
        HttpScreens.saved(new WFIS(), mModule);
        // The name changes after the product is saved, so seeing FRONT proves the screen read the
        // module live through the relay.
        mModule.name = "FRONT";

        Activity home = StartProgram.startFromLauncher();
        // The first saved product is marked as reached through the web server once the home screen
        // has failed to find it on the LAN and found the relay.
        Screens.waitFor(() -> Screens.app().mProductArray.get(0).mCD.isByWebSrv());
        AdapterView<?> grid = Screens.find(home.getWindow().getDecorView(), CustomGridView.class);
        // The first grid cell is the saved module; clicking it opens its screen.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Screens.idle();
        ModuleHttpActivity screen = Screens.openNext(ModuleHttpActivity.class);

        Screens.waitFor(() -> "FRONT".contentEquals(((TextView) screen.findViewById(R.id.enteteTextView)).getText()));
    }
}
