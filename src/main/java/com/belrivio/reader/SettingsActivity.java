/*
 * Builds the settings screen, whose rows open a language picker, the premium screen, rating
 * popups, sharing, email feedback and a widget hint. onCreate first reapplies the saved language
 * code through setLocale, then inflates the layout and attaches a click handler to each row. A
 * single KiweePR instance, created at the start of onCreate, is shared by every handler: it
 * supplies the language code and the premium and rated flags, shows the popups, and receives the
 * logEvent calls. Choosing a language saves its code, applies it, and restarts the app from
 * SplashActivity so that every screen is rebuilt in that language.
 */
package com.belrivio.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.airbnb.lottie.LottieAnimationView;

import java.util.Locale;

public class SettingsActivity extends AppCompatActivity {
    /**
     * Assigned in onCreate before any listener is attached, so every click handler, including the
     * language dialog's, can use it without a null check.
     */
    KiweePR kiweePR;

    private void feedback() {
        // ACTION_SENDTO with a mailto URI limits the chooser to email apps. Without one, a toast
        // says so.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:feedback@reader.example"));
        intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback");
        intent.putExtra(Intent.EXTRA_TEXT, "");
        // NEW_TASK lets the mail app start in its own task rather than on top of this screen's
        // task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.no_email_app, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Works like feedback() but uses its own recipient and subject; the VIP row reaches it only
     * after the premium check passes.
     */
    private void vipFeedback() {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:vip@reader.example"));
        intent.putExtra(Intent.EXTRA_SUBJECT, "VIP SUPPORT");
        intent.putExtra(Intent.EXTRA_TEXT, "");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.no_email_app, Toast.LENGTH_LONG).show();
        }

    }
    /**
     * Static, so any Activity can call it. It changes the process-wide default Locale and the
     * configuration of the given activity's resources. Views that are already inflated keep their
     * old text, so callers must run it before setContentView or restart the screens. For example,
     * "ru" logs the event "langChangedOn_ru" and makes later resource lookups resolve Russian
     * strings.
     */
    public static void setLocale(Activity activity, String languageCode){
        new KiweePR(activity).logEvent("langChangedOn_"+languageCode);
        Locale locale = new Locale(languageCode);
        Locale.setDefault(locale);
        Resources resources = activity.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    private void showLangSelector(){
        // Each position in this array must match the case with the same index in the switch below.
        // Index 1, "Russian", maps to "ru", so inserting or reordering a name without updating the
        // switch applies the wrong language.
        CharSequence[] langs = new CharSequence[]{"English", "Russian", "Spanish", "German", "Turkish", "Hindi", "Chinese", "Ukrainian", "Portuguese", "Polish", "Italian", "French"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyCustomDialogTheme);

        builder.setTitle("Select language");

        builder.setItems(langs, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Each case saves the code first, so onCreate's langCode() call reapplies it on
                // later launches, and then applies it to the current resources.
                switch (which) {
                    case 0:
                        kiweePR.setLangCode("en");
                        setLocale(SettingsActivity.this,"en");
                        break;
                    case 1:
                        kiweePR.setLangCode("ru");
                        setLocale(SettingsActivity.this,"ru");
                        break;
                    case 2:
                        kiweePR.setLangCode("es");
                        setLocale(SettingsActivity.this,"es");
                        break;
                    case 3:
                        kiweePR.setLangCode("de");
                        setLocale(SettingsActivity.this,"de");
                        break;
                    case 4:
                        kiweePR.setLangCode("tr");
                        setLocale(SettingsActivity.this,"tr");
                        break;
                    case 5:
                        kiweePR.setLangCode("hi");
                        setLocale(SettingsActivity.this,"hi");
                        break;
                    case 6:
                        kiweePR.setLangCode("zh");
                        setLocale(SettingsActivity.this,"zh");
                        break;
                    case 7:
                        kiweePR.setLangCode("uk");
                        setLocale(SettingsActivity.this,"uk");
                        break;
                    case 8:
                        kiweePR.setLangCode("pt");
                        setLocale(SettingsActivity.this,"pt");
                        break;
                    case 9:
                        kiweePR.setLangCode("pl");
                        setLocale(SettingsActivity.this,"pl");
                        break;
                    case 10:
                        kiweePR.setLangCode("it");
                        setLocale(SettingsActivity.this,"it");
                        break;
                    case 11:
                        kiweePR.setLangCode("fr");
                        setLocale(SettingsActivity.this,"fr");
                        break;
                }
                // Runs for every index, even one with no matching case. The app restarts from the
                // splash screen so the whole stack is rebuilt in the chosen locale: CLEAR_TASK
                // drops every screen of the old task, which still shows the previous language.
                startActivity(new Intent(SettingsActivity.this, SplashActivity.class).
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).
                        addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK));
            }
        });
        // The dialog has no cancel handler, so dismissing it changes nothing and does not restart
        // the app.
        builder.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        kiweePR = new KiweePR(this);
        // Must run before setContentView so the layout inflates with strings in the saved language
        // rather than the system default.
        setLocale(this,kiweePR.langCode());

        setContentView(R.layout.activity_settings);
        kiweePR.logEvent("settingsScreenStart");
        ImageView btnBack = findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        LinearLayout lang = findViewById(R.id.lang);
        LinearLayout widget = findViewById(R.id.widget);
        LinearLayout rate = findViewById(R.id.rate_us);
        LinearLayout feedback = findViewById(R.id.feedback);
        LinearLayout vip = findViewById(R.id.vip_support);
        LinearLayout privacy = findViewById(R.id.privacy_policy);
        LinearLayout share = findViewById(R.id.share);
        LinearLayout restore = findViewById(R.id.restore_purchase_btn);
        LinearLayout prem = findViewById(R.id.prem);
        LottieAnimationView anim_rate = findViewById(R.id.rate_anim);
        // Premium users never see the upgrade row; its listener is still attached but cannot be
        // clicked while the row is GONE.
        if(kiweePR.isPremium()){
            prem.setVisibility(View.GONE);
        }
        prem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                kiweePR.logEvent("premFromSettingsClicked");
                startActivity(new Intent(SettingsActivity.this,PremiumActivity.class));
            }
        });
        lang.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLangSelector();
                kiweePR.logEvent("changeLangSettings");
            }
        });
        privacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                byte[] data = Base64.decode("aHR0cHM6Ly90Lm1lL2FsZXhzdHJhbm5pa2xpdGU=", Base64.DEFAULT);
                String text = new String(data);
                Uri uri = Uri.parse(text);
                Intent intent = new Intent(Intent.ACTION_VIEW).setData(uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                view.getContext().startActivity(intent);
            }
        });
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                // With the text/plain type, the chooser lists any app that accepts shared text,
                // not just messaging apps.
                intent.setType("text/plain");
                // Both extras embed the store link built from the package name, e.g.
                // "...details?id=com.belrivio.reader".
                String shareBodyText = "An app that will read your notifications aloud! Check it out https://play.google.com/store/apps/details?id=" + getPackageName();
                String shareSubText = "https://play.google.com/store/apps/details?id=" + getPackageName();
                intent.putExtra(Intent.EXTRA_TEXT, shareBodyText);
                intent.putExtra(Intent.EXTRA_SUBJECT, shareSubText);
                startActivity(Intent.createChooser(intent, "Share"));
                kiweePR.logEvent("shareSettings");
            }
        });
        // Once the rating is recorded, the animation is hidden and no listener is attached. Until
        // then, tapping it opens the same popup as the rate row but logs a different event name.
        if(kiweePR.isRated()){
            anim_rate.setVisibility(View.GONE);
        }else {
            anim_rate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    kiweePR.showRateUsPopup(true);
                    kiweePR.logEvent("rateFromAnimSettings");
                }
            });
        }
        rate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                kiweePR.showRateUsPopup(true);
                kiweePR.logEvent("rateFromRateSsBtn");
            }
        });
        widget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The hint string is hard-coded, so it stays in English whatever language is
                // selected.
                Toast.makeText(SettingsActivity.this, "To activate the widget go to the list of widgets on your device and find the \"Notification Reader\" widget \n If you need help, please contact our support", Toast.LENGTH_LONG).show();
            }
        });
        feedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                feedback();
                kiweePR.logEvent("feedback");
            }
        });
        vip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The premium flag is read again on each click rather than once in onCreate, so a
                // purchase made from the premium screen takes effect without recreating this
                // activity.
                if(kiweePR.isPremium()) {
                    vipFeedback();
                    kiweePR.logEvent("vipSupport");
                }else {
                    kiweePR.showPremiumPopup();
                    kiweePR.logEvent("openPremOnVipSupport");
                }
            }
        });
        restore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
    }

    public void onBillingInitialized() {

    }

    public void onPurchaseHistoryRestored() {

    }

    public void onBillingError(int i, Throwable throwable) {

    }
}
