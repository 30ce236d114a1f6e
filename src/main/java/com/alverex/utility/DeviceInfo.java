/*
 * Reads device, locale, telephony, Wi-Fi, display and memory facts through one shared instance
 * that holds the application context. The phone and Wi-Fi identifiers go through valueOrEmpty,
 * which turns null or any exception into "". The other getters call the system directly and pass
 * any exception on to the caller.
 */
package com.alverex.utility;

import android.app.ActivityManager;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.Callable;

public class DeviceInfo {
    private static DeviceInfo instance;
    private Context context;

    public static synchronized DeviceInfo getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceInfo();
        }
        // The context is replaced on every call, and the application context is always used, so
        // the instance never holds on to an Activity. Every getter that uses context needs
        // getInstance to have run at least once.
        instance.context = context.getApplicationContext();
        return instance;
    }

    public String getDeviceId() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public String getOsLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public String getCountryCode() {
        return Locale.getDefault().getCountry();
    }

    public boolean isMobileDevice() {
        // This check is not guarded by valueOrEmpty. Any phone type other than PHONE_TYPE_NONE,
        // such as GSM or CDMA, counts as mobile.
        return telephony().getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    public String getImei() {
        return valueOrEmpty(() -> telephony().getImei());
    }

    public String getImsi() {
        return valueOrEmpty(() -> telephony().getSubscriberId());
    }

    public String getMid() {
        return valueOrEmpty(() -> telephony().getMeid());
    }

    public String getWifiMac() {
        return valueOrEmpty(() -> ((WifiManager) context.getSystemService(Context.WIFI_SERVICE))
                .getConnectionInfo().getMacAddress());
    }

    /** Whether an su binary stands on the system paths. */
    public boolean isJailbroken() {
        // The four folders are checked in order, and the first su file found returns true. Only
        // the existence of the file is tested, not whether it can run.
        for (String dir : new String[]{"/system/bin/", "/system/xbin/", "/sbin/", "/system/sbin/"}) {
            if (new File(dir + "su").exists()) {
                return true;
            }
        }
        return false;
    }

    public String getDeviceOs() {
        return "android";
    }

    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getDeviceName() {
        return Build.MODEL;
    }

    public int getScreenWidth() {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public int getScreenHeight() {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public int getDpi() {
        return context.getResources().getDisplayMetrics().densityDpi;
    }

    /**
     * Both memory values come from a fresh ActivityManager.MemoryInfo, in bytes. This one is the
     * device's total memory.
     */
    public long getTotalMemory() {
        return memoryInfo().totalMem;
    }

    /** The memory available now, as at a crash. */
    public long getCrashMemory() {
        // This value is read at the moment of the call, so it shows the memory at a crash only if
        // it is called while the crash is being handled.
        return memoryInfo().availMem;
    }

    public String getCpuName() {
        return Build.HARDWARE;
    }

    private TelephonyManager telephony() {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    private ActivityManager.MemoryInfo memoryInfo() {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
        return info;
    }

    /** The value, or "" where a permission is missing, the call refuses or the device gives none. */
    private static String valueOrEmpty(Callable<String> call) {
        try {
            String value = call.call();
            // A device that has no value, for example no IMEI, gives null, which becomes "".
            return value == null ? "" : value;
        } catch (Exception e) {
            return "";
        }
    }
}
