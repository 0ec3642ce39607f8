/*
 * Runs the Bluetooth firmware update end to end: the module screen offers it, BleDfuActivity runs
 * it, and its result goes back to the module screen. acceptOffer sets the location permission and
 * provider, builds a BLIS module one version behind its update, opens its screen, accepts the
 * offer and opens the update screen. runUntil alternates module.pump() with 5 s steps of the main
 * looper clock, and backToScreen drives the module screen back to the front in the order the
 * system uses. The fields are shared between acceptOffer and backToScreen, so backToScreen needs
 * acceptOffer to have run first.
 */
package fr.welmevio.solemwf.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.Screens;
import fr.welmevio.solemwf.activities.BleDfuActivity;
import fr.welmevio.solemwf.activities.ModuleBleActivity;
import fr.welmevio.stubs.StartProgram;
import fr.welmevio.stubs.ble.BleModule;
import fr.welmevio.wfblshared.blwfproducts.BLIS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The Bluetooth firmware update, offered by the module screen and run by BleDfuActivity against the module stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BleDfuTest {

    /**
     * The module used in the current test, set by acceptOffer.
     */
    private BleModule module;
    /**
     * The module screen that started the update screen for a result.
     */
    private ModuleBleActivity screen;
    /**
     * Drives the module screen's lifecycle callbacks by hand, since that screen was not built
     * through a controller here.
     */
    private final Instrumentation life = new Instrumentation();
    /**
     * The module screen's start request, kept so backToScreen can answer it with the same intent.
     */
    private ShadowActivity.IntentForResult request;

    @Test
    public void theAcceptedUpdateRunsToItsEndAndTheModuleComesBackUpToDate() {
        BleDfuActivity dfu = acceptOffer(true);
        // The update runs on moved clock time, with the module answering at each step, until the
        // update screen finishes.
        runUntil(dfu::isFinishing);

        ProgressDialog progress = (ProgressDialog) Screens.latestDialog();
        // The progress dialog is left showing full progress and the finished message.
        assertTrue(texts(progress).containsAll(Arrays.asList("100%", dfu.getString(R.string.majterminee))));
        assertTrue(new String(module.image, StandardCharsets.US_ASCII).contains("TYPE 34 VERSION 5.1.4"));
        assertEquals(Activity.RESULT_OK, shadowOf(dfu).getResultCode());

        backToScreen(dfu);
        assertTrue(Screens.app().getOrgProduct().mCD.isOnline());
        assertEquals("5.1.4", Screens.app().getOrgProduct().mMD.getVSoftString());
        // After the update, the module screen shows no offer dialog, as the software is now
        // current.
        assertFalse(Screens.latestDialog() instanceof AlertDialog);     // no update offered any more
    }

    @Test
    public void refusingTheLocationTheUpdateNeedsLeavesTheModuleAsItWas() {
        BleDfuActivity dfu = acceptOffer(false);
        AlertDialog ask = (AlertDialog) Screens.latestDialog();
        // The location request joins two strings with a space in one message.
        assertTrue(texts(ask).contains(dfu.getString(R.string.locationPermissionInfo) + " " + dfu.getString(R.string.locationRequest)));

        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        module.pump();
        assertTrue(dfu.isFinishing());
        // Refusing starts no service, so no update begins and the module keeps 5.1.0.
        assertNull(shadowOf(Screens.app()).peekNextStartedService());
        assertFalse(module.dfu);
        assertArrayEquals(new int[]{5, 1, 0}, module.software);
    }

    @Test
    public void aModuleGoneDuringTheUpdateEndsInAFailureShown() {
        BleDfuActivity dfu = acceptOffer(true);
        module.pump();                                          // read and sent to its bootloader
        // The update has reached the module before it goes missing.
        assertTrue(module.dfu);
        module.gone = true;
        runUntil(dfu::isFinishing);

        assertTrue(texts(Screens.latestDialog()).contains(dfu.getString(R.string.majechouee)));
        // The failure is reported to the caller as RESULT_DFU_BLE_ERROR, and the module keeps no
        // image.
        assertEquals(BleDfuActivity.RESULT_DFU_BLE_ERROR, shadowOf(dfu).getResultCode());
        assertNull(module.image);

        backToScreen(dfu);
        // Once back, the module screen sees the module gone and shows the product offline.
        assertFalse(Screens.app().getOrgProduct().mCD.isOnline());
    }

    /**
     * A BLIS one version behind the image its type gets, opened from the home list; the update the
     * screen offers is accepted, and the update screen opens with the location on or off.
     */
    private BleDfuActivity acceptOffer(boolean locationOn) {
        // The permission is always granted; only the GPS provider setting differs between the
        // tests.
        shadowOf(Screens.app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) Screens.app().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, locationOn);
        module = new BleModule(34, 3, "C8:B9:61:01:02:A3", "Jardin", false).attach();
        // Current software 5.1.0 against an update of 5.1.4, so the module screen offers the
        // update as it opens.
        module.software = new int[]{5, 1, 0};
        module.updateSoftware = new int[]{5, 1, 4};
        screen = Screens.openBle(BLIS::new, module, ModuleBleActivity.class);

        AlertDialog offer = (AlertDialog) Screens.latestDialog();
        assertEquals(screen.getString(R.string.miseajour), offer.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
        request = shadowOf(screen).peekNextStartedActivityForResult();
        // The request code the module screen uses to start the update screen.
        assertEquals(4641, request.requestCode);
        // Pause and stop, as when the update screen covers the module screen.
        life.callActivityOnPause(screen);
        life.callActivityOnStop(screen);
        return Screens.openNext(BleDfuActivity.class);
    }

    /** The update screen's result to the module screen, which comes back to the front. */
    private void backToScreen(BleDfuActivity dfu) {
        // Restart and start come before the result, and resume after it, as the system delivers a
        // result to an activity coming back to the front.
        life.callActivityOnRestart(screen);
        life.callActivityOnStart(screen);
        shadowOf(screen).receiveResult(request.intent, shadowOf(dfu).getResultCode(), shadowOf(dfu).getResultIntent());
        life.callActivityOnResume(screen);
        // Lets the module answer the module screen as it resumes.
        module.pump();
    }

    /** The module and the app run, the clock moving past the update's waits, until done holds. */
    private void runUntil(BooleanSupplier done) {
        // At most 20 rounds, about 100 s of main looper time, before the assertion below fails.
        for (int i = 0; i < 20 && !done.getAsBoolean(); i++) {
            module.pump();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        }
        assertTrue(done.getAsBoolean());
    }

    private static List<String> texts(Dialog dialog) {
        // Texts shown in the dialog's window, read from its decor view.
        return StartProgram.visibleTexts(dialog.getWindow().getDecorView());
    }
}
