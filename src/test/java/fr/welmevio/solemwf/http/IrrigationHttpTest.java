package fr.welmevio.solemwf.http;

import static fr.welmevio.solemwf.http.HttpScreens.alert;
import static fr.welmevio.solemwf.http.HttpScreens.back;
import static fr.welmevio.solemwf.http.HttpScreens.backTo;
import static fr.welmevio.solemwf.http.HttpScreens.into;
import static fr.welmevio.solemwf.http.HttpScreens.next;
import static fr.welmevio.solemwf.http.HttpScreens.pick;
import static fr.welmevio.solemwf.http.HttpScreens.press;
import static fr.welmevio.solemwf.http.HttpScreens.row;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import fr.welmevio.solemwf.DataManager;
import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.Screens;
import fr.welmevio.solemwf.activities.InfoHTTPNGActivity;
import fr.welmevio.solemwf.activities.ManualHttpActivity;
import fr.welmevio.solemwf.activities.ModuleHttpActivity;
import fr.welmevio.solemwf.activities.OnOffHttpActivity;
import fr.welmevio.solemwf.activities.PeriodActivity;
import fr.welmevio.solemwf.activities.ProgramActivity;
import fr.welmevio.solemwf.activities.ProgramDureesStationActivity;
import fr.welmevio.solemwf.activities.ProgramStartTimesActivity;
import fr.welmevio.solemwf.activities.ValvesActivity;
import fr.welmevio.solemwf.activities.WeekActivity;
import fr.welmevio.stubs.WifiModuleStandIn;
import fr.welmevio.stubs.WifiModuleState;
import fr.welmevio.wfblbases.IrrigationProgram;
import fr.welmevio.wfblshared.blwfproducts.WFIS;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The irrigation module's screens over HTTP against the module stand-in. */
@RunWith(RobolectricTestRunner.class)
public class IrrigationHttpTest {
    private static final String IP = "127.0.81.2";

    private WifiModuleStandIn mStandIn;
    private WifiModuleState mModule;
    /**
     * Controller of the screen last built by open(); into() and backTo() step from it into
     * sub-screens and back.
     */
    private ActivityController<ModuleHttpActivity> mScreen;

    @Before
    public void setUp() throws Exception {
        mStandIn = new WifiModuleStandIn(IP, 80).start();
        // Type 18 is also the type DataManager.loadProduct is asked for in the erase test,
        // together with this state's msn.
        mModule = mStandIn.add(new WifiModuleState(18, 6, "12060000100003", "mid-garden", "GARDEN"));
        mModule.vsoft = "4.2.5";
        // station 1 waters 10 minutes with program A, every day at 06:00
        mModule.programs[0].put("st", new JSONArray().put(360)).put("days", 0xFE);
        // A station's "t" holds its duration as "hh:mm", the form the renamed-station test expects
        // back.
        mModule.stations[0].put("t", "00:10");
    }

    @After
    public void tearDown() throws Exception {
        mStandIn.stop();
    }

    @Test
    public void theScreenShowsTheModuleStateAndSendsARenameWithTheConfiguration() {
        // Origin 0 with a station and a time shows as manual watering: the manual label, the
        // station word, "2", then time 25 as "00:25".
        mModule.origin = 0;
        mModule.station = 2;
        mModule.time = 25;
        ModuleHttpActivity screen = open();
        String manual = screen.getString(R.string.manuel);
        // Waits on the prefix because the line still shows the synchronisation text from open()
        // until the next status read.
        Screens.waitFor(() -> state(screen).startsWith(manual));
        assertEquals(manual + " " + screen.getString(R.string.station) + " 2 00:25", state(screen));

        // Origin 1 with nothing running and state 0 shows as off; raindelay 3 shows as "3"
        // followed by the days word.
        mModule.origin = 1;
        mModule.station = 0;
        mModule.time = 0;
        mModule.state = 0;
        mModule.raindelay = 3;
        // The refresh asks for a new status, so the changed fields are fetched.
        screen.onClickRefresh(null);
        Screens.waitFor(() -> state(screen).startsWith(screen.getString(R.string.off)));
        assertEquals(screen.getString(R.string.off) + " 3 " + screen.getString(R.string.jours), state(screen));

        // Tapping the header opens the rename dialog, and button 0 accepts the typed name.
        screen.findViewById(R.id.enteteTextView).performClick();
        AlertDialog name = alert();
        ((EditText) name.findViewById(R.id.nameEditText)).setText("BACKYARD");
        press(name, 0);
        // The name only reaches the module on send, so it is checked after transmit and not after
        // the dialog.
        transmit(screen);
        assertEquals("BACKYARD", mModule.name);
        assertEquals("BACKYARD", ((TextView) screen.findViewById(R.id.enteteTextView)).getText().toString());
    }

