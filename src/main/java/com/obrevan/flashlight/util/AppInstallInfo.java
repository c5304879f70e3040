package com.obrevan.flashlight.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.Window;

import java.util.Date;

public class AppInstallInfo {

    /**
     * The package's first install time, or null when the package is unknown.
     */
    public static Date getFirstInstallDate(Context context, String packageName) {
        try {
            return new Date(context.getPackageManager().getPackageInfo(packageName, 0).firstInstallTime);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Lays the window out right to left, as its texts are Persian.
     */
    public static void styleWindow(Window window) {
        if (window != null) {
            window.getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }
    }
}
