/*
 * Shows a full-screen dialog built from a push payload in the intent's jsonPayload extra, then
 * hands the user's choice to the MyHandleIntent service. onCreate unwraps a config object nested
 * inside the payload and picks one of two layouts. It applies colors, texts, an optional picture
 * and the close and action controls, then plays the notification sound. The action button, or the
 * whole box when enabled, runs launchHandler, which forwards the config, payload and install
 * details to the service and closes the dialog. The close icon only closes it. Analytics sessions
 * open in onStart and close in onStop.
 */
package com.obrevan.flashlight.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obrevan.flashlight.AppHelper;
import com.obrevan.flashlight.R;
import com.flurry.android.FlurryAgent;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class DialogNotifyActivity extends Activity {
    /**
     * Drives every display choice and is forwarded as receivedResult; it stays null when the
     * payload lacks the nested "a" entries, and onCreate then closes the activity.
     */
    JSONObject dialogConfig;
    /**
     * Comes from the "u" key of the payload's custom object, is null when that key is absent, and
     * is passed to the service unchanged.
     */
    String defaultUrl;
    /**
     * Picture width as a percentage of the usable screen width; 100 unless the config gives a
     * parsable integer.
     */
    int picFitPercent;


    /**
     * These three keep their defaults when the intent lacks the matching extra.
     */
    boolean dialogInstall = false;
    String installUrlFile = "";
    String picUrlFile = "";
    JSONObject payload;
    boolean notificationOpened;

    /**
     * overridePendingTransition must follow finish directly to replace the default closing
     * animation with a fade.
     */
    void dismiss() {
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * The base context is wrapped before any view is inflated, so the Calligraphy wrapper can
     * apply its fonts to every view this activity creates.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Sound plays unless playSound is exactly "0"; a missing key or any other value plays it. A
     * failed lookup, including a null ringtone, is caught and printed, so the dialog still shows.
     */
    void playNotificationSound() {
        int playNotificationSound = 1;
        if (dialogConfig != null && dialogConfig.has("playSound")) {
            String value = dialogConfig.optString("playSound", "");

            if (value.equalsIgnoreCase("0")) playNotificationSound = 0;
        }
        if (playNotificationSound > 0) {
            try {
                Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
                r.play();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Forwards the state gathered in onCreate as extras, so it must only run after onCreate has
     * set dialogConfig and payload; it then closes the dialog.
     */
    void launchHandler() {
        Intent it = new Intent(getApplicationContext(), MyHandleIntent.class);
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        it.putExtra("dialogInstall", dialogInstall);
        it.putExtra("installUrlFile", installUrlFile);
        it.putExtra("notificationOpenedRESTCall", notificationOpened);
        it.putExtra("receivedResult", dialogConfig.toString());
        it.putExtra("defaultUrl", defaultUrl);
        it.putExtra("OneSignal", true);
        it.putExtra("jsonPayload", payload.toString());

        // From Android 8.0 on, apps in the background may not start plain services, so
        // startForegroundService is used there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(it);
        } else {
            startService(it);
        }

        dismiss();
    }

    @Override
    public void onBackPressed() {
        // Back closes the dialog only when dialogBackBtn is "1"; otherwise the press is swallowed
        // and only the close icon or the action can leave.
        if (dialogConfig.has("dialogBackBtn")) {
            String value = dialogConfig.optString("dialogBackBtn", "");
            if (value.equalsIgnoreCase("1")) super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        if (intent.hasExtra("dialogInstall")) dialogInstall = intent.getBooleanExtra("dialogInstall", false);
        if (intent.hasExtra("installUrlFile")) installUrlFile = intent.getStringExtra("installUrlFile");
        if (intent.hasExtra("picUrlFile")) picUrlFile = intent.getStringExtra("picUrlFile");

        // Without jsonPayload nothing is built and the else branch at the end closes the activity.
        if (intent.hasExtra("jsonPayload")) {
            String buf = intent.getStringExtra("jsonPayload");
            try {
                payload = new JSONObject(buf);
                // The config sits two string layers deep: custom is a JSON string, its "a" is a
                // JSON string, and that object's "a" is again a string parsed as the config, e.g.
                // custom = {"a":"{\"a\":\"{\\\"dialogTheme\\\":\\\"2\\\"}\"}"}.
                if (payload.has("custom")) {
                    JSONObject custom = new JSONObject(payload.optString("custom"));
                    if (custom.has("u")) {
                        defaultUrl = custom.optString("u", null);
                    }
                    if (custom.has("a")) {
                        buf = custom.optString("a", "");
                        JSONObject json = new JSONObject(buf);
                        if (json.has("a")) {
                            buf = json.optString("a", "");
                            dialogConfig = new JSONObject(buf);
                        }
                    }
                }
            } catch (JSONException e) {
                // Malformed JSON at any of the layers closes the dialog before any layout is set.
                e.printStackTrace();
                dismiss(); return;
            }


            // Reached when custom or either "a" key is missing, since no exception is thrown then.
            if (dialogConfig == null) {
                dismiss();
                return;
            }

            int layout;

            // FLAG_TURN_SCREEN_ON lights the screen when the dialog opens; it is set only for "1".
            if (dialogConfig.has("wakeScreen")) {
                String value = dialogConfig.optString("wakeScreen", "");
                if (value.equalsIgnoreCase("1"))
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            }

            // Only a parsed value of 2 selects the second layout; a missing key, another number or
            // unparsable text keeps the first.
            int skin = 1;
            if (dialogConfig.has("dialogTheme")) {
                try {
                    String value = dialogConfig.optString("dialogTheme", "1");
                    skin = Integer.parseInt(value);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            if (skin == 2) {
                layout = R.layout.dialog_notify_activity2;
            } else {
                layout = R.layout.dialog_notify_activity;
            }
            setContentView(layout);

            LinearLayout insideBox = (LinearLayout) findViewById(R.id.inside_box);
            LinearLayout titleBox = (LinearLayout) findViewById(R.id.title_box);
            TextView title1 = (TextView) findViewById(R.id.title1);
            TextView title2 = (TextView) findViewById(R.id.title2);
            TextView txt = (TextView) findViewById(R.id.text);
            TextView go = (TextView) findViewById(R.id.go);
            ImageView pic = (ImageView) findViewById(R.id.pic);
            ImageView img = (ImageView) findViewById(R.id.close);


            String colorBtn = "bc104d";
            // Color.parseColor throws on text it cannot read, so each configured color is
            // test-parsed and falls back to the default hex on failure.
            if (dialogConfig.has("dialogThemeColorBtn")) {
                colorBtn = dialogConfig.optString("dialogThemeColorBtn", colorBtn);
                try {
                    Color.parseColor("#" + colorBtn);
                } catch (Exception e) {
                    e.printStackTrace();
                    colorBtn = "bc104d";
                }
            }

            String wColorTitle = "bc104d";
            if (dialogConfig.has("dialogThemeColorTitle")) {
                wColorTitle = dialogConfig.optString("dialogThemeColorTitle", wColorTitle);
                try {
                    Color.parseColor("#" + wColorTitle);
                } catch (Exception e) {
                    e.printStackTrace();
                    wColorTitle = "bc104d";
                }
            }

            GradientDrawable gd = new GradientDrawable();
            GradientDrawable gd2 = new GradientDrawable();
            GradientDrawable wgd = new GradientDrawable();

            // The second skin keeps square corners; the first rounds the button fully and the
            // title box only on top.
            if (skin != 2) {
                wgd.setCornerRadius(1);
                // For example, density 2.75 gives 8.25, truncated to 8 pixels.
                int intRadius = (int) (3 * getResources().getDisplayMetrics().density); // 3dp in pixels
                float radius = intRadius;
                // The eight values are x/y pairs for top-left, top-right, bottom-right and
                // bottom-left, so only the top corners round; this replaces the radius set just
                // above.
                float[] r = {radius, radius, radius, radius, 0, 0, 0, 0};
                wgd.setCornerRadii(r);

                gd.setCornerRadius(radius);
                gd2.setCornerRadius(radius);
            }

            wgd.setColor(Color.parseColor("#" + wColorTitle));
            titleBox.setBackgroundDrawable(wgd);


            gd.setColor(Color.parseColor("#" + colorBtn));
            // Prefixing "DD" to the last six digits forms #AARRGGBB with alpha 0xDD (221 of 255, about
            // 87% opaque) in place of any alpha given. For example, "bc104d" becomes "#DDbc104d" for
            // the pressed state.
            gd2.setColor(Color.parseColor("#DD" + colorBtn.substring(colorBtn.length() - 6)));

            StateListDrawable sld = new StateListDrawable();

            // States are matched in order and a pressed button is also enabled, so pressed must
            // come first or the darker color never shows.
            sld.addState(new int[]{android.R.attr.state_pressed}, gd2);
            sld.addState(new int[]{android.R.attr.state_enabled}, gd);
            go.setBackgroundDrawable(sld);

            // An empty or missing value hides the view rather than leaving a blank line.
            if (dialogConfig.has("myTitle") && dialogConfig.optString("myTitle", "").length() > 0) {
                title2.setText(dialogConfig.optString("myTitle", ""));

            } else {
                title2.setText("");
                title2.setVisibility(View.GONE);
            }

            if (dialogConfig.has("myAlert") && dialogConfig.optString("myAlert", "").length() > 0) {
                txt.setText(dialogConfig.optString("myAlert", ""));

                // Only left, right or center, in any case, change the alignment; other text leaves
                // the layout's gravity.
                if (dialogConfig.has("myAlertGravity") && dialogConfig.optString("myAlertGravity", "").length() > 0) {
                    String swGravity = dialogConfig.optString("myAlertGravity", "");
                    int align = -1;
                    if (swGravity.equalsIgnoreCase("left")) align = Gravity.LEFT;
                    else if (swGravity.equalsIgnoreCase("right")) align = Gravity.RIGHT;
                    else if (swGravity.equalsIgnoreCase("center")) align = Gravity.CENTER;

                    if (align > -1) txt.setGravity(align);
                }

            } else {
                txt.setText("");
                txt.setVisibility(View.GONE);
            }

            if (dialogConfig.has("dialogClickBtn") && dialogConfig.optString("dialogClickBtn", "").length() > 0) {
                go.setText(dialogConfig.optString("dialogClickBtn", ""));
            } else {
                // With no button label the whole button row is hidden, leaving the box click, if
                // enabled, as the only way to launch.
                go.setText("");
                LinearLayout go_box = (LinearLayout) findViewById(R.id.go_box);
                go_box.setVisibility(View.GONE);
            }


            if (dialogConfig.has("dialogTitle") && dialogConfig.optString("dialogTitle", "").length() > 0) {
                title1.setText(dialogConfig.optString("dialogTitle", ""));
            } else {
                title1.setText("");
                if (dialogConfig.has("dialogExitBtn")) {
                    String value = dialogConfig.optString("dialogExitBtn", "");
                    if (value.equalsIgnoreCase("0")) {
                        LinearLayout gl = (LinearLayout) findViewById(R.id.title_box);
                        gl.setVisibility(View.GONE);
                    }
                }
            }


            picFitPercent = 100;

            if (dialogConfig.has("picFitPercent")) {
                try {
                    String value = dialogConfig.optString("picFitPercent", "");
                    picFitPercent = Integer.parseInt(value);
                } catch (NumberFormatException e) {
                    picFitPercent = 100;
                    e.printStackTrace();
                }
            }

            // Paths of three characters or fewer are treated as no picture.
            if (picUrlFile != null && picUrlFile.length() > 3) {
                pic.setVisibility(View.VISIBLE);

                pic.setImageURI(Uri.parse(picUrlFile));

                // Posting defers sizing until the view is attached, so the picture's layout params
                // exist when changed.
                insideBox.post(new Runnable() {
                    @Override
                    public void run() {
                        BitmapFactory.Options bitmapOption = new BitmapFactory.Options();
                        // Reads only the image's dimensions without decoding pixels.
                        bitmapOption.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(new File(picUrlFile).getAbsolutePath(), bitmapOption);

                        int imageHeight = bitmapOption.outHeight;
                        int imageWidth = bitmapOption.outWidth;

                        // Example: screen width 1080, a 22dp margin of 66 pixels and picFitPercent
                        // 50 give (1080 - 66) * 0.5 = 507; a 400x300 image then gets height 507 *
                        // 300 / 400 = 380.
                        int picWidth = (int) ((AppHelper.getScreenSize(getApplicationContext())[0] - AppHelper.dpToPx(22)) * (picFitPercent / 100.0f));
                        int picHeight = (picWidth * imageHeight) / imageWidth;
                        ViewGroup.LayoutParams lp = pic.getLayoutParams();
                        lp.width = picWidth;
                        lp.height = picHeight;
                        pic.setLayoutParams(lp);
                    }
                });
            } else {
                pic.setVisibility(View.GONE);
            }


            int closeVisibility = View.VISIBLE;
            // Only "0" hides the close icon.
            if (dialogConfig.has("dialogExitBtn")) {
                String value = dialogConfig.optString("dialogExitBtn", "");
                if (value.equalsIgnoreCase("0")) closeVisibility = View.GONE;
            }
            img.setVisibility(closeVisibility);
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });


            go.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    launchHandler();
                }
            });

            // With "1", a tap anywhere in the box launches the handler just like the button.
            if (dialogConfig.has("dialogBoxClick")) {
                String value = dialogConfig.optString("dialogBoxClick", "");
                if (value.equalsIgnoreCase("1")) {

                    insideBox.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            launchHandler();
                        }
                    });
                }
            }

            // Sound plays after the layout is built, so it matches what the user sees.
            playNotificationSound();

        } else {
            // No payload extra means nothing to show.
            dismiss();
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Analytics session is tied to the visible lifetime and ended in onStop.
        FlurryAgent.onStartSession(this);

    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);

    }
}
