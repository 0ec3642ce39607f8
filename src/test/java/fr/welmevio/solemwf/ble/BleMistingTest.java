/*
 * Drives the type 82 module, built as BLNR, in both its modes. Misting runs on MistingNrActivity
 * and its picker dialogs; irrigation runs through ModuleBleActivity and its manual and program
 * screens. Tests seed module.misting and mistingState, then edit through pick and ok. pick sets a
 * NumberPicker and returns the dialog, so its calls nest. After the edits, tests send, pump and
 * read the module's state and its blocks 0x23 and 0x07.
 */
package fr.welmevio.solemwf.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.Screens;
import fr.welmevio.solemwf.activities.ManualNrActivity;
import fr.welmevio.solemwf.activities.MistingNrActivity;
import fr.welmevio.solemwf.activities.ModuleBleActivity;
import fr.welmevio.solemwf.activities.ProgramNRActivity;
import fr.welmevio.stubs.ble.BleModule;
import fr.welmevio.wfblshared.blwfproducts.BLNR;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The single-output module (type 82): misting (MistingNrActivity and its dialogs), or irrigation (ManualNr, ProgramNR). */
@RunWith(RobolectricTestRunner.class)
public class BleMistingTest {
    private static final String MAC = "C8:B9:61:01:02:A3";

    @Test
    public void mistingSettingsAndAutoModeAreSentToTheModule() {
        BleModule module = new BleModule(82, 3, MAC, "Brume", false).attach();
        module.misting = true;
        // The mode state is 2 before the test, and choosing auto turns it to 3.
        module.mistingState = 2;
        MistingNrActivity screen = Screens.openBle(BLNR::new, module, MistingNrActivity.class);
        assertNotNull(module.clock);
        ListView section1 = screen.findViewById(R.id.section1);
        ListView section2 = screen.findViewById(R.id.section2);

        Screens.tapRow(section1, 0);                                // span 1 min 30 s
        // 0 h and 1 min give 60 s, and the expected span of 90 s shows that the second picker's
        // value 6 adds 30 s.
        ok(pick(pick(pick(Screens.latestDialog(), R.id.hourPicker, 0), R.id.minutePicker, 1), R.id.secondPicker, 6));
        Screens.tapRow(section1, 1);                                // interval 2 h
        // Day 0 and 2 h give 7200 s, which is sent as 0x1C20.
        ok(pick(pick(pick(pick(Screens.latestDialog(), R.id.dayPicker, 0), R.id.hourPicker, 2), R.id.minutePicker, 0),
                R.id.secondPicker, 0));
        screen.findViewById(R.id.autoButton).performClick();
        Screens.tapRow(section2, 0);                                // Monday and Wednesday
        Dialog days = Screens.latestDialog();
        Screens.tapRow((ListView) days.findViewById(R.id.daysListView), 0);
        // Rows 0 and 2 of the days list are Monday and Wednesday.
        Screens.tapRow((ListView) days.findViewById(R.id.daysListView), 2);
        ok(days);
        Screens.tapRow(section2, 2);                                // 08:00 to 18:00
        Dialog slot = Screens.latestDialog();
        // setTime sets whole hours: 8 gives 480 min (0x01E0) and 18 gives 1080 (0x0438).
        setTime(slot.findViewById(R.id.debutTimePicker), 8);
        setTime(slot.findViewById(R.id.finTimePicker), 18);
        ok(slot);

        screen.findViewById(R.id.sendButton).performClick();
        module.pump();

        assertEquals(3, module.mistingState);
        // span 90 s, 0 days + 7200 s, Monday and Wednesday, 480 to 1080
        assertArrayEquals(new byte[]{0, 0, 90, 0, 0, 0x1C, 0x20, (byte) 0xA0, 1, (byte) 0xE0, 4, 0x38},
                module.block(0x23, 0, 0));
        // The state label is back to synchroOK once the module has answered.
        assertEquals(screen.getString(R.string.synchroOK), ((TextView) screen.findViewById(R.id.stateTextView)).getText());
    }

    @Test
    public void aModeThatCouldNotBeSentIsUndone() {
        BleModule module = new BleModule(82, 3, MAC, "Brume", false).attach();
        module.misting = true;
        module.mistingState = 2;
        MistingNrActivity screen = Screens.openBle(BLNR::new, module, MistingNrActivity.class);
        screen.findViewById(R.id.onButton).performClick();
        // The module is gone before the send, so the On choice cannot reach it and the screen puts
        // the selection back on Off.
        module.gone = true;
        screen.findViewById(R.id.sendButton).performClick();
        module.pump();

        assertTrue(screen.findViewById(R.id.offButton).isSelected());
        assertFalse(screen.findViewById(R.id.onButton).isSelected());
    }

