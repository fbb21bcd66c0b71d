/*
 * Fluent builder that styles a string: of stores it as both source and result, and build returns
 * result. The ellipsize methods replace result with a truncated copy of source. highlight colors
 * the first case-insensitive match of a term found in source, clipped to what remains in result.
 * highlight should therefore come after any ellipsize call.
 */
package com.mx.garralia.utils;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;

import com.mx.garralia.R;
import com.mx.garralia.skinlib.loader.SkinLoader;
import com.mx.brisarex.log.LogUtils;

public class TextDecorator {

    private CharSequence source;
    private CharSequence result;

    private static final String LOGTAG = "TextDecorator";

    private TextDecorator(CharSequence source) {
        this.source = source;
        this.result = source;
    }

    public static TextDecorator of(String source) {
        return new TextDecorator(source);
    }

    public TextDecorator ellipsizeWithDots(TextPaint paint, int width) {
        if (!TextUtils.isEmpty(source)) {
            // Reserves the width of two "..." strings. For example, width 300 with "..." measuring
            // 20 ellipsizes to 260.
            float avail = width - paint.measureText("...")*2;
            result = TextUtils.ellipsize(source, paint, avail, TextUtils.TruncateAt.END).toString();
        }
        return this;
    }

    public TextDecorator ellipsize(TextPaint paint, int width) {
        if (!TextUtils.isEmpty(source)) {
            result = TextUtils.ellipsize(source, paint, width, TextUtils.TruncateAt.END).toString();
        }
        return this;
    }

    public TextDecorator highlight(CharSequence highLight, int colorResId, int colorBgResId) {
        LogUtils.warn(LOGTAG, "source: " + source + "; ---- highLight: " + highLight);
        if (!TextUtils.isEmpty(source) && !TextUtils.isEmpty(highLight)) {
            // The match is searched in the full source, not in the possibly truncated result.
            int start = source.toString().toLowerCase().indexOf(highLight.toString().toLowerCase());
            LogUtils.warn(LOGTAG, "start: " + start);
            if (start >= 0) {
                int end = start + highLight.length();
                LogUtils.warn(LOGTAG, "end1: " + end);
                // A resource id of 0 selects the default colors.
                if (colorResId == 0) colorResId = R.color.common_text_blue;
                if (colorBgResId == 0) colorBgResId = R.color.common_text_hint_color;

                SpannableString ss = new SpannableString(result);
                // diff is where result first departs from source, which is the ellipsis cut point
                // when truncation happened.
                int diff = firstDiffIndex();
                if (diff < result.length()) {
                    // Example: source "hello world" and result "hello…" give diff 5. A highlight
                    // of "world" has start 6 and end 11. Since end is above 5, end becomes 6 and
                    // start becomes 5, so the span covers the ellipsis.
                    if (end > diff) {
                        end = result.length();
                        // a match hidden by the ellipsis highlights from the cut point
                        if (start + 1 > diff) start = diff;
                    }
                } else {
                    // When result is an unchanged prefix of source, a match running past its end
                    // is clipped to result's length.
                    if (start < result.length() && end > result.length()) {
                        end = result.length();
                    }
                }
                ss.setSpan(new ForegroundColorSpan(SkinLoader.getInstance().getColor(colorResId)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ss.setSpan(new BackgroundColorSpan(SkinLoader.getInstance().getColor(colorBgResId)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                result = ss;
            }
        }
        return this;
    }

    /**
     * Compares result and source char by char over result's length and returns the first differing
     * index. With no difference it returns result's length when the lengths match, otherwise
     * source's length.
     */
    private int firstDiffIndex() {
        int index = -1;
        int i = 0;
        while(i < result.length()) {
            char c1 = result.charAt(i);
            char c2 = source.charAt(i);
            if (c1 != c2) {
                index = i;
                break;
            }
            i++;
        }
        if (index == -1) {
            if (result.length() == source.length()) {
                index = result.length();
            } else {
                index = source.length();
            }
        }
        return index;
    }

    public CharSequence build() {
        // Logs the final text before returning it.
        LogUtils.warn(LOGTAG, result.toString());
        return result;
    }
}
