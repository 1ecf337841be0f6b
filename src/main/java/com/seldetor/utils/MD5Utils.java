/*
 * Produces lowercase hex MD5 digests of strings or byte arrays. md5String hands its bytes to
 * md5Bytes, which hashes them and passes the digest to toHexString. Null or empty input, and any
 * failure while digesting, give an empty string.
 */
package com.seldetor.utils;

import android.text.TextUtils;

import java.security.MessageDigest;

public class MD5Utils {

    public static String md5String(String str) {
        if (TextUtils.isEmpty(str)) {
            return "";
        }
        return md5Bytes(str.getBytes());
    }

    public static String md5Bytes(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        String result = "";
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.reset();
            md.update(bytes);
            result = toHexString(md.digest());
        } catch (Exception e) {
        }
        return result;
    }

    public static String toHexString(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for(byte b : bytes) {
            // Masking with 0xff turns a signed byte such as -1 into 255, so it prints as "ff" and
            // not as a negative value; 16 digest bytes give 32 characters.
            builder.append(String.format("%02x", b & 0xff));
        }
        return builder.toString();
    }
}
