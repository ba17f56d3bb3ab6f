/*
 * Holds the app's own flags in a private preferences file named kiwee_pr and passes ad and
 * analytics calls on to AdNetwork. Every ad call checks isPremium, which returns false, so loads
 * and shows always reach the network. showInterWithChanceOnTest triggers an interstitial and posts
 * the test notification two seconds later, first warning with a toast when this app itself is
 * unticked in the app list. The dialogs and the notification need an Activity: showRateUsPopup
 * casts the constructor's context to one.
 */
package com.belrivio.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import java.util.Locale;

import ads.AdNetwork;

/**
 * The app's own state (tutorial, rating, language, purchase) and its hand-off to the ad network
 * and analytics.
 */
public class KiweePR {

    private final Context context;
    private final SharedPreferences prefs;

    public KiweePR(Context context) {
        this.context = context;
        // This file is separate from Common.getPrefs, so these flags are not part of the settings
        // screens' preferences.
        this.prefs = context.getSharedPreferences("kiwee_pr", Context.MODE_PRIVATE);
    }

    /** No billing service is part of this build, so nothing is ever bought. */
    public boolean isPremium() {
        return false;
    }

    public boolean isRated() {
        return prefs.getBoolean("rated", false);
    }

    public boolean isTutorialed() {
        return prefs.getBoolean("tutorialed", false);
    }

    public void setTutorialed() {
        prefs.edit().putBoolean("tutorialed", true).apply();
    }

    public String langCode() {
        // Before any pick, this is the device's language code, e.g. "en".
        return prefs.getString("langCode", Locale.getDefault().getLanguage());
    }

    public void setLangCode(String code) {
        prefs.edit().putString("langCode", code).apply();
    }

    /**
     * Rating opens this package's store page and marks the app rated. With closeOnLater false
     * (a back press), declining closes the screen, so back still leaves it.
     */
    public void showRateUsPopup(boolean closeOnLater) {
        // The constructor's context must be an Activity for this cast to succeed.
        Activity activity = (Activity) context;
        new AlertDialog.Builder(activity)
                .setTitle("Rate us")
                .setMessage("Do you like the reader? Please rate it.")
                .setPositiveButton("Rate", (dialog, which) -> {
                    // Storing the flag before leaving the app means isRated is true even if the
                    // store page never opens.
                    prefs.edit().putBoolean("rated", true).apply();
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName())));
                })
                .setNegativeButton("Later", (dialog, which) -> {
                    if (!closeOnLater) activity.finish();
                })
                .show();
    }

    public void showPremiumPopup() {
        context.startActivity(new Intent(context, PremiumActivity.class));
    }

    public void logEvent(String name) {
        AdNetwork.logEvent(name);
    }

    public void loadInter() {
        if (!isPremium()) AdNetwork.load("interstitial");
    }

    public void showInter(Activity activity) {
        if (!isPremium()) AdNetwork.show("interstitial");
    }

    public void showInterWithChance(Activity activity) {
        // Both chance variants show on every call; no probability is applied.
        showInter(activity);
    }

    public void showInterWithBigChance(Activity activity) {
        showInter(activity);
    }

    /** After the ad hand-off, posts the same test notification as ReaderActivity's send-test. */
    public void showInterWithChanceOnTest(Activity activity) {
        showInterWithChance(activity);
        Context app = activity.getApplicationContext();
        // findOrAddApp also saves this app as enabled when it has no row yet, so the first use
        // shows no warning.
        if (!AppListActivity.findOrAddApp(app.getPackageName(), app).getEnabled())
            Toast.makeText(app, app.getString(R.string.test_ignored), Toast.LENGTH_LONG).show();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Tapping the notification relaunches the calling activity with its own intent;
        // FLAG_UPDATE_CURRENT updates the extras of an earlier pending intent with request code 0.
        PendingIntent intent = PendingIntent.getActivity(app, 0, activity.getIntent(), PendingIntent.FLAG_UPDATE_CURRENT);
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            String channelId = app.getString(R.string.notification_channel_id);
            // Channels exist only from Android 8.0 (API 26); the channel is created once at low
            // importance and then reused.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(channelId) == null) {
                NotificationChannel channel = new NotificationChannel(channelId, app.getString(R.string.test), NotificationManager.IMPORTANCE_LOW);
                channel.setDescription(app.getString(R.string.notification_channel_desc));
                manager.createNotificationChannel(channel);
            }
            // The id is always 0, so a new test replaces the previous notification instead of
            // stacking; the test checks that exactly one remains.
            manager.notify(0, new NotificationCompat.Builder(app, channelId)
                    .setAutoCancel(true)
                    .setContentIntent(intent)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setTicker(app.getString(R.string.v_notfiica))
                    .setSubText(app.getString(R.string.this_is_subtext))
                    .setContentTitle(app.getString(R.string.thanks_for_install))
                    .setContentText(app.getString(R.string.we_hope))
                    .setContentInfo(app.getString(R.string.test_content_info))
                    .build());
        }, 2000);
    }

    /** Fills the holder with a native ad; none is served, so the holder stays empty. */
    public void showNative(Activity activity, FrameLayout holder, int mode) {
        if (!isPremium()) AdNetwork.load("native");
    }
}
