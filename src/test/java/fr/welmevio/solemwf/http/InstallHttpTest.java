/*
 * Drives the search and installation screens against WifiModuleStandIn servers, one on the LAN
 * address and one at the installation address for a module still in setup. Each test opens a
 * screen as the app would start it and taps through rows and dialogs. It then checks the
 * WifiModuleState the server holds, what the next screen shows and what DataManager stored.
 * freshModule and installScreen give the usual starting point, a setup-mode module that sees a
 * Home hotspot. Every server started through standIn is stopped after the test.
 */
package fr.welmevio.solemwf.http;

import static fr.welmevio.solemwf.http.HttpScreens.alert;
import static fr.welmevio.solemwf.http.HttpScreens.next;
import static fr.welmevio.solemwf.http.HttpScreens.press;
import static fr.welmevio.solemwf.http.HttpScreens.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import fr.welmevio.httplink.CtesHTTPWF;
import fr.welmevio.solemwf.DataManager;
import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.Screens;
import fr.welmevio.solemwf.activities.AccessActivity;
import fr.welmevio.solemwf.activities.HelpWFActivity;
import fr.welmevio.solemwf.activities.InfoActivity;
import fr.welmevio.solemwf.activities.InstallActivity;
import fr.welmevio.solemwf.activities.LastActivity;
import fr.welmevio.solemwf.activities.OtafuActivity;
import fr.welmevio.solemwf.activities.OtafuListActivity;
import fr.welmevio.solemwf.activities.SSIDActivity;
import fr.welmevio.stubs.WifiModuleStandIn;
import fr.welmevio.stubs.WifiModuleState;
import fr.welmevio.wfblbases.CtesWFBL;
import fr.welmevio.wfblbases.UnWFForAdd;
import fr.welmevio.wfblshared.Product;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Finding a Wi-Fi module and installing it, over HTTP against the module stand-in. */
@RunWith(RobolectricTestRunner.class)
public class InstallHttpTest {
    /**
     * Loopback address for the already-installed module; PHONE_IP is the address the phone reports
     * while on Wi-Fi.
     */
    private static final String IP = "127.0.81.2";
    private static final String PHONE_IP = "127.0.81.9";

    /**
     * Every server a test starts is kept here, so tearDown stops them all even when the test
     * fails.
     */
    private final List<WifiModuleStandIn> mStandIns = new ArrayList<>();

    @After
    public void tearDown() throws Exception {
        for (WifiModuleStandIn s : mStandIns) s.stop();
    }

    @Test
    public void theSearchListsTheModulesOnTheNetworkAndPicksOne() throws Exception {
        WifiModuleStandIn lan = standIn(IP);
        WifiModuleState garden = lan.add(new WifiModuleState(18, 6, "12060000100003", "mid-garden", "GARDEN"));
        WifiModuleStandIn fresh = standIn(CtesWFBL.ADDRESSE_INSTALLATION);
        // setup marks this module as one waiting to be installed from its own access point.
        fresh.add(new WifiModuleState(18, 9, "12090000200003", "mid-new", "NEWONE")).setup = true;
        Screens.phoneOnWifi(PHONE_IP);
        // Both servers announce themselves only after the phone is on Wi-Fi.
        lan.advertise();
        fresh.advertise();

        Intent start = new Intent(Screens.app(), HelpWFActivity.class).putExtra("fr.welmevio.solemwf.type", 18);
        HelpWFActivity help = Screens.open(start);
        ListView list = help.findViewById(R.id.helpListView);
        // JmDNS may resolve a service before its TXT record has come in: the list then also shows
        // a row of that name with no identity, before the module's own row
        Screens.waitFor(() -> shown(list, "12060000100003", "GARDEN") && shown(list, "12090000200003", "NEWONE"));

        // a module waiting in its own access point goes to the installation
        Screens.tapRow(list, row(list, "NEWONE"));
        // getNextStartedActivity consumes the intent, so later checks see only newer starts.
        Intent install = shadowOf(Screens.app()).getNextStartedActivity();
        assertEquals(InstallActivity.class.getName(), install.getComponent().getClassName());
        assertEquals("mid-new", install.getStringExtra("fr.welmevio.solemwf.mid"));
        // The output count travels in the intent: 9 here, taken from the module's state.
        assertEquals(9, install.getIntExtra("fr.welmevio.solemwf.nbout", 0));

        // an installed one is identified and kept among the products; a failed identification
        // leaves the list to tap again
        garden.error = 7;
        Screens.tapRow(list, row(list, "GARDEN"));
        // The list's return to enabled marks the end of the failed attempt.
        Screens.waitFor(list::isEnabled);
        assertFalse(help.isFinishing());
        garden.error = 0;
        Screens.tapRow(list, row(list, "GARDEN"));
        Screens.waitFor(help::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(help).getResultCode());
        // Stored by type and serial, with the name and web id the module reported.
        Product saved = DataManager.loadProduct(18, "12060000100003");
        assertEquals("GARDEN", saved.mGD.getName());
        assertEquals("mid-garden", saved.mMD.getIDWeb());
    }

