/*
 * Gathers what the cloud job tests share: clearing EventBus subscribers between tests, the app's
 * preferences that hold the session, a stored session without logging in, the home screen on its
 * account page, a product registered in an account, the module information screen, and the text of
 * the latest popup. The helpers reach the app through Screens.app() and the server through the
 * CloudStandIn the test passes in. inAccount must run on a product that has already been saved,
 * and infoScreen needs the module reachable at the given address.
 */
package fr.welmevio.solemwf.cloud;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.TextView;

import fr.welmevio.solemwf.DataManager;
import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.Screens;
import fr.welmevio.solemwf.http.HttpScreens;
import fr.welmevio.solemwf.activities.InfoHTTPNGActivity;
import fr.welmevio.solemwf.activities.MainActivity;
import fr.welmevio.solemwf.activities.ModuleHttpActivity;
import fr.welmevio.stubs.StartProgram;
import fr.welmevio.stubs.cloud.CloudStandIn;
import fr.welmevio.wfblshared.Product;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/** What the cloud job tests share: the session in the app's preferences, the pages, the popups. */
final class Cloud {

    /**
     * Only static helpers; no instance is made.
     */
    private Cloud() {
    }

    /**
     * Unregisters the activities earlier tests left on EventBus's default instance, which outlives
     * a test: a login or logout event would otherwise rebuild their pagers on the shared ViewPager.
     */
    static void forgetSubscribers() {
        try {
            // The private map of the default bus is read by reflection; its keys are the objects
            // currently registered.
            java.lang.reflect.Field field = EventBus.class.getDeclaredField("typesBySubscriber");
            field.setAccessible(true);
            // The keys are copied first because unregister removes entries from that same map, and
            // removing while iterating the live key set would fail.
            for (Object subscriber : new java.util.ArrayList<>(((java.util.Map<?, ?>) field.get(EventBus.getDefault())).keySet())) {
                EventBus.getDefault().unregister(subscriber);
            }
        } catch (ReflectiveOperationException e) {
            // A missing or renamed field fails the test at once.
            throw new AssertionError(e);
        }
    }

    static SharedPreferences prefs() {
        // The preferences file is named by the application's getKey, the same file the app reads
        // its session from.
        return Screens.app().getSharedPreferences(Screens.app().getKey(), Context.MODE_PRIVATE);
    }

    /** The session LoginFragment stores: the user as getUser answers it, and the token. */
    static void signedIn(CloudStandIn cloud, String userId) {
        try {
            // The toString round trip copies the server's record, so removing the password leaves
            // the server's user intact.
            JSONObject user = new JSONObject(cloud.users.get(userId).toString());
            user.remove("password");
            // commit writes synchronously, so a screen opened right after sees the session.
            prefs().edit().putString("user", user.toString()).putString("token", cloud.giveToken(userId)).commit();
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** The program started and swiped to its second page, the login or account page. */
    static Activity accountPage() {
        Activity home = StartProgram.startFromLauncher();
        // The pager is static on MainActivity; index 1 is its second page, and the idle lets that
        // page build.
        MainActivity.mViewPager.setCurrentItem(1);
        Screens.idle();
        return home;
    }



    /**
     * The product as its account knows it once added there: the module registered for the user
     * (addModuleToUser), its id and its programs' ids stored with it (getModulePrograms).
     * Returns the module as the cloud keeps it.
     */
    static JSONObject inAccount(CloudStandIn cloud, String userId, Product p) {
        try {
            // The server answers with the module record it created, including its id and one entry
            // per program.
            JSONObject module = cloud.addModule(userId, DataManager.convertProductToIJCModule(p));
            p.mMD.setIdIJC(module.getString("id"));
            // Program ids are matched by position: the i-th program in the answer goes to the i-th
            // program of the product.
            for (int i = 0; i < module.getJSONArray("programs").length(); i++) {
                p.mID.mPrograms[i].setId(module.getJSONArray("programs").getJSONObject(i).getString("id"));
            }
            // The product is saved again so later loads carry the account's ids.
            DataManager.saveProduct(p);
            return module;
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** The module's screen opened on the LAN, then its information screen (menu "info"). */
    static InfoHTTPNGActivity infoScreen(Product p, String address) {
        ModuleHttpActivity screen = HttpScreens.open(p, address, ModuleHttpActivity.class).get();
        // The header showing the product's name means the screen has finished opening before its
        // menu is used.
        Screens.waitFor(() -> p.mGD.getName().contentEquals(((TextView) screen.findViewById(R.id.enteteTextView)).getText()));
        shadowOf(screen).clickMenuItem(R.id.info);
        return Screens.openNext(InfoHTTPNGActivity.class);
    }


    /** The text of the last popup shown (InfoManager's cross or check, or an alert's message). */
    static String popup() {
        Dialog d = Screens.latestDialog();
        // InfoManager popups hold their text in messageTextView and alerts in the platform message
        // view. No dialog, or neither view, gives an empty string.
        TextView tv = d == null ? null : (TextView) d.findViewById(R.id.messageTextView);
        if (tv == null && d != null) {
            tv = (TextView) d.findViewById(android.R.id.message);
        }
        return tv == null ? "" : tv.getText().toString();
    }
}
