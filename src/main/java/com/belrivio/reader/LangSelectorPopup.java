/*
 * Builds the language list only after the text-to-speech engine has initialised, since the
 * engine's callback is where the available locales are read. Entries are sorted by display name,
 * and a clicked position maps straight back into the sorted locale list. After saving, the popup
 * closes and has its opener refresh: OnBoarding3Activity when fromOnBoarding is set, otherwise
 * ReaderActivity or, for any other context, HomeActivity. The engine is shut down in onStop.
 */
package com.belrivio.reader;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Lets the user pick the reader's language among those of the text-to-speech engine, or of the
 * device when the engine names none. The pick is stored in "ttsLang" with an underscore, e.g.
 * "en_US".
 */
public class LangSelectorPopup extends Dialog {

    Context mContext;
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;
    boolean fromOnBoarding;
    TextToSpeech tts;

    public LangSelectorPopup(Context context, SharedPreferences sharedPreferences, SharedPreferences.Editor editor, boolean fromOnBoarding) {
        super(context);
        this.mContext = context;
        this.sharedPreferences = sharedPreferences;
        this.editor = editor;
        this.fromOnBoarding = fromOnBoarding;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setLayout takes pixels, so the width is 300 px rather than 300 dp.
        getWindow().setLayout(300, ViewGroup.LayoutParams.MATCH_PARENT);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.lang_selector_popup);
        ListView list = findViewById(R.id.langs_list);
        tts = new TextToSpeech(mContext, status -> {
            // On failure no engine list is read, and the loop below falls back to the device's
            // locales.
            Collection<Locale> engine = status == TextToSpeech.SUCCESS ? tts.getAvailableLanguages() : null;
            List<Locale> locales = new ArrayList<>();
            for (Locale locale : engine == null || engine.isEmpty() ? Arrays.asList(Locale.getAvailableLocales()) : engine) {
                // Locales with no language, such as the root locale, are left out.
                if (!locale.getLanguage().isEmpty()) locales.add(locale);
            }
            locales.sort(Comparator.comparing(Locale::getDisplayName));
            List<String> names = new ArrayList<>();
            for (Locale locale : locales) names.add(locale.getDisplayName());
            list.setAdapter(new ArrayAdapter<>(mContext, R.layout.lang_item, R.id.lang_text, names));
            list.setOnItemClickListener((adapterView, view, i, l) -> {
                // toLanguageTag gives e.g. "en-US", which is saved as "en_US"; Service.speak turns
                // the underscore back into a hyphen before parsing.
                editor.putString("ttsLang", locales.get(i).toLanguageTag().replace("-", "_"));
                editor.apply();
                dismiss();
                // Back to the screen that opened this popup, which shows the new language.
                if (fromOnBoarding) ((OnBoarding3Activity) mContext).upd();
                else if (mContext instanceof ReaderActivity) ((ReaderActivity) mContext).showSettingsPopup(view);
                else ((HomeActivity) mContext).showSettingsPopup(view);
            });
        });
    }

    @Override
    protected void onStop() {
        tts.shutdown();
    }
}
