/*
 * Starts the launcher activity under Robolectric, follows each activity it starts and prints the
 * visible texts; unlike Android, an intent with no component is printed, not resolved, and earlier
 * activities are never paused.
 */
package fr.welmevio.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.welmevio.stubs.cloud.CloudStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * The start of the program in its host, Robolectric: launches the manifest's launcher activity,
 * follows the activities it hands on to, and prints the texts the screen then shows.
 * Run with: mvn -B -q test -Dtest=StartProgram -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartProgram {

    @Test
    public void start() throws Exception {
        CloudStandIn cloud = CloudStandIn.start();
        try {
            Activity screen = startFromLauncher();
            System.out.println("Screen: " + screen.getClass().getName());
            for (String text : visibleTexts(screen.getWindow().getDecorView())) {
                System.out.println("  " + text);
            }
        } finally {
            cloud.stop();
        }
    }

    /** Starts the launcher activity and each activity started after it, as the system would. */
    public static Activity startFromLauncher() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = null;
        while (intent != null && intent.getComponent() != null) {
            ActivityController<? extends Activity> controller = launch(intent);
            activity = controller.get();
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        if (intent != null) {
            System.out.println("Asks the system for: " + intent);
        }
        return activity;
    }

    @SuppressWarnings("unchecked")
    private static ActivityController<? extends Activity> launch(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The non-empty texts of the shown views, in layout order. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // Only visibility flags count here, so off-screen or covered views are still listed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
