package com.quadara.yogrt.commons.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtils {

    /**
     * SHA-256 of the text's UTF-8 bytes.
     */
    public static byte[] sha256(String text) {
        try {
            // A null text throws NullPointerException from getBytes.
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform has SHA-256.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Lower-case hex, two digits per byte.
     */
    public static String toHex(byte[] bytes) {
        // An empty array gives an empty string.
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            // A byte is formatted as unsigned here, so -1 gives ff and 10 gives 0a.
            builder.append(String.format("%02x", b));
        }
        // A SHA-256 digest of 32 bytes gives 64 characters.
        return builder.toString();
    }
}
