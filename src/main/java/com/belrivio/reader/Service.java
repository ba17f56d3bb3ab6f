/*
 * Receives posted notifications, records each in history, then filters them and speaks what is
 * left through one TextToSpeech engine. onListenerConnected sets the static listener and creates
 * the engine and the shake sensor; onListenerDisconnected undoes this only for that same instance.
 * onNotificationPosted filters in order: suspension, ongoing, the app's tick, quiet hours and
 * device state, ignored words, empty content, the length cap and the repeat window. What passes is
 * spoken after the chosen delay. Status listeners hear of connects, disconnects and suspend
 * changes.
 */
package com.belrivio.reader;

import android.app.Notification;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The notification reader: speaks each posted notification as the settings screens chose, and
 * keeps every received one for the history screen. Only the instance that the system connects as
 * the listener reads; a subclass started as a plain service does not.
 */
public class Service extends NotificationListenerService implements SensorEventListener {

    public interface OnStatusChangeListener {
        void onStatusChanged();
    }

    /** A received notification, as the history screen shows it. */
    static class Received {
        final App app;
        final String text;
        final long time;

        Received(App app, String text, long time) {
            this.app = app;
            this.text = text;
            this.time = time;
        }
    }

    /** Newest first. */
    static final List<Received> history = new ArrayList<>();

    private static final String LAST_UTTERANCE = "last";
    private static final String LINK = "(https?://|www\\.)\\S+";

    private static Service listener;
    /**
     * Switched from the screens; notifications are still recorded in history while it is set.
     */
    private static boolean suspended;
    // Held weakly: a screen registers its listener on every resume and is never unregistered.
    private static final Set<OnStatusChangeListener> statusListeners = Collections.newSetFromMap(new WeakHashMap<>());

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Focus changes are ignored; the listener exists only to be passed to the request and abandon
     * calls.
     */
    private final AudioManager.OnAudioFocusChangeListener focusListener = change -> { };
    private TextToSpeech tts;
    private AudioManager audioManager;
    private String lastSpoken = "";
    /**
     * Together with lastSpoken, this decides whether an identical speech falls inside the repeat
     * window.
     */
    private long lastSpokenAt;

    /** The listener is connected. */
    static boolean isRunning() {
        return listener != null;
    }

    static boolean isSuspended() {
        return suspended;
    }

    static void toggleSuspend(boolean suspend) {
        suspended = suspend;
        notifyStatus();
    }

    static void registerOnStatusChangeListener(OnStatusChangeListener statusListener) {
        statusListeners.add(statusListener);
    }

    private static void notifyStatus() {
        // Iterating a copy lets a listener register another one during its callback without
        // breaking the loop.
        for (OnStatusChangeListener l : new ArrayList<>(statusListeners)) l.onStatusChanged();
    }

    @Override
    public void onListenerConnected() {
        listener = this;
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        tts = new TextToSpeech(this, status -> Log.d("Service", "text-to-speech ready: " + status));
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
            }

            @Override
            public void onDone(String utteranceId) {
                // Only the final repeat releases focus, so the repeats play without giving focus
                // back between them.
                if (LAST_UTTERANCE.equals(utteranceId)) audioManager.abandonAudioFocus(focusListener);
            }