    @Test
    public void aStationIsRunByHandThenStopped() {
        ModuleHttpActivity screen = open();
        // Row 0 of the first section leads to the manual screen.
        Screens.tapRow(screen.findViewById(R.id.section1), 0);
        ManualHttpActivity manual = into(mScreen, ManualHttpActivity.class);

        // Station buttons are found by tag; tag "2" runs station 2, as the check on
        // mModule.station shows.
        withTag(manual.findViewById(R.id.fragmentTest), "2").performClick();
        pick(manual.findViewById(R.id.minutePicker), 15);
        manual.findViewById(R.id.sendButton).performClick();
        Screens.waitFor(() -> mModule.station == 2);
        assertEquals(15, mModule.time);
        assertEquals(0, mModule.origin);

        // Stop is pressed only once the screen has enabled it, after the run is shown.
        Screens.waitFor(() -> manual.findViewById(R.id.stopButton).isEnabled());
        manual.findViewById(R.id.stopButton).performClick();
        // Stopping leaves station 0 with origin 1, the values the state test shows as off.
        Screens.waitFor(() -> mModule.station == 0);
        assertEquals(1, mModule.origin);
    }

    @Test
    public void programsEditedInTheirScreensReachTheModuleAndReadBackTheSame() {
        ModuleHttpActivity screen = open();
        // Row 1 of the first section opens the programs screen.
        Screens.tapRow(screen.findViewById(R.id.section1), 1);
        ProgramActivity programs = into(mScreen, ProgramActivity.class);

        // program A, selected first: no more on Monday and Wednesday, at 06:30, station 2 for 20
        // minutes, water budget 80 %
        Screens.tapRow(programs.findViewById(R.id.section1), 0);
        // Row 0 of this list leads to the week screen; row 4, used for program B, leads to the
        // period screen.
        Screens.tapRow(alert().getListView(), 0);
        WeekActivity week = next(WeekActivity.class);
        // Rows 0 and 2 of the day list are Monday and Wednesday; clearing both from the every-day
        // mask gives the 0x7A asserted below.
        Screens.tapRow(week.findViewById(R.id.daysListView), 0);
        Screens.tapRow(week.findViewById(R.id.daysListView), 2);
        back(week, programs);
        Screens.tapRow(programs.findViewById(R.id.section1), 1);
        // Picker value 8 becomes a water budget of 80.
        pick(alert().findViewById(R.id.wbPicker), 8);
        press(alert(), 0);

        Screens.tapRow(programs.findViewById(R.id.section2), 0);
        ProgramStartTimesActivity starts = next(ProgramStartTimesActivity.class);
        // Row 0 is the 06:00 start seeded in setUp; set to 06:30 it reads back as 6 × 60 + 30 =
        // 390.
        Screens.tapRow(starts.findViewById(R.id.timesListView), 0);
        TimePicker time = alert().findViewById(R.id.timePicker);
        time.setCurrentHour(6);
        time.setCurrentMinute(30);
        press(alert(), 0);
        starts.onBackPressed();

        Screens.tapRow(programs.findViewById(R.id.section2), 1);
        ProgramDureesStationActivity durations = next(ProgramDureesStationActivity.class);
        // Row 1 is station 2; its 20 minutes are kept in seconds, 20 × 60 = 1200, in
        // getDureeStations.
        Screens.tapRow(durations.findViewById(R.id.timesListView), 1);
        pick(alert().findViewById(R.id.minutePicker), 20);
        press(alert(), 0);
        durations.onBackPressed();

        // program B: every third day, from the day after tomorrow
        withTag(programs.findViewById(R.id.radioGroup), "1").performClick();
        Screens.tapRow(programs.findViewById(R.id.section1), 0);
        Screens.tapRow(alert().getListView(), 4);
        PeriodActivity period = next(PeriodActivity.class);
        // Both pickers at 2 read back as a period length of 3 and a cycle of 4 in the checks
        // below.
        pick(period.findViewById(R.id.periodLengthPicker), 2);
        pick(period.findViewById(R.id.startDayPicker), 2);
        back(period, programs);
        // Back on the module screen the edits stay on the phone until transmit sends them.
        backTo(programs, mScreen);

        transmit(screen);
        // What was sent is read from the app's current product once the module has taken it.
        IrrigationProgram sentA = Screens.app().getOrgProduct().mID.mPrograms[0];
        IrrigationProgram sentB = Screens.app().getOrgProduct().mID.mPrograms[1];
        assertEquals(0x7A, sentA.getWeekDays());
        assertEquals(80, sentA.getWaterBudget());
        assertEquals(390, sentA.getStartTimes()[0]);
        assertEquals(4, sentB.getCycle());
        assertEquals(3, sentB.getPeriodLength());

        screen.finish();
        ModuleHttpActivity again = open();
        IrrigationProgram[] read = Screens.app().getOrgProduct().mID.mPrograms;
        assertEquals(sentA.getWeekDays(), read[0].getWeekDays());
        assertEquals(80, read[0].getWaterBudget());
        assertArrayEquals(sentA.getStartTimes(), read[0].getStartTimes());
        assertEquals(20 * 60, read[0].getDureeStations()[1]);
        assertEquals(4, read[1].getCycle());
        assertEquals(3, read[1].getPeriodLength());
        // Compared with what was sent rather than a fixed value, since the synchro day follows
        // from "the day after tomorrow".
        assertEquals(sentB.getSynchroDay(), read[1].getSynchroDay());
    }

