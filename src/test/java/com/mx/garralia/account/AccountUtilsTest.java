/*
 * Checks how AccountUtils.mapErrorCode turns a server code and a request kind into the code the
 * sign-in pages read. 41104 gives 74 for either kind, 40402 gives a different result for each
 * kind, and a code with no mapping falls back to 1.
 */
package com.mx.garralia.account;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Server codes (40xxx/41xxx) as the sign-in pages read them. */
public class AccountUtilsTest {

    @Test
    public void otherRegionIsCode74WhateverTheRequest() {
        assertEquals(74, AccountUtils.mapErrorCode(41104, 1));
        assertEquals(74, AccountUtils.mapErrorCode(41104, 2));
    }

    @Test
    public void unknownAccountDependsOnTheRequestKind() {
        assertEquals(65, AccountUtils.mapErrorCode(40402, 1));
        assertEquals(109, AccountUtils.mapErrorCode(40402, 2));
        assertEquals(67, AccountUtils.mapErrorCode(40402, 0));
    }

    @Test
    public void existingAccountAndUnknownCodes() {
        assertEquals(50, AccountUtils.mapErrorCode(41203, 2));
        assertEquals(60, AccountUtils.mapErrorCode(41205, 2));
        assertEquals(1, AccountUtils.mapErrorCode(12345, 2));
    }
}
