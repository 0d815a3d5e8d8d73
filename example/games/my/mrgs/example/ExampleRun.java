/*
 * Robolectric test that builds and resumes ExampleActivity, then waits until its seven lines
 * appear, prints them and tears the activity down.
 */
package games.my.mrgs.example;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the example game under Robolectric and prints its lines:
 * mvn -B -q test -Dtest=ExampleRun -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    /**
     * One line per step of ExampleActivity: core, analytics, billing, auth, users, metrics and
     * support.
     */
    private static final int EXPECTED_LINES = 7;

    @Test
    public void run() throws InterruptedException {
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        ExampleActivity activity = controller.get();
        // Up to 100 rounds of 50 ms; each round idles the main looper so the activity's posted UI
        // tasks run.
        for (int i = 0; i < 100 && activity.getLines().split("\n").length < EXPECTED_LINES; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.print(activity.getLines());
        assertEquals("every step shows its line", EXPECTED_LINES, activity.getLines().split("\n").length);
        // Driving the activity to destroy makes onDestroy close the local server.
        controller.pause().stop().destroy();
    }
}
