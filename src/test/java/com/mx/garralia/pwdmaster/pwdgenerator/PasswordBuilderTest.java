/*
 * Calls PasswordBuilder.generatePassword directly, without an Android runner and with a null
 * constructor argument, checking length, allowed characters, and that every chosen group appears.
 */
package com.mx.garralia.pwdmaster.pwdgenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The generator's rule: a password has the asked length and only, and every one of, the chosen groups. */
public class PasswordBuilderTest {

    private final PasswordBuilder builder = new PasswordBuilder(null);

    @Test
    public void passwordsFollowTheLengthAndTheChosenGroups() {
        // Output is random, so 50 rounds keep a lucky single run from passing.
        for (int i = 0; i < 50; i++) {
            String pwd = builder.generatePassword(12, builder.LOWERCASE | builder.NUMBER);
            assertEquals(12, pwd.length());
            assertTrue(pwd, pwd.matches("[a-z0-9]+"));
            assertTrue(pwd, pwd.matches(".*[a-z].*") && pwd.matches(".*[0-9].*"));
        }
        // Four groups in a length of four, so each group must appear exactly once.
        String all = builder.generatePassword(4, 0x0F);
        assertTrue(all, all.matches(".*[a-z].*") && all.matches(".*[A-Z].*")
                && all.matches(".*[0-9].*") && all.matches(".*[^a-zA-Z0-9].*"));
    }

    @Test
    public void noGroupGivesNoPassword() {
        // A mask of 0 chooses no group and yields an empty string whatever the length.
        assertEquals("", builder.generatePassword(8, 0));
    }
}
