/*
 * Produces SHA-256 digests of UTF-8 text as lower-case hex strings through one shared instance.
 */
package com.draranex.frame.base.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Digests of request bodies for their signatures.
 */
public final class CryptoUtils {

    private static final CryptoUtils INSTANCE = new CryptoUtils();

    public static CryptoUtils get() {
        return INSTANCE;
    }

    /**
     * SHA-256 of the UTF-8 text, as lower-case hex.
     */
    public String digest(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                // Each byte prints as two hex digits, with negative bytes taken as unsigned, so
                // the 32-byte hash gives 64 characters.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is a required JDK algorithm, so this path is not expected.
            throw new IllegalStateException(e);
        }
    }
}
