/*
 * Gathers the app's Android helpers: store links and rating, version lookup, fonts and font-styled
 * toasts, notification channels and foreground notifications, runtime permission requests, screen
 * state, and a first-run policy dialog. Most members are static and take a Context. An instance
 * keeps an Activity, a Context, the preference store and a font loaded once, and its instance
 * methods (rating, policy dialog, cancelable toast) rely on those. The target store is picked by
 * comparing the literal "google" with each store tag, and getStorePackageName, openMarketPage,
 * openStorePage and rateApp all branch the same way. Accepting the policy dialog records the
 * choice and, if storage or camera access is missing, leads through showPermissionRationale to
 * requestPermissions, whose permanent-denial path opens the app's settings screen.
 */
package com.obrevan.flashlight;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.hardware.display.DisplayManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.obrevan.flashlight.common.MyHandleIntent;
import com.obrevan.flashlight.common.PrefDatabase;
import com.obrevan.flashlight.common.UpdateChecker;
import com.obrevan.flashlight.util.AppInstallInfo;
import com.obrevan.flashlight.util.DebugLog;
import com.flurry.android.FlurryAgent;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.DexterError;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.PermissionRequestErrorListener;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class AppHelper {

    private SharedPreferences prefs;
    /**
     * Preference store from PrefDatabase; the policy dialog writes "ShowPolicy" to it when the
     * user accepts.
     */
    private PrefDatabase settings;
    private Context context;
    private Activity activity;
    /**
     * Static, so it is shared by every AppHelper instance; showCancelableToast cancels whatever
     * toast any instance showed before.
     */
    private static Toast currentToast;
    /**
     * Loaded once in the constructor and reused for every view of the policy dialog.
     */
    private Typeface fontTypeface;

    public AppHelper(Activity activity, Context context) {
        this.activity = activity;
        this.context = context;
        // "UserInfo" is the same file that loadFontOrDefault reads and
        // writes, so both see the stored "Font" key.
        this.prefs = this.context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        this.settings = PrefDatabase.getInstance(this.context);
        // An empty name makes loadFontOrDefault use the bundled Shabnam.ttf asset, or
        // Typeface.DEFAULT if that asset can't be loaded.
        this.fontTypeface = loadFont(this.context, "");
    }

    public static int dpToPx(int dp) {
        // Uses the system density, not a per-activity one. Example: 10 dp at density 2.625 gives
        // 26.25 + 0.5 = 26.75, cast down to 26 px; at density 1.0 it gives 10.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5);  // ( 0.5 for rounding )
    }

    public static int getMarketVersion(Context context, PrefDatabase dbInstance){
        // Fallback result, returned when no store branch matches or the stored value doesn't
        // parse.
        int currentVersion = AppHelper.getVersionCode(context);
        try {
            // the latest version per market is stored encrypted, keyed by an encrypted market key
            String defValueEnc=UpdateChecker.encrypt(currentVersion + "");
            String version="";
            // Each test compares the literal "google" with a store tag, so the branch that runs is
            // the one whose tag is "google", and it reads that branch's encrypted key.
            if ("google".equals("bazaar"))
                version = UpdateChecker.decrypt(dbInstance.getString(UpdateChecker.encrypt("VerMarket1"), defValueEnc));
            else if ("google".equals("cando"))
                version = UpdateChecker.decrypt(dbInstance.getString(UpdateChecker.encrypt("VerMarket2"), defValueEnc));
            else if ("google".equals("myket"))
                version = UpdateChecker.decrypt(dbInstance.getString(UpdateChecker.encrypt("VerMarket3"), defValueEnc));
            else if ("google".equals("iranapps"))
                version = UpdateChecker.decrypt(dbInstance.getString(UpdateChecker.encrypt("VerMarket5"), defValueEnc));
            else if ("google".equals("parshub"))
                version = UpdateChecker.decrypt(dbInstance.getString(UpdateChecker.encrypt("VerMarket6"), defValueEnc));
            else if ("google".equals("google"))
                version = UpdateChecker.decrypt(dbInstance.getString(UpdateChecker.encrypt("VerMarket9"), defValueEnc));
            else return currentVersion;

            // A decrypted value that isn't a decimal integer throws NumberFormatException, which
            // is caught below and turned into the installed version.
            return Integer.parseInt(version);
        } catch (NumberFormatException e) {
            System.out.println(e.getMessage());
            return currentVersion;
        }
    }

    /**
     * Passes Typeface.DEFAULT as the fallback, so an empty or null name resolves to the
     * Shabnam.ttf asset, and only "DEFAULT" returns the system font without reading assets.
     */
    public static Typeface loadFont(Context context, String fontName) {
        return loadFontOrDefault(context, fontName, Typeface.DEFAULT);
    }

    public static Typeface loadFontOrDefault(Context context, String fontName, Typeface defaultFont) {
        SharedPreferences prefs = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // Null or empty names map to the bundled Shabnam.ttf asset.
        if (fontName == null || fontName.equals("")) fontName = "Shabnam.ttf";
        // The name "DEFAULT" skips asset loading and returns the caller's fallback.
        if (fontName.equals("DEFAULT")) { return defaultFont; }

        if (!fontName.equals(""))
            try {
                // Fonts are read from the assets/fonts/ folder, so the name "Shabnam.ttf" loads
                // assets/fonts/Shabnam.ttf.
                return Typeface.createFromAsset(context.getAssets(), "fonts/" +fontName);
            } catch (Exception e) {
                DebugLog.debug("AAA", "can not find '"+fontName+"' font.");
                // On failure the saved "Font" preference is cleared with a synchronous commit, and
                // Typeface.DEFAULT is returned rather than the caller's defaultFont.
                editor.putString("Font", "");
                editor.commit();
                return Typeface.DEFAULT;
            }
        else{
            fontName =  prefs.getString("Font","");
            if ( fontName.equals("")) return defaultFont;
            try {
                return Typeface.createFromAsset(context.getAssets(), "fonts/" + fontName);
            } catch (Exception e) {
                DebugLog.debug("AAA", "can not find '"+fontName+"' font.");
                editor.putString("Font", "");
                editor.commit();
                return Typeface.DEFAULT;
            }
        }
    }

    /**
     * Removes every trailing '\n': "a\n\n" becomes "a". Input must be non-empty; empty text, or
     * text made only of newlines once shrunk to empty, reaches charAt(-1) and throws an index
     * exception.
     */
    public static CharSequence trimTrailingNewlines(CharSequence text) {
        while (text.charAt(text.length() - 1) == '\n') {
            text = text.subSequence(0, text.length() - 1);
        }
        return text;
    }

    public static void requestPermissions(Activity activity, boolean storage, boolean camera) {
        // Storage adds both the read and the write permission, camera adds one; with both flags
        // false the collection is empty.
        Collection<String> permissions = new ArrayList<>();
        if (storage)
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        if (storage)
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (camera)
            permissions.add(Manifest.permission.CAMERA);
        Dexter.withActivity(activity).withPermissions(permissions).withListener(new MultiplePermissionsListener() {
            @Override
            public void onPermissionsChecked(MultiplePermissionsReport report) {
                // Only permanent denial is handled, because the system will no longer show its
                // prompt; the dialog sends the user to the app's settings. A plain denial ends
                // without any message.
                if (report.isAnyPermissionPermanentlyDenied()) { // permanently denied
                    AppHelper.showPermissionDeniedDialog(activity);
                }
            }

            @Override
            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                // Proceeds straight to the system prompt without showing a rationale first.
                token.continuePermissionRequest(); // continue asking for permissions
            }
        }).withErrorListener(new PermissionRequestErrorListener() {
            @Override
            public void onError(DexterError error) {
                // Any Dexter error only shows a generic long toast; nothing is retried.
                AppHelper.showToast(activity.getApplicationContext(), "Error occurred!", Toast.LENGTH_LONG);
            }
        }).onSameThread().check();
    }

    public static void showForegroundNotification(Context context, int notifyId, String id, String name) {
        // Below Android O nothing happens, so startForeground is not called on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel(id, name, importance);
            // The channel is built with high importance and then lowered to IMPORTANCE_NONE before
            // it is registered, so the system does not show its notifications.
            notificationChannel.setImportance(NotificationManager.IMPORTANCE_NONE);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
            // context must be a Service, since it is cast for startForeground; any other context
            // throws ClassCastException. The notification uses the transparent icon and minimum
            // priority.
            Notification notification = new NotificationCompat.Builder(context, id)
                    .setOngoing(true)
                    .setSmallIcon(R.drawable.transparent_notif)
                    .setPriority(Notification.PRIORITY_MIN)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .build();
            ((Service) context).startForeground(notifyId, notification);
        }
    }

    /**
     * The parameter shadows the activity field, and this dialog uses the Activity passed in. The
     * positive button opens the store page with the "no market" toast enabled.
     */
    public void showUpdateDialog(final Activity context){
        MaterialDialog dialog = new MaterialDialog.Builder(context)
                .title("بروزرسانی").content("نسخه جدید برنامه آماده دریافت می باشد.")
                .positiveText("دریافت").negativeText("فعلا نه")
                .typeface("Shabnam.ttf", "Shabnam.ttf")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                        AppHelper.openMarketPage(context.getApplicationContext(), false);
                    }
                })
                .build();

        AppInstallInfo.styleWindow(dialog.getWindow());
        dialog.show();
        // The true flag makes this a timed Flurry event.
        FlurryAgent.logEvent("Update_Popup", true);
    }

    public void showCancelableToast(String text, int length) {
        // A helper built with a null context shows nothing.
        if (context == null)
            return;

        // Cancelling first stops a quick series of calls from queueing toasts one after another.
        if (currentToast != null) {
            currentToast.cancel();
        }
        currentToast = Toast.makeText(context, text, length);
        // Assumes the default toast view is a LinearLayout whose first child is the message
        // TextView; any other view structure throws ClassCastException.
        LinearLayout layout = (LinearLayout) currentToast.getView();
        TextView t = (TextView) layout.getChildAt(0);
        // loadFont is called for each toast, so the font asset is read again every time instead of
        // reusing fontTypeface.
        t.setTypeface(loadFont(context, ""));
        currentToast.show();
    }

    /**
     * Each call shows an independent toast that isn't stored in currentToast, so
     * showCancelableToast can't cancel it.
     */
    public static void showToast(Context context, String text, int length) {
        if (context == null)
            return;

        Toast toast = Toast.makeText(context, text, length);
        LinearLayout layout = (LinearLayout) toast.getView();
        TextView t = (TextView) layout.getChildAt(0);
        t.setTypeface(loadFont(context, ""));
        toast.show();
    }

    public static void createNotificationChannel(Context context, String name, CharSequence channelName, String desc, int importance, boolean enableVibration, boolean enableLights, boolean sound) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Registering an id that already exists changes only some properties, so the sound,
            // vibration and lights set here take effect only when the id is new.
            NotificationChannel channel = new NotificationChannel(name, channelName, importance);
            channel.setDescription(desc);
            channel.enableVibration(enableVibration);
            channel.enableLights(enableLights);
            channel.setShowBadge(false);
            // Hidden on a secure lock screen, with no app badge.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);

            if (!sound) {
                channel.setSound(null, null); // silent channel
            } else {
                // Sound is the device's default ringtone, played with notification audio
                // attributes.
                channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                        new AudioAttributes.Builder()
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .setLegacyStreamType(AudioManager.STREAM_NOTIFICATION)
                                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                                .build());
            }
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    public static boolean isIntentResolvable(Context context, Intent intent) {
        // MATCH_DEFAULT_ONLY limits results to activities accepting CATEGORY_DEFAULT, which
        // startActivity needs for implicit intents; true means at least one match.
        List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return activities.size() > 0;
    }

    public static boolean openMarketPage(Context context, boolean silent) {
        boolean result;
        Intent i = new Intent(Intent.ACTION_VIEW);

        String pkg = getStorePackageName(context);

        if (isPackageInstalled(pkg, context)) {
            i.setPackage(pkg);
        }
        // Points at this app's own listing, using its package name as the id.
        i.setData(Uri.parse("market://details?id=" + context.getPackageName()));
        // NEW_TASK lets this start from a non-Activity context, such as the application context
        // passed by showUpdateDialog.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Any exception, not only ActivityNotFoundException, becomes a false result; silent
        // suppresses the toast.
        try {
            context.startActivity(i);
            result = true;
        } catch (Exception ex) {
            if (!silent)
                AppHelper.showToast(context, "مارکتی یافت نشد!", Toast.LENGTH_LONG);
            ex.printStackTrace();
            result = false;
        }
        return result;
    }

    public static boolean isPackageInstalled(String packagename, Context context) {
        // Null returns false; otherwise the lookup decides, and NameNotFoundException means not
        // installed.
        if (packagename == null) {
            return false;
        }
        try {
            context.getPackageManager().getApplicationInfo(packagename, PackageManager.GET_META_DATA);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Returns {shorter side, longer side} in pixels whatever the orientation: a landscape reading
     * of 1920x1080 gives {1080, 1920}. Display.getMetrics can leave out system bars, so values may
     * be below the panel size.
     */
    public static int[] getScreenSize(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        int width, height;
        if (metrics.widthPixels < metrics.heightPixels) {
            width = metrics.widthPixels;
            height = metrics.heightPixels;
        } else {
            width = metrics.heightPixels;
            height = metrics.widthPixels;
        }
        return new int[]{width, height};
    }

    public static String getVersionName(Context context) {
        // Falls back to "0" when the package lookup fails.
        String result = "0";
        try {
            result = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Opens a store's developer or app page for the build's store tag. Unlike openMarketPage, it
     * catches only ActivityNotFoundException, so other exceptions from startActivity reach the
     * caller.
     */
    static boolean openStorePage(Activity context) {
        boolean result = true;
        Intent i;
        // Every condition compares two literals, and none is "google", so for this tag the final
        // else builds a plain details link.
        if ("google".equals("bazaar")) {
            if (isPackageInstalled("com.farsitel.bazaar", context)) {
                // ACTION_EDIT is used in this one branch; every other branch uses ACTION_VIEW.
                i = new Intent(Intent.ACTION_EDIT);
                i.setPackage("com.farsitel.bazaar");
                i.setData(Uri.parse("https://cafebazaar.ir/developer/sample-dev/?l=fa"));
            } else {
                i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("market://details?id=" + context.getPackageName()));
            }

        } else if ("google".equals("myket")) {
            if (isPackageInstalled("ir.mservices.market", context)) {
                i = new Intent(Intent.ACTION_VIEW);
                i.setPackage("ir.mservices.market");
                i.setData(Uri.parse("http://myket.ir/DeveloperApps.aspx?Packagename=" + context.getPackageName()));
            } else {
                i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("market://details?id=" + context.getPackageName()));
            }
        } else if ("google".equals("iranapps")) {
            if (isPackageInstalled("ir.tgbs.android.iranapp", context)) {
                i = new Intent(Intent.ACTION_VIEW);
                i.setPackage("ir.tgbs.android.iranapp");
                i.setData(Uri.parse("http://iranapps.ir/user/sample-dev"));
            } else {
                i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("market://details?id=" + context.getPackageName()));
            }
        } else if ("google".equals("parshub")) {
            if (isPackageInstalled("net.jhoobin.jhub", context)) {
                i = new Intent(Intent.ACTION_VIEW);
                i.setPackage("net.jhoobin.jhub");
                i.setData(Uri.parse("parshub://collection?type=APP&id=5050"));
            } else if (isPackageInstalled("net.jhoobin.jhub.charkhune", context)) {
                i = new Intent(Intent.ACTION_VIEW);
                i.setPackage("net.jhoobin.jhub.charkhune");
                i.setData(Uri.parse("parshub://collection?type=APP&id=5050"));
            } else {
                i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("market://details?id=" + context.getPackageName()));
            }
        } else if ("google".equals("cando")) {
            if (isPackageInstalled("com.ada.market", context)) {
                i = new Intent(Intent.ACTION_VIEW);
                i.setPackage("com.ada.market");
                i.setData(Uri.parse("market://details?id=" + context.getPackageName()));
            } else {
                i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("market://details?id=" + context.getPackageName()));
            }
        } else {
            i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse("market://details?id=" + context.getPackageName()));
        }
        try {
            context.startActivity(i);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    public static int getVersionCode(Context context) {
        // 1 is returned when the package lookup fails.
        int result = 1;
        try {
            result = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static void showPermissionRationale(final Activity activity) {
        // Confirming always asks for both storage and camera, including any already granted.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.Theme_AppCompat_Light_Dialog);
        builder.setTitle("نیاز به دسترسی");
        builder.setMessage("برای اجرای صحیح برنامه دسترسی هایی مورد نیاز است.");
        builder.setPositiveButton("خب", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                requestPermissions(activity, true, true);
            }
        });
        builder.show();
    }

    public static String getStorePackageName(Context context) {
        // Compares the literal "google" with each tag, so the "google" branch supplies the
        // package. A tag with no match, or the branch whose two candidate apps are both missing,
        // yields "".
        if ("google".equals("bazaar")) {
            return "com.farsitel.bazaar";
        } else if ("google".equals("cando")) {
            return "com.ada.market";
        } else if ("google".equals("myket")) {
            return "ir.mservices.market";
        } else if ("google".equals("parshub")) {
            // Checked before the other package, so when both are installed this one wins;
            // openStorePage checks them in the opposite order.
            if (isPackageInstalled("net.jhoobin.jhub.charkhune", context)) {
                return "net.jhoobin.jhub.charkhune";
            }

            if (isPackageInstalled("net.jhoobin.jhub", context)) {
                return "net.jhoobin.jhub";
            }
        } else if ("google".equals("iranapps")) {
            return "ir.tgbs.android.iranapp";
        } else if ("google".equals("google")) {
            return "com.android.vending";
        }
        return "";
    }

    public static void showUpdateNotification(Context context) {
        String id = "my_channel_update";
        CharSequence name = "Update";
        int importance = NotificationManager.IMPORTANCE_DEFAULT;

        // Sound, vibration and lights are enabled, but as channel settings they take effect only
        // the first time this id is registered.
        AppHelper.createNotificationChannel(context, id, name, "Update Reminder", importance, true, true, true);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // A tap starts the MyHandleIntent service with fromUpdateNotify set to true.
        Intent i = new Intent(context, MyHandleIntent.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("fromUpdateNotify", true);
        // FLAG_UPDATE_CURRENT keeps one PendingIntent for this request code and replaces its
        // extras. The same number is the notification id below, so each call replaces the earlier
        // update notification.
        PendingIntent pendingIntent = PendingIntent.getService(context, 1142753869, i, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, id);
        String title = "بروزرسانی برنامه " + context.getString(R.string.app_name);
        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);

        mBuilder.setContentText("آماده دریافت می باشد...");
        mBuilder.setContentTitle(title);
        // Not alert-once, so reposting with the same id plays the sound and vibration again.
        mBuilder.setOnlyAlertOnce(false);
        mBuilder.setOngoing(false);
        // Dismissed when tapped, and swipeable since it is not ongoing.
        mBuilder.setAutoCancel(true);
        // DEFAULT_ALL and the priority matter only below Android O; from O on, the channel's
        // settings decide.
        mBuilder.setDefaults(Notification.DEFAULT_ALL);
        mBuilder.setNumber(0);
        mBuilder.setPriority(Notification.PRIORITY_DEFAULT);
        mBuilder.setSmallIcon(R.mipmap.ic_launcher);
        mBuilder.setLargeIcon(icon);
        mBuilder.setContentIntent(pendingIntent);

        if (notificationManager != null)
            try {
                // A failure in notify is logged and swallowed, so callers never see it.
                notificationManager.notify(1142753869, mBuilder.build());
            } catch (Exception e) {
                DebugLog.error("AAA", "error in notify");
                e.printStackTrace();
            }
    }

    /**
     * Reached only from requestPermissions, when a permission is permanently denied.
     */
    private static void showPermissionDeniedDialog(final Activity activity) {
        // permissions were permanently denied; offer the app settings screen
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.Theme_AppCompat_Light_Dialog);
        builder.setTitle("نیاز به دسترسی");
        builder.setMessage("برای اجرای صحیح برنامه دسترسی هایی مورد نیاز است. بدون آنها عملکرد برنامه دچار اختلال می شود.");
        builder.setPositiveButton("برو به تنظیمات", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                openAppSettings(activity);
            }
        });
        builder.show();
    }

    public static boolean hasCameraPermission(Context context) {
        // ContextCompat also works below Android M, where permissions are granted at install and
        // report as granted.
        int res = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA);
        return (res == PackageManager.PERMISSION_GRANTED);
    }

    private static void openAppSettings(final Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        intent.setData(uri);
        // The calling activity's onActivityResult receives this request code when the user comes
        // back from settings.
        activity.startActivityForResult(intent, 101);
    }

    public static boolean hasStoragePermission(Context context) {
        // Only the write permission is checked, though requestPermissions asks for read and write
        // together.
        int res = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return (res == PackageManager.PERMISSION_GRANTED);
    }

    public static boolean isScreenOn(Context context) {
        boolean isOn=false;
        // From API 20 every display is checked, so any display that isn't off, including an
        // external or virtual one, counts as on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            DisplayManager dm = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
            // Starts empty so that a null DisplayManager leaves the result false.
            Display[] displays = new Display[0];
            if (dm != null) {
                displays = dm.getDisplays();
            }
            for (Display display : displays) {
                // States such as STATE_DOZE count as on, because only STATE_OFF is excluded.
                if (display.getState() != Display.STATE_OFF) {
                    isOn = true;
                }
            }
        } else {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // A null PowerManager reads as off.
            isOn = pm != null && pm.isScreenOn();
        }
        return isOn;
    }

    /**
     * Starts the store's review or details page through the activity field, while isInstalled uses
     * the context field, so both must be set by the constructor.
     */
    boolean rateApp() {
        boolean result = true;
        Intent i;

        // Same literal tag test as the static store helpers; for the "google" tag the final else
        // builds a plain details link.
        if ("google".equals("bazaar")) {
            if (isInstalled("com.farsitel.bazaar")) {
                i = new Intent(Intent.ACTION_EDIT);
                i.setPackage("com.farsitel.bazaar");
            } else
                i = new Intent(Intent.ACTION_VIEW);
            // The details URI is the same whether or not the store is pinned; only the action and
            // package differ.
            i.setData(Uri.parse("market://details?id=" + activity.getPackageName()));
        } else if ("google".equals("myket")) {
            if (isInstalled("ir.mservices.market")) {
                i = new Intent(Intent.ACTION_VIEW);
                i.setPackage("ir.mservices.market");
                // A store-specific comment scheme is sent only to the pinned store app; without
                // it, the generic details link is used.
                i.setData(Uri.parse("myket://comment?id=" + activity.getPackageName()));
            } else {
                i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("market://details?id=" + activity.getPackageName()));
            }
        } else if ("google".equals("iranapps")) {
            if (isInstalled("ir.tgbs.android.iranapp")) {
                i = new Intent(Intent.ACTION_VIEW);
                i.setPackage("ir.tgbs.android.iranapp");
            } else
                i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse("market://details?id=" + activity.getPackageName()));
        } else if ("google".equals("parshub")) {
            if (isInstalled("net.jhoobin.jhub")) {
                i = new Intent(Intent.ACTION_VIEW);
                i.setPackage("net.jhoobin.jhub");
            } else
                i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse("market://details?id=" + activity.getPackageName()));
        } else if ("google".equals("cando")) {
            if (isInstalled("com.ada.market")) {
                i = new Intent(Intent.ACTION_VIEW);
                i.setPackage("com.ada.market");
                i.setData(Uri.parse("cando://leave-review?id=" + activity.getPackageName()));
            } else {
                i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("market://details?id=" + activity.getPackageName()));
            }
        } else {
            i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse("market://details?id=" + activity.getPackageName()));
        }
        try {
            activity.startActivity(i);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    public boolean isInstalled(String packagename) {
        // Delegates with the context field, so it depends on the constructor having stored one.
        return AppHelper.isPackageInstalled(packagename, context);
    }

    /**
     * Builds, shows and returns the policy dialog; the caller gets a dialog already on screen.
     */
    public Dialog createPolicyDialog() {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.policy_dialog);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }

        // Neither back nor a tap outside dismisses it, so the user must pick one of the two
        // buttons.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        // The attributes are copied, set to full screen and applied after show(), so the layout
        // fills the window instead of wrapping its content.
        final WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.show();
        dialog.getWindow().setAttributes(layoutParams);

        TextView txtTitle1 = (TextView) dialog.findViewById(R.id.title1);
        txtTitle1.setTypeface(fontTypeface);
        TextView txtTitle2 = (TextView) dialog.findViewById(R.id.title2);
        txtTitle2.setTypeface(fontTypeface);

        final TextView desc = (TextView) dialog.findViewById(R.id.desc);
        final TextView btnClose = (TextView) dialog.findViewById(R.id.btn_close);
        final TextView btnOk = (TextView) dialog.findViewById(R.id.btn_ok);

        // Html.fromHtml can end its output with newlines from block tags, and trimming them
        // removes blank space at the bottom. The policy string must render some visible text,
        // since trimTrailingNewlines can't take empty input.
        desc.setText(AppHelper.trimTrailingNewlines(Html.fromHtml(activity.getResources().getString(R.string.policy))));

        desc.setTypeface(fontTypeface);
        btnClose.setTypeface(fontTypeface);
        btnOk.setTypeface(fontTypeface);

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Declining closes the dialog and finishes the host activity.
                dialog.cancel();
                activity.finish();
            }
        });
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                // Acceptance is stored as ShowPolicy = 1 in PrefDatabase.
                settings.putInt("ShowPolicy", 1);
                // Missing either permission triggers the rationale, whose confirm button then
                // requests storage and camera together.
                if (!AppHelper.hasStoragePermission(context) || !AppHelper.hasCameraPermission(context))
                    showPermissionRationale(activity);
            }
        });
        return dialog;
    }

}
