/*
 * Hosts the bottom-navigation screen: each navigation item puts a new fragment into
 * R.id.frame_layout, and onCreate starts with a FacebookDownloadFragment. On API 23 and above, the
 * video-list item is gated by a storage-permission check. That check either returns true at once
 * or starts a request whose answer arrives later in onRequestPermissionsResult under request code
 * 106. Back presses first walk the shared static webView's history. After that, leaving takes a
 * second press within two seconds, and exitPending, exitHandler and exitRunnable carry that state
 * between presses.
 */
package vn.obvirex.msocialvideodownloader;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.Toast;

import vn.obvirex.msocialvideodownloader.download.DownloadFragment;
import vn.obvirex.msocialvideodownloader.download.FacebookDownloadFragment;
import vn.obvirex.msocialvideodownloader.download.VideoDownloadFragment;
import vn.obvirex.msocialvideodownloader.download.VideoListFragment;

public class MenuMainActivity extends AppCompatActivity {
    /**
     * Static and assigned outside this class; while it is null, onBackPressed does nothing at all,
     * so back presses are swallowed.
     */
    public static WebView webView;
    /**
     * True for two seconds after a back press that could not go back in the web view; a second
     * press while it is true leaves the activity.
     */
    boolean exitPending = false;
    Runnable exitRunnable;
    Handler exitHandler;
    private Toast exitToast;

    /**
     * Explains why storage access is needed. Only the OK button starts the request, passing code
     * through so the answer reaches onRequestPermissionsResult under the same request code; cancel
     * just closes the dialog.
     */
    private void showPermissionDialog(Context context, final int code) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getResources().getString(R.string.title_request_permission));
        builder.setMessage(getResources().getString(R.string.content_permission));
        builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MenuMainActivity.this.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, code);
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel), null);
        builder.create().show();
    }

    private void requestPermission(String str, int code) {
        ActivityCompat.requestPermissions(this, new String[]{str}, code);
    }

    /**
     * Returns true only when write-storage access is already held. Otherwise it starts an
     * asynchronous request and returns false, either through the explanation dialog when the call
     * on the next line returns true, or directly. Callers must wait for onRequestPermissionsResult
     * rather than retry.
     */
    private boolean checkStoragePermission(int code) {
        boolean granted = false;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(this, code);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, code);
            }
        } else {
            granted = true;
        }
        return granted;
    }

    @Override
    public void onBackPressed() {
        if (webView != null) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else if (this.exitPending) {
                this.exitHandler.removeCallbacks(this.exitRunnable);
                super.onBackPressed();
            } else {
                // First press arms the flag, shows a short toast and posts a reset
                // after 2000 ms; a new Handler and Runnable are made on every first press.
                this.exitPending = true;
                this.exitToast = Toast.makeText(this, getResources().getString(R.string.exit_back), Toast.LENGTH_SHORT);
                this.exitToast.show();
                this.exitHandler = new Handler();
                this.exitRunnable = new Runnable() {
                    @Override
                    public void run() {
                        MenuMainActivity.this.exitPending = false;
                    }
                };
                this.exitHandler.postDelayed(this.exitRunnable, 2000);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu_main);
        ((BottomNavigationView) findViewById(R.id.navigation)).setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                Fragment fragment = null;
                // Example: tapping action_menu_tw builds a VideoDownloadFragment. An id not listed
                // leaves fragment null, so nothing is swapped but the item is still reported as
                // handled.
                switch (item.getItemId()) {
                    case R.id.action_menu_fb:
                        fragment = FacebookDownloadFragment.newInstance();
                        break;
                    case R.id.action_menu_tw:
                        fragment = VideoDownloadFragment.newInstance();
                        break;
                    case R.id.action_menu_in:
                        fragment = DownloadFragment.newInstance();
                        break;
                    case R.id.action_menu_video:
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // Without permission the item is still reported as selected, but the
                            // current fragment stays; a granted answer opens VideoDownloaderActivity,
                            // and the tab's own list appears when the item is tapped again.
                            if (!MenuMainActivity.this.checkStoragePermission(106)) {
                                return true;
                            }
                            fragment = VideoListFragment.newInstance();
                            break;
                        }
                        // Below API 23 storage access is granted at install time, so the list
                        // opens without any check.
                        fragment = VideoListFragment.newInstance();
                        break;
                }
                if (fragment != null) {
                    FragmentTransaction fragmentTransaction = MenuMainActivity.this.getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.frame_layout, fragment);
                    fragmentTransaction.commit();
                }
                return true;
            }
        });
        // Runs on every onCreate, so the starting screen is always the same fragment type that
        // action_menu_fb produces.
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.frame_layout, FacebookDownloadFragment.newInstance());
        fragmentTransaction.commit();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 106, from the video-list item, is handled here; any other request code is a browser
        // fragment's own request, so its answer is handed on to the fragment in frame_layout.
        switch (requestCode) {
            case 106:
                // An empty grantResults array, which happens when the request is interrupted, is
                // treated the same as a denial.
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "Permission denied", Toast.LENGTH_LONG).show();
                    return;
                } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    startActivity(new Intent(this, VideoDownloaderActivity.class));
                    return;
                } else {
                    return;
                }
            default:
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frame_layout);
                if (fragment != null) {
                    fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
                return;
        }
    }
}
