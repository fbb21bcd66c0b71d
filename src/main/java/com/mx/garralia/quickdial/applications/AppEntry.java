/*
 * Holds one app shortcut as a search suggestion: its link, name, icon, category, cache location
 * and flags for subscription, visibility and quick-dial placement. Entries sort by descending
 * appId through compareTo, and getText supplies the suggestion text.
 */
package com.mx.garralia.quickdial.applications;

import com.mx.garralia.address.suggestion.model.Suggestion;

public class AppEntry extends Suggestion implements Comparable{
    public String appUrl;
    public String appName;
    public String iconUrl;
    public String category;
    public String cachePath;
    public String locale;
    public int categoryId;
    public int appId;
    public int addTimes;
    public boolean enabled = false;
    public boolean subscribed = false;
    public boolean visible = false;
    public boolean showInQuickDial = false;
    public boolean recommended = false;
    public boolean isNew = false;

    public AppEntry() {
    }

    /**
     * Copies only the name, both ids, the category and the subscribed and visible flags. The url,
     * icon, cache path, locale and the other flags keep their defaults of null, 0 or false.
     */
    public AppEntry(AppEntry copy) {
        appName = copy.appName;
        subscribed = copy.subscribed;
        appId = copy.appId;
        categoryId = copy.categoryId;
        visible = copy.visible;
        category = copy.category;
    }

    @Override
    public String toString() {
        return " category = " + category +
                " url = " + appUrl + " appName = " + appName + " iconUrl = " + iconUrl + " cachePath = "
                + cachePath + " showInQuickDial = " + showInQuickDial + " locale = " + locale;
    }

    @Override
    public int compareTo(Object another) {
        // The cast means comparing with anything that is not an AppEntry throws
        // ClassCastException.
        return compareByAppId((AppEntry) another);
    }

    public int compareByAppId(AppEntry another) {
        // Returns 1 when this id is smaller, so sorting puts larger appIds first. Equal ids give
        // 0.
        return appId < another.appId ? 1 : (appId == another.appId ? 0 : -1);
    }

    @Override
    public String getText() {
        // Joins name and url with no separator; a null part appears as the text "null".
        return appName + appUrl;
    }
}
