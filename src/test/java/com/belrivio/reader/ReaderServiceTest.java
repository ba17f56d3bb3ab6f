/*
 * Robolectric tests that drive the notification reader end to end. They post chat notifications
 * into a live listener `Service` and check what the shadow text-to-speech engine says, or that it
 * stays silent. Each test sets preferences first, either directly or through the real screens and
 * popups, and then posts. `post` returns the engine's spoken list, which grows across the whole
 * test, so later assertions count entries or index past the earlier ones. `Service` keeps static
 * state: the suspend flag and `history` are reset after each test.
 */
package com.belrivio.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TimePicker;

import androidx.core.app.NotificationCompat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ReaderServiceTest {

    private Application app;
    private SharedPreferences prefs;
    private Service service;
    private ShadowTextToSpeech tts;
    private AudioManager audio;

    @Before
    public void connectReader() {
        app = RuntimeEnvironment.getApplication();
        // Listing this component in the secure setting makes the listener count as granted
        // notification access.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", app.getPackageName() + "/" + Service.class.getName());
        // Installs a fake package whose label, "Chat", is the app name that the reader prefixes to
        // each message.
        PackageInfo chat = new PackageInfo();
        chat.packageName = "com.chat";
        chat.applicationInfo = new android.content.pm.ApplicationInfo();
        chat.applicationInfo.packageName = "com.chat";
        chat.applicationInfo.nonLocalizedLabel = "Chat";
        shadowOf(app.getPackageManager()).installPackage(chat);
        // Registers an accelerometer so the service has a sensor for its shake listener.
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        prefs = Common.getPrefs(app);
        audio = app.getSystemService(AudioManager.class);
        // Robolectric never binds a notification listener, so the service is created and then told
        // it is connected by hand.
        service = Robolectric.buildService(Service.class).create().get();
        service.onListenerConnected();
        tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The shadow engine never reports initialisation itself, so SUCCESS is fired here before
        // anything is posted.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    @After
    public void disconnectReader() {
        // Destroying the service alone leaves its static fields in place, so the suspend flag and
        // history are reset here for the next test.
        service.onDestroy();
        Service.toggleSuspend(false);
        Service.history.clear();
    }

    /**
     * Builds a notification with title, text and optional subtext. Each call uses id 1 and the
     * current time. The main looper is then idled so any work the service posted runs before the
     * spoken list is read.
     */
    private List<String> post(String title, String text, String subText) {
        Notification notification = new NotificationCompat.Builder(app, "c").setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title).setContentText(text).setSubText(subText).build();
        service.onNotificationPosted(new StatusBarNotification("com.chat", "com.chat", 1, null, 0, 0, notification, Process.myUserHandle(), null, System.currentTimeMillis()));
        shadowOf(Looper.getMainLooper()).idle();
        return tts.getSpokenTextList();
    }

    /**
     * Stores a string preference under a key taken from resources, the form these settings are
     * read in.
     */
    private void put(int key, String value) {
        prefs.edit().putString(app.getString(key), value).apply();
    }

    @Test
    public void speaksThePartsChosen() {
        // By default the spoken text joins app label, title, text and subtext with ". ".
        assertEquals(Collections.singletonList("Chat. Ana. Lunch at one. Work"), post("Ana", "Lunch at one", "Work"));
        prefs.edit().putBoolean("readAppName", false).putBoolean("readSubText", false).apply();
        // Index 1 is used because the spoken list still holds the first message. With both flags
        // off, only title and text remain.
        assertEquals("Ana. Dinner at six", post("Ana", "Dinner at six", "Work").get(1));
    }

    @Test
    public void disabledAppsAndSuspensionSilenceTheReaderButHistoryKeepsAll() {
        // Disables the app through the same record the app list screen uses.
        AppListActivity.findOrAddApp("com.chat", app).setEnabled(false, true);
        assertTrue(post("Ana", "one", null).isEmpty());
        AppListActivity.findOrAddApp("com.chat", app).setEnabled(true, true);
        Service.toggleSuspend(true);
        assertTrue(post("Ana", "two", null).isEmpty());
        Service.toggleSuspend(false);
        // Size 1 means neither the disabled post nor the suspended post was spoken.
        assertEquals(1, post("Ana", "three", null).size());
        // All three posts are in history even though two were silenced. Entry 0 is the newest one,
        // stored without the app label.
        assertEquals(3, Service.history.size());
        assertEquals("Ana. three", Service.history.get(0).text);
    }

    @Test
    public void ignoredWordsLinksAndEmptyMessages() {
        // The leading newline makes an empty first line in the ignore list. The remaining entry
        // still matches the lower-case "secret code".
        put(R.string.key_ignore_strings, "\nSecret Code");
        assertTrue(post("Bank", "your secret code is 42", null).isEmpty());
        prefs.edit().putBoolean("ignoreLinks", true).apply();
        // The link is dropped from the text, leaving "see".
        assertEquals("Chat. Ana. see", post("Ana", "see https://x.example/a", null).get(0));
        // A title-less post that holds only a link adds nothing, so the list stays at one entry.
        assertEquals(1, post("", "http://only.example", null).size());
        prefs.edit().putBoolean("ignore_empty", false).apply();
        // Once empty messages are allowed, the same post is read as the app label alone.
        assertEquals("Chat", post("", "http://only.example", null).get(1));
    }

    @Test
    public void repeatsWithinTheWindowAreSkipped() {
        post("Ana", "hi", null);
        // An identical title and text posted right away is skipped.
        assertEquals(1, post("Ana", "hi", null).size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // After three seconds the same message falls outside the repeat window and is spoken.
        assertEquals(2, post("Ana", "hi", null).size());
        put(R.string.key_ignore_repeat, "disabled");
        // With the window set to "disabled", a repeat is spoken immediately.
        assertEquals(3, post("Ana", "hi", null).size());
    }

    @Test
    public void maxLengthDelayAndRepeatCount() {
        put(R.string.key_max_length, "8");
        put(R.string.key_ttsDelay, "5");
        put(R.string.key_tts_repeat, "2");
        // With a five-second delay, nothing is spoken at post time.
        assertTrue(post("Ana", "a long message", null).isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // "Chat. Ana. a long message" is cut to its first 8 characters, "Chat. An". A repeat count
        // of 2 yields three utterances: the first plus two repeats.
        assertEquals(Arrays.asList("Chat. An", "Chat. An", "Chat. An"), tts.getSpokenTextList());
    }

    @Test
    public void languageVoiceAndStream() {
        prefs.edit().putString("ttsLang", "fr_FR").putInt("ttsVoice", 1).apply();
        // "4" is the numeric value of `AudioManager.STREAM_ALARM`.
        put(R.string.key_ttsStream, "4");
        // The voices are added out of name order. Index 1 lands on fr-b only if the list is
        // narrowed to French voices and ordered by name (fr-a, fr-b). In insertion order it would
        // be en-a.
        for (String name : new String[]{"fr-b", "en-a", "fr-a"}) {
            ShadowTextToSpeech.addVoice(new Voice(name, name.startsWith("fr") ? Locale.FRANCE : Locale.US, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, null));
        }
        post("Ana", "salut", null);
        assertEquals(Locale.FRANCE, tts.getCurrentLanguage());
        assertEquals("fr-b", tts.getCurrentVoice().getName());
        assertEquals(AudioManager.STREAM_ALARM, ShadowTextToSpeech.getLastParams().getInt(TextToSpeech.Engine.KEY_PARAM_STREAM));
    }

    @Test
    public void audioFocusIsHeldWhileSpeaking() {
        post("Ana", "no focus", null);
        // With the preference off, no focus request is made at all.
        assertEquals(null, shadowOf(audio).getLastAudioFocusRequest());
        prefs.edit().putBoolean(app.getString(R.string.key_audio_focus), true).apply();
        post("Ana", "focus", null);
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, shadowOf(audio).getLastAudioFocusRequest().durationHint);
        // Focus is requested as transient and then given back once speech is done.
        assertNotNull(shadowOf(audio).getLastAbandonedAudioFocusListener());
    }

    @Test
    public void shakingHarderThanTheThresholdStopsSpeech() {
        SensorManager sensors = app.getSystemService(SensorManager.class);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        post("Ana", "hi", null);
        // Vector length 15: the test expects the default threshold not to stop speech.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 0, 15}).build());
        assertFalse(tts.isStopped());
        // Vector length is about 19.2 (the square root of 12² + 15²), and this reading is expected
        // to stop speech.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 12, 15}).build());
        assertTrue(tts.isStopped());
        put(R.string.key_shake_threshold, "disabled");
        post("Ana", "again", null);
        // With the threshold "disabled", even a length of about 56.6 leaves speech running.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 40, 40}).build());
        assertFalse(tts.isStopped());
    }

    @Test
    public void quietTimeAndDeviceStates() {
        Calendar now = Calendar.getInstance();
        // Minutes since midnight for the current time, e.g. 10:00 gives 600.
        int minutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        // Start is 23 hours ahead, i.e. one hour back, and end is one hour ahead, so the window
        // contains now. At 600 this gives 540 to 660, which is 09:00 to 11:00.
        prefs.edit().putInt(app.getString(R.string.key_quietStart), (minutes + 1380) % 1440)
                .putInt(app.getString(R.string.key_quietEnd), (minutes + 60) % 1440).apply();
        assertTrue(post("Ana", "quiet", null).isEmpty());
        // The new end, now plus 1400 minutes, is 20 minutes before now. At 600 the window becomes
        // 09:00 to 09:20, which leaves now outside it. Screen-off and headset speech are also
        // turned off.
        prefs.edit().putInt(app.getString(R.string.key_quietEnd), (minutes + 1400) % 1440)
                .putBoolean("speakScreenOff", false).putBoolean("speakHeadsetOn", false).apply();
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        assertTrue(post("Ana", "screen off", null).isEmpty());
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(true);
        audio.setWiredHeadsetOn(true);
        assertTrue(post("Ana", "headset", null).isEmpty());
        audio.setWiredHeadsetOn(false);
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        // Silent ringer mode mutes the reader unless `speakSilentOn` is set.
        assertTrue(post("Ana", "silent", null).isEmpty());
        prefs.edit().putBoolean("speakSilentOn", true).apply();
        assertEquals(Collections.singletonList("Chat. Ana. silent too"), post("Ana", "silent too", null));
    }

    @Test
    public void readerButtonTogglesSuspension() {
        boolean[] told = {false};
        // A one-element array lets the lambda record that it was called.
        Service.OnStatusChangeListener statusListener = () -> told[0] = true;
        Service.registerOnStatusChangeListener(statusListener);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ImageView readerButton = home.findViewById(R.id.reader_btn);
        readerButton.performClick();
        assertTrue(Service.isSuspended() && told[0]);
        // The button's icon changes to the inactive drawable while suspended.
        assertEquals(R.drawable.reader_inactive, shadowOf(readerButton.getDrawable()).getCreatedFromResId());
        assertTrue(post("Ana", "muted", null).isEmpty());
        readerButton.performClick();
        assertFalse(Service.isSuspended());
        assertEquals(R.drawable.reader_active, shadowOf(readerButton.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void timeAnnouncerStartsWhileTheReaderIsOn() {
        // `setUp` connected the listener, so the reader counts as running.
        assertTrue(Service.isRunning());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.timeReadBtn).performClick();
        // Item 1 of the time-reading dialog is expected to store "15" and start the announcer
        // service.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("15", prefs.getString("readTimeType", null));
        assertEquals(TimeAndBatteryReaderService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void volumeKeysFollowTheChosenStream() {
        put(R.string.key_ttsStream, "5");
        ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class).setup().get();
        // The stored string is the stream constant's number: 5 is `STREAM_NOTIFICATION` and 2 is
        // `STREAM_RING`.
        assertEquals(AudioManager.STREAM_NOTIFICATION, reader.getVolumeControlStream());
        put(R.string.key_ttsStream, "2");
        // The same activity, without recreation, follows the new preference, so the stream is read
        // when it is asked for.
        assertEquals(AudioManager.STREAM_RING, reader.getVolumeControlStream());
    }

    @Test
    public void quietTimePopupStoresTheWindowPickedOnTheClock() {
        pickQuietTime(Robolectric.buildActivity(HomeActivity.class).setup().get(), new int[][]{{R.id.time_start, 22, 30}, {R.id.time_end, 7, 5}});
        // Bounds are stored as minutes since midnight: 22:30 is 1350 and 07:05 is 425.
        assertEquals(22 * 60 + 30, prefs.getInt(app.getString(R.string.key_quietStart), 0));
        assertEquals(7 * 60 + 5, prefs.getInt(app.getString(R.string.key_quietEnd), 0));
        // The end bound is also kept as zero-padded text under the key with "_V" appended.
        assertEquals("07:05", prefs.getString(app.getString(R.string.key_quietEnd) + "_V", null));
        // A later popup, on either screen, keeps the bound that it leaves untouched.
        pickQuietTime(Robolectric.buildActivity(HomeActivity.class).setup().get(), new int[][]{{R.id.time_end, 6, 0}});
        assertEquals(22 * 60 + 30, prefs.getInt(app.getString(R.string.key_quietStart), 0));
        pickQuietTime(Robolectric.buildActivity(ReaderActivity.class).setup().get(), new int[][]{{R.id.time_start, 23, 0}});
        // Setting only the start from the reader screen leaves the end from the previous popup,
        // 6:00 = 360, unchanged.
        assertEquals(6 * 60, prefs.getInt(app.getString(R.string.key_quietEnd), 0));
        assertEquals("06:00", prefs.getString(app.getString(R.string.key_quietEnd) + "_V", null));
    }

    @Test
    public void fullBatteryIsAnnouncedOnceAndTheAnnouncerEndsWithItsService() throws Exception {
        prefs.edit().putBoolean("readOnFull", true).apply();
        // The battery intent is sent sticky before the announcer is created, so it is already
        // there to be read when the service starts.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_LEVEL, 100).putExtra(BatteryManager.EXTRA_SCALE, 100));
        ServiceController<TimeAndBatteryReaderService> announcer = Robolectric.buildService(TimeAndBatteryReaderService.class).create();
        ShadowTextToSpeech speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Two passes of the 12-second loop, both finding the battery charging at 100%.
        Thread.sleep(26000);
        // Two passes both see a full battery, yet the message must appear once.
        assertEquals(1, Collections.frequency(speech.getSpokenTextList(), app.getString(R.string.your_battery_charged)));
        List<Thread> loops = new ArrayList<>();
        // Finds loop threads by whether any frame of their stack trace belongs to the announcer
        // class. Exactly one is expected.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (Arrays.toString(thread.getStackTrace()).contains(TimeAndBatteryReaderService.class.getName())) loops.add(thread);
        }
        assertEquals(1, loops.size());
        announcer.destroy();
        // Waits up to 2 s for the loop to notice the service is gone and exit.
        loops.get(0).join(2000);
        assertFalse(loops.get(0).isAlive());
        assertTrue(speech.isShutdown());
    }

    /**
     * Each row of `picks` is {bound view id, hour, minute}. Every row opens the clock dialog for
     * that bound, sets it and confirms it. `select_btn` then saves the popup.
     */
    private void pickQuietTime(Activity screen, int[][] picks) {
        screen.findViewById(R.id.quiet_time_btn).performClick();
        AlertDialog popup = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        for (int[] pick : picks) {
            popup.findViewById(pick[0]).performClick();
            // Idling lets the clock dialog appear before it is fetched as the latest alert dialog.
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog clock = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            TimePicker picker = timePicker(clock.getWindow().getDecorView());
            picker.setHour(pick[1]);
            picker.setMinute(pick[2]);
            clock.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        popup.findViewById(R.id.select_btn).performClick();
    }

    /**
     * Depth-first search of the view tree. It returns the first `TimePicker` found, or null when
     * there is none. The loop condition rechecks `instanceof`, so a leaf view just falls through
     * to null.
     */
    private static TimePicker timePicker(View view) {
        if (view instanceof TimePicker) return (TimePicker) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TimePicker found = timePicker(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}
