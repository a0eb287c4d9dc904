/*
 * Builds the value for an HTTP Authorization header by signing a description of the request with
 * HMAC-SHA256. getToken cuts the URL down to its "/api/" part and stamps the current local time.
 * It then joins the verb, the time, the path and the body with single spaces and signs that text,
 * using the package name as the key. The time is kept so the caller can send it in a separate
 * header afterwards.
 */
package com.ellerix.imwebservicessupportandroid;

import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class AuthStringEncoder {
    private static final String TAG = "AuthStringEncoder";
    private final String accessKeyId;
    /**
     * Null until getToken runs, and each call replaces it, so it matches only the most recent
     * token.
     */
    private String iso8601Date;

    public AuthStringEncoder(String accessKeyId) {
        this.accessKeyId = accessKeyId;
    }

    public String getIso8601Date() {
        return iso8601Date;
    }

    public String getToken(String verb, String urlStr, String body, String packageName) {
        String path = urlStr;
        int index = path.indexOf("/api/");
        if (index != -1) {
            // Drops everything before the first "/api/", so only that path and any query are
            // signed; without the marker the whole URL is signed.
            path = path.substring(index);
        }
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", new Locale("en", "US", "POSIX"));
        df.setTimeZone(TimeZone.getDefault());
        iso8601Date = df.format(new Date());
        int size = iso8601Date.length();
        // Z formats the offset as, for example, +0530; inserting a colon before the last two
        // characters gives +05:30.
        iso8601Date = iso8601Date.substring(0, size - 2) + ":" + iso8601Date.substring(size - 2);
        String stringToSign = verb + " " + iso8601Date + " ";
        stringToSign += path + " " + body;
        // Stays empty if signing throws, so the header becomes "IM <accessKeyId>:" with nothing
        // after the colon.
        String token = "";
        try {
            token = hmacSha256(stringToSign, packageName);
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Unsupported encoding exception: " + e.getMessage());
        } catch (InvalidKeyException e) {
            Log.e(TAG, "Invalid Key exception: " + e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "No such algorithm exception: " + e.getMessage());
        }

        return "IM " + accessKeyId + ":" + token;
    }

    public static String hmacSha256(String value, String key) throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException {
        SecretKeySpec secret = new SecretKeySpec(key.getBytes(), "HmacSHA256");
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(secret);

        // NO_WRAP keeps the Base64 on one line for use in a header; key and value are both turned
        // to bytes with the platform default charset.
        return Base64.encodeToString(mac.doFinal(value.getBytes()), Base64.NO_WRAP);
    }
}
