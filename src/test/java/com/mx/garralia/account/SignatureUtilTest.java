/*
 * Rebuilds the expected request sign independently with the JDK's HmacMD5 and compares it with
 * SignatureUtil.sign. Pairs are ordered by key, each is written as lowercased key=value with no
 * separator, the secret is appended, and the whole text is signed with the secret as key.
 */
package com.mx.garralia.account;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/** The request sign every profile and login form carries. */
public class SignatureUtilTest {

    /**
     * Hex-encodes the HmacMD5 of text under key; each byte is masked to 0..255 so it prints as
     * exactly two lowercase hex digits.
     */
    private static String hmacMd5Hex(String text, String key) throws Exception {
        Mac mac = Mac.getInstance("HmacMD5");
        mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacMD5"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(text.getBytes("UTF-8"))) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    @Test
    public void signsSortedLowercasedPairsFollowedByTheSecret() throws Exception {
        Map<String, String> params = new HashMap<String, String>();
        params.put("t", "1700000000");
        params.put("app", "mxa");
        params.put("Email", "User@Example.com");
        // "E" sorts before "a": keys are compared before the text is lowercased.
        String expected = hmacMd5Hex("email=user@example.comapp=mxat=1700000000secret", "secret");
        assertEquals(expected, SignatureUtil.sign(params, "secret"));
    }

    @Test
    public void anEmptyFormSignsOnlyTheSecret() throws Exception {
        assertEquals(hmacMd5Hex("secret", "secret"), SignatureUtil.sign(new HashMap<String, String>(), "secret"));
    }
}
