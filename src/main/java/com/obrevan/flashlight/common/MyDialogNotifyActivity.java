/*
 * Shows the same styled notification dialog as the payload-based activity, but reads its config
 * directly as JSON from the receivedResult extra and can report a statistic once shown. onCreate
 * parses the config and takes the numeric id and sendStat values. It builds one of two layouts
 * with colors, texts, picture and controls, plays the sound, then marks the activity ready and
 * calls sendStats. The action button, or the box when enabled, runs launchHandler, which passes
 * the config and install details to MyHandleIntent with the OneSignal extra set to false and
 * closes the dialog.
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

import java.io.File;

import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class MyDialogNotifyActivity extends Activity {
	JSONObject dialogConfig;
	String defaultUrl;
	int picFitPercent;
	/**
	 * Taken from the config's "id"; stays 0 when missing or not an integer.
	 */
	int notificationId = 0;

	boolean dialogInstall = false;
	String installUrlFile = "";
	String picUrlFile = "";

	boolean notificationOpened;
	/**
	 * Any nonzero parsed value enables the statistic; 0 or unparsable text leaves it off.
	 */
	int sendStat = 0;
	/**
	 * Set only at the end of a successful onCreate, so sendStats does nothing before the dialog is
	 * built.
	 */
	boolean ready;

	/**
	 * overridePendingTransition must follow finish directly to swap the closing animation for a
	 * fade.
	 */
	void dismiss() {
		finish();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		// Wrapping here, before inflation, lets the Calligraphy wrapper style every view.
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}

	/**
	 * Plays unless playSound is exactly "0"; lookup or playback failures, including a null
	 * ringtone, are caught so the dialog still shows.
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
	 * Relies on dialogConfig set in onCreate; it sends no jsonPayload extra, unlike the
	 * payload-based activity.
	 */
	void launchHandler() {
		Intent it = new Intent(getApplicationContext(), MyHandleIntent.class);
		it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		it.putExtra("dialogInstall", dialogInstall);
		it.putExtra("installUrlFile", installUrlFile);
		it.putExtra("notificationOpenedRESTCall", notificationOpened);
		it.putExtra("receivedResult", dialogConfig.toString());
		it.putExtra("defaultUrl", defaultUrl);
		it.putExtra("OneSignal", false);

		// Android 8.0 and later block plain service starts from the background, hence
		// startForegroundService there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			startForegroundService(it);
		} else {
			startService(it);
		}

		dismiss();
	}

	void sendStats() {
		// Both conditions are needed: ready guards against calls before setup, sendStat against
		// configs that did not ask for it.
		if (ready && sendStat != 0) {
			// The id goes as text, so id 42 is sent as "42", followed by the fixed "1" and "0"
			// arguments.
			final String messageId = "" + notificationId;
			UpdateChecker checker = new UpdateChecker(getApplicationContext(), null, null, 3, null);
			checker.execute(messageId, "1", "0");
		}

	}

	@Override
	public void onBackPressed() {
		// Back closes only when dialogBackBtn is "1"; otherwise the press is ignored.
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

		// Without receivedResult the else branch at the end closes the activity.
		if (intent.hasExtra("receivedResult")) {
			String buf = intent.getStringExtra("receivedResult");
			try {
				dialogConfig = new JSONObject(buf);
			} catch (Exception e) {
				// Malformed config text closes the dialog before any layout is set.
				dismiss(); return;
			}


			if (dialogConfig == null) {
				dismiss();
				return;
			} else {
				if (dialogConfig.has("id")) {
					String value = dialogConfig.optString("id", "0");
					try {
						// For example, "id":"abc" fails to parse and leaves notificationId at 0.
						notificationId = Integer.parseInt(value);
					} catch (NumberFormatException e) {
						notificationId = 0;
						e.printStackTrace();
					}
				}
			}

			int layout;

			if (dialogConfig.has("wakeScreen")) {
				String value = dialogConfig.optString("wakeScreen", "");
				if (value.equalsIgnoreCase("1"))
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
			}

			int skin = 1;
			// Only a parsed 2 picks the second layout; anything else keeps the first.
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


			if (dialogConfig.has("sendStat")) {
				String value = dialogConfig.optString("sendStat", "0");
				try {
					sendStat = Integer.parseInt(value);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}



			String colorBtn = "bc104d";
			// Each color is test-parsed so unreadable text falls back to the default before it is
			// used below.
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

			// Second skin keeps square corners; the first rounds the title box only on top.
			if (skin != 2) {
				wgd.setCornerRadius(1);
				int intRadius = (int) (3 * getResources().getDisplayMetrics().density); // 3dp in pixels
				float radius = intRadius;
				// Pairs are top-left, top-right, bottom-right, bottom-left, so the bottom stays
				// square.
				float[] r = {radius, radius, radius, radius, 0, 0, 0, 0};
				wgd.setCornerRadii(r);

				gd.setCornerRadius(radius);
				gd2.setCornerRadius(radius);
			}

			wgd.setColor(Color.parseColor("#" + wColorTitle));
			titleBox.setBackgroundDrawable(wgd);


			gd.setColor(Color.parseColor("#" + colorBtn));
			// "DD" sets alpha 221 of 255, about 87% opaque, in place of any alpha given, for the
			// pressed state.
			gd2.setColor(Color.parseColor("#DD" + colorBtn.substring(colorBtn.length() - 6)));

			StateListDrawable sld = new StateListDrawable();

			// Pressed must be listed before enabled, since a pressed button also matches enabled
			// and the first match wins.
			sld.addState(new int[]{android.R.attr.state_pressed}, gd2);
			sld.addState(new int[]{android.R.attr.state_enabled}, gd);
			go.setBackgroundDrawable(sld);

			if (dialogConfig.has("myTitle") && dialogConfig.optString("myTitle", "").length() > 0) {
				title2.setText(dialogConfig.optString("myTitle", ""));

			} else {
				title2.setText("");
				title2.setVisibility(View.GONE);
			}

			if (dialogConfig.has("myAlert") && dialogConfig.optString("myAlert", "").length() > 0) {
				txt.setText(dialogConfig.optString("myAlert", ""));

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
				go.setText("");
				LinearLayout go_box = (LinearLayout) findViewById(R.id.go_box);
				go_box.setVisibility(View.GONE);
			}


			if (dialogConfig.has("dialogTitle") && dialogConfig.optString("dialogTitle", "").length() > 0) {
				title1.setText(dialogConfig.optString("dialogTitle", ""));
			} else {
				// An empty title with the close icon off would leave a bare bar, so the title box
				// is hidden.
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

			// Paths of three characters or fewer count as no picture.
			if (picUrlFile != null && picUrlFile.length() > 3) {
				pic.setVisibility(View.VISIBLE);

				pic.setImageURI(Uri.parse(picUrlFile));

				// Sizing is posted so it runs once the view is attached and has layout params.
				insideBox.post(new Runnable() {
					@Override
					public void run() {
						BitmapFactory.Options bitmapOption = new BitmapFactory.Options();
						bitmapOption.inJustDecodeBounds = true;
						BitmapFactory.decodeFile(new File(picUrlFile).getAbsolutePath(), bitmapOption);

						int imageHeight = bitmapOption.outHeight;
						int imageWidth = bitmapOption.outWidth;

						// picWidth is the screen width less a 22dp margin, scaled by
						// picFitPercent; height keeps the image's aspect ratio.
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


			// Only "0" hides the close icon.
			int closeVisibility = View.VISIBLE;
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

			// With "1" the whole box acts as the action button.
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

			// The statistic is sent only after the sound and layout are done, when ready becomes
			// true.
			playNotificationSound();
			ready = true;
			sendStats();

		} else {
			dismiss();
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
