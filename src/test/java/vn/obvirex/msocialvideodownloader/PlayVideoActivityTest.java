/*
 * Runs PlayVideoActivity with a DownloadedVideo passed under "EXTRA_VIDEO_DATA". It checks that
 * the VideoView gets the file's path and follows pause and resume, and that each options-menu item
 * starts the expected intent or changes the window. A second run without extras checks that the
 * screen can still be created, paused, resumed and destroyed with nothing to play.
 */
package vn.obvirex.msocialvideodownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.widget.VideoView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class PlayVideoActivityTest {

    @Test
    public void playsTheFileAndItsMenuSharesRotatesOpensWithGoesFullScreenAndUp() throws Exception {
        // The file only needs to exist. It is empty, because the shadow VideoView records calls
        // rather than decoding anything.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "clip.mp4");
        assertTrue(file.createNewFile());
        DownloadedVideo video = new DownloadedVideo();
        video.setFile(file);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayVideoActivity.class).putExtra("EXTRA_VIDEO_DATA", video);
        ActivityController<PlayVideoActivity> controller = Robolectric.buildActivity(PlayVideoActivity.class, intent).setup();
        PlayVideoActivity player = controller.get();
        ShadowVideoView videoView = shadowOf((VideoView) player.findViewById(R.id.videoPlay));
        assertEquals(file.getPath(), videoView.getVideoPath());
        // Started in onCreate, then resumed in onResume.
        assertEquals(ShadowVideoView.START, videoView.getPrevVideoState());
        controller.pause();
        assertEquals(ShadowVideoView.PAUSE, videoView.getCurrentVideoState());
        controller.resume();
        assertEquals(ShadowVideoView.RESUME, videoView.getCurrentVideoState());

        ShadowActivity activity = shadowOf(player);
        activity.clickMenuItem(R.id.action_menu_share);
        // Share starts a chooser, and the ACTION_SEND intent it wraps carries the file's Uri and
        // the type video/mp4.
        Intent share = activity.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("video/mp4", share.getType());
        assertEquals(Uri.fromFile(file), share.getParcelableExtra(Intent.EXTRA_STREAM));

        activity.clickMenuItem(R.id.action_menu_rotate);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, player.getRequestedOrientation());

        activity.clickMenuItem(R.id.action_menu_open_with);
        Intent view = activity.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("file://" + file.getPath()), view.getData());
        assertEquals("video/*", view.getType());

        assertTrue(player.getSupportActionBar().isShowing());
        // Full screen hides the support action bar. The home item finishes the activity.
        activity.clickMenuItem(R.id.action_menu_full);
        assertFalse(player.getSupportActionBar().isShowing());
        activity.clickMenuItem(android.R.id.home);
        assertTrue(player.isFinishing());
    }

    @Test
    public void startedWithoutExtrasItPlaysNothingAndSharesNothing() {
        ActivityController<PlayVideoActivity> controller = Robolectric.buildActivity(PlayVideoActivity.class).setup();
        controller.pause().resume();
        // With no extra, no path is ever set, and share starts nothing.
        assertNull(shadowOf((VideoView) controller.get().findViewById(R.id.videoPlay)).getVideoPath());
        shadowOf(controller.get()).clickMenuItem(R.id.action_menu_share);
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        controller.destroy();
    }
}
