/*
 * The README's start command: starts the app the way Android does, under Robolectric, and prints
 * the screen that it reaches. Named so that the test command does not pick it up.
 */
package vn.obvirex.msocialvideodownloader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartAppExample {

    @Test
    public void start() throws Exception {
        Activity start = Robolectric.buildActivity(StartAppActivity.class).setup().get();
        View button = start.findViewById(R.id.start_browser);
        // Waits with no deadline until the timer reveals the button, idling the main looper after
        // each 50 ms sleep so that the timer's post gets run.
        while (button.getVisibility() != View.VISIBLE) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        button.performClick();
        Intent next = shadowOf(start).getNextStartedActivity();
        // The next screen is built from whatever class the started intent names, so the printout
        // follows the app's own choice of screen.
        Class<? extends Activity> asked = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        Activity resumed = Robolectric.buildActivity(asked, next).setup().get();
        // Prints the resumed class, followed by its visible texts indented under it.
        System.out.println("Resumed: " + resumed.getClass().getName());
        printTexts(resumed.getWindow().getDecorView());
    }

    /**
     * Walks the view tree depth first and prints each non-empty text. A view that is not VISIBLE
     * is skipped together with all its children.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