    @Test
    public void aModuleSetToIrrigationElsewhereSendsTheUserToTheIrrigationScreen() {
        BleModule module = new BleModule(82, 3, MAC, "Brume", false).attach();
        module.misting = true;
        Screens.saveBle(BLNR::new, module);
        // The product is saved as misting and the module is flipped afterwards, so the screen
        // reads a mode different from the stored one and shows the change-of-mode message.
        module.misting = false;                                     // switched by another phone
        MistingNrActivity screen = Screens.openBle(module, MistingNrActivity.class);

        Dialog d = Screens.latestDialog();
        assertEquals(String.format(screen.getString(R.string.changementmode), screen.getString(R.string.arrosage)),
                ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        ok(d);
        // Confirming takes the user to the irrigation screen, which openNext picks up.
        Screens.openNext(ModuleBleActivity.class);
    }

    @Test
    public void manualWateringRunsAndStopsTheOutput() {
        BleModule module = new BleModule(82, 3, MAC, "Serre", false).attach();
        ModuleBleActivity home = Screens.openBle(BLNR::new, module, ModuleBleActivity.class);
        Screens.tapRow((ListView) home.findViewById(R.id.section1), 0);
        ManualNrActivity manual = Screens.openNext(ManualNrActivity.class);

        // The single output runs as output 1, and the 2 minutes show as 120 s remaining.
        manual.findViewById(R.id.sendButton).performClick();       // the default 2 minutes
        module.pump();
        assertEquals(1, module.runOutput);
        assertEquals(120, module.remaining);

        manual.findViewById(R.id.stopButton).performClick();
        module.pump();
        assertEquals(0, module.runOutput);
    }

    @Test
    public void theProgramEditedIsSentFromTheModuleScreen() {
        BleModule module = new BleModule(82, 3, MAC, "Serre", false).attach();
        ModuleBleActivity home = Screens.openBle(BLNR::new, module, ModuleBleActivity.class);
        Screens.tapRow((ListView) home.findViewById(R.id.section1), 1);
        ProgramNRActivity program = Screens.openNext(ProgramNRActivity.class);

        Screens.tapRow((ListView) program.findViewById(R.id.section1), 1);        // duration 0:20
        ok(pick(pick(Screens.latestDialog(), R.id.hourPicker, 0), R.id.minutePicker, 20));
        Screens.tapRow((ListView) program.findViewById(R.id.timesListView), 0);   // start 1 at 06:30
        Dialog start = Screens.latestDialog();
        ((TimePicker) start.findViewById(R.id.timePicker)).setCurrentHour(6);
        ((TimePicker) start.findViewById(R.id.timePicker)).setCurrentMinute(30);
        ok(start);
        program.onBackPressed();
        Screens.idle();

        // The program is sent from the module screen, after going back to it, not from
        // ProgramNRActivity.
        home.findViewById(R.id.sendButton).performClick();
        module.pump();

        // Start 1 sits at bytes 9 and 10 of block 0: 6 * 60 + 30 = 390 = 0x0186.
        assertArrayEquals(new byte[]{1, (byte) 0x86}, Arrays.copyOfRange(module.block(0x07, 0, 0), 9, 11));
        // Bytes 10 and 11 of block 1 hold the 20 minutes picked.
        assertArrayEquals(new byte[]{0, 20}, Arrays.copyOfRange(module.block(0x07, 0, 1), 10, 12));
    }

    /**
     * NumberPicker.setValue calls no change listener. Returning the same dialog lets pick calls
     * nest around one dialog.
     */
    private static Dialog pick(Dialog d, int id, int value) {
        ((NumberPicker) d.findViewById(id)).setValue(value);
        return d;
    }

    /**
     * Clicks the support AlertDialog's positive button and runs the work the click posts.
     */
    private static void ok(Dialog d) {
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
    }

    private static void setTime(TimePicker picker, int hour) {
        picker.setCurrentHour(hour);
        // Minutes are always 0, so every time set through this helper is a whole hour.
        picker.setCurrentMinute(0);
    }
}
