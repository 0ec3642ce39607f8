/*
 * Checks the launch path of the app: starting from the launcher reaches MainActivity with its
 * product list and sign-in button, a product saved beforehand is listed and opens its BLE screen
 * when tapped, and the floating button starts the product choice. Each test reads the activity the
 * app started from the Robolectric application shadow rather than opening it.
 */
package fr.welmevio.solemwf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import fr.welmevio.solemwf.activities.MainActivity;
import fr.welmevio.solemwf.activities.ModuleBleActivity;
import fr.welmevio.solemwf.activities.WelcomeActivity;
import fr.welmevio.solemwf.custom_views.CustomGridView;
import fr.welmevio.stubs.StartProgram;
import fr.welmevio.wfblshared.blwfproducts.BLIS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void theLauncherReachesTheHomeScreenWithItsProductAndLoginPages() {
        // Starts the app as the launcher does and returns the activity that ends up in front.
        Activity home = StartProgram.startFromLauncher();

        assertTrue(home instanceof MainActivity);
        assertTrue(StartProgram.visibleTexts(home.getWindow().getDecorView())
                .contains(home.getString(R.string.Modules)));
        assertNotNull(home.findViewById(R.id.sign_in_button));
    }

    @Test
    public void aSavedProductIsListedAndATapOpensItsScreen() {
        // Saved before the launcher starts, so the home list is built with it.
        BLIS product = new BLIS();
        product.mMD.setType(34);
        // The first two hex digits, 22, match type 34 as Screens.saveBle builds a serial number.
        product.mMD.setSN("220C0102030003");
        product.mMD.setAddress("C8B961010203");
        product.mGD.setName("POTAGER");
        DataManager.saveProduct(product);

        Activity home = StartProgram.startFromLauncher();
        assertTrue(StartProgram.visibleTexts(home.getWindow().getDecorView()).contains("POTAGER"));

        CustomGridView grid = Screens.find(home.getWindow().getDecorView(), CustomGridView.class);
        // Taps the first tile, which is the only product saved in this test.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        // The click handler may post its work to the main thread, so the looper runs before the
        // started intent is read.
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ModuleBleActivity.class.getName(), started.getComponent().getClassName());
        // The tap also makes the tapped product the app's current one, read back here through its
        // serial number.
        assertEquals("220C0102030003", ((App) RuntimeEnvironment.getApplication()).getOrgProduct().mMD.getSN());
    }

    @Test
    public void theFabOpensTheProductChoice() {
        Activity home = StartProgram.startFromLauncher();

        // The click alone is enough here: the test reads only the intent it started, without
        // running the main looper.
        home.findViewById(R.id.FAB).performClick();

        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), started.getComponent().getClassName());
    }

}
