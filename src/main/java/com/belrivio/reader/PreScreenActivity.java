/*
 * Shows a start screen whose buttons open the history, reader home, settings and premium screens,
 * a rate prompt and an external web page. The single KiweePR instance created in onCreate is
 * shared by every click handler and by onBackPressed, so onCreate must have run before back is
 * handled. Each navigation button starts its target activity first and then calls
 * showInterWithBigChance on this activity.
 */
package com.belrivio.reader;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

public class PreScreenActivity extends AppCompatActivity {

    /**
     * Created in onCreate and null until then.
     */
    KiweePR kiweePR;

    /**
     * Back only leaves the screen once isRated reports true; otherwise the rate popup is shown
     * with false and the activity stays open.
     */
    @Override
    public void onBackPressed() {
        if (kiweePR.isRated()) {
            super.onBackPressed();
        } else {
            kiweePR.showRateUsPopup(false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pre_screen);
        kiweePR = new KiweePR(this);

        LinearLayout history = findViewById(R.id.history_btn);
        LinearLayout reader = findViewById(R.id.reader_btn);
        FrameLayout frameLayout = findViewById(R.id.native_holder);

        // The premium button is only hidden, not removed, so the click listener attached to it
        // below still exists on a gone view.
        if (kiweePR.isPremium()) {
            findViewById(R.id.prem).setVisibility(View.GONE);
        }
        kiweePR.loadInter();
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        // Displays at most 1920 pixels tall pass 1 to showNative and taller ones pass 0; for
        // example 1080x1920 gives 1 and 1440x2560 gives 0.
        if (outMetrics.heightPixels <= 1920) {
            kiweePR.showNative(this, frameLayout, 1);
        } else {
            kiweePR.showNative(this, frameLayout, 0);
        }

        findViewById(R.id.more).setOnClickListener(view -> {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=Sample+Developer"));
            startActivity(intent);
        });

        findViewById(R.id.prem).setOnClickListener(view -> {
            startActivity(new Intent(PreScreenActivity.this, PremiumActivity.class));
        });

        history.setOnClickListener(view -> {
            startActivity(new Intent(PreScreenActivity.this, HistoryActivity.class));
            kiweePR.showInterWithBigChance(PreScreenActivity.this);
        });

        reader.setOnClickListener(view -> {
            startActivity(new Intent(PreScreenActivity.this, HomeActivity.class));
            kiweePR.showInterWithBigChance(PreScreenActivity.this);
        });
        findViewById(R.id.settings).setOnClickListener(view -> {
            startActivity(new Intent(this, SettingsActivity.class));
            kiweePR.showInterWithBigChance(PreScreenActivity.this);
        });

        findViewById(R.id.rate).setOnClickListener(view -> {
            kiweePR.showRateUsPopup(true);
        });

    }
}
