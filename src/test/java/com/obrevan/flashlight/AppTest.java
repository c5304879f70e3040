/*
 * Robolectric tests of App's startup and of its handling of opened notifications. The first test
 * reads the OneSignal and Pushe SharedPreferences to check the tags and topics set at start and
 * the MainService launch, then the topics after App's purchase and install-age flags change. The
 * second passes opens to OneSignal.handleNotification and checks which activities start, including
 * a delayed second link. Both join named background threads and advance the main looper, so they
 * depend on those thread names and delays.
 */
package com.obrevan.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;

import co.ronash.pushe.Pushe;

import com.onesignal.OSNotificationAction;
import com.onesignal.OSNotificationPayload;
import com.onesignal.OneSignal;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Set;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * Robolectric creates this application before each test, so App's startup has already run when
     * a test body begins.
     */
    private final App app = (App) RuntimeEnvironment.getApplication();

    /**
     * Waits up to 5 seconds for each live thread with that name. When none is running, for example
     * because it already finished, it returns at once.
     */
    static void joinThread(String name) throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals(name)) {
                thread.join(5000);
            }
        }
    }

    @Test
    public void startSendsTagsStartsServiceAndSubscribesTopicsOncePusheIsReady() throws Exception {
        // OneSignal's tags are read back from its prefs as a JSON string.
        JSONObject tags = new JSONObject(app.getSharedPreferences("OneSignal", 0).getString("tags", "{}"));
        assertEquals("google", tags.getString("market"));
        assertEquals(app.getPackageName(), tags.getString("package_name"));
        assertEquals("1", tags.getString("ver_code"));
        assertEquals("null", tags.getString("connection_type"));
        assertEquals(MainService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        SharedPreferences pushe = app.getSharedPreferences("Pushe", 0);
        // The topics are still empty after Pushe's initialize thread ends. They are subscribed
        // only after a delayed main-looper step, which the 3-second idle runs, and then the
        // subscribe thread is joined.
        joinThread("Pushe.initialize");
        assertTrue(pushe.getStringSet("topics", Set.of()).isEmpty());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        joinThread("Pushe.subscribe");

        Set<String> topics = pushe.getStringSet("topics", Set.of());
        assertEquals(Set.of("google", "free", "nowifi", "user1", "user2", "user3", "user7", "user10"), topics);
        tags = new JSONObject(app.getSharedPreferences("OneSignal", 0).getString("tags", "{}"));
        // Checked only after subscribing, when Pushe has given the app an id.
        assertEquals(Pushe.getPusheId(app), tags.getString("pusheId"));

        // A fresh install of a paying user: every install bucket, no free-user topic.
        app.purchased = true;
        app.installedWithin1Day = app.installedWithin2Days = app.installedWithin3Days = true;
        app.installedWithin7Days = app.installedWithin10Days = true;
        // The topic set is replaced: purchased appears in place of free, and the install buckets
        // in place of the user buckets.
        app.subscribePushTags();
        assertEquals(Set.of("google", "purchased", "nowifi", "install1day", "install2day", "install3day",
                "install7day", "install10day"), pushe.getStringSet("topics", Set.of()));
    }

    /** Opens a notification whose data carries config, as a string under "a", when not null. */
    private Intent open(JSONObject config, OSNotificationAction.ActionType type, String actionId) throws Exception {
        OSNotificationPayload payload = new OSNotificationPayload();
        // A null config gives empty additional data, so only the launch URL is available.
        payload.additionalData = config == null ? new JSONObject() : new JSONObject().put("a", config.toString());
        payload.launchURL = "https://launch.example/page";
        OSNotificationAction action = new OSNotificationAction();
        action.type = type;
        action.actionID = actionId;
        OneSignal.handleNotification(payload, action);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void openedNotificationOpensItsLinks() throws Exception {
        shadowOf(app).clearNextStartedActivities();
        // A taken action with the cancel id starts no activity.
        assertNull(open(null, OSNotificationAction.ActionType.ActionTaken, "cancel"));

        assertEquals("https://launch.example/page", open(null, OSNotificationAction.ActionType.Opened, null).getDataString());

        JSONObject config = new JSONObject().put("uri", "https://app.example/1");
        assertEquals("https://app.example/1", open(config, OSNotificationAction.ActionType.Opened, null).getDataString());
        // A config without firstUri opens its uri once, with no second activity queued.
        assertNull(shadowOf(app).getNextStartedActivity());
        // A later notification without data opens its own launch URL.
        assertEquals("https://launch.example/page", open(null, OSNotificationAction.ActionType.Opened, null).getDataString());

        // With firstUri and doubleOpenDelay 2, firstUri opens at once and uri only after 2 seconds
        // of main-looper time: there is nothing at 1 second and the second link at 2 seconds.
        config.put("firstUri", "https://app.example/first").put("uri", "https://app.example/2").put("doubleOpenDelay", 2);
        assertEquals("https://app.example/first", open(config, OSNotificationAction.ActionType.Opened, null).getDataString());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull(shadowOf(app).getNextStartedActivity());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("https://app.example/2", shadowOf(app).getNextStartedActivity().getDataString());
    }
}
