/*
 * Onboarding step that shows and edits the text-to-speech reader settings kept in the default
 * SharedPreferences. onCreate loads each stored value into its view, then attaches listeners: the
 * switches write their boolean straight back through one shared editor, while the language, voice
 * and number rows open popups that receive the same preferences and editor. upd() repeats those
 * loads so the views can be redrawn from storage. A test button posts a sample notification after
 * a delay, and the next button moves on to step four and marks the tutorial as done.
 */
package com.belrivio.reader;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class OnBoarding3Activity extends AppCompatActivity {

    /**
     * One preferences instance and one editor serve every listener and popup on this screen; each
     * write through the editor is followed by apply().
     */
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;
    TextView numberPickerDelay;
    TextView numberPickerRepeats;
    TextView voiceSpeed;
    Switch readAppName;
    Switch readContent;
    Switch readSubText;
    Switch readContentTitle;
    TextView ttsLangText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_on_boarding3);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        editor = sharedPreferences.edit();
        new KiweePR(this).logEvent("onBoarding3");


        numberPickerRepeats = findViewById(R.id.repeats);

        numberPickerDelay = findViewById(R.id.reader_delay_picker);

        voiceSpeed = findViewById(R.id.voice_speed);

        ttsLangText = findViewById(R.id.tts_lang_text);

        LinearLayout readerLangs =findViewById(R.id.reader_langs);

        LinearLayout voicesButton = findViewById(R.id.voices_btn);

        FrameLayout nativeHolder = findViewById(R.id.native_holder);

        // Stored tags use an underscore but Locale.forLanguageTag expects hyphens, so the default
        // en_EN becomes en-EN and the label shows that locale's display name.
        String ttsEngineLanguageTag = sharedPreferences.getString("ttsLang", "en_EN").replace("_", "-");
        Locale bestLocale = Locale.forLanguageTag(ttsEngineLanguageTag);

        ttsLangText.setText(bestLocale.getDisplayName());



        //toggles
        readAppName = findViewById(R.id.read_apptitle_switch);
        readContent = findViewById(R.id.read_content_switch);
        readSubText = findViewById(R.id.read_subtext_switch);
        readContentTitle = findViewById(R.id.read_cont_title_switch);
        // The switches get their stored states before any listener is attached, so these calls
        // write nothing back; every flag defaults to true when unset.
        readAppName.setChecked(sharedPreferences.getBoolean("readAppName", true));
        readContent.setChecked(sharedPreferences.getBoolean("readContent", true));
        readSubText.setChecked(sharedPreferences.getBoolean("readSubText", true));
        readContentTitle.setChecked(sharedPreferences.getBoolean("readContentTitle", true));

        // Delay, repeats and speed are all stored as strings; speed gets an x suffix, so the
        // default 1.0 is shown as 1.0x.
        numberPickerDelay.setText(sharedPreferences.getString(getString(R.string.key_ttsDelay), "0"));
        numberPickerRepeats.setText(sharedPreferences.getString(getString(R.string.key_tts_repeat), "0"));
        voiceSpeed.setText(sharedPreferences.getString("ttsSpeed", "1.0") + "x");

        readerLangs.setOnClickListener(view -> {
            new LangSelectorPopup(OnBoarding3Activity.this, sharedPreferences, editor, true).show();
                });

        readAppName.setOnCheckedChangeListener((compoundButton, b) -> {
            // Each switch stores its new state at once under its own key; apply() writes
            // asynchronously, so the UI thread is not blocked.
            editor.putBoolean("readAppName", b);
            editor.apply();
        });

        readContent.setOnCheckedChangeListener((compoundButton, b) -> {
            editor.putBoolean("readContent", b);
            editor.apply();
        });

        readSubText.setOnCheckedChangeListener((compoundButton, b) -> {
            editor.putBoolean("readSubText", b);
            editor.apply();
        });
        readContentTitle.setOnCheckedChangeListener((compoundButton, b) -> {
            editor.putBoolean("readContentTitle", b);
            editor.apply();
        });
                voicesButton.setOnClickListener(view -> {
            new VoiceSelectPopup(this, sharedPreferences, editor).show();
        });
        //Custom Number pickers.
        numberPickerDelay.setOnClickListener(view -> {
            // Each picker is given the preference key it edits plus the shared editor; delay and
            // repeats read their keys from resources, while speed uses the literal key ttsSpeed
            // that the label above reads.
            new CustomNumberPicker(this, "Select delay", 0, 30, getString(R.string.key_ttsDelay), sharedPreferences, editor, true).show();
        });

        numberPickerRepeats.setOnClickListener(view -> {
            new CustomNumberPicker(this, "Select Repeats number", 0, 10, getString(R.string.key_tts_repeat), sharedPreferences, editor, true).show();
        });

        voiceSpeed.setOnClickListener(view -> {
            new CustomNumberPicker(this, "Select Reader speed", 2000, 2000, "ttsSpeed", sharedPreferences, editor, true).show();
        });


        //test button
        findViewById(R.id.test_btn).setOnClickListener(view -> {
            Context context = getApplicationContext();
            // When this app is not enabled in the app list the user is warned that the test will
            // be ignored, yet the notification is still scheduled below.
            if (!AppListActivity.findOrAddApp(context.getPackageName(), getApplicationContext()).getEnabled())
                Toast.makeText(context, getString(R.string.test_ignored), Toast.LENGTH_LONG).show();
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                // The tap target is the intent that started this activity, wrapped later in a
                // PendingIntent with FLAG_UPDATE_CURRENT.
                final Intent i = getIntent();
                Timer myTimer = new Timer();
                // The task runs once, 2000 ms after the tap, on the Timer's own background thread
                // rather than the UI thread.
                myTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        String notificationChannelID = context.getString(R.string.notification_channel_id);
                        // Channels exist only from API 26 (O); creation is skipped when the id is
                        // already registered, so repeated taps reuse the same low-importance
                        // channel.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager.getNotificationChannel(notificationChannelID) == null) {
                            NotificationChannel notificationChannel = new NotificationChannel(notificationChannelID, context.getString(R.string.test), NotificationManager.IMPORTANCE_LOW);
                            notificationChannel.setDescription(context.getString(R.string.notification_channel_desc));
                            notificationManager.createNotificationChannel(notificationChannel);
                        }
                        PendingIntent activity = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
                        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, notificationChannelID)
                                .setAutoCancel(true)
                                .setContentIntent(activity)
                                .setSmallIcon(R.mipmap.ic_launcher)
                                .setTicker(getString(R.string.v_notfiica))
                                .setSubText(getString(R.string.this_is_subtext))
                                .setContentTitle(getString(R.string.thanks_for_install))
                                .setContentText(getString(R.string.we_hope))
                                .setContentInfo(context.getString(R.string.test_content_info));

                        // The fixed id 0 makes a new test post replace any earlier test
                        // notification still showing.
                        notificationManager.notify(0, builder.build());
                        // The single post is done: cancelling ends the Timer's thread.
                        myTimer.cancel();


                    }
                }, 2000);
            }
        });

        findViewById(R.id.gotostep4).setOnClickListener(view -> {
            // Finishing first removes this screen from the back stack, so Back from step four does
            // not return here; the tutorial flag is set after the transition starts.
            finish();
            startActivity(new Intent(this, OnBoarding4Activity.class));
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            new KiweePR(this).setTutorialed();
        });
    }

    /**
     * Repeats the reads from onCreate; listeners are attached by now, so a switch whose state
     * changes here fires its listener, which stores the same value it just read. Any exception is
     * printed and skips the remaining updates.
     */
    public void upd(){
        try {
            String ttsEngineLanguageTag = sharedPreferences.getString("ttsLang", "en_EN").replace("_", "-");
            Locale bestLocale = Locale.forLanguageTag(ttsEngineLanguageTag);

            ttsLangText.setText(bestLocale.getDisplayName());
            readAppName.setChecked(sharedPreferences.getBoolean("readAppName", true));
            readContent.setChecked(sharedPreferences.getBoolean("readContent", true));
            readSubText.setChecked(sharedPreferences.getBoolean("readSubText", true));
            readContentTitle.setChecked(sharedPreferences.getBoolean("readContentTitle", true));
            numberPickerDelay.setText(sharedPreferences.getString(getString(R.string.key_ttsDelay), "0"));
            numberPickerRepeats.setText(sharedPreferences.getString(getString(R.string.key_tts_repeat), "0"));
            voiceSpeed.setText(sharedPreferences.getString("ttsSpeed", "1.0") + "x");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
