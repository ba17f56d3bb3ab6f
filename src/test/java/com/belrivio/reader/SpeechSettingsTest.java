/*
 * Robolectric tests for the speech settings: language, delay, speed and voice. Each setting is
 * reached from the settings popup on the home and reader screens, and from the third onboarding
 * screen directly. The tests tap views and drive the picker and list dialogs that open. They then
 * check the stored preference, the label that shows the choice, and whether the settings popup was
 * rebuilt afterwards. Shared helpers keep the main looper idled after each click so that dialogs
 * open and close before the next step.
 */
package com.belrivio.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SpeechSettingsTest {

    /**
     * The default shared preferences, which these tests expect the screens to write to.
     */
    private final SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Test
    public void languageFromHomePopupReturnsToPopup() {
        languageFromSettingsPopup(HomeActivity.class);
    }

    @Test
    public void languageFromReaderPopupReturnsToPopup() {
        languageFromSettingsPopup(ReaderActivity.class);
    }

    @Test
    public void languageFromOnboardingUpdatesScreen() {
        Activity activity = Robolectric.buildActivity(OnBoarding3Activity.class).setup().get();
        tap(activity.getWindow().getDecorView(), R.id.reader_langs);
        // On onboarding there is no popup to return to, so the label on the screen itself must
        // show the new language.
        pickLanguage(Locale.FRANCE);
        assertEquals(Locale.FRANCE.getDisplayName(), text(activity.getWindow().getDecorView(), R.id.tts_lang_text));
    }

    @Test
    public void delaySpeedAndVoiceFromHomePopup() {
        pickDelaySpeedAndVoice(Robolectric.buildActivity(HomeActivity.class).setup().get(), true);
    }

    @Test
    public void delaySpeedAndVoiceFromReaderPopup() {
        pickDelaySpeedAndVoice(Robolectric.buildActivity(ReaderActivity.class).setup().get(), true);
    }

    @Test
    public void delaySpeedAndVoiceFromOnboarding() {
        pickDelaySpeedAndVoice(Robolectric.buildActivity(OnBoarding3Activity.class).setup().get(), false);
    }

    @Test
    public void untouchedPickerSavesTheValueItShows() {
        Activity activity = Robolectric.buildActivity(OnBoarding3Activity.class).setup().get();
        tap(activity.getWindow().getDecorView(), R.id.voice_speed);
        NumberPicker speed = ShadowDialog.getLatestDialog().findViewById(R.id.numberPicker);
        // The stored speed is the displayed string at the picker's current index, not the index
        // itself.
        String shownSpeed = speed.getDisplayedValues()[speed.getValue()];
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.select_btn);
        assertEquals(shownSpeed, prefs.getString("ttsSpeed", null));

        tap(activity.getWindow().getDecorView(), R.id.reader_delay_picker);
        NumberPicker delay = ShadowDialog.getLatestDialog().findViewById(R.id.numberPicker);
        // Delay is stored as the picker's numeric value in string form.
        String shownDelay = String.valueOf(delay.getValue());
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.select_btn);
        assertEquals(shownDelay, prefs.getString(activity.getString(R.string.key_ttsDelay), null));
    }

    @Test
    public void languageListIsSortedDeviceLocalesWithoutRoot() {
        Activity activity = Robolectric.buildActivity(OnBoarding3Activity.class).setup().get();
        tap(activity.getWindow().getDecorView(), R.id.reader_langs);
        ListView list = initAndFindList(R.id.langs_list);
        // More than one entry, each with a non-empty name, in non-decreasing `String.compareTo`
        // order.
        assertTrue(list.getCount() > 1);
        for (int i = 0; i < list.getCount(); i++) {
            String name = (String) list.getAdapter().getItem(i);
            assertFalse(name.isEmpty());
            if (i > 0) assertTrue(((String) list.getAdapter().getItem(i - 1)).compareTo(name) <= 0);
        }
    }

    @Test
    public void readEmptySwitchIsStoredAndShownAfterRecreation() {
        Switch readEmpty = Robolectric.buildActivity(ReaderActivity.class).setup().get().findViewById(R.id.switch_read_empty);
        // The switch starts checked before any preference is written.
        assertTrue(readEmpty.isChecked());
        readEmpty.performClick();
        idle();
        // After the click the stored flag matches the switch's new state.
        assertEquals(readEmpty.isChecked(), prefs.getBoolean("ignore_empty", true));
        Switch again = Robolectric.buildActivity(ReaderActivity.class).setup().get().findViewById(R.id.switch_read_empty);
        assertFalse(again.isChecked());
    }

    /**
     * Opening the language list from the settings popup and picking a language must close the list
     * and show a new popup instance. That new popup must display the chosen language.
     */
    private void languageFromSettingsPopup(Class<? extends Activity> screen) {
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        tap(activity.getWindow().getDecorView(), R.id.speech_settings_btn);
        AlertDialog opened = ShadowAlertDialog.getLatestAlertDialog();
        tap(opened.getWindow().getDecorView(), R.id.reader_langs);
        pickLanguage(Locale.FRANCE);
        assertReopened(opened);
        assertEquals(Locale.FRANCE.getDisplayName(), text(popup(), R.id.tts_lang_text));
    }

    /**
     * Finds the row whose text equals the locale's display name, clicks it, and checks that the
     * list closed and that the locale's `toString`, e.g. "fr_FR", was stored. A missing name
     * leaves `row` at -1, which `clickRow` rejects.
     */
    private void pickLanguage(Locale locale) {
        Dialog langs = ShadowDialog.getLatestDialog();
        ListView list = initAndFindList(R.id.langs_list);
        int row = -1;
        for (int i = 0; i < list.getCount() && row < 0; i++) {
            if (locale.getDisplayName().equals(list.getAdapter().getItem(i))) row = i;
        }
        clickRow(list, row);
        assertFalse(langs.isShowing());
        assertEquals(locale.toString(), prefs.getString("ttsLang", null));
    }

    /**
     * Runs the same delay, speed and voice checks either inside the settings popup or on the
     * screen itself. Labels are re-read through `screen` each time because the popup may have been
     * rebuilt after a pick.
     */
    private void pickDelaySpeedAndVoice(Activity activity, boolean viaPopup) {
        if (viaPopup) tap(activity.getWindow().getDecorView(), R.id.speech_settings_btn);
        AlertDialog opened = ShadowAlertDialog.getLatestAlertDialog();
        tap(screen(activity, viaPopup), R.id.reader_delay_picker);
        choose(7);
        assertEquals("7", prefs.getString(activity.getString(R.string.key_ttsDelay), null));
        assertEquals("7", text(screen(activity, viaPopup), R.id.reader_delay_picker));

        tap(screen(activity, viaPopup), R.id.voice_speed);
        choose(2);
        // Picker value 2 is expected to map to speed "0.5", shown with an "x" suffix.
        assertEquals("0.5", prefs.getString("ttsSpeed", null));
        assertEquals("0.5x", text(screen(activity, viaPopup), R.id.voice_speed));

        tap(screen(activity, viaPopup), R.id.voices_btn);
        Dialog voices = ShadowDialog.getLatestDialog();
        clickRow(initAndFindList(R.id.voices_list), 5);
        assertFalse(voices.isShowing());
        assertEquals(5, prefs.getInt("ttsVoice", -1));
        if (viaPopup) assertReopened(opened);
    }

    /**
     * `NumberPicker.setValue` does not notify the value-change listener, so the listener is called
     * by hand with old and new values before confirming.
     */
    private void choose(int value) {
        Dialog picker = ShadowDialog.getLatestDialog();
        NumberPicker numberPicker = picker.findViewById(R.id.numberPicker);
        int old = numberPicker.getValue();
        numberPicker.setValue(value);
        shadowOf(numberPicker).getOnValueChangeListener().onValueChange(numberPicker, old, value);
        tap(picker.getWindow().getDecorView(), R.id.select_btn);
        assertFalse(picker.isShowing());
    }

    private static ListView initAndFindList(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fires SUCCESS on the newest engine instance so that whatever waits on its initialisation
        // runs before the list is read.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return dialog.findViewById(id);
    }

    private static void clickRow(ListView list, int row) {
        assertTrue(row >= 0 && row < list.getCount());
        // A row view from the adapter is passed as the clicked view, with the row index as both
        // position and id.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        idle();
    }

    private static void assertReopened(AlertDialog before) {
        // The latest alert dialog must be a different instance from the one opened before, and it
        // must be showing.
        assertNotSame(before, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    private static View screen(Activity activity, boolean viaPopup) {
        return viaPopup ? popup() : activity.getWindow().getDecorView();
    }

    private static View popup() {
        return ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
    }

    private static void tap(View root, int id) {
        // `performClick` returns true only when a click listener is attached, so this also checks
        // that the view is wired.
        assertTrue(root.findViewById(id).performClick());
        idle();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
