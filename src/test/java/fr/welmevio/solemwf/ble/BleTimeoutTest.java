/*
 * Drives a light module into silence after a pull to refresh and checks the two wait dialogs it
 * then gets in turn. The first dialog offers to continue. The second only reports the module out
 * of reach, and after it the product's connection is offline. Time moves on through the main
 * looper, 11 seconds per dialog, so each 10-second wait runs out without real waiting.
 */
package fr.welmevio.solemwf.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.Screens;
import fr.welmevio.solemwf.activities.LightBleActivity;
import fr.welmevio.stubs.ble.BleModule;
import fr.welmevio.wfblshared.blwfproducts.BLOL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** BaseActivity's two timeout dialogs, on a module that stops answering (messages 4904, 4905). */
@RunWith(RobolectricTestRunner.class)
public class BleTimeoutTest {

    @Test
    public void continueWaitsOnceMoreThenTheModuleIsShownOutOfReach() {
        // attach() is called as the module is built, so the screen opened next can reach it.
        BleModule module = new BleModule(66, 3, "C8:B9:61:01:02:A3", "Eclairage", false).attach();
        LightBleActivity light = Screens.openBle(BLOL::new, module, LightBleActivity.class);
        // The module goes silent only after the screen has opened, so the opening exchange
        // completes and only the refresh goes unanswered.
        module.silent = true;
        light.onClickRefresh(null);                                 // the pull to refresh
        module.pump();

        AlertDialog first = waitedDialog();
        // The first dialog joins the out-of-reach text and the continue prompt with one space; the
        // second dialog, checked below, has no prompt.
        assertEquals(light.getString(R.string.horsdeportee) + " " + light.getString(R.string.appuyercontinuer), message(first));
        first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();     // continue
        // Pressing continue starts one more full wait, so the second dialog also needs the clock
        // moved past 10 s.
        AlertDialog second = waitedDialog();
        assertEquals(light.getString(R.string.horsdeportee), message(second));
        second.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();

        // The out-of-reach state is read from the product held by the application object, not from
        // the screen.
        assertFalse(Screens.app().getOrgProduct().mCD.isOnline());
    }

    /** The dialog shown once the BLE wait (10 s) has run out. */
    private static AlertDialog waitedDialog() {
        // 11 s is one second past the 10 s wait, so the timeout task is due within the span
        // idleFor runs, and its dialog is the latest shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        return (AlertDialog) Screens.latestDialog();
    }

    private static String message(AlertDialog d) {
        // The message is read from the platform's standard message view inside the AlertDialog.
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }
}
