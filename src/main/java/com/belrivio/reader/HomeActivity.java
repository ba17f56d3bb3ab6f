/*
 * Builds the home settings screen: onCreate binds each card, switch and button to a listener that
 * writes a preference, opens another screen or popup, or starts or stops
 * TimeAndBatteryReaderService. Saved values are read first to set each control's starting state,
 * and listeners are attached afterwards, so restoring a switch does not write anything back. The
 * ignore-links and full-charge switches are stored only when kiweePR.isPremium() is true;
 * otherwise they flip back and open PremiumActivity. showPopUp edits the quiet-time bounds,
 * storing each both as minutes and as display text. showSettingsPopup edits the speech options and
 * hands off to other popups after closing itself.
 */
package com.belrivio.reader;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.app.NotificationManagerCompat;

import com.akexorcist.snaptimepicker.SnapTimePickerDialog;

import java.util.Locale;

public class HomeActivity extends AppCompatActivity {
    /**
     * Created once in onCreate before any listener is attached; every premium check, interstitial,
     * native and rate-us call on this screen goes through this one instance.
     */
    KiweePR kiweePR;

    ImageView reader_btn;

    SharedPreferences sharedPreferences;
    /**
     * One editor shared by every listener here and passed to the sub-popups; each put is followed
     * by its own apply(), so every change is committed as soon as it is made.
     */
    SharedPreferences.Editor editor;

    Switch  shakeToStopSwitch, fullChargeSwitch, pauseMediaSwitch, ignoreLinksSwitch;

    Button contactUs;

    CardView blackListBtn, appsBtn, speechBtn, timeReadBtn, quietTimeBtn, audioStreamBtn, deviceStateBtn, rateUsBtn, sendTestBtn;
    String[] items;

    private FrameLayout adContainerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        items = getString(R.string.stream_nmss).split(",");

        setContentView(R.layout.activity_home);
        reader_btn = findViewById(R.id.reader_btn);

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        editor = sharedPreferences.edit();

        kiweePR = new KiweePR(HomeActivity.this);

        // Called once here, before any showInter call can come from the reader button, the test
        // button or the quiet-time Select button.
        kiweePR.loadInter();

        speechBtn = findViewById(R.id.speech_settings_btn);
        appsBtn = findViewById(R.id.appsBtn);
        timeReadBtn = findViewById(R.id.timeReadBtn);
        quietTimeBtn = findViewById(R.id.quiet_time_btn);
        audioStreamBtn = findViewById(R.id.audio_stream_btn);
        deviceStateBtn = findViewById(R.id.device_states_btn);
        blackListBtn = findViewById(R.id.black_list_words_btn);
        shakeToStopSwitch = findViewById(R.id.switch_shake_to_silence);
        fullChargeSwitch = findViewById(R.id.read_battery_on_full);
        pauseMediaSwitch = findViewById(R.id.switch_pause_on_speaking);
        ignoreLinksSwitch = findViewById(R.id.switch_ignore_links);
        contactUs = findViewById(R.id.contact_us);
        rateUsBtn = findViewById(R.id.rate_us_btn);

        speechBtn.setOnClickListener(view -> showSettingsPopup(view));

        appsBtn.setOnClickListener(view -> {
            Intent intent = new Intent(HomeActivity.this, AppListActivity.class);
            startActivity(intent);
        });

        timeReadBtn.setOnClickListener(v -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this, R.style.customPopup2);
            // The labels double as the stored values: the picked label itself is written to
            // readTimeType, so picking the third item stores "30".
            String[] timeTypes = {"disabled", "15", "30", "60"};

