/*
 * Hosts a WebView on a fixed login page and finds video addresses in it through a JavaScript
 * bridge: after every page load the page's HTML is sent back, and on every finger-down the first
 * video element's source is sent back. Each address found is posted to the main thread, offered
 * for download once, and can be previewed in a dialog whose MediaPlayer draws onto a SurfaceView
 * and is driven by a seek bar, play toggle and skip buttons. Downloads go to the system
 * DownloadManager, into a folder named after the package on external storage; on Android M and
 * later they first pass a storage permission check. The WebView sits in a static field of
 * MenuMainActivity, set in initViews from onCreateView and cleared in onDestroy. A receiver
 * registered in onResume and unregistered in onPause shows a toast when a download succeeds.
 */
package vn.obvirex.msocialvideodownloader.download;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import vn.obvirex.msocialvideodownloader.MenuMainActivity;
import vn.obvirex.msocialvideodownloader.PageHelper;
import vn.obvirex.msocialvideodownloader.PlaybackTimeHelper;
import vn.obvirex.msocialvideodownloader.R;

/**
 * Acts as its own click listener for the toolbar icons, its own surface callback (the preview
 * player is built when the dialog's surface appears), and its own prepared listener (playback
 * starts only after async preparation).
 */
public class DownloadFragment extends Fragment implements MediaPlayer.OnPreparedListener, SurfaceHolder.Callback,
        View.OnClickListener {

    private ImageView backButton;
    private ImageView homeButton;
    private ImageView downloadButton;
    private TextView titleText;
    private LinearLayout loadingLayout;

    /**
     * Last detected video address; the empty string means nothing has been found yet. It is
     * written only by onVideoDetected and read by the dialog, the download paths, the permission
     * result and surfaceCreated.
     */
    private String currentUrl = "";

    // store the id of the download.
    private long downloadId = -1;
    /**
     * Fetched again from the system service on each download and in the receiver, so it never has
     * to be set up first.
     */
    private DownloadManager downloadManager;
    /**
     * Null until the first preview surface is created; each later surfaceCreated releases the old
     * player and replaces it, and onDestroy releases the last one.
     */
    private MediaPlayer mediaPlayer;

    List<Long> downloadIds = new ArrayList<>();

    // listen for when the download has completed
    private BroadcastReceiver downloadReceiver;

    private SurfaceView surfaceView; // Used to display the video.
    private SurfaceHolder surfaceHolder;
    /**
     * Addresses already offered for download, compared case-insensitively by isAlreadyDetected so
     * one video is not offered twice; initViews starts it empty.
     */
    ArrayList<String> videoUrls;

    /**
     * True whenever the preview should not be playing; onPrepared starts playback only when this
     * is false, so preparing a player never starts it alone.
     */
    boolean paused = true;

    /**
     * The most recent dialog from showVideoDialog; the progress loop and the preview buttons read
     * this field, not the local builder.
     */
    AlertDialog dialog = null;

    SeekBar seekBar;
    private PlaybackTimeHelper timeHelper;
    /**
     * Skip step of the next and previous buttons, in milliseconds; 5000 moves the playhead five
     * seconds.
     */
    private int forwardMillis = 5000;
    private int backwardMillis = 5000;
    private TextView startTimeText;
    private TextView endTimeText;
    private ImageView playIcon;

    /**
     * Created with no looper argument, so it runs its work on the thread that builds the fragment;
     * both the progress loop and the bridge's detections are posted here.
     */
    private Handler progressHandler = new Handler();
    /**
     * Refreshes both time labels and the seek bar, then posts itself again 100 ms later while the
     * preview dialog is showing, so the loop ends on the first tick after the dialog closes.
     */
    private Runnable progressUpdater  = new Runnable() {

        @Override
        public void run() {
            // get the current time
            long totalTime = mediaPlayer.getDuration();
            long time = mediaPlayer.getCurrentPosition();
            endTimeText.setText(timeHelper.formatDuration(totalTime) + "");
            startTimeText.setText(timeHelper.formatDuration(time) + "");
            // The helper's result goes straight into the seek bar, whose maximum playVideo sets to
            // 100.
            int progress = timeHelper.calculatePercent(time, totalTime);
            seekBar.setProgress(progress);

            // repeat while the preview is open
            if (dialog != null && dialog.isShowing()) progressHandler.postDelayed(progressUpdater, 100);
        }

    };

    /**
     * Built over the host activity in initViews.
     */
    private PageHelper downloadStore;

    /**
     * Sets no arguments, so the fragment holds no state until its view is created.
     */
    public static DownloadFragment newInstance() {
        DownloadFragment fragment = new DownloadFragment();

        return  fragment;
    }

    /**
     * Explains why storage access is needed; only the OK button asks again, using request code
     * 102, the code onRequestPermissionsResult matches to start the pending download.
     */
    private void showPermissionDialog(final Context context){

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getResources().getString(R.string.title_request_permission));
        builder.setMessage(getResources().getString(R.string.content_permission));
        builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 102);
            }
        });

        builder.setNegativeButton(getResources().getString(R.string.cancel), null);
        builder.create().show();
    }

    /**
     * Wires the toolbar, configures the shared WebView and its JavaScript bridge, and builds the
     * download receiver; onResume registers that receiver, so this method must run first.
     */
    private void initViews(View view){
        videoUrls = new ArrayList<String>();
        downloadStore = new PageHelper(getActivity());
        MenuMainActivity.webView = (WebView) view.findViewById(R.id.webView);
        backButton = (ImageView) view.findViewById(R.id.img_back);
        homeButton = (ImageView) view.findViewById(R.id.img_home);
        downloadButton = (ImageView) view.findViewById(R.id.img_download);
        titleText = (TextView) view.findViewById(R.id.tv_title_download);
        loadingLayout = (LinearLayout) view.findViewById(R.id.ll_load_page);
        // Placeholder title, replaced once onVideoDetected reports an address.
        titleText.setText("No found video");
        backButton.setOnClickListener(this);
        homeButton.setOnClickListener(this);
        downloadButton.setOnClickListener(this);

        // JavaScript must be on for both injected scripts and for the HTMLOUT bridge to run.
        MenuMainActivity.webView.getSettings().setJavaScriptEnabled(true);
        MenuMainActivity.webView.loadUrl("https://www.instagram.com/accounts/login/");
        MenuMainActivity.webView.setWebChromeClient(new WebChromeClient());
        // The plugin setting is applied only below API 18 (Jelly Bean MR2).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            MenuMainActivity.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        MenuMainActivity.webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

        MenuMainActivity.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // Exposes the bridge to page scripts as HTMLOUT; both injected scripts call
        // HTMLOUT.processHTML.
        MenuMainActivity.webView.addJavascriptInterface(new JsHtmlBridge(), "HTMLOUT");
        MenuMainActivity.webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // On every finger-down, asks the page for the first video element's src. If the
                // page has no video element the script fails on the missing element, so nothing
                // reaches the bridge. Returning false leaves the touch to the WebView for
                // scrolling and taps.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    MenuMainActivity.webView.loadUrl("javascript:HTMLOUT.processHTML(" +
                            "document.getElementsByTagName('video')[0].src);");
                }
                return false;
            }
        });

        MenuMainActivity.webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                // Any address containing youtube.com matches; such pages get a toast and a step
                // back in history instead of being scanned.
                if (url.contains("www.youtube.com/") || url.contains("m.youtube.com/") || url.contains("youtube.com")) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.no_support_tb), Toast.LENGTH_LONG).show();
                    MenuMainActivity.webView.goBack();

                } else {
                    // Wraps the page's inner HTML in html tags and hands it to processHTML, which
                    // looks for a video tag in it; the loading overlay is hidden only on this
                    // path.
                    view.loadUrl("javascript:window.HTMLOUT.processHTML('<html>'" +
                            "+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
                    loadingLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The same check runs when a page starts, so a YouTube page is left before it
                // finishes loading.
                if (url.contains("www.youtube.com/") || url.contains("m.youtube.com/") || url.contains("youtube.com")) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.no_support_tb), Toast.LENGTH_LONG).show();
                    MenuMainActivity.webView.goBack();
                }
            }

            // From API 24 this overload receives the request; loading the address here and
            // returning true keeps every link inside this WebView.
            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, WebResourceRequest request) {
                view.loadUrl(request.getUrl().toString());
                return true;
            }

            // Older platforms call this string overload instead, with the same effect.
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        // Reacts only to download-complete broadcasts; looks up that download's status and shows a
        // toast only when it reports success.
        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                    // A broadcast with no id falls back to 0, which then matches no row, so no
                    // toast appears.
                    long downloadId = intent.getLongExtra(
                            DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(downloadId);
                    downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                    Cursor c = downloadManager.query(query);
                    // An empty cursor skips the status check; the cursor is closed on both paths.
                    if (c.moveToFirst()) {
                        int columnIndex = c
                                .getColumnIndex(DownloadManager.COLUMN_STATUS);
                        if (DownloadManager.STATUS_SUCCESSFUL == c
                                .getInt(columnIndex)) {
                            Toast.makeText(context, getResources().getString(R.string.downloaded_video), Toast.LENGTH_LONG).show();
                        }
                    }
                    c.close();

                }
            }
        };

    }

    /**
     * Place a request for a permission
     * @param permission the permission requested
     * @param resultId identifiant of the request to get the result in onRequestPermissionsResult
     */
    private void requestPermission(String permission, int resultId){
        // Android returns the answer to the activity tagged with resultId as the request code.
        ActivityCompat.requestPermissions(getActivity(), new String[]{permission},
                resultId);
    }

    /**
     * Returns true only when storage access is already granted. Otherwise it starts a request,
     * with a rationale dialog first if Android asks for one, and returns false, so callers skip
     * the download for now.
     */
    private boolean checkStoragePermission(){
        boolean granted = false;
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getActivity());
            } else{
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        102);
            }
        }else{
            granted = true;
        }

        return granted;
    }

    private boolean isAlreadyDetected(String videoUrl){
        boolean isDetected = false;
        for(String url : videoUrls){
            if(url.equalsIgnoreCase(videoUrl)){
                isDetected = true;
                break;
            }
        }
        return isDetected;
    }

    /**
     * Shows a plain "nothing detected" dialog when videoUrl is empty. Otherwise it shows a preview
     * dialog whose video, buttons and seek bar all act on currentUrl and the shared mediaPlayer.
     * Either dialog replaces the dialog field.
     */
    public void showVideoDialog(final Context context, final String videoUrl){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if(videoUrl.equals("")){
            builder.setTitle(getResources().getString(R.string.title_dialog_dw_video));
            builder.setMessage(getResources().getString(R.string.no_detected));
            builder.setPositiveButton(getResources().getString(R.string.close), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                }
            });
        }else {
            // Reset before the surface exists, so the player that surfaceCreated prepares stays
            // idle until the play button is pressed.
            paused = true;
            View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_download_video_insta, null);

            LinearLayout shareLayout     = (LinearLayout) view.findViewById(R.id.ll_share);
            final LinearLayout frameLayout = (LinearLayout) view.findViewById(R.id.ll_frame_video);
            final LinearLayout previewLayout = (LinearLayout) view.findViewById(R.id.ll_preview);

            ImageView previewImage = (ImageView) view.findViewById(R.id.img_preview);
            previewImage.setColorFilter(ContextCompat.getColor(context, R.color.white));

            ImageView shareImage         = (ImageView) view.findViewById(R.id.img_share);
            TextView cancelButton        = (TextView) view.findViewById(R.id.tv_cancel);
            TextView downloadButton      = (TextView) view.findViewById(R.id.tv_download);
            final ImageView prevButton   = (ImageView) view.findViewById(R.id.img_previous);
            final ImageView nextButton   = (ImageView) view.findViewById(R.id.img_next);
            // Kept in a field, not a local, so the completion listener in surfaceCreated can
            // switch it back to the play icon.
            playIcon                     = (ImageView) view.findViewById(R.id.img_play_icon);
            prevButton.setColorFilter(ContextCompat.getColor(context, R.color.white));
            nextButton.setColorFilter(ContextCompat.getColor(context, R.color.white));
            playIcon.setColorFilter(ContextCompat.getColor(context, R.color.white));

            startTimeText = (TextView) view.findViewById(R.id.tv_start_duration);
            endTimeText = (TextView) view.findViewById(R.id.tv_end_duration);

            downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Does nothing without an address. Otherwise it downloads now or starts the
                    // permission request, then closes the preview and stops the player in both
                    // cases.
                    if(!currentUrl.equals("")){
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if(checkStoragePermission()) {
                                downloadVideo(currentUrl);
                            }
                        }else{
                            downloadVideo(currentUrl);
                        }
                        dialog.dismiss();
                        if(mediaPlayer !=null) mediaPlayer.stop();
                    }
                }
            });

            surfaceView = (SurfaceView) view.findViewById(R.id.surfView);
            surfaceHolder = surfaceView.getHolder();
            // this fragment will receive the events that inform us about the state of
            // the surface
            surfaceHolder.addCallback(this);

            timeHelper = new PlaybackTimeHelper();

            // Swaps the thumbnail for the video frame and shows the length, measured with a
            // separate player made synchronously by MediaPlayer.create and freed at once. If
            // create returns null the label is left unchanged. For 125000 ms: 2 minutes and 125 −
            // 120 = 5 seconds, shown as "2:5" because %d does not zero-pad.
            previewLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    previewLayout.setVisibility(View.GONE);
                    frameLayout.setVisibility(View.VISIBLE);

                    Uri uri = Uri.parse(currentUrl);
                    MediaPlayer durationPlayer = MediaPlayer.create(context,uri);
                    if (durationPlayer == null) return;
                    int millis = durationPlayer.getDuration();
                    durationPlayer.release();
                    String time = String.format("%d:%d",
                            TimeUnit.MILLISECONDS.toMinutes(millis),
                            TimeUnit.MILLISECONDS.toSeconds(millis) -
                                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis))
                    );
                    endTimeText.setText(time);
                }
            });

            seekBar = (SeekBar) view.findViewById(R.id.seek_bar);


            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(dialog != null)  dialog.dismiss();
                    if(mediaPlayer !=null) mediaPlayer.stop();
                }
            });
            // Stopping the loop while the thumb is dragged keeps it from being moved back under
            // the finger. On release the progress value is scaled to milliseconds against the
            // total length, the player seeks there, and the loop restarts.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // remove message Handler from updating progress bar
                    progressHandler.removeCallbacks(progressUpdater);
                    int totalTime = mediaPlayer.getDuration();
                    int currentTime = timeHelper.calculateScaledValue(seekBar.getProgress(), totalTime);
                    mediaPlayer.seekTo(currentTime);
                    startProgressUpdates();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    progressHandler.removeCallbacks(progressUpdater);
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                }
            });

            // Toggles play and pause and swaps the icon to match; paused is flipped before
            // playback so onPrepared sees the new value. Errors from the player itself are
            // swallowed by the inner try blocks; the outer catch shows a toast.
            playIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        if (currentUrl.equals("")) return;
                        if(paused){
                            playIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_pause_black_24dp));
                            paused = false;

                            try {
                                // a paused video goes on from where it stands, a finished one starts over
                                if (mediaPlayer.getCurrentPosition() > 0) {
                                    mediaPlayer.start();
                                    startProgressUpdates();
                                } else {
                                    // With the position at 0 the player is reset and prepared
                                    // again; since paused is now false, onPrepared starts it.
                                    playVideo(currentUrl);
                                }
                            }catch(Exception e){
                            }
                        }else{
                            playIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_play_arrow_black_24dp));
                            paused = true;
                            try {
                                mediaPlayer.pause();
                            }catch(Exception e){
                            }
                        }
                    }catch(Exception e){
                        Toast.makeText(getActivity(),"Error connecting", Toast.LENGTH_SHORT).show();
                    }

                }
            });

            // Skips ahead but never past the end: at 58000 ms of 60000, 63000 is too far, so it
            // seeks to 60000.
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // get the current position
                    int currentPosition = mediaPlayer.getCurrentPosition();
                    // seek to the new position
                    if (currentPosition + forwardMillis <= mediaPlayer.getDuration()) {
                        mediaPlayer.seekTo(currentPosition + forwardMillis);
                    }
                    else {
                        mediaPlayer.seekTo(mediaPlayer.getDuration());
                    }
                }
            });

            // Skips back but never before the start: at 3000 ms, 3000 − 5000 is negative, so it
            // seeks to 0.
            prevButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int currentPosition = mediaPlayer.getCurrentPosition();
                    if (currentPosition - backwardMillis >= 0) {
                        mediaPlayer.seekTo(currentPosition - backwardMillis);
                    }
                    else {
                        mediaPlayer.seekTo(0);
                    }
                }
            });

            shareImage.setColorFilter(ContextCompat.getColor(getActivity(), R.color.white));
            builder.setView(view);
        }
        // Both branches end here, so the dialog field always holds the dialog now on screen.
        dialog = builder.create();
        dialog.show();
        // The back key stops the player and closes the dialog. Returning true for every back-key
        // event consumes both its down and its up; on the second event the dialog is no longer
        // showing, so nothing repeats. Other keys go on as normal.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface arg0, int keyCode,
                                 KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if(dialog!=null) {
                        if(dialog.isShowing()){
                            if (mediaPlayer != null) {
                                mediaPlayer.stop();
                            }
                            dialog.dismiss();
                        }

                    }
                }
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });
    }

    /**
     * reset puts the player back in its idle state, so a new data source can be set even after
     * stop or completion. prepareAsync returns at once, and onPrepared starts playback if paused
     * is false. If an exception is thrown before the seek bar lines, it is printed and the bar
     * keeps its old value.
     */
    public void playVideo(String url){
        try {
            mediaPlayer.reset();
            mediaPlayer.setDataSource(url);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.prepareAsync(); // might take long (for buffering, etc); onPrepared starts it
            seekBar.setProgress(0);
            seekBar.setMax(100);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clearing the pending run first keeps at most one update chain alive, however often this is
     * called.
     */
    public void startProgressUpdates() {
        progressHandler.removeCallbacks(progressUpdater);
        progressHandler.postDelayed(progressUpdater, 100);
    }

    /**
     * Runs on the main thread through the bridge and always makes url the current address. A new
     * address is recorded and offered in a dialog; a repeat only updates the title.
     */
    public void onVideoDetected(final String url){
        currentUrl    = url;
        if(isAlreadyDetected(url)){
            titleText.setText(getResources().getString(R.string.detected_video));
        } else {
            videoUrls.add(url);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getResources().getString(R.string.title_dialog_dw_video));
            builder.setMessage(getResources().getString(R.string.content_dialog_dw_video));
            // Download goes through the same permission check as the preview's button: before M it
            // downloads directly, from M on only once access is granted.
            builder.setPositiveButton(getResources().getString(R.string.dw), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if(checkStoragePermission()){
                            downloadVideo(url);
                        }
                    }else{
                        downloadVideo(url);
                    }
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if(videoUrls != null) videoUrls.add(url);
                    dialog.dismiss();
                }
            });
            builder.create().show();
            titleText.setText(getResources().getString(R.string.detected_video));
        }
    }

    /**
     * Queues url with the system DownloadManager. The file is saved as the current time in
     * milliseconds plus ".mp4", in a folder named after the package at the root of external
     * storage. The folder is created if missing, and the returned id is kept in downloadId.
     */
    public void downloadVideo(String videoUrl){

        downloadManager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(videoUrl));

        File folder = new File(Environment.getExternalStorageDirectory()
                + File.separator + getActivity().getPackageName());
        if(!folder.exists()){
            folder.mkdir();
        }
        String videoName = System.currentTimeMillis()+".mp4";
        request.setTitle(videoName);
        request.setMimeType("video/mp4");

        // Uses a file URI because the folder lies outside the app's own directories; its path
        // repeats the folder built above.
        request.setDestinationUri(Uri.parse("file://"+
                Environment.getExternalStorageDirectory() + File.separator + getActivity().getPackageName() + File.separator
                + videoName));
        // Lets the media scanner index the finished file so galleries can list it.
        request.allowScanningByMediaScanner();
        // set the notification to be visible only when the download is in progress.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        downloadId = downloadManager.enqueue(request);
    }

    /**
     * Back finishes the host activity with RESULT_OK, home reloads the start page, and download
     * opens the video dialog for currentUrl, which shows "nothing detected" while no address has
     * been found.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.img_back:
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
                break;
            case R.id.img_home:
                MenuMainActivity.webView.loadUrl("https://www.instagram.com/accounts/login/");
                break;
            case R.id.img_download:
                showVideoDialog(getActivity(), currentUrl);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initViews needs the inflated layout, so it runs before the view is returned.
        View v=inflater.inflate(R.layout.activity_download_facebook, container, false);
        initViews(v);
        return v;
    }
    /**
     * Destroys the shared WebView and clears the static reference, drops every pending handler
     * message so no update or detection runs after teardown, and frees the player if one was made.
     */
    @Override
    public void onDestroy() {
        MenuMainActivity.webView.destroy();
        MenuMainActivity.webView = null;
        super.onDestroy();
        progressHandler.removeCallbacksAndMessages(null);
        if(mediaPlayer != null) mediaPlayer.release();
    }

    @Override
    public void onPause() {
        // pauseTimers acts on the process-wide WebView timers, not just this view; onResume
        // restarts them.
        MenuMainActivity.webView.onPause();
        MenuMainActivity.webView.pauseTimers();
        super.onPause();
        // Pairs with the registration in onResume, so the receiver is only active while the
        // fragment is in the foreground.
        getActivity().unregisterReceiver(downloadReceiver);
    }

    /**
     * For request 102, a grant downloads currentUrl. An empty result array, as when the request is
     * cancelled, or a denial does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 102: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    downloadVideo(currentUrl);
                }
                break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MenuMainActivity.webView.resumeTimers();
        MenuMainActivity.webView.onResume();
        getActivity().registerReceiver(downloadReceiver, new IntentFilter(
                DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }
    /**
     * Each new surface gets a new player bound to that surface and preparing currentUrl in the
     * background. Any setup error is only printed, which leaves mediaPlayer with whatever state it
     * had reached.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Create a new media player and set the listeners

        try{
            if (mediaPlayer != null) mediaPlayer.release();
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDisplay(surfaceHolder);
            mediaPlayer.setDataSource(currentUrl);
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            // Resets the icon and the paused flag at the end, so the next tap goes back into the
            // play branch.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    playIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_play_arrow_black_24dp));
                    paused = true;
                }
            });
        } catch (Exception ex ){
            ex.printStackTrace();
        }

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    /**
     * Starts playback and the progress loop only if play was pressed while preparing.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        if (!paused) {
            mp.start();
            startProgressUpdates();
        }
    }

    /**
     * Inner class, so its methods can reach the fragment's handler and onVideoDetected.
     */
    class JsHtmlBridge
    {
        // The page calls this object on the WebView's own thread; what it finds is shown on the
        // main thread.
        private void detectOnMainThread(final String url)
        {
            progressHandler.post(new Runnable() {
                @Override
                public void run() {
                    onVideoDetected(url);
                }
            });
        }

        @JavascriptInterface
        public void processHTML(final String html)
        {
            int startIndex = html.indexOf("http");
            if (startIndex == 0) {
                detectOnMainThread(html);
            }
            int startVideoTagIndex;
            startVideoTagIndex = html.indexOf("<video>");
            int endVideoTagIndex = html.indexOf("</video>");

            // A bare address has no video tag, so it stops here after the first check. With no
            // "http" in the text startIndex is -1, and the cut starts at the video tag.
            if(startVideoTagIndex >= 0 && endVideoTagIndex > startIndex){
                String urlString = html.substring(Math.max(startIndex, startVideoTagIndex),endVideoTagIndex);
                if(urlString.indexOf("src=") >= 0){
                    urlString = urlString.substring(urlString.indexOf("src="));
                    // Turns HTML-escaped &amp; separators back into plain & so the query string
                    // keeps working.
                    urlString = urlString.replace("amp;","");
                    urlString = urlString.replace("src=\"","");
                    urlString = urlString.substring(0, urlString.indexOf("\""));
                    detectOnMainThread(urlString);

                }else if(urlString.indexOf("http") == 0
                        && urlString.indexOf("\"") >= 0) {
                    urlString = urlString.substring(0, urlString.indexOf("\""));
                    urlString = urlString.replace("amp;","");
                    urlString = urlString.replace("src=\"","");
                    detectOnMainThread(urlString);
                }
            }
        }
    }

}
