/*
 * Helpers that set up and step through app screens under Robolectric. They save a product and open
 * its screen with the app's original, copy and last products set. They also follow started
 * activities, pass results back, and find dialogs, list rows and picker changes. Most helpers that
 * change the UI drain the main looper through Screens before returning, so callers can check the
 * outcome at once.
 */
package fr.welmevio.solemwf.http;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.NumberPicker;

import fr.welmevio.solemwf.DataManager;
import fr.welmevio.solemwf.Screens;
import fr.welmevio.stubs.WifiModuleState;
import fr.welmevio.wfblshared.Product;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** What the Wi-Fi module tests do beyond Screens: open a module as the home grid does, follow, pick. */
public final class HttpScreens {

    private HttpScreens() {
    }

    /** The product as saved once installed: the module's identity and name. */
    public static <P extends Product> P saved(P p, WifiModuleState m) {
        // Copies the module's identity onto the product before saving it; the module's mac becomes
        // the address in mMD.
        p.mMD.setNbOut(m.out);
        p.mMD.setSN(m.msn);
        p.mMD.setIDWeb(m.mid);
        p.mMD.setVSoft(m.vsoft);
        p.mMD.setAddress(m.mac);
        p.mGD.setName(m.name);
        DataManager.saveProduct(p);
        return p;
    }

    /**
     * Opens the product's screen as ProductFragment does: the LAN scan marks it found at its
     * address (marqueTrouveLan), then a tap puts it in App (handleGridClick) and starts the screen.
     */
    public static <T extends Activity> ActivityController<T> open(Product p, String address, Class<T> screen) {
        p.mCD.setAddress(address);
        p.mCD.setByNet(true);
        p.mCD.setOnline();
        p.SetHTTPLink(Screens.app().mHTTPLink);
        // Reloaded from storage to serve as the copy; the connection fields set above are then
        // copied onto it so both products agree on address and online state.
        Product copy = DataManager.loadProduct(p.mMD.getType(), p.mMD.getSN());
        p.mCD.copyFieldsTo(copy.mCD);
        Screens.app().setOrgProduct(p);
        Screens.app().setCpyProduct(copy);
        Screens.app().setLastProduct(DataManager.loadCurrentProduct(p.mMD.getSN()));
        // setup runs the activity through create, start and resume.
        ActivityController<T> controller = Robolectric.buildActivity(screen, new Intent(Screens.app(), screen)).setup();
        Screens.idle();
        return controller;
    }

    /** Opens the screen the module's screen has just started; the module's screen pauses meanwhile. */
    static <T extends Activity> T into(ActivityController<?> parent, Class<T> screen) {
        // The parent is paused before the next screen opens, matching the order Android uses.
        parent.pause();
        return next(screen);
    }

    /** Leaves a screen with Back, back to the module's screen. */
    static void backTo(Activity child, ActivityController<?> parent) {
        child.onBackPressed();
        parent.resume();
        Screens.idle();
    }

    /** Waits for the app to start the next screen, then opens it. */
    static <T extends Activity> T next(Class<T> screen) {
        // The start may happen on a later looper turn, so the pending intent is peeked at, not
        // consumed, until it appears.
        Screens.waitFor(() -> shadowOf(Screens.app()).peekNextStartedActivity() != null);
        return Screens.openNext(screen);
    }

    /** Leaves a screen started for a result with Back, handing its result to the screen below. */
    static void back(Activity child, Activity parent) {
        // Taken before Back so the result can be matched to the request that started the child.
        Intent started = shadowOf(parent).getNextStartedActivityForResult().intent;
        child.onBackPressed();
        shadowOf(parent).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        Screens.idle();
    }

    /** The alert dialog shown last, null when none is showing. */
    static AlertDialog alert() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Walks from the newest dialog down and skips dismissed ones, so a dialog closed earlier
        // is never returned.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof AlertDialog && shown.get(i).isShowing()) return (AlertDialog) shown.get(i);
        }
        return null;
    }

    /** Taps the dialog's button; its listener runs from the main looper. */
    static void press(AlertDialog dialog, int button) {
        // 0 stands for the positive button; any other value passes through as a DialogInterface
        // button constant, such as BUTTON_NEGATIVE.
        dialog.getButton(button == 0 ? DialogInterface.BUTTON_POSITIVE : button).performClick();
        Screens.idle();
    }

    /** The last list position showing that text, -1 when none does. */
    static int row(ListView list, String text) {
        int at = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built afresh without a convert view, and the scan goes on to the end, so
            // with duplicates the last match wins: rows BED, LAWN, BED give 2.
            if (Screens.withText(list.getAdapter().getView(i, null, list), text) != null) at = i;
        }
        return at;
    }

    /** Turns a number picker to the value, as a finger does. */
    static void pick(NumberPicker picker, int value) {
        int old = picker.getValue();
        // setValue does not notify the listener, so the listener is called by hand with the old
        // and new values.
        picker.setValue(value);
        if (shadowOf(picker).getOnValueChangeListener() != null) {
            shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, value);
        }
    }
}
