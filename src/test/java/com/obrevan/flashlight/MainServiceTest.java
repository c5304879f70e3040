/*
 * Exercises MainService's settings fetch and the conditions that make it stop, and
 * MainJobService's periodic start. setting and store encode both key and value with UpdateChecker,
 * the form MainService reads and writes. start builds the service with force_fetch_setting, waits
 * up to ten seconds on settingsTask when a fetch began, then idles the main looper so the
 * completion work runs before any assertion. LocalServer answers the settings request once
 * NewUpdateLink points at it, and its request list shows whether a start reached the network.
 */
package com.obrevan.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.obrevan.flashlight.common.PrefDatabase;
import com.obrevan.flashlight.common.UpdateChecker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final PrefDatabase settings = PrefDatabase.getInstance(app);

    @Before
    public void clearStartedServices() {
        // Clears starts from earlier builds so the job test reads only the service its job
        // started.
        shadowOf(app).clearStartedServices();
    }

    private String setting(String key) {
        // Keys are stored encoded, so the key is encoded for the lookup and the value decoded on
        // the way out.
        return UpdateChecker.decrypt(settings.getString(UpdateChecker.encrypt(key), null));
    }

    private void store(String key, String value) {
        settings.putString(UpdateChecker.encrypt(key), UpdateChecker.encrypt(value));
    }

    /** Starts MainService as App does and lets its fetch, if any, finish. */
    private MainService start(boolean force) throws Exception {
        // startCommand(0, 1) delivers the intent with no flags and start id 1.
        MainService service = Robolectric.buildService(MainService.class,
                new Intent().putExtra("force_fetch_setting", force)).create().startCommand(0, 1).get();
        // settingsTask stays null when the service stopped before fetching, for example offline or
        // throttled, so there is nothing to wait for.
        if (service.settingsTask != null) {
            service.settingsTask.get(10, TimeUnit.SECONDS);
        }
        // Work from the finished fetch is posted to the main thread; idling runs it before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    @Test
    public void fetchSavesSettingsRaisesTheUpdateNoticeAndStops() throws Exception {
        try (LocalServer server = new LocalServer("{\"show_update_notify\": \"1\", \"ver_googleplay\": \"5\", \"update_period\": \"90\"}")) {
            store("NewUpdateLink", server.url("/setting.txt"));
            MainService service = start(false);

            // A GET has an empty body, hence the trailing space in the recorded line.
            assertEquals("GET /setting.txt ", server.requests.get(0));
            assertEquals("5", setting("VerMarket9"));
            // update_period 90 gives 90 × 60,000 = 5,400,000 ms.
            assertEquals(5400000L, service.getUpTimeMillis());
            // UpdateCheckTime holds the attempt time in milliseconds and must lie within the last
            // minute.
            assertTrue(System.currentTimeMillis() - Long.parseLong(setting("UpdateCheckTime")) < 60000);
            assertTrue(shadowOf(service).isStoppedBySelf());

            NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notice = shadowOf(manager).getNotification(1142753869);
            assertEquals("بروزرسانی برنامه چراغ قوه", notice.extras.getString(Notification.EXTRA_TITLE));
            assertTrue((notice.flags & Notification.FLAG_AUTO_CANCEL) != 0);
            // Tapping the notice starts an intent flagged fromUpdateNotify, which MyHandleIntent
            // turns into the market page.
            Intent handler = shadowOf(notice.contentIntent).getSavedIntent();
            assertTrue(handler.getBooleanExtra("fromUpdateNotify", false));

            // A start within 7 minutes of the last attempt stops at once, even when forced.
            assertTrue(shadowOf(start(true)).isStoppedBySelf());
            // Still one request: the second start never contacted the server.
            assertEquals(1, server.requests.size());
        }
    }

    @Test
    public void offlineOrThrottledStartStopsAndFailedFetchChangesNothing() throws Exception {
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The original network info is kept so it can be restored after the offline case.
        NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        MainService offline = start(true);
        // Even a forced start with no network starts no task and stops itself.
        assertNull(offline.settingsTask);
        assertTrue(shadowOf(offline).isStoppedBySelf());
        MainService created = Robolectric.buildService(MainService.class).create().get();
        // A plain create also posts a foreground notification, with the transparent icon as its
        // small icon.
        assertEquals(R.drawable.transparent_notif, shadowOf(created).getLastForegroundNotification().getSmallIcon().getResId());

        shadowOf(network).setActiveNetworkInfo(online);
        // A check one minute ago on today's day of the year throttles a start that is not forced.
        String lastCheck = "" + (System.currentTimeMillis() - 60000);
        store("UpdateCheckTime", lastCheck);
        store("LastDayCheckTime", "" + Calendar.getInstance().get(Calendar.DAY_OF_YEAR));
        MainService throttled = start(false);
        assertNull(throttled.settingsTask);
        assertTrue(shadowOf(throttled).isStoppedBySelf());

        // The forced start skips the throttle and starts a fetch, but this address is expected to
        // fail.
        store("NewUpdateLink", "http://127.0.0.1:9/setting.txt");
        MainService failed = start(true);
        assertNotNull(failed.settingsTask);
        // A failed fetch leaves UpdateCheckTime at its earlier value.
        assertEquals(lastCheck, setting("UpdateCheckTime"));
        assertTrue(shadowOf(failed).isStoppedBySelf());
    }

    @Test
    public void periodicJobStartsTheServiceAndSchedulesItself() {
        MainJobService job = Robolectric.buildService(MainJobService.class).create().get();
        // The job starts MainService with from_job_service, marks itself finished and schedules
        // its next run.
        assertTrue(job.onStartJob(null));

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MainService.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("from_job_service", false));
        assertTrue(shadowOf(job).getIsJobFinished());
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The next run is pending under the fixed id 110118 with a minimum delay of 35 minutes, 35
        // × 60 × 1000 = 2,100,000 ms.
        JobInfo next = scheduler.getPendingJob(110118);
        assertEquals(35 * 60 * 1000L, next.getMinLatencyMillis());
        assertEquals(MainJobService.class.getName(), next.getService().getClassName());
    }
}
