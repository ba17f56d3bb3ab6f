/*
 * Runs a foreground announcer that speaks the clock time at a chosen interval and, when enabled,
 * announces a full battery through one TextToSpeech engine. onCreate starts a background thread
 * that wakes every twelve seconds. On each pass it rereads language, speed, quiet hours and
 * interval from the default shared preferences, and it speaks only when the current minute is
 * outside the quiet window. Battery state reaches the thread through fields written by a one-shot
 * broadcast receiver, which the thread registers on each pass and which unregisters itself after
 * each delivery. onStartCommand posts the foreground notification, and onDestroy clears the
 * running flag, interrupts the thread and shuts the speech engine down.
 */
package com.belrivio.reader;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import java.util.Calendar;
import java.util.Locale;

public class TimeAndBatteryReaderService extends Service {

    /**
     * createNotificationChannel and the notification builder in onStartCommand both use this id,
     * so the notification lands in the channel created here.
     */
    public static final String CHANNEL_ID = "TimeAndBatteryReaderServiceChannel";
    String TAG = "TIME_AND_BATTERY_SERVICE";

    /**
     * These hold the last EXTRA_STATUS and the computed percentage from the receiver. Both are 0
     * until a battery broadcast has been handled.
     */
    int deviceStatus;
    int batteryLevel;
    IntentFilter intentfilter;


    SharedPreferences sharedPreferences;

    /**
     * Holds the hour and minute last spoken, as "h/m" (for example "9/15"). Because it starts
     * empty, the first matching minute is always spoken.
     */
    String lastSpokenTime = "";

    /** Set once a full charge is announced, cleared when the battery is no longer charging at 100. */
    boolean fullAnnounced;

    String currentBatteryStatus = "Battery Info";

