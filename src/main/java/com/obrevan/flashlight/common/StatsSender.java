/*
 * Reports push-notification display and click counts to a fixed stats endpoint with an HTTP form
 * POST. sendPushStat first checks the "SendStat" setting written by RemoteSettingsParser. It then
 * builds the parameters with device and app details and hands them to postForm, which encodes them
 * through buildQuery and sends them.
 */
package com.obrevan.flashlight.common;

import android.content.Context;
import android.os.Build;

import com.obrevan.flashlight.AppHelper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

class StatsSender {

    /**
     * Joins the entries as key=value pairs separated by "&", URL-encoding both sides in UTF-8, so
     * {"tag":"push stat"} gives "tag=push+stat". The pair order follows HashMap iteration and is
     * not fixed.
     */
    private static String buildQuery(HashMap<String, String> data) throws UnsupportedEncodingException {
        StringBuilder builder = new StringBuilder();
        boolean first = true;
        for (Map.Entry<String, String> entry : data.entrySet()) {
            if (first)
                first = false;
            else
                builder.append("&");

            builder.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            builder.append("=");
            builder.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return builder.toString();
    }

    static void sendPushStat(Context context, int sent_stat, int click_stat, int messageId) {
        String encryptedSendStat = PrefDatabase.getInstance(context).getString(UpdateChecker.encrypt("SendStat"), UpdateChecker.encrypt("1"));
        String sendStat = UpdateChecker.decrypt(encryptedSendStat);
        // A null result from decrypt does not stop the send. Only a decrypted value other than
        // "1", such as "0", returns early.
        if (sendStat != null) {
            if (!sendStat.equals("1")) {
                return;
            }
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("tag", "push_stat");
        params.put("shown", String.valueOf(sent_stat));
        params.put("click", String.valueOf(click_stat));

        params.put("market", "google");
        params.put("brand", Build.BRAND);
        params.put("model", Build.MODEL);
        params.put("sdk", Build.VERSION.SDK_INT  + "");

        params.put("message_id", messageId + "");
        params.put("package_name", context.getPackageName());
        params.put("app_ver", AppHelper.getVersionName(context));

        postForm("http://remote-host.example/remote/stat/stat.php", params);
    }

    /**
     * This call blocks, with the connect and the read each timing out after 8000 ms. Every
     * exception is printed and swallowed, including a failed connection or an error status that
     * makes getInputStream throw, so callers never learn whether the post arrived.
     */
    public static void postForm(String targetUrl, HashMap<String, String> params) {
        HttpURLConnection urlConnection = null;
        BufferedReader in = null;

        try {
            URL url = new URL(targetUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            urlConnection.setConnectTimeout(8000);
            urlConnection.setReadTimeout(8000);

            // The writer uses the default charset, which does not matter here because the output
            // of buildQuery is plain ASCII after URL encoding.
            OutputStreamWriter writer = new OutputStreamWriter(urlConnection.getOutputStream());
            writer.write(buildQuery(params));
            writer.flush();

            in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = in.readLine()) != null) {
                sb.append(line).append("\n");
            }
            sb.toString();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

}
