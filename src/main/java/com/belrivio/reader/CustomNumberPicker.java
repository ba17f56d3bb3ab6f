/*
 * Shows a dialog with a NumberPicker over either a plain integer range or, when both bounds are
 * 2000, a fixed list of ten speed labels, and writes the choice into the given SharedPreferences
 * editor when select is pressed. The value-change listener keeps selectedInt current. On select,
 * the value is stored either as the label at that index or as the decimal integer, the edit is
 * applied, and the dialog is dismissed before the calling activity is told to refresh. Unless
 * fromOnBoarding is true, kiweePR.loadInter() is called on creation and showInterWithChance on
 * select.
 */
package com.belrivio.reader;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

/**
 * Dialog that saves the picked value as a string under prefString. The context must be an
 * Activity: HomeActivity or ReaderActivity, or OnBoarding3Activity when fromOnBoarding is true, or
 * the casts on select fail.
 */
public class CustomNumberPicker extends Dialog {

    Context mContext;
    /**
     * Holds the picker value itself in range mode, or an index from 0 to 9 into speeds in
     * speed-list mode.
     */
    int selectedInt;
    String title, prefString;
    int minVal = 0;
    int maxVal = 10;
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;
    KiweePR kiweePR;
    Boolean fromOnBoarding = false;

    public CustomNumberPicker(Context context, String title, int minVal, int maxVal, String prefString, SharedPreferences sharedPreferences, SharedPreferences.Editor editor, Boolean fromOnBoarding) {
        super(context);
        mContext = context;
        this.title = title;
        this.maxVal = maxVal;
        this.minVal = minVal;
        this.prefString = prefString;
        this.sharedPreferences = sharedPreferences;
        this.editor = editor;
        this.kiweePR = new KiweePR(mContext);
        this.fromOnBoarding = fromOnBoarding;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Width is 300 pixels.
        getWindow().setLayout(300, ViewGroup.LayoutParams.MATCH_PARENT);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.custom_picker);
        TextView titlee = findViewById(R.id.titlee);
        titlee.setText(title);
        if (!fromOnBoarding) kiweePR.loadInter();
        final NumberPicker numberPicker = findViewById(R.id.numberPicker);
        final String[] speeds = {"0.1", "0.25", "0.5", "0.8", "1.0", "1.25", "1.5", "2.0", "3.0", "5.0"};
        // 2000/2000 selects the speech speed list instead of a plain number range
        if (minVal == 2000 && maxVal == 2000) {
            // Index 4 is "1.0", matching setValue(4), so pressing select without moving the wheel
            // stores "1.0".
            selectedInt = 4;
            numberPicker.setMinValue(0);
            numberPicker.setMaxValue(9);
            numberPicker.setWrapSelectorWheel(true);
            numberPicker.setDisplayedValues(speeds);
            numberPicker.setValue(4);
        } else {
            numberPicker.setMinValue(minVal);
            numberPicker.setMaxValue(maxVal);
            // Read after the bounds are set, and NumberPicker clamps its value into the new range,
            // so an untouched picker with minVal 3 stores "3".
            selectedInt = numberPicker.getValue();
        }
        numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                selectedInt = newVal;
            }
        });
        numberPicker.setWrapSelectorWheel(true);
        findViewById(R.id.select_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (!fromOnBoarding) kiweePR.showInterWithChance((Activity) mContext);

                if (maxVal == 2000 && minVal == 2000) {
                    // In this mode the listener only ever sets an index from 0 to 9, so the lookup
                    // stays in bounds; for example, index 7 stores "2.0".
                    editor.putString(prefString, speeds[selectedInt]);
                } else {
                    // Stored as text, so value 5 becomes "5" and readers of prefString must parse
                    // it.
                    editor.putString(prefString, "" + selectedInt);
                }
                editor.apply();
                // Dismissed before the callback, so the settings popup or the onboarding update
                // runs with this dialog already closed.
                dismiss();
                // ReaderActivity is checked first whatever fromOnBoarding says; only otherwise
                // does fromOnBoarding choose between HomeActivity and OnBoarding3Activity.
                if (mContext instanceof ReaderActivity) {
                    ((ReaderActivity) mContext).showSettingsPopup(view);
                } else if (!fromOnBoarding) {
                    ((HomeActivity) mContext).showSettingsPopup(view);
                } else {
                    ((OnBoarding3Activity) mContext).upd();
                }
            }
        });
    }
}
