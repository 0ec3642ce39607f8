/*
 * Drives the flow of adding a Bluetooth module through the app's screens under Robolectric,
 * against a stub module whose fields the assertions read once installation ends. Each test reaches
 * BleInstallActivity either from the launcher or through found(). It then fills rows of the
 * install list with edit(), taps row 2 to install or row 3 to cancel, lets the module answer with
 * pump() and waits for the screen to finish. Robolectric does not pass results between started
 * screens, so result() hands each one back by hand, innermost screen first. Where no key is typed
 * or the installation is cancelled, the assertions expect the module to keep 1234567.
 */
package fr.welmevio.solemwf.ble;

import static fr.welmevio.solemwf.Screens.idle;
import static fr.welmevio.solemwf.Screens.latestDialog;
import static fr.welmevio.solemwf.Screens.open;
import static fr.welmevio.solemwf.Screens.openNext;
import static fr.welmevio.solemwf.Screens.tapRow;
import static fr.welmevio.solemwf.Screens.waitFor;
import static fr.welmevio.solemwf.Screens.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import fr.welmevio.solemwf.DataManager;
import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.Screens;
import fr.welmevio.solemwf.activities.AskBleActivity;
import fr.welmevio.solemwf.activities.BleInstallActivity;
import fr.welmevio.solemwf.activities.HelpBlActivity;
import fr.welmevio.solemwf.activities.WelcomeActivity;
import fr.welmevio.stubs.StartProgram;
import fr.welmevio.stubs.ble.BleModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

/** Adding a Bluetooth module: product choice, Bluetooth request, scan, installation, product list. */
@RunWith(RobolectricTestRunner.class)
public class BleAddModuleTest {
    private static final String MAC = "C8:B9:61:01:02:A3";

