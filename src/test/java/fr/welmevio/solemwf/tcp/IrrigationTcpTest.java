/*
 * Drives the irrigation module screen against a TcpModuleStandIn, from tapping the saved product
 * in the home list to checking what the module holds after each command. Every test calls open
 * first. It seeds the WifiModuleState, opens ModuleTcpActivity and waits for the first status
 * exchange. The row, back and transmit helpers then move between sub-screens and press send.
 * Assertions read the WifiModuleState fields directly, so they check what the app transmitted
 * rather than what the screen shows.
 */
package fr.welmevio.solemwf.tcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.NumberPicker;

import fr.welmevio.solemwf.DataManager;
import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.Screens;
import fr.welmevio.solemwf.activities.InfoTcpNGActivity;
import fr.welmevio.solemwf.activities.ManualTcpActivity;
import fr.welmevio.solemwf.activities.ModuleTcpActivity;
import fr.welmevio.solemwf.activities.OnOffTcpActivity;
import fr.welmevio.solemwf.activities.ProgramActivity;
import fr.welmevio.solemwf.activities.ValvesActivity;
import fr.welmevio.stubs.WifiModuleState;
import fr.welmevio.wfblshared.blwfproducts.WFIS;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** An irrigation module of software 3 (ModuleTcpActivity) and the screens it opens, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class IrrigationTcpTest extends TcpJob {
    /**
     * Serial of both the module state and the saved product, and the key DataManager.loadProduct
     * reads back in the rename test.
     */
    static final String SN = "12068282820003";

    private WifiModuleState mModule;
    private ActivityController<ModuleTcpActivity> mScreen;

    /** Programs A (Mondays 06:00) and B (Tuesdays 07:00), station 1 "Lawn" on A for 10 minutes, stations in fault. */
    private Activity open(Integer... faults) throws Exception {
        // standIn also writes the ARP file the discovery reads, so it has to run before
        // openFromList starts the app.
        mModule = standIn(MODULE_IP, new WifiModuleState(18, 6, SN, null, "GARDEN"));
        mModule.vsoft = "3.2";
        // Station numbers passed to open. With open(2) the module reports station 2 in fault on
        // its first status, and the app then shows the acknowledgment dialog.
        mModule.faults.addAll(java.util.Arrays.asList(faults));
        // Start time index 0 is in minutes past midnight: 360 is 06:00 and 420 below is 07:00.
        // Program index 2 (C) gets no start time, which the no-start-time test depends on.
        mModule.programs[0].put("days", 0x80).getJSONArray("st").put(0, 360);
        mModule.programs[1].put("days", 0x40).getJSONArray("st").put(0, 420);
        // Station 1 sits on program index 0 (A) with 10 minutes. The manual test expects that 10
        // back as the running time.
        mModule.stations[0] = new JSONObject().put("s", 1).put("n", "Lawn").put("p", 0).put("t", "00:10");
        // The stored product says "OLD" while the module says "GARDEN". The first test checks for
        // "GARDEN" on screen, so the status read must replace the stored name.
        mScreen = openFromList(product(new WFIS(), 18, 6, SN, "3.2", "OLD"), ModuleTcpActivity.class);
        // Waits until "statut" has been answered and no progress dialog shows, so the screen is
        // settled before any tap.
        served("statut");
        return mScreen.get();
    }

    /**
     * Taps a row of the module screen's section1 list and takes the activity that tap started,
     * pausing the module screen. The tests use row 0 for manual, 1 for programs, 2 for stations
     * and 3 for on/off.
     */
    private <T extends Activity> ActivityController<T> row(int row, Class<T> screen) {
        Screens.tapRow((AdapterView<?>) mScreen.get().findViewById(R.id.section1), row);
        return next(mScreen, screen);
    }

    private void transmit() {
        // Clearing the log first means a later served("configuration") can only be met by this
        // send, not by an earlier exchange.
        standIn.served.clear();
        click(mScreen.get(), R.id.sendButton);
    }

    @Test
    public void theStationAndProgramEditorsChangesAreTransmitted() throws Exception {
        assertTrue(text(open()).contains("GARDEN"));

        ActivityController<ValvesActivity> valves = row(2, ValvesActivity.class);
        // The assertions below check stations[1], so the view tagged "1" is the second station.
        // The B button that follows puts it on program index 1.
        valves.get().getWindow().getDecorView().findViewWithTag("1").performClick();
        click(valves.get(), R.id.bRadioButton);
        back(valves, mScreen);

        ActivityController<ProgramActivity> programs = row(1, ProgramActivity.class);
        programs.get().getWindow().getDecorView().findViewWithTag("1").performClick();
        // Row 0 of the program editor opens a list dialog. Its item 1 is expected to become cycle
        // 1 on programs[1], the program picked by tag "1" just above.
        Screens.tapRow((AdapterView<?>) programs.get().findViewById(R.id.section1), 0);
        AdapterView<?> cycles = ((AlertDialog) Screens.latestDialog()).getListView();
        cycles.performItemClick(null, 1, 1);
        back(programs, mScreen);

        transmit();
        served("configuration");
        assertEquals(1, mModule.stations[1].getInt("p"));
        // "00:01" is the duration the edited station is expected to carry after the editor
        // assigned it.
        assertEquals("00:01", mModule.stations[1].getString("t"));
        assertEquals(1, mModule.programs[1].getInt("cycle"));
        // Station 0 was not touched, so its name must survive the configuration write.
        assertEquals("Lawn", mModule.stations[0].getString("n"));
    }

    @Test
    public void aStationOnAProgramWithoutStartTimeIsNotSent() throws Exception {
        open();
        ActivityController<ValvesActivity> valves = row(2, ValvesActivity.class);
        valves.get().getWindow().getDecorView().findViewWithTag("1").performClick();
        // Program C was seeded without a start time, so sending refuses the change with the
        // erreurspgm message.
        click(valves.get(), R.id.cRadioButton);
        back(valves, mScreen);

        transmit();
        assertTrue(dialogText().contains(mScreen.get().getString(R.string.erreurspgm)));
        // The log was cleared by transmit, so no "configuration" in it proves nothing was written
        // after the tap.
        assertFalse(standIn.served.contains("configuration"));
    }

    @Test
    public void manualCommandsRunAStationOrAProgramAndStop() throws Exception {
        open();
        ActivityController<ManualTcpActivity> manual = row(0, ManualTcpActivity.class);
        click(manual.get(), R.id.button1);
        click(manual.get(), R.id.sendButton);
        Screens.waitFor(() -> mModule.station == 1 && !busy());
        // 10 comes from station 1's "00:10" seeded in open.
        assertEquals(10, mModule.time);
        assertEquals(0, mModule.origin);

        click(manual.get(), R.id.programmeButton);
        // Row 1 of the program list is expected to make the module report program 2.
        Screens.tapRow((AdapterView<?>) manual.get().findViewById(R.id.fragmentProgram), 1);
        click(manual.get(), R.id.sendButton);
        Screens.waitFor(() -> mModule.program == 2 && !busy());

        click(manual.get(), R.id.stopButton);
        Screens.waitFor(() -> mModule.station == 0 && !busy());
        // Stopping changes the reported origin to 1, where the manual run left 0.
        assertEquals(1, mModule.origin);
    }

    @Test
    public void onOffSwitchesTheModuleOffForSomeDaysThenOn() throws Exception {
        open();
        ActivityController<OnOffTcpActivity> onOff = row(3, OnOffTcpActivity.class);
        click(onOff.get(), R.id.offRadioButton);
        NumberPicker days = (NumberPicker) onOff.get().findViewById(R.id.offDaysPicker);
        // Calls the picker's listener directly because NumberPicker.setValue does not notify it.
        // The app therefore sees a change from 0 to 3 days.
        shadowOf(days).getOnValueChangeListener().onValueChange(days, 0, 3);
        click(onOff.get(), R.id.sendButton);
        Screens.waitFor(() -> mModule.state == 0 && !busy());
        assertEquals(3, mModule.raindelay);

        // No send press follows: choosing On alone must make the module report state 1.
        click(onOff.get(), R.id.onRadioButton);
        Screens.waitFor(() -> mModule.state == 1 && !busy());
    }

    @Test
    public void aStationInFaultIsAcknowledgedOnTheModule() throws Exception {
        open(2);
        // The fault dialog appears from the first status, with no tap.
        AlertDialog fault = (AlertDialog) Screens.latestDialog();
        assertTrue(dialogText().contains(mScreen.get().getString(R.string.station) + " 2"));
        fault.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button acknowledges the fault, and the module empties its faults list.
        Screens.waitFor(() -> mModule.faults.isEmpty());
    }

    @Test
    public void aModuleThatNoLongerAnswersIsReported() throws Exception {
        open();
        // With the module server stopped, the refresh can't connect and the app must show its
        // connectperdue message.
        standIn.stop();
        mScreen.get().onClickRefresh(null);
        Screens.waitFor(() -> mScreen.get().getString(R.string.connectperdue).equals(message()));
    }

    @Test
    public void aNameGivenOnTheSettingsPageIsSentAndKept() throws Exception {
        open();
        back(renamed("BACK YARD"), mScreen);
        transmit();
        served("configuration");
        assertEquals("BACK YARD", mModule.name);
        // The new name is also persisted, under type 18 and this serial, in the product
        // DataManager keeps.
        assertEquals("BACK YARD", DataManager.loadProduct(18, SN).mGD.getName());
    }

    @Test
    public void theSettingsPageErasesTheModuleUnderItsNewName() throws Exception {
        open();
        ActivityController<InfoTcpNGActivity> info = renamed("BACK YARD");
        // Row 4 of section3 asks for confirmation, and the positive button below starts the erase.
        Screens.tapRow((AdapterView<?>) info.get().findViewById(R.id.section3), 4);
        ((AlertDialog) Screens.latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The log is not cleared here, so this counts every configuration answered since open. Two
        // are required before the erased values are checked.
        served("configuration", 2);
        assertEquals("BACK YARD", mModule.name);
        // After the erase, program A's first start time reads -1 and station 1's duration "00:00".
        assertEquals(-1, mModule.programs[0].getJSONArray("st").getInt(0));
        assertEquals("00:00", mModule.stations[0].getString("t"));
    }

    /** The settings page, opened from the module screen's menu, after the module was renamed there. */
    private ActivityController<InfoTcpNGActivity> renamed(String newName) {
        // Called with a null view, as the menu handler takes no use of it here.
        mScreen.get().onClickInfo(null);
        ActivityController<InfoTcpNGActivity> info = next(mScreen, InfoTcpNGActivity.class);
        // Row 0 of section1 opens the name dialog whose editText takes the new name.
        Screens.tapRow((AdapterView<?>) info.get().findViewById(R.id.section1), 0);
        AlertDialog name = (AlertDialog) Screens.latestDialog();
        ((EditText) name.findViewById(R.id.editText)).setText(newName);
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the dialog's click handling finish before the caller acts on the settings page.
        Screens.idle();
        return info;
    }
}
