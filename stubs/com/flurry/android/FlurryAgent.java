/*
 * Stand-in for the Flurry analytics SDK, which can't be had here: build keeps the log settings,
 * the key and the listener, sessions start and end on the device, and events are written with
 * android.util.Log while logging is on. Nothing is sent.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public class FlurryAgent {

    private static Builder settings;
    private static int sessions;

    public static void logEvent(String eventId, boolean timed) {
        if (settings != null && settings.logEnabled) {
            Log.println(settings.logLevel, "FlurryAgent", "event " + eventId + (timed ? " (timed)" : ""));
        }
    }

    public static synchronized void onStartSession(Context context) {
        if (settings == null) {
            return;
        }
        sessions++;
        if (sessions == 1 && settings.listener != null) {
            settings.listener.onSessionStarted();
        }
    }

    public static synchronized void onEndSession(Context context) {
        if (sessions > 0) {
            sessions--;
        }
    }

    public static class Builder {
        boolean logEnabled;
        int logLevel = Log.WARN;
        FlurryAgentListener listener;
        String apiKey;

        public Builder withLogEnabled(boolean enabled) {
            logEnabled = enabled;
            return this;
        }

        public Builder withCaptureUncaughtExceptions(boolean capture) {
            return this;
        }

        public Builder withContinueSessionMillis(long millis) {
            return this;
        }

        public Builder withLogLevel(int level) {
            logLevel = level;
            return this;
        }

        public Builder withListener(FlurryAgentListener listener) {
            this.listener = listener;
            return this;
        }

        public void build(Context context, String apiKey) {
            this.apiKey = apiKey;
            synchronized (FlurryAgent.class) {
                settings = this;
                sessions = 0;
            }
        }
    }
}
