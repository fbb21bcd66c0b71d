/*
 * Builds an HMAC-MD5 signature over request parameters. sign sorts the map by key and joins its
 * entries as name=value with no separator. It then appends the secret, lowercases the whole string
 * and computes the MAC keyed by the secret, returning lowercase hex. Any error during signing
 * yields an empty string.
 */
package com.mx.garralia.account;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

final class SignatureUtil {
    /**
     * 加密算法标识
     */
    static final String KEY_MAC = "HmacMD5";

    /**
     * HMAC 加密
     */
    static String sign(Map map, String secret) {
        // Example: {b=2, a=1} with secret K signs the text a=1b=2k, because lowercasing also
        // covers the appended secret while the key stays K. A null or empty map signs the
        // lowercased secret alone.
        String signature = "";
        try {
            map = sortMap(map);
            String query = "";
            if (map != null) {
                query += buildQuery(map, "");
            }
            query += secret;

            byte[] hmacMd5 = hmacMd5(query.toLowerCase().getBytes(), secret);
            signature = toHex(hmacMd5);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return signature;
    }

    public static String buildQuery(Map params, String split) {
        StringBuilder builder = new StringBuilder();
        Iterator iter = params.entrySet().iterator();
        Map.Entry element;
        while (iter.hasNext()) {
            element = (Map.Entry) iter.next();
            String name = element.getKey().toString();
            // A null value is written as an empty string, so a=null becomes a=.
            String value = element.getValue() == null ? "" : element.getValue().toString();
            builder.append(name);
            builder.append("=");
            builder.append(value);
            if (iter.hasNext()) {
                builder.append(split);
            }
        }
        return builder.toString();
    }

    private static byte[] hmacMd5(byte[] data, String KEY) throws InvalidKeyException, NoSuchAlgorithmException {
        // The key bytes and the signed text both use the platform default charset.
        SecretKey secretKey = new SecretKeySpec(KEY.getBytes(), KEY_MAC);
        Mac mac = Mac.getInstance(secretKey.getAlgorithm());
        mac.init(secretKey);
        return mac.doFinal(data);
    }

    private static String toHex(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (int i = 0; i < data.length; i++) {
            // Masking maps a signed byte to 0–255; values below 16 get a leading zero, so 0x0a
            // becomes 0a and the 16-byte MD5 MAC yields 32 characters.
            int value = data[i] & 0xff;
            if (value < 16) {
                sb.append('0');
            }
            sb.append(Integer.toHexString(value));
        }
        return sb.toString();
    }

    /**
     * 使用 Map按key进行排序
     */
    private static Map<String, String> sortMap(Map<String, String> map) {
        // Returning null for empty input is why sign checks for null. Keys that are not Strings,
        // or are null, make the comparison throw, and sign turns that into an empty signature.
        if (map == null || map.isEmpty()) {
            return null;
        }

        Map<String, String> sortedMap = new TreeMap<String, String>(
                new Comparator<String>() {
                    @Override
                    public int compare(String obj1, String obj2) {
                        return obj1.compareTo(obj2);
                    }
                });
        sortedMap.putAll(map);

        return sortedMap;
    }
}
