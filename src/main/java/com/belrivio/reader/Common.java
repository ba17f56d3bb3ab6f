package com.belrivio.reader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;

/**
 * Shared helpers of the screens and the reader.
 */
class Common {

    /** A screen that starts with this has its volume keys on the chosen stream. */
    static void init(Context context) {
        if (context instanceof Activity) setVolumeStream((Activity) context);
    }

    /** The default preferences, which every settings screen edits. */
    static SharedPreferences getPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    static Intent getNotificationListenerSettingsIntent() {
        return new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
    }

    /** The chosen stream index is an AudioManager.STREAM_* value. */
    static int getStream(Context context) {
        return Integer.parseInt(getPrefs(context).getString(context.getString(R.string.key_ttsStream), "3"));
    }

    static void setVolumeStream(Activity activity) {
        activity.setVolumeControlStream(getStream(activity));
    }
}
