/*
 * Robolectric tests that drive the app's screens and check what each one starts, shows, stores or
 * posts: launch and onboarding, the rating prompt, premium-gated switches, language change, the
 * test notification, notification-listener access, feedback without a mail app, and the crash
 * handler. The helpers next(), latestDialog() and press() all read shared Robolectric state: the
 * application shadow's queue of started intents, the latest alert dialog and the main looper.
 * next() takes one intent off that queue, so it must be called after an action that starts a
 * screen, once per screen. Otherwise it fails on a null intent.
 */
package com.belrivio.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Switch;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import unnamed.CustomizedExceptionHandler;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    /**
     * Gives each test a fresh directory that is deleted afterwards; only the crash-handler test
     * writes to it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The shadow of this one application records every activity start, so intents from earlier
     * steps stay queued until they are read or cleared.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Builds the activity that the last screen started, as the system would. */
    private Activity next() throws Exception {
        // Runs main-looper tasks posted with a delay of up to one second, so a screen that starts
        // its successor after a delay has done so.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Removes the intent from the queue; if nothing was started it is null and the next line
        // throws.
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Passes the intent on so the new activity sees its extras, and setup() runs it through
        // create, start and resume.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    private AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private void press(int button) {
        latestDialog().getButton(button).performClick();
        // Runs the click's posted work before the caller asserts on its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firstLaunchRunsOnboardingToHomeThenLaunchesReachPreScreen() throws Exception {
        // The onboarding path skips a second screen: OnBoarding1 leads straight to OnBoarding3.
        Robolectric.buildActivity(SplashActivity.class).setup();
        Activity screen = next();
        assertTrue(screen instanceof OnBoarding1Activity);
        screen.findViewById(R.id.next).performClick();
        screen = next();
        assertTrue(screen instanceof OnBoarding3Activity);
        screen.findViewById(R.id.gotostep4).performClick();
        screen = next();
        assertTrue(screen instanceof OnBoarding4Activity);
        screen.findViewById(R.id.later).performClick();
        assertTrue(next() instanceof HomeActivity);
        assertTrue(new KiweePR(app).isTutorialed());

        // Preferences written in the first pass persist within the test, so a second launch with
        // the tutorial flag set goes to PreScreen instead of onboarding.
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertTrue(next() instanceof PreScreenActivity);
    }

    @Test
    public void preScreenBackAsksForARatingUntilRated() {
        // The three instances share stored state: only the positive press on the second marks the
        // app rated, which changes how the third handles back.
        PreScreenActivity declined = Robolectric.buildActivity(PreScreenActivity.class).setup().get();
        declined.onBackPressed();
        assertFalse(declined.isFinishing());
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(declined.isFinishing());

        PreScreenActivity rating = Robolectric.buildActivity(PreScreenActivity.class).setup().get();
        rating.onBackPressed();
        press(DialogInterface.BUTTON_POSITIVE);
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().endsWith("details?id=" + app.getPackageName()));

        PreScreenActivity rated = Robolectric.buildActivity(PreScreenActivity.class).setup().get();
        // Captured before back is pressed, so an unchanged latest dialog proves the rated screen
        // showed no prompt.
        AlertDialog lastDialog = latestDialog();
        rated.onBackPressed();
        assertTrue(rated.isFinishing());
        assertEquals(lastDialog, latestDialog());
    }

    @Test
    public void premiumGatedSwitchesOpenPremiumAndStayOff() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        for (int id : new int[]{R.id.switch_ignore_links, R.id.read_battery_on_full}) {
            Switch gated = home.findViewById(id);
            // A click tries to turn the switch on; it must stay off, open PremiumActivity and
            // write no preference.
            gated.performClick();
            assertFalse(gated.isChecked());
            assertEquals(PremiumActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
        assertFalse(Common.getPrefs(app).contains("ignoreLinks") || Common.getPrefs(app).contains("readOnFull"));
    }

    @Test
    public void settingsLanguageIsStoredAndTheAppRestartsAtSplash() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.lang).performClick();
        // The twelfth entry of the language list is expected to store the code fr.
        shadowOf(latestDialog()).clickOnItem(11);
        assertEquals("fr", new KiweePR(app).langCode());
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
        // The clear-task flag makes the restart replace the back stack rather than sit on top of
        // the old screens.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void homeSendTestPostsTheTestNotification() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.send_test_btn).performClick();
        // Gives two seconds for a delayed post; the notification is expected under id 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Notification test = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(0);
        assertEquals(app.getString(R.string.thanks_for_install), test.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void readerOpensThePermissionStepWhichAsksOnlyWithoutAccess() throws Exception {
        Robolectric.buildActivity(ReaderActivity.class).setup();
        Intent permissionStep = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), permissionStep.getComponent().getClassName());
        // Without listener access, MainActivity finishes at once and opens the listener settings.
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(main.isFinishing());
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        // Grants access in the format the secure setting uses, package name then a slash then the
        // service class.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", app.getPackageName() + "/" + Service.class.getName());
        assertTrue(Robolectric.buildActivity(MainActivity.class).setup().get().isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void readerSwitchActsOnlyWhenTheUserTurnsIt() {
        // Access granted, but the listener not yet connected: showing that on resume suspends nothing.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", app.getPackageName() + "/" + Service.class.getName());
        Robolectric.buildActivity(ReaderActivity.class).setup();
        assertFalse(Service.isSuspended());
        // Revoking access makes the next ReaderActivity start the permission step, as in the test
        // above.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", "");
        ActivityController<ReaderActivity> reader = Robolectric.buildActivity(ReaderActivity.class).setup();
        // Drops intents queued during setup, so the next read sees only what the switch click
        // starts.
        shadowOf(app).clearNextStartedActivities();
        Switch readerSwitch = reader.get().findViewById(R.id.notification_reader_state_switch);
        readerSwitch.performClick();
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        // Back from the settings without granting access: the switch shows off and opens nothing.
        reader.pause().resume();
        assertFalse(readerSwitch.isChecked());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void feedbackWithoutAnEmailAppSaysSo() {
        // Makes a start throw when no activity resolves the intent, which is how the missing mail
        // app is simulated.
        shadowOf(app).checkActivities(true);
        Robolectric.buildActivity(SettingsActivity.class).setup().get().findViewById(R.id.feedback).performClick();
        assertEquals(app.getString(R.string.no_email_app), ShadowToast.getTextOfLatestToast());
        // Without the reset, the second assertion could pass on the toast left by
        // SettingsActivity.
        ShadowToast.reset();
        Robolectric.buildActivity(HomeActivity.class).setup().get().findViewById(R.id.contact_us).performClick();
        assertEquals(app.getString(R.string.no_email_app), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void crashHandlerWritesTheTraceAndPassesItOn() throws Exception {
        List<Throwable> passedOn = new ArrayList<>();
        // The previous default handler is restored in finally so later tests keep it.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Installed before either handler is built, so throwables passed on land in this list.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> passedOn.add(throwable));
        try {
            new CustomizedExceptionHandler(folder.getRoot().getPath()).uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
            File[] written = folder.getRoot().listFiles();
            // Exactly one file is expected for one uncaught exception.
            assertEquals(1, written.length);
            assertTrue(new String(Files.readAllBytes(written[0].toPath())).contains("IllegalStateException: boom"));
            // The directory does not exist, so writing fails; the count of two shows the throwable
            // is still passed on.
            new CustomizedExceptionHandler(new File(folder.getRoot(), "missing").getPath()).uncaughtException(Thread.currentThread(), new RuntimeException());
            assertEquals(2, passedOn.size());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