    /**
     * The receiver records status and level, then unregisters itself, so each registration made by
     * the loop is matched by one unregister.
     */
    private BroadcastReceiver broadcastreceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            deviceStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // Scales the level to a percentage. For example, level 100 with scale 100 gives 100,
            // the value the full-charge check needs. The float cast keeps the division from
            // truncating to 0.
            batteryLevel = (int) (((float) level / scale) * 100.0f);
            unregisterReceiver(this);
        }
    };

    private TextToSpeech mTts;

    /** The announcing loop; onDestroy interrupts it. */
    private Thread loop;

    /**
     * It is static so that isRunning can be asked without an instance. It is set in onCreate and
     * cleared in onDestroy.
     */
    private static boolean running;

    /** This announcer runs; Service.isRunning() is the listener's state. */
    static boolean isRunning() {
        return running;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // The engine starts up asynchronously. The loop first speaks only after a 12 second sleep,
        // and an init failure only logs and shows a toast.
        mTts = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.ERROR) {
                    Log.w("TAG", getString(R.string.error_tts_init));
                    Toast.makeText(getApplicationContext(), R.string.error_tts_init, Toast.LENGTH_LONG).show();
                }
            }
        });


        Log.d("info",  Locale.forLanguageTag(sharedPreferences.getString("ttsLang","en_EN").replace("_", "-")).getDisplayLanguage());


        loop = new Thread(new Runnable() {
            @Override
            public void run() {
                // Wakes every 12 seconds, which is under a minute, so every clock minute is seen
                // at least once; lastSpokenTime stops repeats within a minute.
                while (true) {
                    Log.e("Info", Service.isSuspended() + " IS_SUSPENDED");
                    try {
                        // ACTION_BATTERY_CHANGED is the broadcast the receiver reads status, level
                        // and scale from.
                        intentfilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                        Thread.sleep(12000);
                        // Stored tags such as "en_EN" become "en-EN", the hyphenated form
                        // Locale.forLanguageTag parses. The tag is reread on every pass, so
                        // changes apply within one wake.
                        mTts.setLanguage(Locale.forLanguageTag(sharedPreferences.getString("ttsLang","en_EN").replace("_", "-")));
                        // Speed is stored as a string, for example "1.5", and is parsed on each
                        // pass.
                        mTts.setSpeechRate(Float.parseFloat(sharedPreferences.getString("ttsSpeed", "1.0")));
                        Log.d("info",  "Laang " + Locale.forLanguageTag(sharedPreferences.getString("ttsLang","en_EN").replace("_", "-")));
                        if (sharedPreferences.getBoolean("readOnFull", false)) {
                            // Registering for the battery broadcast makes the receiver fill
                            // deviceStatus and batteryLevel. The checks below read whatever values
                            // those fields hold when they run.
                            registerReceiver(broadcastreceiver, intentfilter);

                            // The full-charge message needs status CHARGING and exactly 100
                            // percent.
                            if (deviceStatus == BatteryManager.BATTERY_STATUS_CHARGING)
                                if (batteryLevel == 100) {
                                    Calendar calendar = Calendar.getInstance();
                                    int cHour = calendar.get(Calendar.HOUR_OF_DAY);
                                    int cMinutes = calendar.get(Calendar.MINUTE);
                                    // Gives minutes since midnight, the unit of the quiet-hour
                                    // preferences. For example, 21:30 gives 1290.
                                    int currentMeasure = cHour * 60 + cMinutes;
                                    int quietStart = sharedPreferences.getInt(getString(R.string.key_quietStart), 0);
                                    int quietEnd = sharedPreferences.getInt(getString(R.string.key_quietEnd), 0);
                                    // A start before the end is a same-day window
                                    // [quietStart, quietEnd); an end before the start wraps
                                    // midnight, e.g. quietStart 1320 and quietEnd 420 mute 22:00
                                    // to 06:59. Equal values never mute.
                                    boolean quiet = quietStart < quietEnd & quietStart <= currentMeasure & currentMeasure < quietEnd;
                                    quiet |= quietEnd < quietStart & (quietStart <= currentMeasure | currentMeasure < quietEnd);
                                    // fullAnnounced limits the message to once per stretch at 100
                                    // while charging. A muted pass leaves the flag false, so the
                                    // message is spoken after the quiet window ends if the battery
                                    // is still full.
                                    if (!quiet && !fullAnnounced) {
                                        mTts.speak(getString(R.string.your_battery_charged), TextToSpeech.QUEUE_ADD, null);
                                        fullAnnounced = true;
                                    }
                                }
                            // Rearms the announcement once the device stops charging or drops
                            // below 100.
                            if (deviceStatus != BatteryManager.BATTERY_STATUS_CHARGING || batteryLevel != 100)
                                fullAnnounced = false;
                        }
                        Calendar calendar = Calendar.getInstance();
                        int hour = calendar.get(Calendar.HOUR_OF_DAY);
                        int minute = calendar.get(Calendar.MINUTE);
                        System.out.println("Current hour 24hrs format:  " + hour +":"+minute);
                        // A second Calendar read feeds the quiet check, while hour and minute from
                        // the first read drive the announcement.
                        Calendar c = Calendar.getInstance();
                        int currentHour = c.get(Calendar.HOUR_OF_DAY);
                        int currentMinute = c.get(Calendar.MINUTE);
                        int currentMeasure = currentHour * 60 + currentMinute;
                        int quietStart = sharedPreferences.getInt(getString(R.string.key_quietStart), 0);
                        int quietEnd = sharedPreferences.getInt(getString(R.string.key_quietEnd), 0);
                        // Same quiet-window rule as in the battery check, applied to the time
                        // announcement.
                        boolean quiet = quietStart < quietEnd & quietStart <= currentMeasure & currentMeasure < quietEnd;
                        quiet |= quietEnd < quietStart & (quietStart <= currentMeasure | currentMeasure < quietEnd);

                        if (!quiet) {
                            // readTimeType defaults to "60". A value matching no case speaks
                            // nothing.
                            switch (sharedPreferences.getString("readTimeType", "60")) {
                                case "disabled":
                                    Log.d("info", "time reader disabled");
                                    // Reached only outside the quiet window. Stopping destroys
                                    // the service, and onDestroy ends this loop.
                                    stopSelf();
                                    break;
                                case "60":
                                    // The "h/m" key blocks repeats, because with 12 second wakes
                                    // one minute is seen about five times. For example, at 14:00
                                    // only the first wake speaks and stores "14/0".
                                    if (minute == 0 && !lastSpokenTime.equals(hour + "/" + minute)) {
                                        mTts.speak(getString(R.string.current_time) + hour + getString(R.string.hours_and) + minute + getString(R.string.minutes), TextToSpeech.QUEUE_ADD, null);
                                        lastSpokenTime = hour + "/" + minute;
                                    }
                                    break;
                                case "30":
                                    // Matches minutes 0 and 30.
                                    if (minute % 30 == 0 && !lastSpokenTime.equals(hour + "/" + minute)) {
                                        mTts.speak(getString(R.string.current_time) + hour + getString(R.string.hours_and) + minute + getString(R.string.minutes), TextToSpeech.QUEUE_ADD, null);
                                        lastSpokenTime = hour + "/" + minute;
                                    }
                                    break;
                                case "15":
                                    Log.d("info"," 15 min time reader" + hour + "/" + minute + " // " + lastSpokenTime);
                                    // Matches minutes 0, 15, 30 and 45.
                                    if (minute % 15 == 0 && !lastSpokenTime.equals(hour + "/" + minute)) {
                                        mTts.speak(getString(R.string.current_time) + hour + getString(R.string.hours_and) + minute + getString(R.string.minutes), TextToSpeech.QUEUE_ADD, null);
                                        lastSpokenTime = hour + "/" + minute;
                                    }
                                    break;
                            }
                        }

                    } catch (InterruptedException e) {
                        // onDestroy interrupted the loop: the announcer ends with its service.
                        return;
                    }
                }
            }
        });
        loop.start();
    }

    private void createNotificationChannel() {


        // Notification channels exist only from API 26 (O). Below that, the channel stays null and
        // nothing is registered.
        NotificationChannel serviceChannel=null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            serviceChannel = new NotificationChannel(
                    CHANNEL_ID,
                    "Time & Battery Reader",
                    NotificationManager.IMPORTANCE_MIN
            );
            serviceChannel.setShowBadge(false);
        }
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            manager.createNotificationChannel(serviceChannel);
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is only started.
        return null;
    }

    @Override
    public void onDestroy() {
        running = false;
        // The interrupt wakes the thread's sleep with InterruptedException, which ends the loop.
        // If the thread is busy between sleeps, its next sleep call throws at once.
        loop.interrupt();
        // Releases the speech engine shared by the loop.
        mTts.shutdown();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The channel is created first so that its id exists when startForeground posts the
        // notification.
        createNotificationChannel();
        Intent notificationIntent = new Intent(this, ReaderActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("Time & Battery Reader")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pendingIntent)
                .setChannelId(CHANNEL_ID)
                .build();
        try {
            // Id 1 identifies the foreground notification. A failure here is only printed, and the
            // command still returns normally.
            startForeground(1, notification);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // START_NOT_STICKY means that if the system kills the process, the service is not
        // recreated until it is started again.
        return START_NOT_STICKY;
    }
}
