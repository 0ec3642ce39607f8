package fr.welmevio.solemwf.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Instrumentation;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import fr.welmevio.solemwf.DataManager;
import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.Screens;
import fr.welmevio.solemwf.activities.LightBleActivity;
import fr.welmevio.solemwf.activities.SlotActivity;
import fr.welmevio.solemwf.activities.WireActivity;
import fr.welmevio.stubs.ble.BleModule;
import fr.welmevio.wfblshared.Product;
import fr.welmevio.wfblshared.blwfproducts.BLOL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The lighting module (LightBleActivity) with its line schedule (WireActivity) and slot (SlotActivity) screens. */
@RunWith(RobolectricTestRunner.class)
public class BleLightTest {
    private static final String MAC = "C8:B9:61:01:02:A3";

    @Test
    public void aLineSwitchedOnAndASlotSetOnAnotherAreSentToTheModule() {
        BleModule module = new BleModule(66, 3, MAC, "Eclairage", false).attach();
        module.lineMode = new int[]{2, 3, 2, 3};                    // off, auto (no slot yet), off, auto
        module.config.put(0x15 << 16 | 12, new byte[]{4, 0x74, 5, 0x73, 0x30, 5, (byte) 0xA0, 5, (byte) 0xA0, 0,
                5, (byte) 0xA0, 5, (byte) 0xA0, 0});                // line 4: 19:00-23:15 on Fridays and Saturdays
        // A copy is taken because the send may write into the module's frames, and the later
        // comparison needs the bytes as they were.
        byte[] line4 = module.block(0x15, 0, 12).clone();
        // BLOL::new is passed where nothing is stored yet; the two-argument openBle is used only
        // after a product for the module was saved or opened.
        LightBleActivity light = Screens.openBle(BLOL::new, module, LightBleActivity.class);
        assertNotNull(module.clock);                                // the read set the module's time
        TextView state = light.findViewById(R.id.stateTextView);
        assertEquals(light.getString(R.string.synchroOK), state.getText());     // nothing to send yet
        // With nothing changed, the send button stays hidden.
        assertEquals(View.INVISIBLE, light.findViewById(R.id.sendButton).getVisibility());
        ListView lines = light.findViewById(R.id.section1);

        // line 1 On: the duration dialog opens at 24 h, confirmed
        lines.getChildAt(0).findViewById(R.id.onRadioButton).performClick();
        Screens.idle();
        ((AlertDialog) Screens.latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();

        mondayMorningOnLine2(light);

        View send = light.findViewById(R.id.sendButton);
        assertEquals(View.VISIBLE, send.getVisibility());
        send.performClick();
        module.pump();

        assertArrayEquals(new int[]{1, 3, 2, 3}, module.lineMode);
        // The confirmed duration is the dialog's 24 h, that is 1440 minutes.
        assertEquals(24 * 60, module.lineMinutes[0]);
        // line 2's first frame (IT 4): slot 1 = from 450, up to 540, Monday
        assertArrayEquals(new byte[]{1, (byte) 0xC2, 2, 0x1C, 1}, Arrays.copyOf(module.block(0x15, 0, 4), 5));
        assertArrayEquals(line4, module.block(0x15, 0, 12));        // the slot the module held is kept
        // After the send the state returns to synchroOK, so nothing is left pending.
        assertEquals(light.getString(R.string.synchroOK), state.getText());
    }

    @Test
    public void aSlotLeftUnsentIsThereToSendWhenTheScreenIsOpenedAgain() {
        BleModule module = new BleModule(66, 3, MAC, "Eclairage", false).attach();
        module.lineMode = new int[]{2, 3, 2, 2};                    // line 2 auto, with no slot yet
        LightBleActivity light = Screens.openBle(BLOL::new, module, LightBleActivity.class);
        mondayMorningOnLine2(light);
        // Back and then onPause run as when leaving the screen, so the unsent slot must outlive
        // both.
        light.onBackPressed();
        new Instrumentation().callActivityOnPause(light);

        light = Screens.openBle(module, LightBleActivity.class);
        View send = light.findViewById(R.id.sendButton);
        assertEquals(View.VISIBLE, send.getVisibility());
        send.performClick();
        module.pump();
        assertArrayEquals(new byte[]{1, (byte) 0xC2, 2, 0x1C, 1}, Arrays.copyOf(module.block(0x15, 0, 4), 5));
    }

    @Test
    public void aKeyChangedElsewhereIsAskedForUntilRight() {
        BleModule module = new BleModule(66, 3, MAC, "Eclairage", false).attach();
        Screens.saveBle(BLOL::new, module);
        module.key = 7654321;                                       // set by another phone
        LightBleActivity light = Screens.openBle(module, LightBleActivity.class);
        // key() returns the dialog it typed into, so each title checked is that of the prompt
        // answered: the old key 1234567 is refused under the key-changed title, then a second
        // prompt titled cleferronee takes 7654321.
        assertEquals(light.getString(R.string.clefchangeetitre), title(key("1234567")));
        assertEquals(light.getString(R.string.cleferronee), title(key("7654321")));
        module.pump();

        assertNotNull(module.clock);                                // the read went on
        // The accepted key is stored with the product, loaded here by type 66 and the serial of
        // the product opened.
        assertEquals(7654321, DataManager.loadProduct(66, Screens.app().getOrgProduct().mMD.getSN()).mGD.getBluetoothKey());
    }

    @Test
    public void aLineSetToAutoWithoutASlotIsRefusedAndNothingSent() {
        BleModule module = new BleModule(66, 3, MAC, "Eclairage", false).attach();
        module.lineMode = new int[]{2, 3, 2, 2};                    // line 2 runs its 07:30-09:00 slot
        module.config.put(0x15 << 16 | 4, new byte[]{1, (byte) 0xC2, 2, 0x1C, 1, 5, (byte) 0xA0, 5, (byte) 0xA0, 0,
                5, (byte) 0xA0, 5, (byte) 0xA0, 0});
        Product p = Screens.saveBle(BLOL::new, module);
        p.mRD.mLines[1].mSlots[0].setTime(450, 540);
        p.mRD.mLines[1].mSlots[0].setDays(1);
        DataManager.saveProduct(p);
        LightBleActivity light = Screens.openBle(module, LightBleActivity.class);

        ((ListView) light.findViewById(R.id.section1)).getChildAt(0).findViewById(R.id.autoRadioButton).performClick();
        Screens.idle();
        Screens.openNext(WireActivity.class).onBackPressed();      // its schedule, left without a slot
        Screens.idle();
        light.findViewById(R.id.sendButton).performClick();
        module.pump();

        AlertDialog d = (AlertDialog) Screens.latestDialog();
        assertEquals(light.getString(R.string.erreurspgm), title(d));
        assertTrue(((TextView) d.findViewById(android.R.id.message)).getText().toString().startsWith(light.getString(R.string.ligne) + " 1 : "));
        // No mode reached the module, so lineMode is as it was.
        assertArrayEquals(new int[]{2, 3, 2, 2}, module.lineMode);
    }

    /** Line 2's settings: slot 1 from 07:30 to 09:00 on Mondays. */
    private static void mondayMorningOnLine2(LightBleActivity light) {
        ((ListView) light.findViewById(R.id.section1)).getChildAt(1).findViewById(R.id.programButton).performClick();
        WireActivity wire = Screens.openNext(WireActivity.class);
        // Row 0 is slot 1.
        Screens.tapRow((ListView) wire.findViewById(R.id.slotListView), 0);
        SlotActivity slot = Screens.openNext(SlotActivity.class);
        slot.findViewById(R.id.luCheckBox).performClick();
        setTime(slot.findViewById(R.id.debutTimePicker), 7, 30);
        setTime(slot.findViewById(R.id.finTimePicker), 9, 0);
        // The slot screen is closed before the schedule screen, innermost first, and idle() then
        // lets the line screen take the change.
        slot.onBackPressed();
        wire.onBackPressed();
        Screens.idle();
    }

    /** Enters the key in the dialog shown and confirms; returns that dialog. */
    private static AlertDialog key(String key) {
        AlertDialog d = (AlertDialog) Screens.latestDialog();
        ((EditText) d.findViewById(R.id.editText)).setText(key);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
        return d;
    }

    private static String title(AlertDialog d) {
        // The dialogs are support AlertDialogs, so their title sits under the appcompat alertTitle
        // id.
        return ((TextView) d.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString();
    }

    private static void setTime(View picker, int hour, int minute) {
        ((TimePicker) picker).setCurrentHour(hour);
        ((TimePicker) picker).setCurrentMinute(minute);
    }
}
