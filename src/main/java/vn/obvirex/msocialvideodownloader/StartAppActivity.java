/*
 * Start screen that holds the user for four seconds, then reveals a start button. Tapping it calls
 * show() on the object in interstitialAd when its isLoaded() returns true, and otherwise opens
 * MenuMainActivity once adTimeUp is set. The listener registered on that object also opens the
 * menu from its onAdClosed() callback. Pausing cancels the timer but marks the wait as over.
 */
package vn.obvirex.msocialvideodownloader;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Timer;
import java.util.TimerTask;

public class StartAppActivity extends AppCompatActivity {
    private Button startButton;
    private InterstitialAd interstitialAd;
    private Timer timer;
    private TextView loadingText;
    /**
     * Written on the timer thread and in onPause, read by the click handler; true once four
     * seconds have passed or the screen has been paused.
     */
    private boolean adTimeUp;
    private boolean paused;

    /**
     * Finishes this screen after starting the menu, so Back from the menu does not return here.
     */
    private void openMenu() {
        startActivity(new Intent(this, MenuMainActivity.class));
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_app);
        this.startButton = (Button) findViewById(R.id.start_browser);
        this.loadingText = (TextView) findViewById(R.id.tv_loading);
        this.startButton.setVisibility(View.GONE);
        this.startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (StartAppActivity.this.interstitialAd.isLoaded()) {
                    StartAppActivity.this.interstitialAd.show();
                } else if (StartAppActivity.this.adTimeUp) {
                    StartAppActivity.this.openMenu();
                }
            }
        });
        this.interstitialAd = new InterstitialAd(this);
        this.interstitialAd.setAdUnitId(getResources().getString(R.string.ads_interitial));
        this.interstitialAd.loadAd(new AdRequest.Builder().build());
        this.interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                StartAppActivity.this.openMenu();
            }
        });
        this.timer = new Timer();
        // The task runs on the Timer's own thread, so view changes are posted to the UI thread.
        // The flag is set first, so a tap is accepted as soon as the button appears.
        this.timer.schedule(new TimerTask() {
            @Override
            public void run() {
                StartAppActivity.this.adTimeUp = true;
                StartAppActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        StartAppActivity.this.startButton.setVisibility(View.VISIBLE);
                        StartAppActivity.this.loadingText.setVisibility(View.GONE);
                    }
                });
            }
        }, 4000);
    }

    @Override
    public void onPause() {
        this.paused = true;
        // A cancelled Timer cannot be scheduled again, so after any pause the button is revealed
        // by onResume through the paused flag instead.
        this.timer.cancel();
        this.adTimeUp = true;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.paused) {
            this.startButton.setVisibility(View.VISIBLE);
            this.loadingText.setVisibility(View.GONE);
        }
    }
}
