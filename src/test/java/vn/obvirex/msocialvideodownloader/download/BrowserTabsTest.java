/*
 * Exercises MenuMainActivity's three browser tabs from the WebView's side. It calls the tabs'
 * WebViewClient hooks and the HTMLOUT JavaScript bridge directly, then checks the download dialog,
 * the storage request, DownloadManager's requests and the preview player. Each test starts from a
 * freshly built MenuMainActivity. Tab switches idle the main looper, and every bridge call is made
 * on a thread of its own and followed by an idle, so that whatever it posts runs before the
 * checks. The shadow DownloadManager keeps its requests across tab switches, so request indexes
 * grow over a whole test.
 */
package vn.obvirex.msocialvideodownloader.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import vn.obvirex.msocialvideodownloader.MenuMainActivity;
import vn.obvirex.msocialvideodownloader.R;

@RunWith(RobolectricTestRunner.class)
public class BrowserTabsTest {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * This is the exact URL each bridge must hand to DownloadManager. VIDEO_PAGE holds the same
     * URL with & written as &amp;, so a match shows that the escape is undone.
     */
    private static final String VIDEO = "https://video.example/clip.mp4?a=1&b=2";
    /**
     * The preview test registers this source to fail with an IOException.
     */
    private static final String UNREACHABLE = "https://video.example/gone.mp4";
    private static final String VIDEO_PAGE = "<html><body><video><source src=\"https://video.example/clip.mp4?a=1&amp;b=2\" type=\"video/mp4\"></video></body></html>";

    private MenuMainActivity menu;

    @Before
    public void openMenu() {
        menu = Robolectric.buildActivity(MenuMainActivity.class).setup().get();
    }

