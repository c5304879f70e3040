/*
 * Stand-in for the Pushe push SDK, which can't be had here: this install's id and its topics are
 * kept in the "Pushe" prefs on the device.
 */
package co.ronash.pushe;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class Pushe {

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("Pushe", Context.MODE_PRIVATE);
    }

    /**
     * showDialog is ignored in this stub, while the Pushe SDK uses it to decide whether to show
     * the user a dialog when Google Play services is missing.
     */
    public static synchronized void initialize(Context context, boolean showDialog) {
        getPusheId(context);
        prefs(context).edit().putBoolean("initialized", true).commit();
    }

    public static boolean isPusheInitialized(Context context) {
        return prefs(context).getBoolean("initialized", false);
    }

    /**
     * Made once for this install and kept.
     */
    public static synchronized String getPusheId(Context context) {
        String id = prefs(context).getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs(context).edit().putString("id", id).commit();
        }
        return id;
    }

    public static void subscribe(Context context, String topic) {
        changeTopic(context, topic, true);
    }

    public static void unsubscribe(Context context, String topic) {
        changeTopic(context, topic, false);
    }

    private static synchronized void changeTopic(Context context, String topic, boolean subscribed) {
        Set<String> topics = new HashSet<>(prefs(context).getStringSet("topics", new HashSet<String>()));
        if (subscribed) {
            topics.add(topic);
        } else {
            topics.remove(topic);
        }
        prefs(context).edit().putStringSet("topics", topics).commit();
    }
}
