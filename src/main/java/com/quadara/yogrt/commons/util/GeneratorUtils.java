package com.quadara.yogrt.commons.util;

import java.util.UUID;

public class GeneratorUtils {

    /**
     * The prefix followed by a random UUID's 32 hex digits, so each call gives a new value.
     */
    public static String nonce(String prefix) {
        // UUID.toString gives 36 characters, and dropping the four hyphens leaves 32.
        return prefix + UUID.randomUUID().toString().replace("-", "");
    }
}
