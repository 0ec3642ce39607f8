/*
 * Tests the app's push side against CloudStandIn, with one signed-in account holding one saved
 * module. It covers the registration service replacing the account's old token, pushed payloads
 * after which the app must show module or program data that changed only in the cloud, and alerts
 * that become notifications. Payloads and alerts are delivered by starting MyGcmListenerService
 * directly with an Intent. Tests that change cloud data do so while holding the cloud's lock, then
 * wait for the result to show in the app.
 */
package fr.welmevio.solemwf.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import fr.welmevio.solemwf.DataManager;
import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.Screens;
import fr.welmevio.solemwf.http.HttpScreens;
import fr.welmevio.solemwf.activities.MainActivity;
import fr.welmevio.solemwf.com.gcm.MyGcmListenerService;
import fr.welmevio.solemwf.com.gcm.RegistrationIntentService;
import fr.welmevio.stubs.StartProgram;
import fr.welmevio.stubs.WifiModuleState;
import fr.welmevio.stubs.cloud.CloudStandIn;
import fr.welmevio.wfblshared.blwfproducts.WFIS;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashSet;
import java.util.List;

/** Push messages: the phone's registration with the cloud, and what a pushed message does. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private CloudStandIn mCloud;
    private String mAnne;
    private WFIS mProduct;
    /**
     * The module's JSON as returned for the account; tests edit this object and then expect the
     * app to see the change after a push.
     */
    private JSONObject mInCloud;

    @Before
    public void setUp() throws Exception {
        // Cleared both before and after each test, so nothing subscribed in one test outlives it.
        Cloud.forgetSubscribers();
        mCloud = CloudStandIn.start();
        mAnne = mCloud.addUser("Anne", "Martin", "anne@example.com", "secret");
        Cloud.signedIn(mCloud, mAnne);
        // The module is saved on the phone first and then put in Anne's account, so the phone and
        // the cloud start with the same product.
        mProduct = HttpScreens.saved(new WFIS(), new WifiModuleState(18, 6, "12060A0B0C0003", "mid-garden", "GARDEN"));
        mInCloud = Cloud.inAccount(mCloud, mAnne, mProduct);
    }

    @After
    public void tearDown() {
        mCloud.stop();
        Cloud.forgetSubscribers();
    }

    @Test
    public void thePhonesPushTokenReplacesTheOldOneInTheAccount() throws Exception {
        Cloud.prefs().edit().putString("regId", "old-token").commit();
        // Both the phone and the account start with the old token, so the test can tell
        // replacement apart from addition.
        mCloud.gcmTokens.put(mAnne, new LinkedHashSet<>(java.util.Collections.singleton("old-token")));
        // Fetched with the same production sender id, this is the token the service is expected to
        // register.
        String token = InstanceID.getInstance(Screens.app()).getToken(Screens.app().getString(R.string.gcm_senderId_prod),
                GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);

        Robolectric.buildService(RegistrationIntentService.class).create().startCommand(0, 1);

        Screens.waitFor(() -> token.equals(Cloud.prefs().getString("regId", "")));
        // A set of exactly one element: the old token must be gone, not kept beside the new one.
        assertEquals(java.util.Collections.singleton(token), mCloud.gcmTokens.get(mAnne));
    }

    @Test
    public void aPushedModuleChangeShowsOnTheHomeScreen() throws Exception {
        Activity home = StartProgram.startFromLauncher();
        // The edit is made while holding mCloud's monitor, so it cannot interleave with any code
        // that synchronizes on the cloud.
        synchronized (mCloud) {
            mInCloud.put("name", "VERGER").put("realyUpdatedAt", "2030-01-01T00:00:00.000Z");
        }

        // Only the module's id is pushed; the new name can only come from the cloud, since the
        // payload carries none.
        push("{\"action\":\"updatedModule\",\"module\":\"" + mInCloud.getString("id") + "\"}");

        Screens.waitFor(() -> Screens.withText(home.getWindow().getDecorView(), "VERGER") != null);
    }

    @Test
    public void pushedProgramsBecomeTheModulesPendingProgramming() throws Exception {
        synchronized (mCloud) {
            JSONObject program = mInCloud.getJSONArray("programs").getJSONObject(0);
            // Eight start slots: the first at 360, the rest -1.
            program.put("waterBudget", 80).put("startTimes", new JSONArray("[360,-1,-1,-1,-1,-1,-1,-1]"));
            mInCloud.put("programmingUpdatedAt", "2030-01-01T00:00:00.000Z");
        }

        push("{\"action\":\"updatedModulePrograms\",\"module\":\"" + mInCloud.getString("id") + "\"}");

        // The current product is read only once it exists; its appearance marks that the push was
        // handled.
        Screens.waitFor(() -> DataManager.loadCurrentProduct(mProduct.mMD.getSN()) != null);
        assertEquals(80, DataManager.loadCurrentProduct(mProduct.mMD.getSN()).mID.mPrograms[0].getWaterBudget());
        assertEquals(360, DataManager.loadCurrentProduct(mProduct.mMD.getSN()).mID.mPrograms[0].getStartTimeAtIndex(0));
    }

    @Test
    public void aPushedAlertIsNotifiedAndOpensTheHomeScreen() throws Exception {
        NotificationManager manager = (NotificationManager) Screens.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Three forms are checked: a JSON alert with title and body, a plain-text alert whose
        // title falls back to the app's name, and a JSON alert with an empty body that must show
        // nothing.
        alert("{\"title\":\"Arrosage\",\"body\":\"Batterie faible\"}");
        assertTrue(texts(shadowOf(manager).getAllNotifications()).contains("Arrosage|Batterie faible"));
        // The first notification's content intent, read back through its shadow, must open
        // MainActivity.
        Intent opens = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());

        alert("Pluie");
        assertTrue(texts(shadowOf(manager).getAllNotifications()).contains(Screens.app().getString(R.string.app_name) + "|Pluie"));

        alert("{\"title\":\"Vide\",\"body\":\"\"}");
        // The check runs against the whole joined text, so no notification may carry that word
        // anywhere.
        assertFalse(texts(shadowOf(manager).getAllNotifications()).contains("Vide"));
    }

    /**
     * Joins each notification as title|text on its own line so a test can search for one pair; a
     * missing title or text appears as null.
     */
    private static String texts(List<Notification> shown) {
        StringBuilder all = new StringBuilder();
        for (Notification n : shown) {
            all.append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append('|')
                    .append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
        }
        return all.toString();
    }

    /** A message delivered to the listener service as the GCM receiver delivers it. */
    private static void push(String payload) {
        Intent message = new Intent().putExtra("from", "123456789012").putExtra("payload", payload);
        // Unlike alert, this returns without waiting; callers wait for whatever effect they
        // expect.
        Robolectric.buildService(MyGcmListenerService.class, message).create().startCommand(0, 1);
    }

    /** An alert delivered to the listener service; returns once the service has handled it. */
    private static void alert(String alert) {
        Intent message = new Intent().putExtra("from", "123456789012").putExtra("alert", alert);
        MyGcmListenerService service = Robolectric.buildService(MyGcmListenerService.class, message).create().startCommand(0, 1).get();
        // The service signals it has finished by stopping itself, and that is what this waits for.
        Screens.waitFor(() -> shadowOf(service).isStoppedBySelf());
    }
}
