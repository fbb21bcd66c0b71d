/*
 * Holds one inland news entry as parsed from the service, with the constants UNREAD and READ for
 * readState. Two items are equal when their itemId strings match, and hashCode hashes the same
 * field. getCoverUrl takes the first image's URL and passes it through truncateAndAppend with size
 * 1.
 */
package com.mx.garralia.homepage.news.inlandnews;

import com.mx.garralia.homepage.news.datamodel.ChannelMeta;

import java.util.List;

/**
 * This class saves the inland news item data.
 */
public class InlandNewsItem {

    public final static int UNREAD = 0;
    public final static int READ = 1;

	public String itemId = "";
	public String channelName = "";
	public int playCount = 0;
	public int commentCount = 0;
	public String subtitle = "";
	public int viewType = 0;
	public int tag = 0;
	public String detailUrl = "";
	public String shareUrl = "";
	public String category = "";
	public String publishTime = "";
	public String recommendId = "";
    public int mediaType = 0;
    public String lastReadTag = "";
    public int readState = UNREAD;

	public String summary = "";
	public String description = "";
	public String source = "";
	public String coverUrl = "";
	public String iconUrl = "";
	public String title = "";
	public String time = "";
	public List<ChannelMeta> images;
	public int sortWeight;
    public long fetchOffset = 0;
    public List<Object> extras;
    public String typeName = "";
    public boolean visible = true;

    /**
     * Compares only itemId, so two items with the same itemId are equal whatever their other
     * fields hold. Objects of other types fall back to identity.
     */
    @Override
	public boolean equals(Object o) {
		if (o instanceof InlandNewsItem) {
			return itemId
				.equals(InlandNewsItem.class.cast(o).itemId);
		}
		return super.equals(o);

	}

	@Override
	public int hashCode() {
		return itemId == null ? 0 : itemId.hashCode();
	}

	/**
	 * Returns null when there are no images or the first image is null. Example: an image URL
	 * "img0" becomes "img1".
	 */
	public String getCoverUrl(){
		if (images != null && images.size() > 0) {
			ChannelMeta obj = images.get(0);
			if (null != obj) {
                return truncateAndAppend(obj.url, 1);
			}
		}
		return null;
	}

	// Drops the last character and, unless size is 0, appends size.
	public String truncateAndAppend(String content, int size) {
		String result = null;
		final int contentLength = content.length();
		if (contentLength >= 1) {
			result = size == 0 ? content.substring(0, contentLength - 1) : content.substring(0, contentLength - 1) + size;
		}
		return result;
	}

}
