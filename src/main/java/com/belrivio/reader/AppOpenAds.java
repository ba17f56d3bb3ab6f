package com.belrivio.reader;

import android.app.Application;

import ads.AdNetwork;

/**
 * Asks the ad network for an app-open ad when the app starts.
 */
public class AppOpenAds {

    public AppOpenAds(Application application) {
        AdNetwork.load("app_open");
    }
}
