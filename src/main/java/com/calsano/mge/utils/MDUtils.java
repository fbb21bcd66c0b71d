/*
 * Hashes files and strings with java.security.MessageDigest and renders each digest as lower-case
 * hex through toHex. digest is package-level and also serves Hasher's MD5 keys.
 */
package com.calsano.mge.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Message digests as lower-case hex: MD5 of a file (download checks), SHA-1 of a string (passwords).
 */
public class MDUtils {

    /**
     * Returns "" when the file cannot be read, so it never equals an expected checksum.
     */
    public static String md5File(String path) {
        try (InputStream in = new FileInputStream(path)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // Reads the file in 8 KB chunks and feeds only the count bytes actually read, so a
            // short last read adds no stale buffer bytes.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                digest.update(buffer, 0, count);
            }
            return toHex(digest.digest());
        } catch (IOException | NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String shaString(String text) {
        return digest("SHA-1", text);
    }

    static String digest(String algorithm, String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            // Text is encoded as UTF-8 before hashing, so the result does not depend on the
            // platform default charset. A missing algorithm is thrown as IllegalStateException
            // instead of being returned as "".
            return toHex(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking with 0xff turns a negative byte into 0-255 before formatting, so (byte) -1
            // becomes "ff" and 10 becomes "0a". The output is twice the byte count, 32 characters
            // for MD5.
            builder.append(String.format("%02x", b & 0xff));
        }
        return builder.toString();
    }
}