    private void selectTab(int itemId) {
        ((BottomNavigationView) menu.findViewById(R.id.navigation)).setSelectedItemId(itemId);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The shadow of whatever the static web view field holds at the moment of the call.
     */
    private static ShadowWebView webView() {
        return shadowOf(MenuMainActivity.webView);
    }

    /**
     * Does the WebView's part: hands a page, or a video's src, to the tab's HTMLOUT object on a
     * thread of its own, as the WebView does.
     */
    private static void processHtml(String html) throws Exception {
        // HTMLOUT is the name under which the tab registers its bridge, and the same name the
        // injected JavaScript calls.
        Object bridge = webView().getJavascriptInterface("HTMLOUT");
        Method processHtml = bridge.getClass().getMethod("processHTML", String.class);
        // setAccessible lets the method be invoked even when the bridge's class is not public.
        processHtml.setAccessible(true);
        // A one-slot array carries the exception out of the lambda. getCause unwraps the
        // InvocationTargetException, so the assertion reports the bridge's own failure.
        Throwable[] failure = new Throwable[1];
        Thread bridgeThread = new Thread(() -> {
            try {
                processHtml.invoke(bridge, html);
            } catch (Exception e) {
                failure[0] = e.getCause();
            }
        });
        bridgeThread.start();
        // join makes the bridge's work finish before the main looper is idled.
        bridgeThread.join();
        assertNull(failure[0]);
        idle();
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    /**
     * The shadow of the activity's DownloadManager, which records every request enqueued.
     */
    private ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) menu.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    private String text(int viewId) {
        return ((TextView) menu.findViewById(viewId)).getText().toString();
    }

    /**
     * onPageFinished injects JavaScript that returns the whole page, hides the loading bar and
     * resets the title to "No found video".
     */
    @Test
    public void aFinishedPageOrATouchHandsTheVideoToTheBridgeWhichAsksToDownloadItOnce() throws Exception {
        ShadowWebView web = webView();
        web.getWebViewClient().onPageFinished(MenuMainActivity.webView, "https://m.facebook.com/");
        assertEquals("javascript:window.HTMLOUT.processHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');", web.getLastLoadedUrl());
        assertEquals(View.GONE, menu.findViewById(R.id.ll_load_page).getVisibility());
        assertEquals("No found video", text(R.id.tv_title_download));

        // A page with a video opens the download dialog and switches the title to the detected
        // text.
        processHtml(VIDEO_PAGE);
        AlertDialog dialog = latestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(menu.getString(R.string.content_dialog_dw_video), message(dialog));
        assertEquals(menu.getString(R.string.detected_video), text(R.id.tv_title_download));
        click(dialog, DialogInterface.BUTTON_NEGATIVE);

        // A touch on the web view injects JavaScript that reads only the first video tag's src.
        MenuMainActivity.webView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals("javascript:HTMLOUT.processHTML(document.getElementsByTagName('video')[0].src);", web.getLastLoadedUrl());
        processHtml(VIDEO);
        // Handing over the same URL again shows no new dialog: the latest dialog is still the
        // dismissed one.
        assertSame(dialog, latestDialog());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void downloadAsksForStorageFirstAndGoesOnOnceGrantedThenToastsOnCompletion() throws Exception {
        processHtml(VIDEO_PAGE);
        // The positive button without storage access asks for it with code 103 and enqueues
        // nothing yet.
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(103, shadowOf(menu).getLastRequestedPermission().requestCode);
        assertEquals(0, downloads().getRequestCount());

        // Android's part: the user grants access and the answer reaches the activity.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        // A grant result of 0 lets the pending download go on.
        menu.onRequestPermissionsResult(103, new String[]{STORAGE}, new int[]{0});
        assertEquals(1, downloads().getRequestCount());
        DownloadManager.Request request = downloads().getRequest(0);
        ShadowDownloadManager.ShadowRequest enqueued = shadowOf(request);
        assertEquals(VIDEO, enqueued.getUri().toString());
        String name = enqueued.getTitle().toString();
        // The title is digits followed by ".mp4", and the destination is that name inside the
        // package folder, which the download step creates.
        assertTrue(name, name.matches("\\d+\\.mp4"));
        assertEquals("video/mp4", enqueued.getMimeType());
        File folder = new File(Environment.getExternalStorageDirectory(), menu.getPackageName());
        assertEquals(Uri.parse("file://" + folder + File.separator + name), enqueued.getDestination());
        assertTrue(folder.isDirectory());

        // Download id 0 is the first request. Marking it successful before the broadcast makes the
        // receiver show the finished toast.
        enqueued.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        Intent complete = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L);
        menu.sendBroadcast(complete);
        idle();
        assertEquals(menu.getString(R.string.downloaded_video), ShadowToast.getTextOfLatestToast());
        // Another tab's receiver gets the same completion and must not crash.
        selectTab(R.id.action_menu_in);
        menu.sendBroadcast(complete);
        idle();

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(STORAGE);
        selectTab(R.id.action_menu_tw);
        processHtml(VIDEO);
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(100, shadowOf(menu).getLastRequestedPermission().requestCode);
        // Here only the result array says granted, since access is still denied in the shadow
        // application, and that alone enqueues request 1.
        menu.onRequestPermissionsResult(100, new String[]{STORAGE}, new int[]{0});
        assertEquals(VIDEO, shadowOf(downloads().getRequest(1)).getUri().toString());
    }

    /**
     * The tabs use request codes 103, 100 and 102 in turn. For each tab, a -1 answer and an empty
     * answer add nothing, so the count stays at i until the grant enqueues request i.
     */
    @Test
    public void aDeniedOrEmptyAnswerOnAnyBrowserTabDownloadsNothing() throws Exception {
        int[] tabs = {R.id.action_menu_fb, R.id.action_menu_tw, R.id.action_menu_in};
        int[] codes = {103, 100, 102};
        for (int i = 0; i < tabs.length; i++) {
            selectTab(tabs[i]);
            processHtml(VIDEO);
            click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
            assertEquals(codes[i], shadowOf(menu).getLastRequestedPermission().requestCode);
            menu.onRequestPermissionsResult(codes[i], new String[]{STORAGE}, new int[]{-1});
            menu.onRequestPermissionsResult(codes[i], new String[]{STORAGE}, new int[0]);
            assertEquals(i, downloads().getRequestCount());
            menu.onRequestPermissionsResult(codes[i], new String[]{STORAGE}, new int[]{0});
            assertEquals(VIDEO, shadowOf(downloads().getRequest(i)).getUri().toString());
        }
    }

    /** Hands the page to the tab's bridge and returns the URL that its Download enqueues. */
    private String detectAndDownload(String html) throws Exception {
        // Counting first lets the helper return the URL of just the request it added.
        int before = downloads().getRequestCount();
        processHtml(html);
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(before + 1, downloads().getRequestCount());
        return shadowOf(downloads().getRequest(before)).getUri().toString();
    }

    /**
     * Per tab, checks which src each bridge reads. Links and images are ignored, a bare URL is
     * used as it is, and a page with no video adds no request.
     */
    @Test
    public void eachBridgeFindsItsTagsSrcOrABareUrlWithAmpRemoved() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        assertEquals(VIDEO, detectAndDownload(VIDEO_PAGE));
        assertEquals("https://video.example/f.mp4",
                detectAndDownload("<html><a href=\"http://site.example/\">home</a><img src=\"https://img.example/a.png\"><video><source src=\"https://video.example/f.mp4\"></video></html>"));
        assertEquals("https://video.example/bare.mp4", detectAndDownload("https://video.example/bare.mp4"));
        processHtml("<html><body>No video here</body></html>");
        assertEquals(3, downloads().getRequestCount());

        selectTab(R.id.action_menu_tw);
        // On the Twitter tab the title starts as the no-videos text.
        assertEquals(menu.getString(R.string.no_found_video), text(R.id.tv_title_download));
        // This tab reads the video tag's own src attribute, with &amp; turned back into &.
        assertEquals("https://video.example/t.mp4?a=1&b=2",
                detectAndDownload("<html><video src=\"https://video.example/t.mp4?a=1&amp;b=2\"><source></source></video></html>"));
        processHtml(VIDEO_PAGE);
        // The count stays at four after VIDEO_PAGE is handed to this tab.
        assertEquals(4, downloads().getRequestCount());

        selectTab(R.id.action_menu_in);
        assertEquals("https://video.example/i.mp4?a=1&b=2",
                detectAndDownload("<html><a href=\"http://site.example/\">home</a><img src=\"https://img.example/i.png\"><video><source src=\"https://video.example/i.mp4?a=1&amp;b=2\"></video></html>"));
    }

