/*
 * Models a news article as an ordered list of content elements, each with a kind string, a content
 * value and a caption.
 */
package com.mx.garralia.homepage.news.inlandnews;

import java.util.List;

public class NewsArticle {
    public String id;
    public String style;
    public String title;
    public String channelName;
    public long publishTime;
    public List<ContentElement> elements;

    public static class ContentElement {
        public String kind;
        public String content;
        public String caption;

    }

    /**
     * Sets kind to "text", with the text as content and the abs argument as caption.
     */
    public static class TextElement extends ContentElement {
        public TextElement(String text, String abs) {
            this.kind = "text";
            this.content = text;
            this.caption = abs;
        }
    }

    /**
     * Sets kind to "image", with the URL as content and the alt argument as caption. The
     * constructor leaves width, height and altText for callers to fill.
     */
    public static class ImageElement extends ContentElement {
        public int width;

        public String altText;
        public int height;

        public ImageElement(String url, String alt) {
            this.kind = "image";
            this.content = url;
            this.caption = alt;
        }
        /**
         * Follows the same rule as InlandNewsItem.truncateAndAppend: it drops the last character
         * and appends size unless size is 0. An empty string gives null.
         */
        public String truncateAndAppend(String content,int size){
            String result = null;
            final int beginIndex = 0;
            final int contentLength = content.length();
            if(contentLength>=1){
                result = size==0?content.substring(beginIndex,contentLength-1):content.substring(beginIndex,contentLength-1)+size;
            }
            return result;
        }

    }

}
