/*
 * Opens the demo screen on a saved product whose connection already holds a scanned BLE device,
 * then checks the button's cycle. The button is enabled once the module has answered. A click sets
 * the module's output to 1 and disables the button. One second of looper time later, the output is
 * back at 0 and the button is enabled again. Each pump lets the module handle what the screen sent
 * since the last one.
 */
package fr.welmevio.solemwf.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.Screens;
import fr.welmevio.solemwf.activities.TryMeActivity;
import fr.welmevio.stubs.ble.BleModule;
import fr.welmevio.wfblshared.Product;
import fr.welmevio.wfblshared.blwfproducts.BLNR;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The demo screen, which nothing in this build starts: opened on a module found by a scan. */
@RunWith(RobolectricTestRunner.class)
public class TryMeTest {

    @Test
    public void theButtonWatersOneSecondThenStops() {
        BleModule module = new BleModule(82, 3, "C8:B9:61:01:02:A3", "Serre", false).attach();
        Product product = Screens.saveBle(BLNR::new, module);
        // The device must be set before the screen opens, because the screen is opened right after
        // this with nothing else to reach the module.
        product.mCD.setBluetoothDevice(module.device());            // found by a scan
        // The intent below carries no product, so the screen has to work on the one the
        // application holds as its current product.
        Screens.app().setOrgProduct(product);
        TryMeActivity tryMe = Screens.open(new Intent(Screens.app(), TryMeActivity.class));
        module.pump();
        View button = tryMe.findViewById(R.id.tryMe);
        assertTrue(button.isEnabled());                             // identified: the module answered

        button.performClick();
        module.pump();
        // runOutput 1 is the watering the click started; the disabled button keeps a second run
        // from starting while it lasts.
        assertEquals(1, module.runOutput);
        assertFalse(button.isEnabled());
        // Exactly one second of looper time runs the stop that is due; the pump after it lets the
        // module receive that stop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        module.pump();

        assertEquals(0, module.runOutput);
        assertTrue(button.isEnabled());
    }
}
