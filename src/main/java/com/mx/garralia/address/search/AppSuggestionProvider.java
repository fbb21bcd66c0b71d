/*
 * Matches the input against the recommended apps from AppRepoDelegate, ignoring case, and returns
 * at most two matches as suggestions.
 */
package com.mx.garralia.address.search;

import android.text.TextUtils;

import com.mx.garralia.address.suggestion.model.Suggestion;
import com.mx.garralia.quickdial.applications.AppEntry;
import com.mx.garralia.quickdial.applications.repo.AppRepoDelegate;

import java.util.ArrayList;
import java.util.List;

public class AppSuggestionProvider implements SuggestionProvider {
    private static final int APPS_MAX_COUNT = 2;

    @Override
    public List<Suggestion> suggest(String input) {
        return matchApps(input, AppRepoDelegate.getInstance().getRecommendApps());
    }

    /**
     * Returns an empty list for empty input or a null app list; each entry's word and url are
     * filled from its text and appUrl before the substring test.
     */
    private List<Suggestion> matchApps(String input, List<AppEntry> appEntries) {
        List<Suggestion> findMatchApps = new ArrayList();
        if (!TextUtils.isEmpty(input) && appEntries != null) {
            int total = 0;
            for (final AppEntry appEntry : appEntries) {
                // AppEntry is itself a Suggestion, so word and url are written onto the
                // repository's own entry object, not onto a copy.
                Suggestion appintent = appEntry;
                appintent.word = appEntry.getText();
                appintent.url = appEntry.appUrl;
                if (appintent.word.toLowerCase().contains(input.toLowerCase())) {
                    findMatchApps.add(appintent);
                    ++total;

                    // For example, if three apps contain the input, only the first two in list
                    // order are returned.
                    if(total >= APPS_MAX_COUNT) {
                        break;
                    }
                }
            }
        }
        return findMatchApps;
    }


}
