/*
 * Holds one saved browser page: its group id, its current URL and whether it was opened from
 * outside.
 */
package com.mx.garralia.website;

public class WebsiteItem {
    String url;
    String groupId;
    boolean fromOutside; // 是否从外界打开

    WebsiteItem(String id, String url, boolean fromOutside) {
        groupId = id;
        this.url = url;
        this.fromOutside = fromOutside;
    }

    @Override
    public String toString() {
        return "url : " + url + " groupId = " + groupId + " isFromOutside = " + fromOutside;
    }
}
