package com.obrevan.flashlight.common;

import android.app.IntentService;
import android.content.Intent;

import com.obrevan.flashlight.AppHelper;
import com.obrevan.flashlight.util.DebugLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Carries out what a notify dialog's button or the update notification asks for: the market
 * page, an apk install, or the dialog's link (MainActivity when it has none).
 */
public class MyHandleIntent extends IntentService {

    public MyHandleIntent() {
        super("MyHandleIntent");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService from API 26, so it goes foreground at once.
        AppHelper.showForegroundNotification(this, 102,
                "my_channel_main_service", "Default Channel");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        if (intent.getBooleanExtra("fromUpdateNotify", false)) {
            AppHelper.openMarketPage(this, false);
            return;
        }
        String installUrlFile = intent.getStringExtra("installUrlFile");
        if (intent.getBooleanExtra("dialogInstall", false) && installUrlFile != null && installUrlFile.length() > 0) {
            LinkHelper.installApk(this, installUrlFile);
            return;
        }
        String uri = intent.getStringExtra("defaultUrl");
        String packageName = "";
        String receivedResult = intent.getStringExtra("receivedResult");
        if (receivedResult != null) {
            try {
                JSONObject config = new JSONObject(receivedResult);
                uri = config.optString("uri", uri);
                packageName = config.optString("packageName", "");
            } catch (JSONException e) {
                DebugLog.error("AAA", "malformed dialog config: " + e);
            }
        }
        LinkHelper.openLinkOrMain(this, uri, packageName, false);
    }
}
