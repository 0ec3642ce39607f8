/*
 * Runs the account jobs of the home screen's second page against a local cloud server started for
 * each test: login, the two kinds of failure, the forgotten password, registration, profile edit,
 * avatar and logout, an expired session and a refused app version. Each test builds the page
 * through Cloud.accountPage, then reads the outcome from the app's preferences, the server's maps
 * or the latest popup. Subscribers on the shared EventBus are dropped before and after every test,
 * so activities from earlier tests do not react to this test's login or logout.
 */
package fr.welmevio.solemwf.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.Screens;
import fr.welmevio.solemwf.activities.PersonalActivity;
import fr.welmevio.solemwf.com.WebConstants;
import fr.welmevio.stubs.cloud.CloudStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/** The account jobs of the home screen's second page against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * A fresh server per test, so users, tokens and push tokens never carry over.
     */
    private CloudStandIn mCloud;
    /**
     * The user id addUser returned; the server's users map is keyed by it.
     */
    private String mAnne;

    @Before
    public void setUp() throws Exception {
        // Earlier test classes may have left activities registered, so the bus is cleared before
        // this test opens its own.
        Cloud.forgetSubscribers();
        mCloud = CloudStandIn.start();
        mAnne = mCloud.addUser("Anne", "Martin", "anne@example.com", "secret");
    }

    @After
    public void tearDown() {
        mCloud.stop();
        // The server is stopped first, then the bus is cleared, so nothing from this test reacts
        // to a later test's events.
        Cloud.forgetSubscribers();
    }

    @Test
    public void logInStoresTheSessionAndShowsTheAccountPage() {
        Activity home = Cloud.accountPage();
        logIn(home, "anne@example.com", "secret");

        Screens.waitFor(() -> home.findViewById(R.id.profileImageView) != null);
        // The stored user JSON is only checked for containing the id, not for its exact shape.
        assertTrue(Cloud.prefs().getString("user", "").contains(mAnne));
        // The token is stored as "Bearer " plus the raw token; stripping the prefix gives the key
        // the server's tokens map holds. For example "Bearer abc" leaves "abc".
        assertTrue(mCloud.tokens.containsKey(Cloud.prefs().getString("token", "").substring("Bearer ".length())));
        // Play services are missing here: the phone does not register for push messages
        assertNull(shadowOf(Screens.app()).getNextStartedService());
    }

    @Test
    public void aWrongPasswordAndAnUnreachableServerAreToldApart() {
        Activity home = Cloud.accountPage();
        logIn(home, "anne@example.com", "wrong");
        // A wrong password must bring the wrong-combination message, not the no-internet one
        // checked next.
        Screens.waitFor(() -> home.getString(R.string.errorWrongLoginPasswordCombo).equals(Cloud.popup()));

        // With the server stopped, the right password fails with the no-internet message instead,
        // and no user is left in the preferences.
        mCloud.stop();
        logIn(home, "anne@example.com", "secret");
        Screens.waitFor(() -> home.getString(R.string.errorInternetNotAvailable).equals(Cloud.popup()));
        assertEquals("", Cloud.prefs().getString("user", ""));
    }

    @Test
    public void theForgottenPasswordIsAskedFor() {
        Activity home = Cloud.accountPage();
        home.findViewById(R.id.forgotTextView).performClick();
        // The forgotten-password link opens a dialog with its own email field, which is filled
        // before confirming.
        AlertDialog ask = (AlertDialog) Screens.latestDialog();
        ((TextView) ask.findViewById(R.id.email)).setText("anne@example.com");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Screens.waitFor(() -> home.getString(R.string.forgottenPasswordRequestSent).equals(Cloud.popup()));
    }

    @Test
    public void anAccountIsCreatedAndSignedIn() {
        Activity home = Cloud.accountPage();
        home.findViewById(R.id.register_button).performClick();
        PersonalActivity form = Screens.openNext(PersonalActivity.class);
        fill(form, "Paul", "Durand", "anne@example.com", "pw");
        form.findViewById(R.id.validate_button).performClick();
        // The email is already taken by the user from setUp, so registration is refused;
        // String.format puts the email into the message.
        Screens.waitFor(() -> String.format(form.getString(R.string.errorEmailAlreadyInUse), "anne@example.com").equals(Cloud.popup()));

        // The same form is reused with a free email, which the server accepts.
        fill(form, "Paul", "Durand", "paul@example.com", "pw");
        form.findViewById(R.id.validate_button).performClick();
        Screens.waitFor(() -> form.getString(R.string.accountCreatedSuccessfullyMessage).equals(Cloud.popup()));
        ((AlertDialog) Screens.latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();

        assertTrue(form.isFinishing());
        assertTrue(Cloud.prefs().getString("user", "").contains("paul@example.com"));
        // A second idle lets the home page swap the login layout for the account page, where the
        // profile image exists.
        Screens.idle();
        assertTrue(home.findViewById(R.id.profileImageView) != null);
    }

    @Test
    public void theProfileIsEditedAndComesBackToTheAccountPage() {
        Cloud.signedIn(mCloud, mAnne);
        Activity home = Cloud.accountPage();
        Screens.tapRow((ListView) home.findViewById(R.id.section1), 0);
        // The intent started for a result is kept so the form's result can be handed back to home
        // below, as the form and home are separate Robolectric activities.
        Intent started = shadowOf(home).peekNextStartedActivityForResult().intent;
        PersonalActivity form = Screens.openNext(PersonalActivity.class);
        assertEquals("Anne", ((TextView) form.findViewById(R.id.register_form_first_name)).getText().toString());

        ((TextView) form.findViewById(R.id.register_form_first_name)).setText("Annie");
        form.findViewById(R.id.validate_button).performClick();
        // The first wait proves the server stored the new first name; the second waits until the
        // form has set its result.
        Screens.waitFor(() -> "Annie".equals(mCloud.users.get(mAnne).optString("firstName")));
        Screens.waitFor(() -> shadowOf(form).getResultIntent() != null);
        shadowOf(home).receiveResult(started, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());

        Screens.tapRow((ListView) home.findViewById(R.id.section1), 0);
        PersonalActivity again = Screens.openNext(PersonalActivity.class);
        // The reopened form shows the edited name, so the result reached the account page.
        assertEquals("Annie", ((TextView) again.findViewById(R.id.register_form_first_name)).getText().toString());
    }

    @Test
    public void theAccountPageShowsTheAvatarAndLogsOut() throws Exception {
        mCloud.giveAvatar(mAnne);
        Cloud.signedIn(mCloud, mAnne);
        // The push token is registered both in the preferences and on the server, so logout can be
        // seen removing it from the server.
        Cloud.prefs().edit().putString("regId", "push-token").commit();
        mCloud.gcmTokens.put(mAnne, new java.util.LinkedHashSet<>(Collections.singleton("push-token")));
        Activity home = Cloud.accountPage();
        ImageView avatar = home.findViewById(R.id.profileImageView);
        // The cache key is derived from the avatar URL; the wait holds only once that bitmap is
        // cached and is the very object the image view shows.
        String key = Screens.app().mLruBitmapCache.getCachedKey(WebConstants.getAvatarUrl(home, mAnne));
        Screens.waitFor(() -> Screens.app().mLruBitmapCache.getCachedBitmap(key) != null
                && Screens.app().mLruBitmapCache.getCachedBitmap(key) == ((BitmapDrawable) avatar.getDrawable()).getBitmap());

        Screens.tapRow((ListView) home.findViewById(R.id.section2), 0);
        // Row 0 of the second section logs out: the server's push tokens for the user empty, the
        // stored token is cleared and the login button comes back.
        Screens.waitFor(() -> mCloud.gcmTokens.get(mAnne).isEmpty());
        assertEquals("", Cloud.prefs().getString("token", ""));
        assertTrue(home.findViewById(R.id.sign_in_button) != null);
    }

    @Test
    public void anExpiredSessionEndsOnTheLoginPage() {
        Cloud.signedIn(mCloud, mAnne);
        // Clearing the server's tokens makes the stored session token unknown, so the next request
        // with it is refused as expired.
        mCloud.tokens.clear();
        Activity home = Cloud.accountPage();
        Screens.tapRow((ListView) home.findViewById(R.id.section1), 0);
        PersonalActivity form = Screens.openNext(PersonalActivity.class);
        form.findViewById(R.id.validate_button).performClick();

        Screens.waitFor(() -> form.getString(R.string.sessionExpiredText).equals(Cloud.popup()));
        // Closing the dialog here keeps it from being found as already shown by a later test.
        Screens.latestDialog().dismiss();      // the dialog is a singleton: leave it closed
        // The expired session also clears the stored user and takes the page back to the login
        // layout.
        assertEquals("", Cloud.prefs().getString("user", ""));
        Screens.idle();
        assertTrue(home.findViewById(R.id.sign_in_button) != null);
    }

    @Test
    public void anAppTooOldIsToldSo() {
        // With refuseAppVersion set, the server refuses the app's version on login, which brings
        // the deprecated-app message and stores no user.
        mCloud.refuseAppVersion = true;
        Activity home = Cloud.accountPage();
        logIn(home, "anne@example.com", "secret");

        Screens.waitFor(() -> home.getString(R.string.deprecatedText).equals(Cloud.popup()));
        Screens.latestDialog().dismiss();      // the dialog is a singleton: leave it closed
        assertEquals("", Cloud.prefs().getString("user", ""));
    }

    /**
     * Types the credentials into the login page's fields, then presses sign in; the outcome
     * arrives later, so callers wait on it.
     */
    private static void logIn(Activity home, String email, String password) {
        ((TextView) home.findViewById(R.id.email)).setText(email);
        ((TextView) home.findViewById(R.id.password)).setText(password);
        home.findViewById(R.id.sign_in_button).performClick();
    }

    /**
     * Fills all four registration fields, overwriting anything a previous call left.
     */
    private static void fill(Activity form, String first, String last, String email, String password) {
        ((TextView) form.findViewById(R.id.register_form_first_name)).setText(first);
        ((TextView) form.findViewById(R.id.register_form_last_name)).setText(last);
        ((TextView) form.findViewById(R.id.register_form_email)).setText(email);
        ((TextView) form.findViewById(R.id.register_form_password)).setText(password);
    }
}
