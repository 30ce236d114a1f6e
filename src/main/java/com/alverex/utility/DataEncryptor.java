package com.alverex.utility;

import android.content.Context;

import org.json.JSONObject;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** Encrypts request params and signs requests with the product key of the settings. */
public class DataEncryptor {
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /** The params and the device id as JSON, AES-encrypted under the MD5 of the product key, as Base64. */
    public static String encryptParams(Context context, HashMap<String, Object> params) throws Exception {
        JSONObject json = new JSONObject(params);
        json.put("device_id", DeviceInfo.getInstance(context).getDeviceId());
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(md5(productKey().getBytes(UTF_8)), "AES"));
        return ByteEncoder.encode(cipher.doFinal(json.toString().getBytes(UTF_8)));
    }

    /** MD5 hex of the pairs sorted by key as k=v joined by &amp;, followed by the product key. */
    public static String sign(HashMap<String, String> params) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> pair : new TreeMap<>(params).entrySet()) {
            if (text.length() > 0) {
                text.append('&');
            }
            text.append(pair.getKey()).append('=').append(pair.getValue() == null ? "" : pair.getValue());
        }
        return md5Hex(text.append(productKey()).toString().getBytes(UTF_8));
    }

    static String md5Hex(byte[] data) {
        StringBuilder hex = new StringBuilder();
        for (byte b : md5(data)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static String productKey() {
        return AppConfig.getInstance().getConfigValue("productKey");
    }

    private static byte[] md5(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
