/*
 * First onboarding screen: it logs its event, and its next button finishes it before opening
 * OnBoarding3Activity with a slide, so back does not return to this step.
 */
package com.belrivio.reader;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * First onboarding step: one button leads on to the settings step.
 */
public class OnBoarding1Activity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_on_boarding1);
        new KiweePR(this).logEvent("onBoarding1");

        findViewById(R.id.next).setOnClickListener(view -> {
            finish();
            startActivity(new Intent(this, OnBoarding3Activity.class));
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        });
    }
}
