package com.calsano.pinyin.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A text to search by pinyin: the source and, once parsed, the readings of each of its characters
 * (all pinyin syllables of a Chinese character, the lower-case character itself otherwise).
 */
public class PinyinSearchUnit {
    private String source;
    private final List<String[]> readings = new ArrayList<>();

    public PinyinSearchUnit() {
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public List<String[]> getReadings() {
        return readings;
    }
}
