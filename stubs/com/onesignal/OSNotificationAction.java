/* Stand-in for the OneSignal push SDK: how the user opened a notification. */
package com.onesignal;

public class OSNotificationAction {

    public enum ActionType {
        Opened, ActionTaken
    }

    public ActionType type;
    public String actionID;
}
