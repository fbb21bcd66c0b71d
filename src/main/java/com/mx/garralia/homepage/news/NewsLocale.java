/*
 * Decides whether the news feed may appear. News is hidden on SDK level 15 or lower; otherwise it
 * is shown for simplified Chinese or for a fixed set of language/country pairs, and a user setting
 * can still hide it. Language and country are joined with a separator into one key, such as
 * en#mx#us, for lookup.
 */
package com.mx.garralia.homepage.news;

import android.text.TextUtils;

import com.mx.garralia.config.AppEnvironment;
import com.mx.garralia.settings.BrowserSettings;
import com.mx.brisarex.log.AppUtils;
import com.mx.brisarex.log.ApplicationHolder;

public class NewsLocale {
    /**
     * ChannelSyncer uses the same separator to build its lan_loc value, so both keys share one
     * format.
     */
    public static final String LANGUAGE_AND_LOCALE_SEPARATOR = "#mx#";
    private static final String[] SUPPORTED_LOCALES = {
        "en" + LANGUAGE_AND_LOCALE_SEPARATOR + "us",
        "en" + LANGUAGE_AND_LOCALE_SEPARATOR + "gb",
        "en" + LANGUAGE_AND_LOCALE_SEPARATOR + "ca",
        "ja" + LANGUAGE_AND_LOCALE_SEPARATOR + "jp",
        "pt" + LANGUAGE_AND_LOCALE_SEPARATOR + "br",
    };


    public static String joinLanguageAndLocale(String language, String locale) {
        return language + LANGUAGE_AND_LOCALE_SEPARATOR + locale;
    }

    public static boolean shouldHideNews() {
        if (AppEnvironment.SDK_VER <= 15)
            return true;

        // Both parts are lower-cased to match the lower-case table entries; for example, a device
        // locale of en_US becomes the key en#mx#us.
        String language = ApplicationHolder.getApplicationContext().getResources().
                getConfiguration().locale.getLanguage().toLowerCase();
        String locale = ApplicationHolder.getApplicationContext().getResources().
                getConfiguration().locale.getCountry().toLowerCase();

        return !isSupportedLocale(language, locale);
    }

    private static boolean isSupportedLocale(String language, String locale) {
        // Simplified Chinese is accepted before the table is checked, whatever pair is passed in.
        if (AppUtils.isSimplifiedChinese()) {
            return true;
        }

        String languageAndLocale = joinLanguageAndLocale(language, locale);
        for (String accessAllowedLocale : SUPPORTED_LOCALES) {
            if (TextUtils.equals(languageAndLocale, accessAllowedLocale)) {
                return true;
            }
        }

        return false;
    }

    /**
     * should news entrance show on homepage
     */
    public static boolean shouldShowNews() {
        // Either the locale check or the hideNews setting is enough to keep the entrance hidden.
        if (shouldHideNews() || BrowserSettings.getInstance().hideNews) {
            return false;
        } else {
            return true;
        }
    }
}
