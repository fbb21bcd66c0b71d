/*
 * Checks UrlUtils on typed text: adding an http scheme, telling emails from addresses, and finding
 * the origin and host when no scheme is given.
 */
package com.mx.brisarex.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UrlUtilsTest {

    @Test
    public void typedAddressesGetAnHttpScheme() {
        assertEquals("http://www.example.com/a?b=1", UrlUtils.addHttpScheme("www.example.com/a?b=1"));
        assertEquals("http://192.168.1.1:8080", UrlUtils.addHttpScheme("192.168.1.1:8080"));
        assertEquals("https://example.com", UrlUtils.addHttpScheme("https://example.com"));
        // Text with a space is not taken as an address and comes back unchanged.
        assertEquals("hello world", UrlUtils.addHttpScheme("hello world"));
    }

    @Test
    public void emailsAreToldApartFromUrls() {
        assertTrue(UrlUtils.isEmail("alice@example.com"));
        assertFalse(UrlUtils.isEmail("www.example.com"));
    }

    @Test
    public void anAddressWithoutSchemeKeepsItsHost() {
        // The origin keeps only scheme and host and ends with a slash, while getHost works without
        // any scheme.
        assertEquals("http://www.example.com/", UrlUtils.toOrigin("www.example.com/a?b=1"));
        assertEquals("www.example.com", UrlUtils.getHost("www.example.com/a?b=1"));
    }
}