    @Test
    public void aYouTubePageIsRefusedWithAToastAndTheWebViewGoesBack() {
        int[] tabs = {R.id.action_menu_fb, R.id.action_menu_tw, R.id.action_menu_in};
        for (int tab : tabs) {
            selectTab(tab);
            ShadowWebView web = webView();
            web.pushEntryToHistory("https://site.example/");
            web.pushEntryToHistory("https://m.youtube.com/watch?v=1");
            // The hooks are given the YouTube address. The tab then shows the no_support_tb toast,
            // calls goBack at least once and injects no JavaScript.
            web.getWebViewClient().onPageStarted(MenuMainActivity.webView, "https://m.youtube.com/watch?v=1", null);
            web.getWebViewClient().onPageFinished(MenuMainActivity.webView, "https://www.youtube.com/watch?v=1");
            assertEquals(menu.getString(R.string.no_support_tb), ShadowToast.getTextOfLatestToast());
            assertTrue(web.getGoBackInvocations() >= 1);
            assertFalse(web.getLastLoadedUrl().startsWith("javascript:"));
        }
    }

    @Test
    public void previewPlaysPausesSeeksAndSkipsFiveSecondsThenCancelOrBackCloseIt() throws Exception {
        // The stream takes half a second to prepare; the main thread must not wait for it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VIDEO), new ShadowMediaPlayer.MediaInfo(65000, 500));
        ShadowMediaPlayer.addException(DataSource.toDataSource(UNREACHABLE), new IOException("unreachable"));
        int[] tabs = {R.id.action_menu_fb, R.id.action_menu_tw, R.id.action_menu_in};
        for (int i = 0; i < tabs.length; i++) {
            selectTab(tabs[i]);
            // Download with nothing detected only shows the no_detected dialog.
            menu.findViewById(R.id.img_download).performClick();
            assertEquals(menu.getString(R.string.no_detected), message(latestDialog()));
            click(latestDialog(), DialogInterface.BUTTON_POSITIVE);

            processHtml(VIDEO);
            click(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
            menu.findViewById(R.id.img_download).performClick();
            AlertDialog preview = latestDialog();
            SurfaceView surface = preview.findViewById(R.id.surfView);
            long now = SystemClock.uptimeMillis();
            for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
                callback.surfaceCreated(surface.getHolder());
            }
            // The uptime clock must not move, which shows that surface creation does not block the
            // main thread while waiting.
            assertEquals(now, SystemClock.uptimeMillis());
            preview.findViewById(R.id.ll_preview).performClick();
            assertEquals(View.VISIBLE, preview.findViewById(R.id.ll_frame_video).getVisibility());
            TextView start = preview.findViewById(R.id.tv_start_duration);
            TextView end = preview.findViewById(R.id.tv_end_duration);
            // Before playback starts, the end label reads "1:5".
            assertEquals("1:5", end.getText().toString());

            now = SystemClock.uptimeMillis();
            preview.findViewById(R.id.img_play_icon).performClick();
            assertEquals(now, SystemClock.uptimeMillis());
            // Once preparation is done, after more than 500 ms, the end label reads "1:05" for 65
            // s and playback starts at "0:00".
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            assertEquals("1:05", end.getText().toString());
            assertEquals("0:00", start.getText().toString());
            // Next skips 5 s ahead, from 0:00 to 0:05, and Previous goes back to 0:00.
            preview.findViewById(R.id.img_next).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            assertEquals("0:05", start.getText().toString());
            preview.findViewById(R.id.img_previous).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            assertEquals("0:00", start.getText().toString());
            SeekBar seekBar = preview.findViewById(R.id.seek_bar);
            // 50% of the 65 s stream is 32.5 s, shown as "0:32".
            seekBar.setProgress(50);
            shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            assertEquals("0:32", start.getText().toString());
            // This tap pauses, so after a full second the label still reads "0:32".
            preview.findViewById(R.id.img_play_icon).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
            assertEquals("0:32", start.getText().toString());
            // Play again resumes where it paused.
            preview.findViewById(R.id.img_play_icon).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
            assertEquals("0:33", start.getText().toString());

            preview.findViewById(R.id.tv_cancel).performClick();
            assertFalse(preview.isShowing());
            // Once the preview is closed its time labels are no longer updated.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Blanking the label and waiting shows that nothing rewrites it after the dialog is
            // cancelled.
            start.setText("");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals("", start.getText().toString());
            menu.findViewById(R.id.img_download).performClick();
            AlertDialog again = latestDialog();
            assertNotSame(preview, again);
            // The back key dismisses a fresh preview dialog.
            again.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            assertFalse(again.isShowing());

            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
            menu.findViewById(R.id.img_download).performClick();
            // tv_download in the preview enqueues the detected URL as request i, one request per
            // tab.
            latestDialog().findViewById(R.id.tv_download).performClick();
            assertFalse(latestDialog().isShowing());
            assertEquals(VIDEO, shadowOf(downloads().getRequest(i)).getUri().toString());

            // A stream that cannot be opened leaves the preview's duration unset.
            processHtml(UNREACHABLE);
            click(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
            menu.findViewById(R.id.img_download).performClick();
            // Even when the stream cannot be opened, the preview frame still opens.
            latestDialog().findViewById(R.id.ll_preview).performClick();
            assertEquals(View.VISIBLE, latestDialog().findViewById(R.id.ll_frame_video).getVisibility());
        }
    }
}
