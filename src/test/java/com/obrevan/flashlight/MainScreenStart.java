/*
 * Draws the main screen into one bitmap, prints its visible texts, and when a dialog is showing,
 * dims the drawing and paints the dialog centred on top before saving the PNG. Both drawings share
 * one canvas, so the saved file holds the screen and the dialog together.
 */
package com.obrevan.flashlight;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

/**
 * The app's start in Robolectric, its host here: App from the manifest, then MainActivity opened
 * as the launcher would. It prints the texts on screen and writes target/main-screen.png.
 * A start, not a test: the README's start command runs it, the test command leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenStart {

    /**
     * Depth-first walk: a shown TextView with text is printed and not looked into further, and
     * each child of a ViewGroup is visited in order; hidden or empty TextViews print nothing.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    @Test
    public void start() throws Exception {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the size of the decor view as laid out by setup, and ARGB_8888 keeps an
        // alpha channel for the dim layer.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        screen.draw(canvas);
        System.out.println("Main screen:");
        printTexts(screen);

        // Robolectric keeps the latest dialog created; it is drawn only if it is still showing,
        // such as the first-start policy dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View box = dialog.getWindow().getDecorView();
            // The dialog window is not laid out against the screen here, so it is measured at
            // exactly nine tenths of the screen width and at most the screen height; a
            // 320-pixel-wide screen gives 320 * 9 / 10 = 288.
            int width = screen.getWidth() * 9 / 10;
            box.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(screen.getHeight(), View.MeasureSpec.AT_MOST));
            box.layout(0, 0, box.getMeasuredWidth(), box.getMeasuredHeight());
            // Darkens what is already drawn with black at alpha 0x99 before the dialog goes on
            // top.
            canvas.drawARGB(0x99, 0, 0, 0);
            // Centres the box by shifting it half the leftover width and half the leftover height.
            canvas.translate((screen.getWidth() - width) / 2f, (screen.getHeight() - box.getHeight()) / 2f);
            box.draw(canvas);
            System.out.println("Dialog on top:");
            printTexts(box);
        }
        // A relative path, resolved against the working directory, so the target folder must exist
        // when this runs.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/main-screen.png");
    }
}
