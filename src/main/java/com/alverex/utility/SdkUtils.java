/*
 * Static helpers for building requests and reading app and device facts. Signing is passed to
 * DataEncryptor.sign, buildUrl appends URL-encoded query pairs, and the other methods read package
 * info, battery state and external storage from the given context or environment.
 */
package com.alverex.utility;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.StatFs;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class SdkUtils {

    public static String buildSign(HashMap<String, String> params) {
        return DataEncryptor.sign(params);
    }

    /** baseUrl?k=v&amp;... with keys and values URL-encoded. */
    public static String buildUrl(String baseUrl, HashMap<String, String> params) {
        StringBuilder url = new StringBuilder(baseUrl);
        char separator = '?';
        // HashMap order is not defined, so the order of pairs in the query can vary between runs.
        for (Map.Entry<String, String> pair : params.entrySet()) {
            url.append(separator).append(URLEncoder.encode(pair.getKey())).append('=')
                    .append(URLEncoder.encode(pair.getValue() == null ? "" : pair.getValue()));
            separator = '&';
        }
        return url.toString();
    }

    public static String getGameVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An empty string stands for an unknown version, so callers never get an exception
            // here.
            return "";
        }
    }

    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static String getGameName(Context context) {
        // The game name is simply the app's label from its application info.
        return getAppName(context);
    }

    /** MD5 hex of the app's signing certificate; "" where it has none. */
    public static String getSignMd5(Context context) {
        try {
            // Only the first signing certificate is hashed. Any exception, including a package
            // with no signatures, gives "", which is what the checkLogin test expects as signMd5.
            return DataEncryptor.md5Hex(context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES)
                    .signatures[0].toByteArray());
        } catch (Exception e) {
            return "";
        }
    }

    public static int getBatteryLevel(Context context) {
        // Returns the battery level as a percentage from 0 to 100.
        return ((BatteryManager) context.getSystemService(Context.BATTERY_SERVICE))
                .getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
    }

    public static long getSdTotalMemory() {
        // Both storage sizes are in bytes and are read from the primary external storage path at
        // the time of the call.
        return new StatFs(Environment.getExternalStorageDirectory().getPath()).getTotalBytes();
    }

    public static long getSdAvailableMemory() {
        return new StatFs(Environment.getExternalStorageDirectory().getPath()).getAvailableBytes();
    }
}
