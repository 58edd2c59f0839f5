/*
 * Drives the downloaded-videos screens under Robolectric. Each test writes files of chosen sizes
 * into the app's folder on external storage, opens MenuMainActivity's Videos tab or
 * VideoDownloaderActivity, and then reads the grid's rows back by their name label. Row actions go
 * through the row's more popup, picked by position, and the dialogs that follow are answered
 * through their positive button. The folder must exist and hold its files before any screen is
 * built, because VideoListFragment reads the folder when it creates its view. AsyncTask work is
 * run in place, so idling the main looper is the only wait a test needs.
 */
package vn.obvirex.msocialvideodownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import vn.obvirex.msocialvideodownloader.a.VideoListAdapter;

@RunWith(RobolectricTestRunner.class)
public class DownloadedVideosTest {
    /**
     * The same folder VideoListFragment lists: external storage plus the package name.
     */
    private File folder;

    @Before
    public void makeFolder() {
        // The AsyncTasks' background work runs in place, and its results are posted as usual.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        folder = new File(Environment.getExternalStorageDirectory(), RuntimeEnvironment.getApplication().getPackageName());
        // mkdirs makes the folder exist, so a test that writes no file still sees an empty,
        // listable folder rather than a missing one.
        folder.mkdirs();
    }

    /**
     * Writes size zero bytes, so the size label can be checked against an exact count; 1536 bytes
     * shows as "1.50 KB".
     */
    private File video(String name, int size) throws IOException {
        File file = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        return file;
    }

    /**
     * Runs everything queued on the main looper, such as posted AsyncTask results and the work
     * behind popups and dialogs.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /**
     * Storage access is granted before the activity is built. Without it, MenuMainActivityTest
     * shows that the Videos tab asks for access and the frame still holds a DownloadFragment.
     */
    private static MenuMainActivity openVideosTab() {
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MenuMainActivity menu = Robolectric.buildActivity(MenuMainActivity.class).setup().get();
        ((BottomNavigationView) menu.findViewById(R.id.navigation)).setSelectedItemId(R.id.action_menu_video);
        idle();
        return menu;
    }

