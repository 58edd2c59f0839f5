/*
 * Lists every file in the directory named after the app's package on external storage as a
 * two-column grid, with a loading panel, a no-videos message and an AdView at the bottom.
 * initViews runs from onCreate and prepares the views. It then either starts LoadVideosTask or, on
 * API 23 and above without write-storage access, requests it under code 100 and leaves
 * onRequestPermissionsResult to start the task. LoadVideosTask fills the shared videos list off
 * the UI thread, then builds the adapter on the UI thread.
 */
package vn.obvirex.msocialvideodownloader;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.ArrayList;

import vn.obvirex.msocialvideodownloader.a.VideoListAdapter;

public class VideoDownloaderActivity extends AppCompatActivity {
    private RecyclerView videoList;
    private TextView emptyText;
    /**
     * Shared by the background scan, which appends to it, and the UI-thread result step, which
     * reads it. It is created once in initViews and not cleared in this class, so each run of the
     * task adds to what earlier runs found.
     */
    private ArrayList<DownloadedVideo> videos;
    private VideoListAdapter videoAdapter;
    private Toolbar toolbar;
    private PageHelper downloadStore;
    private AdView adView;
    private LinearLayout loadingLayout;
    private ProgressBar progressBar;

    /**
     * Same dialog as in MenuMainActivity but with a fixed request code of 100, the only code
     * onRequestPermissionsResult here acts on.
     */
    private void showPermissionDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getResources().getString(R.string.title_request_permission));
        builder.setMessage(getResources().getString(R.string.content_permission));
        builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                VideoDownloaderActivity.this.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 100);
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel), null);
        builder.create().show();
    }

    private void requestPermission(String str, int code) {
        ActivityCompat.requestPermissions(this, new String[]{str}, code);
    }

    private void initViews() {
        AdRequest adRequest = new AdRequest.Builder().build();
        this.adView = (AdView) findViewById(R.id.adBottomView);
        this.adView.loadAd(adRequest);
        this.loadingLayout = (LinearLayout) findViewById(R.id.ll_progressbar);
        this.progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        this.downloadStore = new PageHelper(this);
        this.videos = new ArrayList<>();
        this.videoList = (RecyclerView) findViewById(R.id.recycler_view);
        this.emptyText = (TextView) findViewById(R.id.tv_exits_video);
        // Shows the loading text before any scan, so the screen has a message while a permission
        // request is still pending.
        this.emptyText.setText(getResources().getString(R.string.loading_video));
        // On API 23 and above, a false result means a request is pending, so the scan is left to
        // onRequestPermissionsResult. The return keeps the unconditional start below from also
        // running.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkStoragePermission()) {
                try {
                    new LoadVideosTask(this).execute();
                } catch (Exception e) {
                }
            }
            return;
        }
        // Below API 23 storage access is granted at install time, so the scan starts at once; an
        // exception from starting it is ignored.
        try {
            new LoadVideosTask(this).execute();
        } catch (Exception e2) {
        }
    }

    /**
     * True only when write-storage access is already held; otherwise it starts an asynchronous
     * request under code 100 and returns false.
     */
    private boolean checkStoragePermission() {
        boolean granted = false;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(this);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
            }
        } else {
            granted = true;
        }
        return granted;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_video);
        this.toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(this.toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        initViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_about, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.adView != null) {
            this.adView.destroy();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

            switch (item.getItemId()) {
                case android.R.id.home:
                    finish();
                    break;
                case R.id.action_about:
                    startActivity(new Intent(this, AboutActivity.class));
                    break;
            }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (this.adView != null) {
            this.adView.pause();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 100:
                // An empty result array or a first entry other than granted counts as a denial and
                // shows a long toast. Nothing is loaded, so the loading text stays on screen.
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.permission_denied), Toast.LENGTH_LONG).show();
                    return;
                } else {
                    // The task receives the application context here and uses it both for the
                    // package name in the path and for the grid and adapter.
                    new LoadVideosTask(getApplicationContext()).execute();
                    return;
                }
            default:
                return;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (this.adView != null) {
            this.adView.resume();
        }
    }

    /**
     * Follows the AsyncTask order: onPreExecute shows the progress panel on the UI thread,
     * doInBackground scans through loadVideoFiles off it, and onPostExecute hands over to
     * showResults back on the UI thread.
     */
    public class LoadVideosTask extends AsyncTask<Void, Void, Void> {
        private Context context;

        public LoadVideosTask(Context context) {
            this.context = context;
        }

        /**
         * Wraps each directory entry in a DownloadedVideo with no filtering by name or type, so
         * every file in the folder becomes a grid item. Example: a folder with three files adds
         * three entries, and a missing folder, or one that cannot be listed, adds none.
         */
        protected Void loadVideoFiles(Void... nothing) {
            // The path is the external storage root, then the package name, then a trailing
            // separator.
            File directory = new File(Environment.getExternalStorageDirectory() + File.separator + this.context.getPackageName() + File.separator);
            if (directory.exists()) {
                File[] files = directory.listFiles();
                int length = files == null ? 0 : files.length;
                for (int i = 0; i < length; i++) {
                    DownloadedVideo video = new DownloadedVideo();
                    video.setFile(files[i]);
                    VideoDownloaderActivity.this.videos.add(video);
                }
            }
            return null;
        }

        /**
         * With at least one video, it hides the loading panel and empty text and installs a
         * fixed-size two-column grid with a new adapter. With none, it keeps the panel visible,
         * hides only the spinner and switches the text to the no-videos message.
         */
        protected void showResults(Void nothing) {
            if (VideoDownloaderActivity.this.videos.size() > 0) {
                VideoDownloaderActivity.this.loadingLayout.setVisibility(View.GONE);
                VideoDownloaderActivity.this.emptyText.setVisibility(View.GONE);
                VideoDownloaderActivity.this.videoList.setHasFixedSize(true);
                VideoDownloaderActivity.this.videoList.setLayoutManager(new GridLayoutManager(this.context, 2));
                VideoDownloaderActivity.this.videoAdapter = new VideoListAdapter(this.context, VideoDownloaderActivity.this.videos);
                VideoDownloaderActivity.this.videoList.setAdapter(VideoDownloaderActivity.this.videoAdapter);
                return;
            }
            VideoDownloaderActivity.this.loadingLayout.setVisibility(View.VISIBLE);
            VideoDownloaderActivity.this.progressBar.setVisibility(View.GONE);
            VideoDownloaderActivity.this.emptyText.setText(VideoDownloaderActivity.this.getResources().getString(R.string.no_found_video));
            VideoDownloaderActivity.this.emptyText.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            return loadVideoFiles(voids);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            showResults(aVoid);
        }

        @Override
        protected void onPreExecute() {
            VideoDownloaderActivity.this.progressBar.setVisibility(View.VISIBLE);
            VideoDownloaderActivity.this.loadingLayout.setVisibility(View.VISIBLE);
            VideoDownloaderActivity.this.emptyText.setText(VideoDownloaderActivity.this.getResources().getString(R.string.loading_video));
        }
    }
}