            @Override
            public void onError(String utteranceId) {
                // A failed utterance releases focus just as a finished one does.
                onDone(utteranceId);
            }
        });
        SensorManager sensors = (SensorManager) getSystemService(SENSOR_SERVICE);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // On a device without an accelerometer, shaking does not stop the speech.
        if (accelerometer != null) sensors.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        notifyStatus();
    }

    @Override
    public void onListenerDisconnected() {
        // NotificationListenerService.onDestroy calls this for every instance, the time announcer too.
        if (listener != this) return;
        listener = null;
        ((SensorManager) getSystemService(SENSOR_SERVICE)).unregisterListener(this);
        handler.removeCallbacksAndMessages(null);
        tts.shutdown();
        notifyStatus();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        // Posts reaching any other instance are ignored.
        if (listener != this) return;
        Bundle extras = sbn.getNotification().extras;
        String title = text(extras, Notification.EXTRA_TITLE);
        String body = text(extras, Notification.EXTRA_TEXT);
        String sub = text(extras, Notification.EXTRA_SUB_TEXT);
        App app = AppListActivity.findOrAddApp(sbn.getPackageName(), this);
        // History is written before any filter, so posts from suspended or unticked apps still
        // appear there.
        history.add(0, new Received(app, join(title, body, sub), sbn.getPostTime()));

        SharedPreferences p = Common.getPrefs(this);
        if (suspended || sbn.isOngoing() || !app.getEnabled() || !speakingAllowedNow(p)) return;

        // E.g. title "Hello World" becomes "helloworld", so an ignored entry "hello world" matches
        // it.
        String all = (title + body + sub).replace(" ", "").toLowerCase();
        // One ignored entry per line; blank lines are skipped.
        for (String word : p.getString(getString(R.string.key_ignore_strings), "").split("\n")) {
            // Compared as the ignored-words popup shows them: lower case, without spaces.
            word = word.replace(" ", "").toLowerCase();
            if (!word.isEmpty() && all.contains(word)) return;
        }

        boolean noLinks = p.getBoolean("ignoreLinks", false);
        // Each part can be switched off on its own; with ignoreLinks set, a body made only of a
        // link becomes empty.
        String content = join(part(p, "readContentTitle", title, noLinks), part(p, "readContent", body, noLinks), part(p, "readSubText", sub, noLinks));
        if (content.isEmpty() && p.getBoolean("ignore_empty", true)) return;
        // E.g. app "Chat" with title "Ann" and body "Hello" gives "Chat. Ann. Hello".
        String speech = join(p.getBoolean("readAppName", true) ? app.getLabel() : "", content);
        int maxLength = Integer.parseInt(p.getString(getString(R.string.key_max_length), "300"));
        // Cut at the cap, by default the first 300 characters.
        if (speech.length() > maxLength) speech = speech.substring(0, maxLength);
        if (speech.isEmpty()) return;

        String repeatWindow = p.getString(getString(R.string.key_ignore_repeat), "2");
        long now = SystemClock.elapsedRealtime();
        // E.g. with "2", the same text 1.5 s after the last spoken one is dropped, while at 2.5 s
        // it is spoken again; a dropped repeat does not restart the timer.
        if (!repeatWindow.equals("disabled") && speech.equals(lastSpoken) && now - lastSpokenAt < Integer.parseInt(repeatWindow) * 1000L) return;
        lastSpoken = speech;
        lastSpokenAt = now;

        String toSpeak = speech;
        // The delay setting is in whole seconds; by default the speech is posted at once.
        handler.postDelayed(() -> speak(toSpeak, p), Integer.parseInt(p.getString(getString(R.string.key_ttsDelay), "0")) * 1000L);
    }

    private void speak(String speech, SharedPreferences p) {
        // Stored as e.g. "en_US"; with no pick the default becomes the tag "en-EN".
        Locale locale = Locale.forLanguageTag(p.getString("ttsLang", "en_EN").replace("_", "-"));
        tts.setLanguage(locale);
        tts.setSpeechRate(Float.parseFloat(p.getString("ttsSpeed", "1.0")));
        // The voice setting is a position among the engine's voices of the chosen language.
        List<Voice> voices = new ArrayList<>();
        for (Voice voice : tts.getVoices()) {
            if (voice.getLocale().getLanguage().equals(locale.getLanguage())) voices.add(voice);
        }
        if (!voices.isEmpty()) {
            voices.sort(Comparator.comparing(Voice::getName));
            // The modulo keeps a stored position usable when the language has fewer voices, e.g.
            // position 5 with 3 voices picks index 2.
            tts.setVoice(voices.get(p.getInt("ttsVoice", 0) % voices.size()));
        }

        int stream = Common.getStream(this);
        if (p.getBoolean(getString(R.string.key_audio_focus), false)) {
            audioManager.requestAudioFocus(focusListener, stream, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        }
        Bundle params = new Bundle();
        params.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, stream);
        // A repeat setting of 2 queues three utterances, "part1", "part2" and "last", after any
        // speech already queued.
        int times = 1 + Integer.parseInt(p.getString(getString(R.string.key_tts_repeat), "0"));
        for (int i = 1; i <= times; i++) {
            tts.speak(speech, TextToSpeech.QUEUE_ADD, params, i == times ? LAST_UTTERANCE : "part" + i);
        }
    }

    /** Quiet time and the five device states (R.array.device_states) allow speaking now. */
    private boolean speakingAllowedNow(SharedPreferences p) {
        Calendar calendar = Calendar.getInstance();
        // Minutes since midnight, e.g. 22:30 is 1350.
        int now = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
        int quietStart = p.getInt(getString(R.string.key_quietStart), 0);
        int quietEnd = p.getInt(getString(R.string.key_quietEnd), 0);
        // The same window as TimeAndBatteryReaderService's: an end before the start wraps midnight.
        boolean quiet = quietStart < quietEnd & quietStart <= now & now < quietEnd;
        // E.g. start 1320 (22:00) and end 420 (07:00): 23:00 and 06:00 are quiet, noon is not;
        // equal values mean no quiet time.
        quiet |= quietEnd < quietStart & (quietStart <= now | now < quietEnd);
        if (quiet) return false;

        boolean screenOn = ((PowerManager) getSystemService(POWER_SERVICE)).isInteractive();
        boolean headset = audioManager.isWiredHeadsetOn() || audioManager.isBluetoothA2dpOn();
        boolean silent = audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL;
        // Screen and headset states each read their own key, defaulting to speak; a ringer in
        // silent or vibrate mode blocks speech unless speakSilentOn is set.
        return p.getBoolean(screenOn ? "speakScreenOn" : "speakScreenOff", true)
                && p.getBoolean(headset ? "speakHeadsetOn" : "speakHeadsetOff", true)
                && (!silent || p.getBoolean("speakSilentOn", false));
    }

    /** Shaking harder than the threshold (tenths of m/s² above gravity) stops the speech. */
    @Override
    public void onSensorChanged(SensorEvent event) {
        String threshold = Common.getPrefs(this).getString(getString(R.string.key_shake_threshold), "80");
        float[] v = event.values;
        // Acceleration magnitude minus standard gravity (about 9.81 m/s²), so a device at rest
        // gives a value near zero.
        double force = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]) - SensorManager.GRAVITY_EARTH;
        // With the default "80", speech stops once acceleration exceeds gravity by more than 8
        // m/s².
        if (!threshold.equals("disabled") && force * 10 > Integer.parseInt(threshold)) tts.stop();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    private static String text(Bundle extras, String key) {
        CharSequence value = extras.getCharSequence(key);
        return value == null ? "" : value.toString().trim();
    }

    private static String part(SharedPreferences p, String key, String value, boolean noLinks) {
        // Each part is read unless its setting turns it off.
        if (!p.getBoolean(key, true)) return "";
        return noLinks ? value.replaceAll(LINK, "").trim() : value;
    }

    /**
     * Empty parts are skipped, so join("", "Hi", "") gives "Hi" with no stray separator.
     */
    private static String join(String... parts) {
        StringBuilder joined = new StringBuilder();
        for (String part : parts) {
            if (part.isEmpty()) continue;
            if (joined.length() > 0) joined.append(". ");
            joined.append(part);
        }
        return joined.toString();
    }
}
