/*
 * Collects static encoding helpers: two AES/ECB schemes, Base64 wrappers around
 * android.util.Base64, MD5 hex digests and a private digest routine, md4Digest. The
 * 16-character-key scheme fills text out with zero bytes in AesHelper and strips them after
 * decryption; encryptUrl and decryptUrl wrap it with Base64 and URI escaping. The 32-byte-key
 * scheme uses PKCS7 padding and backs encryptBase64 and decryptBase64. Depending on the method, a
 * failure either surfaces as CryptoException or is printed and turns into a null result. md4Digest
 * keeps its running state in static fields, so it is synchronized on the class and loads and
 * clears that state around each call.
 */
package com.mx.brisarex.codec;

import android.net.Uri;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Crypto helper.
 */
public class CryptoUtils {
    
    /**
     * Wraps any underlying failure as its cause, so callers catch one checked type; the message
     * text is fixed whatever the cause.
     */
    public static class CryptoException extends Exception {
        
        public CryptoException(Throwable e) {
            super("Occured errors while encry or decry datas.", e);
        }
    }
    
    /**
     * Implements the 16-character-key scheme: AES in ECB mode with NoPadding, where plaintext is
     * filled out with zero bytes to a 16-byte boundary before encryption and cut at the first zero
     * byte after decryption.
     */
    private static class AesHelper {
        
        /**
         * Returns the value unchanged when its default-charset byte length is already a multiple
         * of 16, which includes the empty string. Otherwise it builds a zero-filled array of the
         * next multiple of 16, copies the UTF-8 bytes in and decodes it back, so the fill shows up
         * as NUL characters at the end of the string.
         */
        private static String padToBlockSize(String value) {
            String result = value;
            byte[] inputBytes = value.getBytes();
            int length = inputBytes.length;
            // Rounds up to the next block: a 20-byte value gives 20 / 16 * 16 + 16 = 32, so 12
            // zero bytes follow the text.
            if (length % 16 != 0) {
                // 需要扩展一个block
                int increaseLenth = length / 16 * 16 + 16;
                byte[] increaseBytes = new byte[increaseLenth];
                for (int i = 0, len = increaseBytes.length; i < len; i++) {
                    increaseBytes[i] = 0;
                }
                byte[] bytes;
                try {
                    bytes = value.getBytes("UTF-8");
                    for (int i = 0; i < length; i++) {
                        increaseBytes[i] = bytes[i];
                    }
                    result = new String(increaseBytes);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    // A null here makes encryptEcb fail on input.getBytes(), which it reports as
                    // CryptoException.
                    result = null;
                }
            }
            return result;
        }
        
