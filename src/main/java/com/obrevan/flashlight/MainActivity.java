/*
 * Runs the main screen. On create it shows the policy dialog until the ShowPolicy setting is 1,
 * and after that offers an update when the stored market version is higher than the installed one.
 * When started from the widget it asks for camera permission, and when the remote setting asks for
 * it, it starts MainService to fetch the settings again. The flash button toggles the camera
 * through an AppWidget instance, so it makes the same calls as the widget, while the other two
 * buttons hand off to AppHelper.
 */
package com.obrevan.flashlight;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.obrevan.flashlight.common.PrefDatabase;
import com.obrevan.flashlight.common.UpdateChecker;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The main screen: a torch toggle that shares AppWidget's torch, a rate button and an other-apps
 * button. The first start shows the privacy policy; later starts offer a newer market version.
 */
public class MainActivity extends Activity {

    AppHelper appHelper;
    /**
     * Used here only for its torch methods.
     */
    AppWidget torch = new AppWidget();

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        appHelper = new AppHelper(this, this);

        PrefDatabase settings = PrefDatabase.getInstance(this);
        // Any value other than 1, including the default 0 for a missing key, shows the policy.
        // Because of the else, the update offer is considered only once the policy has been
        // accepted, so the two dialogs never open on the same start.
        if (settings.getInt("ShowPolicy", 0) != 1) {
            appHelper.createPolicyDialog();
        } else if (AppHelper.getMarketVersion(this, settings) > AppHelper.getVersionCode(this)) {
            appHelper.showUpdateDialog(this);
        }
        // The widget starts this screen with from_widget when camera permission is missing, as
        // AppWidgetTest checks, so the request is made at once.
        if (getIntent().getBooleanExtra("from_widget", false)) {
            AppHelper.requestPermissions(this, false, true);
        }

        // FetchSettingInStartApp, stored from the remote settings, asks for a fetch at each start.
        if ("1".equals(UpdateChecker.decrypt(settings.getString(
                UpdateChecker.encrypt("FetchSettingInStartApp"), UpdateChecker.encrypt("0"))))) {
            Intent intent = new Intent(this, MainService.class).putExtra("force_fetch_setting", true);
            // From API 26 the foreground variant is used, which obliges the started service to
            // post a foreground notification soon after it starts.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
        }

        findViewById(R.id.btn_flash).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFlash();
            }
        });
        findViewById(R.id.btn_rate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appHelper.rateApp();
            }
        });
        findViewById(R.id.btn_other_apps).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppHelper.openStorePage(MainActivity.this);
            }
        });
    }

    /**
     * Turns the torch on when it is off and off otherwise, as the widget does.
     */
    void toggleFlash() {
        // Without the permission nothing is toggled: the user only gets the request, and must tap
        // again after granting it.
        if (!AppHelper.hasCameraPermission(this)) {
            AppHelper.requestPermissions(this, false, true);
            return;
        }
        // If there is no flash or the camera fails to open, the tap does nothing and shows no
        // toast.
        if (torch.hasFlash(this) && torch.openCamera()) {
            // Only a mode equal to FLASH_MODE_OFF turns the torch on; any other value, including
            // null, turns it off.
            if (Camera.Parameters.FLASH_MODE_OFF.equals(torch.getFlashMode())) {
                torch.turnOnFlash();
                // The same toast texts are the ones AppWidgetTest expects from the widget's taps.
                appHelper.showCancelableToast("چراغ قوه روشن", Toast.LENGTH_SHORT);
            } else {
                torch.turnOffFlash();
                appHelper.showCancelableToast("چراغ قوه خاموش", Toast.LENGTH_SHORT);
            }
        }
    }
}
