package fr.welmevio.solemwf.http;

import static fr.welmevio.solemwf.http.HttpScreens.alert;
import static fr.welmevio.solemwf.http.HttpScreens.back;
import static fr.welmevio.solemwf.http.HttpScreens.into;
import static fr.welmevio.solemwf.http.HttpScreens.next;
import static fr.welmevio.solemwf.http.HttpScreens.pick;
import static fr.welmevio.solemwf.http.HttpScreens.press;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TimePicker;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.Screens;
import fr.welmevio.solemwf.activities.LightHTTPActivity;
import fr.welmevio.solemwf.activities.SlotActivity;
import fr.welmevio.solemwf.activities.WireActivity;
import fr.welmevio.stubs.WifiModuleStandIn;
import fr.welmevio.stubs.WifiModuleState;
import fr.welmevio.wfblbases.RelaySlot;
import fr.welmevio.wfblshared.blwfproducts.WFOL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The lighting module's screens over HTTP against the module stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LightHttpTest {
    private static final String IP = "127.0.81.3";

    private WifiModuleStandIn mStandIn;
    private WifiModuleState mModule;
    private ActivityController<LightHTTPActivity> mScreen;

    @Before
    public void setUp() throws Exception {
        mStandIn = new WifiModuleStandIn(IP, 80).start();
        // Four outputs give four lines, at indexes 0 to 3 in lineState and lines.
        mModule = mStandIn.add(new WifiModuleState(67, 4, "43040000300003", "mid-patio", "PATIO"));
        mModule.vsoft = "4.2.5";
        // line 4 lights on its schedule, 06:00 to 07:00 every day
        mModule.lineState[3] = 2;
        // A slot is "from|to|days" with times in minutes from midnight: 360|420 is 06:00 to 07:00.
        mModule.lines[3].getJSONArray("slots").put(0, "360|420|127");
    }

    @After
    public void tearDown() throws Exception {
        mStandIn.stop();
    }

    @Test
    public void aLineSwitchedOnForADurationIsRunByTheModule() {
        LightHTTPActivity screen = open();
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.sendButton).getVisibility());   // nothing to send yet
        // Checking on opens a duration dialog only when the main looper runs, hence idle() before
        // reading it.
        line(screen, 0, R.id.onRadioButton).setChecked(true);
        Screens.idle();
        // 1 hour 30 minutes reaches the module as lineTime 1 × 60 + 30 = 90, with lineState 1 for
        // on.
        pick(alert().findViewById(R.id.hourPicker), 1);
        pick(alert().findViewById(R.id.minutePicker), 30);
        press(alert(), 0);

        transmit(screen);
        Screens.waitFor(() -> mModule.lineState[0] == 1);
        assertEquals(90, mModule.lineTime[0]);
        assertEquals(2, mModule.lineState[3]);
    }

    @Test
    public void aLineOnItsScheduleKeepsTheSlotSetInItsScreens() {
        LightHTTPActivity screen = open();
        // Checking auto on a line opens its WireActivity once the looper runs.
        line(screen, 1, R.id.autoRadioButton).setChecked(true);
        Screens.idle();
        WireActivity wire = into(mScreen, WireActivity.class);
        Screens.tapRow(wire.findViewById(R.id.slotListView), 0);
        SlotActivity slot = next(SlotActivity.class);
        // 18:00 and 23:30 become 18 × 60 = 1080 and 23 × 60 + 30 = 1410 in the slot string.
        time(slot.findViewById(R.id.debutTimePicker), 18, 0);
        time(slot.findViewById(R.id.finTimePicker), 23, 30);
        // The two day boxes toggle days on the slot as it was; the result is asserted as 33.
        slot.findViewById(R.id.luCheckBox).performClick();
        slot.findViewById(R.id.saCheckBox).performClick();
        slot.onBackPressed();
        back(wire, screen);
        // Resumes the lighting screen before sending, after the return from the wire screen.
        mScreen.resume();

        transmit(screen);
        Screens.waitFor(() -> mModule.lineState[1] == 2);
        assertEquals("1080|1410|33", mModule.lines[1].optJSONArray("slots").optString(0));

        screen.finish();
        open();
        RelaySlot read = Screens.app().getOrgProduct().mRD.mLines[1].mSlots[0];
        int[] from = new int[1];
        int[] upto = new int[1];
        // getTime fills the one-element arrays as out-parameters with the slot's start and end
        // minutes.
        read.getTime(from, upto);
        assertEquals(1080, from[0]);
        assertEquals(1410, upto[0]);
        assertEquals(33, read.getDays());
    }

    /** The lighting screen as a tap in the home grid opens it, once it has read the line states. */
    private LightHTTPActivity open() {
        mScreen = HttpScreens.open(HttpScreens.saved(new WFOL(), mModule), IP, LightHTTPActivity.class);
        LightHTTPActivity screen = mScreen.get();
        Screens.waitFor(() -> line(screen, 3, R.id.autoRadioButton).isChecked());
        return screen;
    }

    /** A radio button of a line's row. */
    private static RadioButton line(LightHTTPActivity screen, int n, int button) {
        // Asks the adapter for row n with no view to reuse and takes that row's button; checking
        // it runs the listener the adapter gave it.
        ListView lines = screen.findViewById(R.id.section1);
        return lines.getAdapter().getView(n, null, lines).findViewById(button);
    }

    private static void time(TimePicker picker, int hour, int minute) {
        picker.setCurrentHour(hour);
        picker.setCurrentMinute(minute);
    }

    private static void transmit(LightHTTPActivity screen) {
        assertEquals(View.VISIBLE, screen.findViewById(R.id.sendButton).getVisibility());
        screen.findViewById(R.id.sendButton).performClick();
    }
}
