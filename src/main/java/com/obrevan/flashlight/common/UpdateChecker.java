/*
 * Encodes the settings store's keys and values, and in the background loads a settings file whose
 * address is itself a stored setting. fetchSettings reads that address, downloads the text and
 * lets RemoteSettingsParser save it. It then records the check time and may post the update
 * notification. A missing key returns the encoded default, so the built-in address is used until
 * another one is saved.
 */
package com.obrevan.flashlight.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;

import com.obrevan.flashlight.AppHelper;
import com.obrevan.flashlight.util.DebugLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Background work on the remote settings. Mode 2 fetches and saves the settings and raises the
 * update notice; mode 3 sends a push stat from its params (id, shown, click). The listener, if
 * any, is told when the task ends.
 */
public class UpdateChecker extends AsyncTask<String, Void, Void> {

    /**
     * Used while no NewUpdateLink setting is stored.
     */
    static final String DEFAULT_SETTINGS_URL = "http://remote-host.example/remote/app/flashlight/setting_google.txt";
    /**
     * These are 16 bytes in UTF-8, the key length AES-128 needs. Any change makes every stored key
     * and value unreadable.
     */
    private static final byte[] KEY = "obrevan.flashlit".getBytes(StandardCharsets.UTF_8);

    public interface UpdateListener {
        void onFinished();
    }

    private final Context context;
    private final int mode;
    private final UpdateListener listener;

    /**
     * The activity and dialog are not used by modes 2 and 3; their callers pass null.
     */
    public UpdateChecker(Context context, Activity activity, Dialog progressDialog, int mode, UpdateListener listener) {
        // Only the application context is kept, so a running task does not hold on to an activity.
        this.context = context.getApplicationContext();
        this.mode = mode;
        this.listener = listener;
    }

    /**
     * The settings store's encoding: AES with a fixed key, so equal texts give equal keys, in
     * Base64.
     */
    public static String encrypt(String text) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
            return Base64.encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (Exception e) {
            // A null text also ends up here, as a wrapped NullPointerException.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Null for what was not made by encrypt.
     */
    public static String decrypt(String text) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"));
            return new String(cipher.doFinal(Base64.decode(text, Base64.NO_WRAP)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Bad Base64, bad padding and a null text all end up here.
            return null;
        }
    }

    @Override
    protected Void doInBackground(String... params) {
        if (mode == 2) {
            fetchSettings();
        } else if (mode == 3) {
            // The arguments are passed in the order params[1], params[2], params[0], not in array
            // order. Fewer than three params, or one that is not a number, throws on the
            // background thread.
            StatsSender.sendPushStat(context, Integer.parseInt(params[1]), Integer.parseInt(params[2]), Integer.parseInt(params[0]));
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Runs on the main thread after either mode, including when fetchSettings returned early.
        if (listener != null) {
            listener.onFinished();
        }
    }

    private void fetchSettings() {
        PrefDatabase db = PrefDatabase.getInstance(context);
        // A stored link that fails to decrypt gives null, and download's catch turns the resulting
        // failure into null.
        String link = decrypt(db.getString(encrypt("NewUpdateLink"), encrypt(DEFAULT_SETTINGS_URL)));
        String json = download(link);
        // When the download or the save fails nothing is recorded, so UpdateCheckTime holds the
        // time of the last successful fetch.
        if (json == null || !RemoteSettingsParser.saveSettings(context, json, false)) {
            return;
        }
        db.putString(encrypt("UpdateCheckTime"), encrypt("" + System.currentTimeMillis()));
        // The flag is read after saving, so it reflects any value that save stored.
        if ("1".equals(decrypt(db.getString(encrypt("showUpdateNotify"), encrypt("0"))))
                && AppHelper.getMarketVersion(context, db) > AppHelper.getVersionCode(context)) {
            AppHelper.showUpdateNotification(context);
        }
    }

    private static String download(String link) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(link).openConnection();
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            connection.setUseCaches(false);
            // Any status other than 200 gives null without reading the body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int size;
            while ((size = in.read(buf)) != -1) {
                out.write(buf, 0, size);
            }
            in.close();
            // The body is decoded as UTF-8, whatever charset the response declares.
            return out.toString("UTF-8");
        } catch (Exception e) {
            DebugLog.error("AAA", "settings fetch failed: " + e);
            return null;
        } finally {
            if (connection != null) {
                // Runs on every path, including the early return and exceptions.
                connection.disconnect();
            }
        }
    }
}
