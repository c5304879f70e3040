/*
 * Static helpers to download files, install apks, open links and keep flag files. Files go under
 * external storage when AppHelper reports storage permission, and under the app's files directory
 * otherwise. downloadFileWithChecksum reuses a present file that passes verification, deletes a
 * download that fails it, and returns the path that installApk hands to the system installer.
 * openLinkOrMain opens a URL, inside a given app when that app is installed, or falls back to
 * MainActivity. downloadBitmap fetches an image scaled to the notification large-icon size.
 */
package com.obrevan.flashlight.common;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.obrevan.flashlight.AppHelper;
import com.obrevan.flashlight.MainActivity;
import com.obrevan.flashlight.R;
import com.obrevan.flashlight.util.DebugLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Random;

public class LinkHelper {

    /**
     * Returns a uniform random int in [min, max], both ends included. A negative min is raised to
     * 0, and when min >= max the clamped min is returned. For example, (-5, 3) becomes (0, 3) and
     * draws nextInt(4), giving 0 to 3, while (7, 7) returns 7.
     */
    static int randomInRange(int min, int max) {
        // Min boundary check
        if(min < 0) min = 0;
        if(min >= max)
            return min;
        Random r = new Random();
        // max + 1 - min makes max reachable. With min 0 and max Integer.MAX_VALUE the bound
        // overflows to a negative number, and nextInt throws IllegalArgumentException.
        return r.nextInt((max + 1 - min)) + min;
    }

    public static String downloadFile(Context context, String apkUrl, String downloadSaveDir) {
        // The empty checksum makes the TextUtils.isEmpty test skip verification after the
        // download.
        return downloadFileWithChecksum(context, apkUrl, downloadSaveDir, "");
    }