    @Test
    public void aModuleJoinsTheHomeNetwork() throws Exception {
        WifiModuleState fresh = freshModule();
        InstallActivity install = installScreen(fresh);

        // Row 3 of the install list leads to the home-network choice.
        Screens.tapRow(install.findViewById(R.id.section1), 3);
        Activity ssid = next(SSIDActivity.class);
        ListView hotspots = ssid.findViewById(R.id.hotspotsList);
        Screens.tapRow(hotspots, row(hotspots, "Home"));
        ((EditText) alert().findViewById(R.id.pwdEditText)).setText("secret99");
        press(alert(), 0);
        ssid.findViewById(R.id.sendButton).performClick();

        Activity last = next(LastActivity.class);
        // The module's mode moves from 0, set in freshModule, to 2.
        assertEquals(2, fresh.mode);
        assertEquals("Home", fresh.ssid);
        assertEquals("secret99", fresh.pwd);
        // The module keeps the name it had.
        assertEquals("NEWONE", fresh.name);
        assertEquals("Home", ((TextView) last.findViewById(R.id.middleTextView)).getText().toString());
        // The chosen network is also kept in the saved product.
        assertEquals("Home", DataManager.loadProduct(18, fresh.msn).mGD.getSsidInstall());
    }

    @Test
    public void aModuleBecomesItsOwnAccessPointOnAFreeChannel() throws Exception {
        WifiModuleState fresh = freshModule();
        // A second hotspot, on channel 1; the Home one from freshModule is on channel 6.
        fresh.hotspots.add("Shop,00:11:22:33:44:66,-80,1,4");
        InstallActivity install = installScreen(fresh);

        // Row 2 of the install list leads to the access-point screen.
        Screens.tapRow(install.findViewById(R.id.section1), 2);
        Activity access = next(AccessActivity.class);
        ((EditText) access.findViewById(R.id.ssidEditText)).setText("GardenAP");
        access.findViewById(R.id.radio_wpa2).performClick();
        ((EditText) access.findViewById(R.id.pwdEditText)).setText("short");
        // A five-character WPA2 key is sent first.
        access.findViewById(R.id.sendButton).performClick();
        Screens.idle();
        // too short a WPA2 key is refused on the phone
        assertEquals(access.getString(R.string.manquemotdepasse), message());
        // No SSID reached the module.
        assertEquals("", fresh.ssid);

        ((EditText) access.findViewById(R.id.pwdEditText)).setText("longenough");
        access.findViewById(R.id.sendButton).performClick();
        Activity last = next(LastActivity.class);
        // Mode 0 again, now with the module's own network configured.
        assertEquals(0, fresh.mode);
        assertEquals("GardenAP", fresh.ssid);
        assertEquals("WPA2", fresh.security);
        assertEquals("longenough", fresh.pwd);
        // channels 1 and 6 are taken: the middle of the first five free ones
        assertEquals(9, fresh.canal);
        assertEquals("GardenAP", ((TextView) last.findViewById(R.id.middleTextView)).getText().toString());
    }