    @Test
    public void aModuleIsAddedFromTheHomeScreenWithBluetoothOff() {
        BleModule module = new BleModule(226, 3, MAC, "KRAIN", true).attach();
        // With the adapter off, choosing a product goes through AskBleActivity, whose dialog is
        // accepted and which is then told the adapter is on.
        BluetoothAdapter.getDefaultAdapter().disable();
        Activity home = StartProgram.startFromLauncher();
        home.findViewById(R.id.FAB).performClick();
        WelcomeActivity welcome = openNext(WelcomeActivity.class);

        tap(withText(welcome.getWindow().getDecorView(), "BL-KR V1.0"));
        // The request is kept so that result() can later return AskBleActivity's outcome to
        // WelcomeActivity against it; the same is done for each screen started below.
        Intent ask = next();
        AskBleActivity askBle = openNext(AskBleActivity.class);
        ((android.support.v7.app.AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After this broadcast AskBleActivity is expected to be finishing, which result() asserts
        // before passing its result on.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        idle();
        result(askBle, welcome, ask);

        Intent help = next();
        HelpBlActivity helpBl = openNext(HelpBlActivity.class);
        module.pump();
        // Row 2 of the help list opens the installation screen in every test of this class.
        tapRow((ListView) helpBl.findViewById(R.id.helpListView), 2);
        Intent installing = next();
        BleInstallActivity install = openNext(BleInstallActivity.class);
        module.pump();
        edit(install, 0, "JARDIN");
        edit(install, 1, "7654321");
        // Row 2 ends the installation with what was edited, while the cancel test shows row 3
        // ending it without sending anything.
        tapRow(list(install), 2);
        module.pump();
        waitFor(install::isFinishing);
        assertEquals("JARDIN", module.name);
        assertEquals(7654321, module.key);
        assertFalse(module.install);
        // Only the year is compared, so the exact time set on the module does not matter.
        assertEquals(Calendar.getInstance().get(Calendar.YEAR), module.clock.get(Calendar.YEAR));

        // Results go back innermost first: the install screen's to the help screen, then the help
        // screen's to the welcome screen, which must then end with RESULT_OK.
        result(install, helpBl, installing);
        result(helpBl, welcome, help);
        assertEquals(Activity.RESULT_OK, shadowOf(welcome).getResultCode());
        assertTrue(welcome.isFinishing());
        // A fresh launch lists the new name, so the product was stored and is not only held by the
        // finished screens.
        assertTrue(StartProgram.visibleTexts(StartProgram.startFromLauncher().getWindow().getDecorView()).contains("JARDIN"));
    }

    @Test
    public void theSecondIpHardwareIsFoundAndInstalledOnItsOwnService() {
        // The second constructor value, 8, comes back below as the client code "0008", padded to
        // four digits.
        BleModule module = new BleModule(226, 8, MAC, "KRAIN", true).attach();
        // Opened directly with the help message turned off; no results are handed back here, so
        // only the module and the stored product are checked.
        WelcomeActivity welcome = open(new Intent(Screens.app(), WelcomeActivity.class)
                .putExtra("fr.welmevio.solemwf.showmsginhelp", false));
        tap(withText(welcome.getWindow().getDecorView(), "BL-KR V2.0"));
        HelpBlActivity help = openNext(HelpBlActivity.class);
        module.pump();
        tapRow((ListView) help.findViewById(R.id.helpListView), 2);
        BleInstallActivity install = openNext(BleInstallActivity.class);
        module.pump();
        tapRow(list(install), 2);
        module.pump();
        waitFor(install::isFinishing);

        assertFalse(module.install);
        assertEquals("0008", DataManager.getAllProductsInOrder().get(0).mMD.getClientCode());
    }

    @Test
    public void aV3ModuleRenamedAtInstallationEndsItWithItsKeyAndClock() {
        BleModule module = new BleModule(34, 3, MAC, "KRAIN", true);
        // Assigned before attach(), so the module is attached with this software triple.
        module.software = new int[]{3, 2, 0};
        BleInstallActivity install = found(module.attach());
        edit(install, 0, "SERRE");
        tapRow(list(install), 2);
        module.pump();
        waitFor(install::isFinishing);
        assertEquals("SERRE", module.name);
        // No key row was edited, so the module keeps 1234567.
        assertEquals(1234567, module.key);
        assertFalse(module.install);
        assertEquals(Calendar.getInstance().get(Calendar.YEAR), module.clock.get(Calendar.YEAR));
    }

    @Test
    public void aV3ModuleWithALongNameShortenedAtInstallationGetsTheNameItsFrameHolds() {
        BleModule module = new BleModule(34, 3, MAC, "SERRE DU POTAGER NORD", true);
        module.software = new int[]{3, 2, 0};
        BleInstallActivity install = found(module.attach());
        tapRow(list(install), 0);
        Dialog d = latestDialog();
        EditText name = d.findViewById(R.id.editText);
        name.getText().delete(name.length() - 1, name.length());  // one backspace
        ((android.support.v7.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        tapRow(list(install), 2);
        module.pump();
        waitFor(install::isFinishing);
        // Starting from the module's 21-character name, one backspace would leave 20 characters,
        // yet the module ends with the 16 of "SERRE DU POTAGER", the name its frame holds.
        assertEquals("SERRE DU POTAGER", module.name);
        assertFalse(module.install);
    }

    @Test
    public void aSingleOutputModuleIsInstalledInTheModeChosen() {
        BleModule module = new BleModule(82, 3, MAC, "KRAIN", true);
        BleInstallActivity install = found(module.attach());
        // The misting mode is chosen before row 2, and both the module and the stored product must
        // show it.
        install.findViewById(R.id.mistingButton).performClick();
        tapRow(list(install), 2);
        module.pump();
        waitFor(install::isFinishing);
        assertTrue(module.misting);
        assertFalse(module.install);
        assertTrue(DataManager.getAllProductsInOrder().get(0).mMiD.isMisting());
    }

    @Test
    public void cancelEndsTheInstallationButKeepsNothing() {
        BleModule module = new BleModule(226, 3, MAC, "KRAIN", true);
        BleInstallActivity install = found(module.attach());
        edit(install, 1, "7654321");
        // Row 3 cancels: the key typed just before is never sent, the screen ends with
        // RESULT_CANCELED and no product is stored.
        tapRow(list(install), 3);
        module.pump();
        waitFor(install::isFinishing);
        assertFalse(module.install);
        assertEquals(1234567, module.key);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(install).getResultCode());
        assertTrue(DataManager.getAllProductsInOrder().isEmpty());
    }

    /** The installation screen of the module the scan found, as WelcomeActivity asks for its type. */
    private static BleInstallActivity found(BleModule module) {
        // The client code extra is fixed at 3, the value every caller gives its module's
        // constructor.
        HelpBlActivity help = open(new Intent(Screens.app(), HelpBlActivity.class)
                .putExtra("fr.welmevio.solemwf.type", module.type).putExtra("fr.welmevio.solemwf.clientCode", 3));
        module.pump();
        tapRow((ListView) help.findViewById(R.id.helpListView), 2);
        BleInstallActivity install = openNext(BleInstallActivity.class);
        module.pump();
        return install;
    }

    private static Intent next() {
        // Robolectric's peek returns the next started activity intent without removing it from the
        // queue.
        return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
    }

    /** The finished screen's result handed to the one that started it, as the system does. */
    private static void result(Activity from, Activity to, Intent started) {
        // A result is only handed back for a screen that has actually finished.
        assertTrue(from.isFinishing());
        shadowOf(to).receiveResult(started, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        // Runs what the receiving screen posted on delivery before the test goes on.
        idle();
    }

    private static void tap(View v) {
        // The text found may sit inside a row whose click listener is on a parent, so parents are
        // climbed until one has a listener.
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        v.performClick();
        idle();
    }

    private static ListView list(BleInstallActivity install) {
        // The installation screen's editable rows live in the list with id section1.
        return install.findViewById(R.id.section1);
    }

    /** Taps a row of the installation list and validates its dialog with the text typed. */
    private static void edit(BleInstallActivity install, int row, String text) {
        tapRow(list(install), row);
        Dialog d = latestDialog();
        ((EditText) d.findViewById(R.id.editText)).setText(text);
        View ok = ((android.support.v7.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE);
        // The positive button must be enabled, so a value the dialog refuses fails the test here
        // rather than later.
        assertTrue(ok.isEnabled());
        ok.performClick();
        idle();
    }
}
