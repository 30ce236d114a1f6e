/*
 * Gives each Robolectric test a fresh loopback SdkServer, sends the JVM's plain-HTTP traffic to it
 * through the proxy properties, fixes the device's ANDROID_ID and loads the shipped settings with
 * the API and data-put servers pointed at it. startServer runs before every test and stopServer
 * after it, so the server and proxy exist only while a test runs. The static helpers rebuild what
 * the code under test sends, a signature or an encrypted payload, so a test can compare it with
 * what the server recorded.
 */
package com.alverex.net;

import android.content.Context;
import android.provider.Settings;

import com.alverex.entity.GameRoleInfo;
import com.alverex.utility.AppConfig;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import sdkserver.SdkServer;

/** Each job runs as a game calls it, against the server stand-in; the code's fixed hosts reach it by proxy. */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestBase {
    /**
     * Shared by expectedSign, as the text appended before hashing, and by decrypt, as the source
     * of the AES key.
     */
    static final String PRODUCT_KEY = "demo-product-key";
    protected SdkServer server;
    protected Context context;

    @Before
    public void startServer() throws Exception {
        // Port 0 takes a free port, so the real port is read from the server afterwards.
        server = new SdkServer(0);
        // These properties apply to http URLs only; https connections read their own proxy
        // properties.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        context = RuntimeEnvironment.getApplication();
        // Gives a known ANDROID_ID to any code under test that reads it.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        // Runs after the context is set, since loadSettings passes it to AppConfig.
        loadSettings("apiServers=" + server.getUrl(), "dataPut=" + server.getUrl());
    }

    @After
    public void stopServer() {
        server.stop();
        // Cleared so the next test starts without a proxy until it sets one for its own server's
        // port.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** The shipped settings file, with the given lines after it. */
    protected void loadSettings(String... overrides) throws Exception {
        ByteArrayOutputStream settings = new ByteArrayOutputStream();
        // A missing resource gives a null stream, and readAllBytes then fails the test with a
        // NullPointerException.
        try (InputStream shipped = getClass().getResourceAsStream("/alverex.properties")) {
            settings.write(shipped.readAllBytes());
        }
        // The leading newline stops the first override from joining the shipped file's last line
        // when that line has no line break.
        settings.write(("\n" + String.join("\n", overrides) + "\n").getBytes(StandardCharsets.UTF_8));
        AppConfig.getInstance().init(context, new ByteArrayInputStream(settings.toByteArray()));
    }

    /** The MD5 hex of the pairs but sign, sorted by key as k=v joined by &, followed by the product key. */
    protected static String expectedSign(Map<String, String> params) throws Exception {
        // A copy, so removing sign leaves the caller's map intact; keys sort by char code, so
        // uppercase comes before lowercase.
        TreeMap<String, String> sorted = new TreeMap<>(params);
        sorted.remove("sign");
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> pair : sorted.entrySet()) {
            // Values go in raw, not URL-encoded: {b=2, a=1, sign=x} gives "a=1&b=2", which is
            // hashed as "a=1&b=2demo-product-key".
            text.append(text.length() > 0 ? "&" : "").append(pair.getKey()).append('=').append(pair.getValue());
        }
        byte[] digest = MessageDigest.getInstance("MD5").digest((text + PRODUCT_KEY).getBytes(StandardCharsets.UTF_8));
        // Padding to 32 digits keeps leading zeros that BigInteger drops, and signum 1 keeps the
        // number positive.
        return String.format("%032x", new java.math.BigInteger(1, digest));
    }

    protected static JSONObject decrypt(String jsonData) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // The 16-byte MD5 digest makes an AES-128 key.
        byte[] key = MessageDigest.getInstance("MD5").digest(PRODUCT_KEY.getBytes(StandardCharsets.UTF_8));
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
        // The basic Base64 decoder rejects line breaks and URL-safe characters.
        return new JSONObject(new String(cipher.doFinal(Base64.getDecoder().decode(jsonData)), StandardCharsets.UTF_8));
    }

    /**
     * Only the server ID and role name are set.
     */
    protected static GameRoleInfo role() {
        GameRoleInfo role = new GameRoleInfo();
        role.setServerID("s1");
        role.setGameRoleName("Hero");
        return role;
    }

    protected static String base64Decoded(String text) {
        return new String(Base64.getDecoder().decode(text), StandardCharsets.UTF_8);
    }
}
