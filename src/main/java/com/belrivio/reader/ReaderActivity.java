/*
 * Settings screen for a notification reader: it ties switches, text buttons and popups to stored
 * preferences, and starts, stops or suspends the reading services from the user's choices.
 * onCreate finds the views and attaches their listeners once; most listeners write their choice
 * through one shared SharedPreferences editor and apply it at once, while a few write through
 * Common.getPrefs instead. onResume syncs the reader switch with the service state and with the
 * notification-listener grant. The quiet-hours and speech popups are built on demand; the time
 * pickers keep their picks in activity fields until Select stores them. The showingStatus flag
 * tells the reader switch listener that a checked change came from onResume, not from the user.
 */
package com.belrivio.reader;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.Log;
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
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.airbnb.lottie.LottieAnimationView;
import com.akexorcist.snaptimepicker.SnapTimePickerDialog;

import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Besides being the screen, the activity listens for preference changes (only the audio stream key
 * is acted on) and for preference clicks (none are handled).
 */
public class ReaderActivity extends AppCompatActivity implements Preference.OnPreferenceClickListener, SharedPreferences.OnSharedPreferenceChangeListener {

    Switch readerOnSwitch;
    TextView sendTest;
    Switch pauseOnSpeaking;
    Switch readOnFullBatterySwitch;
    TextView ignoredListBtn;
    TextView blackListWordsBtn;
    TextView deviceStatesBtn;
    TextView quietTimeBtn;
    TextView speechSettingsBtn;
    Switch ignoreLinksSwitch;
    /**
     * Audio stream names split from a comma-separated string resource; a stream choice is stored
     * as its position in this array, so the stored string "3" shows the fourth name.
     */
    String[] items;
    Switch readEmpty;
    Switch ignoreRepeats;
    Switch shakeToSilence;
    /**
     * Default preference store of the app; the editor below is made from it once.
     */
    SharedPreferences sharedPreferences;
    /**
     * One editor reused by every listener here and handed to the popups; each put in this file is
     * followed by apply, so no change waits for a later commit.
     */
    SharedPreferences.Editor editor;
    /**
     * Built in onCreate with this activity; its isPremium result decides which controls are shown,
     * and its popup and native calls run from several click handlers.
     */
    KiweePR kiweePR;

    /**
     * Registered with Service in onCreate and onResume; its callback body is empty, so the reader
     * switch is refreshed from the service state only in onResume.
     */
    private final Service.OnStatusChangeListener statusListener = new Service.OnStatusChangeListener() {
        @Override
        public void onStatusChanged() {

        }
    };

    /**
     * Label for the stored readTimeType value, shown as "Disabled" or as a count such as "30
     * minutes"; tapping it opens the interval chooser.
     */
    TextView timeSpeakerSelector;

    /** Set while onResume shows the service state on the reader switch, which is no user action. */
    private boolean showingStatus;




    /**
     * Counts the decimal digits of n; the time pickers use it to pad hours and minutes to two
     * digits. 0 gives 1, 7 gives 1, 45 gives 2, and -42 gives 2 after Math.abs. For
     * Integer.MIN_VALUE, Math.abs stays negative, the loop never runs and the result is 0.
     */
    static int numlength(int n)
    {
        // Zero needs its own case because the division loop below would stop at once and report 0
        // digits.
        if (n == 0) {
            return 1;
        }
        n = Math.abs(n);
        int l = 0;
        // Each division by 10 drops one digit: 123 becomes 12, then 1, then 0, leaving l at 3.
        while (n > 0) {
            l++;
            n /= 10;
        }
        return l;
    }

