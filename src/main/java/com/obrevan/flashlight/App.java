/*
 * Application entry point that sets up analytics, fonts, notification channels, the background
 * MainService and two push SDKs in every process except the one named ":MainProcess". onCreate
 * fills the operator, connection-type and install-age fields and sends device tags to OneSignal.
 * It starts Pushe initialization on its own thread and then polls on the main looper until Pushe
 * reports ready. Once it is ready, subscribePushTags runs on a worker thread and sets Pushe topics
 * from those same fields, so it depends on onCreate having set them first. NotificationOpenHandler
 * turns opened OneSignal notifications into link opens through LinkHelper.
 */
package com.obrevan.flashlight;

import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.support.multidex.MultiDex;
import android.util.Log;

import co.ronash.pushe.Pushe;

import com.adsdk.sdk.Util;
import com.obrevan.flashlight.common.DeviceIdProvider;
import com.obrevan.flashlight.common.LinkHelper;
import com.obrevan.flashlight.util.AppInstallInfo;
import com.obrevan.flashlight.util.DebugLog;
import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryAgentListener;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationAction;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class App extends Application {

    /**
     * Set at the start of onCreate, before the process check, so it is available in every process.
     * Before that, getInstance returns null and only logs a warning.
     */
    private static App instance;
    private Context context;
    /**
     * Both are filled in onCreate as "" + value, so they hold the text "null" rather than null.
     * subscribePushTags calls equals and equalsIgnoreCase on them and relies on that.
     */
    private String operator;
    private String connectionType;
    /**
     * Install-age flags, each set on its own in onCreate from the first install time. All stay
     * false when that time is unknown.
     */
    boolean installedWithin1Day = false;
    boolean installedWithin2Days = false;
    boolean installedWithin3Days = false;
    boolean installedWithin7Days = false;
    boolean installedWithin10Days = false;
    boolean installedWithin15Days = false;
    /**
     * Counter for the Pushe readiness poll in onCreate. It starts at 5, rises by 3 per check, and
     * polling stops once it reaches 60.
     */
    int pusheCheckCount = 5;

    /**
     * Read by subscribePushTags to choose between the purchased and free tags and to gate the
     * user* tags. Its default is false.
     */
    boolean purchased;

    public static App getInstance() {
        if (App.instance == null) {
            DebugLog.print("Warning: App Instance is NULL");
        }
        return App.instance;
    }

    /**
     * Pushe
     */
    public void subscribePushTags() {
        // Links the two push services by storing the Pushe id as a OneSignal tag.
        String pusheId = Pushe.getPusheId(context);
        DebugLog.log("AAA", "subscribe Pushe Id:" + pusheId);
        JSONObject tags = new JSONObject();
        try {
            tags.put("pusheId", pusheId);
            OneSignal.sendTags(tags);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The market tag "google" is subscribed on every call.
        Pushe.subscribe(context, "google");
        // Each pair subscribes one tag and unsubscribes its opposite, so repeated calls leave the
        // device in exactly one of purchased/free and one of wifi/nowifi.
        if (purchased) {
            Pushe.subscribe(context, "purchased");
            Pushe.unsubscribe(context, "free");
        } else {
            Pushe.unsubscribe(context, "purchased");
            Pushe.subscribe(context, "free");
        }
        // Only WIFI and WIMAX, in any letter case, count as wifi. Mobile data, and the text
        // "null", fall into nowifi.
        if (connectionType.equalsIgnoreCase("WIFI") || connectionType.equalsIgnoreCase("WIMAX")) {
            Pushe.subscribe(context, "wifi");
            Pushe.unsubscribe(context, "nowifi");
        } else {
            Pushe.unsubscribe(context, "wifi");
            Pushe.subscribe(context, "nowifi");
        }
        // Each of three operator codes toggles its own carrier tag. A code that matches none of
        // them, including "null", leaves the device unsubscribed from all three.
        if (operator.equals("43211")) {
            Pushe.subscribe(context, "mci");
        } else {
            Pushe.unsubscribe(context, "mci");
        }
        if (operator.equals("43235")) {
            Pushe.subscribe(context, "irancell");
        } else {
            Pushe.unsubscribe(context, "irancell");
        }
        if (operator.equals("43220")) {
            Pushe.subscribe(context, "rightel");
        } else {
            Pushe.unsubscribe(context, "rightel");
        }

        // Install tags follow the flags set in onCreate. For example, a first install 30 hours ago
        // gives install1day off and install2day, install3day, install7day and install10day on.
        if (installedWithin1Day) {
            Pushe.subscribe(context, "install1day");
        } else {
            Pushe.unsubscribe(context, "install1day");
        }
        if (installedWithin2Days) {
            Pushe.subscribe(context, "install2day");
        } else {
            Pushe.unsubscribe(context, "install2day");
        }
        if (installedWithin3Days) {
            Pushe.subscribe(context, "install3day");
        } else {
            Pushe.unsubscribe(context, "install3day");
        }
        if (installedWithin7Days) {
            Pushe.subscribe(context, "install7day");
        } else {
            Pushe.unsubscribe(context, "install7day");
        }

        if (installedWithin10Days) {
            Pushe.subscribe(context, "install10day");
        } else {
            Pushe.unsubscribe(context, "install10day");
        }

        // user1 is on only for a non-purchased install that is at least 24 hours old.
        if ((!purchased && !installedWithin1Day)) {
            Pushe.subscribe(context, "user1");
        } else {
            Pushe.unsubscribe(context, "user1");
        }
        // The literal "google" is compared with "bazaar", which is false, so the first disjunct is
        // always false. In this and the next three conditions only the second disjunct applies,
        // giving the same rule as user1.
        if ((!purchased && !installedWithin2Days && "google".equals("bazaar")) || ((!purchased && !installedWithin1Day) && !"google".equals("bazaar"))) {
            Pushe.subscribe(context, "user2");
        } else {
            Pushe.unsubscribe(context, "user2");
        }
        if ((!purchased && !installedWithin3Days && "google".equals("bazaar")) || ((!purchased && !installedWithin1Day) && !"google".equals("bazaar"))) {
            Pushe.subscribe(context, "user3");
        } else {
            Pushe.unsubscribe(context, "user3");
        }
        if ((!purchased && !installedWithin7Days && "google".equals("bazaar")) || ((!purchased && !installedWithin1Day) && !"google".equals("bazaar"))) {
            Pushe.subscribe(context, "user7");
        } else {
            Pushe.unsubscribe(context, "user7");
        }
        if ((!purchased && !installedWithin10Days && "google".equals("bazaar")) || ((!purchased && !installedWithin1Day) && !"google".equals("bazaar"))) {
            Pushe.subscribe(context, "user10");
        } else {
            Pushe.unsubscribe(context, "user10");
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs in attachBaseContext, which comes before onCreate, so classes in secondary dex
        // files can load during onCreate.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        App.instance = this;
        context = this;
        DebugLog.log("AAA", "onCreate App");

        // Finds this process's name by matching its pid against the running processes. If there is
        // no ActivityManager or no match, the name stays "" and the full setup below runs.
        String currentProcName = "";
        int pid = android.os.Process.myPid();
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
                if (processInfo.pid == pid) {
                    currentProcName = processInfo.processName;
                    break;
                }
            }
        }
        DebugLog.log("AAA", "flashlight onCreate App currentProcName=" + currentProcName);
        // A process named package + ":MainProcess" stops here with only instance and context set.
        // Every other process, including the default one, continues with the SDK and service
        // setup.
        if (currentProcName.equals(getPackageName() + ":MainProcess")) {
            DebugLog.log("AAA", "MainProcess return");
            return;
        }

        // Init Flurry Analytics
        new FlurryAgent.Builder()
                .withLogEnabled(false)
                .withCaptureUncaughtExceptions(true)
                .withContinueSessionMillis(10 * 1000L)
                .withLogLevel(Log.VERBOSE)
                .withListener(new FlurryAgentListener() {
                    @Override
                    public void onSessionStarted() {
                        DebugLog.log("AAA", "Flurry Session Started");
                    }
                })
                .build(this, "YOUR_FLURRY_API_KEY");

        // Sets the default font for views to the asset fonts/Shabnam.ttf, with R.attr.fontPath as
        // the per-view override attribute.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/Shabnam.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build());
        // Channels exist only from API 26 on. These eleven differ only in id, importance (s06
        // high, s07 max) and the three trailing flags that AppHelper defines.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AppHelper.createNotificationChannel(this, "my_channel_s01", "Default Channel", "", NotificationManager.IMPORTANCE_DEFAULT, true, true, true);
            AppHelper.createNotificationChannel(this, "my_channel_s02", "Default Channel", "", NotificationManager.IMPORTANCE_DEFAULT, true, true, true);
            AppHelper.createNotificationChannel(this, "my_channel_default", "Default Channel", "", NotificationManager.IMPORTANCE_DEFAULT, true, true, true);
            AppHelper.createNotificationChannel(this, "my_channel_s03", "Default Channel", "", NotificationManager.IMPORTANCE_DEFAULT, true, true, true);
            AppHelper.createNotificationChannel(this, "my_channel_s04", "Default Channel", "", NotificationManager.IMPORTANCE_DEFAULT, true, true, true);
            AppHelper.createNotificationChannel(this, "my_channel_s05", "Default Channel", "", NotificationManager.IMPORTANCE_DEFAULT, true, true, true);
            AppHelper.createNotificationChannel(this, "my_channel_s06", "Default Channel", "", NotificationManager.IMPORTANCE_HIGH, true, true, true);
            AppHelper.createNotificationChannel(this, "my_channel_s07", "Default Channel", "", NotificationManager.IMPORTANCE_MAX, true, true, true);
            AppHelper.createNotificationChannel(this, "my_channel_s08", "Default Channel", "", NotificationManager.IMPORTANCE_DEFAULT, true, true, false);
            AppHelper.createNotificationChannel(this, "my_channel_s09", "Default Channel", "", NotificationManager.IMPORTANCE_DEFAULT, true, false, false);
            AppHelper.createNotificationChannel(this, "my_channel_s10", "Default Channel", "", NotificationManager.IMPORTANCE_DEFAULT, false, false, false);
        }

        context = this;
        // start update checker service
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26 on, the service is started in the foreground form. MainService posts its
            // notification from both onCreate and onStartCommand.
            startForegroundService(new Intent(this, MainService.class));
        } else {
            startService(new Intent(this, MainService.class));
        }
        // start pushe service
        Thread pusheThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // initialize pushe
                Pushe.initialize(App.getInstance(), false);
            }
        });
        // Pushe is initialized off the main thread. Its readiness is polled by the handler below
        // rather than awaited here.
        pusheThread.setName("Pushe.initialize");
        pusheThread.start();

        // The "" + prefix turns a null result into the text "null", so the field is never null.
        operator = "" + Util.getTelephonyManager(getApplicationContext()).getNetworkOperator();
        connectionType = "" + Util.getConnectionType(getApplicationContext());

        // Stays 0 if the package lookup fails, and is then sent as ver_code "0".
        int installedVersionCode = 0;
        try {
            installedVersionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        PackageManager packageManager = getPackageManager();
        // A null installer, or any exception while reading it, becomes "" so the installer tag is
        // always a string.
        String installer = "";
        try {
            installer = packageManager.getInstallerPackageName(getPackageName());
            if (installer == null) {
                installer = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
            installer = "";
        }

        // Stays 0 when no install date is found; in that case every install-age flag stays false
        // and install_time is sent as 0.
        long firstInstallTime = 0;
        try {
            Date firstInstall = AppInstallInfo.getFirstInstallDate(getApplicationContext(), getPackageName());
            if (firstInstall != null) {
                firstInstallTime = firstInstall.getTime();
                // Each window is checked on its own against the same elapsed time. For example, 50
                // hours elapsed gives 1 day and 2 days false, and 3, 7, 10 and 15 days true.
                if (System.currentTimeMillis() - firstInstallTime < 24 * 3600000L /*24h*/)
                    installedWithin1Day = true;
                if (System.currentTimeMillis() - firstInstallTime < 48 * 3600000L /*48h*/)
                    installedWithin2Days = true;
                if (System.currentTimeMillis() - firstInstallTime < 72 * 3600000L /*72h*/)
                    installedWithin3Days = true;
                if (System.currentTimeMillis() - firstInstallTime < 168 * 3600000L /*168h*/)
                    installedWithin7Days = true;
                if (System.currentTimeMillis() - firstInstallTime < 240 * 3600000L /*240h*/)
                    installedWithin10Days = true;
                if (System.currentTimeMillis() - firstInstallTime < 360 * 3600000L /*360h*/)
                    installedWithin15Days = true;
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        // OneSignal is initialized with this class's open and receive handlers before any tags are
        // sent below.
        OneSignal.startInit(App.this)
                .setNotificationOpenedHandler(new NotificationOpenHandler())
                .setNotificationReceivedHandler(new NotificationReceiver())
                .disableGmsMissingPrompt(true)
                .filterOtherGCMReceivers(true)
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                .init();
        // One batch of device tags is sent on every start of a process that gets past the process
        // check. A JSON failure skips the whole batch.
        JSONObject tags = new JSONObject();
        try {
            tags.put("market", "google");
            tags.put("installer", installer);
            tags.put("package_name", getPackageName());
            tags.put("brand", Build.BRAND);
            tags.put("model", Build.MODEL);
            tags.put("ver_code", "" + installedVersionCode);
            tags.put("install_time", firstInstallTime);
            tags.put("sdk", "" + Build.VERSION.SDK_INT);
            tags.put("operator", "" + operator);
            tags.put("operator_name", "" + Util.getTelephonyManager(getApplicationContext()).getNetworkOperatorName());
            tags.put("connection_type", "" + connectionType);
            // Sent alongside the install time and version, so each device can be told apart in
            // OneSignal.
            tags.put("device_id", DeviceIdProvider.getDeviceId(getApplicationContext()));
            OneSignal.sendTags(tags);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Created in onCreate, so its runnables run on the main looper.
        final Handler handler = new Handler();
        // Polls for Pushe readiness: the first check is at 3 s, then every 5 s. pusheCheckCount goes
        // 5, 8, ..., 59, then 62, so the last check runs at about 98 s and gives up.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    DebugLog.log("AAA", "ad_rotate_timer_finish:" + pusheCheckCount);
                    // On success, subscription runs on a worker thread and the runnable is not
                    // posted again, so tags are subscribed at most once per process start.
                    if (Pushe.isPusheInitialized(context)) {
                        Thread pusheSubscribeThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                subscribePushTags();
                            }
                        });
                        pusheSubscribeThread.setName("Pushe.subscribe");
                        pusheSubscribeThread.start();
                    } else if (pusheCheckCount >= 60) {
                        return;
                    } else {
                        handler.postDelayed(this, 5000L);
                    }
                    pusheCheckCount += 3;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 3000L);

    }

    /**
     * Opens links from a OneSignal payload. customData, packageName and defaultUrlPending are
     * fields, reset for each opened notification.
     */
    class NotificationOpenHandler implements OneSignal.NotificationOpenedHandler {

        JSONObject customData = null;
        boolean defaultUrlPending = true;
        String packageName = "";

        @Override
        public void notificationOpened(OSNotificationOpenResult result) {
            // An action button with the id "cancel" dismisses the notification without opening any
            // link.
            if (result.action.type == OSNotificationAction.ActionType.ActionTaken) {
                if (result.action.actionID.equals("cancel")) {
                    return;
                }
            }
            // Clears any state left by a previous notification before this payload is read.
            this.customData = null;
            defaultUrlPending = true;
            packageName = "";
            // A local variable that shadows the field and holds the raw additionalData. Only the
            // parsed "a" object is stored in this.customData.
            JSONObject customData = null;
            try {
                customData = result.notification.payload.additionalData;
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (customData != null) {
                // Key "a" holds a JSON object encoded as a string. A parse failure leaves
                // this.customData null.
                if (customData.has("a")) {
                    String aString = customData.optString("a", "");
                    try {
                        this.customData = new JSONObject(aString);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // packageName is read first so that every link opened below is passed the same target
            // package.
            if (this.customData != null) {
                if (this.customData.has("packageName")) {
                    packageName = this.customData.optString("packageName", "");
                }
                // firstUri takes priority over uri and opens at once.
                if (this.customData.has("firstUri")) {
                    DebugLog.log("AAA", "firstUri=");
                    defaultUrlPending = false;
                    String uri = this.customData.optString("firstUri", "");
                    boolean res = LinkHelper.openLink(getApplicationContext(), uri, packageName);
                    // A second open is scheduled only when the first one succeeded and
                    // doubleOpenDelay is positive. The delay is in seconds, so a value of 3 waits
                    // 3000 ms before "uri" is opened.
                    if (res && this.customData.has("doubleOpenDelay") && this.customData.optInt("doubleOpenDelay", 0) > 0) {
                        final JSONObject data = this.customData;
                        final String dataPackageName = packageName;
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                if (data.has("uri")) {
                                    DebugLog.log("AAA", "uri=");
                                    defaultUrlPending = false;
                                    String uri = data.optString("uri", "");
                                    LinkHelper.openLink(getApplicationContext(), uri, dataPackageName);
                                }
                                if (defaultUrlPending) {
                                    DebugLog.log("AAA", "openDefaultUrl");
                                    LinkHelper.openLink(getApplicationContext(), result.notification.payload.launchURL, dataPackageName);
                                }
                            }
                        }, this.customData.optInt("doubleOpenDelay", 0) * 1000L);
                    }
                    // Returning here skips the launchURL fallback below for the firstUri path.
                    return;
                } else if (this.customData.has("uri")) {
                    DebugLog.log("AAA", "uri=");
                    defaultUrlPending = false;
                    String uri = this.customData.optString("uri", "");
                    LinkHelper.openLink(getApplicationContext(), uri, packageName);
                }
            }
            // Reached when the payload has no usable "a" object or neither link key, and then the
            // notification's own launchURL is opened.
            if (defaultUrlPending) {
                DebugLog.log("AAA", "openDefaultUrl");
                LinkHelper.openLink(getApplicationContext(), result.notification.payload.launchURL, packageName);
            }
        }
    }

    class NotificationReceiver implements OneSignal.NotificationReceivedHandler {

        @Override
        public void notificationReceived(OSNotification osNotification) {

        }
    }

}
