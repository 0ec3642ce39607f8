/*
 * Exercises the lighting screen LightTcpActivity in two ways. A software 3.2 module is opened from
 * the home list like a user would, changed and sent. A software 4.0 module's screen is built
 * directly after setting App's products by hand. The lights helper seeds both modules with the
 * same line, and assertions read the WifiModuleState or the App's product data.
 */
package fr.welmevio.solemwf.tcp;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import fr.welmevio.solemwf.App;
import fr.welmevio.solemwf.DataManager;
import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.Screens;
import fr.welmevio.solemwf.activities.LightTcpActivity;
import fr.welmevio.stubs.WifiModuleState;
import fr.welmevio.wfblshared.Product;
import fr.welmevio.wfblshared.blwfproducts.WFOL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** A lighting module over TCP (LightTcpActivity), against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LightTcpTest extends TcpJob {
    static final String SN = "43048282820003";

    /** Line 1 "Porch" on its schedule (auto). */
    private WifiModuleState lights(String vsoft) throws Exception {
        // Type 67 with 4 outputs, named "LIGHTS", where the stored products carry their own names.
        WifiModuleState m = standIn(MODULE_IP, new WifiModuleState(67, 4, SN, null, "LIGHTS"));
        m.vsoft = vsoft;
        m.lines[0].put("name", "Porch");
        // 2 is the line state the helper's doc calls auto. Switching the line off is expected to
        // leave 0.
        m.lineState[0] = 2;
        return m;
    }

    @Test
    public void aLineSwitchedOffIsTransmitted() throws Exception {
        WifiModuleState m = lights("3.2");
        ActivityController<LightTcpActivity> screen = openFromList(product(new WFOL(), 67, 4, SN, "3.2", "OLD"), LightTcpActivity.class);
        served("statut");
        assertEquals(screen.get().getString(R.string.synchroOK),             // nothing to send yet
                ((TextView) screen.get().findViewById(R.id.stateTextView)).getText().toString());

        ListView lines = (ListView) screen.get().findViewById(R.id.section1);
        View line1 = lines.getAdapter().getView(0, null, lines);
        assertEquals("Porch", ((TextView) line1.findViewById(R.id.nomLigneTextView)).getText().toString());
        line1.findViewById(R.id.offRadioButton).performClick();
        Screens.idle();
        // Clearing the log makes served("eclairage") wait for this send only.
        standIn.served.clear();
        click(screen.get(), R.id.sendButton);
        served("eclairage");
        assertEquals(0, m.lineState[0]);
        assertEquals("Porch", m.lines[0].getString("name"));
    }

    @Test
    public void aModuleOfSoftware4IsReadWhenItsScreenOpens() throws Exception {
        lights("4.0");
        App app = Screens.app();
        // the TCP screen given a module of software 4, App set as ProductFragment.handleGridClick sets it
        Product p = product(new WFOL(), 67, 4, SN, "4.0", "LIGHTS");
        // Saved before the copy is loaded, so loadProduct returns a separate instance to act as
        // the working copy.
        DataManager.saveProduct(p);
        p.mCD.setAddress(MODULE_IP);
        p.mCD.setOnline();
        p.SetXMLLink(app.mXMLLink);
        Product copy = DataManager.loadProduct(67, SN);
        // Gives the copy the address and online state just set on p.
        p.mCD.copyFieldsTo(copy.mCD);
        app.setOrgProduct(p);
        app.setCpyProduct(copy);
        app.setLastProduct(DataManager.loadCurrentProduct(SN));
        // setup runs create, start and resume, which alone must start the read.
        Robolectric.buildActivity(LightTcpActivity.class, new Intent(app, LightTcpActivity.class)).setup();
        // Opening the screen must make the app send "lecture". The line name then has to appear in
        // the original product's mRD.
        served("lecture");
        assertEquals("Porch", app.getOrgProduct().mRD.mLines[0].getName());
    }
}
