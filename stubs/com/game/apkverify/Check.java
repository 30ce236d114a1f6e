/*
 * Stand-in for the native APK check library (libqkcheck.so and its Java wrapper), which can't be had:
 * the same facts computed in Java from the app's signing certificate.
 */
package com.game.apkverify;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class Check {

    /** MD5 of the certificate followed by the salt, as hex without leading zeros. */
    public static String getAPKCharacteristic(Context context, String salt) throws Exception {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update(certificate(context));
        md5.update(salt.getBytes("UTF-8"));
        return new BigInteger(1, md5.digest()).toString(16);
    }

    /** Subject, issuer, MD5 and SHA-1 of the signing certificate. */
    public static String[] getSignInfo(Context context) throws Exception {
        byte[] encoded = certificate(context);
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(encoded));
        return new String[]{
                cert.getSubjectDN().toString(),
                cert.getIssuerDN().toString(),
                hex(MessageDigest.getInstance("MD5").digest(encoded)),
                hex(MessageDigest.getInstance("SHA-1").digest(encoded))};
    }

    private static byte[] certificate(Context context) throws Exception {
        return context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES)
                .signatures[0].toByteArray();
    }

    private static String hex(byte[] bytes) {
        return String.format("%0" + bytes.length * 2 + "x", new BigInteger(1, bytes));
    }
}
