/*
 * Checks that UpdateChecker's encoding of preference keys and values is repeatable and reversible,
 * and the push stat it posts. The stat test waits for the task, idles the main looper so the
 * completion callback runs, then reads the request LocalServer captured as the HTTP proxy; a
 * stored SendStat of 0 then keeps StatsSender from sending.
 */
package com.obrevan.flashlight.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.obrevan.flashlight.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void settingsEncodingRoundTripsAndRefusesGarbage() {
        String key = UpdateChecker.encrypt("VerMarket9");
        // Equal input gives equal output, which lets encoded keys be looked up again.
        assertEquals(key, UpdateChecker.encrypt("VerMarket9"));
        assertNotEquals("VerMarket9", key);
        assertEquals("بروزرسانی 12", UpdateChecker.decrypt(UpdateChecker.encrypt("بروزرسانی 12")));
        // Input that encrypt did not produce decodes to null.
        assertNull(UpdateChecker.decrypt("not encrypted"));
        assertNull(UpdateChecker.decrypt("AAAA"));
    }

    @Test
    public void pushStatIsPostedUnlessSendStatIsOff() throws Exception {
        try (LocalServer stats = new LocalServer("ok").asProxy()) {
            AtomicBoolean finished = new AtomicBoolean();
            // get waits for the background work; the callback runs only once the main looper is
            // idled.
            new UpdateChecker(app, null, null, 3, () -> finished.set(true)).execute("7", "1", "0").get(10, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(finished.get());
            String request = stats.requests.get(0);
            assertTrue(request, request.contains("tag=push_stat") && request.contains("message_id=7") && request.contains("app_ver=1.0"));

            // SendStat is stored encoded as 0, so the next stat call adds no request.
            PrefDatabase.getInstance(app).putString(UpdateChecker.encrypt("SendStat"), UpdateChecker.encrypt("0"));
            StatsSender.sendPushStat(app, 1, 0, 8);
            assertEquals(1, stats.requests.size());
        }
    }
}