    /*
     * Updates the reader on/off switch from the service state.
     */
    private void updateStatus() {
        // Suspended while running means the service is up but muted, so the switch shows off.
        // Otherwise the switch mirrors isRunning alone. The click listener set here replaces any
        // earlier click listener on the switch; it does not touch the checked-change listener that
        // does the toggling.
        if (Service.isSuspended() && Service.isRunning()) {
            readerOnSwitch.setChecked(false);
            readerOnSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        } else {
            readerOnSwitch.setChecked(Service.isRunning());

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created first because the premium checks and most click handlers below read it.
        kiweePR= new KiweePR(this);
        kiweePR.loadInter();

        // Registered here and again on every onResume.
        Service.registerOnStatusChangeListener(statusListener);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        editor =sharedPreferences.edit();

        // Runs before any Common.getPrefs call below.
        Common.init(this);

        // Must be filled before the stream label below indexes it with the stored stream value.
        items =  getString(R.string.stream_nmss).split(",");

        setContentView(R.layout.activity_reader);

        LinearLayout premiumBtnLayout = findViewById(R.id.premBtn);

        // Premium users do not see the buy button; the click listener is still attached to the
        // hidden view.
        if (kiweePR.isPremium()){
            premiumBtnLayout.setVisibility(View.GONE);
        }

        premiumBtnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                kiweePR.showPremiumPopup();
            }
        });


        LottieAnimationView rateAnim = findViewById(R.id.rate_anim);

        rateAnim.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                kiweePR.showRateUsPopup(true);
            }
        });

        FrameLayout nativeHolder = findViewById(R.id.native_holder);
        kiweePR.showNative(this , nativeHolder, 1);

        readerOnSwitch = findViewById(R.id.notification_reader_state_switch);

        ignoreRepeats = findViewById(R.id.switch_ignore_repeats);

        readEmpty = findViewById(R.id.switch_read_empty);

        readOnFullBatterySwitch =findViewById(R.id.read_battery_on_full);

        ignoreLinksSwitch = findViewById(R.id.switch_ignore_links);

        timeSpeakerSelector = findViewById(R.id.read_time_str);

        // readTimeType holds "disabled" or a minute count; a missing value reads as "60", so a
        // fresh install shows "60 minutes" and starts the service.
        if(sharedPreferences.getString("readTimeType", "60").equals("disabled")){
            timeSpeakerSelector.setText("Disabled");


        }

        else{
            timeSpeakerSelector.setText(sharedPreferences.getString("readTimeType", "60")+" minutes");

            // From Android O on the service is started with startForegroundService, before that
            // with startService. This start runs on every creation of the activity while the
            // interval is not "disabled".
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                startForegroundService(new Intent(this, TimeAndBatteryReaderService.class));
            } else {
                startService(new Intent(this, TimeAndBatteryReaderService.class));
            }
        }

        // The stored state is set before the listener is attached, so loading it does not write it
        // back.
        readOnFullBatterySwitch.setChecked(sharedPreferences.getBoolean("readOnFull", false));
        readOnFullBatterySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                editor.putBoolean("readOnFull", isChecked);
                editor.apply();
            }
        });





        timeSpeakerSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ReaderActivity.this, R.style.customPopup2);

                // The choices are the stored strings themselves: index 0 is "disabled" and the
                // others are minute counts.
                final String[] items = {"disabled" ,"15", "30", "60" };



                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        // The choice is stored before the service is started or stopped.
                        editor.putString("readTimeType", items[i]);
                        editor.apply();

                        // items[i] and the literal "disabled" are the same interned string, so
                        // this reference comparison is true only when index 0 is picked.
                        if(items[i]=="disabled"){
                            // The service is stopped only when running and started only when not
                            // running, so switching between minute counts while it runs leaves the
                            // running instance in place.
                            if(TimeAndBatteryReaderService.isRunning()){
                                stopService(new Intent(ReaderActivity.this, TimeAndBatteryReaderService.class));


                            }

                        }

                        else{
                            if(!TimeAndBatteryReaderService.isRunning()){
                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                                    startForegroundService(new Intent(ReaderActivity.this, TimeAndBatteryReaderService.class));
                                } else {
                                    startService(new Intent(ReaderActivity.this, TimeAndBatteryReaderService.class));
                                }

                            }
                        }

                        // apply updates the in-memory preferences at once, so this read already
                        // sees the value just put.
                        if(sharedPreferences.getString("readTimeType", "60").equals("disabled")){
                            timeSpeakerSelector.setText("Disabled");


                        }

                        else{
                            timeSpeakerSelector.setText(sharedPreferences.getString("readTimeType", "60")+" minutes");


                        }


                    }
                });
                builder.setNegativeButton("Cancel", null);
                builder.setTitle(R.string.select_time);
                AlertDialog alertDialog = builder.create();
                // The window exists after create, so its background is set between create and
                // show.
                alertDialog.getWindow().setBackgroundDrawableResource(R.drawable.full_rounded_dark);
                alertDialog.show();
            }
        });

        shakeToSilence =findViewById(R.id.switch_shake_to_silence);

        ImageView linksLockIcon =findViewById(R.id.links_lock);

        ImageView batteryLockIcon = findViewById(R.id.read_battery_lock);

        batteryLockIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                kiweePR.showPremiumPopup();
            }
        });

        // Premium shows the link and full-battery switches and hides their lock icons; otherwise
        // the switches are hidden and the lock icons, whose listeners open the premium popup, are
        // shown.
        if(kiweePR.isPremium()){
            ignoreLinksSwitch.setVisibility(View.VISIBLE);
            linksLockIcon.setVisibility(View.GONE);

            batteryLockIcon.setVisibility(View.GONE);
            readOnFullBatterySwitch.setVisibility(View.VISIBLE);

        }

        else{
            ignoreLinksSwitch.setVisibility(View.GONE);
            linksLockIcon.setVisibility(View.VISIBLE);

            batteryLockIcon.setVisibility(View.VISIBLE);
            readOnFullBatterySwitch.setVisibility(View.GONE);
        }

        pauseOnSpeaking =findViewById(R.id.switch_pause_on_speaking);

        readerOnSwitch = findViewById(R.id.notification_reader_state_switch);

        sendTest=findViewById(R.id.send_test_btn);

        ignoredListBtn =findViewById(R.id.ignored_app_list_btn);

        speechSettingsBtn =findViewById(R.id.speech_settings_btn);

        blackListWordsBtn = findViewById(R.id.black_list_words_btn);

       deviceStatesBtn= findViewById(R.id.device_states_btn);

       quietTimeBtn = findViewById(R.id.quiet_time_btn);



        // MainActivity is started on top of this screen on every onCreate, before the remaining
        // listeners are attached.
        Intent permissionIntent = new Intent(this, MainActivity.class);


        startActivity(permissionIntent);







        // Initial reader state: on only when this package holds notification-listener access and
        // the service is not suspended.
        Set<String> listeners = NotificationManagerCompat.getEnabledListenerPackages(this);
        boolean enabled = listeners.contains(getPackageName());

        if (enabled) {
            readerOnSwitch.setChecked(!Service.isSuspended());
        } else {
            readerOnSwitch.setChecked(false);
        }

        // With listener access, a user flip toggles suspension in Service; without it, the
        // listener settings screen opens and the switch stays where the user put it until onResume
        // turns it off.
        readerOnSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // onResume sets this flag around its own setChecked calls, so restoring the status
                // neither toggles suspension nor runs the interstitial call.
                if (showingStatus) return;

               kiweePR.showInter(ReaderActivity.this);

                Set<String> listeners = NotificationManagerCompat.getEnabledListenerPackages(ReaderActivity.this);

                boolean enabled = listeners.contains(getPackageName());


                if (enabled) {

                    // The switch value b is not read; the new suspension state is the opposite of
                    // the current one.
                    if (Service.isSuspended()) {
                        Service.toggleSuspend(false);
                    } else {
                        Service.toggleSuspend(true);
                    }

                    // Syncs the switch with the state after the toggle; when it already matches,
                    // setChecked does not fire this listener again.
                    readerOnSwitch.setChecked(!Service.isSuspended());
                } else {
                    // Sends the user to grant access; this switch change does nothing else.
                    startActivity(Common.getNotificationListenerSettingsIntent());
                }
            }
        });

       linksLockIcon.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View view) {
               kiweePR.showPremiumPopup();
           }
       });

        // Loaded before the listener is attached, as with the other switches.
        ignoreLinksSwitch.setChecked(sharedPreferences.getBoolean("ignoreLinks", false));
        ignoreLinksSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                editor.putBoolean("ignoreLinks", isChecked);
                editor.apply();
            }
        });

        LinearLayout audioStreamBtn =findViewById(R.id.audio_stream_btn);
        TextView streamText = findViewById(R.id.audio_stream_text);

        // The stored stream value must be an integer string that is a valid index into items; with
        // no value, "3" selects the fourth name.
        streamText.setText(items[Integer.parseInt(sharedPreferences.getString(getString(R.string.key_ttsStream), "3"))]);

        audioStreamBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AlertDialog.Builder builder = new AlertDialog.Builder(ReaderActivity.this , R.style.customPopup2);

                final String[] items =  getString(R.string.stream_nmss).split(",");



                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        // Stores the picked position as a string: the second name is saved as "1".
                        editor.putString(getString(R.string.key_ttsStream) , ""+i);
                        editor.apply();

                        // Reads the value back after apply, which already holds the new position.
                        streamText.setText(items[Integer.parseInt(sharedPreferences.getString(getString(R.string.key_ttsStream), "3"))]);


                    }
                });
                builder.setNegativeButton("Cancel", null);
                builder.setTitle("Select Audio Stream");
                AlertDialog alertDialog = builder.create();
                alertDialog.getWindow().setBackgroundDrawableResource(R.drawable.full_rounded_dark);
                alertDialog.show();
            }
        });

        ignoredListBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent appListIntent = new Intent(ReaderActivity.this, AppListActivity.class);
                startActivity(appListIntent);
                // The app list opens first; the interstitial call follows it.
                kiweePR.showInterWithChance(ReaderActivity.this);
            }
        });

        speechSettingsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSettingsPopup(view);
                }
        });

        blackListWordsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The popup gets the shared store and editor and saves its words through them.
                new BlackListWordsPopup(ReaderActivity.this, sharedPreferences,editor).show();
            }
        });

        deviceStatesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The five labels in R.array.device_states must stay in the order of the five keys
                // below, because position i picks both the initial check and the key written.
                String[] vals = getResources().getStringArray(R.array.device_states);

                // Initial checks come from Common.getPrefs; every state defaults to on except
                // speakSilentOn.
                final AlertDialog dialog = new AlertDialog.Builder(ReaderActivity.this, R.style.customPopup)
                        .setTitle(R.string.device_state_dialog_title)
                        .setMultiChoiceItems(vals, new boolean[]{
                                Common.getPrefs(ReaderActivity.this).getBoolean("speakScreenOff", true),
                                Common.getPrefs(ReaderActivity.this).getBoolean("speakScreenOn", true),
                                Common.getPrefs(ReaderActivity.this).getBoolean("speakHeadsetOff", true),
                                Common.getPrefs(ReaderActivity.this).getBoolean("speakHeadsetOn", true),
                                Common.getPrefs(ReaderActivity.this).getBoolean("speakSilentOn", false)

                        }, new DialogInterface.OnMultiChoiceClickListener() {
                            // Each tick is saved at once and no OK button is set, so closing the
                            // dialog keeps every change already made.
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i, boolean checked) {
                                switch (i) {
                                    case 0:
                                        Common.getPrefs(ReaderActivity.this).edit().putBoolean("speakScreenOff", checked).apply();
                                        break;
                                    case 1:
                                        Common.getPrefs(ReaderActivity.this).edit().putBoolean("speakScreenOn", checked).apply();
                                        break;
                                    case 2:
                                        Common.getPrefs(ReaderActivity.this).edit().putBoolean("speakHeadsetOff", checked).apply();
                                        break;
                                    case 3:
                                        Common.getPrefs(ReaderActivity.this).edit().putBoolean("speakHeadsetOn", checked).apply();
                                        break;
                                    case 4:
                                        Common.getPrefs(ReaderActivity.this).edit().putBoolean("speakSilentOn", checked).apply();
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }).create();

               // Window background is set after create and before show.
               dialog.getWindow().setBackgroundDrawableResource(R.drawable.full_rounded_dark);

                dialog.show();
            }
        });

       quietTimeBtn.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                  showPopUp(view);
              }
          });

        sendTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                kiweePR.showInterWithChance(ReaderActivity.this);

                final Context context = getApplicationContext();
                // An ignored entry for this app only triggers a warning toast; the test
                // notification is still scheduled.
                if (!AppListActivity.findOrAddApp(context.getPackageName(), context).getEnabled()) {
                    Toast.makeText(context, getString(R.string.test_ignored), Toast.LENGTH_LONG).show();
                }

                final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                // Without the notification service nothing is scheduled.
                if (notificationManager == null) {
                    return;
                }

                // The launching intent of this activity becomes the tap target of the test
                // notification.
                final Intent intent = getIntent();

               // The post runs on the Timer's own thread 2000 ms after the tap.
               Timer t = new Timer();
               t.schedule(new TimerTask() {
                   @Override
                   public void run() {
                       String channelId = context.getString(R.string.notification_channel_id);
                       // From Android O on a notification needs a channel; it is created with low
                       // importance only when missing, then reused.
                       if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O && notificationManager.getNotificationChannel(channelId) == null) {
                           NotificationChannel mChannel = new NotificationChannel(channelId, context.getString(R.string.test), NotificationManager.IMPORTANCE_LOW);

                           // Configure the notification channel.
                           mChannel.setDescription(context.getString(R.string.notification_channel_desc));

                           notificationManager.createNotificationChannel(mChannel);
                       }

                       // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and
                       // refreshes its extras on each test.
                       PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                       NotificationCompat.Builder notification = new NotificationCompat.Builder(context, channelId)
                               .setAutoCancel(true)
                               .setContentIntent(pIntent)
                               .setSmallIcon(R.mipmap.ic_launcher)
                               .setTicker(getString(R.string.v_notfiica))
                               .setSubText(getString(R.string.this_is_subtext))
                               .setContentTitle(getString(R.string.thanks_for_install))
                               .setContentText(getString(R.string.we_hope))
                               .setContentInfo(context.getString(R.string.test_content_info));

                       // The fixed id 0 makes each new test replace an earlier test notification
                       // that is still shown.
                       notificationManager.notify(0, notification.build());
                       // The single post is done: cancelling ends the Timer's thread.
                       t.cancel();

                   }
               }, 2000);

            }
        });
        // Read through Common.getPrefs with a default of on; the listener below writes the same
        // key through the shared editor.
        readEmpty.setChecked(Common.getPrefs(this).getBoolean("ignore_empty", true));

        Log.d("inf",sharedPreferences.getString(getString(R.string.key_shake_threshold), "80") + " KEYYY");

        // Any stored value other than "disabled" counts as on, including the default "80".
        if(!sharedPreferences.getString(getString(R.string.key_shake_threshold), "80").equals("disabled")){
            shakeToSilence.setChecked(true);
        }

        else{
            shakeToSilence.setChecked(false);
        }

        // Only the exact value "2" shows as on; "disabled" or any other count shows off.
        if(sharedPreferences.getString(getString(R.string.key_ignore_repeat), "2").equals("2")){
            ignoreRepeats.setChecked(true);
        }

        else{
            ignoreRepeats.setChecked(false);
        }

        pauseOnSpeaking.setChecked(Common.getPrefs(getApplicationContext()).getBoolean(getString(R.string.key_audio_focus),false));


        // These listeners are attached after the initial states above, so loading those states
        // writes nothing.
        ignoreRepeats.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
             if(isChecked){
                 // Turning the switch on writes "2", replacing any other stored repeat value.
                 editor.putString(getString(R.string.key_ignore_repeat) ,  "2");
             }

             else{
                 editor.putString(getString(R.string.key_ignore_repeat) ,  "disabled");
             }
             editor.apply();
            }
        });

        readEmpty.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

               editor.putBoolean("ignore_empty",isChecked);
                editor.apply();
            }
        });

        shakeToSilence.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if(isChecked){
                    // Turning the switch on writes "80", replacing any other stored threshold.
                    editor.putString(getString(R.string.key_shake_threshold) ,  "80");
                }

                else{
                    editor.putString(getString(R.string.key_shake_threshold) ,  "disabled");
                }
                editor.apply();
            }
        });

        pauseOnSpeaking.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

                // Stored under the audio focus key, which the switch state above was loaded from.
                editor.putBoolean(getString(R.string.key_audio_focus),isChecked);
                editor.apply();
            }
        });

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Returning false leaves the preference click unhandled.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registers this activity again on every resume.
        Common.getPrefs(this).registerOnSharedPreferenceChangeListener(this);

        Service.registerOnStatusChangeListener(statusListener);
        // Guards updateStatus and the access check so their setChecked calls are not taken as user
        // toggles.
        showingStatus = true;
        updateStatus();
        Set<String> listeners = NotificationManagerCompat.getEnabledListenerPackages(this);
        boolean enabled = listeners.contains(getPackageName());

        // Without listener access the switch is forced off, even when updateStatus found the
        // service running.
        if (!enabled) {
            readerOnSwitch.setChecked(false);
        }
        showingStatus = false;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {


        // Only the stream key is handled; Common.setVolumeStream runs for each change of it.
        if (key.equals(getString(R.string.key_ttsStream))) {
            Common.setVolumeStream(this);
        }

    }


   /**
    * Quiet-hours popup: shows the stored start and end labels, lets each be picked in a
    * SnapTimePickerDialog, and on Select saves both as minutes since midnight plus their labels.
    * Closing keeps nothing, though the activity fields hold the picks until the next popup loads
    * them again.
    */
   public void showPopUp(View v){

        AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);

        View mView = getLayoutInflater().inflate(R.layout.choose_quiet_popup, null);


        ImageView closeBtn = mView.findViewById(R.id.close_popup);
        TextView timeStart = mView.findViewById(R.id.time_start);
        TextView timeEnd = mView.findViewById(R.id.time_end);
        Button selectBtn = mView.findViewById(R.id.select_btn);

        mBuilder.create().getWindow().setLayout(MATCH_PARENT, MATCH_PARENT);
        mBuilder.create().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));


        mBuilder.setView(mView);


        // The "_V" keys hold the display text, while the plain keys hold the minute counts.
        timeStart.setText(Common.getPrefs(this).getString(getString(R.string.key_quietStart)+"_V","00:00"));
        timeEnd.setText(Common.getPrefs(this).getString(getString(R.string.key_quietEnd)+"_V","00:00"));
        // The picks start at the stored bounds, so Select keeps a bound that is not picked again.
        selectedStartHour = Common.getPrefs(this).getInt(getString(R.string.key_quietStart), 0) / 60;
        // A stored 1350 gives hour 1350 / 60 = 22 and minute 1350 % 60 = 30.
        selectedStartMinute = Common.getPrefs(this).getInt(getString(R.string.key_quietStart), 0) % 60;
        selectedEndHour = Common.getPrefs(this).getInt(getString(R.string.key_quietEnd), 0) / 60;
        selectedEndMinute = Common.getPrefs(this).getInt(getString(R.string.key_quietEnd), 0) % 60;

        // The dialog that is shown; the close and Select listeners below dismiss it.
        final AlertDialog dialog = mBuilder.create();

        dialog.getWindow().setBackgroundDrawableResource(R.color.transparentBlack);


        timeStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // This local picker shadows the popup dialog within the click handler.
                SnapTimePickerDialog dialog = new SnapTimePickerDialog.Builder()
                        .setTitle(R.string.start)
                        .setNegativeButtonColor(R.color.black)
                        .setPositiveButtonColor(R.color.black)
                        .setTitleColor(R.color.white)
                        .setThemeColor(R.color.dark)
                        .build();

                dialog.setListener(new SnapTimePickerDialog.Listener() {
                    @Override
                    public void onTimePicked(int hour, int minute) {



                        String time="00";

                        // Pads the hour to two digits: 7 gives "07" and 14 gives "14"; the default
                        // branch covers counts above two digits.
                        switch (numlength(hour)){
                            case 0:
                                break;
                            case 1:
                                 time = "0"+hour;
                                 break;
                            case 2:
                                 time = ""+hour;
                                break;

                            default:
                                 time = "00";
                                break;
                        }


                        // Appends the padded minute: 5 gives ":05" and 45 gives ":45", so 7:05
                        // shows "07:05".
                        switch (numlength(minute)){
                            case 0:
                                break;
                            case 1:
                                time = time+":0"+minute;
                                break;
                            case 2:
                                time = time + ":"+minute;
                                break;

                            default:
                                time = time + ":00";
                                break;
                        }



                        timeStart.setText(time);
                        Log.e("Time picker", "TIME SELECTED "+hour+":"+minute);

                        // Only kept in the fields; nothing is stored until Select.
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

                SnapTimePickerDialog dialog = new SnapTimePickerDialog.Builder()
                        .setTitle(R.string.end)
                        .setNegativeButtonColor(R.color.black)
                        .setPositiveButtonColor(R.color.black)
                        .setTitleColor(R.color.white)
                        .setThemeColor(R.color.dark)
                        .build();

                dialog.setListener(new SnapTimePickerDialog.Listener() {
                    @Override
                    public void onTimePicked(int hour, int minute) {
                        String time="00";

                        // Same padding as for the start time: hour 9 gives "09".
                        switch (numlength(hour)){
                            case 0:
                                break;
                            case 1:
                                time = "0"+hour;
                                break;
                            case 2:
                                time = ""+hour;
                                break;

                            default:
                                time = "00";
                                break;
                        }


                        // Minute 0 gives ":00", so 9:00 shows "09:00".
                        switch (numlength(minute)){
                            case 0:
                                break;
                            case 1:
                                time = time+":0"+minute;
                                break;
                            case 2:
                                time = time + ":"+minute;
                                break;

                            default:
                                time = time + ":00";
                                break;
                        }



                        timeEnd.setText(time);
                        Log.e("Time picker", "TIME SELECTED "+hour+":"+minute);

                        // Held in the fields until Select stores it.
                        selectedEndHour =hour;
                        selectedEndMinute =minute;

                    }
                });

                // The two pickers are shown under different fragment tags.
                dialog.show(getSupportFragmentManager(), "Select Start Time2");

            }
        });

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Dismisses without saving; the labels and fields keep any picks only until the
                // popup is built again.
                dialog.dismiss();
            }
        });

        selectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The interstitial call runs before the values are saved.
                kiweePR.showInterWithChance(ReaderActivity.this);

                // Quiet hours are stored as minutes since midnight, so 22:30 is saved as 22*60+30
                // = 1350. A time that was not picked keeps the stored value that the popup loaded.
                Common.getPrefs(ReaderActivity.this).edit().putInt(ReaderActivity.this.getString(R.string.key_quietStart) ,  (selectedStartHour*60)+selectedStartMinute).apply();
                Common.getPrefs(ReaderActivity.this).edit().putInt(ReaderActivity.this.getString(R.string.key_quietEnd) ,  (selectedEndHour*60)+selectedEndMinute).apply();

                // Labels are saved from the text views, so they match the stored minutes whether
                // or not a bound was picked again.
                Common.getPrefs(ReaderActivity.this).edit().putString(ReaderActivity.this.getString(R.string.key_quietStart) + "_V" ,  timeStart.getText().toString()).apply();
                Common.getPrefs(ReaderActivity.this).edit().putString(ReaderActivity.this.getString(R.string.key_quietEnd) + "_V" ,  timeEnd.getText().toString()).apply();

                dialog.dismiss();

            }
        });

        dialog.show();

    }

    /**
     * These fields belong to the activity, not to one popup. Each popup loads them from the stored
     * bounds when it opens, and its pickers change them.
     */
    int selectedStartHour, selectedStartMinute,selectedEndHour,selectedEndMinute;

    /**
     * Speech settings popup: shows the stored reading parts, delay, maximum length, repeats, speed
     * and language, and hands each numeric or voice choice to its own popup after closing this
     * one. The four part switches save their choice at once through the shared editor.
     */
    public void showSettingsPopup(View v){



        AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);

        View mView = getLayoutInflater().inflate(R.layout.choose_tts_popup, null);


        ImageView closeBtn = mView.findViewById(R.id.close_popup);


        TextView repeatsText = mView.findViewById(R.id.repeats);
        TextView delayText = mView.findViewById(R.id.reader_delay_picker);
        TextView maxNumberText = mView.findViewById(R.id.max_number);
        TextView speedText = mView.findViewById(R.id.voice_speed);

        TextView ttsLangText = mView.findViewById(R.id.tts_lang_text);

        LinearLayout readerLangs = mView.findViewById(R.id.reader_langs);

        LinearLayout voicesBtn = mView.findViewById(R.id.voices_btn);

        FrameLayout nativeHolder = mView.findViewById(R.id.native_holder);
        kiweePR.showNative(this , nativeHolder, 1);


        // Stored tags use an underscore, such as "en_EN"; replacing it with "-" gives "en-EN", the
        // form Locale.forLanguageTag parses, and getDisplayName names it in the default locale.
        ttsLangText.setText(Locale.forLanguageTag(sharedPreferences.getString("ttsLang", "en_EN").replace("_", "-")).getDisplayName());


        Switch readAppName = mView.findViewById(R.id.read_apptitle_switch);
        Switch readContent = mView.findViewById(R.id.read_content_switch);
        Switch readSubText = mView.findViewById(R.id.read_subtext_switch);
        Switch readContentTitle = mView.findViewById(R.id.read_cont_title_switch);

        // All four reading parts default to on.
        readAppName.setChecked(sharedPreferences.getBoolean("readAppName", true));
        readContent.setChecked(sharedPreferences.getBoolean("readContent", true));
        readSubText.setChecked(sharedPreferences.getBoolean("readSubText", true));
        readContentTitle.setChecked(sharedPreferences.getBoolean("readContentTitle", true));





        mBuilder.create().getWindow().setLayout(MATCH_PARENT, MATCH_PARENT);
        mBuilder.create().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));


        mBuilder.setView(mView);



        // Values are read when the popup is built, so they show the state as of opening.
        delayText.setText(sharedPreferences.getString(getString(R.string.key_ttsDelay), "0"));
        maxNumberText.setText(sharedPreferences.getString(getString(R.string.key_max_length), "300"));
        repeatsText.setText(sharedPreferences.getString(getString(R.string.key_tts_repeat), "0"));
        // The stored speed gets an "x" suffix: "1.0" shows "1.0x".
        speedText.setText(sharedPreferences.getString("ttsSpeed", "1.0")+"x");



        final AlertDialog dialog = mBuilder.create();

        readerLangs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Each sub-popup first closes this dialog, so only one popup is on screen; the
                // store and editor passed in let it save directly.
                dialog.dismiss();
                LangSelectorPopup langSelectorPopup = new LangSelectorPopup(ReaderActivity.this,sharedPreferences,editor, false);
                langSelectorPopup.show();
            }
        });

        readAppName.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                editor.putBoolean("readAppName", isChecked);
                editor.apply();
            }
        });

        readContent.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                editor.putBoolean("readContent", isChecked);
                editor.apply();
            }
        });

        readSubText.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                editor.putBoolean("readSubText", isChecked);
                editor.apply();
            }
        });

        readContentTitle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                editor.putBoolean("readContentTitle", isChecked);
                editor.apply();
            }
        });


        voicesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                VoiceSelectPopup voiceSelectPopup = new VoiceSelectPopup(ReaderActivity.this,sharedPreferences, editor);
                voiceSelectPopup.show();
            }
        });

        delayText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                dialog.dismiss();
                // The preference key passed in names the value the picker saves, the one delayText
                // shows.
                CustomNumberPicker customNumberPicker = new CustomNumberPicker(ReaderActivity.this, "Select delay",0,30, getString(R.string.key_ttsDelay), sharedPreferences, editor,false);
                customNumberPicker.show();


            }
        });

        repeatsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // Saves under the repeat key that repeatsText shows.
                CustomNumberPicker customNumberPicker = new CustomNumberPicker(ReaderActivity.this, "Select Repeats number",0,10, getString(R.string.key_tts_repeat), sharedPreferences, editor,false);
                customNumberPicker.show();
            }
        });

        maxNumberText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // Saves under the length key that maxNumberText shows.
                CustomNumberPicker customNumberPicker = new CustomNumberPicker(ReaderActivity.this, "Max message length to speak",0,1000, getString(R.string.key_max_length), sharedPreferences, editor, false);
                customNumberPicker.show();
            }
        });

        speedText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // Saves under "ttsSpeed", the key the speed label reads.
                CustomNumberPicker customNumberPicker = new CustomNumberPicker(ReaderActivity.this, "Select Reader speed",2000,2000, "ttsSpeed", sharedPreferences, editor, false);
                customNumberPicker.show();
            }
        });

        // Set before show, as for the other dialogs here.
        dialog.getWindow().setBackgroundDrawableResource(R.color.transparentBlack);

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                dialog.dismiss();
            }
        });


        dialog.show();

    }
}
