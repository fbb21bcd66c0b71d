/*
 * Carries one news item to the detail page and, for inland items, its fetched article. It can be
 * copied or sent as a Parcelable. The parcel constructor reads the fields in exactly the order
 * writeToParcel writes them, so a field added to one must be added at the same place in the other.
 * The image list is preceded by a flag byte so that null comes back as null.
 */
package com.mx.garralia.homepage.news.inlandnews;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.LinkedList;

/**
 * The news item a detail page shows, passed to NewsDetailActivity under "news_detail_data".
 * Inland items also carry the fetched article (content, images, related news).
 */
public class DetailNewsItem implements Parcelable {
    public String title;
    public String detailUrl;
    public String shareUrl;
    public String docId;
    public String articleId;
    public String source;
    public String itemId;
    /** The page an overseas item opens. */
    public String sourceUrl;
    public String extraData;
    public String typeName;
    public boolean isOverseas;
    public boolean hasRead;
    /** The article as HTML. */
    public String content;
    public String time;
    /** Related news as a JSON array. */
    public String relatedNewsData;
    public LinkedList<String> imageUrls;

    public DetailNewsItem() {
    }

    /**
     * A null source leaves every field at its default. The image list is copied into a new list,
     * so changing the copy's list leaves the source's list untouched.
     */
    public DetailNewsItem(DetailNewsItem other) {
        if (other == null) {
            return;
        }
        title = other.title;
        detailUrl = other.detailUrl;
        shareUrl = other.shareUrl;
        docId = other.docId;
        articleId = other.articleId;
        source = other.source;
        itemId = other.itemId;
        sourceUrl = other.sourceUrl;
        extraData = other.extraData;
        typeName = other.typeName;
        isOverseas = other.isOverseas;
        hasRead = other.hasRead;
        content = other.content;
        time = other.time;
        relatedNewsData = other.relatedNewsData;
        imageUrls = other.imageUrls != null ? new LinkedList<>(other.imageUrls) : null;
    }

    /**
     * The read order must match writeToParcel field for field; a mismatch shifts every later value
     * into the wrong field.
     */
    protected DetailNewsItem(Parcel in) {
        title = in.readString();
        detailUrl = in.readString();
        shareUrl = in.readString();
        docId = in.readString();
        articleId = in.readString();
        source = in.readString();
        itemId = in.readString();
        sourceUrl = in.readString();
        extraData = in.readString();
        typeName = in.readString();
        // Booleans travel as one byte each: 1 for true, 0 for false.
        isOverseas = in.readByte() != 0;
        hasRead = in.readByte() != 0;
        content = in.readString();
        time = in.readString();
        relatedNewsData = in.readString();
        // The flag byte tells a null list from an empty one; without it, reading would always
        // create a list.
        if (in.readByte() != 0) {
            imageUrls = new LinkedList<>();
            in.readStringList(imageUrls);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(detailUrl);
        dest.writeString(shareUrl);
        dest.writeString(docId);
        dest.writeString(articleId);
        dest.writeString(source);
        dest.writeString(itemId);
        dest.writeString(sourceUrl);
        dest.writeString(extraData);
        dest.writeString(typeName);
        dest.writeByte((byte) (isOverseas ? 1 : 0));
        dest.writeByte((byte) (hasRead ? 1 : 0));
        dest.writeString(content);
        dest.writeString(time);
        dest.writeString(relatedNewsData);
        // Written before the list so the reader knows whether a list follows.
        dest.writeByte((byte) (imageUrls != null ? 1 : 0));
        if (imageUrls != null) {
            dest.writeStringList(imageUrls);
        }
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so the content flags are 0.
        return 0;
    }

    /**
     * The platform looks up this field to rebuild the item, and arrays of it, from a parcel.
     */
    public static final Creator<DetailNewsItem> CREATOR = new Creator<DetailNewsItem>() {
        @Override
        public DetailNewsItem createFromParcel(Parcel in) {
            return new DetailNewsItem(in);
        }

        @Override
        public DetailNewsItem[] newArray(int size) {
            return new DetailNewsItem[size];
        }
    };
}