        /**
         * Cuts the string at its first zero byte, undoing padToBlockSize: "abc" followed by 13
         * zero bytes becomes "abc". A value with no zero byte, or whose very first byte is zero
         * (realLength 0), is returned as it was.
         */
        private static String trimNulTerminator(String value) {
            String result = value;
            byte[] input = value.getBytes();
            int length = input.length;
            
            try {
                byte[] inputBytes = value.getBytes("UTF-8");
                int realLength = 0;
                boolean terminated = false;
                for (int i = 0; i < length; i++) {
                    if (inputBytes[i] == 0) {// '\0'
                        terminated = true;
                        break;
                    }
                    realLength++;
                }
                // Without a terminator the value is returned unchanged
                if (terminated && realLength != 0) {
                    byte[] realLengthBytes = new byte[realLength];
                    System.arraycopy(inputBytes, 0, realLengthBytes, 0, realLength);
                    result = new String(realLengthBytes);
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            return result;
        }
        
        /**
         * AES加密
         * @param input 明文
         * @param key 密钥，需要是16位的key
         * @return 密文
         * @throws CryptoException
         */
        public static byte[] encryptEcb(String input, String key)
                throws CryptoException {
            byte[] bytes = null;
            // A key that is not exactly 16 chars makes this return null instead of throwing; 16
            // ASCII chars give the 16 key bytes of an AES-128 key.
            if (key == null || key.length() != 16) {
                return bytes;
            }
            try {
                // NoPadding makes doFinal reject input that is not a multiple of 16 bytes, so the
                // zero fill must happen first.
                input = padToBlockSize(input);
                byte[] raw = key.getBytes();
                SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
                Cipher cipher;
                cipher = Cipher.getInstance("AES/ECB/NoPadding");
                cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
                bytes = cipher.doFinal(input.getBytes());
            } catch (Exception e) {
                throw new CryptoException(e);
            }
            return bytes;
        }
        
        /**
         * AES解密
         * @param input byte[]的密文
         * @param key 密钥，需要是16位的key
         * @return 明文
         * @throws CryptoException
         */
        public static String decryptEcb(byte[] input, String key)
                throws CryptoException {
            String result = null;
            // Same length rule as encryptEcb: a key that is not 16 chars yields null.
            if (key == null || key.length() != 16) {
                return result;
            }
            Cipher cipher;
            try {
                byte[] raw = key.getBytes("UTF-8");
                SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
                cipher = Cipher.getInstance("AES/ECB/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            } catch (Exception e) {
                throw new CryptoException(e);
            }
            try {
                // Failures from here on, such as ciphertext whose length is not a multiple of 16,
                // leave result null; only the key and cipher setup above raise CryptoException.
                byte[] original = cipher.doFinal(input);
                result = new String(original);
                // Drops the zero fill added at encryption time, which NoPadding leaves in the
                // decrypted bytes.
                result = trimNulTerminator(result);
            } catch (Exception e) {
                // Undecryptable input yields null.
            }
            return result;
        }
    }
    
    /**
     * AES in ECB mode with PKCS7Padding, using the first 32 key bytes. A null or short key throws
     * CryptoException; a failure while encrypting, including a null input, is printed and gives
     * null.
     */
    public static byte[] aesEncrypt(String input, String key)
            throws CryptoException {
        if (key == null || key.getBytes().length < 32) {
            IllegalArgumentException ex = new IllegalArgumentException(
                    "AES256 key needs at least 32 bytes");
            throw new CryptoException(ex);
        }
        SecretKeySpec secretKeySpec;
        try {
            // Longer keys are truncated, so two keys that share their first 32 bytes encrypt
            // identically; the length check above means copyOf never has to add zeros.
            byte[] keyBytes = Arrays.copyOf(key.getBytes(), 32);
            secretKeySpec = new SecretKeySpec(keyBytes, "AES");
        } catch (Exception e) {
            throw new CryptoException(e);
        }
        
        byte[] data = null;
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
            data = cipher.doFinal(input.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }
    
    /**
     * Same as aesEncrypt but takes raw bytes, skipping the default-charset conversion of the
     * input.
     */
    public static byte[] aesEncryptBytes(byte[] input, String key)
            throws CryptoException {
        if (key == null || key.getBytes().length < 32) {
            IllegalArgumentException ex = new IllegalArgumentException(
                    "AES256 key needs at least 32 bytes");
            throw new CryptoException(ex);
        }
        SecretKeySpec secretKeySpec;
        try {
            byte[] keyBytes = Arrays.copyOf(key.getBytes(), 32);
            secretKeySpec = new SecretKeySpec(keyBytes, "AES");
        } catch (Exception e) {
            throw new CryptoException(e);
        }
        
        byte[] data = null;
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
            data = cipher.doFinal(input);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }
    
    /**
     * Reverse of aesEncrypt and aesEncryptBytes. Every failure, including a missing or short key,
     * is printed and returns null, so one null result covers both a bad key and bad ciphertext.
     */
    public static byte[] aesDecrypt(byte[] input, String key) {
        byte[] data = null;
        try {
            if (key == null || key.getBytes().length < 32) {
                IllegalArgumentException ex = new IllegalArgumentException(
                        "AES256 key needs at least 32 bytes");
                throw ex;
            }
            byte[] keyBytes = Arrays.copyOf(key.getBytes(), 32);
            
            SecretKeySpec secretKeySpec = new SecretKeySpec(keyBytes, "AES");
            
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
            data = cipher.doFinal(input);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }
    
    /**
     * Like aesDecrypt but decodes the plaintext with the platform default charset; decryptBase64
     * turns the null it returns on any failure into an exception.
     */
    public static String aesDecryptToString(byte[] input, String key) {
        String result = null;
        try {
            if (key == null || key.getBytes().length < 32) {
                IllegalArgumentException ex = new IllegalArgumentException(
                        "AES256 key needs at least 32 bytes");
                throw ex;
            }
            byte[] keyBytes = Arrays.copyOf(key.getBytes(), 32);
            
            SecretKeySpec secretKeySpec = new SecretKeySpec(keyBytes, "AES");
            
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
            
            result = new String(cipher.doFinal(input));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
    
    /**
     * AES/ECB encrypts any input with a 16-character key.
     * @param input any input.
     * @param key encrypt key.
     * @return encrypted ciphertext bytes.
     * @throws CryptoException
     */
    public static byte[] encryptAes(String input, String key)
            throws CryptoException {
        // Goes to the zero-filling ECB helper, so a key that is not exactly 16 chars gives null
        // here rather than an exception.
        return AesHelper.encryptEcb(input, key);
    }
    
    /**
     * Decrypts AES/ECB ciphertext with a 16-character key.
     * @param ciphertext ciphertext bytes.
     * @param key decrypt key.
     * @return plaintext input.
     * @throws CryptoException
     */
    public static String decryptAes(byte[] ciphertext, String key)
            throws CryptoException {
        // Returns null for a wrong-length key or for ciphertext the cipher rejects; only setup
        // failures throw.
        return AesHelper.decryptEcb(ciphertext, key);
    }
    
    /**
     * Encrypts with the 16-character-key scheme, Base64-encodes without line breaks, then
     * percent-escapes the text. A wrong-length key makes encryptAes return null, base64Encode
     * passes the null on, and new String then throws, which surfaces as CryptoException.
     */
    public static String encryptUrl(String input, String key)
            throws CryptoException {
        try {
            byte[] bytes = CryptoUtils.encryptAes(input, key);
            byte[] base64EncodedBytes = base64Encode(bytes);
            String result = new String(base64EncodedBytes, "UTF-8");
            // Uri.encode escapes the '+', '/' and '=' that Base64 can produce, so the text can sit
            // in a URL.
            result = Uri.encode(result);
            return result;
        } catch (Exception e) {
            throw new CryptoException(e);
        }
    }
    
    /**
     * Undoes encryptUrl in reverse order: unescape, Base64-decode, then decrypt with the
     * 16-character key.
     */
    public static String decryptUrl(String input, String key)
            throws CryptoException {
        try {
            input = Uri.decode(input);
            byte[] base64DecodedBytes = base64Decode(input.getBytes());
            String decString = CryptoUtils.decryptAes(base64DecodedBytes, key);
            // May be null, because decryptAes returns null for a wrong-length key or rejected
            // ciphertext instead of throwing.
            return decString;
        } catch (Exception e) {
            throw new CryptoException(e);
        }
    }
    
    /**
     * Uses the 32-byte-key PKCS7 scheme rather than the one behind encryptUrl, so text from either
     * encrypt method can only be read back by its own decrypt partner.
     */
    public static String encryptBase64(String input, String key)
            throws CryptoException {
        try {
            byte[] encDesBytes = aesEncrypt(input, key);
            byte[] base64EncodedBytes = base64Encode(encDesBytes);
            // If aesEncrypt returned null, base64Encode returns null and this constructor throws,
            // turning the printed failure into CryptoException.
            String result = new String(base64EncodedBytes);
            return result;
        } catch (Exception e) {
            throw new CryptoException(e);
        }
    }
    
    /**
     * Inverse of encryptBase64; malformed Base64 rejected by the decoder and a null from
     * aesDecryptToString both end up as CryptoException.
     */
    public static String decryptBase64(String input, String key)
            throws CryptoException {
        try {
            byte[] decodeBytes = base64Decode(input.getBytes());
            String result = aesDecryptToString(decodeBytes, key);
            if (result == null) {
                throw new IllegalStateException("Decryption failed");
            }
            return result;
        } catch (Exception e) {
            throw new CryptoException(e);
        }
    }
    
    // base64
    private static final int NO_WRAP = 2;
    
    /**
     * Base64-encode the given data and return a newly allocated byte[] with the result.
     * @param input the data to encode
     * @return base64-encoded bytes
     */
    public static byte[] base64Encode(byte[] input) {
        // Null passes through as null. Every Base64 call here uses the flag value 2, matching
        // android.util.Base64.NO_WRAP, so no line breaks are written or expected.
        if (input == null) {
            return null;
        }
        return Base64.encode(input, NO_WRAP);
    }
    
    /**
     * Base64-encode the given data and return a newly string with the result.
     * @param input the data to encode
     * @return base64-encoded string
     */
    public static String base64EncodeToString(byte[] input) {
        if (input == null) {
            return null;
        }
        return Base64.encodeToString(input, NO_WRAP);
    }
    
    /**
     * Decode the Base64-encoded data in input and return a new byte array with the decoded data
     * @param input the base64 data to decode
     * @return decoded byte[]
     */
    public static byte[] base64Decode(byte[] input) {
        if (input == null) {
            return null;
        }
        return Base64.decode(input, NO_WRAP);
    }
    
    /**
     * Decode the Base64-encoded data in input and return a new byte array with the decoded data
     * @param input the base64 data to decode
     * @return decoded byte[]
     */
    public static byte[] base64DecodeString(String input) {
        if (input == null) {
            return null;
        }
        return Base64.decode(input, NO_WRAP);
    }
    
    /**
     * Decode the Base64-encoded data in input and return a new string with the decoded data
     * @param input the base64 data to decode
     * @param charsetName specifies the charater set.
     * @return decoded string
     */
    public static String base64DecodeToString(String input, String charsetName) {
        String decodedString = null;
        if (input == null) {
            return decodedString;
        }
        if (charsetName == null) {
            // A null charsetName falls back to the platform default charset.
            decodedString = new String(Base64.decode(input, NO_WRAP));
        } else {
            try {
                decodedString = new String(Base64.decode(input, NO_WRAP),
                        charsetName);
            } catch (UnsupportedEncodingException e) {
                // An unknown charset name yields null rather than an exception.
                e.printStackTrace();
                decodedString = null;
            }
        }
        return decodedString;
    }
    
    /**
     * Decode the Base64-encoded data in input and return a new string with the decoded data
     * @param input the base64 data to decode
     * @param charsetName specifies the charater set.
     * @return decoded string
     */
    public static String base64DecodeBytesToString(byte[] input,
            String charsetName) {
        String decodedString = null;
        if (input == null) {
            return decodedString;
        }
        if (charsetName == null) {
            decodedString = new String(Base64.decode(input, NO_WRAP));
        } else {
            try {
                decodedString = new String(Base64.decode(input, NO_WRAP),
                        charsetName);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                decodedString = null;
            }
        }
        return decodedString;
    }
    
    /**
     * Hashes the UTF-8 bytes of the text and returns 32 lowercase hex chars; a null input, or a
     * digest failure, gives null.
     */
    public static String md5Hex(String input) {
        String ret = null;
        
        if (input != null) {
            MessageDigest MD5;
            try {
                MD5 = MessageDigest.getInstance("MD5");
                byte[] inputBytes = input.getBytes("UTF-8");
                MD5.update(inputBytes, 0, inputBytes.length);
                byte[] result = MD5.digest();
                
                ret = toHex(result);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        return ret;
    }
    
    /**
     * Get the MD5 eigenstring from the bytearray.
     * @param bytearray input bytearray.
     * @return MD5 eigenstring.
     */
    public static String md5HexBytes(byte[] bytearray) {
        // Hex-encodes the 16 digest bytes inline with the same loop as toHexString, giving 32
        // lowercase chars.
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(bytearray);
            byte[] bytes = md.digest();
            
            int j = bytes.length;
            char[] str = new char[j * 2];
            int k = 0;
            for (int i = 0; i < j; i++) {
                byte byte0 = bytes[i];
                // The byte widens to an int with sign extension, and the mask after >>> 4 keeps
                // only the high nibble: byte 0xA5 becomes 0xFFFFFFA5, shifts to 0x0FFFFFFA, and &
                // 0xf gives 10, so the pair is "a5".
                str[k++] = hexDigits[byte0 >>> 4 & 0xf];
                str[k++] = hexDigits[byte0 & 0xf];
            }
            return new String(str);
        } catch (java.security.NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * MD5 by MessageDigest
     * @param file the file.
     * @return MD5 eigenstring.
     */
    public static String md5File(File file) {
        // Streams the file through a DigestInputStream, which feeds each byte read into the MD5
        // digest, so the file is never held in memory whole. A missing or unreadable file gives
        // null.
        String ret = null;
        FileInputStream fis = null;
        DigestInputStream dis = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            fis = new FileInputStream(file);
            dis = new DigestInputStream(fis, md);
            byte[] buffer = new byte[2048];
            // The body is empty because reading alone updates the digest; read returns -1 at end
            // of file, which ends the loop.
            while (dis.read(buffer) > 0) {}
            byte[] digest = dis.getMessageDigest().digest();
            ret = toHex(digest);
        } catch (NoSuchAlgorithmException e) {
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Both streams are closed on every path, including when opening fis throws and dis is
            // still null, since closeQuietly skips nulls.
            IoUtils.closeQuietly(dis);
            IoUtils.closeQuietly(fis);
        }
        return ret;
    }
    
    /**
     * Unlike md5Hex this encodes with the platform default charset, so for non-ASCII text the two
     * can differ when that default is not UTF-8.
     */
    public static String md5HashHex(String source) {
        if (source == null) {
            return null;
        }
        
        return md5HexBytes(source.getBytes());
    }
    
    private static String toHex(byte digest[]) {
        return toHexString(digest, 0, digest.length);
    }
    
    // Digest state; the message is processed in 16-word blocks.
    private static int stateA; // state
    private static int stateB;
    private static int stateC;
    private static int stateD;
    /**
     * Filled by processBlock before each block so the round helpers can read words[k] directly;
     * like the state fields it is static, so it is consistent only inside the synchronized
     * md4Digest.
     */
    private static int[] words = new int[16]; // words of current block
    
    /**
     * Lowercase digits indexed by a nibble value from 0 to 15.
     */
    private static final char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6',
            '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
    
    /**
     * Bitwise selection: each result bit comes from y where x has a 1 and from z where x has a 0;
     * x=1100, y=1010, z=0110 gives 1000 | 0010 = 1010.
     */
    private static int choose(int x, int y, int z) {
        return (x & y) | (~x & z);
    }
    
    /**
     * Each result bit is 1 when at least two of the three input bits are 1.
     */
    private static int majority(int x, int y, int z) {
        return (x & y) | (x & z) | (y & z);
    }
    
    /**
     * Each result bit is 1 when an odd number of the three input bits are 1.
     */
    private static int parity(int x, int y, int z) {
        return x ^ y ^ z;
    }
    
    /**
     * Left rotation of a 32-bit int built from signed shifts; a bits value of 0 returns the value
     * unchanged.
     */
    private static int rotateLeft(int numToDisplace, int bits) {
        if (bits == 0) {
            return numToDisplace;
        }
        // The >> shift is arithmetic, so a negative value brings in copies of the sign bit;
        // 0x7FFFFFFF >> (31 - bits) masks off all but the low bits bits. For bits 3 the mask is
        // 0x7, so 0x80000001 rotates to 0x00000008 | 0x4 = 0x0000000C.
        return ((numToDisplace << bits) & 0xFFFFFFFF)
                | ((numToDisplace >> (32 - bits))
                        & (0x7FFFFFFF >> (31 - bits)));
    }
    
    /**
     * First-round step: adds choose of the other three registers and the message word words[k] to
     * a, then rotates by s; words must already hold the current block.
     */
    private static int ffRound(int a, int b, int c, int d, int k, int s) {
        return rotateLeft(a + choose(b, c, d) + words[k], s);
    }
    
    /**
     * Second-round step; besides majority and the message word it adds a fixed constant, with int
     * addition wrapping modulo 2 to the 32.
     */
    private static int ggRound(int a, int b, int c, int d, int k, int s) {
        return rotateLeft(a + majority(b, c, d) + words[k] + 1518500249, s);
    }
    
    /**
     * Third-round step, using parity and its own fixed additive constant.
     */
    private static int hhRound(int a, int b, int c, int d, int k, int s) {
        return rotateLeft(a + parity(b, c, d) + words[k] + 1859775393, s);
    }
    
    /**
     * Mixes one 64-byte block, given as 16 little-endian words, into stateA to stateD. Three
     * rounds of 16 steps update the registers in turn a, d, c, b, and the results are then added
     * to the stored state, so successive calls chain the blocks together.
     */
    private static void processBlock(int[] words2) {
        // copy block to private replaceable buffer
        for (int i = 0; i < 16; i++) {
            // Copied into the static words array so the round helpers can index it by k without
            // taking the block as a parameter.
            words[i] = words2[i];
        }
        int a = stateA;
        int b = stateB;
        int c = stateC;
        int d = stateD;
        
        // First Round: using the given primitive 'choose'
        a = ffRound(a, b, c, d, 0, 3);
        d = ffRound(d, a, b, c, 1, 7);
        c = ffRound(c, d, a, b, 2, 11);
        b = ffRound(b, c, d, a, 3, 19);
        a = ffRound(a, b, c, d, 4, 3);
        d = ffRound(d, a, b, c, 5, 7);
        c = ffRound(c, d, a, b, 6, 11);
        b = ffRound(b, c, d, a, 7, 19);
        a = ffRound(a, b, c, d, 8, 3);
        d = ffRound(d, a, b, c, 9, 7);
        c = ffRound(c, d, a, b, 10, 11);
        b = ffRound(b, c, d, a, 11, 19);
        a = ffRound(a, b, c, d, 12, 3);
        d = ffRound(d, a, b, c, 13, 7);
        c = ffRound(c, d, a, b, 14, 11);
        b = ffRound(b, c, d, a, 15, 19);
        
        // Second Round: using the given primitive 'majority'
        a = ggRound(a, b, c, d, 0, 3);
        // Round two visits the words column-wise, 0, 4, 8, 12, then 1, 5, 9, 13 and so on, with
        // shifts 3, 5, 9 and 13.
        d = ggRound(d, a, b, c, 4, 5);
        c = ggRound(c, d, a, b, 8, 9);
        b = ggRound(b, c, d, a, 12, 13);
        a = ggRound(a, b, c, d, 1, 3);
        d = ggRound(d, a, b, c, 5, 5);
        c = ggRound(c, d, a, b, 9, 9);
        b = ggRound(b, c, d, a, 13, 13);
        a = ggRound(a, b, c, d, 2, 3);
        d = ggRound(d, a, b, c, 6, 5);
        c = ggRound(c, d, a, b, 10, 9);
        b = ggRound(b, c, d, a, 14, 13);
        a = ggRound(a, b, c, d, 3, 3);
        d = ggRound(d, a, b, c, 7, 5);
        c = ggRound(c, d, a, b, 11, 9);
        b = ggRound(b, c, d, a, 15, 13);
        
        // Third Round: using the given primitive 'parity'
        a = hhRound(a, b, c, d, 0, 3);
        // Round three visits the words in bit-reversed order 0, 8, 4, 12, 2, 10, 6, 14, 1, 9, 5,
        // 13, 3, 11, 7, 15, with shifts 3, 9, 11 and 15.
        d = hhRound(d, a, b, c, 8, 9);
        c = hhRound(c, d, a, b, 4, 11);
        b = hhRound(b, c, d, a, 12, 15);
        a = hhRound(a, b, c, d, 2, 3);
        d = hhRound(d, a, b, c, 10, 9);
        c = hhRound(c, d, a, b, 6, 11);
        b = hhRound(b, c, d, a, 14, 15);
        a = hhRound(a, b, c, d, 1, 3);
        d = hhRound(d, a, b, c, 9, 9);
        c = hhRound(c, d, a, b, 5, 11);
        b = hhRound(b, c, d, a, 13, 15);
        a = hhRound(a, b, c, d, 3, 3);
        d = hhRound(d, a, b, c, 11, 9);
        c = hhRound(c, d, a, b, 7, 11);
        b = hhRound(b, c, d, a, 15, 15);
        
        // The block's result is added to the state it started from rather than replacing it.
        stateA += a;
        stateB += b;
        stateC += c;
        stateD += d;
        stateA &= 0xFFFFFFFF;
        stateB &= 0xFFFFFFFF;
        stateC &= 0xFFFFFFFF;
        stateD &= 0xFFFFFFFF;
    }
    
    /**
     * Reads 16 little-endian 32-bit words from the 64 bytes starting at offset, so input must hold
     * at least offset + 64 bytes. Each byte is masked after shifting because it is sign-extended
     * when widened.
     */
    private static void readWordsAt(int[] words, byte[] input, int offset) {
        for (int i = 0; i < 16; i++) {
            // Bytes 01 02 03 04 give 0x04030201: the last byte of each group of four ends up most
            // significant.
            words[i] = (input[i * 4 + offset + 3] << 24) & 0xFF000000
                    | (input[i * 4 + offset + 2] << 16) & 0x00FF0000
                    | (input[i * 4 + offset + 1] << 8) & 0x0000FF00
                    | (input[i * 4 + offset] & 0x000000FF);
        }
    }
    
    private static void readWords(int[] words, byte[] digest) {
        readWordsAt(words, digest, 0);
    }
    
    /**
     * Stores v low byte first at offset to offset + 3; the increments only move the local copy, so
     * callers advance their own index.
     */
    private static void writeLe32(byte output[], int offset, int v) {
        output[offset++] = (byte) (v & 0x000000FF);
        output[offset++] = (byte) ((v >> 8) & 0x000000FF);
        output[offset++] = (byte) ((v >> 16) & 0x000000FF);
        output[offset++] = (byte) ((v >> 24) & 0x000000FF);
    }
    
    /**
     * Pads and hashes input and returns a 16-byte digest. It is synchronized on the class because
     * every step reads and writes the static state and words buffer, so two calls running at once
     * would corrupt each other.
     */
    private static synchronized byte[] md4Digest(byte[] input) {
        byte[] digest = new byte[16];
        byte[] tmpbuf = new byte[128]; // 128 spare bytes for padding
        int count = input.length;
        int offset = 0;
        int[] words2 = new int[16];
        int size = count;
        // Total message length in bits; writeLe32 later stores its four bytes in the padding.
        int bitcount = size * 8; // bit count
        int index = 0;
        
        // 1. Load the initial state values
        stateA = 0x67452301;
        stateB = 0xefcdab89;
        stateC = 0x98badcfe;
        stateD = 0x10325476;
        
        // 2. Process the message block by block
        while (count > 64) {
            // Full blocks are consumed only while more than 64 bytes remain, so the last 1 to 64
            // bytes (none for an empty input) always take the padding path below; a 100-byte input
            // processes one block here and leaves count 36 at offset 64.
            readWordsAt(words2, input, offset);
            processBlock(words2);
            offset += 64;
            count -= 64;
        }
        
        // Copies the remaining count bytes into tmpbuf and zero-fills the rest, giving room for up
        // to two padded blocks.
        for (int i = 0; i < 128; i++) {
            tmpbuf[i] = (i + offset) < input.length ? input[offset + i]
                    : (byte) 0;
        }
        // 3. Append the padding bit after the remaining data.
        tmpbuf[count] = (byte) 0x80;
        // Only one block is needed to process the packet
        if (count <= 55) {
            // The tail, the 0x80 byte and the length field fit in 64 bytes when count is at most
            // 55; in the 100-byte example the marker sits at 36 and the bit count 800 at bytes 56
            // to 59, with 60 to 63 left zero.
            writeLe32(tmpbuf, 56, bitcount);
            readWords(words2, tmpbuf);
            processBlock(words2);
        }
        
        // else, need two blocks to process all data
        else {
            // With 56 to 64 tail bytes the marker and length spill into a second block, so the
            // length goes at 120 and both 64-byte halves of tmpbuf are processed; a 64-byte input
            // lands here with the marker at 64 and 512 written at 120.
            writeLe32(tmpbuf, 120, bitcount);
            readWords(words2, tmpbuf);
            processBlock(words2);
            readWordsAt(words2, tmpbuf, 64);
            processBlock(words2);
        }
        
        // Clear the data buffer so the input is not left in memory.
        for (int i = 0; i < 128; i++) {
            tmpbuf[i] = 0;
        }
        // Refilling words2 from the cleared buffer leaves it all zeros as well.
        readWords(words2, tmpbuf);
        // Store the current registrar value to the output buffer
        writeLe32(digest, index, stateA);
        index += 4;
        writeLe32(digest, index, stateB);
        index += 4;
        writeLe32(digest, index, stateC);
        index += 4;
        writeLe32(digest, index, stateD);
        // put the registrar into the initial state after output
        stateA = 0;
        stateB = 0;
        stateC = 0;
        stateD = 0;
        return digest;
    }
    
    /**
     * Writes two lowercase hex chars per byte for length bytes starting at offset, high nibble
     * first, so the result is twice as long as length.
     */
    private static String toHexString(byte b[], int offset, int length) {
        int j = length;
        char[] str = new char[j * 2];
        int k = 0;
        for (int i = 0; i < j; i++) {
            byte byte0 = b[i + offset];
            str[k++] = hexDigits[byte0 >>> 4 & 0xf];
            str[k++] = hexDigits[byte0 & 0xf];
        }
        return new String(str);
    }
}
