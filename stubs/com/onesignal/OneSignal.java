/*
 * Stand-in for the OneSignal push SDK (3.x API), which can't be had here: it keeps the handlers
 * that init() registers and this device's tags, and handleNotification is the push service's side,
 * delivering a notification and, when the user opens it, opening it.
 */
package com.onesignal;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

public class OneSignal {

    public enum OSInFocusDisplayOption {
        None, InAppAlert, Notification
    }

    public interface NotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenResult result);
    }

    public interface NotificationReceivedHandler {
        void notificationReceived(OSNotification notification);
    }

    private static Builder current;

    public static Builder startInit(Context context) {
        return new Builder(context.getApplicationContext());
    }

    /**
     * Merges the tags into this device's tags, kept as JSON under "tags" in the "OneSignal" prefs.
     */
    public static synchronized void sendTags(JSONObject tags) {
        if (current == null) {
            return;
        }
        SharedPreferences prefs = current.context.getSharedPreferences("OneSignal", Context.MODE_PRIVATE);
        try {
            JSONObject all = new JSONObject(prefs.getString("tags", "{}"));
            for (Iterator<String> keys = tags.keys(); keys.hasNext(); ) {
                String key = keys.next();
                all.put(key, tags.get(key));
            }
            prefs.edit().putString("tags", all.toString()).commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The push service's side: the notification reaches the received handler; when action is not
     * null the user opened it, and the result reaches the opened handler.
     */
    public static void handleNotification(OSNotificationPayload payload, OSNotificationAction action) {
        if (current == null) {
            return;
        }
        OSNotification notification = new OSNotification();
        notification.payload = payload;
        if (current.receivedHandler != null) {
            current.receivedHandler.notificationReceived(notification);
        }
        if (action != null && current.openedHandler != null) {
            OSNotificationOpenResult result = new OSNotificationOpenResult();
            result.notification = notification;
            result.action = action;
            current.openedHandler.notificationOpened(result);
        }
    }

    public static class Builder {
        final Context context;
        NotificationOpenedHandler openedHandler;
        NotificationReceivedHandler receivedHandler;

        Builder(Context context) {
            this.context = context;
        }

        public Builder setNotificationOpenedHandler(NotificationOpenedHandler handler) {
            openedHandler = handler;
            return this;
        }

        public Builder setNotificationReceivedHandler(NotificationReceivedHandler handler) {
            receivedHandler = handler;
            return this;
        }

        public Builder disableGmsMissingPrompt(boolean disable) {
            return this;
        }

        public Builder filterOtherGCMReceivers(boolean filter) {
            return this;
        }

        public Builder inFocusDisplaying(OSInFocusDisplayOption option) {
            return this;
        }

        public void init() {
            synchronized (OneSignal.class) {
                current = this;
            }
        }
    }
}
