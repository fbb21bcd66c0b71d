/*
 * Fetches live search-engine completions for short typed queries. suggest picks an engine from the
 * app language (Baidu for zh, Yandex for ru, Google otherwise). querySuggestionEngine then drives
 * that engine in a fixed order: build a request URL, download the response as a string, and let
 * the same engine parse it into WebSuggestion objects. Each WebSuggestion's searchUrl opens that
 * engine's result page. The engines return empty lists on failure, so null only comes from suggest
 * itself.
 */
package com.mx.garralia.address.search;

import android.text.TextUtils;

import com.mx.garralia.address.suggestion.model.Suggestion;
import com.mx.garralia.address.suggestion.model.SuggestionEngine;
import com.mx.garralia.address.suggestion.model.WebSuggestion;
import com.mx.garralia.config.AppEnvironment;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.network.HttpClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchSuggestionProvider implements SuggestionProvider {
	@Override
	public List<Suggestion> suggest(String query) {
		// An empty or null query skips the network and returns this empty list, unlike the null
		// returned below.
		List<Suggestion> suggestionList = new ArrayList<Suggestion>();
		if(!TextUtils.isEmpty(query)){
			if(!query.startsWith("http://") && query.length() <= 10){
				// AppEnvironment.language is dereferenced directly, so it must not be null here.
				if(AppEnvironment.language.equals("zh")){
					suggestionList = querySuggestionEngine(query, new BaiduSuggestionEngine());
				}else if(AppEnvironment.language.equals("ru")){
					suggestionList = querySuggestionEngine(query, new YandexSuggestionEngine());
				}else{
					suggestionList = querySuggestionEngine(query, new GoogleSuggestionEngine());
				}
			}else{
				suggestionList = null;
			}
		}
		return suggestionList;
	}
	
	private List<Suggestion> querySuggestionEngine(String input, SuggestionEngine engine){
		List<Suggestion> suggestionList = new ArrayList<Suggestion>();
		String url = engine.buildSearchUrl(input);
		String content = null;
		// If the engine could not build a URL, content stays null and parseResults still runs;
		// every engine below treats null content as empty and returns an empty list.
		if(!TextUtils.isEmpty(url)){
			content = HttpClient.downloadString(url);
		}
		suggestionList = engine.parseResults(content);
		return suggestionList;
	}

	class YandexSuggestionEngine implements SuggestionEngine{
		private static final String sYandexRuSearchSuggestionUrl =
				"http://suggest.yandex.ru/suggest?part={query}&n=10&nav=yes&mob=1&partner=PARTNER_ID";
		private static final String sYandexUrl = "http://yandex.ru/touchsearch?clid=CLIENT_ID&text=%s";

		public String getSearchUrlTemplate() {
			return sYandexRuSearchSuggestionUrl;
		}
		
		@Override
		public String buildSearchUrl(String input) {
			String url = null;
			try {
				// The query is URL-encoded as UTF-8 before replacing {query}; the checked
				// exception only leaves the URL null.
				url = getSearchUrlTemplate().replace("{query}", URLEncoder.encode(input, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			return url;
		}

		@Override
		public List<Suggestion> parseResults(String content) {
			List<Suggestion> result = new ArrayList<Suggestion>();
			if(!TextUtils.isEmpty(content)){
				try {
					// The response is read as a JSON array whose second element lists the
					// completion strings, e.g. ["ab",["abc","abd"]] gives two suggestions.
					JSONArray list = new JSONArray(content);
					JSONArray words = list.getJSONArray(1);
					for(int i = 0; i < words.length(); i++){
						WebSuggestion suggestion = new WebSuggestion();
						// setQuery also fills word, which drives display text and equality.
						suggestion.setQuery(words.getString(i));
						suggestion.label = "Яндекс \"" + suggestion.query + "\"";
						try {
							String encoded = URLEncoder.encode(suggestion.query, "UTF-8");
							// Each completion gets its own result-page URL; one that fails to
							// encode is skipped rather than added without a URL.
							suggestion.searchUrl = sYandexUrl.replace("%s", encoded);
						} catch (UnsupportedEncodingException e) {
							continue;
						}
						result.add(suggestion);
					}	
				} catch (JSONException e) {
					// Malformed JSON stops parsing, but suggestions added before the error are
					// still returned.
					e.printStackTrace();
				}
			}
			return result;
		}
	}
	
	
	class GoogleSuggestionEngine implements SuggestionEngine{
		private static final String sGoogleSearchSuggestionUrl = "http://www.google.com.hk/complete/search?hl={lang}&client=android&q={searchTerms}";
		private static final String sGoogleUrl = "http://www.google.com/search?client=CLIENT_ID&channel=t8&q=%s";

		@Override
		public String buildSearchUrl(String input) {
			String url = null;
			try {
				// {searchTerms} takes the encoded query and {lang} the system language, e.g. input
				// "a b" becomes q=a+b.
				url = sGoogleSearchSuggestionUrl.replace("{searchTerms}", URLEncoder.encode(input, "UTF-8"))
						.replace("{lang}", AppEnvironment.getSystemLanguage());
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			return url;
		}

		@Override
		public List<Suggestion> parseResults(String content) {
			List<Suggestion> result = new ArrayList<Suggestion>();
			if(!TextUtils.isEmpty(content)){
				try {
					JSONArray list = new JSONArray(content);
					// Same array layout as the Yandex response: element 1 holds the completions.
					JSONArray words = list.getJSONArray(1);
					for(int i = 0; i < words.length(); i++){
						WebSuggestion suggestion = new WebSuggestion();
						suggestion.setQuery(words.getString(i));
						suggestion.label = "Google \"" + suggestion.query + "\"";
						try {
							String encoded = URLEncoder.encode(suggestion.query, "UTF-8");
							suggestion.searchUrl = sGoogleUrl.replace("%s", encoded);
						} catch (UnsupportedEncodingException e) {
							continue;
						}
						result.add(suggestion);
					}	
				} catch (JSONException e) {
					LogUtils.debug("UrlSuggestionProvider", "parse google suggestion." + e);
				}
			}
			return result;
		}
	}

	
	class BaiduSuggestionEngine implements SuggestionEngine{
		private static final String sBaiduSearchSuggestionUrl
		= "http://m.baidu.com/su?wd={searchTerms}&t={time}&ie=utf-8&from=PARTNER_ID";

		private static final String sBaiduUrl = "http://m.baidu.com/s?from=PARTNER_ID&word=%s";
		private static final String sBaiduUrlByPc = "http://www.baidu.com/s?from=PARTNER_ID&word=%s";
		public String getSearchUrlTemplate() {
			return sBaiduSearchSuggestionUrl;
		}
		
		@Override
		public String buildSearchUrl(String input) {
			String url = null;
			try {
				// {time} gets the current time in milliseconds, so repeated requests for one query
				// still have different URLs.
				url = getSearchUrlTemplate().replace("{searchTerms}", URLEncoder.encode(input, "UTF-8"))
						.replace("{time}", Long.toString(System.currentTimeMillis()));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			return url;
		}
		

		@Override
		public List<Suggestion> parseResults(String content) {
			List<Suggestion> result = new ArrayList<Suggestion>();
			if(!TextUtils.isEmpty(content)){
				// the response wraps a JSON object, cut it out between the outer braces
				int bindex = content.indexOf('{');
				// Using the last closing brace keeps nested braces intact, e.g. cb({"s":["ab"]});
				// is cut to {"s":["ab"]}.
				int eindex = content.lastIndexOf('}');
				// A response lacking either brace yields no suggestions.
				if(bindex > -1 && eindex > -1){
					try {
						JSONObject obj = new JSONObject(content.substring(bindex, eindex + 1));
						JSONArray list = obj.getJSONArray("s");
						for(int i = 0; i < list.length(); i++){
							WebSuggestion suggestion = new WebSuggestion();
							suggestion.setQuery(list.getString(i));
							suggestion.label = "Baidu \"" + suggestion.query + "\"";
							try {
								String encoded = "";
								// Tablets get the desktop result page, other devices the mobile
								// one, with the same encoded word.
								if (AppEnvironment.getInstance().isTablet()) {
									encoded = URLEncoder.encode(suggestion.query, "UTF-8");
									suggestion.searchUrl = sBaiduUrlByPc.replace("%s", encoded);
								} else {
									encoded = URLEncoder.encode(suggestion.query, "UTF-8");
									suggestion.searchUrl = sBaiduUrl.replace("%s", encoded);
								}
							} catch (UnsupportedEncodingException e) {
								continue;
							}
							LogUtils.warn("test_hotword", "word:" + suggestion.word);
							result.add(suggestion);
						}	
					} catch (JSONException e) {
						LogUtils.debug("UrlSuggestionProvider", "getSearchSuggestionFromBaidu; parse baidu suggestion:" + e);
					}
				}
			}
			return result;
		}
	}
}
