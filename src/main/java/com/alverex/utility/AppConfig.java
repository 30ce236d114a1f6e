/*
 * Keeps the SDK's settings in one shared instance, as a Properties table read from a UTF-8 stream,
 * together with the application context. init must run before any getter: it stores the context
 * and replaces every setting. The getters then read single keys, and getNetType also needs the
 * stored context. The session id is made once when the class loads and stays the same across every
 * init call in that process.
 */
package com.alverex.utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

/** The SDK's settings, loaded once by the app from its settings file (alverex.properties). */
public class AppConfig {
    private static AppConfig instance;
    /**
     * This is a random UUID created once per class load. A new process therefore gets a new
     * session id, while calling init again does not change it.
     */
    private static final String SESSION_ID = UUID.randomUUID().toString();
    private final Properties settings = new Properties();
    private Context context;

    public static synchronized AppConfig getInstance() {
        if (instance == null) {
            instance = new AppConfig();
        }
        return instance;
    }

    public void init(Context context, InputStream settingsStream) throws IOException {
        this.context = context.getApplicationContext();
        // Clearing first means a key that is absent from the new stream does not keep its old
        // value.
        settings.clear();
        // The stream is read through a UTF-8 reader, because Properties.load on a raw InputStream
        // reads ISO-8859-1. Try-with-resources also closes the caller's stream.
        try (Reader reader = new InputStreamReader(settingsStream, "UTF-8")) {
            settings.load(reader);
        }
    }

    public String getConfigValue(String key) {
        return settings.getProperty(key);
    }

    public String getProductCode() {
        return getConfigValue("productCode");
    }

    public String getChannelType() {
        return getConfigValue("channelType");
    }

    public String getSdkVersion() {
        return getConfigValue("sdkVersion");
    }

    public String getSdkSubVersion() {
        return getConfigValue("sdkSubVersion");
    }

    public String getChannelSdkVersion() {
        return getConfigValue("channelSdkVersion");
    }

    public String getProductVersionCode() {
        return getConfigValue("productVersionCode");
    }

    /**
     * Boolean.parseBoolean returns true only for "true" in any case, so a missing key or a value
     * of "yes" gives false.
     */
    public boolean getDebugMode() {
        return Boolean.parseBoolean(getConfigValue("debugMode"));
    }

    public List<String> getAPIServers() {
        // The value is split on commas along with any surrounding whitespace, so "a , b,c" gives
        // [a, b, c]. The key must be present, because split is called on the value directly. The
        // resulting list has a fixed size.
        return Arrays.asList(getConfigValue("apiServers").split("\\s*,\\s*"));
    }

    public String getServerIPConfigURL() {
        return getConfigValue("serverIPConfigURL");
    }

    public String getSessionID() {
        return SESSION_ID;
    }

    public int getNetType() {
        NetworkInfo network = ((ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // Returns -1 when there is no active network. Otherwise it returns the ConnectivityManager
        // type constant of the active network.
        return network == null ? -1 : network.getType();
    }
}
