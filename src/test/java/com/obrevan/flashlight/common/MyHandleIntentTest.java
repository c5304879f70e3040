/*
 * Checks three routes MyHandleIntent takes, chosen by intent extras: an update notice opens the
 * market page, an install dialog opens the downloaded APK through the file provider, and a dialog
 * config without a uri falls back to defaultUrl or MainActivity. handle builds the service,
 * asserts it posted a foreground notification on create, runs onHandleIntent directly and returns
 * the activity it started.
 */
package com.obrevan.flashlight.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.obrevan.flashlight.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MyHandleIntentTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private Intent handle(Intent intent) {
        MyHandleIntent service = Robolectric.buildService(MyHandleIntent.class, intent).create().get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        service.onHandleIntent(intent);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void updateNoticeOpensTheMarket() {
        Intent market = handle(new Intent().putExtra("fromUpdateNotify", true));
        assertEquals("market://details?id=com.obrevan.flashlight", market.getDataString());
    }

    @Test
    public void installDialogInstallsItsDownloadedApk() throws Exception {
        // An empty file is enough, since only its path is turned into a content URI.
        File apk = new File(app.getFilesDir(), "/apk/offer.apk");
        apk.getParentFile().mkdirs();
        apk.createNewFile();
        Intent install = handle(new Intent().putExtra("dialogInstall", true).putExtra("installUrlFile", apk.getPath()));
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The file under getFilesDir is exposed as files/apk/offer.apk under the app's
        // fileprovider authority.
        assertEquals("content://com.obrevan.flashlight.fileprovider/files/apk/offer.apk", install.getDataString());
    }

    @Test
    public void dialogWithoutLinkOpensDefaultUrlOrTheMainScreen() {
        // The config {} has no uri, so defaultUrl is opened when given, and MainActivity
        // otherwise.
        Intent fallback = handle(new Intent().putExtra("receivedResult", "{}").putExtra("defaultUrl", "https://default.example/"));
        assertEquals("https://default.example/", fallback.getDataString());

        Intent main = handle(new Intent().putExtra("receivedResult", "{}"));
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
    }
}
