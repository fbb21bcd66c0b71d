package com.calsano.mge.utils;

/**
 * Cache keys: the MD5 of a string as lower-case hex (valid DiskLruCache keys).
 */
public class Hasher {
    public static String md5String(String text) {
        return MDUtils.digest("MD5", text);
    }
}