    @Test
    public void aStationIsRenamedAndGivenToAProgram() throws Exception {
        // Program B gets the same 06:00 start and days as program A before the screen reads the
        // module.
        mModule.programs[1].put("st", new JSONArray().put(360)).put("days", 0xFE);
        ModuleHttpActivity screen = open();
        // Row 2 of the first section leads to the valves screen.
        Screens.tapRow(screen.findViewById(R.id.section1), 2);
        ValvesActivity valves = into(mScreen, ValvesActivity.class);

        // Tag "2" selects the station at index 2 of mModule.stations, the one checked below.
        withTag(valves.findViewById(R.id.radioGroup), "2").performClick();
        valves.onClickName(null);
        ((EditText) alert().findViewById(R.id.editText)).setText("Roses");
        press(alert(), 0);
        // Giving the station to program B stores "p" as 1; its 45 minutes come back as "00:45".
        valves.findViewById(R.id.bRadioButton).performClick();
        Screens.tapRow(valves.findViewById(R.id.section1), 0);
        pick(alert().findViewById(R.id.minutePicker), 45);
        press(alert(), 0);
        backTo(valves, mScreen);

        transmit(screen);
        assertEquals("Roses", mModule.stations[2].optString("n"));
        assertEquals(1, mModule.stations[2].optInt("p"));
        assertEquals("00:45", mModule.stations[2].optString("t"));
    }

