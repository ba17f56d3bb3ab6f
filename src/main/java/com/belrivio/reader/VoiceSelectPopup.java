/*
 * Shows a dialog listing eight fixed voice labels and saves the tapped position as the "ttsVoice"
 * preference. onCreate sizes the window, finds the list and starts a TextToSpeech engine, whose
 * onInit fills the list. A tap stores the index, dismisses the dialog and calls back into the host
 * activity so it can refresh. onStop shuts the engine down.
 */
package com.belrivio.reader;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Set;

public class VoiceSelectPopup extends Dialog implements TextToSpeech.OnInitListener {

    ArrayAdapter<String> arrayAdapter;
    ListView listVoices;
    TextToSpeech tts;
    Context mContext;
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;

    /**
     * The context must be an OnBoarding3Activity, a ReaderActivity or a HomeActivity, because the
     * click handler casts it to one of these.
     */
    public VoiceSelectPopup(Context context, SharedPreferences sp, SharedPreferences.Editor ed) {
        super(context);
        mContext = context;
        sharedPreferences = sp;
        editor = ed;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Width 300 is in pixels, since setLayout takes raw pixel sizes.
        getWindow().setLayout(300, ViewGroup.LayoutParams.MATCH_PARENT);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.voice_selector_popup);
        listVoices = findViewById(R.id.voices_list);
        // The list stays empty until the engine calls onInit.
        tts = new TextToSpeech(mContext, this);
    }

    @Override
    public void onInit(int i) {
        ArrayList<String> labels = new ArrayList<>();
        labels.add("Female 1");
        labels.add("Female 2");
        labels.add("Female 3");
        labels.add("Female 4");
        labels.add("Male 1");
        labels.add("Male 2");
        labels.add("Male 3");
        labels.add("Male 4");
        // The engine voices are only logged; the list shown is the fixed labels above. An engine
        // that failed to start lists none.
        ArrayList<Voice> voices = new ArrayList<>();
        Set<Voice> engineVoices = tts.getVoices();
        if (engineVoices != null) voices.addAll(engineVoices);
        for (Voice v : voices)
            Log.d("Info", v.getName() +  " /" + v.getLocale());
        arrayAdapter = new ArrayAdapter<>(mContext, R.layout.lang_item, R.id.lang_text, labels);
        listVoices.setAdapter(arrayAdapter);
        listVoices.setTextFilterEnabled(true);
        listVoices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Stores the position 0 to 7 in label order; for example, "Male 1" saves 4.
                editor.putInt("ttsVoice", i);
                editor.apply();
                dismiss();
                // The dialog is dismissed before the host refreshes, so the host reopens its
                // settings or updates without this dialog on top.
                if (mContext instanceof OnBoarding3Activity) ((OnBoarding3Activity) mContext).upd();
                else if (mContext instanceof ReaderActivity) ((ReaderActivity) mContext).showSettingsPopup(view);
                else ((HomeActivity) mContext).showSettingsPopup(view);
            }
        });
    }

    @Override
    protected void onStop() {
        // The engine is released on every stop, so a dialog shown again after stopping has no live
        // engine unless onCreate runs again.
        tts.shutdown();
    }
}
