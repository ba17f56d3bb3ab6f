/*
 * Final onboarding step, a premium offer screen. Premium users are sent to HomeActivity at once;
 * others see a layout picked by screen height, and the later and close buttons both log completion
 * events, open HomeActivity with a slide transition and show the interstitial loaded in onCreate.
 * restartApp relaunches the app's launch activity in a fresh task and ends the process.
 */
package com.belrivio.reader;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class OnBoarding4Activity extends AppCompatActivity {

    private TextView priceText;

    private static void restartAppFrom(OnBoarding4Activity activity) {
        activity.restartApp();
    }

    /**
     * Builds a restart-task intent from the launch component, starts it, then exits the process
     * with status 0 so the app comes back as a new process.
     */
    private void restartApp() {
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        Intent restartIntent = Intent.makeRestartActivityTask(intent.getComponent());
        startActivity(restartIntent);
        Runtime.getRuntime().exit(0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Logs the request code at error level before handing the result to the default handling.
        Log.e("Info", "ONResult--->" + requestCode);
        super.onActivityResult(requestCode, resultCode, data);
    }


    public void onBillingInitialized() {

    }

    public void onPurchaseHistoryRestored() {

    }

    public void onBillingError(int errorCode, Throwable error) {

    }

    private KiweePR kiweePR;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Screens taller than 700 dp get the small layout; all others get the regular one.
        if (getResources().getConfiguration().screenHeightDp > 700)
            setContentView(R.layout.activity_on_boarding4_small);
        else
            setContentView(R.layout.activity_on_boarding4);

        kiweePR = new KiweePR(this);
        kiweePR.logEvent("onBoarding4");
        // finish() does not end onCreate, so the interstitial load and button setup below still
        // run for a premium user.
        if (kiweePR.isPremium()) {
            finish();
            startActivity(new Intent(OnBoarding4Activity.this, HomeActivity.class));
        }
        kiweePR.loadInter();
        kiweePR.logEvent("premStartOnBoard");
        priceText = findViewById(R.id.price_text);
        findViewById(R.id.buy_btn).setOnClickListener(view -> {
        });

        findViewById(R.id.later).setOnClickListener(view -> {
            kiweePR.logEvent("onBoardingCompletedStartHome");
            kiweePR.logEvent("later_from_onboard");
            finish();
            startActivity(new Intent(OnBoarding4Activity.this, HomeActivity.class));
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            // The interstitial is shown with this activity as host after it has finished and
            // HomeActivity has been started.
            kiweePR.showInter(this);
        });

        findViewById(R.id.close).setOnClickListener(view -> {
            kiweePR.logEvent("onBoardingCompletedStartHome");
            kiweePR.logEvent("later_from_onboard");
            finish();
            startActivity(new Intent(OnBoarding4Activity.this, HomeActivity.class));
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            kiweePR.showInter(this);
        });
    }
}