    @Test
    public void anInstalledModuleCanBeLeftAsItIsAfterShowingItsIdentity() throws Exception {
        WifiModuleState fresh = freshModule();
        fresh.ssid = "Home";
        InstallActivity install = installScreen(fresh);

        // Row 0 is built afresh outside the list, and its alert icon is clicked on that view.
        View row0 = ((ListView) install.findViewById(R.id.section1)).getAdapter().getView(0, null, null);
        row0.findViewById(R.id.alertImageView).performClick();
        Activity info = next(InfoActivity.class);
        assertEquals(fresh.msn, ((TextView) info.findViewById(R.id.serieTextView)).getText().toString());
        // The MAC is shown without its colons.
        assertEquals(fresh.mac.replace(":", ""), ((TextView) info.findViewById(R.id.addressTextView)).getText().toString());
        assertEquals("Home", ((TextView) info.findViewById(R.id.ssidordefaultnameTextView)).getText().toString());

        // Row 1 leaves the module as it is.
        Screens.tapRow(install.findViewById(R.id.section1), 1);
        Activity last = next(LastActivity.class);
        // setup is cleared, so the module no longer waits to be installed.
        assertFalse(fresh.setup);
        assertEquals("Home", ((TextView) last.findViewById(R.id.middleTextView)).getText().toString());
    }

    @Test
    public void anOlderFirmwareIsUpdatedDuringTheInstallation() throws Exception {
        WifiModuleState fresh = freshModule();
        // Older than the 4.2.5 that freshModule sets, so the screen offers an update.
        fresh.vsoft = "4.1.0";
        installScreen(fresh);

        AlertDialog offer = alert();
        press(offer, 0);
        // The second dialog is told apart from the offer by identity, since both are AlertDialogs.
        Screens.waitFor(() -> alert() != null && alert() != offer);
        press(alert(), 0);

        Activity last = next(LastActivity.class);
        assertTrue(fresh.otafu);
        // The module received three images.
        assertEquals("[app1, app2, wlan]", fresh.uploads.keySet().toString());
        assertEquals(last.getString(R.string.modulemaj), ((TextView) last.findViewById(R.id.upperTextView)).getText().toString());
    }

