/*
 * Background service that fetches remote settings through UpdateChecker and keeps itself
 * rescheduled. Each start posts a foreground notification, sets the next wake-up (a JobScheduler
 * job from Lollipop on, an AlarmManager alarm before that) and runs fetchSettings. fetchSettings
 * stops the service early when it is offline, when an attempt was made within 7 minutes, when the
 * last check is recent and not forced, or when a fetch is already running. Otherwise it records
 * the attempt and starts an UpdateChecker whose completion callback stops the service. Its stored
 * values live in PrefDatabase, with keys and values passed through UpdateChecker.encrypt.
 */
package com.obrevan.flashlight;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;

import com.obrevan.flashlight.common.PrefDatabase;
import com.obrevan.flashlight.common.UpdateChecker;
import com.obrevan.flashlight.util.DebugLog;

import java.util.Calendar;

public class MainService extends Service {

    /**
     * 35 minutes, or 2,100,000 ms when multiplied by 1000, which still fits in an int.
     */
    static int intervalSeconds = 35 * 60;

    private PrefDatabase settings;
    UpdateChecker settingsTask;

    /**
     * Replaces the single job with id 110118 by cancelling any pending one and scheduling a new
     * run. Minimum latency and deadline are both intervalSeconds, so the job runs about 35 minutes
     * later and persists across reboots.
     */
    public static void scheduleJob(Context context) {
        JobScheduler jobScheduler = (JobScheduler) context.getApplicationContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (jobScheduler != null) {

            try{
                for (JobInfo jobInfo : jobScheduler.getAllPendingJobs()) {
                    if (jobInfo.getId() == 110118) {
                        jobScheduler.cancel(110118);
                        break;
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }

        }
        ComponentName componentName = new ComponentName(context.getApplicationContext(), MainJobService.class);
        JobInfo.Builder builder = new JobInfo.Builder(110118, componentName)
                .setMinimumLatency(intervalSeconds * 1000)
                .setOverrideDeadline(intervalSeconds * 1000)
                .setPersisted(true)
                .setRequiresCharging(false);
        JobInfo jobInfo = builder.build();
        if (jobScheduler != null) {

            try{
                jobScheduler.schedule(jobInfo);
            }catch (Exception e){
                e.printStackTrace();
            }

        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        DebugLog.log("AAA", "onCreate service & startForeground ");
        AppHelper.showForegroundNotification(this, 101,
                "my_channel_main_service", "Default Channel");
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The notification is posted again on every start command, not only in onCreate, so each
        // start keeps the service in the foreground.
        AppHelper.showForegroundNotification(this, 101,
                "my_channel_main_service", "Default Channel");

        boolean forceFetchSetting = false;
        if (intent != null && intent.hasExtra("force_fetch_setting")) {
            forceFetchSetting = intent.getBooleanExtra("force_fetch_setting", false);
        }

        // The next wake-up is set before fetching, so the chain continues even when fetchSettings
        // stops the service early.
        scheduleAlarm();
        fetchSettings(forceFetchSetting);

        return START_STICKY;
    }

    private void fetchSettings(boolean forceFetchSetting) {
        DebugLog.log("AAA", "showNotification 1");
        // Does nothing while offline, and stops the service.
        if (getNetworkState() == 0) {
            stopSelfSafely();
            return;
        }
        int today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);

        if (settings == null)
            settings = PrefDatabase.getInstance(getApplicationContext());
        // Missing entries default to the encrypted "0", which parses to 0 and means never checked.
        long lastUpdateTime = Long.parseLong(UpdateChecker.decrypt(settings.getString(
                UpdateChecker.encrypt("UpdateCheckTime"), UpdateChecker.encrypt("0"))));
        int lastCheckDay = Integer.parseInt(UpdateChecker.decrypt(settings.getString(
                UpdateChecker.encrypt("LastDayCheckTime"), UpdateChecker.encrypt("0"))));

        long lastShortTimeErrorControl = Long.parseLong(UpdateChecker.decrypt(settings.getString(
                UpdateChecker.encrypt("short_time_error_control"), UpdateChecker.encrypt("0"))));

        // short_time_error_control is written before each fetch starts, so any attempt within the
        // last 7 minutes blocks another, whatever its outcome.
        if (System.currentTimeMillis() - lastShortTimeErrorControl > 7 * 60 * 1000L /*7m*/) {

        } else {
            stopSelfSafely();
            return;
        }

        // skip the fetch when the last check was within two days and the update interval has not passed
        if (!forceFetchSetting && lastUpdateTime != 0) {
            // Skips the fetch when the last check day plus 2 is not before today and the update
            // interval has not passed. For example, a last check on day 100 and today day 101 give
            // 102 ≥ 101, so a fetch 5 hours after the last update with the default 12-hour
            // interval is skipped. On day 103, 102 < 103, so it fetches.
            lastCheckDay += 2;
            if (lastCheckDay >= today && System.currentTimeMillis() - lastUpdateTime <= getUpTimeMillis()) {
                stopSelfSafely();
                return;
            }
        }
        DebugLog.log("AAA", "fetch setting...");

        // The attempt time and day are saved before the task runs, and they gate the next calls to
        // this method.
        settings.putString(UpdateChecker.encrypt("short_time_error_control"), UpdateChecker.encrypt("" + System.currentTimeMillis()));
        settings.putString(UpdateChecker.encrypt("LastDayCheckTime"), UpdateChecker.encrypt("" + today));

        // Only one UpdateChecker per service instance runs at a time. A start that arrives during
        // a running fetch just stops the service.
        if (settingsTask == null || settingsTask.getStatus() == AsyncTask.Status.FINISHED) {
        } else {
            stopSelfSafely();
            return;
        }

// fetch setting using update checker
        UpdateChecker.UpdateListener onFinished = new UpdateChecker.UpdateListener() {
            @Override
            public void onFinished() {
                // The service stops only after the fetch task reports that it has finished.
                stopSelfSafely();
            }
        };
        settingsTask =
                new UpdateChecker(getApplicationContext(), null, null,
                        2, onFinished);
        settingsTask.execute("");
        DebugLog.log("AAA", "fetch setting run");
    }

    /**
     * UpTime is a stored number of minutes. Values below 10, including a missing value, fall back
     * to 12 hours. For example, UpTime 30 gives 1,800,000 ms.
     */
    long getUpTimeMillis() {
        long upTime = Long.parseLong(UpdateChecker.decrypt(settings.getString(
                UpdateChecker.encrypt("UpTime"), UpdateChecker.encrypt("0"))));
        long millis = 12 * 3600 * 1000L /*12h*/;
        if (upTime >= 10)
            millis = upTime * 60 * 1000;
        return millis;
    }

    public int getNetworkState() {

        final ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = null;
        if (connectivityManager != null)
            activeNetwork = connectivityManager.getActiveNetworkInfo();
        // Returns 1 for a network that is connected or connecting. Returns 0 otherwise, including
        // when there is no ConnectivityManager.
        if (activeNetwork != null && activeNetwork.isConnectedOrConnecting())
            return 1;
        else
            return 0;

    }

    public void stopSelfSafely() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26 on, the foreground notification is removed before the service stops.
            stopForeground(true);
        }
        stopSelf();
    }

    public void scheduleAlarm() {
        DebugLog.log("AAA", "setAlarm service flashlight");
        // JobScheduler exists from API 21 on, so newer devices use scheduleJob and return here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            scheduleJob(App.getInstance().getApplicationContext());
            return;
        }
        AlarmManager alarmManager = (AlarmManager) App.getInstance().getSystemService(Context.ALARM_SERVICE);
        Intent serviceIntent = new Intent(App.getInstance().getApplicationContext(), MainService.class);
        serviceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 1024 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so each call
        // replaces the earlier alarm instead of adding another.
        PendingIntent pendingIntent = PendingIntent.getService(App.getInstance(), 1024, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        if (alarmManager != null)
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + intervalSeconds * 1000, pendingIntent);

    }

}
