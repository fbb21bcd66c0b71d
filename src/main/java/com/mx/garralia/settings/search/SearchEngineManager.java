/*
 * Keeps the list of search engines, parsed from an XML menu resource, plus an optional remote
 * engine described in default shared preferences. The current engine is a URL template stored
 * under a key that includes the system language. getInstance builds the singleton and loads the
 * menu once, but refreshes that key on every call. buildSearchUrl encodes the keywords and puts
 * them into the template, and findCurrentItem matches the template against the loaded entries.
 */
package com.mx.garralia.settings.search;

import android.content.Context;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Xml;

import com.mx.garralia.R;
import com.mx.garralia.config.AppEnvironment;
import com.mx.brisarex.async.TaskManager;
import com.mx.brisarex.codec.CryptoUtils;
import com.mx.brisarex.log.ApplicationHolder;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.log.SharedPrefUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SearchEngineManager {
	private static SearchEngineManager	instance;
	/**
	 * Static and rebuilt by updatePrefKey on each getInstance call. getCurrentEngine and
	 * setCurrentEngine use whatever value it holds at that moment.
	 */
	public static String				currentPrefKey				= "";
	public final static String			PREFS_NAME_PRFFIX			= "pref_key_search_engine_type_2_";
	private final String				menuTag						= "menu";
	private final String				itemTag						= "item";
	private boolean						hasRemoteEngine				= false;
	public static final String			PREFS_POSITION				= "pref_search_engine_item_position";
	/**
	 * Default-preference keys describing the remote engine and whether the user changed engines.
	 * They are read by loadRemoteEngine and getCurrentEngine.
	 */
	public static String 				titleKey				="REMOTE_DEFAULT_SEARCH_ENGINE_TITLE";
	public static String				nameKey					="REMOTE_DEFAULT_SEARCH_ENGINE_NAME";
	public static String 				urlKey					="REMOTE_DEFAULT_SEARCH_ENGINE_URL";
	public static String				iconKey					="REMOTE_DEFAULT_SEARCH_ENGINE_ICON";
	public static String				changeStateKey			="SEARCH_ENGINE_CHANGE_STATE";
	
	private Context						context;
	private ArrayList<SearchMenuItem>	menuItems					= new ArrayList<SearchMenuItem>();							// 定义数据集合
	public String						currentEngine;
	private static final String			LOGTAG						= SearchEngineManager.class.getSimpleName();

	public static class SearchMenuItem {
		int			commandId;
		CharSequence	name;
		CharSequence	title;
		Drawable		icon;
		String			url;

		public CharSequence getTitle() {
			return title;

		}

		public String getUrl() {
			return url;

		}

		@Override
		public String toString() {
			return "SearchMenuItem [name=" + name + ", title=" + title + ", icon=" + icon + ", commandId=" + commandId
					+ ", url=" + url + "]";
		}

	}

	private SearchEngineManager() {
		context = ApplicationHolder.getApplicationContext();

	}

	/**
	 * Only the first call loads the menu. Later calls refresh the language key and leave menuItems
	 * as they are.
	 */
	public static SearchEngineManager getInstance() {
		if (instance == null) {
			instance = new SearchEngineManager();
			instance.updatePrefKey();
			instance.loadMenu();
		}
		instance.updatePrefKey();
		return instance;
	}

	public Context getContext() {
		return context;
	}

	/**
	 * Returns each entry's title, not its name field, in list order. An empty list gives an empty
	 * array.
	 */
	public String[] getItemNames() {
		String[] names = new String[menuItems.size()];
		if (menuItems.size() > 0) {
			for (int i = 0; i < menuItems.size(); i++) {
				names[i] = menuItems.get(i).getTitle().toString();
			}
		}
		return names;
	}

	/**
	 * Fills a fixed 20-slot array with each entry's URL, so slots past the entry count stay null.
	 */
	public String[] getItemTitles() {
		String[] ret = new String[20];
		if (menuItems.size() > 0) {
			for (int i = 0; i < menuItems.size(); i++) {
				ret[i] = menuItems.get(i).getUrl();
			}
		}
		return ret;
	}

	private void updatePrefKey() {
		// For example, if the system language is reported as "en", the key becomes
		// "pref_key_search_engine_type_2_en".
		currentPrefKey = PREFS_NAME_PRFFIX + AppEnvironment.getSystemLanguage();


	}

	public void loadMenu() {
		XmlResourceParser parser = null;

		// Clearing first keeps a repeated loadMenu from duplicating entries.
		menuItems.clear();

		try {
			parser = context.getResources().getLayout(R.xml.browser_contextmenu_searchengine);
			parseMenu(parser, Xml.asAttributeSet(parser));
			// The remote entry is appended after the XML entries, and only if parsing did not
			// throw.
			loadRemoteEngine();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (parser != null) {
				parser.close();
			}
		}
	}

	/**
	 * The first loop skips to the first start tag, which must be "menu" or a RuntimeException is
	 * thrown. The second loop reads each "item" until the closing "menu" tag.
	 */
	private void parseMenu(XmlResourceParser parser, AttributeSet attrs) throws IOException, XmlPullParserException {
		int eventType = parser.getEventType();
		do {
			if (eventType == XmlPullParser.START_TAG) {
				String tagName = parser.getName();
				if (tagName.equals(menuTag)) {
					eventType = parser.next();
					break;
				}

				throw new RuntimeException("Expecting gesture_config, got " + tagName);
			}
			eventType = parser.next();
		} while (eventType != XmlPullParser.END_DOCUMENT);

		String tagName;
		boolean lookForEndOfUnknownTag = false;
		String unknownTagName = null;

		boolean reachedEndOfMenu = false;

		while (!reachedEndOfMenu) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				// Inside an unrecognized element, start tags are ignored until an end tag with
				// that element's name is seen.
				if (lookForEndOfUnknownTag) {
					break;
				}
				tagName = parser.getName();
				if (tagName.equals(itemTag)) {
					// The attribute set follows the parser's position, so the attributes must be
					// read while the parser sits on this start tag.
					TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SearchEngineMenu);
					SearchMenuItem menuItem = new SearchMenuItem();
					menuItem.commandId = a.getResourceId(R.styleable.SearchEngineMenu_searchEngineMenu_a_id, -1);
					menuItem.name = a.getString(R.styleable.SearchEngineMenu_searchEngineMenu_b_name);
					menuItem.title = a.getString(R.styleable.SearchEngineMenu_searchEngineMenu_c_title);
					menuItem.icon = a.getDrawable(R.styleable.SearchEngineMenu_searchEngineMenu_d_icon);
					menuItem.url = a.getString(R.styleable.SearchEngineMenu_searchEngineMenu_e_url);
					menuItems.add(menuItem);
					a.recycle();
				} else {
					lookForEndOfUnknownTag = true;
					unknownTagName = tagName;
				}
				break;

			case XmlPullParser.END_TAG:
				tagName = parser.getName();
				if (lookForEndOfUnknownTag && tagName.equals(unknownTagName)) {
					lookForEndOfUnknownTag = false;
					unknownTagName = null;
				} else if (tagName.equals(itemTag)) {

				} else if (tagName.equals(menuTag)) {
					reachedEndOfMenu = true;
				}

				break;

			case XmlPullParser.END_DOCUMENT:
				// A document that ends before "menu" closes is treated as malformed.
				throw new RuntimeException("Unexpected end of document");
			}

			eventType = parser.next();
		}
	}

	public String getCurrentEngine() {
		// Reads the stored template, falling back to the default string resource.
		currentEngine = PreferenceManager.getDefaultSharedPreferences(context).getString(currentPrefKey, context.getResources().getString(R.string.pref_search_engine_default));
		String defaultEngine = context.getResources().getString(R.string.pref_search_engine_default);
		boolean changeState = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(changeStateKey, false);
		// The remote URL becomes the fallback only when its icon was cached at load time and the
		// user has not changed engines.
		if (hasRemoteEngine && !changeState) {
			defaultEngine = PreferenceManager.getDefaultSharedPreferences(context).getString(urlKey, context.getResources().getString(R.string.pref_search_engine_default));
		}
		// This reads as (no change flag and stored equals the resource default) or stored is
		// empty. For example, with a cached remote engine, no flag and the default stored, the
		// remote URL is returned. With the flag set and an empty value stored, the resource
		// default is returned.
		if (!changeState && currentEngine.equals(context.getResources().getString(R.string.pref_search_engine_default))
				|| currentEngine.equals("")) {
			currentEngine = defaultEngine;
		}
		return currentEngine;
	}

	private void loadRemoteEngine() {
		// An empty stored URL means there is no remote engine.
		String url = PreferenceManager.getDefaultSharedPreferences(context).getString(urlKey, "");
		if (!url.equals("")) {
			final SearchMenuItem item = new SearchMenuItem();
			item.commandId = 100;
			item.name = PreferenceManager.getDefaultSharedPreferences(context).getString(nameKey, "search");
			item.title = PreferenceManager.getDefaultSharedPreferences(context).getString(titleKey, "search");
			item.url = url;
			final String iconName = PreferenceManager.getDefaultSharedPreferences(context).getString(iconKey, "");
			// The entry is added only if its icon file already exists. Otherwise it is missing
			// from this load, and cacheIcon is queued on a background task.
			if (hasCachedIcon(iconName)) {
				item.icon = loadCachedIcon(iconName);
				menuItems.add(item);
				hasRemoteEngine = true;
			} else {
				TaskManager.getInstance().execute(new Runnable() {
					@Override
					public void run() {
						cacheIcon(iconName);
					}
				});
			}
		}
	}

	private boolean hasCachedIcon(String url) {
		// The cache file name is the MD5 hex of the icon URL's bytes, placed in the app's files
		// directory.
		String imgName = CryptoUtils.md5HexBytes(url.getBytes());
		File img = context.getFileStreamPath(imgName);
		return img.exists();
	}

	private Drawable loadCachedIcon(String url) {
		String imgName = CryptoUtils.md5HexBytes(url.getBytes());
		File img = context.getFileStreamPath(imgName);
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inScaled = true;
		// Equal source and target densities mean the bitmap is decoded without scaling.
		opt.inDensity = 160;
		opt.inTargetDensity = 160;
		Bitmap bm = BitmapFactory.decodeFile(img.getAbsolutePath(), opt);
		return new BitmapDrawable(bm);
	}

	private void cacheIcon(String url) {
		// Only computes the cache file name; nothing is downloaded or stored here.
		CryptoUtils.md5HexBytes(url.getBytes());
	}

	public void setCurrentEngine(String engine) {
		currentEngine = engine;
		// Written through SharedPrefUtils under the language-specific key that was current at call
		// time.
		SharedPrefUtils.putString(ApplicationHolder.getApplicationContext(), currentPrefKey, currentEngine);
	}

	/**
	 * Null keywords become empty. They are URL-encoded as UTF-8, so "a b" becomes "a+b", and every
	 * "%s" in the template is replaced. A template without "%s" is returned unchanged.
	 */
	public String buildSearchUrl(String keywords) {
		String url;
		try {
			if (keywords == null) {
				keywords = "";
			}
			url = URLEncoder.encode(keywords, "UTF-8");
		} catch (final UnsupportedEncodingException exc) {
			url = keywords;
			LogUtils.error("BrowserSettings", "URLEncoder.encode Exception");
			exc.printStackTrace();
		} catch (final Exception e) {
			url = keywords;
			e.printStackTrace();
		}
		currentEngine = getCurrentEngine();
		return currentEngine.replace("%s", url);
	}

	/**
	 * Matches the current template against each entry's URL exactly. It returns null when the
	 * stored template is not among the loaded entries, for example a remote engine whose icon was
	 * not cached yet.
	 */
	public SearchMenuItem findCurrentItem() {
		String url = getCurrentEngine();
		for (int i = 0, size = menuItems.size(); i < size; i++) {
			if (url.equals(menuItems.get(i).url)) {
				return menuItems.get(i);
			}
		}
		return null;
	}
}
