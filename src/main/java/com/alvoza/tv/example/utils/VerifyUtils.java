/*
 * Gives random integers in a closed range and the hex MD5 signature of a random string joined with
 * the class's fixed constant.
 */
package com.alvoza.tv.example.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

/**
 * Signature of the cloud requests: sign = lower-case hex MD5 of (random + APP_SECRET), UTF-8.
 */
public class VerifyUtils {
    private static final String APP_SECRET = "nas001-tv-app-secret";
    private static final Random RANDOM = new Random();

    /**
     * 取 [min, max] 内的随机数
     */
    public static int random(int min, int max) {
        // max - min + 1 must be a positive int or nextInt throws IllegalArgumentException;
        // random(1000, 9999) yields four-digit values.
        return min + RANDOM.nextInt(max - min + 1);
    }

    public static String sign(String random) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5")
                    .digest((random + APP_SECRET).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff and %02x gives two lowercase hex digits per byte, keeping
                // leading zeros (0x05 becomes "05"), so the 16-byte digest is always 32
                // characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this path is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
