/*
 * Holds one installed app's package name, label and enabled flag, and sends changes to the
 * Database class. setEnabled persists only when update is true, so a caller can change the flag in
 * memory without a write. remove and updateDb pass this same instance to Database, and updateDb
 * returns it for chaining.
 */
package com.belrivio.reader;

import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.util.Log;

class App {
    private final String packageName;
    private final String label;
    private boolean enabled;

    App(String packageName, String label, boolean enabled) {
        this.packageName = packageName;
        this.label = label;
        this.enabled = enabled;
    }

    boolean getEnabled() {
        return enabled;
    }


    /**
     * Returns null when no package with this name is installed; the lookup error is logged rather
     * than thrown.
     */
    public Drawable getIcon(PackageManager packageManager) {
        Drawable icon = null;
        try {

            icon = packageManager.getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("TAG", e.toString());
        }
        return icon;
    }

    String getLabel() {
        return label;
    }

    String getPackage() {
        return packageName;
    }

    void remove() {
        Database.removeApp(this);
    }

    void setEnabled(boolean enabled, boolean update) {
        this.enabled = enabled;

        if (update) {
            Database.updateAppEnable(this);
        }
    }

    App updateDb() {
        Database.addOrUpdateApp(this);

        return this;
    }
}