    /**
     * Returns the saved file's path, or null on an IOException or a failed checksum.
     * downloadSaveDir is appended to the storage root exactly as given, so it needs a leading
     * separator. Two URLs that end in the same name share one file.
     */
    public static String downloadFileWithChecksum(Context context, String fileUrl, String downloadSaveDir, String checksum) {
        try {
            URL url = new URL(fileUrl);
            // url.getFile() keeps the query, so for /files/app.apk?v=2 the file name becomes
            // app.apk?v=2.
            File file = new File(url.getFile());
            String fileName = file.getName();
            String apkStorage;
            if (AppHelper.hasStoragePermission(context)) {
                apkStorage = Environment.getExternalStorageDirectory() + downloadSaveDir;
            } else {
                apkStorage = context.getFilesDir() + downloadSaveDir;
            }

            File fdFolder = new File(apkStorage);
            if (!fdFolder.exists()) {
                fdFolder.mkdirs();
            }
            File outputFile = new File(fdFolder, fileName);
            // A present file that passes verification is returned without any network use.
            // Otherwise the FileOutputStream below truncates and overwrites it.
            if (FileChecksum.verifyChecksum(checksum, outputFile)) {
                return outputFile.getPath();
            }

            // The output file is opened before connecting, so a connection failure leaves an empty
            // or partial file behind, and the catch returns null.
            FileOutputStream fos = new FileOutputStream(outputFile);

            // Setup HTTP request
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setDoOutput(false);
            connection.setDefaultUseCaches(false);
            connection.setUseCaches(false);
            connection.setRequestProperty("Cache-Control", "no-cache");
            connection.connect();
            InputStream is = connection.getInputStream();
            byte[] buf = new byte[1024]; // 1KB chunk
            int size = 0;
            // Read chunks until -1 is read
            while ((size = is.read(buf)) != -1) {
                fos.write(buf, 0, size);
            }

            // Close streams and finish
            fos.close();
            is.close();
            // Verification runs only when a checksum was given. On a mismatch the file is deleted,
            // so a later call downloads again instead of reusing it.
            if (!TextUtils.isEmpty(checksum) && !FileChecksum.verifyChecksum(checksum, outputFile)) {
                outputFile.delete();
                return null;
            }
            return outputFile.getPath();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Starts the system installer for the apk at outputFile. Returns true once the activity has
     * been started, or false when building or starting the intent throws.
     */
    static boolean installApk(Context context, String outputFile) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            try {
                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                m.invoke(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        DebugLog.debug("AAA","outputFile=" + outputFile);
        try {
            Intent installIntent = new Intent(Intent.ACTION_VIEW);
            // From API 26 the file is shared through a FileProvider with authority
            // <package>.fileprovider. getUriForFile throws when no configured path covers the
            // file, and the catch then returns false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Uri apkURI = FileProvider.getUriForFile(
                        context,
                        context.getApplicationContext()
                                .getPackageName() + ".fileprovider", new File(outputFile));
                installIntent.setDataAndType(apkURI, "application/vnd.android.package-archive");
                installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                installIntent.setDataAndType(Uri.fromFile(new File(outputFile)), "application/vnd.android.package-archive");
            }
            // NEW_TASK is required because the context may be a service, as it is when
            // MyHandleIntent calls this.
            installIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            context.startActivity(installIntent);
            return true;
        } catch (Exception exception) {
            exception.printStackTrace();
            return false;
        }
    }

    /**
     * Opens linkUrl, or MainActivity when the link is null or has at most 3 characters after
     * trimming; with errorIfNotExists that case returns false instead. The VIEW intent is limited
     * to packageName only when that app is installed. Returns false only if startActivity throws,
     * for example when no activity handles the URI.
     */
    static boolean openLinkOrMain(Context context, String linkUrl, String packageName, boolean errorIfNotExists) {
        boolean success = true;
        Intent i = null;
        if (linkUrl == null || linkUrl.trim().length() <= 3) {
            if (errorIfNotExists) {
                return false;
            }
            i = new Intent(context, MainActivity.class);
        } else {
            i = new Intent(Intent.ACTION_VIEW);
            if (LinkHelper.isPackageInstalled(context, packageName)) {
                i.setPackage(packageName);
            }
            i.setData(Uri.parse(linkUrl));
        }

        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        try {
            context.startActivity(i);
        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }
        return success;
    }

    /**
     * Looks for <flagFileName>.i in /.tmp/id/. When the file is found, it is deleted if
     * removeIfFound and the method returns true. When it is missing, the method creates it and
     * returns true if createFlagFileIfNotExists (false if creation throws), and otherwise returns
     * false.
     */
    public static boolean checkFlagFile(Context context, String flagFileName, boolean createFlagFileIfNotExists, boolean removeIfFound) {
        String apkStorage; // /.tmp/id/
        // The folder depends on the permission at call time, so a flag created in one location is
        // not found while the other location is in use.
        if (AppHelper.hasStoragePermission(context)) {
            apkStorage = Environment.getExternalStorageDirectory() + "/.tmp/id/";
        } else {
            apkStorage = context.getFilesDir() + "/.tmp/id/";
        }

        File fdFolder = new File(apkStorage);
        if (!fdFolder.exists()) {
            fdFolder.mkdirs();
        }
        File flagFile = new File(apkStorage + flagFileName + ".i");
        if (flagFile.exists()) {
            if (removeIfFound) {
                flagFile.delete();
            }
            return true;
        }

        if (createFlagFileIfNotExists) {
            try {
                flagFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        } else {
            // Not found
            return false;
        }

        return true;
    }

    /**
     * A null or empty name gives false without a lookup; otherwise the result is true exactly when
     * the package manager knows the package.
     */
    public static boolean isPackageInstalled(Context context, String packagename) {
        if (packagename == null || packagename.length() <= 0) {
            return false;
        }
        try {
            context.getPackageManager().getApplicationInfo(packagename, PackageManager.GET_META_DATA);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean openLink(Context context, String linkUrl, String packageName) {
        return openLinkOrMain(context, linkUrl, packageName, false);
    }

    /**
     * Returns the image scaled to the notification large-icon size. The launcher icon is returned
     * instead when the URL has at most 5 characters or when anything in the try throws, including
     * a null decode reaching getWidth. A null url throws at length(), before the try.
     */
    public static Bitmap downloadBitmap(Context context, String url) {
        if (url.length() <= 5)
            return BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);

        try {
            URLConnection conn = new URL(url).openConnection();
            // Connecting and reading are each limited to 6 seconds, after which the launcher icon
            // is returned.
            conn.setConnectTimeout(6000);
            conn.setReadTimeout(6000);
            conn.connect();
            InputStream inputStream = conn.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(inputStream);
            Bitmap bitmap = BitmapFactory.decodeStream(bis);
            bis.close();
            inputStream.close();

            // Resize
            Resources resources = context.getResources();
            int h = (int) resources.getDimension(R.dimen.notification_large_icon_height);
            int w = (int) resources.getDimension(R.dimen.notification_large_icon_width);

            // The two factors are independent, so the image is stretched to exactly w by h without
            // keeping its aspect ratio; for example, 256×128 into 64×64 uses 0.25 and 0.5.
            float scaleWidth = ((float) w) / bitmap.getWidth();
            float scaleHeight = ((float) h) / bitmap.getHeight();
            Matrix matrix = new Matrix();
            matrix.postScale(scaleWidth, scaleHeight);

            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } catch (Exception e) {
            return BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
        }
    }

    /**
     * Returns true only when the flag already existed. A newly created flag, or a failed creation
     * that is only printed, returns false, so the first call in a location returns false and later
     * calls return true.
     */
    public static boolean createFlagFile(Context context, String filename) {
        String apkStorage; // /.tmp/id/
        if (AppHelper.hasStoragePermission(context)) {
            apkStorage = Environment.getExternalStorageDirectory() + "/.tmp/id/";
        } else {
            apkStorage = context.getFilesDir() + "/.tmp/id/";
        }

        File fdFolder = new File(apkStorage);
        if (!fdFolder.exists()) {
            fdFolder.mkdirs();
        }
        File flagFile = new File(apkStorage + filename + ".i");
        if (flagFile.exists()) {
            return true;
        } else {
            try {
                flagFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return false;
        }
    }
}
