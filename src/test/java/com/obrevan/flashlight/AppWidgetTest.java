/*
 * Robolectric tests of the widget's tap handling. The WidgetHost shadow sends updates addressed to
 * the provider on to each widget id, so getViewFor returns the current views. Before each test a
 * widget is placed on a device that reports a flash, and AppWidget's static camera is cleared.
 * Each tap clicks the image and idles the main looper; the tests then check the image, the flash
 * mode and the toast, or the MainActivity launch when permission is missing.
 */
package com.obrevan.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

/**
 * WidgetHost replaces Robolectric's AppWidgetManager shadow for this class only.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppWidgetTest.WidgetHost.class)
public class AppWidgetTest {

    /** A home screen's part: views sent for the provider reach each of its widgets. */
    @Implements(AppWidgetManager.class)
    public static class WidgetHost extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // Passes the views on to every id placed for the provider, which lets the test read
            // updates sent by ComponentName.
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowAppWidgetManager widgets;
    private int widgetId;

    @Before
    public void placeWidget() {
        // The camera is static, so a state left by an earlier test would otherwise carry over.
        AppWidget.camera = null;
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        widgetId = widgets.createWidget(AppWidget.class, R.layout.app_widget);
    }

    private View tap() {
        widgets.getViewFor(widgetId).findViewById(R.id.widget_flash_img).performClick();
        // Runs the work the click posts to the main looper before the views are read again.
        shadowOf(Looper.getMainLooper()).idle();
        return widgets.getViewFor(widgetId).findViewById(R.id.widget_flash_img);
    }

    @Test
    public void tapTogglesTheTorchAndSwapsTheImage() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        MainActivityTest.torchOff();

        ImageView on = (ImageView) tap();
        assertEquals(R.drawable.flash_widget_on, shadowOf(on.getDrawable()).getCreatedFromResId());
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, AppWidget.camera.getParameters().getFlashMode());
        assertEquals("چراغ قوه روشن", ShadowToast.getTextOfLatestToast());

        ImageView off = (ImageView) tap();
        assertEquals(R.drawable.flash_widget_off, shadowOf(off.getDrawable()).getCreatedFromResId());
        // Turning the torch off leaves the static camera null.
        assertNull(AppWidget.camera);
        assertEquals("چراغ قوه خاموش", ShadowToast.getTextOfLatestToast());

        MainActivityTest.torchOff();
        tap();
        // After one more tap to turn it on, disabling the widget clears the camera as well.
        new AppWidget().onDisabled(app);
        assertNull(AppWidget.camera);
    }

    @Test
    public void tapWithoutCameraPermissionOpensTheMainScreenAndWithoutFlashLeavesTheCamera() {
        shadowOf(app).clearNextStartedActivities();
        tap();
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // from_widget makes MainActivity ask for the permission as soon as it starts.
        assertTrue(main.getBooleanExtra("from_widget", false));

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false);
        tap();
        // Without the flash feature, the tap leaves the camera null even though permission is
        // granted.
        assertNull(AppWidget.camera);
    }
}
