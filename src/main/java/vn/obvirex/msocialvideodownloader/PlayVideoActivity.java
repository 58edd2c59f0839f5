/*
 * Plays one downloaded video in a VideoView with media controls, taking the DownloadedVideo
 * serialized under "EXTRA_VIDEO_DATA" in the starting intent. setupVideo runs from onCreate and
 * fills videoData, videoPath and videoView. The menu actions and the pause, resume and destroy
 * hooks then reuse those fields. The options menu shares the file, toggles orientation, hands the
 * file to another app or calls getSupportActionBar().hide().
 */
package vn.obvirex.msocialvideodownloader;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import java.io.File;

public class PlayVideoActivity extends AppCompatActivity {
    DownloadedVideo videoData;
    private VideoView videoView;
    private MediaController mediaController;
    private Menu menu;
    private String videoPath;

    /**
     * When the intent has no extras nothing is set up, so videoView and videoData stay null; the
     * lifecycle hooks and the share action check for that.
     */
    public void setupVideo() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            this.videoData = (DownloadedVideo) extras.getSerializable("EXTRA_VIDEO_DATA");
            // Precondition: the extras must carry a DownloadedVideo under this key, because
            // videoData is dereferenced here without a null check.
            this.videoPath = this.videoData.getFile().getPath();
            this.videoView = (VideoView) findViewById(R.id.videoPlay);
            // The same string is given twice, first as a path and then parsed as a URI. Playback
            // only begins after layout and focus are set below.
            this.videoView.setVideoPath(this.videoPath);
            this.videoView.setVideoURI(Uri.parse(this.videoPath));
            this.mediaController = new MediaController(this);
            this.videoView.setMediaController(this.mediaController);
            this.mediaController.setAnchorView(this.videoView);
            // The video fills its parent, and the controller spans the width but is only as tall as
            // its content.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            this.videoView.setLayoutParams(params);
            FrameLayout.LayoutParams mc_params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            this.mediaController.setLayoutParams(mc_params);
            this.videoView.requestFocus();
            this.videoView.start();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_video);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setupVideo();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.option_video, menu);
        this.menu = menu;
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.videoView != null) {
            this.videoView.setTop(0);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

            switch (item.getItemId()) {
                case android.R.id.home:
                    finish();
                    break;
                case R.id.action_menu_share:
                    try {
                        // Sharing needs both a loaded video and a file that still exists on disk;
                        // otherwise the tap does nothing, and any exception from building or
                        // starting the chooser is ignored.
                        if (this.videoData != null) {
                            File videoFile = this.videoData.getFile();
                            if (videoFile.exists()) {
                                Intent intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("video/mp4");
                                intent.putExtra(Intent.EXTRA_SUBJECT, "Video");
                                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(videoFile));
                                intent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.enjoy_video));
                                startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_via)));
                            }
                        }
                    } catch (Exception e) {
                    }
                    break;
                case R.id.action_menu_rotate:
                    // Toggles orientation: portrait requests landscape and landscape requests
                    // portrait; any other value leaves the orientation unchanged.
                    switch (getResources().getConfiguration().orientation) {
                        case Configuration.ORIENTATION_PORTRAIT:
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                            break;
                        case Configuration.ORIENTATION_LANDSCAPE:
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            break;
                        default:
                            break;
                    }
                    break;
                case R.id.action_menu_open_with:
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("file://" + this.videoPath));
                        intent.setDataAndType(Uri.parse("file://" + this.videoPath), "video/*");
                        startActivity(intent);
                    } catch (Exception e2) {
                    }
                    break;
                case R.id.action_menu_full:
                    getSupportActionBar().hide();
                    break;
            }

        // Every branch, including the ones handled above, still falls through to the superclass
        // call and returns its result.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Guarded because videoView stays null when the intent carried no extras; onResume and
        // onDestroy guard it the same way.
        if (this.videoView != null) {
            this.videoView.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (this.videoView != null) {
            this.videoView.resume();
        }
    }
}
