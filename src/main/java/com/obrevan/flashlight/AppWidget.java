/*
 * Home-screen widget that toggles the camera torch through the legacy Camera API. onUpdate binds a
 * tap on the widget image to a FLASH_LISTENER broadcast sent back to this provider. onReceive
 * checks camera permission, reads the current flash mode, switches between torch and off, and
 * swaps the widget image. The open Camera and its parameters are static because the system creates
 * a new provider object for each broadcast, so the torch state lasts between taps until
 * turnOffFlash releases the camera.
 */
package com.obrevan.flashlight;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.IOException;

public class AppWidget extends AppWidgetProvider {

    public static Camera camera;
    public static Camera.Parameters cameraParameters;

    /**
     * Opens the camera only if none is held yet. Returns false when Camera.open throws, and leaves
     * camera null in that case.
     */
    public boolean openCamera() {
        if (camera == null) {
            try {
                camera = Camera.open();
                cameraParameters = camera.getParameters();
            } catch (RuntimeException e) {
                return false;
            }
        }
        return true;
    }

    public boolean hasFlash(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    public void turnOnFlash() {
        if (!openCamera())
            return;

        try {
            // The torch is driven through a preview with no visible view, so a SurfaceTexture on
            // texture name 0 serves as the preview target before startPreview.
            camera.setPreviewTexture(new SurfaceTexture(0));
        } catch (IOException e) {
            e.printStackTrace();
        }

        cameraParameters = camera.getParameters();
        cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        camera.setParameters(cameraParameters);
        camera.startPreview();
    }

    public void turnOffFlash() {
        if (camera == null)
            return;
        cameraParameters = camera.getParameters();
        cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(cameraParameters);
        camera.stopPreview();
        // Releasing the camera and clearing the static field means the next openCamera call opens
        // a fresh camera.
        camera.release();
        camera = null;
    }

    /**
     * Returns the live flash mode while the camera stays open. On any exception, or null
     * parameters, it releases the camera and reports FLASH_MODE_OFF.
     */
    public String getFlashMode() {
        try {
            if (camera == null) {
                if (openCamera()) {
                    cameraParameters = camera.getParameters();
                    if (cameraParameters != null)
                        return cameraParameters.getFlashMode();
                }
            } else {
                cameraParameters = camera.getParameters();
                if (cameraParameters != null)
                    return cameraParameters.getFlashMode();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (camera != null) {
            camera.release();
            camera = null;
        }
        return Camera.Parameters.FLASH_MODE_OFF;
    }

    @Override
    public void onEnabled(Context context) {
        // Enter relevant functionality for when the first widget is created
    }

    @Override
    public void onDisabled(Context context) {
        // Enter relevant functionality for when the last widget is disabled
        turnOffFlash();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        final String action = intent.getAction();
        if (action != null && action.equals("FLASH_LISTENER")) {
            // Without camera permission, the tap opens MainActivity with from_widget set.
            // FLAG_ACTIVITY_NEW_TASK is required because a receiver context has no task.
            if (!AppHelper.hasCameraPermission(context)) {
                Intent startIntent = new Intent(context, MainActivity.class);
                startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startIntent.putExtra("from_widget", true);
                context.startActivity(startIntent);
                return;
            }
            if (hasFlash(context) && openCamera()) {
                RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.app_widget);
                int imageId = R.drawable.flash_widget_off;
                // FLASH_MODE_OFF switches the torch on and shows the on image. Any other mode
                // switches it off and keeps the off image. A short toast announces the new state.
                switch (getFlashMode()) {
                    case Camera.Parameters.FLASH_MODE_OFF:
                        imageId = R.drawable.flash_widget_on;
                        turnOnFlash();
                        AppHelper.showToast(context, "چراغ قوه روشن", Toast.LENGTH_SHORT);
                        break;
                    default:
                        turnOffFlash();
                        AppHelper.showToast(context, "چراغ قوه خاموش", Toast.LENGTH_SHORT);
                        break;
                }

                views.setImageViewResource(R.id.widget_flash_img, imageId);
                // Instruct the widget manager to update the widget
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                // Updating by ComponentName refreshes every placed instance of this widget at
                // once.
                appWidgetManager.updateAppWidget(new ComponentName(context, AppWidget.class), views);
            }
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

// Construct the RemoteViews object
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.app_widget);
// add button click listener intent

        Intent intent = new Intent(context, AppWidget.class);
        // The custom action lets onReceive tell a tap apart from the standard widget broadcasts.
        intent.setAction("FLASH_LISTENER");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        views.setOnClickPendingIntent(R.id.widget_flash_img, pendingIntent);

// Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(new ComponentName(context, AppWidget.class), views);
    }

}
