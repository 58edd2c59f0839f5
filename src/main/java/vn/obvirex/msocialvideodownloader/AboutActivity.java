/*
 * A plain screen with the app's name and a short text about what it does, opened from the About
 * item of VideoDownloaderActivity's menu.
 */
package vn.obvirex.msocialvideodownloader;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class AboutActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
    }
}
