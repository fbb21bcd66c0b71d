package com.mx.garralia.homepage.news.overseas;

import com.mx.garralia.homepage.news.datamodel.ChannelMeta;

import java.util.List;

/**
 * Filled by NewsJsonParser.parseNewsItems. Missing keys arrive as "" or 0, so the parser
 * overwrites the listStyle and type defaults with "" when those keys are absent.
 */
public class NewsItem {
	// 0 is unread, 1 is read
	public static final int		READ						= 1;
	public static final int		UNREAD						= 0;

	public static final String	NEWS_ITEM_TYPE_NORMAL		= "normal";
	public static final String	NEWS_ITEM_TYPE_VIDEO		= "video";
	public static final String	NEWS_ITEM_TYPE_GIF			= "gif";

	public static final String	NEWS_SYTLE_TEXT				= "text";
	public static final String	NEWS_SYTLE_RIGHT_PICTURE	= "rightpicture";
	public static final String	NEWS_SYTLE_LARGE_PICTURE	= "largepicture";
	public static final String	NEWS_SYTLE_THREE_PICTURE	= "threepicture";

	public String				itemId						= "";
	// news title
	public String				title						= "";
	// name of the channel the item was loaded for
	public String				categoryId					= "";
	public String				impressionId				= "";
	// picture informations, may be empty
	public List<ChannelMeta>	images;
	public String				listStyle					= NEWS_SYTLE_TEXT;
	// news source
	public String				source						= "";
	// news detail web url
	public String				webUrl						= "";
	// news detail url
	public String				url							= "";
	// share url
	public String				shareUrl					= "";
	// sequence number of the item
	public long					seq							= 0;
	// view count
	public int					viewCount					= 0;
	public String				type						= NEWS_ITEM_TYPE_NORMAL;
	public long					publishTime					= 0;
	public String				country						= "";
	public String				language					= "";
	/**
	 * Holds READ or UNREAD; the default 0 means unread.
	 */
	public int					readStatus;
}
