package com.calsano.pinyin.util;

import com.calsano.pinyin.model.PinyinSearchUnit;

import java.util.List;
import java.util.Locale;

/**
 * A key matches a parsed unit when the source contains it (ignoring case), or when it can be
 * spelled along consecutive characters, each giving the start of one of its readings: full pinyin
 * ("wangzhe"), initials ("wz") or a mix ("wangz").
 */
public class PinyinMatcher {

    public static boolean match(PinyinSearchUnit unit, String key) {
        if (key == null || unit.getSource() == null) {
            return false;
        }
        String search = key.replaceAll("\\s", "").toLowerCase(Locale.ROOT);
        if (search.isEmpty()) {
            return false;
        }
        if (unit.getSource().toLowerCase(Locale.ROOT).contains(search)) {
            return true;
        }
        List<String[]> readings = unit.getReadings();
        for (int start = 0; start < readings.size(); start++) {
            if (matchFrom(readings, start, search, 0)) {
                return true;
            }
        }
        return false;
    }

    private static boolean matchFrom(List<String[]> readings, int index, String key, int offset) {
        if (offset == key.length()) {
            return true;
        }
        if (index == readings.size()) {
            return false;
        }
        for (String reading : readings.get(index)) {
            int longest = Math.min(reading.length(), key.length() - offset);
            for (int length = longest; length > 0; length--) {
                if (reading.regionMatches(0, key, offset, length)
                        && matchFrom(readings, index + 1, key, offset + length)) {
                    return true;
                }
            }
        }
        return false;
    }
}
