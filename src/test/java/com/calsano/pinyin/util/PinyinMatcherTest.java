/*
 * Checks PinyinMatcher against search units that PinyinConverter.parse prepares from a source
 * string, covering initials, full pinyin, mixed spellings, Chinese text, characters with two
 * readings and Latin names.
 */
package com.calsano.pinyin.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calsano.pinyin.model.PinyinSearchUnit;

import org.junit.Test;

public class PinyinMatcherTest {

    private static PinyinSearchUnit unit(String source) {
        PinyinSearchUnit unit = new PinyinSearchUnit();
        unit.setSource(source);
        // parse must run before matching, because it fills in the readings that match compares
        // against.
        PinyinConverter.parse(unit);
        return unit;
    }

    @Test
    public void matchesInitialsFullPinyinAndMixesAlongConsecutiveCharacters() {
        PinyinSearchUnit fishing = unit("捕鱼达人");
        assertTrue(PinyinMatcher.match(fishing, "bydr"));
        assertTrue(PinyinMatcher.match(fishing, "BuYu"));
        assertTrue(PinyinMatcher.match(fishing, "yudar"));
        assertTrue(PinyinMatcher.match(fishing, "达人"));
        // letters must come from consecutive characters, each from the start of its reading
        assertFalse(PinyinMatcher.match(fishing, "bdr"));
        assertFalse(PinyinMatcher.match(fishing, "uyu"));
        // The sort key is the readings joined by single spaces.
        assertEquals("bu yu da ren", PinyinConverter.getSortKey(fishing));
    }

    @Test
    public void heteronymsMatchByAnyReading() {
        // 乐 reads le and yue
        assertTrue(PinyinMatcher.match(unit("音乐"), "yinyue"));
        assertTrue(PinyinMatcher.match(unit("快乐"), "kuaile"));
    }

    @Test
    public void latinNamesMatchIgnoringCaseAndSpaces() {
        PinyinSearchUnit tower = unit("Tiny Tower");
        // The space between words is ignored, so "tinyto" matches, while "tower2" has a character
        // the name lacks.
        assertTrue(PinyinMatcher.match(tower, "tinyto"));
        assertFalse(PinyinMatcher.match(tower, "tower2"));
    }
}