    /**
     * Looks only at rows the RecyclerView has laid out as children and matches the exact name
     * text, so null means no row with that name is on screen.
     */
    private static View row(Activity activity, String name) {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.tv_name)).getText().toString().equals(name)) {
                return row;
            }
        }
        return null;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Opens the row's more menu and picks the item at position, as a tap on the popup does. */
    private static void pick(Activity activity, View row, int position) {
        row.findViewById(R.id.img_more).performClick();
        idle();
        // The popup is the most recently added window, so the last view the window manager holds
        // is taken.
        ShadowWindowManagerImpl windows = Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE));
        View popup = windows.getViews().get(windows.getViews().size() - 1);
        // The popup's item ListView sits two levels down, as the first child of the first child of
        // the popup's root.
        ListView items = (ListView) ((ViewGroup) ((ViewGroup) popup).getChildAt(0)).getChildAt(0);
        // A null view with an id equal to the position is enough to reach the popup's item
        // listener. Position 0 shares, 1 deletes and 2 renames, as the tests below use them.
        items.performItemClick(null, position, position);
        idle();
    }

    private static void confirm(String name) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Delete confirmations pass null, so only the positive button is pressed and no edit field
        // is looked up.
        if (name != null) {
            ((EditText) dialog.findViewById(R.id.et_rename)).setText(name);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Two files are written, and only one of them is a video; the asserted count of 2 shows that
     * every file becomes a row. 1536 bytes is 1536 / 1024 = 1.5 KB, so the row shows "1.50 KB".
     * 500 bytes is below 1024, so it is shown as "500.00" with no unit.
     */
    @Test
    public void theVideosTabListsEveryFileInTheFolderWithItsDetails() throws Exception {
        File clip = video("clip.mp4", 1536);
        video("notes.txt", 500);
        MenuMainActivity menu = openVideosTab();
        RecyclerView list = menu.findViewById(R.id.recycler_view);
        assertEquals(2, list.getAdapter().getItemCount());
        View row = row(menu, "clip.mp4");
        Date modified = new Date(clip.lastModified());
        // The expected date is built from the file's own modification time with the same pattern
        // the row uses.
        assertEquals(new SimpleDateFormat("MMM dd,yyyy hh:mm").format(modified), text(row, R.id.tv_date));
        assertEquals("1.50 KB", text(row, R.id.tv_kb));
        ImageView picture = row.findViewById(R.id.img_picture);
        assertEquals(R.mipmap.logo, shadowOf(picture.getDrawable()).getCreatedFromResId());
        assertEquals("500.00", text(row(menu, "notes.txt"), R.id.tv_kb));
        // With rows present, the no-videos text is hidden rather than set.
        assertEquals(View.GONE, menu.findViewById(R.id.tv_exits_video).getVisibility());
    }

    /**
     * Two empty cases are covered: the folder exists and is empty, or the path names a plain file.
     * For a plain file, File.listFiles returns null, so the list stays empty.
     */
    @Test
    public void anEmptyOrUnlistableFolderShowsNoVideoFoundOnTheTabAndInTheActivity() throws Exception {
        MenuMainActivity menu = openVideosTab();
        assertEquals(menu.getString(R.string.no_found_video), text(menu.getWindow().getDecorView(), R.id.tv_exits_video));
        VideoDownloaderActivity videos = Robolectric.buildActivity(VideoDownloaderActivity.class).setup().get();
        idle();
        assertEquals(menu.getString(R.string.no_found_video), text(videos.getWindow().getDecorView(), R.id.tv_exits_video));

        // A plain file where the folder should be exists but cannot be listed.
        assertTrue(folder.delete());
        assertTrue(folder.createNewFile());
        videos = Robolectric.buildActivity(VideoDownloaderActivity.class).setup().get();
        idle();
        assertEquals(menu.getString(R.string.no_found_video), text(videos.getWindow().getDecorView(), R.id.tv_exits_video));
    }

    /**
     * Takes MenuMainActivity's answer to its storage request, made with code 106, through to
     * VideoDownloaderActivity. The opened activity then makes its own request, with code 100,
     * because storage access has been denied again in the meantime.
     */
    @Test
    public void theActivityOpensOnAGrantedAnswerAndListsOnceItsOwnRequestIsGranted() throws Exception {
        video("clip.mp4", 10);
        MenuMainActivity menu = Robolectric.buildActivity(MenuMainActivity.class).setup().get();
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        menu.onRequestPermissionsResult(106, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
        Intent opened = shadowOf(menu).getNextStartedActivity();
        assertEquals(VideoDownloaderActivity.class.getName(), opened.getComponent().getClassName());

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        VideoDownloaderActivity videos = Robolectric.buildActivity(VideoDownloaderActivity.class, opened).setup().get();
        assertEquals(100, shadowOf(videos).getLastRequestedPermission().requestCode);
        // While its own request is pending, the activity shows the loading text and no list yet.
        assertEquals(videos.getString(R.string.loading_video), text(videos.getWindow().getDecorView(), R.id.tv_exits_video));
        // A result of -1 means denied. The activity shows a toast and lists nothing.
        videos.onRequestPermissionsResult(100, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{-1});
        assertEquals(videos.getString(R.string.permission_denied), ShadowToast.getTextOfLatestToast());
        assertNull(row(videos, "clip.mp4"));

        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A granted answer loads the list. After idling, the 10-byte file shows as "10.00".
        videos.onRequestPermissionsResult(100, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
        idle();
        assertEquals("10.00", text(row(videos, "clip.mp4"), R.id.tv_kb));

        // The About menu item starts AboutActivity, and the built screen is searched for the app
        // name, which appears exactly once.
        shadowOf(videos).clickMenuItem(R.id.action_about);
        Intent about = shadowOf(videos).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        Activity aboutScreen = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        ArrayList<View> shown = new ArrayList<>();
        aboutScreen.getWindow().getDecorView().findViewsWithText(shown, aboutScreen.getString(R.string.app_name), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, shown.size());
    }

    /**
     * Covers the row actions in order: play, share, rename and delete. Each is followed by checks
     * on the intent, the file on disk, the toast and the rows shown afterwards.
     */
    @Test
    public void aRowPlaysSharesDeletesAndRenamesItsVideo() throws Exception {
        File clip = video("clip.mp4", 10);
        File other = video("other.mp4", 20);
        MenuMainActivity menu = openVideosTab();

        row(menu, "clip.mp4").findViewById(R.id.ll_frame_video).performClick();
        Intent play = shadowOf(menu).getNextStartedActivity();
        assertEquals(PlayVideoActivity.class.getName(), play.getComponent().getClassName());
        // The row's video reaches PlayVideoActivity as a serializable extra under
        // "EXTRA_VIDEO_DATA".
        assertEquals(clip, ((DownloadedVideo) play.getSerializableExtra("EXTRA_VIDEO_DATA")).getFile());

        pick(menu, row(menu, "clip.mp4"), 0);
        Intent chooser = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("video/mp4", share.getType());
        // Sharing wraps an ACTION_SEND intent in a chooser and passes the file as a file Uri.
        assertEquals(Uri.fromFile(clip), share.getParcelableExtra(Intent.EXTRA_STREAM));

        pick(menu, row(menu, "clip.mp4"), 2);
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        // The rename field is prefilled with the name without ".mp4". Entering "renamed" yields
        // "renamed.mp4" both on disk and as a new row.
        assertEquals("clip", ((EditText) rename.findViewById(R.id.et_rename)).getText().toString());
        confirm("renamed");
        assertFalse(clip.exists());
        assertTrue(new File(folder, "renamed.mp4").exists());
        assertEquals("You has changed successfully", ShadowToast.getTextOfLatestToast());
        assertTrue(row(menu, "renamed.mp4") != null);

        // Deleting other.mp4 removes both the file and its row, then shows the success toast.
        pick(menu, row(menu, "other.mp4"), 1);
        confirm(null);
        assertFalse(other.exists());
        assertNull(row(menu, "other.mp4"));
        assertEquals(menu.getString(R.string.delete_sucess), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Each rename attempt reopens the menu on the same row, because a refused name leaves the
     * dialog's outcome to a toast.
     */
    @Test
    public void renameRefusesAnEmptyOrExistingNameAndAddsMp4AndAFailedDeleteKeepsTheRow() throws Exception {
        File clip = video("clip.mp4", 10);
        video("taken.mp4", 10);
        MenuMainActivity menu = openVideosTab();

        pick(menu, row(menu, "clip.mp4"), 2);
        // A name of only spaces counts as empty.
        confirm("  ");
        assertEquals("Please enter a name", ShadowToast.getTextOfLatestToast());
        pick(menu, row(menu, "clip.mp4"), 2);
        // "taken" gains ".mp4" before the check, so it collides with taken.mp4 and clip.mp4 is
        // left in place.
        confirm("taken");
        assertTrue(ShadowToast.showedToast("File name already exists,Please put other name"));
        assertTrue(clip.exists());
        pick(menu, row(menu, "clip.mp4"), 2);
        // A name that already ends in ".mp4" is kept as it is, not doubled.
        confirm("kept.mp4");
        assertTrue(new File(folder, "kept.mp4").exists());
        assertFalse(new File(folder, "kept.mp4.mp4").exists());

        // The file is removed behind the list's back, so the delete fails. The failure toast shows
        // and the row stays.
        assertTrue(new File(folder, "kept.mp4").delete());
        pick(menu, row(menu, "kept.mp4"), 1);
        confirm(null);
        assertEquals(menu.getString(R.string.delete_unsucess), ShadowToast.getTextOfLatestToast());
        assertTrue(row(menu, "kept.mp4") != null);
    }

    /**
     * Each unit is a further factor of 1024. 2 × 1024² bytes is "2.00 MB", and 3221225472 = 3 ×
     * 1024³ bytes is "3.00 GB".
     */
    @Test
    public void formatSizeGivesTwoDecimalsAndOneUnit() {
        VideoListAdapter adapter = new VideoListAdapter(RuntimeEnvironment.getApplication(), new ArrayList<DownloadedVideo>());
        assertEquals("500.00", adapter.formatSize(500));
        assertEquals("1.50 KB", adapter.formatSize(1536));
        assertEquals("2.00 MB", adapter.formatSize(2L * 1024 * 1024));
        assertEquals("3.00 GB", adapter.formatSize(3221225472L));
    }
}
