/*
 * Drives the settings page reached from a product screen's info menu, then checks what reached the
 * BleModule object. Each test attaches a module, opens its product screen with Screens.openBle,
 * clicks R.id.info and takes the started InfoBleNGActivity with Screens.openNext. Rows and buttons
 * are then worked through the dialog helpers ok and enter. module.pump() follows each action that
 * should send frames, so the module has answered before its fields and blocks are read.
 */
package fr.welmevio.solemwf.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import fr.welmevio.solemwf.DataManager;
import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.Screens;
import fr.welmevio.solemwf.activities.InfoBleNGActivity;
import fr.welmevio.solemwf.activities.LightBleActivity;
import fr.welmevio.solemwf.activities.MistingNrActivity;
import fr.welmevio.solemwf.activities.ModuleBleActivity;
import fr.welmevio.stubs.ble.BleModule;
import fr.welmevio.wfblshared.blwfproducts.BLIS;
import fr.welmevio.wfblshared.blwfproducts.BLNR;
import fr.welmevio.wfblshared.blwfproducts.BLOL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** The settings page (InfoBleNGActivity) reached from the product screens' info menu. */
@RunWith(RobolectricTestRunner.class)
public class BleInfoTest {
    private static final String MAC = "C8:B9:61:01:02:A3";

    @Test
    public void productAndLineNamesEditedThereAreSentByTheLightScreen() {
        // Type 66 goes with the BLOL product that openBle builds; attach() returns the module
        // itself, so the chained call still yields it.
        BleModule module = new BleModule(66, 3, MAC, "Eclairage", false).attach();
        // All four lines start at mode 2, the value BleLightTest marks as off.
        module.lineMode = new int[]{2, 2, 2, 2};
        LightBleActivity light = Screens.openBle(BLOL::new, module, LightBleActivity.class);
        shadowOf(light).clickMenuItem(R.id.info);
        InfoBleNGActivity info = Screens.openNext(InfoBleNGActivity.class);

        Screens.tapRow((ListView) info.findViewById(R.id.section1), 0);
        enter(Screens.latestDialog(), "Terrasse");
        Screens.tapRow((ListView) info.findViewById(R.id.section2), 1);
        enter(Screens.latestDialog(), "Allee");
        // The names stay on the phone up to here. Leaving the page and pressing the light screen's
        // send button is what writes them, unlike the key and station name in the next test.
        info.onBackPressed();
        Screens.idle();
        light.findViewById(R.id.sendButton).performClick();
        module.pump();

        assertEquals("Terrasse", module.name);
        // Only the first five bytes, the length of "Allee", are decoded, so whatever fills the
        // rest of the block is not compared.
        assertEquals("Allee", new String(Arrays.copyOf(module.block(0x15, 0, 7), 5), StandardCharsets.UTF_8));
    }

    @Test
    public void keyAndStationNameAreWrittenToTheModuleAtOnce() {
        BleModule module = new BleModule(34, 3, MAC, "Jardin", false).attach();
        ModuleBleActivity screen = Screens.openBle(BLIS::new, module, ModuleBleActivity.class);
        shadowOf(screen).clickMenuItem(R.id.info);
        InfoBleNGActivity info = Screens.openNext(InfoBleNGActivity.class);

        // Row 1 of section 1 edits the key. Each edit is pumped straight after its dialog, with no
        // send button, because these two settings go to the module as soon as they are confirmed.
        Screens.tapRow((ListView) info.findViewById(R.id.section1), 1);
        enter(Screens.latestDialog(), "7654321");
        module.pump();
        Screens.tapRow((ListView) info.findViewById(R.id.section2), 2);
        enter(Screens.latestDialog(), "Haie");
        module.pump();

        assertEquals(7654321, module.key);
        // The new key is also in the stored product, loaded by type 34 and the serial of
        // getOrgProduct().
        assertEquals(7654321, DataManager.loadProduct(34, Screens.app().getOrgProduct().mMD.getSN()).mGD.getBluetoothKey());
        assertEquals("Haie", new String(Arrays.copyOf(module.block(0x33, 2, 0), 4), StandardCharsets.UTF_8));
    }

    @Test
    public void switchingToIrrigationTakesTheMistingModuleToTheIrrigationScreen() {
        BleModule module = new BleModule(82, 3, MAC, "Brume", false).attach();
        module.misting = true;
        MistingNrActivity misting = Screens.openBle(BLNR::new, module, MistingNrActivity.class);
        shadowOf(misting).clickMenuItem(R.id.info);
        InfoBleNGActivity info = Screens.openNext(InfoBleNGActivity.class);

        info.findViewById(R.id.irrigationButton).performClick();
        ok(Screens.latestDialog());
        module.pump();

        assertFalse(module.misting);
        assertTrue(info.isFinishing());
        // Robolectric does not hand a finished activity's result back by itself, so the result
        // code InfoBleNGActivity set is fed to the misting screen here; openNext then takes the
        // ModuleBleActivity that screen starts in reply.
        shadowOf(misting).receiveResult(new Intent(misting, InfoBleNGActivity.class), shadowOf(info).getResultCode(), null);
        Screens.openNext(ModuleBleActivity.class);
        assertFalse(DataManager.loadProduct(82, Screens.app().getOrgProduct().mMD.getSN()).mMiD.isMisting());
    }

    @Test
    public void eraseResetsTheMistingSettingsAndStopsMisting() {
        BleModule module = new BleModule(82, 3, MAC, "Brume", false).attach();
        module.misting = true;
        // These are the same twelve bytes BleMistingTest expects after its send: a span of 90 s,
        // an interval of 0x1C20 = 7200 s, and a slot from 0x01E0 = 480 to 0x0438 = 1080.
        module.config.put(0x230000, new byte[]{0, 0, 90, 0, 0, 0x1C, 0x20, (byte) 0xA0, 1, (byte) 0xE0, 4, 0x38});
        MistingNrActivity misting = Screens.openBle(BLNR::new, module, MistingNrActivity.class);
        shadowOf(misting).clickMenuItem(R.id.info);
        InfoBleNGActivity info = Screens.openNext(InfoBleNGActivity.class);

        Screens.tapRow((ListView) info.findViewById(R.id.section3), 3);
        ok(Screens.latestDialog());
        module.pump();

        // State 2 is what BleMistingTest seeds before choosing auto mode, which turns it to 3.
        assertEquals(2, module.mistingState);
        // span 5 s, interval 30 s, every day, no slot
        assertArrayEquals(new byte[]{0, 0, 5, 0, 0, 0, 30, (byte) 0xFE, 5, (byte) 0xA0, 5, (byte) 0xA0}, module.block(0x23, 0, 0));
    }

    /**
     * Casts to the support AlertDialog, so a framework AlertDialog would throw ClassCastException;
     * idle() runs the work the click posts.
     */
    private static void ok(Dialog d) {
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
    }

    /**
     * Every text dialog on this page uses R.id.editText.
     */
    private static void enter(Dialog d, String text) {
        ((EditText) d.findViewById(R.id.editText)).setText(text);
        ok(d);
    }
}
