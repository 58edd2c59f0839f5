/*
 * Hosts a WebView on the mobile Facebook site and finds video URLs in its pages, then offers to
 * preview them and save them through the system DownloadManager. Injected JavaScript hands either
 * a whole page's HTML or the first video element's src to the HTMLOUT bridge. The bridge parses
 * out a URL and posts it to onVideoDetected on the main thread, which sets currentUrl and prompts
 * once per URL. The download button opens a dialog that plays currentUrl in a MediaPlayer drawn on
 * a SurfaceView, with a Handler-posted Runnable keeping the seek bar in step. initViews, called
 * from onCreateView, must run before onResume and onPause, because both use the static WebView and
 * the download receiver it builds.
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
import vn.obvirex.msocialvideodownloader.R;
import vn.obvirex.msocialvideodownloader.PlaybackTimeHelper;

/**
 * The fragment is its own MediaPlayer prepared listener and SurfaceHolder callback, and it is the
 * click listener for the three toolbar buttons handled in onClick.
 */
public class FacebookDownloadFragment extends Fragment implements MediaPlayer.OnPreparedListener, SurfaceHolder.Callback, View.OnClickListener {
    private ImageView backButton, homeButton, downloadButton;
    private TextView titleText;
    private LinearLayout loadingLayout;
    /**
     * Holds every URL the user has already been prompted about; isDetected scans it to decide
     * whether onVideoDetected shows a new prompt.
     */
    ArrayList<String> detectedUrls;
    private PageHelper downloadStore;
    private MediaPlayer mediaPlayer;
    private SurfaceHolder surfaceHolder;
    private SurfaceView surfaceView;
    private PlaybackTimeHelper timeFormatter;
    private TextView startDurationText, endDurationText;
    SeekBar seekBar;
    private ImageView playIcon;
    private DownloadManager downloadManager;
    private BroadcastReceiver downloadReceiver;
    /**
     * An empty string means nothing has been detected yet; the dialog, play and download handlers
     * all return early or show the "no detected" message on "".
     */
    private String currentUrl = "";
    /**
     * Set by startDownload to the id DownloadManager returns for the most recently queued request.
     */
    private long downloadId = -1;
    List<Long> downloadIds = new ArrayList<>();
    /**
     * True while the dialog's icon shows "play"; onPrepared starts playback only when this is
     * false, so preparing a player never starts it on its own.
     */
    boolean paused = true;
    /**
     * The dialog built by showVideoDialog, replaced on each call; progressUpdater keeps
     * rescheduling only while it is showing.
     */
    AlertDialog dialog = null;
    /**
     * Seek step in milliseconds for the forward and backward buttons; backwardMs is the matching
     * step for going back.
     */
    private int forwardMs = 5000;
    private int backwardMs = 5000;
    private Handler handler = new Handler();
    /**
     * Reads the duration and position in milliseconds, writes both as text and moves the seek bar,
     * whose scale playVideo sets to 0–100. It reposts itself every 100 ms while the dialog is
     * showing, so closing the dialog ends the loop without an explicit cancel.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            long totalDuration = mediaPlayer.getDuration();
            long currentDuration = mediaPlayer.getCurrentPosition();
            endDurationText.setText("" + timeFormatter.formatDuration(totalDuration));
            startDurationText.setText("" + timeFormatter.formatDuration(currentDuration));
            int progress = timeFormatter.calculatePercent(currentDuration, totalDuration);
            seekBar.setProgress(progress);
            if (dialog != null && dialog.isShowing()) handler.postDelayed(this, 100);
        }
    };


    /**
     * Factory with no arguments; the fragment needs no Bundle.
     */
    public static FacebookDownloadFragment newInstance() {
        FacebookDownloadFragment fragment = new FacebookDownloadFragment();
        return fragment;
    }


