/*
 * Shows the history screen: the frame is filled with a NotifyList built from this activity and its
 * PackageManager, the back button finishes the activity and then calls kiweePR.showInter, and the
 * native_holder container is passed to kiweePR.showNative.
 */
package com.belrivio.reader;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

public class HistoryActivity extends AppCompatActivity {

    KiweePR kiweePR;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        kiweePR = new KiweePR(this);
        kiweePR.loadInter();
        kiweePR.logEvent("onStartHistoryActivity");

        FrameLayout frame = findViewById(R.id.frame);
        // Cleared first so that the NotifyList is the frame's only child.
        frame.removeAllViews();
        frame.addView(new NotifyList(this, getPackageManager()));

        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                kiweePR.showInter(HistoryActivity.this);
            }
        });

        FrameLayout nativeAdsHomeBanner = findViewById(R.id.native_holder);

        kiweePR.showNative(this, nativeAdsHomeBanner, 1);
    }
}
