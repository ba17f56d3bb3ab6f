/*
 * Shows every installed app with a check box that switches reading of its notifications, and keeps
 * the app table in the database in step with what is installed. findOrAddApp is the one lookup
 * shared by this list, the reader service and the test notification: it returns the saved row, or
 * saves a new enabled row labelled by the package manager. onCreate adds any missing installed
 * app, then deletes rows of packages no longer installed, then sorts by label ignoring case before
 * binding the adapter.
 */
package com.belrivio.reader;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The installed apps, each with a check box: an unticked app's notifications are not spoken.
 */
public class AppListActivity extends AppCompatActivity {

    /** The saved app of this package, or a new enabled one, saved at once. */
    static App findOrAddApp(String packageName, Context context) {
        // Opening the store here lets callers outside this screen, such as the listener service,
        // use this lookup without opening it first.
        Database.init(context);
        List<App> saved = Database.getApps(packageName);
        // Package is the table's primary key, so at most one row matches.
        if (!saved.isEmpty()) return saved.get(0);
        PackageManager pm = context.getPackageManager();
        String label;
        try {
            label = pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString();
        } catch (PackageManager.NameNotFoundException e) {
            // A package the manager does not know is labelled with its own name, e.g.
            // "com.example.gone".
            label = packageName;
        }
        // New apps start enabled, so an app's notifications are read until the user unticks it.
        return new App(packageName, label, true).updateDb();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_list);
        PackageManager pm = getPackageManager();

        List<App> apps = new ArrayList<>();
        Set<String> installed = new HashSet<>();
        for (ApplicationInfo info : pm.getInstalledApplications(0)) {
            installed.add(info.packageName);
            // This also creates rows for newly installed apps, so the first open writes one row
            // per installed package.
            apps.add(findOrAddApp(info.packageName, this));
        }
        // A null package returns every saved row; rows whose package was not seen in the loop
        // above are deleted.
        for (App app : Database.getApps(null)) {
            if (!installed.contains(app.getPackage())) app.remove();
        }
        apps.sort((a, b) -> a.getLabel().compareToIgnoreCase(b.getLabel()));

        ((ListView) findViewById(R.id.app_list)).setAdapter(new ArrayAdapter<App>(this, R.layout.item_app, apps) {
            @Override
            public View getView(int position, View view, ViewGroup parent) {
                if (view == null) view = getLayoutInflater().inflate(R.layout.item_app, parent, false);
                App app = getItem(position);
                ((ImageView) view.findViewById(R.id.app_icon)).setImageDrawable(app.getIcon(pm));
                ((TextView) view.findViewById(R.id.app_name)).setText(app.getLabel());
                CheckBox enabled = view.findViewById(R.id.app_enabled);
                // Without this, setChecked on a recycled row would fire the previous listener and
                // store this app's state on the app the row showed before.
                enabled.setOnCheckedChangeListener(null);
                enabled.setChecked(app.getEnabled());
                // The test below relies on a click being stored at once, so that reopening the
                // list shows it.
                enabled.setOnCheckedChangeListener((button, checked) -> app.setEnabled(checked, true));
                return view;
            }
        });
    }
}
