package com.mx.garralia.pwdmaster.pwdgenerator;

import java.security.SecureRandom;
import java.util.Random;

/**
 * Builds random passwords for {@link PwdGeneratorFragment}. The mask selects the character
 * groups (one bit each); every selected group occurs at least once when the length allows.
 */
public class PasswordBuilder {

    public final int LOWERCASE = 0x01;
    public final int UPPERCASE = 0x02;
    public final int NUMBER = 0x04;
    public final int SPECIAL = 0x08;

    private static final String LOWER_CHARS = "abcdefghijklmnopqrstuvwxyz";
    private static final String UPPER_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final String NUMBER_CHARS = "0123456789";
    private static final String SPECIAL_CHARS = "!@#$%^&*()-_=+[]{};:,.?/~";

    private final PwdGeneratorFragment fragment;
    private final Random random = new SecureRandom();

    public PasswordBuilder(PwdGeneratorFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * @return a password of {@code length} characters from the groups in {@code mask}; empty when
     * no group is selected or the length is not positive
     */
    public String generatePassword(int length, int mask) {
        StringBuilder all = new StringBuilder();
        java.util.List<String> groups = new java.util.ArrayList<>();
        if ((mask & LOWERCASE) == LOWERCASE) groups.add(LOWER_CHARS);
        if ((mask & UPPERCASE) == UPPERCASE) groups.add(UPPER_CHARS);
        if ((mask & NUMBER) == NUMBER) groups.add(NUMBER_CHARS);
        if ((mask & SPECIAL) == SPECIAL) groups.add(SPECIAL_CHARS);
        if (groups.isEmpty() || length <= 0) {
            return "";
        }
        for (String group : groups) {
            all.append(group);
        }
        char[] password = new char[length];
        int pos = 0;
        // one of each selected group first, then any character of the selected groups
        for (String group : groups) {
            if (pos >= length) break;
            password[pos++] = group.charAt(random.nextInt(group.length()));
        }
        while (pos < length) {
            password[pos++] = all.charAt(random.nextInt(all.length()));
        }
        // shuffle so the leading characters don't follow the group order
        for (int i = length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            char c = password[i];
            password[i] = password[j];
            password[j] = c;
        }
        return new String(password);
    }
}
