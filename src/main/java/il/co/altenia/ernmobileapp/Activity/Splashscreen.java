/*
 * Shows the splash layout, then, after a delay posted to the main thread, starts the
 * login-or-register chooser and finishes itself so Back never returns to the splash.
 */
package il.co.altenia.ernmobileapp.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import il.co.altenia.ernmobileapp.R;

/**
 * Launcher screen. After a short pause it opens signloginactivity and closes.
 */
public class Splashscreen extends AppCompatActivity {

    private static final long SPLASH_DELAY_MS = 1500;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splashscreen);

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // If the user left during the 1.5 s pause, the activity is already finishing, so
                // the chooser is not opened over a closed app.
                if (isFinishing()) {
                    return;
                }
                startActivity(new Intent(Splashscreen.this, signloginactivity.class));
                finish();
            }
        }, SPLASH_DELAY_MS);
    }
}
