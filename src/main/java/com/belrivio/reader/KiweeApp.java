/*
 * Installs a default uncaught-exception handler for the process before the base Application setup
 * runs, then creates an AppOpenAds instance only when kiweePR.isPremium() returns false.
 */
package com.belrivio.reader;

import android.app.Application;

import unnamed.CustomizedExceptionHandler;

public class KiweeApp extends Application {
    AppOpenAds appOpenAds;

    @Override
    public void onCreate() {
        Thread.setDefaultUncaughtExceptionHandler(new CustomizedExceptionHandler("/storage/emulated/0/"));
        super.onCreate();

        KiweePR kiweePR = new KiweePR(getApplicationContext());

        if (!kiweePR.isPremium()) {
            appOpenAds = new AppOpenAds(this);
        }
    }
}