    /**
     * Shown when the system says a rationale is due; OK requests WRITE_EXTERNAL_STORAGE again with
     * code 103, which onRequestPermissionsResult matches, and Cancel only closes the dialog.
     */
    private void showPermissionDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getResources().getString(R.string.title_request_permission));
        builder.setMessage(getResources().getString(R.string.content_permission));
        builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 103);
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel), null);
        builder.create().show();
    }

    /**
     * Builds the fragment's state, configures the WebView and its clients, and creates the
     * download receiver; the receiver is only registered later, in onResume.
     */
    private void initViews(View view) {
        detectedUrls = new ArrayList<>();//chua cac link video da dc detect
        downloadStore = new PageHelper(getActivity());

        // The WebView is kept in a static field of MenuMainActivity; every WebView call in this
        // fragment goes through that field, and onDestroy destroys and clears it.
        MenuMainActivity.webView = (WebView) view.findViewById(R.id.webView);
        backButton = (ImageView) view.findViewById(R.id.img_back);
        homeButton = (ImageView) view.findViewById(R.id.img_home);
        downloadButton = (ImageView) view.findViewById(R.id.img_download);
        titleText = (TextView) view.findViewById(R.id.tv_title_download);
        loadingLayout = (LinearLayout) view.findViewById(R.id.ll_load_page);
        titleText.setText("No found video");

        backButton.setOnClickListener(this);
        homeButton.setOnClickListener(this);
        downloadButton.setOnClickListener(this);
        // The injected javascript: URLs and the HTMLOUT bridge both depend on JavaScript being
        // enabled.
        MenuMainActivity.webView.getSettings().setJavaScriptEnabled(true);
        MenuMainActivity.webView.loadUrl("https://m.facebook.com/");

        MenuMainActivity.webView.setWebChromeClient(new WebChromeClient());

        // Plugin state is a setting that exists only on older WebViews, so it is applied only
        // below API 18.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            MenuMainActivity.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        MenuMainActivity.webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        MenuMainActivity.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        // The name HTMLOUT must match the object the injected scripts call, both as
        // HTMLOUT.processHTML and as window.HTMLOUT.processHTML.
        MenuMainActivity.webView.addJavascriptInterface(new HtmlScriptHandler(), "HTMLOUT");

        // On each finger-down, asks the page for the src of its first video element. If the page
        // has none, the script fails inside the page and the bridge is not called.
        MenuMainActivity.webView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    MenuMainActivity.webView.loadUrl("javascript:HTMLOUT.processHTML(document.getElementsByTagName('video')[0].src);");

                }
                // Returning false lets the WebView still scroll and handle taps normally.
                return false;
            }
        });

        MenuMainActivity.webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                // Any URL containing "youtube.com" is refused with a toast and a step back; other
                // pages are scanned once loaded.
                if (url.contains("www.youtube.com/") || url.contains("m.youtube.com/") || url.contains("youtube.com")) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.no_support_tb), Toast.LENGTH_LONG).show();
                    MenuMainActivity.webView.goBack();
                } else {
                    // Sends the full document, wrapped in html tags, to processHTML, which looks
                    // inside it for a video tag; the loading overlay is hidden only on this
                    // branch.
                    view.loadUrl("javascript:window.HTMLOUT.processHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
                    loadingLayout.setVisibility(View.GONE);
                }

            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {

                // Repeats the YouTube check at page start so the page is left before it finishes
                // loading.
                if (url.contains("www.youtube.com/") || url.contains("m.youtube.com/") || url.contains("youtube.com")) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.no_support_tb), Toast.LENGTH_LONG).show();
                    MenuMainActivity.webView.goBack();
                }
            }

            // Both overrides load every link in this same WebView rather than handing it to
            // another app. This form is used from API 24, and the String form below on older
            // versions.
            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                view.loadUrl(request.getUrl().toString());
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });


        // Fires for every completed download in the system while registered. It looks up the id
        // from the intent and shows the toast only when that row's status is successful.
        downloadReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {

                    // A missing extra yields 0, which matches no row, so the cursor is empty and
                    // no toast is shown.
                    long downloadId = intent.getLongExtra(
                            DownloadManager.EXTRA_DOWNLOAD_ID, 0);

                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(downloadId);
                    downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                    Cursor c = downloadManager.query(query);
                    // moveToFirst is false when no row has that id; the cursor is closed on both
                    // paths.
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

    private void requestPermission(String permission, int requestCode) {
        ActivityCompat.requestPermissions(getActivity(), new String[]{permission}, requestCode);
    }

    /**
     * Returns true only when the permission is already granted. Otherwise it shows the rationale
     * dialog or requests the permission directly, and returns false; the download then runs from
     * onRequestPermissionsResult once the user grants it.
     */
    private boolean checkStoragePermission() {
        boolean isPermitted = false;
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getActivity());
            } else {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 103);
            }
        } else {
            isPermitted = true;
        }
        return isPermitted;
    }

    /**
     * Case-insensitive linear scan that stops at the first match; an empty list gives false.
     */
    private boolean isDetected(String url) {//kiem tra xem link video đã được detect hay chưa
        boolean detect = false;
        for (String x : detectedUrls) {
            if (x.equalsIgnoreCase(url)) {
                detect = true;
                break;
            }
        }
        return detect;
    }

    /**
     * With an empty URL, only a message with a Close button is shown. Otherwise the preview layout
     * is inflated and its controls are wired to the shared mediaPlayer, seekBar and paused fields.
     * Both kinds of dialog are stored in the dialog field and get the back-key handler.
     */
    public void showVideoDialog(final Context context, String url) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (url.equals("")) {
            builder.setTitle(getResources().getString(R.string.title_dialog_dw_video));
            builder.setMessage(getResources().getString(R.string.no_detected));
            builder.setPositiveButton(getResources().getString(R.string.close), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
        } else {
            // Resetting paused makes the icon start at "play" and keeps onPrepared from
            // auto-starting the player that surfaceCreated is about to prepare.
            paused = true;
            View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_download_video_tw, null);
            LinearLayout ll_share;
            ll_share = (LinearLayout) view.findViewById(R.id.ll_share);
            final LinearLayout ll_video_frame = (LinearLayout) view.findViewById(R.id.ll_frame_video);
            final LinearLayout ll_preview = (LinearLayout) view.findViewById(R.id.ll_preview);

            TextView tv_cancel, tv_dw;
            ImageView img_preview, img_share, img_forward, img_backward;
            img_preview = (ImageView) view.findViewById(R.id.img_preview);
            img_preview.setColorFilter(ContextCompat.getColor(context, R.color.white));

            img_share = (ImageView) view.findViewById(R.id.img_share);

            tv_cancel = (TextView) view.findViewById(R.id.tv_cancel);
            tv_dw = (TextView) view.findViewById(R.id.tv_download);
            img_backward = (ImageView) view.findViewById(R.id.img_previous);
            img_forward = (ImageView) view.findViewById(R.id.img_next);
            playIcon = (ImageView) view.findViewById(R.id.img_play_icon);

            img_backward.setColorFilter(ContextCompat.getColor(context, R.color.white));
            img_forward.setColorFilter(ContextCompat.getColor(context, R.color.white));
            playIcon.setColorFilter(ContextCompat.getColor(context, R.color.white));
            startDurationText = (TextView) view.findViewById(R.id.tv_start_duration);
            endDurationText = (TextView) view.findViewById(R.id.tv_end_duration);

            tv_dw.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {
                    // Only acts on a detected URL. On API 23 and later, when the permission is not
                    // yet granted, the dialog still closes, and the download starts later from
                    // onRequestPermissionsResult using currentUrl.
                    if (!currentUrl.equals("")) {


                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                            if (checkStoragePermission()) {
                                startDownload(currentUrl);
                            }
                        } else {
                            startDownload(currentUrl);
                        }

                        // Closing the dialog also stops the player, so audio doesn't go on after
                        // the dialog is gone.
                        dialog.dismiss();
                        if (mediaPlayer != null) {
                            mediaPlayer.stop();
                        }
                    }
                }
            });
            // mediaPlayer is created in surfaceCreated, not here, because setDisplay needs a
            // surface that already exists.
            surfaceView = (SurfaceView) view.findViewById(R.id.surfView);
            surfaceHolder = surfaceView.getHolder();
            surfaceHolder.addCallback(this);

            timeFormatter = new PlaybackTimeHelper();

            // Swaps the preview placeholder for the video frame and reads the duration with a
            // separate MediaPlayer.create call, releasing it at once. If create returns null, the
            // end time is left unchanged.
            ll_preview.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {
                    ll_preview.setVisibility(View.GONE);
                    ll_video_frame.setVisibility(View.VISIBLE);

                    MediaPlayer durationPlayer = MediaPlayer.create(context, Uri.parse(currentUrl));
                    if (durationPlayer == null) return;
                    int duration = durationPlayer.getDuration();
                    durationPlayer.release();
                    // The seconds are not zero-padded: 65000 ms gives 1 minute and 65 − 60 = 5
                    // seconds, shown as "1:5".
                    String rs = String.format("%d:%d", TimeUnit.MILLISECONDS.toMinutes(duration), TimeUnit.MILLISECONDS.toSeconds(duration) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration)));
                    endDurationText.setText(rs);
                }
            });
            seekBar = (SeekBar) view.findViewById(R.id.seek_bar);
            tv_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    if (mediaPlayer != null) {
                        mediaPlayer.stop();
                    }
                }
            });
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {

                }

                // Stops updates while the thumb is dragged, so progressUpdater doesn't pull it
                // back to the playing position.
                public void onStartTrackingTouch(SeekBar seekBar) {
                    handler.removeCallbacks(progressUpdater);
                }

                // Converts the 0–100 progress back to milliseconds with calculateScaledValue,
                // seeks there and restarts the 100 ms updates.
                public void onStopTrackingTouch(SeekBar seekBar) {
                    handler.removeCallbacks(progressUpdater);
                    int totalDuration = mediaPlayer.getDuration();
                    int currentPosition = timeFormatter.calculateScaledValue(seekBar.getProgress(), totalDuration);
                    // forward or backward to certain seconds
                    mediaPlayer.seekTo(currentPosition);
                    // update timer progress again
                    startProgressUpdates();
                }
            });


            // Toggles between play and pause and swaps the icon to match. Errors from the player
            // calls are swallowed by the inner catches; the outer catch reports anything else as a
            // connection error.
            playIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        if (currentUrl.equals("")) {
                            return;
                        }
                        if (paused) {
                            playIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_pause_black_24dp));
                            paused = false;
                            try {
                                // a paused video goes on from where it stands, a finished one starts over
                                if (mediaPlayer.getCurrentPosition() > 0) {
                                    mediaPlayer.start();
                                    startProgressUpdates();
                                } else {
                                    // playVideo only starts preparing; playback begins in
                                    // onPrepared, which sees that paused is now false.
                                    playVideo(currentUrl);
                                }
                            } catch (Exception e) {
                            }
                        } else {
                            playIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_play_arrow_black_24dp));
                            paused = true;
                            try {
                                mediaPlayer.pause();
                            } catch (Exception e) {
                            }
                        }
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), "Error connecting", Toast.LENGTH_SHORT).show();

                    }
                }
            });

            // Clamps at the end: at 118000 ms of 120000, 118000 + 5000 = 123000 is past the end,
            // so it seeks to 120000.
            img_forward.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {
                    // get current position
                    int currentPosition = mediaPlayer.getCurrentPosition();
                    // check if the forward step stays within the duration
                    if (currentPosition + forwardMs <= mediaPlayer.getDuration()) {
                        // forward
                        mediaPlayer.seekTo(currentPosition + forwardMs);
                    } else {
                        // forward to end position
                        mediaPlayer.seekTo(mediaPlayer.getDuration());
                    }
                }
            });

            // Clamps at the start: at 3000 ms, 3000 − 5000 is negative, so it seeks to 0.
            img_backward.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int currentPosition = mediaPlayer.getCurrentPosition();
                    // check if the backward step stays at or above 0 sec
                    if (currentPosition - backwardMs >= 0) {
                        // backward
                        mediaPlayer.seekTo(currentPosition - backwardMs);
                    } else {
                        // backward to starting position
                        mediaPlayer.seekTo(0);
                    }
                }
            });

            // The share icon is only tinted here; no click listener is attached to it.
            img_share.setColorFilter(ContextCompat.getColor(getActivity(), R.color.white));
            builder.setView(view);
        }
        // The field is overwritten on each call, so the cancel, download and key handlers act on
        // the newest dialog.
        dialog = builder.create();
        dialog.show();
        // Every back-key event is consumed, both down and up, so the dialog's own back handling
        // doesn't run. On the first event while showing, the player is stopped and the dialog
        // dismissed; later events find it hidden and do nothing.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && dialog != null && dialog.isShowing()) {
                    if (mediaPlayer != null) {
                        mediaPlayer.stop();
                    }
                    dialog.dismiss();
                }
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });
    }

    /**
     * reset returns the existing player to idle so a new data source can be set; it needs the
     * player that surfaceCreated makes. The seek bar is reset to a 0–100 scale, which
     * progressUpdater and the seek listener both assume.
     */
    public void playVideo(String url) {
        try {
            mediaPlayer.reset();
            mediaPlayer.setDataSource(url);
            mediaPlayer.setOnPreparedListener(this);
            // prepares off the main thread; onPrepared starts playback and the progress bar
            mediaPlayer.prepareAsync();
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
     * Removing first keeps exactly one pending update, so repeated calls don't make the bar
     * refresh faster than every 100 ms.
     */
    public void startProgressUpdates() {
        handler.removeCallbacks(progressUpdater);
        handler.postDelayed(progressUpdater, 100);
    }

    /**
     * Runs on the main thread, posted from HtmlScriptHandler. currentUrl is updated even for known
     * URLs, so the toolbar download button always targets the latest one. Only a URL not seen
     * before gets the download prompt.
     */
    public void onVideoDetected(final String url) {
        currentUrl = url;
        if (isDetected(url)) {
            titleText.setText(getResources().getString(R.string.detected_video));
        } else {
            detectedUrls.add(url);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getResources().getString(R.string.title_dialog_dw_video));
            builder.setMessage(getResources().getString(R.string.content_dialog_dw_video));
            builder.setPositiveButton(getResources().getString(R.string.dw), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (checkStoragePermission()) {
                            startDownload(url);
                        }
                    } else {
                        startDownload(url);
                    }
                }
            });

            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (detectedUrls != null) {
                        // Adds the URL again; isDetected only checks presence, so the extra entry
                        // doesn't change later results.
                        detectedUrls.add(url);
                    }
                    dialogInterface.dismiss();
                }
            });

            builder.create().show();
            titleText.setText(getResources().getString(R.string.detected_video));
        }
    }

    /**
     * Saves into a folder named after the package under the external storage root, creating it if
     * absent. Each file is named from the current time in milliseconds plus ".mp4", so a second
     * download of the same URL gets a new file. The system notification stays visible while the
     * download runs.
     */
    public void startDownload(String url) {
        downloadManager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        File file = new File(Environment.getExternalStorageDirectory()
                + File.separator + getActivity().getPackageName());
        if (!file.exists()) file.mkdir();
        String videoName = System.currentTimeMillis() + ".mp4";
        request.setTitle(videoName);
        request.setMimeType("video/mp4");
        request.setDestinationUri(Uri.parse("file://" + Environment.getExternalStorageDirectory()
                + File.separator + getActivity().getPackageName() + File.separator + videoName));
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        downloadId = downloadManager.enqueue(request);
    }


    /**
     * Back finishes the host activity with RESULT_OK; home reloads the Facebook start page;
     * download opens the dialog for currentUrl, which shows the "no detected" message when it is
     * empty.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_back:
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
                break;
            case R.id.img_home:
                MenuMainActivity.webView.loadUrl("https://m.facebook.com/");
                break;
            case R.id.img_download:
                showVideoDialog(getActivity(), currentUrl);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_download_facebook, container, false);
        initViews(view);
        return view;
    }

    /**
     * Pending handler callbacks are removed before the player is released, so progressUpdater
     * can't run against a released player.
     */
    @Override
    public void onDestroy() {
        MenuMainActivity.webView.destroy();
        MenuMainActivity.webView = null;
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        if (mediaPlayer != null)
            mediaPlayer.release();
    }

    /**
     * pauseTimers pauses JavaScript timers for every WebView in the process, and onResume's
     * resumeTimers undoes it. The receiver registered in onResume is unregistered here, keeping
     * the two calls paired.
     */
    @Override
    public void onPause() {
        MenuMainActivity.webView.onPause();
        MenuMainActivity.webView.pauseTimers();
        super.onPause();
        getActivity().unregisterReceiver(downloadReceiver);
    }

    /**
     * Called when preparation started by surfaceCreated or playVideo finishes; playback starts
     * only if the user has pressed play in the meantime.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        if (!paused) {
            mp.start();
            startProgressUpdates();
        }
    }

    /**
     * Code 103 matches both permission requests; on a grant the download uses currentUrl, not the
     * URL a dialog was showing when it asked.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 103: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startDownload(currentUrl);
                }
                break;
            }
        }

    }


    /**
     * Registered here and unregistered in onPause, so download toasts appear only while the
     * fragment is in the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();
        MenuMainActivity.webView.resumeTimers();
        MenuMainActivity.webView.onResume();
        getActivity().registerReceiver(downloadReceiver, new IntentFilter(
                DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    @Override
    public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2, int arg3) {

    }

    /**
     * Releases any previous player and builds a new one bound to this surface, then starts
     * preparing currentUrl. The prepared event arrives through the main thread's message queue, so
     * setting the listener right after prepareAsync still catches it. On completion the icon and
     * the paused flag return to "play".
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {

        try {
            if (mediaPlayer != null) mediaPlayer.release();
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDisplay(surfaceHolder);
            mediaPlayer.setDataSource(currentUrl);
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                public void onCompletion(MediaPlayer mediaPlayer) {
                    playIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_play_arrow_black_24dp));
                    paused = true;
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    /**
     * The object exposed to page JavaScript as HTMLOUT; its calls run on a WebView thread, not the
     * main thread.
     */
    class HtmlScriptHandler {
        // The page calls this object on the WebView's own thread; what it finds is shown on the
        // main thread.
        private void detectOnMainThread(final String url) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onVideoDetected(url);
                }
            });
        }

        // This annotation is required in Jelly Bean and later:
        @JavascriptInterface
        public void processHTML(String html) {
            // Takes either a bare src string from the touch script or a full page from
            // onPageFinished. A string that starts with "http" is forwarded as-is. The search
            // below looks for the literal attribute-less "<video>" tag and its closing tag.
            int firstValid = html.indexOf("http");
            if (firstValid == 0) {
                detectOnMainThread(html);
            }
            int startValidVideoTag = html.indexOf("<video>");
            int endValidVideoTag = html.indexOf("</video>");
            if (startValidVideoTag >= 0) {
                if (endValidVideoTag > firstValid) {
                    // The cut starts at "<video>" or at the first "http", whichever is later, so
                    // when the URL follows the tag, "src=" is cut off and the branch further below
                    // handles it.
                    String urlVideo = html.substring(Math.max(firstValid, startValidVideoTag), endValidVideoTag);
                    if (urlVideo.indexOf("src=") >= 0) {
                        urlVideo = urlVideo.substring(urlVideo.indexOf("src="));

                        // Turns each "&amp;" into "&", then drops the opening src=" so the URL
                        // runs up to the next quote.
                        urlVideo = urlVideo.replace("amp;", "");
                        urlVideo = urlVideo.replace("src=\"", "");
                        String result = urlVideo.substring(0, urlVideo.indexOf("\""));
                        detectOnMainThread(result);
                    } else {
                        if (urlVideo.indexOf("http") == 0) {
                            if (urlVideo.indexOf("\"") >= 0) {
                                urlVideo = urlVideo.substring(0, urlVideo.indexOf("\""));
                                urlVideo = urlVideo.replace("amp;", "");
                                urlVideo = urlVideo.replace("src=\"", "");
                                detectOnMainThread(urlVideo);
                            }
                        }
                    }
                }
            }
        }
    }
}