    @Test
    public void firmwareChosenOnThePhoneIsUploadedWithTheCredentialsTheModuleAsksFor() throws Exception {
        WifiModuleStandIn at = standIn(CtesWFBL.ADDRESSE_INSTALLATION);
        WifiModuleState fresh = freshModule(at);
        // The server asks for these credentials before it accepts uploads.
        at.user = "admin";
        at.password = "pw";
        InstallActivity install = installScreen(fresh);
        Screens.withText(install.getWindow().getDecorView(), install.getString(R.string.layout_otafu)).performClick();
        OtafuActivity otafu = next(OtafuActivity.class);
        // otafu is already set on the module as soon as the firmware screen opens.
        assertTrue(fresh.otafu);

        // the file list returns the pair of application images
        otafu.findViewById(R.id.buttonSelct).performClick();
        // The file list is never run; its result is handed back as if two images of 300 and 200
        // bytes had been picked.
        Intent list = shadowOf(otafu).getNextStartedActivityForResult().intent;
        shadowOf(otafu).receiveResult(list, Activity.RESULT_OK, new Intent()
                .putExtra(CtesHTTPWF.APP1FILE_IDENTIFIER, image("fw_app1.bin", 300))
                .putExtra(CtesHTTPWF.APP2FILE_IDENTIFIER, image("fw_app2.bin", 200)));
        otafu.findViewById(R.id.buttonUpLoad).performClick();

        // Waits for the dialog that has the username field, not just any dialog.
        Screens.waitFor(() -> alert() != null && alert().findViewById(R.id.edUsername) != null);
        AlertDialog credentials = alert();
        ((EditText) credentials.findViewById(R.id.edUsername)).setText("admin");
        ((EditText) credentials.findViewById(R.id.edPwd)).setText("pw");
        press(credentials, 0);

        Screens.waitFor(() -> alert() != null && alert() != credentials);
        // The sizes the module received match the files written by image.
        assertEquals("{app1=300, app2=200}", fresh.uploads.toString());
        assertEquals("Firmware received: app1 (300 bytes) app2 (200 bytes)",
                ((TextView) alert().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void theFileListKeepsFirmwareImagesAndBackClimbsOutOfAFolder() throws Exception {
        WifiModuleState fresh = freshModule(standIn(CtesWFBL.ADDRESSE_INSTALLATION));
        InstallActivity install = installScreen(fresh);
        Screens.withText(install.getWindow().getDecorView(), install.getString(R.string.layout_otafu)).performClick();
        OtafuActivity otafu = next(OtafuActivity.class);
        otafu.findViewById(R.id.buttonSelct).performClick();
        // what the phone's storage would hold
        Intent started = shadowOf(otafu).getNextStartedActivityForResult().intent;
        // The ListOfFiles extra is set on the captured intent before opening, so the screen shows
        // exactly these three names.
        OtafuListActivity list = Screens.open(started.putStringArrayListExtra("ListOfFiles",
                new ArrayList<>(Arrays.asList("fw/", "notes.txt", "x_app1.bin"))));
        ListView files = list.findViewById(R.id.listotafu);
        // Two rows, the folder and the .bin image; the text file is not listed.
        assertEquals(2, files.getAdapter().getCount());
        assertEquals(-1, row(files, "notes.txt"));

        Screens.tapRow(files, row(files, "fw/"));
        // Entering the folder sets the title to its path.
        assertEquals("/sdcard/fw/", list.getTitle().toString());
        list.onBackPressed();
        // The first Back climbs out of the folder; only the second closes the screen.
        assertFalse(list.isFinishing());
        list.onBackPressed();
        assertTrue(list.isFinishing());
    }

    /** A module in its own access point at the install address, seeing the home network. */
    private WifiModuleState freshModule() throws Exception {
        return freshModule(standIn(CtesWFBL.ADDRESSE_INSTALLATION));
    }

    private static WifiModuleState freshModule(WifiModuleStandIn at) {
        WifiModuleState fresh = at.add(new WifiModuleState(18, 6, "12060000200003", "mid-new", "NEWONE"));
        // setup with mode 0 describes a module waiting in its own access point.
        fresh.setup = true;
        fresh.mode = 0;
        fresh.vsoft = "4.2.5";
        // Hotspot fields are comma-separated: name, MAC, signal, channel, then one more value.
        fresh.hotspots.add("Home,00:11:22:33:44:55,-60,6,88");
        return fresh;
    }

    /** The installation screen as the search starts it for that module, once it has read the module. */
    private static InstallActivity installScreen(WifiModuleState m) {
        InstallActivity install = Screens.open(new Intent(Screens.app(), InstallActivity.class)
                .putExtra("fr.welmevio.solemwf.type", m.type).putExtra("fr.welmevio.solemwf.nbout", m.out)
                .putExtra("fr.welmevio.solemwf.mid", m.mid).putExtra("fr.welmevio.solemwf.vsoft", m.vsoft));
        ListView rows = install.findViewById(R.id.section1);
        // The module's name in row 0 shows that the screen has read the module.
        Screens.waitFor(() -> row(rows, m.name) == 0);
        return install;
    }

    /** A firmware image of that size in the app's files. */
    private static String image(String name, int size) throws Exception {
        File f = new File(Screens.app().getFilesDir(), name);
        // Zero-filled bytes; only the size matters to the tests.
        Files.write(f.toPath(), new byte[size]);
        return f.getPath();
    }

    /** The message the app's information popup shows. */
    private static String message() {
        // Reads the latest dialog's messageView rather than an AlertDialog message, so it works
        // for the app's own popup.
        return ((TextView) Screens.latestDialog().findViewById(R.id.messageView)).getText().toString();
    }

    private WifiModuleStandIn standIn(String address) throws Exception {
        // Port 80 at the given address; the server is registered here so tearDown stops it.
        WifiModuleStandIn s = new WifiModuleStandIn(address, 80).start();
        mStandIns.add(s);
        return s;
    }

    /** The discovery has resolved the module of that serial and the list shows each service found under its name. */
    private static boolean shown(ListView list, String msn, String name) {
        int rows = 0;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Counts the rows showing the name, building each view afresh.
            if (Screens.withText(list.getAdapter().getView(i, null, list), name) != null) rows++;
        }
        int found = 0;
        boolean resolved = false;
        // Iterates a snapshot of the discovery list, which can keep changing while the test waits.
        for (UnWFForAdd wf : new ArrayList<>(Screens.app().mHTTPLink.getListeWFToAdd())) {
            if (name.equals(wf.mNom)) found++;
            // Counts as resolved only when a service carries both the serial and type 18.
            resolved |= msn.equals(wf.mMSN) && wf.mMType == 18;
        }
        // Rows must equal services of that name: one unresolved service plus the module's own
        // gives two rows, and the wait goes on until the list shows both.
        return resolved && rows == found;
    }
}