    @Test
    public void theModuleIsTurnedOffForSomeDaysThenOnAgain() {
        ModuleHttpActivity screen = open();
        // Row 3 of the first section leads to the on/off screen.
        Screens.tapRow(screen.findViewById(R.id.section1), 3);
        OnOffHttpActivity onOff = into(mScreen, OnOffHttpActivity.class);

        onOff.findViewById(R.id.offRadioButton).performClick();
        // Three days off reach the module as raindelay 3, with state 0 for off.
        pick(onOff.findViewById(R.id.offDaysPicker), 3);
        onOff.findViewById(R.id.sendButton).performClick();
        Screens.waitFor(() -> mModule.state == 0);
        assertEquals(3, mModule.raindelay);

        // The send button hides once the off command is done; turning on then needs no send, since
        // checking on alone brings state 1.
        Screens.waitFor(() -> onOff.findViewById(R.id.sendButton).getVisibility() != View.VISIBLE);
        onOff.findViewById(R.id.onRadioButton).performClick();
        Screens.waitFor(() -> mModule.state == 1);
    }

    @Test
    public void theInternetAccessIsTurnedOff() {
        // web 1 with a URL makes the internet switch show checked.
        mModule.web = 1;
        mModule.url = "cloud.example";
        ModuleHttpActivity screen = open();
        ListView internet = screen.findViewById(R.id.section2);
        // The switch is taken from a row view the adapter builds for row 0.
        Switch access = internet.getAdapter().getView(0, null, internet).findViewById(R.id.internetSwitch);
        assertTrue(access.isChecked());

        // Unchecking acts at once, with no send button; the module is left with web 0 and an empty
        // url.
        access.setChecked(false);
        Screens.waitFor(() -> mModule.web == 0);
        assertEquals("", mModule.url);
    }

    @Test
    public void theSettingsPageErasesTheProgramming() {
        ModuleHttpActivity screen = open();
        // The info button leads to the settings page.
        screen.onClickInfo(null);
        InfoHTTPNGActivity info = into(mScreen, InfoHTTPNGActivity.class);
        ListView settings = info.findViewById(R.id.section3);
        // The erase row is found by its label, not by position.
        Screens.tapRow(settings, row(settings, info.getString(R.string.effacerprogdurees)));
        press(alert(), 0);

        // Once confirmed, station 0 holds "00:00" and program A has no first start, read as -1
        // through optInt's fallback.
        Screens.waitFor(() -> "00:00".equals(mModule.stations[0].optString("t")));
        assertEquals(-1, mModule.programs[0].optJSONArray("st").optInt(0, -1));
        // the phone keeps the programming the module now has
        Screens.waitFor(() -> DataManager.loadProduct(18, mModule.msn).mID.getEUWateringDurationForStationAtIndex(0) == 0);
    }

    /** The module's screen as a tap on it in the home grid opens it, once it has read the module. */
    private ModuleHttpActivity open() {
        // saved() gives a stored WFIS product for this state and the screen opens against IP; each
        // call replaces mScreen.
        mScreen = HttpScreens.open(HttpScreens.saved(new WFIS(), mModule), IP, ModuleHttpActivity.class);
        ModuleHttpActivity screen = mScreen.get();
        // the first status answer shows the programming state, then the module's state
        Screens.waitFor(() -> state(screen).equals(screen.getString(R.string.synchroOK)));
        return screen;
    }

    private static String state(Activity screen) {
        // The state line that the status tests and open() poll.
        return ((TextView) screen.findViewById(R.id.stateTextView)).getText().toString();
    }

    /** Sends the changes from the module's screen and waits for the module to take them. */
    private static void transmit(ModuleHttpActivity screen) {
        // Send must be visible, meaning the screen holds changes, so an edit that never registered
        // fails here rather than later.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.sendButton).getVisibility());
        screen.findViewById(R.id.sendButton).performClick();
        Screens.waitFor(() -> screen.findViewById(R.id.sendButton).getVisibility() != View.VISIBLE);
    }

    private static View withTag(View group, String tag) {
        // Searches the group and its descendants for a view carrying the tag; returns null when
        // none does.
        return group.findViewWithTag(tag);
    }
}
