/*
 * Drives the irrigation module screen over Bluetooth from a launch like the user's. openModule
 * saves a product, starts the app, lets the home screen's scan find the attached module, taps it
 * and builds ModuleBleActivity from the intent that tap starts. child opens a row's screen and
 * pauses the module screen, and back resumes it. press, button and turn act as a user would, each
 * ending with idle(). Only openModule sets screen, so every helper that reads it needs openModule
 * first.
 */
package fr.welmevio.solemwf.ble;

import static fr.welmevio.solemwf.Screens.app;
import static fr.welmevio.solemwf.Screens.idle;
import static fr.welmevio.solemwf.Screens.latestDialog;
import static fr.welmevio.solemwf.Screens.openNext;
import static fr.welmevio.solemwf.Screens.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import fr.welmevio.solemwf.Screens;
import fr.welmevio.solemwf.App;
import fr.welmevio.solemwf.DataManager;
import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.activities.AdvancedActivity;
import fr.welmevio.solemwf.activities.ManualBleActivity;
import fr.welmevio.solemwf.activities.ModuleBleActivity;
import fr.welmevio.solemwf.activities.OnOffBleActivity;
import fr.welmevio.solemwf.activities.ProgramActivity;
import fr.welmevio.solemwf.activities.ProgramDureesStationActivity;
import fr.welmevio.solemwf.activities.ProgramStartTimesActivity;
import fr.welmevio.solemwf.activities.ValvesActivity;
import fr.welmevio.solemwf.com.FrameManager;
import fr.welmevio.solemwf.custom_views.CustomGridView;
import fr.welmevio.stubs.StartProgram;
import fr.welmevio.stubs.ble.BleModule;
import fr.welmevio.wfblshared.Product;
import fr.welmevio.wfblshared.blwfproducts.BLIP;
import fr.welmevio.wfblshared.blwfproducts.BLIS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Calendar;

