/*
 * parse replaces a search unit's readings with one array per non-white-space character. getSortKey
 * joins the first reading of each into a space-separated key, so parse must run before getSortKey.
 * The output format is set once in the static block and shared by every call.
 */
package com.calsano.pinyin.util;

import com.calsano.pinyin.model.PinyinSearchUnit;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Fills a search unit with the pinyin readings of its source (pinyin4j, lower case, no tones,
 * "v" for ü). White space is dropped.
 */
public class PinyinConverter {
    private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();

    static {
        FORMAT.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        FORMAT.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    public static void parse(PinyinSearchUnit unit) {
        // The list is cleared first so that re-parsing a unit with a new source does not append to
        // the old readings. A null source leaves the list empty, and getSortKey then returns "".
        unit.getReadings().clear();
        String source = unit.getSource();
        if (source == null) {
            return;
        }
        for (int i = 0; i < source.length(); i++) {
            char c = source.charAt(i);
            if (Character.isWhitespace(c)) {
                continue;
            }
            unit.getReadings().add(readingsOf(c));
        }
    }

    /**
     * The first reading of every character, separated by spaces, e.g. "wang zhe" for 王者.
     */
    public static String getSortKey(PinyinSearchUnit unit) {
        StringBuilder builder = new StringBuilder();
        // Only index 0 is used, so a character with several readings sorts by its first. Every
        // array has at least one entry because readingsOf never returns an empty one.
        for (String[] readings : unit.getReadings()) {
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(readings[0]);
        }
        return builder.toString();
    }

    private static String[] readingsOf(char c) {
        String[] pinyins = null;
        try {
            pinyins = PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            e.printStackTrace();
        }
        if (pinyins == null || pinyins.length == 0) {
            // A character with no pinyin, such as a digit or Latin letter, becomes its lower-case
            // self, so 'A' becomes "a".
            return new String[]{String.valueOf(c).toLowerCase(Locale.ROOT)};
        }
        // The LinkedHashSet drops syllables that repeat once tones are removed, and keeps
        // pinyin4j's order.
        Set<String> distinct = new LinkedHashSet<>();
        for (String pinyin : pinyins) {
            distinct.add(pinyin);
        }
        return distinct.toArray(new String[0]);
    }
}
