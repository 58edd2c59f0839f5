/*
 * Runs an in-app browser on a fixed login page, pulls a video URL out of each loaded page through
 * a JavaScript bridge, and offers to save it to external storage with DownloadManager. Page loads
 * and screen touches call the bridge, which posts each URL found to the main thread, where
 * onVideoDetected records it in currentUrl and asks whether to download. The toolbar download icon
 * opens a dialog that can preview currentUrl in a MediaPlayer drawn on a SurfaceView, with seek,
 * skip and play controls driven by a repeating Runnable. The WebView lives in a static field of
 * MenuMainActivity, and the fragment's lifecycle methods pause, resume and destroy it, while a
 * completion receiver is registered in onResume and removed in onPause.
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
import vn.obvirex.msocialvideodownloader.R;
import vn.obvirex.msocialvideodownloader.PageHelper;
import vn.obvirex.msocialvideodownloader.PlaybackTimeHelper;

/**
 * Acts as its own MediaPlayer prepared listener, its own surface callback for the preview, and its
 * own click handler for the three toolbar icons.
 */
public class VideoDownloadFragment extends Fragment
        implements MediaPlayer.OnPreparedListener, SurfaceHolder.Callback, View.OnClickListener {
    private ImageView backButton, homeButton, downloadButton;
    private TextView titleText;
    private LinearLayout loadingLayout;
    private PageHelper downloadStore;

    /**
     * Latest URL the bridge reported; an empty string means nothing has been found yet, and the
     * download and play paths check for it before acting.
     */
    private String currentUrl = "";
    private DownloadManager downloadManager;
    /**
     * Stays -1 until the first enqueue, then holds the id of the most recent download request.
     */
    private long downloadId = -1L;

    /**
     * Built in initViews, registered in onResume and unregistered in onPause, so it only hears
     * completions while the fragment is resumed.
     */
    private BroadcastReceiver downloadReceiver;

    /**
     * URLs already offered to the user, so a page that reports the same video again updates the
     * title instead of reopening the prompt.
     */
    ArrayList<String> detectedUrls;

    List<Long> downloadIds = new ArrayList<>();

    /**
     * Created afresh in surfaceCreated each time the preview surface appears, releasing any
     * earlier player first.
     */
    private MediaPlayer mediaPlayer;
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;

    /**
     * True whenever playback should not be running; onPrepared starts playback only when this is
     * false.
     */
    boolean paused = true;

    /**
     * Skip distances in milliseconds used by the next and previous icons.
     */
    private int forwardStep = 5 * 1000;
    private int rewindStep = 5 * 1000;

    /**
     * Created with no looper argument, so it posts to the thread that builds the fragment; bridge
     * results and progress ticks run there.
     */
    private Handler handler = new Handler();
    private PlaybackTimeHelper timeFormatter;
    // Refreshes the time labels and seek bar every 100 ms while the dialog is open
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            long totalDuration = mediaPlayer.getDuration();
            long currentDuration = mediaPlayer.getCurrentPosition();

            endDurationText.setText("" + timeFormatter.formatDuration(totalDuration));
            startDurationText.setText("" + timeFormatter.formatDuration(currentDuration));

            int progress = timeFormatter.calculatePercent(currentDuration, totalDuration);

            seekBar.setProgress(progress);
            // The tick reschedules itself only while the dialog is showing, so dismissing the
            // dialog ends the loop after at most one more run.
            if (dialog != null && dialog.isShowing()) handler.postDelayed(this, 100);
        }

    };

    /**
     * Most recent dialog from showDownloadDialog; the download, cancel and back-key handlers and
     * the progress loop all refer to this field.
     */
    AlertDialog dialog = null;

    private TextView startDurationText, endDurationText;
    private ImageView playIcon;
    SeekBar seekBar;

    public static VideoDownloadFragment newInstance() {
        return new VideoDownloadFragment();
    }


    /**
     * Explains why storage access is needed; OK asks again with request code 100, which
     * onRequestPermissionsResult handles, and Cancel just closes the dialog.
     */
    private void showPermissionDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getResources().getString(R.string.title_request_permission));
        builder.setMessage(getResources().getString(R.string.content_permission));
        builder.setPositiveButton(getResources().getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 100);
                    }
                });
        builder.setNegativeButton(getResources().getString(R.string.cancel), null);
        builder.create().show();
    }

    /**
     * Wires the views, configures the WebView and its bridge, and builds the completion receiver;
     * called once from onCreateView before the view is returned.
     */
    private void initViews(View view) {
        detectedUrls = new ArrayList<>();
        downloadStore = new PageHelper(getActivity());

        // The WebView goes into a static field of the activity, so onPause, onResume and onDestroy
        // here all act on that shared reference.
        MenuMainActivity.webView = (WebView) view.findViewById(R.id.webView);
        backButton = (ImageView) view.findViewById(R.id.img_back);
        homeButton = (ImageView) view.findViewById(R.id.img_home);
        downloadButton = (ImageView) view.findViewById(R.id.img_download);
        titleText = (TextView) view.findViewById(R.id.tv_title_download);
        loadingLayout = (LinearLayout) view.findViewById(R.id.ll_load_page);

        titleText.setText(getResources().getString(R.string.no_found_video));
        backButton.setOnClickListener(this);
        homeButton.setOnClickListener(this);
        downloadButton.setOnClickListener(this);

        // JavaScript must be on, because both the touch listener and onPageFinished reach the
        // bridge by loading javascript: URLs.
        MenuMainActivity.webView.getSettings().setJavaScriptEnabled(true);

        MenuMainActivity.webView.loadUrl("https://twitter.com/login");
        MenuMainActivity.webView.setWebChromeClient(new WebChromeClient());
        // The plugin setting is only applied below API 18.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            MenuMainActivity.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        MenuMainActivity.webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        MenuMainActivity.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // Exposes the bridge to page scripts under the name HTMLOUT, which is the name the
        // javascript: URLs call.
        MenuMainActivity.webView.addJavascriptInterface(new HtmlOutputBridge(), "HTMLOUT");
        // On touch, hand the first <source> element's URL to the JavaScript bridge
        MenuMainActivity.webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Acts only on ACTION_DOWN so one tap sends one request; returning false lets the
                // WebView still handle the touch normally.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    MenuMainActivity.webView.loadUrl("javascript:HTMLOUT.processHTML(document.getElementsByTagName('source')[0].src);");
                }
                return false;
            }
        });

        MenuMainActivity.webView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                // Any URL containing youtube.com is turned away with a toast and a step back;
                // every other page has its whole HTML sent to the bridge and the loading indicator
                // hidden.
                if (!url.contains("www.youtube.com/")
                    && !url.contains("m.youtube.com/")
                    && !url.contains("youtube.com")) {
                    view.loadUrl("javascript:window.HTMLOUT.processHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
                    loadingLayout.setVisibility(View.GONE);
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.no_support_tb),
                            Toast.LENGTH_LONG).show();
                    MenuMainActivity.webView.goBack();
                }
            }

            // Rejects the same URLs as early as the load start, so the user is sent back before
            // the page finishes loading.
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (url.contains("www.youtube.com/")
                        || url.contains("m.youtube.com/")
                        || url.contains("youtube.com")) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.no_support_tb),
                            Toast.LENGTH_LONG).show();
                    MenuMainActivity.webView.goBack();
                }
            }

            // Loads every link in this same WebView and returns true, so navigation never leaves
            // the app; this overload is used from API 24 and the String one below it.
            @TargetApi(24)
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                view.loadUrl(request.getUrl().toString());
                return true;
            }

            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        // On a completion broadcast, looks up the download by id and shows a toast only when its
        // status is successful; failed downloads show nothing.
        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                    // Falls back to 0 when the extra is absent, which then matches no download
                    // row.
                    long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(downloadId);
                    downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                    Cursor c = downloadManager.query(query);
                    // moveToFirst returns false when no row has that id, and then the status check
                    // is skipped.
                    if (c.moveToFirst()) {
                        int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
                            Toast.makeText(context, getResources().getString(R.string.downloaded_video),
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    // The cursor is closed whether or not a row was found.
                    c.close();
                }
            }
        };

    }

    /**
     * Thin wrapper so the rationale dialog's OK button can request one permission with a given
     * code.
     */
    private void requestPermission(String permission, int REQ_CODE) {
        ActivityCompat.requestPermissions(getActivity(),
                new String[]{permission},
                REQ_CODE);
    }

    /**
     * Returns true only when storage write is already granted; otherwise it starts a request, with
     * a rationale dialog first when the system says one should be shown, and returns false,
     * leaving the download to onRequestPermissionsResult.
     */
    private boolean checkStoragePermission() {
        boolean isAllow = false;
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getActivity());
            } else {
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        100);
            }
        } else {
            isAllow = true;
        }
        return isAllow;
    }

    private boolean isUrlDetected(String url) {
        boolean isDetected = false;
        for (String detectedUrl : detectedUrls) {
            if (detectedUrl.equalsIgnoreCase(url)) {
                isDetected = true;
                break;
            }
        }
        return isDetected;
    }

    // Receives either a direct video URL or the page's HTML from the WebView
    class HtmlOutputBridge {

        // The page calls this object on the WebView's own thread; what it finds is shown on the
        // main thread.
        private void detectOnMainThread(final String url) {
            // Bridge methods do not run on the main thread, and onVideoDetected touches views and
            // builds dialogs, so the URL is handed over through the handler.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onVideoDetected(url);
                }
            });
        }

        /**
         * Called from the page either with a bare URL from the touch listener or with the full
         * HTML from onPageFinished.
         */
        @JavascriptInterface
        public void processHTML(String html) {
            // Position of the first "http" anywhere in the input; it also serves as the start of
            // the slice searched for a source tag below.
            int startIndex = html.indexOf("http");

            if (startIndex == 0) {
                detectOnMainThread(html);
            }

            // Only a literal "<source>" start tag sends HTML down this path; the slice then runs
            // from the first http to the closing tag.
            int startSourceTagIndex = html.indexOf("<source>");
            int endSourceTagIndex = html.indexOf("</source>");
            if (startSourceTagIndex >= 0) {
                if (endSourceTagIndex > startIndex) {
                    String temp = html.substring(startIndex, endSourceTagIndex);
                    if (temp.indexOf("src=") >= 0) {
                        int tempIndex = temp.indexOf("src=");
                        String sourceTag = temp.substring(tempIndex);
                        sourceTag = sourceTag.replace("amp;", "");
                        sourceTag = sourceTag.replace("src=\"", "");
                        String url = sourceTag.substring(0, sourceTag.indexOf("\""));
                        detectOnMainThread(url);
                    } else if (temp.indexOf("http") == 0) {
                        if (temp.indexOf("\"") >= 0) {
                            temp = temp.substring(0, temp.indexOf("\""));
                            temp = temp.replace("amp;", "");
                            temp = temp.replace("src=\"", "");
                            detectOnMainThread(temp);
                        }
                    }
                }
            }
        }
    }

    /**
     * With an empty url the dialog only says nothing was found; otherwise it holds the preview
     * player and download controls, all bound to currentUrl and not to the url argument.
     */
    public void showDownloadDialog(final Context context, final String url) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        if(url.equals("")){
            builder.setTitle(getResources().getString(R.string.title_dialog_dw_video));
            builder.setMessage(getResources().getString(R.string.no_detected));
            builder.setPositiveButton(getResources().getString(R.string.close), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
        }else {
            // Reset so the player created in surfaceCreated prepares without auto-starting until
            // the user presses play.
            paused = true;
            View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_download_video_tw, null);
            LinearLayout shareLayout = (LinearLayout) view.findViewById(R.id.ll_share);
            final LinearLayout frameLayout = (LinearLayout) view.findViewById(R.id.ll_frame_video);
            final LinearLayout previewLayout = (LinearLayout) view.findViewById(R.id.ll_preview);
            ImageView previewIcon = (ImageView) view.findViewById(R.id.img_preview);
            previewIcon.setColorFilter(ContextCompat.getColor(context, R.color.white));
            ImageView shareIcon = (ImageView) view.findViewById(R.id.img_share);
            TextView cancelText = (TextView) view.findViewById(R.id.tv_cancel);
            TextView downloadText = (TextView) view.findViewById(R.id.tv_download);
            ImageView previousIcon = (ImageView) view.findViewById(R.id.img_previous);
            ImageView nextIcon = (ImageView) view.findViewById(R.id.img_next);
            playIcon = (ImageView) view.findViewById(R.id.img_play_icon);
            previousIcon.setColorFilter(ContextCompat.getColor(context, R.color.white));
            nextIcon.setColorFilter(ContextCompat.getColor(context, R.color.white));
            playIcon.setColorFilter(ContextCompat.getColor(context, R.color.white));
            startDurationText = (TextView) view.findViewById(R.id.tv_start_duration);
            endDurationText = (TextView) view.findViewById(R.id.tv_end_duration);
            downloadText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // From Android M, storage write needs a runtime grant; if
                    // checkStoragePermission returns false, the dialog stays open and the grant
                    // path downloads later.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (checkStoragePermission() && !currentUrl.equals("")) {
                            downloadVideo(currentUrl);
                            dialog.dismiss();
                            if (mediaPlayer != null) {
                                mediaPlayer.stop();
                            }
                        }
                    } else {
                        if (!currentUrl.equals("")) {
                            downloadVideo(currentUrl);
                            dialog.dismiss();
                            if (mediaPlayer != null) {
                                mediaPlayer.stop();
                            }
                        }
                    }
                }
            });
            // Adding this fragment as the surface callback makes surfaceCreated build the player
            // once the dialog's surface exists.
            surfaceView = (SurfaceView) view.findViewById(R.id.surfView);
            surfaceHolder = surfaceView.getHolder();
            surfaceHolder.addCallback(this);

            timeFormatter = new PlaybackTimeHelper();

            // Swaps the static preview for the video frame, which creates the surface, and reads
            // the length with a short-lived player that is released at once.
            previewLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    previewLayout.setVisibility(View.GONE);
                    frameLayout.setVisibility(View.VISIBLE);
                    Uri uri = Uri.parse(currentUrl);
                    MediaPlayer mp = MediaPlayer.create(context, uri);
                    // MediaPlayer.create returns null when the source cannot be opened, and then
                    // the end time is left unchanged.
                    if (mp == null) return;
                    int duration = mp.getDuration();
                    mp.release();
                    // Minutes, then the leftover seconds, unpadded: 125000 ms gives 2 minutes and
                    // 125 - 120 = 5 seconds, shown as "2:5".
                    String trackTime = String.format("%d:%d",
                            TimeUnit.MILLISECONDS.toMinutes(duration),
                            TimeUnit.MILLISECONDS.toSeconds(duration) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration))
                    );
                    endDurationText.setText(trackTime);
                }
            });

            seekBar = (SeekBar) view.findViewById(R.id.seek_bar);

            // Cancel closes the dialog and stops playback; stopping also ends the progress loop,
            // because the tick checks whether the dialog is showing.
            cancelText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    if (mediaPlayer != null) {
                        mediaPlayer.stop();
                    }
                }
            });

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // Halts the progress loop while dragging, so a tick does not move the thumb
                    // out from under the finger.
                    handler.removeCallbacks(progressUpdater);
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    handler.removeCallbacks(progressUpdater);
                    // The progress value is turned back into milliseconds against the full length
                    // by the helper, the player seeks there, and updates resume.
                    int totalDuration = mediaPlayer.getDuration();
                    int currentPosition =  timeFormatter.calculateScaledValue(seekBar.getProgress(), totalDuration);

                    mediaPlayer.seekTo(currentPosition);
                    startProgressUpdates();
                }
            });

            playIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        if (currentUrl.equals("")) {
                            return;
                        }

                        // Play either resumes a started track or, at position 0, goes through
                        // playVideo, whose onPrepared starts playback because paused is now false.
                        if (paused) {
                            playIcon.setImageDrawable(ContextCompat
                                    .getDrawable(context, R.drawable.ic_pause_black_24dp));
                            paused = false;
                            try {
                                // a paused video goes on from where it stands, a finished one starts over
                                if (mediaPlayer.getCurrentPosition() > 0) {
                                    mediaPlayer.start();
                                    startProgressUpdates();
                                } else {
                                    playVideo(currentUrl);
                                }
                            } catch (Exception ignored) {}
                        } else {
                            playIcon.setImageDrawable(ContextCompat
                                    .getDrawable(context, R.drawable.ic_play_arrow_black_24dp));
                            paused = true;
                            try {
                                // Errors from pause are swallowed, so the icon and flag still
                                // switch even when the player could not pause.
                                mediaPlayer.pause();
                            } catch (Exception ignored) {}
                        }

                    } catch (Exception e) {
                        // Only failures outside the inner try blocks, such as a failed drawable
                        // lookup, reach this toast.
                        Toast.makeText(getActivity(), "Error connecting",
                                Toast.LENGTH_SHORT).show();
                    }
                }
            });

            nextIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Jumps ahead by forwardStep but never past the end: at 58000 of 60000 ms,
                    // 63000 is too far, so it seeks to 60000.
                    int currentPosition = mediaPlayer.getCurrentPosition();
                    if ((currentPosition + forwardStep) <= mediaPlayer.getDuration()) {
                        mediaPlayer.seekTo(currentPosition + forwardStep);
                    } else {
                        mediaPlayer.seekTo(mediaPlayer.getDuration());
                    }
                }
            });

            previousIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Jumps back by rewindStep but never below zero: at 3000 ms, 3000 - 5000 is
                    // negative, so it seeks to 0.
                    int currentPosition = mediaPlayer.getCurrentPosition();
                    if ((currentPosition - rewindStep) >= 0) {
                        mediaPlayer.seekTo(currentPosition - rewindStep);
                    } else {
                        mediaPlayer.seekTo(0);
                    }
                }
            });

            shareIcon.setColorFilter(ContextCompat.getColor(getActivity(), R.color.white));
            builder.setView(view);
        }

        // Both branches share this step, so the dialog field always holds the dialog shown last.
        dialog = builder.create();
        dialog.show();
        dialog.setOnKeyListener(new android.content.DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (dialog != null && dialog.isShowing()) {
                        if (mediaPlayer != null) {
                            mediaPlayer.stop();
                        }
                        dialog.dismiss();
                    }
                }
                // Consumes the back key whether or not the dialog was showing, and lets every
                // other key pass through.
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });
    }

    /**
     * Runs after prepareAsync in surfaceCreated or playVideo; if play was pressed meanwhile, it
     * starts playback and the progress loop.
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        if (!paused) {
            mediaPlayer.start();
            startProgressUpdates();
        }
    }

    /**
     * Builds a new player on the dialog's surface for currentUrl and prepares it in the
     * background; errors are only printed, leaving the player unprepared.
     */
    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        try {
            if (mediaPlayer != null) mediaPlayer.release();
            mediaPlayer = new MediaPlayer();
            // Uses the field holder from showDownloadDialog rather than the parameter; both refer
            // to the same surface here.
            mediaPlayer.setDisplay(this.surfaceHolder);
            mediaPlayer.setDataSource(currentUrl);
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            // When the track ends, the play icon and flag are reset, so the next press takes the
            // playVideo path only if the position reads 0.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    playIcon.setImageDrawable(ContextCompat
                            .getDrawable(getActivity(), R.drawable.ic_play_arrow_black_24dp));
                    paused = true;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

    }

    /**
     * Reloads the player with url and prepares it asynchronously; any exception is printed and
     * playback simply does not begin.
     */
    public void playVideo(String url) {
        try {
            // reset returns the player to the idle state, which setDataSource needs after an
            // earlier prepare or playback.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(url);
            mediaPlayer.setOnPreparedListener(this);
            // prepares off the main thread; onPrepared starts playback and the progress updates
            mediaPlayer.prepareAsync();
            seekBar.setProgress(0);
            // The seek bar works in a 0 to 100 range, which the time helper maps to and from
            // milliseconds.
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
     * Removing pending ticks first keeps a single update chain, even when this is called from both
     * onPrepared and the play button.
     */
    public void startProgressUpdates() {
        handler.removeCallbacks(progressUpdater);
        handler.postDelayed(progressUpdater, 100);
    }


    /**
     * Runs on the main thread via the bridge; currentUrl is updated on every call, even for a URL
     * already seen.
     */
    public void onVideoDetected(final String url) {
        currentUrl = url;

        // A URL seen before only refreshes the title; a new one is stored and triggers a download
        // prompt.
        if (isUrlDetected(url)) {
            titleText.setText(getResources().getString(R.string.detected_video));
        } else {
            detectedUrls.add(url);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getResources().getString(R.string.title_dialog_dw_video));
            builder.setMessage(getResources().getString(R.string.content_dialog_dw_video));
            builder.setPositiveButton(getResources().getString(R.string.dw), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (checkStoragePermission()) {
                            downloadVideo(url);
                        }
                    } else {
                        downloadVideo(url);
                    }
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancel stores the URL a second time, so the list can hold duplicates, which
                    // isUrlDetected matches the same way.
                    if (detectedUrls != null) {
                        detectedUrls.add(url);
                    }
                    dialog.dismiss();
                }
            });
            builder.create().show();
            titleText.setText(getResources().getString(R.string.detected_video));
        }
    }


    /**
     * Enqueues url with the system DownloadManager, saving it as an MP4 in a folder named after
     * the package at the root of external storage, with a visible notification.
     */
    public void downloadVideo(String url) {
        downloadManager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        // The folder is created if absent; mkdir makes only this last level and its result is not
        // checked.
        File file = new File(Environment.getExternalStorageDirectory() + File.separator + getActivity().getPackageName());
        if (!file.exists()) {
            file.mkdir();
        }

        // A millisecond timestamp names each file, such as "<millis>.mp4", so downloads started in
        // different milliseconds do not overwrite one another.
        String fileName = System.currentTimeMillis() + ".mp4";
        request.setTitle(fileName);
        request.setMimeType("video/mp4");
        // A file: URI pointing into the package folder; the request title is the same bare file
        // name.
        request.setDestinationUri(Uri.parse("file://" + Environment.getExternalStorageDirectory()
                + File.separator + getActivity().getPackageName() + File.separator + fileName));
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        // enqueue returns right away; completion arrives later as the broadcast handled by
        // downloadReceiver.
        downloadId = downloadManager.enqueue(request);
    }

    /**
     * Back finishes the hosting activity with RESULT_OK, home reloads the start page, and download
     * opens the dialog for whatever currentUrl holds.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.img_back:
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
                break;
            case R.id.img_home:
                MenuMainActivity.webView.loadUrl("https://twitter.com/login");
                break;
            case R.id.img_download:
                showDownloadDialog(getActivity(), currentUrl);
                break;
            default:
                break;
        }
    }

    /**
     * Inflates the layout and runs initViews before returning, so the WebView and receiver exist
     * by the time onResume runs.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_download_facebook, container, false);
        initViews(view);
        return view;
    }

    /**
     * Destroys the shared WebView and clears its static reference, then drops all pending handler
     * work so no tick touches a released player.
     */
    @Override
    public void onDestroy() {
        MenuMainActivity.webView.destroy();
        MenuMainActivity.webView = null;
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
    }

    /**
     * Pauses the WebView and its JavaScript timers before unregistering the receiver that onResume
     * registered.
     */
    @Override
    public void onPause() {
        MenuMainActivity.webView.onPause();
        MenuMainActivity.webView.pauseTimers();
        super.onPause();
        getActivity().unregisterReceiver(downloadReceiver);
    }

    /**
     * Handles code 100 from either request path: when the first result is a grant and a URL is
     * known, currentUrl is downloaded.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 100:
                if (!currentUrl.equals("") && grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    downloadVideo(currentUrl);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Undoes onPause: restarts WebView timers and rendering and listens again for download
     * completions.
     */
    @Override
    public void onResume() {
        super.onResume();
        MenuMainActivity.webView.resumeTimers();
        MenuMainActivity.webView.onResume();
        getActivity().registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }
}
