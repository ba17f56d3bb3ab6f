/*
 * Keeps one row per package in an SQLite table of package, label and enabled flag, through a
 * single static helper instance. init must run before any other static call, because each of them
 * uses the instance directly; AppListActivity.findOrAddApp calls it first. addOrUpdateApp writes a
 * whole row, updateAppEnable changes only the flag, removeApp deletes a row, and getApps reads
 * rows back into App objects.
 */
package com.belrivio.reader;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * SQLite store of the apps and whether the reader speaks their notifications.
 */
class Database extends SQLiteOpenHelper {

    /**
     * Shared by all static members; it is replaced only when init sees a different application
     * context.
     */
    private static Database instance;
    private final Context context;

    private Database(Context context) {
        super(context, "apps.db", null, 1);
        this.context = context;
    }

    /** Opens the store of this application; called before any other member. */
    static synchronized void init(Context context) {
        Context app = context.getApplicationContext();
        // Keyed to the application context, so repeated init calls from activities and the service
        // reuse one open helper.
        if (instance != null && instance.context == app) return;
        if (instance != null) instance.close();
        instance = new Database(app);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The package primary key is what lets addOrUpdateApp replace a row instead of adding a
        // second one.
        db.execSQL("CREATE TABLE apps (package TEXT PRIMARY KEY, label TEXT, enabled INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    static void addOrUpdateApp(App app) {
        ContentValues values = new ContentValues();
        values.put("package", app.getPackage());
        values.put("label", app.getLabel());
        // getApps reads the flag back as enabled for any non-zero value.
        values.put("enabled", app.getEnabled());
        instance.getWritableDatabase().insertWithOnConflict("apps", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    static void updateAppEnable(App app) {
        ContentValues values = new ContentValues();
        values.put("enabled", app.getEnabled());
        // Only rows already present are changed; an app that was never saved stays absent.
        instance.getWritableDatabase().update("apps", values, "package = ?", new String[]{app.getPackage()});
    }

    static void removeApp(App app) {
        instance.getWritableDatabase().delete("apps", "package = ?", new String[]{app.getPackage()});
    }

    /** The saved apps whose package matches (all of them for a null package). */
    static List<App> getApps(String packageName) {
        List<App> apps = new ArrayList<>();
        // A null package passes no selection, so every row is returned; otherwise the primary key
        // yields zero or one row.
        try (Cursor c = instance.getReadableDatabase().query("apps", new String[]{"package", "label", "enabled"},
                packageName == null ? null : "package = ?", packageName == null ? null : new String[]{packageName}, null, null, null)) {
            while (c.moveToNext()) apps.add(new App(c.getString(0), c.getString(1), c.getInt(2) != 0));
        }
        return apps;
    }
}
