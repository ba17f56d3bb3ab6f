/*
 * Robolectric tests of the app list, the app rows in the database, the send-test button and the
 * history screen. Packages are installed through the shadow package manager with a label, so
 * findOrAddApp and AppListActivity treat them as installed apps. Service.history and the suspend
 * flag are static, so setUp and tearDown reset both, and a connected service is disconnected to
 * clear the static listener before the next test.
 */
package com.belrivio.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.text.DateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class AppsAndHistoryTest {

    private Application app;
    private Service service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Service.history.clear();
        Service.toggleSuspend(false);
    }

    @After
    public void tearDown() {
        // Disconnecting clears the static listener and shuts down the engine.
        if (service != null) service.onListenerDisconnected();
        Service.history.clear();
        Service.toggleSuspend(false);
    }

    @Test
    public void untickedAppIsStoredDisabledAndStaysUntickedAfterReopening() {
        install("com.example.zeta", "Zeta");
        install("com.example.alpha", "alpha");
        ListView list = openAppList();
        int alpha = row(list, "alpha");
        int zeta = row(list, "Zeta");
        // Sorting ignores case, so lower-case "alpha" still comes before "Zeta".
        assertTrue(alpha < zeta);

        // A newly inflated row for Zeta; its check box listener writes straight to the database.
        CheckBox box = list.getAdapter().getView(zeta, null, list).findViewById(R.id.app_enabled);
        assertTrue(box.isChecked());
        // The click toggles the box, which fires the listener with checked false.
        box.performClick();

        assertFalse(Database.getApps("com.example.zeta").get(0).getEnabled());
        assertTrue(Database.getApps("com.example.alpha").get(0).getEnabled());
        // A new activity reads the stored flags back rather than any state held in memory.
        ListView reopened = openAppList();
        assertFalse(checkBox(reopened, "Zeta").isChecked());
        assertTrue(checkBox(reopened, "alpha").isChecked());
    }

    @Test
    public void newAppsAreSavedEnabledAndUninstalledOnesLeaveTheStore() {
        install("com.example.fresh", "Fresh");
        // "Fresh" is installed, so its label comes from the package manager.
        App fresh = AppListActivity.findOrAddApp("com.example.fresh", app);
        assertTrue(fresh.getEnabled());
        assertEquals("Fresh", fresh.getLabel());
        assertEquals("Fresh", Database.getApps("com.example.fresh").get(0).getLabel());

        // A notification from a package that is not installed saves it under its package name.
        assertEquals("com.example.gone", AppListActivity.findOrAddApp("com.example.gone", app).getLabel());
        // Opening the list deletes rows of packages that are not installed, such as
        // com.example.gone.
        ListView list = openAppList();

        assertTrue(Database.getApps("com.example.gone").isEmpty());
        assertEquals(-1, indexOf(list, "com.example.gone"));
        // The list found the row saved earlier and added no duplicate.
        assertEquals(1, Database.getApps("com.example.fresh").size());
    }

    @Test
    public void sendTestWarnsOnlyWhenOwnAppIsIgnoredAndPostsTheTestNotification() throws Exception {
        Activity reader = Robolectric.buildActivity(ReaderActivity.class).setup().get();
        View sendTest = reader.findViewById(R.id.send_test_btn);

        sendTest.performClick();
        // The first click creates the app's own row as enabled, so no toast appears.
        assertNull(ShadowToast.getTextOfLatestToast());

        // The second argument stores the change, which the next click then reads back through
        // findOrAddApp.
        AppListActivity.findOrAddApp(app.getPackageName(), app).setEnabled(false, true);
        sendTest.performClick();
        assertEquals(app.getString(R.string.test_ignored), ShadowToast.getTextOfLatestToast());

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted after a 2 s delay, so this polls up to 50 times at 100 ms
        // intervals, idling the main looper so the delayed callback can run.
        for (int i = 0; i < 50 && shadowOf(nm).getNotification(0) == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Notification posted = shadowOf(nm).getNotification(0);
        assertNotNull(posted);
        assertEquals(app.getString(R.string.we_hope),
                posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Both clicks use notification id 0, so only one notification remains.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void historyListsReceivedNotificationsNewestFirstAndBackCloses() {
        assertEquals(0, historyList(Robolectric.buildActivity(HistoryActivity.class).setup().get()).getCount());

        install("com.example.chat", "Chat");
        install("com.example.mail", "Mail");
        // Marks Service as an enabled notification listener before the service is connected.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                "com.belrivio.reader/com.belrivio.reader.Service");
        service = Robolectric.buildService(Service.class).create().get();
        // Called by hand so the static listener is set and posted notifications are accepted.
        service.onListenerConnected();
        service.onNotificationPosted(sbn("com.example.chat", 1, "Ann", "Hello", 1_000_000L));
        service.onNotificationPosted(sbn("com.example.mail", 2, "Bob", "Invoice", 2_000_000L));

        Activity preScreen = Robolectric.buildActivity(PreScreenActivity.class).setup().get();
        preScreen.findViewById(R.id.history_btn).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(HistoryActivity.class.getName(), next.getComponent().getClassName());
        Activity history = Robolectric.buildActivity(HistoryActivity.class, next).setup().get();

        ListView list = historyList(history);
        assertEquals(2, list.getCount());
        // Newest first: the later post is at position 0, and its text is the title and body joined
        // with ". ".
        assertRow(list, 0, "Mail", "Bob. Invoice", 2_000_000L);
        assertRow(list, 1, "Chat", "Ann. Hello", 1_000_000L);

        history.findViewById(R.id.back_btn).performClick();
        assertTrue(history.isFinishing());
    }

    private void install(String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private ListView openAppList() {
        return Robolectric.buildActivity(AppListActivity.class).setup().get().findViewById(R.id.app_list);
    }

    private static int indexOf(ListView list, String label) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView name = adapter.getView(i, null, list).findViewById(R.id.app_name);
            if (label.contentEquals(name.getText())) return i;
        }
        return -1;
    }

    private static int row(ListView list, String label) {
        int index = indexOf(list, label);
        assertTrue(label + " is listed", index >= 0);
        return index;
    }

    private static CheckBox checkBox(ListView list, String label) {
        return list.getAdapter().getView(row(list, label), null, list).findViewById(R.id.app_enabled);
    }

    private static ListView historyList(Activity history) {
        // The history screen puts its NotifyList as the first child of the frame.
        return (ListView) ((ViewGroup) history.findViewById(R.id.frame)).getChildAt(0);
    }

    private StatusBarNotification sbn(String pkg, int id, String title, String text, long time) {
        Notification n = new NotificationCompat.Builder(app, "c").setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title).setContentText(text).build();
        // The last argument is the post time, which the history row formats and shows.
        return new StatusBarNotification(pkg, pkg, id, null, 0, 0, n, Process.myUserHandle(), null, time);
    }

    private static void assertRow(ListView list, int position, String label, String text, long time) {
        View row = list.getAdapter().getView(position, null, list);
        assertEquals(label, ((TextView) row.findViewById(R.id.notify_app)).getText().toString());
        assertEquals(text, ((TextView) row.findViewById(R.id.notify_text)).getText().toString());
        assertEquals(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(time)),
                ((TextView) row.findViewById(R.id.notify_time)).getText().toString());
    }
}