/** The irrigation module screen over Bluetooth and the screens it opens, against the module stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BleIrrigationTest {
    private static final String MAC = "C8:B9:61:01:02:A3";
    /**
     * This is the serial openModule builds for type 226: "%02X" turns 226 into E2, which is
     * followed by the fixed 0C0102A30003.
     */
    private static final String SN = "E20C0102A30003";

    /**
     * JUnit makes a new test instance per method, so each test starts from a fresh type 226 module
     * and may replace it before calling openModule.
     */
    private BleModule module = new BleModule(226, 3, MAC, "JARDIN", false);
    private ActivityController<ModuleBleActivity> screen;

    @Test
    public void theScreenReadsTheModuleAndSetsItsClock() {
        openModule(module.key);

        // The header shows the module's name, JARDIN, not the KRAIN that openModule saves, which
        // proves the name was read from the module.
        assertEquals("JARDIN", ((TextView) screen.get().findViewById(R.id.enteteTextView)).getText().toString());
        // Only the year is compared, so the test does not depend on the exact moment the clock was
        // set.
        assertEquals(Calendar.getInstance().get(Calendar.YEAR), module.clock.get(Calendar.YEAR));
    }

    @Test
    public void aV3ModuleIsReadWithItsOwnFrames() {
        module = new BleModule(34, 3, MAC, "JARDIN", false);
        // openModule saves this as the product's version "3.2", keeping only the first two
        // numbers.
        module.software = new int[]{3, 2, 0};
        BLIS programmed = new BLIS();                   // the module holds a program already
        programmed.mID.mPrograms[1].setStartTimeAtIndex(0, 7 * 60);
        programmed.mID.mStations[4].setName("HAIE");
        // Each frame FrameManager builds for this BLIS configuration is handed to module.answer.
        // The module then holds start 7 * 60 = 420 (07:00) on programs[1] and the name HAIE on
        // station 4 before the screen reads it.
        for (byte[] frame : new FrameManager(app(), programmed).configuration_IP_IS_Request(programmed)) {
            module.answer(frame);
        }
        openModule(module.key);

        assertEquals("JARDIN", ((TextView) screen.get().findViewById(R.id.enteteTextView)).getText().toString());
        Product read = DataManager.loadProduct(34, "220C0102A30003");
        assertEquals(7 * 60, read.mID.mPrograms[1].getStartTimes()[0]);
        assertEquals("HAIE", read.mID.mStations[4].getName());
        assertEquals(Calendar.getInstance().get(Calendar.YEAR), module.clock.get(Calendar.YEAR));
    }

    @Test
    public void aModuleWhoseKeyChangedIsReadOnceTheUserGivesIt() {
        // A saved key of 1111 differs from the module's, so the screen asks for the key, and the
        // latest dialog is that request.
        openModule(1111);
        Dialog ask = latestDialog();
        ((EditText) ask.findViewById(R.id.editText)).setText(String.valueOf(module.key));
        button(ask, DialogInterface.BUTTON_POSITIVE);
        module.pump();

        // The typed key is saved in the product, and the read then goes on, as the clock shows.
        assertEquals(module.key, DataManager.loadProduct(226, SN).mGD.getBluetoothKey());
        assertEquals(Calendar.getInstance().get(Calendar.YEAR), module.clock.get(Calendar.YEAR));
    }

    @Test
    public void aManualRunStartsTheStationChosenAndStopStopsIt() {
        openModule(module.key);
        ManualBleActivity manual = child(0, ManualBleActivity.class);
        // This button chooses station 3, the output the module then reports running.
        manual.findViewById(R.id.button3).performClick();
        // Five minutes turned here come back from the module as 300 s remaining.
        turn(manual.findViewById(R.id.minutePicker), 5);
        press(manual.findViewById(R.id.sendButton));
        module.pump();

        assertEquals(3, module.runOutput);
        assertEquals(300, module.remaining);

        press(manual.findViewById(R.id.stopButton));
        module.pump();
        assertEquals(0, module.runOutput);
    }

    @Test
    public void theModuleIsSwitchedOffForDaysThenOn() {
        openModule(module.key);
        OnOffBleActivity onOff = child(2, OnOffBleActivity.class);
        onOff.findViewById(R.id.offRadioButton).performClick();
        // Three days off, which the module keeps as its rainDelay.
        turn(onOff.findViewById(R.id.offDaysPicker), 3);
        press(onOff.findViewById(R.id.sendButton));
        module.pump();
        assertFalse(module.on);
        assertEquals(3, module.rainDelay);

        // Switching back on needs no send press: the click alone, once pumped, turns the module on
        // and clears the delay.
        onOff.findViewById(R.id.onRadioButton).performClick();
        module.pump();
        assertTrue(module.on);
        assertEquals(0, module.rainDelay);
    }

    @Test
    public void aStartTimeAndAStationDurationEditedAreSentToTheModule() {
        openModule(module.key);
        ProgramActivity programs = child(1, ProgramActivity.class);
        // Row 0 of section 2 opens the start times; row 1 opens the station durations.
        tapRow(programs.findViewById(R.id.section2), 0);
        ProgramStartTimesActivity starts = openNext(ProgramStartTimesActivity.class);
        tapRow(starts.findViewById(R.id.timesListView), 0);
        TimePicker time = latestDialog().findViewById(R.id.timePicker);
        time.setCurrentHour(6);
        time.setCurrentMinute(30);
        button(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        starts.onBackPressed();
        tapRow(programs.findViewById(R.id.section2), 1);
        ProgramDureesStationActivity durations = openNext(ProgramDureesStationActivity.class);
        // Row 2 is the third station, whose duration lands at bytes 6 to 8 below.
        tapRow(durations.findViewById(R.id.timesListView), 2);
        ((NumberPicker) latestDialog().findViewById(R.id.minutePicker)).setValue(10);
        button(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        durations.onBackPressed();
        // Closes the program screen as its done button would; the module screen is then resumed
        // before its send button is pressed.
        programs.onClickDone(null);
        back();
        press(screen.get().findViewById(R.id.sendButton));
        module.pump();

        byte[] times = module.block(0x37, 0x10, 1);
        // Start times are two big-endian bytes of minutes: 6 * 60 + 30 = 390, sent as 0x01 0x86.
        assertEquals(6 * 60 + 30, (times[0] & 0xFF) << 8 | times[1] & 0xFF);
        byte[] durees = module.block(0x37, 0x10, 2);
        // Durations take three big-endian bytes of seconds per station, so the third station sits
        // at bytes 6 to 8, and 10 min gives 600.
        assertEquals(600, (durees[6] & 0xFF) << 16 | (durees[7] & 0xFF) << 8 | durees[8] & 0xFF);
    }

    @Test
    public void aNewNameIsWrittenBeforeTheProgramming() {
        holdsProgramA();
        openModule(module.key);
        // Tapping the header opens the name dialog, whose field is R.id.nameEditText rather than
        // R.id.editText.
        screen.get().findViewById(R.id.enteteTextView).performClick();
        Dialog name = latestDialog();
        ((EditText) name.findViewById(R.id.nameEditText)).setText("POTAGER");
        button(name, DialogInterface.BUTTON_POSITIVE);
        press(screen.get().findViewById(R.id.sendButton));
        module.pump();

        assertEquals("POTAGER", module.name);
        assertEquals("POTAGER", DataManager.loadProduct(226, SN).mGD.getName());
    }

    @Test
    public void theMasterValveDelayIsSentWithTheBudgetsOptionsAndDayOffTheModuleHas() {
        // The module's block is copied, edited and put back in config before the screen opens, so
        // the read brings in values the app never set.
        byte[] carac = module.block(0x3F, 0, 0).clone();
        carac[15] = 80;                                 // July at 80 %
        module.config.put(0x3F << 16, carac);
        byte[] options = module.block(0x3F, 0, 1).clone();
        options[10] = 0x20;                             // station 2 on the master valve
        options[13] = 25;                               // day off: 25 December
        options[14] = 12;
        module.config.put(0x3F << 16 | 1, options);
        openModule(module.key);
        AdvancedActivity advanced = child(3, AdvancedActivity.class);
        turn(advanced.findViewById(R.id.tmvPicker), 30);
        press(advanced.findViewById(R.id.sendButton));
        module.pump();

        // Byte 0 carries the 30 turned on the picker, while the seeded bytes come back unchanged,
        // so sending the delay keeps what the module already held.
        assertEquals(30, module.block(0x3F, 0, 0)[0]);
        assertEquals(80, module.block(0x3F, 0, 0)[15]);
        assertEquals(0x20, module.block(0x3F, 0, 1)[10]);
        assertEquals(25, module.block(0x3F, 0, 1)[13]);
        assertEquals(12, module.block(0x3F, 0, 1)[14]);
    }

    @Test
    public void aStationDurationChangedOnTapOfTheModulePictureIsSent() {
        holdsProgramA();
        openModule(module.key);
        screen.get().findViewById(R.id.productImageView).performClick();
        // The picture tap does not go through child, so the module screen is paused by hand here,
        // as child would do.
        screen.pause();
        ValvesActivity valves = openNext(ValvesActivity.class);
        tapRow(valves.findViewById(R.id.section1), 0);              // station 1's duration: 20 min
        ((NumberPicker) latestDialog().findViewById(R.id.minutePicker)).setValue(20);
        button(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        valves.onBackPressed();
        back();
        press(screen.get().findViewById(R.id.sendButton));
        module.pump();

        byte[] durees = module.block(0x37, 0x10, 2);
        // Station 1's duration is the first three bytes: 20 min is 1200 s.
        assertEquals(1200, (durees[0] & 0xFF) << 16 | (durees[1] & 0xFF) << 8 | durees[2] & 0xFF);
    }

    /** The module holds a program already: program A waters station 1 for 10 min at 06:00. */
    private void holdsProgramA() {
        BLIP programmed = new BLIP();
        // The start is 6 * 60 = 360 min, 06:00, and the duration is in seconds, 600 for 10 min.
        programmed.mID.mPrograms[0].setStartTimeAtIndex(0, 6 * 60);
        programmed.mID.mPrograms[0].setDureeStation(0, 600);
        // The frames configurationRequestNG builds for this product are handed to the module, so
        // it answers reads with program A.
        for (byte[] frame : new FrameManager(app(), programmed).configurationRequestNG(programmed, null)) {
            module.answer(frame);
        }
    }

    /** The module saved as its installation leaves it, found by the home screen's scan, then tapped. */
    private void openModule(int key) {
        // Only type 34 is saved as BLIS; every other type, 226 included, is saved as BLIP.
        Product product = module.type == 34 ? new BLIS() : new BLIP();
        product.mMD.setSN(String.format("%02X0C0102A30003", module.type));
        product.mMD.setAddress("C8B9610102A3");
        // Only the first two software numbers form the version: {3, 2, 0} gives "3.2".
        product.mMD.setVSoft(module.software[0] + "." + module.software[1]);
        product.mGD.setName("KRAIN");
        // A key other than module.key makes the screen ask for it, which
        // aModuleWhoseKeyChangedIsReadOnceTheUserGivesIt relies on.
        product.mGD.setBluetoothKey(key);
        // The product is saved before the module is attached and the app launched, so the home
        // screen lists it.
        DataManager.saveProduct(product);
        module.attach();
        App.mBleFeature = true;                         // the phone has Bluetooth LE from its start
        Activity home = StartProgram.startFromLauncher();
        // Lets the scan reach the module before the grid is searched; the saved product is the
        // grid's only item, at position 0.
        module.pump();
        CustomGridView grid = Screens.find(home.getWindow().getDecorView(), CustomGridView.class);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        idle();
        // Robolectric records the started intent instead of launching it. The test therefore
        // checks its target and builds the activity itself with an ActivityController, which it
        // keeps so it can pause and resume the screen later.
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(ModuleBleActivity.class.getName(), intent.getComponent().getClassName());
        screen = Robolectric.buildActivity(ModuleBleActivity.class, intent).setup();
        module.pump();
    }

    /** The screen a row of the module screen opens, the module screen paused behind it. */
    private <T extends Activity> T child(int row, Class<T> type) {
        ListView rows = screen.get().findViewById(R.id.section1);
        assertTrue(row < rows.getCount());             // a row the list shows
        tapRow(rows, row);
        screen.pause();
        return openNext(type);
    }

    /** Back on the module screen. */
    private void back() {
        screen.resume();
        idle();
    }

    /** A tap on a button the user can reach: shown and enabled. */
    private static void press(View button) {
        // performClick fires even on a hidden or disabled view, so this check keeps tests from
        // pressing what a user could not reach.
        assertTrue(button.isShown() && button.isEnabled());
        button.performClick();
        idle();
    }

    private static void button(Dialog dialog, int which) {
        // Dialogs here come as either the framework or the support AlertDialog; anything else
        // throws ClassCastException in the cast.
        if (dialog instanceof AlertDialog) {
            ((AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((android.support.v7.app.AlertDialog) dialog).getButton(which).performClick();
        }
        idle();
    }

    /** The picker turned by the user to the value. */
    private static void turn(NumberPicker picker, int value) {
        // NumberPicker.setValue does not call the OnValueChangeListener, so the listener held by
        // Robolectric's shadow is called by hand with the old and new values, as a user's scroll
        // would.
        int old = picker.getValue();
        picker.setValue(value);
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, value);
        idle();
    }

}
