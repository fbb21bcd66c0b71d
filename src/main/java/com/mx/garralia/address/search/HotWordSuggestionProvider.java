/*
 * Supplies trending search terms as suggestions from one of three web sources, picked once when
 * the provider is built from the app language and a stored preference. Each source keeps its own
 * cache file in the app's files directory. getHotWords parses that file when it is less than a day
 * old. If that yields nothing, it downloads on the calling thread, rewrites the file and parses
 * the download; if the cache does yield entries, they are returned at once and a refresh is queued
 * on TaskManager for later calls. The typed input plays no part.
 */
package com.mx.garralia.address.search;

import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.mx.garralia.address.suggestion.model.HotWordSuggestion;
import com.mx.garralia.address.suggestion.model.Suggestion;
import com.mx.garralia.config.AppEnvironment;
import com.mx.brisarex.async.TaskManager;
import com.mx.brisarex.codec.FileUtils;
import com.mx.brisarex.log.ApplicationHolder;
import com.mx.brisarex.network.HttpClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class HotWordSuggestionProvider implements SuggestionProvider{
    
    /**
     * Preference key read by chooseSource; the stored value "baidu" selects the Baidu source, but
     * only when the app language is "zh".
     */
    public static final String HOTWORD_URL_KEY = "hotword_url_key"; 
    
    private static final String LOGTAG = "MxHotWordSuggestionProvider";
    
    public interface HotWordSource {
        public ArrayList<Suggestion> getHotWords();
    }
    
    /**
     * Set only in the constructor, so a later change to the preference or language takes effect
     * only in a new provider.
     */
    private HotWordSource source;
    
    /**
     * Reads a JSON object whose "trends" array holds objects with a "name" field, keeping at most
     * PER_HOTWORD_COUNT of them per parse.
     */
    public class TrendsHotWordSource implements HotWordSource {

        private static final String HOTWORD_FILE = "trends_hotword.txt";
        
        private static final int PER_HOTWORD_COUNT = 20;
        
        private static final String KEY_MAXTHON_HOTWORD = "trends";
        private static final String KEY_MAXTHON_HOTWORD_NAME = "name";
        private static final String KEY_MAXTHON_HOTWORD_QUERY = "query";
        
        /**
         * Overwritten by getHotWords and by every refresh, including a refresh running on a
         * TaskManager thread; a list already handed to a caller is not changed by that.
         */
        private ArrayList<Suggestion> hotWords;

        public TrendsHotWordSource() {
            hotWords = new ArrayList<Suggestion>();
        }
        
        /**
         * With empty or null data, reads the cache file only if it was modified less than
         * DAY_IN_MILLIS ago; otherwise parses the given text directly. Returns null when there is
         * nothing to parse.
         */
        private ArrayList<Suggestion> loadCached(String data) {
            if (TextUtils.isEmpty(data)) {
                File file = ApplicationHolder.getApplicationContext().getFileStreamPath(HOTWORD_FILE);
                long now = System.currentTimeMillis();
                // A file last written 25 hours ago fails this check, so data stays empty and null
                // is returned, which makes getHotWords download synchronously.
                if (file.exists() && now - file.lastModified() < DateUtils.DAY_IN_MILLIS) {
                    data = FileUtils.readFile(file);
                }
            }
            if (!TextUtils.isEmpty(data)) {
                return parseTrends(data);
            } else {
                return null;                
            }
        }
        
        private ArrayList<Suggestion> parseTrends(String json) {
            ArrayList<Suggestion> results = new ArrayList<Suggestion>();
            
            if (!TextUtils.isEmpty(json)) {
                try {
                    JSONObject jobject = new JSONObject(json);
                    JSONArray trendsArray = jobject.getJSONArray(KEY_MAXTHON_HOTWORD);
                    
                    // take up to PER_HOTWORD_COUNT entries from a random offset, wrapping around the end
                    int total = trendsArray.length();
                    // Math.random() is below 1, so start lies in 0..total-1; with total 50 and
                    // start 45 the loop visits i = 45..64 and reads indices 45..49 then 0..14,
                    // giving 20 entries.
                    int start = (int)(Math.random()*total);
                    // With 20 or fewer entries the whole array is taken in order; with an empty
                    // array the loop bound is 0, nothing is read and the modulo never runs.
                    if (total <= PER_HOTWORD_COUNT) {
                        start = 0;
                    }
                    for(int i=start;i<(total>PER_HOTWORD_COUNT?start+PER_HOTWORD_COUNT:total);i++) {
                        JSONObject trendJson = trendsArray.getJSONObject(i%total);
                        HotWordSuggestion hotWord = new HotWordSuggestion();
                        // getString throws when "name" is missing, ending the loop; entries added
                        // before that point are still returned.
                        hotWord.setQuery(trendJson.getString(KEY_MAXTHON_HOTWORD_NAME));
                        hotWord.rank = 0;
                        // detailUrl receives the trend name itself rather than a link from the
                        // feed.
                        hotWord.detailUrl = hotWord.query;
                        results.add(hotWord);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            
            return results;
        }

        public String getUrl() {
            return "http://trends-cn.example/trends/hots.php";
        }
        
        /**
         * Downloads on the calling thread; a non-empty response is written to the cache file and
         * then parsed from the downloaded text, not re-read from disk. An empty or null response
         * leaves both the file and hotWords unchanged.
         */
        public void refresh() {
            
            String url = getUrl();
            
            String data = HttpClient.downloadString(url);
            
            try {
                File outfile = ApplicationHolder.getApplicationContext().getFileStreamPath(HOTWORD_FILE);
                if (!TextUtils.isEmpty(data)) {
                    FileUtils.writeFile(data, outfile.getAbsolutePath()); 
                    hotWords = loadCached(data);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            
        }

        /**
         * On a cache miss the download blocks the caller, and if it fails the returned value can
         * still be null or empty. On a hit the background refresh renews only the file and field
         * for later calls.
         */
        @Override
        public ArrayList<Suggestion> getHotWords() {
            hotWords = loadCached(null);
            if (hotWords == null || hotWords.size() == 0) {
                refresh();
            } else {
                TaskManager.getInstance().execute(new Runnable() {
                    
                    @Override
                    public void run() {
                        refresh();
                    }
                });
            }
            return hotWords;
        }
    }
    
    /**
     * Reads a JSON array of objects, taking "title" as the query and "link" as the detail URL.
     */
    public class GoogleHotWordSource implements HotWordSource {
        private static final String HOTWORD_FILE = "google_hotword.txt";
        
        private ArrayList<Suggestion> hotWords;
        
        public GoogleHotWordSource() {
            hotWords = new ArrayList<Suggestion>();
        }

        /**
         * A cache file that is missing, older than a day or fails to open gives a null reader and
         * so a null result.
         */
        private ArrayList<Suggestion> loadCached(String string) {
            Reader reader = null;
            if (TextUtils.isEmpty(string)) {
                File file = ApplicationHolder.getApplicationContext().getFileStreamPath(HOTWORD_FILE);
                long now = System.currentTimeMillis();
                if (file.exists() && now - file.lastModified() < DateUtils.DAY_IN_MILLIS) {
                    try {
                        reader = new FileReader(file);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                reader = new StringReader(string);
            }
            
            if (reader != null) {
                return parseXml(reader);
            }
            return null;
        }

        /**
         * Reads the whole reader into one string, builds a JSONArray and turns each element into a
         * suggestion; optString gives an empty string for a missing title or link. A malformed
         * element stops the loop but earlier entries are kept.
         */
        private ArrayList<Suggestion> parseXml(Reader reader) {
            ArrayList<Suggestion> searches = new ArrayList<Suggestion>();
            String jsonString = null;
            
            try {
                jsonString = readAll(reader);
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            
            if (!TextUtils.isEmpty(jsonString)) {
                JSONArray jsonArray;
                try {
                    jsonArray = new JSONArray(jsonString);
                    for(int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObj = jsonArray.getJSONObject(i);
                        HotWordSuggestion word = new HotWordSuggestion();
                        String title = jsonObj.optString("title");
                        word.setQuery(title);
                        String url = jsonObj.optString("link");
                        word.detailUrl = url;
                        searches.add(word);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            
            // Reached whether or not reading or parsing failed; readAll may already have closed
            // the reader.
            try {
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return searches;
        }
        
        public String getUrl() {
        	// Country and language are concatenated into the query string as they are, without URL
        	// encoding.
        	return "http://trends.example/trends/get_trends.php?country=" + AppEnvironment.country + "&language=" + AppEnvironment.language;
        }
        
        /**
         * The download sits inside the try block, so any failure while downloading, writing or
         * parsing is caught and leaves hotWords as it was.
         */
        public void refresh() {
            String url = getUrl();
            
            try {
                String json = HttpClient.downloadString(url);

                File outfile = ApplicationHolder.getApplicationContext().getFileStreamPath(HOTWORD_FILE);
                if (!TextUtils.isEmpty(json)) {
                    FileUtils.writeFile(json, outfile.getAbsolutePath()); 
                    hotWords = loadCached(json);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            
        }

        @Override
        public ArrayList<Suggestion> getHotWords() {
            hotWords = loadCached(null);
            if (hotWords == null || hotWords.size() == 0) {
                refresh();
            } else {
                TaskManager.getInstance().execute(new Runnable() {
                    
                    @Override
                    public void run() {
                        refresh();
                    }
                });
            }
            return hotWords;
        }
        
        private String readAll(Reader rd) throws IOException {
            BufferedReader reader = new BufferedReader(rd);
            StringBuilder builder = new StringBuilder();
            String str;
            while ((str = reader.readLine()) != null) {
                builder.append(str);
            }
            reader.close();
            return builder.toString();
        }
    }
    
    /**
     * Reads XML in which each keyword element becomes one suggestion, its key child giving the
     * query and its detailurl child the detail URL.
     */
    public class BaiduHotWordSource implements HotWordSource {
        private static final String HOTWORD_FILE = "baidu_hotword.txt";
        
        private ArrayList<Suggestion> hotWords;
        
        public BaiduHotWordSource() {
            hotWords  = new ArrayList<Suggestion>();
        }

        private ArrayList<Suggestion> loadCached(String string) {
            Reader reader = null;
            if (TextUtils.isEmpty(string)) {
                File file = ApplicationHolder.getApplicationContext().getFileStreamPath(HOTWORD_FILE);
                long now = System.currentTimeMillis();
                if (file.exists() && now - file.lastModified() < DateUtils.DAY_IN_MILLIS) {
                    try {
                        reader = new FileReader(file);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            } else {                
                reader = new StringReader(string);
            }
            
            if (reader != null) {                
                return parseXml(reader);
            } else {
                return null;
            }
        }

        /**
         * A stack of open tag names lets text be assigned by its innermost element; for example
         * <keyword><key>abc</key><detailurl>u</detailurl></keyword> yields one suggestion with
         * query abc and detail URL u. Any parse error returns the entries finished so far.
         */
        private ArrayList<Suggestion> parseXml(Reader reader) {

            ArrayList<Suggestion> searches = new ArrayList<Suggestion>();

            try {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                XmlPullParser parser = factory.newPullParser();
                parser.setInput(reader);

                HotWordSuggestion word = null;
                int eventType = parser.getEventType();
                Stack<String> tagstack = new Stack<String>();
                // XmlResourceParser extends XmlPullParser, so these constants are the same event
                // codes the pull parser returns.
                while (XmlResourceParser.END_DOCUMENT != eventType) {
                    switch (eventType) {
                    case XmlResourceParser.START_TAG: {
                        String tagname = parser.getName();
                        tagstack.push(tagname);
                        // A new keyword start replaces any unfinished word; key or detailurl text
                        // met before the first keyword start is dropped because word is still
                        // null.
                        if ("keyword".equals(tagstack.peek())) {
                            word = new HotWordSuggestion();
                        }
                        break;
                    }
                    case XmlResourceParser.END_TAG:
                        // A word is added only at its closing keyword tag.
                        if ("keyword".equals(tagstack.peek())) {
                            if(word!=null) {
                                searches.add(word);
                            }
                        }
                        tagstack.pop();
                        break;
                    case XmlResourceParser.TEXT:
                        if ("key".equals(tagstack.peek())) {
                            String query = parser.getText();
                            if(word!=null) {
                                word.setQuery(query);
                            }
                        } else if ("detailurl".equals(tagstack.peek())) {
                            String urlString = parser.getText();
                            if(word!=null) {
                                word.detailUrl = urlString;
                            }
                        }
                        break;
                    }
                    eventType = parser.next();
                }
                
                reader.close();

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return searches;
        }

        public String getUrl() {
            return "http://top.baidu.com/xml?b=1";
        }

        public void refresh() {
            String url = getUrl();
            
            try {
                // The bytes are decoded as GB2312 before being cached and parsed; a null download
                // makes the String constructor throw, which the catch absorbs, leaving the cache
                // untouched.
                byte[] b = HttpClient.downloadBytes(url);
                String str = new String(b, "gb2312");
                
                File outfile = ApplicationHolder.getApplicationContext().getFileStreamPath(HOTWORD_FILE);
                if (str != null) {
                    FileUtils.writeFile(str, outfile.getAbsolutePath());
                    hotWords = loadCached(str);
                }
                
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        public ArrayList<Suggestion> getHotWords() {
            hotWords = loadCached(null);
            if (hotWords == null || hotWords.size() == 0) {
                refresh();
            } else {
                TaskManager.getInstance().execute(new Runnable() {
                    
                    @Override
                    public void run() {
                        refresh();
                    }
                });
            }
            return hotWords;
        }

    }
    
    /**
     * Chooses the source once, so the same source object and cache file serve the provider's whole
     * lifetime.
     */
    public HotWordSuggestionProvider() {
        source = chooseSource();
    }
    
    /**
     * Language "zh" with preference "baidu" gives the Baidu source, "zh" with any other or no
     * stored value gives the trends source, and every other language gives the Google source.
     */
    public HotWordSource chooseSource() { 
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ApplicationHolder.getApplicationContext());
        
        String url = sharedPreferences.getString(HOTWORD_URL_KEY, "");
        
        if (AppEnvironment.language.equals("zh")) {
        	if (url.equals("baidu") ) {
				return new BaiduHotWordSource();
			} else {
				return new TrendsHotWordSource();
			}
		} else {
			return new GoogleHotWordSource();
		}
        
    }

    /**
     * The input is ignored: each call returns the chosen source's whole hot-word list, and a cache
     * hit also queues a background refresh.
     */
    @Override
    public List<Suggestion> suggest(String input) {
    	
        return source != null? source.getHotWords() : null;
    }

}
