/*
 * Checks the two push-driven dialog activities and what their buttons and stats pass on.
 * DialogNotifyActivity reads a payload nested as JSON strings, which pushed builds, while
 * MyDialogNotifyActivity reads its config straight from receivedResult. The tests cover texts and
 * colours taken from the config, the second theme's layout, closing on missing or bad input, the
 * click that hands the config to MyHandleIntent, and the stat POST that reaches LocalServer acting
 * as the JVM's HTTP proxy.
 */
package com.obrevan.flashlight.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obrevan.flashlight.LocalServer;
import com.obrevan.flashlight.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DialogNotifyTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** A push payload with the dialog's config three levels deep, as DialogNotifyActivity reads it. */
    private static Intent pushed(JSONObject config) throws Exception {
        // Each level is a JSON string, not an object: jsonPayload holds custom, custom holds u and
        // a, and a holds a whose value is the config string; u is passed on later as the default
        // URL.
        JSONObject custom = new JSONObject().put("u", "https://default.example/")
                .put("a", new JSONObject().put("a", config.toString()).toString());
        return new Intent().putExtra("jsonPayload", new JSONObject().put("custom", custom.toString()).toString());
    }

    private static <T extends Activity> T show(Class<T> type, Intent intent) {
        // setClass points the given intent at the activity under test, so the caller's intent
        // object is changed, not copied.
        return Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int color(View view) {
        // getCurrent picks the drawable for the view's present state, so after a setState it
        // reflects that state's colour.
        return ((GradientDrawable) view.getBackground().getCurrent()).getColor().getDefaultColor();
    }

    @Test
    public void pushDialogShowsItsConfigAndItsButtonHandsItOn() throws Exception {
        JSONObject config = new JSONObject().put("dialogTitle", "پیام").put("myTitle", "نسخه تازه")
                .put("myAlert", "متن پیام").put("dialogClickBtn", "دریافت").put("playSound", "0")
                .put("dialogThemeColorTitle", "1565c0").put("dialogThemeColorBtn", "not-a-colour")
                .put("uri", "https://app.example/offer");
        DialogNotifyActivity activity = show(DialogNotifyActivity.class, pushed(config));

        assertEquals("پیام", text(activity, R.id.title1));
        assertEquals("نسخه تازه", text(activity, R.id.title2));
        assertEquals("متن پیام", text(activity, R.id.text));
        assertEquals("دریافت", text(activity, R.id.go));
        // A six-digit colour gets full opacity: 1565c0 becomes 0xFF1565C0.
        assertEquals(0xFF1565C0, color(activity.findViewById(R.id.title_box)));
        // A button colour that does not parse falls back to 0xFFBC104D.
        assertEquals(0xFFBC104D, color(activity.findViewById(R.id.go)));
        // This theme rounds the title box corners; theme two leaves the radii null.
        assertNotNull(((GradientDrawable) activity.findViewById(R.id.title_box).getBackground()).getCornerRadii());

        // Cleared so that the next started service is the one the click sends.
        shadowOf(app).clearStartedServices();
        activity.findViewById(R.id.go).performClick();
        // The click finishes the dialog and starts MyHandleIntent with the config string
        // unchanged, the payload's u as defaultUrl and the OneSignal flag set.
        assertTrue(activity.isFinishing());
        Intent handed = shadowOf(app).getNextStartedService();
        assertEquals(MyHandleIntent.class.getName(), handed.getComponent().getClassName());
        assertEquals(config.toString(), handed.getStringExtra("receivedResult"));
        assertEquals("https://default.example/", handed.getStringExtra("defaultUrl"));
        assertTrue(handed.getBooleanExtra("OneSignal", false));

        // The service opens the config's link.
        MyHandleIntent service = Robolectric.buildService(MyHandleIntent.class, handed).create().get();
        // Run directly on the service with the same intent the click started.
        service.onHandleIntent(handed);
        assertEquals("https://app.example/offer", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void themeTwoTakesTheOtherLayoutAndEmptyPartsAreHidden() throws Exception {
        // Theme two with the exit button turned off and no titles, text, button label or picture
        // in the config.
        DialogNotifyActivity activity = show(DialogNotifyActivity.class,
                pushed(new JSONObject().put("dialogTheme", "2").put("dialogExitBtn", "0")
                        .put("dialogThemeColorBtn", "80bc104d")));

        // Theme two puts the picture first inside inside_box.
        assertEquals(R.id.pic, ((ViewGroup) activity.findViewById(R.id.inside_box)).getChildAt(0).getId());
        assertNull(((GradientDrawable) activity.findViewById(R.id.title_box).getBackground()).getCornerRadii());
        // Each part with no config value is GONE, and so is close because dialogExitBtn is 0.
        for (int id : new int[]{R.id.title_box, R.id.title2, R.id.text, R.id.go_box, R.id.close, R.id.pic}) {
            assertEquals(View.GONE, activity.findViewById(id).getVisibility());
        }
        // Unlike a broken payload, a valid but sparse config keeps the dialog open.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void missingOrMalformedConfigClosesTheDialog() throws Exception {
        // No extra, custom that is not valid JSON, custom without a, receivedResult that is not
        // JSON, and no receivedResult at all each finish the activity at once.
        assertTrue(show(DialogNotifyActivity.class, new Intent()).isFinishing());
        assertTrue(show(DialogNotifyActivity.class, new Intent().putExtra("jsonPayload", "{\"custom\": \"{broken\"}")).isFinishing());
        assertTrue(show(DialogNotifyActivity.class, new Intent().putExtra("jsonPayload", "{\"custom\": \"{}\"}")).isFinishing());
        assertTrue(show(MyDialogNotifyActivity.class, new Intent().putExtra("receivedResult", "not json")).isFinishing());
        assertTrue(show(MyDialogNotifyActivity.class, new Intent()).isFinishing());
    }

    @Test
    public void ownDialogShowsItsConfigAndSendsItsStat() throws Exception {
        // asProxy sends the stat POST meant for the remote host to this local server.
        try (LocalServer stats = new LocalServer("ok").asProxy()) {
            JSONObject config = new JSONObject().put("id", "42").put("sendStat", "1").put("dialogTitle", "خبر")
                    .put("playSound", "0").put("dialogThemeColorBtn", "80bc104d");
            MyDialogNotifyActivity activity = show(MyDialogNotifyActivity.class,
                    new Intent().putExtra("receivedResult", config.toString()));
            assertEquals("خبر", text(activity, R.id.title1));
            View go = activity.findViewById(R.id.go);
            // 80bc104d keeps its 0x80 alpha; in the pressed state the same colour comes back with
            // alpha 0xDD.
            assertEquals(0x80BC104D, color(go));
            go.getBackground().setState(new int[]{android.R.attr.state_pressed});
            assertEquals(0xDDBC104D, color(go));
            // With no button label in the config, go_box is hidden although go still has its
            // colour.
            assertEquals(View.GONE, activity.findViewById(R.id.go_box).getVisibility());

            // The stat is sent off the main thread, so this polls up to 100 × 50 ms, five seconds,
            // for it to arrive.
            for (int i = 0; i < 100 && stats.requests.isEmpty(); i++) {
                Thread.sleep(50);
            }
            String request = stats.requests.get(0);
            // Through a proxy the request line carries the absolute URI, and the body carries
            // message_id, shown=1 and click=0.
            assertTrue(request, request.startsWith("POST http://remote-host.example/remote/stat/stat.php "));
            assertTrue(request, request.contains("message_id=42") && request.contains("shown=1") && request.contains("click=0"));
        }
    }
}
