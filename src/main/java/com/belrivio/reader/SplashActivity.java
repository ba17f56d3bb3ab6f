/*
 * Serves as the launch screen and as the restart target after a language change in
 * SettingsActivity. onCreate inflates the layout, logs the start event and calls loadInter on its
 * KiweePR instance. It then posts a short delayed task that closes this screen and opens either
 * PreScreenActivity or the first onboarding screen, depending on isTutorialed.
 */
package com.belrivio.reader;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

public class SplashActivity extends AppCompatActivity {

    KiweePR kiweePR;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);
        kiweePR = new KiweePR(this);
        kiweePR.logEvent("splashStart");
        ConstraintLayout splash = findViewById(R.id.splash);

        // Called before the delay starts, so whatever loadInter begins runs alongside the 8 ms
        // wait.
        kiweePR.loadInter();

        // Posting to the view defers navigation to the main thread's queue until onCreate has
        // returned and the layout is attached; the delay is 8 milliseconds.
        splash.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(!kiweePR.isPremium()){
                }
                // Finishing removes the splash from the back stack, so pressing Back on the next
                // screen does not return here.
                finish();
                // Users who have completed the tutorial go straight to PreScreenActivity; everyone
                // else starts at OnBoarding1Activity.
                startActivity(new Intent(SplashActivity.this, kiweePR.isTutorialed() ? PreScreenActivity.class : OnBoarding1Activity.class));
            }
        }, 8);
    }

    public void onBillingInitialized() {

    }

    public void onPurchaseHistoryRestored() {

    }

    public void onBillingError(int i, Throwable throwable) {

    }
}
