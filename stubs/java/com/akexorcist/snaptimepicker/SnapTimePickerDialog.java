/*
 * Wraps android.widget.TimePicker, set to 24-hour mode, in an AlertDialog served by a
 * DialogFragment. The Builder fills the title and colour resource ids on a single instance and
 * returns it from build(). OK gives the listener the picker's hour and minute; Cancel does
 * nothing.
 */
package com.akexorcist.snaptimepicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

/**
 * Stand-in for the snap-time-picker library, which no registry here serves: a DialogFragment
 * around android.widget.TimePicker with the builder and listener that the app calls.
 */
public class SnapTimePickerDialog extends DialogFragment {

    public interface Listener {
        void onTimePicked(int hour, int minute);
    }

    private int title, negativeButtonColor, positiveButtonColor, titleColor, themeColor;
    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        TimePicker picker = new TimePicker(requireContext());
        picker.setIs24HourView(true);
        TextView titleView = new TextView(requireContext());
        titleView.setText(title);
        titleView.setPadding(32, 32, 32, 32);
        titleView.setTextColor(ContextCompat.getColor(requireContext(), titleColor));
        titleView.setBackgroundColor(ContextCompat.getColor(requireContext(), themeColor));
        AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setCustomTitle(titleView)
                .setView(picker)
                .setPositiveButton(android.R.string.ok, (d, which) -> {
                    if (listener != null) listener.onTimePicked(picker.getHour(), picker.getMinute());
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        dialog.setOnShowListener(d -> {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(requireContext(), positiveButtonColor));
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(requireContext(), negativeButtonColor));
        });
        return dialog;
    }

    public static class Builder {
        private final SnapTimePickerDialog dialog = new SnapTimePickerDialog();

        public Builder setTitle(int title) {
            dialog.title = title;
            return this;
        }

        public Builder setNegativeButtonColor(int color) {
            dialog.negativeButtonColor = color;
            return this;
        }

        public Builder setPositiveButtonColor(int color) {
            dialog.positiveButtonColor = color;
            return this;
        }

        public Builder setTitleColor(int color) {
            dialog.titleColor = color;
            return this;
        }

        public Builder setThemeColor(int color) {
            dialog.themeColor = color;
            return this;
        }

        public SnapTimePickerDialog build() {
            return dialog;
        }
    }
}
