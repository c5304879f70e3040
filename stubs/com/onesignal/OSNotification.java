/* Stand-in for the OneSignal push SDK: a notification as the handlers get it. */
package com.onesignal;

public class OSNotification {
    public OSNotificationPayload payload;
}
