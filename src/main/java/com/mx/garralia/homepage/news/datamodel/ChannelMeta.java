/*
 * Holds a URL together with a start and end index.
 */
package com.mx.garralia.homepage.news.datamodel;

public class ChannelMeta {
    public String url;

    public int startIndex;

    public int endIndex;
}
