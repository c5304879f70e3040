/*
 * Drives MainActivity through its first-start policy dialog, the camera permission flow through
 * Dexter, the torch toggle, the update offer, the widget start and the store links. setUp clears
 * the static camera and every recorded activity and service start, so each test's
 * getNextStartedActivity or getNextStartedService reads only what that test caused. Stored
 * preferences choose the path a start takes: ShowPolicy 1 skips the policy dialog, and encoded
 * keys seed the market version or the fetch-on-start flag. answerPermissionRequest plays the
 * system's part whenever the activity asks Dexter for a permission, and torchOff puts the shared
 * camera in the off state first.
 */
package com.obrevan.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.karumi.dexter.DexterActivity;
import com.obrevan.flashlight.common.PrefDatabase;
import com.obrevan.flashlight.common.UpdateChecker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The store the tests seed before building MainActivity and read back afterwards, obtained
     * through getInstance with the test application.
     */
    private final PrefDatabase settings = PrefDatabase.getInstance(app);

    @Before
    public void setUp() {
        // AppWidget.camera is static, so a camera opened by one test would otherwise still be
        // there in the next; the toggle test expects it to go back to null.
        AppWidget.camera = null;
        // Drops starts left from earlier work, so the next-started lookups return only intents
        // caused by this test.
        shadowOf(app).clearNextStartedActivities();
        shadowOf(app).clearStartedServices();
        // Every test starts with a flash reported; toggleTurnsTheSharedTorchOnAndOff switches it
        // off later to check that the camera stays closed.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
    }

    /** Answers the permission request that Dexter's activity makes, as the system would. */
    static void answerPermissionRequest(Application app, boolean grant) {
        // Runs pending main-looper work first, so that the activity's request to Dexter has really
        // been started before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent request = shadowOf(app).getNextStartedActivity();
        // Fails at once if anything other than Dexter's activity was started next.
        assertEquals(DexterActivity.class.getName(), request.getComponent().getClassName());
        DexterActivity dexter = Robolectric.buildActivity(DexterActivity.class, request).setup().get();
        // Dexter's activity makes its permission request during setup, and its shadow records that
        // request with its code.
        ShadowActivity.PermissionsRequest asked = shadowOf(dexter).getLastRequestedPermission();
        // One result per requested permission, all granted or all denied, in the order they were
        // asked.
        int[] results = new int[asked.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            // Granting must also change the shadow application's state, or later checks such as
            // AppHelper.hasCameraPermission would still see the permission missing; a denial
            // leaves that state as it was.
            shadowOf(app).grantPermissions(asked.requestedPermissions);
        }
        // Delivers the results as the system callback would, using the request code Dexter used.
        dexter.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
        // Lets the callbacks posted back to the main thread run before the caller looks at dialogs
        // or started activities.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A torch that is off, as on a device; Robolectric's camera opens in "auto". */
    static void torchOff() {
        // Opening through AppWidget fills its static camera and cameraParameters, which the
        // activity's toggle then uses.
        new AppWidget().openCamera();
        AppWidget.cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        AppWidget.camera.setParameters(AppWidget.cameraParameters);
    }

    @Test
    public void firstStartShowsThePolicyAndAcceptingAsksForPermissions() {
        // ShowPolicy is unset here, so setup shows the policy dialog first.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog policy = ShadowDialog.getLatestDialog();
        // The description's fixed opening text is what identifies the dialog as the policy one.
        assertTrue(((TextView) policy.findViewById(R.id.desc)).getText().toString().startsWith("این برنامه"));

        // Accepting stores ShowPolicy as 1, and the rationale dialog then appears before any
        // system request.
        policy.findViewById(R.id.btn_ok).performClick();
        assertEquals(1, settings.getInt("ShowPolicy", 0));
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(rationale.isShowing());
        // The positive button hands over to Dexter, which starts its own activity.
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Denied for good: the settings dialog offers the app's settings screen.
        answerPermissionRequest(app, false);
        AlertDialog denied = (AlertDialog) ShadowDialog.getLatestDialog();
        // The denial brings up a second, separate dialog rather than showing the rationale again.
        assertTrue(denied != rationale && denied.isShowing());
        denied.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The settings screen is started for a result, and the activity stays open while it is
        // shown.
        Intent settingsScreen = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settingsScreen.getAction());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void decliningThePolicyClosesTheScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_close).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void toggleTurnsTheSharedTorchOnAndOff() {
        // Policy accepted and camera granted beforehand, so setup goes straight to the main
        // screen.
        settings.putInt("ShowPolicy", 1);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Robolectric's camera opens in auto mode, so it is forced off here and the first click
        // then starts from off.
        torchOff();

        activity.findViewById(R.id.btn_flash).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, AppWidget.camera.getParameters().getFlashMode());
        assertEquals("چراغ قوه روشن", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.btn_flash).performClick();
        // The second click turns the torch off by releasing the camera, which leaves the static
        // field null instead of only changing the flash mode.
        assertEquals(null, AppWidget.camera);
        assertEquals("چراغ قوه خاموش", ShadowToast.getTextOfLatestToast());

        // Without a flash the camera is not opened, so other apps keep it.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false);
        activity.findViewById(R.id.btn_flash).performClick();
        assertEquals(null, AppWidget.camera);
    }

    @Test
    public void toggleWithoutCameraPermissionAsksForIt() {
        settings.putInt("ShowPolicy", 1);
        // No camera grant here, so the click below leads to a permission request instead of the
        // torch.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        torchOff();
        activity.findViewById(R.id.btn_flash).performClick();

        answerPermissionRequest(app, true);
        assertTrue(AppHelper.hasCameraPermission(app));
        // After the grant the torch is still off: the click that caused the request does not also
        // switch it on.
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, AppWidget.camera.getParameters().getFlashMode());
    }

    @Test
    public void higherMarketVersionOffersTheUpdateAndItsButtonOpensTheMarket() {
        settings.putInt("ShowPolicy", 1);
        // Key and value are both passed through UpdateChecker.encrypt, the form the activity
        // reads; a stored market version of 5 is enough for it to offer the update on start.
        settings.putString(UpdateChecker.encrypt("VerMarket9"), UpdateChecker.encrypt("5"));
        Robolectric.buildActivity(MainActivity.class).setup();

        MaterialDialog update = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("بروزرسانی", update.getTitleView().getText().toString());
        update.getActionButton(DialogAction.POSITIVE).performClick();
        // The positive action opens this package's market page.
        assertEquals("market://details?id=com.obrevan.flashlight", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void widgetStartAsksForTheCameraAndStoredSettingForcesAFetch() {
        settings.putInt("ShowPolicy", 1);
        settings.putString(UpdateChecker.encrypt("FetchSettingInStartApp"), UpdateChecker.encrypt("1"));
        // The from_widget extra marks the launch as coming from the widget.
        Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("from_widget", true)).setup();

        Intent fetch = shadowOf(app).getNextStartedService();
        assertEquals(MainService.class.getName(), fetch.getComponent().getClassName());
        // The stored FetchSettingInStartApp value of 1 makes the start pass force_fetch_setting to
        // MainService.
        assertTrue(fetch.getBooleanExtra("force_fetch_setting", false));
        // A widget start also asks for the camera; answering it finishes Dexter's pending request.
        answerPermissionRequest(app, true);
    }

    @Test
    public void rateAndOtherAppsOpenTheStore() {
        settings.putInt("ShowPolicy", 1);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.btn_rate).performClick();
        assertEquals("market://details?id=com.obrevan.flashlight", shadowOf(app).getNextStartedActivity().getDataString());
        activity.findViewById(R.id.btn_other_apps).performClick();
        // Both buttons lead to the same market page for this package.
        assertEquals("market://details?id=com.obrevan.flashlight", shadowOf(app).getNextStartedActivity().getDataString());
    }
}