            builder.setItems(timeTypes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    editor.putString("readTimeType", timeTypes[which]);
                    editor.apply();

                    // Compares against the literal element taken from timeTypes. "disabled" stops
                    // the service only if isRunning() reports it up, and any other choice starts
                    // it only if it is not running, so a running service is not restarted when the
                    // interval changes.
                    if (timeTypes[which] == "disabled") {
                        if (TimeAndBatteryReaderService.isRunning()) {
                            stopService(new Intent(HomeActivity.this, TimeAndBatteryReaderService.class));
                        }
                    } else {
                        if (!TimeAndBatteryReaderService.isRunning()) {
                            // From API 26 (O) a service started from the app has to go through
                            // startForegroundService; older versions use plain startService.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                startForegroundService(new Intent(HomeActivity.this, TimeAndBatteryReaderService.class));
                            } else {
                                startService(new Intent(HomeActivity.this, TimeAndBatteryReaderService.class));
                            }
                        }
                    }
                }
            });

            builder.setNegativeButton("Cancel", null);
            builder.setTitle(R.string.select_time);

            AlertDialog alert = builder.create();

            // The window exists only after create(), so the rounded background has to be set
            // between create() and show().
            alert.getWindow().setBackgroundDrawableResource(R.drawable.full_rounded_dark);
            alert.show();
        });

        quietTimeBtn.setOnClickListener(view -> showPopUp(view));

        audioStreamBtn.setOnClickListener(view -> {

            AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this, R.style.customPopup2);

            // Items come from the comma-separated stream_nmss string, and the position is stored
            // as text rather than the label, so picking the third entry writes "2" under
            // key_ttsStream.
            builder.setItems(getString(R.string.stream_nmss).split(","), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    editor.putString(getString(R.string.key_ttsStream), ""+which);
                    editor.apply();
                }
            });

            builder.setNegativeButton("Cancel", null);
            builder.setTitle("Select Audio Stream");

            AlertDialog alert = builder.create();

            alert.getWindow().setBackgroundDrawableResource(R.drawable.full_rounded_dark);
            alert.show();
        });

        deviceStateBtn.setOnClickListener(view -> {
                // The five initial flags and the switch on i both map positions 0 to 4 to
                // speakScreenOff, speakScreenOn, speakHeadsetOff, speakHeadsetOn and
                // speakSilentOn, so they must stay in the same order as the device_states array.
                // Only the silent entry defaults to off.
                final String[] deviceStates = getResources().getStringArray(R.array.device_states);
                final AlertDialog dialog = new AlertDialog.Builder(HomeActivity.this, R.style.customPopup)
                        .setTitle(R.string.device_state_dialog_title)
                        .setMultiChoiceItems(deviceStates, new boolean[] {Common.getPrefs(HomeActivity.this).getBoolean("speakScreenOff", true),
                                Common.getPrefs(HomeActivity.this).getBoolean("speakScreenOn", true),
                                Common.getPrefs(HomeActivity.this).getBoolean("speakHeadsetOff", true),
                                Common.getPrefs(HomeActivity.this).getBoolean("speakHeadsetOn", true),
                                Common.getPrefs(HomeActivity.this).getBoolean("speakSilentOn", false) }, new DialogInterface.OnMultiChoiceClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i, boolean b) {
                                // Each tick is written at once and there is no confirm button, so
                                // closing the dialog keeps whatever was toggled.
                                switch (i) {
                                    case 0:
                                        Common.getPrefs(HomeActivity.this).edit().putBoolean("speakScreenOff", b).apply();
                                        break;
                                    case 1:
                                        Common.getPrefs(HomeActivity.this).edit().putBoolean("speakScreenOn", b).apply();
                                        break;
                                    case 2:
                                        Common.getPrefs(HomeActivity.this).edit().putBoolean("speakHeadsetOff", b).apply();
                                        break;
                                    case 3:
                                        Common.getPrefs(HomeActivity.this).edit().putBoolean("speakHeadsetOn", b).apply();
                                        break;
                                    case 4:
                                        Common.getPrefs(HomeActivity.this).edit().putBoolean("speakSilentOn", b).apply();
                                        break;
                                }
                            }
                        }).create();
                dialog.getWindow().setBackgroundDrawableResource(R.drawable.full_rounded_dark);
                dialog.show();
            }
        );

        // The popup gets the same preferences and shared editor as this screen.
        blackListBtn.setOnClickListener(v -> new BlackListWordsPopup(HomeActivity.this, sharedPreferences, editor).show());

        rateUsBtn.setOnClickListener(v -> kiweePR.showRateUsPopup(true));

        // Off by default. The listener is attached only after this, so restoring the saved state
        // writes nothing.
        ignoreLinksSwitch.setChecked(sharedPreferences.getBoolean("ignoreLinks", false));
        ignoreLinksSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (kiweePR.isPremium()) {
                    editor.putBoolean("ignoreLinks", isChecked);
                    editor.apply();
                }
                else {
                    // Resetting the switch is what keeps the stored value unchanged for
                    // non-premium users; the upgrade screen opens instead.
                    ignoreLinksSwitch.setChecked(false);

                    Intent intent = new Intent(HomeActivity.this, PremiumActivity.class);
                    startActivity(intent);
                }
            }
        );

        // Off by default. Turning it on or off writes the new boolean under key_audio_focus at
        // once.
        pauseMediaSwitch.setChecked(Common.getPrefs(getApplicationContext()).getBoolean(getString(R.string.key_audio_focus), false));
        pauseMediaSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                editor.putBoolean(getString(R.string.key_audio_focus), isChecked);
                editor.apply();
            }
        );

        // Any stored value other than "disabled" counts as on, and an unset key reads as "80", so
        // the switch starts on. Turning it on always writes "80", replacing any other threshold
        // stored earlier.
        if(sharedPreferences.getString(getString(R.string.key_shake_threshold), "80").equals("disabled")){
            shakeToStopSwitch.setChecked(false);
        }else{
            shakeToStopSwitch.setChecked(true);
        }

        shakeToStopSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    editor.putString(getString(R.string.key_shake_threshold), "80");
                }else{
                    editor.putString(getString(R.string.key_shake_threshold), "disabled");
                }
                editor.apply();
            }
        });

        // Same pattern as ignore links: premium users store readOnFull, and anyone else sees the
        // switch flip back and gets PremiumActivity.
        fullChargeSwitch.setChecked(sharedPreferences.getBoolean("readOnFull", false));
        fullChargeSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (kiweePR.isPremium()) {
                editor.putBoolean("readOnFull", isChecked);
                editor.apply();
            } else {
                fullChargeSwitch.setChecked(false);

                Intent intent = new Intent(HomeActivity.this, PremiumActivity.class);
                startActivity(intent);
            }
        });

        // Premium users never see the upgrade entry; for others a tap logs clickOpenPremOnHome
        // before opening PremiumActivity.
        if (kiweePR.isPremium()) {
            findViewById(R.id.prem).setVisibility(View.GONE);
        }
        else {
            findViewById(R.id.prem).setOnClickListener(v -> {
                kiweePR.logEvent("clickOpenPremOnHome");
                Intent intent = new Intent(HomeActivity.this, PremiumActivity.class);
                startActivity(intent);
            });
        }

        // The icon shows active only when this package is among the enabled notification listeners
        // and Service is not suspended; missing access or a suspended Service both show inactive.
        if (NotificationManagerCompat.getEnabledListenerPackages(HomeActivity.this).contains(getPackageName())) {
            if (!Service.isSuspended()) {
                reader_btn.setImageResource(R.drawable.reader_active);
            } else {
                reader_btn.setImageResource(R.drawable.reader_inactive);
            }
        } else {
            reader_btn.setImageResource(R.drawable.reader_inactive);
        }

        reader_btn.setOnClickListener(v -> {
            // Called on every tap, before the access check, so it runs even when the tap only
            // leads to the settings screen.
            kiweePR.showInter(HomeActivity.this);

            if (NotificationManagerCompat.getEnabledListenerPackages(HomeActivity.this).contains(getPackageName())) {
                // Flips the suspended state: a suspended reader is resumed and a running one is
                // suspended.
                if (Service.isSuspended()) {
                    Service.toggleSuspend(false);
                } else {
                    Service.toggleSuspend(true);
                }

                // The icon is re-derived from isSuspended() after the toggle. For example, a
                // suspended reader gets toggleSuspend(false), isSuspended() then returns false,
                // and the active icon is shown.
                if (!Service.isSuspended()) {
                    reader_btn.setImageResource(R.drawable.reader_active);
                } else {
                    reader_btn.setImageResource(R.drawable.reader_inactive);
                }
            } else {
                // Without listener access the tap opens the settings screen from Common and leaves
                // the icon alone; in this class the icon is set again only in onCreate or on the
                // next tap.
                Intent intent = Common.getNotificationListenerSettingsIntent();
                startActivity(intent);
            }
        });

        findViewById(R.id.send_test_btn).setOnClickListener(view -> {
            // The test button does nothing else here; all of its work is left to this kiweePR
            // call.
            kiweePR.showInterWithChanceOnTest(HomeActivity.this);
        });

        contactUs.setOnClickListener(v -> feedback());

        adContainerView = findViewById(R.id.banner_holder);

        // loadBanner only hides the banner holder.
        loadBanner();
    }

    private void feedback() {
        // ACTION_SENDTO with a mailto: URI is matched only by apps that handle mailto links, which
        // are email apps.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:feedback@app.example"));
        intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback");
        intent.putExtra(Intent.EXTRA_TEXT, "");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // With no app to handle the intent, startActivity throws ActivityNotFoundException, and a
        // toast reports it instead.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.no_email_app, Toast.LENGTH_LONG).show();
        }
    }

    private void loadBanner() {
        // Nothing is loaded into the holder; it is only hidden, so it takes no space on screen.
        adContainerView.setVisibility(View.GONE);
    }

    /**
     * Shows the quiet-time popup. Both bounds start from the stored values, each time label opens
     * a SnapTimePickerDialog that updates that label and its selected fields, and Select saves
     * both bounds before closing.
     */
    public void showPopUp(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View views = inflater.inflate(R.layout.choose_quiet_popup, null);

        ImageView close_popup = views.findViewById(R.id.close_popup);

        TextView timeStart = views.findViewById(R.id.time_start);
        TextView timeEnd = views.findViewById(R.id.time_end);

        Button button = views.findViewById(R.id.select_btn);

        builder.create().getWindow().setLayout(MATCH_PARENT, MATCH_PARENT);
        builder.create().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        builder.setView(views);

        // The labels show the saved "_V" text, which is "00:00" when nothing is stored; Select
        // writes that text next to the minute values.
        timeStart.setText(Common.getPrefs(HomeActivity.this).getString(getString(R.string.key_quietStart)+"_V", "00:00"));
        timeEnd.setText(Common.getPrefs(HomeActivity.this).getString(getString(R.string.key_quietEnd)+"_V", "00:00"));
        // The picks start at the stored bounds, so Select keeps a bound that is not picked again.
        selectedStartHour = Common.getPrefs(HomeActivity.this).getInt(getString(R.string.key_quietStart), 0) / 60;
        // A stored 1350 splits into hour 1350 / 60 = 22 and minute 1350 % 60 = 30, which is 22:30;
        // an unset key gives 0:00.
        selectedStartMinute = Common.getPrefs(HomeActivity.this).getInt(getString(R.string.key_quietStart), 0) % 60;
        selectedEndHour = Common.getPrefs(HomeActivity.this).getInt(getString(R.string.key_quietEnd), 0) / 60;
        selectedEndMinute = Common.getPrefs(HomeActivity.this).getInt(getString(R.string.key_quietEnd), 0) % 60;

        // Created after setView, so this dialog is the one that holds the inflated views and the
        // listeners below.
        AlertDialog alert = builder.create();

        alert.getWindow().setBackgroundDrawableResource(R.color.transparentBlack);

        timeStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new picker is built on each tap, and it reports back only through
                // onTimePicked.
                SnapTimePickerDialog dialog = new SnapTimePickerDialog.Builder()
                        .setTitle(R.string.start)
                        // Set negative button color
                        .setNegativeButtonColor(R.color.black)
                        // Set positive button text color
                        .setPositiveButtonColor(R.color.black)
                        // Set title color
                        .setTitleColor(R.color.white)
                        // Set theme color
                        .setThemeColor(R.color.dark)
                        .build();
                dialog.setListener(new SnapTimePickerDialog.Listener() {
                    @Override
                    public void onTimePicked(int hour, int minute) {
                        // Each part is padded to two digits by its digit count: hour 7 has
                        // numlength 1 and becomes "07", while minute 45 has numlength 2 and stays
                        // "45". A count of 0 or above 2 matches no padding case and leaves "00".
                        String hourText = "00", minuteText= "00";
                        switch (numlength(hour)){
                            case 0:
                                break;
                            case 1:
                                hourText = "0"+hour;
                                break;
                            case 2:
                                hourText = hour+"";
                                break;
                        }
                        switch (numlength(minute)){
                            case 0:
                                break;
                            case 1:
                                minuteText = "0"+minute;
                                break;
                            case 2:
                                minuteText = minute+"";
                                break;
                        }
                        timeStart.setText(hourText+":"+minuteText);
                        Log.e("Time picker", "TIME SELECTED "+hour+":"+minute);
                        // These fields start at the stored bound when the popup opens and keep
                        // the last pick.
                        selectedStartHour = hour;
                        selectedStartMinute = minute;
                    }
                });
                dialog.show(getSupportFragmentManager(), "Select Start Time");
            }
        });

        timeEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Mirrors the start picker, but its pick goes to timeEnd and the selectedEnd
                // fields.
                SnapTimePickerDialog dialog = new SnapTimePickerDialog.Builder()
                        .setTitle(R.string.end)
                        // Set negative button color
                        .setNegativeButtonColor(R.color.black)
                        // Set positive button text color
                        .setPositiveButtonColor(R.color.black)
                        // Set title color
                        .setTitleColor(R.color.white)
                        // Set theme color
                        .setThemeColor(R.color.dark)
                        .build();
                dialog.setListener(new SnapTimePickerDialog.Listener() {
                    @Override
                    public void onTimePicked(int hour, int minute) {
                        String hourText = "00", minuteText= "00";
                        switch (numlength(hour)){
                            case 0:
                                break;
                            case 1:
                                hourText = "0"+hour;
                                break;
                            case 2:
                                hourText = hour+"";
                                break;
                        }
                        switch (numlength(minute)){
                            case 0:
                                break;
                            case 1:
                                minuteText = "0"+minute;
                                break;
                            case 2:
                                minuteText = minute+"";
                                break;
                        }
                        timeEnd.setText(hourText+":"+minuteText);
                        Log.e("Time picker", "TIME SELECTED "+hour+":"+minute);
                        selectedEndHour = hour;
                        selectedEndMinute = minute;
                    }
                });
                dialog.show(getSupportFragmentManager(), "Select Start Time2");
            }
        });

        // Closing with the X stores nothing; any picks made in this popup are lost unless Select
        // is pressed.
        close_popup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alert.dismiss();
            }
        });

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The interstitial chance comes before the save, but the save below runs whatever
                // that call does.
                kiweePR.showInterWithChance(HomeActivity.this);

                // Quiet time bounds are stored as minutes since midnight
                Common.getPrefs(HomeActivity.this).edit().putInt(getString(R.string.key_quietStart), selectedStartHour*60+selectedStartMinute).apply();
                // The end bound uses the same encoding, so 07:05 is stored as 7*60+5 = 425.
                Common.getPrefs(HomeActivity.this).edit().putInt(getString(R.string.key_quietEnd), selectedEndHour*60+selectedEndMinute).apply();

                // The label text is saved too, under the same key plus "_V", and that text is what
                // the popup shows next time. Because it is read from the label, a bound that was
                // not picked again keeps its previous text.
                Common.getPrefs(HomeActivity.this).edit().putString(getString(R.string.key_quietStart)+"_V", timeStart.getText().toString()).apply();
                Common.getPrefs(HomeActivity.this).edit().putString(getString(R.string.key_quietEnd)+"_V", timeEnd.getText().toString()).apply();

                alert.dismiss();
            }
        });

        alert.show();
    }

    /**
     * Shared between showPopUp, its two time pickers and the Select button, and used only by them;
     * they carry the picked hour and minute until Select turns them into minutes.
     */
    int selectedStartHour, selectedStartMinute, selectedEndHour, selectedEndMinute;

    /**
     * Counts the decimal digits of n: 0 gives 1, 7 gives 1, 45 gives 2 and 123 gives 3, with
     * negatives counted by size. Math.abs leaves Integer.MIN_VALUE negative, so that value skips
     * the loop and gives 0.
     */
    static int numlength(int n) {
        int len = 0;

        // Zero is handled first because the loop below would not run for it and would return 0.
        if(n == 0)
            return 1;

        n = Math.abs(n);

        while (n > 0) {
            n /= 10;
            len++;
        }

        return len;
    }

    /**
     * Shows the speech-settings popup. The text fields show stored values and the four read
     * switches write through the shared editor. Every other row closes this popup before opening
     * its own picker or selector, so the values shown here are read again only when the popup is
     * opened again.
     */
    public void showSettingsPopup(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View views = inflater.inflate(R.layout.choose_tts_popup, null);

        ImageView close_popup = views.findViewById(R.id.close_popup);

        TextView repeatsText = views.findViewById(R.id.repeats);
        TextView delayText = views.findViewById(R.id.reader_delay_picker);
        TextView maxLengthText = views.findViewById(R.id.max_number);
        TextView speedText = views.findViewById(R.id.voice_speed);
        TextView ttsLangText = views.findViewById(R.id.tts_lang_text);

        LinearLayout langsLayout = views.findViewById(R.id.reader_langs);
        LinearLayout voicesLayout = views.findViewById(R.id.voices_btn);

        FrameLayout nativeHolder = views.findViewById(R.id.native_holder);

        // The native holder inside the popup is handed to kiweePR before the dialog is built.
        kiweePR.showNative(HomeActivity.this, nativeHolder, 1);

        // The stored tag uses "_" and is turned into a "-" tag before lookup, so "fr_FR" becomes
        // "fr-FR" and shows that locale's display name; "en_EN" is used when nothing is stored.
        ttsLangText.setText(Locale.forLanguageTag(sharedPreferences.getString("ttsLang", "en_EN").replace("_", "-")).getDisplayName());

        Switch readAppNameSwitch = views.findViewById(R.id.read_apptitle_switch);
        Switch readContentSwitch = views.findViewById(R.id.read_content_switch);
        Switch readSubTextSwitch = views.findViewById(R.id.read_subtext_switch);
        Switch readContentTitleSwitch = views.findViewById(R.id.read_cont_title_switch);

        // All four parts of a notification are read by default, since every key defaults to true.
        readAppNameSwitch.setChecked(sharedPreferences.getBoolean("readAppName", true));
        readContentSwitch.setChecked(sharedPreferences.getBoolean("readContent", true));
        readSubTextSwitch.setChecked(sharedPreferences.getBoolean("readSubText", true));
        readContentTitleSwitch.setChecked(sharedPreferences.getBoolean("readContentTitle", true));

        builder.create().getWindow().setLayout(MATCH_PARENT, MATCH_PARENT);
        builder.create().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        builder.setView(views);

        // Values are stored as strings with defaults of "0" for delay, "300" for max length and
        // "0" for repeats; speed gets an "x" suffix, so the default shows "1.0x".
        delayText.setText(sharedPreferences.getString(getString(R.string.key_ttsDelay), "0"));
        maxLengthText.setText(sharedPreferences.getString(getString(R.string.key_max_length), "300"));
        repeatsText.setText(sharedPreferences.getString(getString(R.string.key_tts_repeat), "0"));
        speedText.setText(sharedPreferences.getString("ttsSpeed", "1.0")+"x");

        AlertDialog alert = builder.create();

        // This popup is dismissed before the language selector opens, so only one of the two is on
        // screen at a time.
        langsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
                new LangSelectorPopup(HomeActivity.this, sharedPreferences, editor, false).show();
            }
        });

        // The listener is attached after setChecked above, so restoring the saved state does not
        // write back.
        readAppNameSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editor.putBoolean("readAppName", isChecked);
                editor.apply();
            }
        });

        readContentSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editor.putBoolean("readContent", isChecked);
                editor.apply();
            }
        });

        readSubTextSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editor.putBoolean("readSubText", isChecked);
                editor.apply();
            }
        });

        readContentTitleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editor.putBoolean("readContentTitle", isChecked);
                editor.apply();
            }
        });

        // Closes this popup first, like the language row, and then opens the voice selector with
        // the same preferences and editor.
        voicesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
                new VoiceSelectPopup(HomeActivity.this, sharedPreferences, editor).show();
            }
        });

        // Each number row closes this popup and opens CustomNumberPicker with its own title and
        // key, plus the shared preferences and editor.
        delayText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alert.dismiss();
                new CustomNumberPicker(HomeActivity.this, "Select delay", 0, 30, getString(R.string.key_ttsDelay), sharedPreferences, editor, false).show();
            }
        });

        repeatsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alert.dismiss();
                new CustomNumberPicker(HomeActivity.this, "Select Repeats number", 0, 10, getString(R.string.key_tts_repeat), sharedPreferences, editor, false).show();
            }
        });

        maxLengthText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alert.dismiss();
                new CustomNumberPicker(HomeActivity.this, "Max message length to speak", 0, 1000, getString(R.string.key_max_length), sharedPreferences, editor, false).show();
            }
        });

        speedText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alert.dismiss();
                // Speed uses the plain "ttsSpeed" key, the same one read above for speedText.
                new CustomNumberPicker(HomeActivity.this, "Select Reader speed", 2000, 2000, "ttsSpeed", sharedPreferences, editor, false).show();
            }
        });

        // Set after create() and before show(); the earlier builder.create() calls make separate
        // dialogs, so this is the call that styles the dialog shown.
        alert.getWindow().setBackgroundDrawableResource(R.color.transparentBlack);

        close_popup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alert.dismiss();
            }
        });

        alert.show();
    }
}
