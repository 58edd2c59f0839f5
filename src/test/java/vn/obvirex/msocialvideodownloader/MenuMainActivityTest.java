/*
 * Checks MenuMainActivity's bottom navigation, the storage request behind its Videos tab, its
 * answer to that request, the back key, and the home and back icons. Each tab switch goes through
 * the BottomNavigationView and then idles the main looper, so that a pending fragment transaction
 * is applied before the fragment in frame_layout is read back. The web view the tabs share is
 * reached through the static MenuMainActivity.webView field.
 */
package vn.obvirex.msocialvideodownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.webkit.WebView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import vn.obvirex.msocialvideodownloader.download.DownloadFragment;
import vn.obvirex.msocialvideodownloader.download.FacebookDownloadFragment;
import vn.obvirex.msocialvideodownloader.download.VideoDownloadFragment;
import vn.obvirex.msocialvideodownloader.download.VideoListFragment;

@RunWith(RobolectricTestRunner.class)
public class MenuMainActivityTest {

    /**
     * Returns the fragment that frame_layout holds after the switch has been applied.
     */
    private static Fragment select(MenuMainActivity menu, int itemId) {
        ((BottomNavigationView) menu.findViewById(R.id.navigation)).setSelectedItemId(itemId);
        shadowOf(Looper.getMainLooper()).idle();
        return menu.getSupportFragmentManager().findFragmentById(R.id.frame_layout);
    }

    @Test
    public void eachTabReplacesTheFragmentAndTheVideosTabNeedsStorageAccess() {
        MenuMainActivity menu = Robolectric.buildActivity(MenuMainActivity.class).setup().get();
        assertTrue(menu.getSupportFragmentManager().findFragmentById(R.id.frame_layout) instanceof FacebookDownloadFragment);
        assertTrue(select(menu, R.id.action_menu_tw) instanceof VideoDownloadFragment);
        assertTrue(select(menu, R.id.action_menu_in) instanceof DownloadFragment);

        // Without storage access, the Videos tab requests it with code 106, and the frame still
        // holds a DownloadFragment.
        assertTrue(select(menu, R.id.action_menu_video) instanceof DownloadFragment);
        ShadowActivity.PermissionsRequest request = shadowOf(menu).getLastRequestedPermission();
        assertEquals(106, request.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Switching to another tab first makes the Videos selection a real change, and once access
        // is granted it shows VideoListFragment.
        assertTrue(select(menu, R.id.action_menu_fb) instanceof FacebookDownloadFragment);
        assertTrue(select(menu, R.id.action_menu_video) instanceof VideoListFragment);
    }

    @Test
    public void aDeniedOrEmptyAnswerToTheVideosRequestShowsPermissionDenied() {
        MenuMainActivity menu = Robolectric.buildActivity(MenuMainActivity.class).setup().get();
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // A denied result and an empty result array both end in the same toast, and no activity is
        // started.
        menu.onRequestPermissionsResult(106, storage, new int[]{-1});
        assertEquals("Permission denied", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        menu.onRequestPermissionsResult(106, storage, new int[0]);
        assertEquals("Permission denied", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(menu).getNextStartedActivity());
    }

    /**
     * Two history entries let the first back press step back in the web history instead of
     * leaving.
     */
    @Test
    public void backWalksTheWebHistoryThenLeavesOnASecondPressWithinTwoSeconds() {
        MenuMainActivity menu = Robolectric.buildActivity(MenuMainActivity.class).setup().get();
        WebView webView = MenuMainActivity.webView;
        ShadowWebView shadowWebView = shadowOf(webView);
        // The web view records the pages it shows; the shadow is told which.
        shadowWebView.pushEntryToHistory("https://m.facebook.com/");
        shadowWebView.pushEntryToHistory("https://m.facebook.com/watch/");

        menu.onBackPressed();
        assertEquals(1, shadowWebView.getGoBackInvocations());
        assertEquals("https://m.facebook.com/", webView.copyBackForwardList().getCurrentItem().getUrl());

        // Once there is no page to go back to, the first press only shows the exit toast.
        menu.onBackPressed();
        assertEquals(menu.getString(R.string.exit_back), ShadowToast.getTextOfLatestToast());
        assertFalse(menu.isFinishing());
        // After 2001 ms the two-second window has passed, so the next press counts as a first
        // press again. Only the press right after it finishes the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2001));
        menu.onBackPressed();
        assertFalse(menu.isFinishing());
        menu.onBackPressed();
        assertTrue(menu.isFinishing());
    }

    /**
     * For each browser tab, the client is first asked to handle an outside address, and then the
     * home icon must load that tab's own start page.
     */
    @Test
    public void theHomeIconReloadsEachTabsSiteAndTheBackIconFinishes() {
        MenuMainActivity menu = Robolectric.buildActivity(MenuMainActivity.class).setup().get();
        int[] tabs = {R.id.action_menu_fb, R.id.action_menu_tw, R.id.action_menu_in};
        String[] sites = {"https://m.facebook.com/", "https://twitter.com/login", "https://www.instagram.com/accounts/login/"};
        for (int i = 0; i < tabs.length; i++) {
            select(menu, tabs[i]);
            shadowOf(MenuMainActivity.webView).getWebViewClient().shouldOverrideUrlLoading(MenuMainActivity.webView, "https://elsewhere.example/");
            menu.findViewById(R.id.img_home).performClick();
            assertEquals(sites[i], shadowOf(MenuMainActivity.webView).getLastLoadedUrl());
        }
        menu.findViewById(R.id.img_back).performClick();
        assertTrue(menu.isFinishing());
    }
}
