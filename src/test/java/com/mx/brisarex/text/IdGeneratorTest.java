/*
 * Checks that IdGenerator makes distinct UUID-shaped ids and formats a 16-byte digest in byte
 * order.
 */
package com.mx.brisarex.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IdGeneratorTest {

    @Test
    public void newIdsAreUniqueUuids() {
        String a = IdGenerator.generateId();
        String b = IdGenerator.generateId();
        assertNotEquals(a, b);
        // Lower-case hex in 8-4-4-4-12 groups.
        assertTrue(a, a.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"));
    }

    @Test
    public void idFromADigestKeepsItsBytesInOrder() {
        byte[] digest = new byte[16];
        for (int i = 0; i < 16; i++) {
            // i*17 gives 0x00, 0x11 and so on up to 0xff at i=15, so each byte prints as a doubled
            // hex digit and the order is easy to read.
            digest[i] = (byte) (i * 17);
        }
        assertEquals("00112233-4455-6677-8899-aabbccddeeff", IdGenerator.fromBytes(digest));
    }
}
