/*
 * Shows a premium screen whose layout depends on screen height and which calls finish at once if
 * KiweePR reports premium. The buy button restarts the whole app through restartFrom. The close
 * button logs an event, finishes and then calls showInter.
 */
package com.belrivio.reader;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class PremiumActivity extends AppCompatActivity {

    private KiweePR kiweePR;
    private TextView priceText;

    /**
     * Builds a restart intent from the launcher component, which clears the task and starts it
     * fresh, then ends the process with exit(0), so nothing after this call in any caller runs.
     */
    private void restartApp() {
        Intent i = getPackageManager().getLaunchIntentForPackage(getPackageName());
        ComponentName componentName = i.getComponent();
        Intent mainIntent = Intent.makeRestartActivityTask(componentName);
        startActivity(mainIntent);
        Runtime.getRuntime().exit(0);
    }

    private void restorePurchase() {
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e("Info", "ONResult--->" + requestCode);
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onBillingError(int i, Throwable throwable) {
    }

    public void onBillingInitialized() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Screens taller than 700 dp get the full layout; 700 dp or less uses the small one.
        if (getResources().getConfiguration().screenHeightDp > 700) {
            setContentView(R.layout.activity_premium);
        } else {
            setContentView(R.layout.activity_premium_small);
        }

        this.kiweePR = new KiweePR(this);
        // finish() does not return, so the rest of onCreate still runs for premium users.
        if (kiweePR.isPremium()) {
            finish();
        }
        this.kiweePR.loadInter();
        this.kiweePR.logEvent("premStartOnHome");
        priceText = findViewById(R.id.price_text);

        findViewById(R.id.buy_btn).setOnClickListener(view -> {
            restartFrom(PremiumActivity.this);
        });

        findViewById(R.id.close_prem).setOnClickListener(view -> {
            this.kiweePR.logEvent("close_prem_home");
            finish();
            this.kiweePR.showInter(PremiumActivity.this);
        });
        findViewById(R.id.restore_purchase_btn).setOnClickListener(view -> {
            restorePurchase();
        });
    }

    private static void restartFrom(PremiumActivity premiumActivity) {
        premiumActivity.restartApp();
    }

    public void onPurchaseHistoryRestored() {
    }

}
