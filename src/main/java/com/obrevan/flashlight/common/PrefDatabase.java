package com.obrevan.flashlight.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings store: one instance over a SharedPreferences file of its own, apart from the
 * "UserInfo" prefs. Most callers store keys and values encrypted with UpdateChecker.encrypt.
 */
public class PrefDatabase {

    private static PrefDatabase instance;
    private final Context appContext;
    private final SharedPreferences prefs;

    private PrefDatabase(Context appContext) {
        this.appContext = appContext;
        prefs = appContext.getSharedPreferences("PrefDatabase", Context.MODE_PRIVATE);
    }

    /**
     * One instance for the application that asks.
     */
    public static synchronized PrefDatabase getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.appContext != appContext) {
            instance = new PrefDatabase(appContext);
        }
        return instance;
    }

    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    public void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public void removeSetting(String key) {
        prefs.edit().remove(key).apply();
    }
}
