/*
 * Checks the splash screen, StartAppActivity. Its loading text shows until a timer reveals the
 * start button, and that button opens MenuMainActivity on its Facebook tab while the splash screen
 * finishes. Because the timer runs on a real thread, the first test waits in real time and idles
 * the main looper between sleeps. The second test shows that a pause followed by a resume reveals
 * the button without that wait.
 */
package vn.obvirex.msocialvideodownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import vn.obvirex.msocialvideodownloader.download.FacebookDownloadFragment;

@RunWith(RobolectricTestRunner.class)
public class StartAppActivityTest {

    @Test
    public void startButtonAppearsAfterFourSecondsAndOpensTheMenuOnItsFacebookTab() throws Exception {
        StartAppActivity start = Robolectric.buildActivity(StartAppActivity.class).setup().get();
        View button = start.findViewById(R.id.start_browser);
        assertEquals(View.VISIBLE, start.findViewById(R.id.tv_loading).getVisibility());
        assertEquals(View.GONE, button.getVisibility());

        // The screen waits on a real java.util.Timer, which posts to the main looper.
        long deadline = System.currentTimeMillis() + 10000;
        while (button.getVisibility() != View.VISIBLE && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            // Each pass runs whatever the timer has posted to the main looper in the meantime.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals(View.GONE, start.findViewById(R.id.tv_loading).getVisibility());

        button.performClick();
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(MenuMainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(start.isFinishing());

        // Building the menu from the very intent the button started shows that the intent alone is
        // enough to land on the first tab.
        MenuMainActivity menu = Robolectric.buildActivity(MenuMainActivity.class, next).setup().get();
        assertTrue(menu.getSupportFragmentManager().findFragmentById(R.id.frame_layout) instanceof FacebookDownloadFragment);
    }

    @Test
    public void pausingAndResumingRevealsTheStartButtonAtOnce() {
        ActivityController<StartAppActivity> controller = Robolectric.buildActivity(StartAppActivity.class).setup();
        // The button and loading text are checked right after resume, with no idling or sleeping.
        controller.pause().resume();
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.start_browser).getVisibility());
        assertEquals(View.GONE, controller.get().findViewById(R.id.tv_loading).getVisibility());
    }
}
