/*
 * Keeps the browser's built-in quick-dial tiles in step with a downloaded XML resource, and holds
 * them in an in-memory list that one shared instance owns. refreshFromResource parses the XML into
 * that list when the stored version is behind or stored rows are incomplete. It then merges the
 * parsed items into database rows, inserts new ones, demotes or passes on ones the resource
 * dropped, and queues icon downloads through QuickDialIconHelper. Other passes move a signed-in
 * user's rows out of a separate database file and set each row's and folder's "showing" column
 * from shouldShow.
 */
package com.mx.garralia.quickdial;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.mx.garralia.account.AccountManager;
import com.mx.garralia.config.AppEnvironment;
import com.mx.garralia.config.GameEngineManager;
import com.mx.garralia.database.BrowserDatabase;
import com.mx.garralia.database.DatabaseConstants;
import com.mx.garralia.event.SyncEvent;
import com.mx.garralia.update.UpdateManager;
import com.mx.garralia.update.xml.XmlParser;
import com.mx.garralia.update.xml.XmlTreeHandler;
import com.mx.garralia.utils.ActivityUtils;
import com.mx.brisarex.async.TaskManager;
import com.mx.brisarex.log.ApplicationHolder;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.log.SharedPrefUtils;

import hugo.weaving.DebugLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;

public class QuickDialHelper {
    private static final String LOG_TAG = "QuickDialHelper";
    
    /**
     * Items parsed from the XML resource; replaced wholesale by replaceItems and emptied by
     * clearItems, and read by the merge, insert and icon-lookup paths.
     */
    private ArrayList<QuickDialInfo> mQuickDialList = new ArrayList<QuickDialInfo>();
    /**
     * Rows whose icon must be downloaded again during one refresh; setupQuickDialData clears it,
     * and it is handed as-is to an IconSaveTask.
     */
    private ArrayList<QuickDialInfo> mChangedList = new ArrayList<QuickDialInfo>();
    
    private static QuickDialHelper sInstance = null;
    
    /**
     * Lazy singleton with no locking, so it relies on the first call happening before any
     * concurrent callers.
     */
    public static QuickDialHelper getInstance() {
        if(sInstance == null) {
            sInstance = new QuickDialHelper();
        }
        
        return sInstance;
    }
    
    private QuickDialHelper() {}
    
    /**
     * Runs only when the user is not online-anonymous, copying non-deleted rows with source above
     * 1 from the named database file into the database QuickDialDbUtils writes to, in position
     * order.
     */
    public void moveAnonymousData() {
        if (!AccountManager.getInstance().isOnlineAnonymous()) {
            Map<Long, Long> moveRecord = new HashMap<>();
            List<QuickDialInfo> moveItems = new ArrayList<>();
            SQLiteDatabase db = ApplicationHolder.getApplicationContext().openOrCreateDatabase("mxbrowser_default.db", 0, null);
            Cursor cursor = db
                    .query("mxquickdial", DatabaseConstants.QUICK_DIAL_COLUMNS,
                            "source > 1 and deleted = 0 ", null, null, null,
                            "position ASC");
            while (cursor.moveToNext()) {
                QuickDialInfo item = QuickDialDbUtils.cursorToQuickDial(cursor);
                LogUtils.info(LOG_TAG, "moveAnonymousData:" + item.url);
                // Rows for which this check returns true are skipped entirely.
                if (!QuickDialDbUtils.countUnshowingChildrenByUrl(item.url)) {
                    LogUtils.info(LOG_TAG, "moveAnonymousData:" + item.folderId);
                    // Rows inside a folder are held back until every top-level row has a new id,
                    // because their folderId must be rewritten to the new id of the moved folder.
                    if (item.folderId != -1) {
                        moveItems.add(item);
                    } else {
                        // Each copied top-level row goes after the current last position, so the
                        // copies keep their relative order behind existing tiles.
                        item.position = QuickDialDbUtils.getMaxPosition(null) + 1;
                        LogUtils.info(LOG_TAG, "moveAnonymousData:" + item.toString());
                        long newId = QuickDialDbUtils.insertQuickDial(item, false);
                        //mark folder moved
                        if (item.locked) {
                            // Maps the old row id to the new one, which reinsertMovedItems uses to
                            // re-parent the held-back children.
                            moveRecord.put(item.rowId, newId);
                        }
                    }
                }
            }
            if (cursor != null) {
                cursor.close();
            }
            // The cursor is closed before the database it came from, and the deferred inserts run
            // only after both are closed.
            db.close();
            reinsertMovedItems(moveRecord, moveItems);
        }
    }

    /**
     * Rewrites each deferred child's folderId through moveRecord, inserts it, then calls
     * removeFromFolder on the new copy of each recorded folder.
     */
    private void reinsertMovedItems(Map<Long, Long> moveRecord, List<QuickDialInfo> moveItems) {
        if (moveRecord != null) {
            if (moveItems != null) {
                for (QuickDialInfo int_item : moveItems) {
                    int_item.folderId = moveRecord.get(int_item.folderId);

                    QuickDialDbUtils.insertQuickDial(int_item, false);
                }
                moveItems.clear();
            }
            //remove anonymous folder 
            for (Long key : moveRecord.keySet()) {
                QuickDialInfo item = QuickDialDbUtils.getQuickDialById(moveRecord.get(key));
                QuickDialDbUtils.removeFromFolder(item);
            }
        }
    }
    
    /**
     * True when no row has source = 1, the value the XML parser gives to resource-provided items.
     */
    public boolean isQuickDialEmpty() {
        BrowserDatabase db = BrowserDatabase.getInstance();
        Cursor cursor = db.getCurrentDatabase().rawQuery("select * from mxquickdial where source = 1", null);
        boolean isEmpty = cursor.getCount() == 0;
        cursor.close();
        
        return isEmpty;
    }
    
    @DebugLog
    public void setupQuickDialData () {
        LogUtils.info(LOG_TAG, "setupQuickDialData:Run");
        mChangedList.clear();
        this.refreshFromResource(ApplicationHolder.getApplicationContext());
        if (AccountManager.getInstance().isOnlineAnonymous()) {
            TaskManager.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    dealShowingQuickDial();
                    ActivityUtils.postEvent(new SyncEvent(8388635));
                }
            });
        }
        scheduleBackupCheck();
        LogUtils.info(LOG_TAG, "Quickdial backup update check");
    }

    /**
     * Fills missing icons on a background task, because fetchIconUrl makes a blocking network
     * call.
     */
    public void scheduleBackupCheck() {
        TaskManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                QuickDialIconHelper.fetchMissingIcons();
            }
        });
    }

    /**
     * Synchronized so two refreshes cannot interleave their parse, merge and version write on the
     * shared lists.
     */
    public synchronized void refreshFromResource(Context ctx) {
        String currentLang = AppEnvironment.getSystemLanguage();
        String xmlLang = UpdateManager.getInstance().getResLang("quickdial");
        
        // With no resource language recorded there is nothing to compare, so the method returns
        // without touching the database or the parsed list.
        if(TextUtils.isEmpty(xmlLang)) {
            LogUtils.info(LOG_TAG, "local quick_dail resource doesn't match current resouceLang, wait to  new quickdial downloaded broadcast");
            return;
        }
        
        // A resource in another language is not applied; the parsed list is emptied so
        // getIconByUrl re-parses on its next call.
        if (!xmlLang.equals(currentLang)) {
            LogUtils.info(LOG_TAG, "local quick_dail resource doesn't match current lang, wait to  new quickdial downloaded broadcast");
            clearItems(xmlLang);
            return;
        }
        
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        String userId = AccountManager.getInstance().getOnlineUser().userId;

        // Versions are compared per language; getLocalVersion falls back to -1, so a fresh install
        // with resource version 0 or higher always counts as needing an update.
        int resourceVersion = UpdateManager.getInstance().getResVersion("quickdial", currentLang);

        //获取本地数据库的quickdial版本号
        int localVersion = getLocalVersion(preferences, userId, currentLang);

        //获取本地数据库中该语言的quickdial
        HashMap<Integer, QuickDialInfo> quickDialOld = QuickDialDbUtils.getSourceQuickDialsByLanguage(xmlLang);
             
        LogUtils.info(LOG_TAG, "resVersion=" + resourceVersion + ",localVersion=" + localVersion);
               
        if (!needsUpdate(resourceVersion, localVersion, quickDialOld)){
            LogUtils.info(LOG_TAG, "quickDial has no update, do nothing");
        } else {
            // 开始解析xml文件 解析到mQuickDialList中
            parserQuickDialXMl();
            LogUtils.info(LOG_TAG, "parseQuickDialXMl is working : mQuickDialList.size(): " + mQuickDialList.size());
            // An empty parse, caused by a missing file, a parse error or every item being filtered
            // out, stops the refresh before the version is saved, so it is retried next time.
            if(mQuickDialList.size() == 0) {
                return;
            }          

                //First get the quickdialOld from origin database
                    
            HashMap<String, QuickDialInfo> quickDialOldByHost = QuickDialDbUtils.getSourceQuickDialsByHost();
            LogUtils.info(LOG_TAG, " quickDialOld size:" + quickDialOldByHost.size());
            // Rows already keyed by host take the merge path; otherwise rows are matched by
            // quickDialId in insertFromXml.
            if (!quickDialOldByHost.isEmpty()) {
                //update the users data
                mergeOldResources(quickDialOldByHost);
                //deal with the data deleted from the server delete
                deleteServerRemoved(quickDialOld);
            } else {
                // The boolean records whether this user and language have been set up before,
                // which selects first-install placement over upgrade placement.
                insertFromXml(quickDialOld, preferences.getBoolean("quick_dial_new" + userId + currentLang ,false));
            }
            //update the icon
            if (mChangedList.size() > 0) {
                QuickDialIconHelper.IconSaveTask iconSaveTask = new QuickDialIconHelper.IconSaveTask(8388626, mChangedList);
                TaskManager.getInstance().executeTask(iconSaveTask);
            }
            AppEnvironment.getInstance().getPreferences().edit().putBoolean("quick_dial_new" + userId + currentLang, true).commit();
            // The call passes userId and currentLang into parameters named the other way round, so
            // the key built is "quick_dial_new" + userId + currentLang + "ver", the same one
            // getLocalVersion reads.
            saveLocalVersion(preferences, userId, currentLang, resourceVersion);
        } 
    }
    
    
    /**
     * For each stored resource row keyed by host, the first parsed item with that host and the
     * same language overwrites it but keeps the user's hidden flag, folder and position. Example:
     * stored "a.com" (en) with parsed "a.com" (en) and "b.com" (en) updates the a.com row in place
     * and inserts b.com.
     */
    private void mergeOldResources(HashMap<String, QuickDialInfo> quickDialOld) {
        LogUtils.info(LOG_TAG, "update old quickDial resources..................");
                
        //save the operated quickdial url ,otherwise will make data repeat
        ArrayList<String> updateList = new ArrayList<String>();

        for (Map.Entry<String, QuickDialInfo> entry : quickDialOld.entrySet()) {
            String quickDialHost = entry.getKey();
            QuickDialInfo itemOld = entry.getValue(); // get the info of QuickDialInfo form the old quickdial
            LogUtils.info(LOG_TAG, "itemOld:" + itemOld.toString());

            boolean isUpdated = false;
            for (int i = 0; i < mQuickDialList.size(); i++) {
                QuickDialInfo item = mQuickDialList.get(i);   // get the quickdial info from xml resources
                Uri uri = Uri.parse(item.url);
                String host = uri.getHost();
                if (host != null && host.equals(quickDialHost)) {
                    //Judge the language of the resource and old quickdial  resource
                    if (item.language.equals(itemOld.language)) {
                        
                        item.hidden = itemOld.hidden;
                        
                        item.folderId = itemOld.folderId;
                        item.position = itemOld.position;
                        QuickDialDbUtils.updateQuickDial(item, itemOld.rowId, false);

                        QuickDialInfo icon_item = new QuickDialInfo(itemOld.rowId,item.title,item.url,item.iconUrl);
                        mChangedList.add(icon_item);
                        isUpdated = true;
                        
                        LogUtils.info(LOG_TAG, "update old quickDial resource " +itemOld.title+",new id=" + item.quickDialId+",item.deleted="+item.hidden);
                        break;
                    } else {
                        // A same-host match in another language is remembered by URL so the second
                        // loop inserts it as a new row instead of skipping it.
                        updateList.add(item.url);
                    }
                }
            }
            if (!isUpdated) {
                // if old quickdial can't find in the xml file then set source is user data
                LogUtils.info(LOG_TAG, "old quickDial resource " +itemOld.title+" has no update,change to user add item");
                // A stored row with no parsed match becomes a user item (source 2, no resource
                // id), so later refreshes leave it alone.
                itemOld.source = 2;
                itemOld.quickDialId = -1;
                QuickDialDbUtils.updateQuickDial(itemOld, itemOld.rowId, false);
            }
        }

        //add new items to the quickdial
        for (int i = 0; i < mQuickDialList.size(); i++) {
            QuickDialInfo item = mQuickDialList.get(i);
            Uri uri = Uri.parse(item.url);
            String host = uri.getHost();

            // A parsed item is inserted when no stored row has its host, including a null host, or
            // when it was recorded as a different-language match; otherwise it was already applied
            // above and only a log line is written.
            if (!quickDialOld.containsKey(host) || updateList.contains(item.url)) {
                QuickDialDbUtils.insertQuickDial(item, false);
                LogUtils.info(LOG_TAG, "old quickdial resources don't contain new item:" + item.title+",id="+item.quickDialId);

            } else {
                LogUtils.info(LOG_TAG, "old quickdial resources don't contain new item,insert as deleted:" + item.title+",id="+item.quickDialId);
            }
        }
    }

    /**
     * Matches parsed items to stored rows by quickDialId; isUpgrade is false only before this user
     * and language first completed a refresh.
     */
    private void insertFromXml(HashMap<Integer,QuickDialInfo> quickDialOld,boolean isUpgrade){
        LogUtils.info(LOG_TAG, "local quickdial size=" + quickDialOld.size());
        deleteServerRemoved(quickDialOld);

        // make room to place new quickDial at the first
        if (!isUpgrade && quickDialOld.isEmpty()) {
            QuickDialDbUtils.shiftPositions(0, mQuickDialList.size());
        }

        int topCount = 0;
        for (int i = 0; i < mQuickDialList.size(); i++) {
            QuickDialInfo item = mQuickDialList.get(i);
            if (!isUpgrade && quickDialOld.isEmpty()) {
                QuickDialDbUtils.insertQuickDial(item, false);
                LogUtils.info(LOG_TAG, "insertQuickDialFromXMl FirstTimeInsert" + item.toString());
            } else if (!quickDialOld.containsKey(item.quickDialId)) {
                // Once the user has rearranged tiles, new "top" items take 0, 1, 2 in turn and
                // others go after the last position; otherwise each takes its index in the parsed
                // list.
                if (isModified()) {
                    if ("top".equals(item.align)) {
                        item.position = topCount++;
                    } else {
                        item.position = QuickDialDbUtils.getMaxPosition(null) + 1;
                    }
                } else {
                    item.position = i;
                }
                item.flag = 1;
                QuickDialDbUtils.insertQuickDial(item, true);
                LogUtils.info(LOG_TAG, "insertQuickDialFromXMl add new quickDial:" + item.toString());
            } else {
                QuickDialInfo olditem = quickDialOld.get(item.quickDialId);
                // Rows the user modified are never overwritten here.
                if (olditem.userModified == 0) {
                    // A hidden row comes back, moved to the end, when its resource title changed
                    // or it had no title, treating a retitled entry as a new offer.
                    if (olditem.hidden && (olditem.title == null || !olditem.title.equalsIgnoreCase(item.title))) {
                        item.hidden = false;
                        item.position = QuickDialDbUtils.getMaxPosition(null) + 1;
                    }
                    if (!TextUtils.isEmpty(item.url) && !TextUtils.isEmpty(item.title))
                        QuickDialDbUtils.updateQuickDial(item, olditem.rowId, !isModified());

                    // A changed icon URL clears the stored icon bytes and queues the row, so the
                    // new icon is downloaded instead of the old one being kept.
                    if (!TextUtils.isEmpty(item.iconUrl) && !item.iconUrl.equals(olditem.iconUrl)) {
                        ContentValues values = new ContentValues();
                        values.putNull("icon");
                        QuickDialDbUtils.updateById(values, olditem.rowId);

                        QuickDialInfo icon_item = new QuickDialInfo(olditem.rowId, item.title, item.url, item.iconUrl);
                        mChangedList.add(icon_item);
                    }
                    LogUtils.info(LOG_TAG, "insertQuickDialFromXMl update quickdial:" + item.toString());
                }
            }
        }
    }

    /**
     * Builds a host-to-item map from the parsed list, where a later item with the same host
     * replaces an earlier one, then passes the row id of each stored row whose host is missing
     * from it and that the user has not modified to QuickDialDbUtils.countById.
     */
    protected void deleteServerRemoved(HashMap<Integer, QuickDialInfo> quickDialOld) {
        HashMap<String, QuickDialInfo> hosts = new HashMap<String, QuickDialInfo>();
        for (int i = 0; i < mQuickDialList.size(); i++) {
            QuickDialInfo item = mQuickDialList.get(i);
            hosts.put(Uri.parse(item.url).getHost(), item);
        }
        // delete server removed quickdial items according to url
        Set<Integer> keySet = quickDialOld.keySet();
        for (int itemId : keySet) {
            QuickDialInfo olditem = quickDialOld.get(itemId);
            if (!hosts.containsKey(Uri.parse(olditem.url).getHost()) && olditem.userModified == 0) {//skip items the user modified
                long rowId = olditem.rowId;
                LogUtils.info(LOG_TAG, "deleteLocalItemForServerDelete item=" + olditem.url);
                QuickDialDbUtils.countById(rowId);
            }
        }
    }

    //-------check local version
    private int getLocalVersion(SharedPreferences preferences, String userId, String currentLang) {
        return preferences.getInt("quick_dial_new" + userId + currentLang + "ver", -1);
    }

    private void saveLocalVersion(SharedPreferences preferences, String currentLang, String userId, int ver) {
        preferences.edit().putInt("quick_dial_new" + currentLang+ userId + "ver", ver).commit();
    }
    
    /**
     * Example: resource 5 with local 4 returns true; 5 with 5 returns true only if a stored row
     * has an empty icon URL, title or URL; 4 with 5 returns false. An empty stored map with equal
     * versions returns false.
     */
    private boolean needsUpdate(int resourceVersion, int localVersion,
            HashMap<Integer, QuickDialInfo> quickDialOld
            ){
        //when should re_insert the quickdial file.?
        //condition 1: ver large, ver correct,but some icon files go missing
        if(resourceVersion > localVersion) return true;

        if(resourceVersion == localVersion) { 
            //check if data is correct
        	Set<Entry<Integer, QuickDialInfo>> entrySet = quickDialOld.entrySet();
        	for(Entry<Integer, QuickDialInfo> entry:entrySet){
        		QuickDialInfo infoOld = entry.getValue();
                if(TextUtils.isEmpty(infoOld.iconUrl) || TextUtils.isEmpty(infoOld.title) || TextUtils.isEmpty(infoOld.url)){
                	return true;
                }
        	}
        }else{
        	//下载的xml版本要比本地的低
        	return false;
        }
                    
		return false;
    }

    /**
     * Lazily parses the resource when the list is empty, then returns the icon URL of the first
     * item whose URL matches exactly, or null.
     */
    public String getIconByUrl(String url) {
        // reload resource if the list is empty
        if (mQuickDialList.size() == 0) {
            this.parserQuickDialXMl();
        }

        for (int i = 0; i < mQuickDialList.size(); i++) {
            QuickDialInfo item = mQuickDialList.get(i);
            if (item.url.equals(url)) {
                return item.iconUrl;
            }
        }

        return null;

    }

    /**
     * A missing path or file leaves the list unchanged; any exception during parsing is printed
     * and, because replaceItems runs only after parse returns, the old list is kept.
     */
    private void parserQuickDialXMl() {
        String xmlPath = UpdateManager.getInstance().getResPath("quickdial");
        if(xmlPath == null) {
            return;
        }
        
        QuickDialXmlParser quickDialParser =  new QuickDialXmlParser();
        XmlParser parser = new XmlParser(quickDialParser);
        
        try {
            File xmlFile = new File(xmlPath);
            if (xmlFile != null && xmlFile.exists()) {
                InputStream is = new FileInputStream(xmlFile);
                try {
                    parser.parse(is);
                    //将解析到的结果赋值给变量
                    replaceItems(quickDialParser.parsedItems);
                } finally {
                    is.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    
    /**
     * Builds one QuickDialInfo per "item" element; resourcePath holds the resource language and is
     * copied onto every item.
     */
    private class QuickDialXmlParser extends XmlTreeHandler {
        QuickDialInfo item = null;
        String resourcePath = null;
        /**
         * Starts at -1 so the first item gets position 0; it counts every item element, including
         * ones later filtered out, so positions can have gaps.
         */
        int quickDialCount = -1;
        
        ArrayList<QuickDialInfo> parsedItems = new ArrayList<>();
        
        QuickDialXmlParser() {
            resourcePath = UpdateManager.getInstance().getResLang("quickdial");
        }
        
        @Override
        public void handleEvent(XmlPullParser parser, int eventType) {
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("item")) {
                    item = new QuickDialInfo();
                    item.source = 1;

                    item.title = parser.getAttributeValue("", "title");
                    item.url = parser.getAttributeValue("", "url");
                    item.url = AppEnvironment.getInstance().replaceUrlPlaceholders(item.url);
                    item.iconUrl = parser.getAttributeValue("", "sticonurl");
                    // Icon attributes are tried in order sticonurl, iconurl, spiconurl, and the
                    // first non-empty one wins.
                    if(TextUtils.isEmpty(item.iconUrl)) item.iconUrl = parser.getAttributeValue("", "iconurl");
                    if(TextUtils.isEmpty(item.iconUrl)) item.iconUrl = parser.getAttributeValue("", "spiconurl");
                    //升级情况旧版本的app会直接忽略不兼容的条目
                    String supportFrom = parser.getAttributeValue("", "support_from");
                    String supportSdk = parser.getAttributeValue("", "support_sdk");
                    //空值即为0
                    supportFrom = TextUtils.isEmpty(supportFrom) ? "0" : supportFrom;
                    supportSdk = TextUtils.isEmpty(supportSdk) ? "0" : supportSdk;
                    item.supportFrom = Integer.parseInt(supportFrom);
                    item.supportSdk = Integer.parseInt(supportSdk);

                    String quickDialIdstr = parser.getAttributeValue("", "quickdialid");
                    String screen = parser.getAttributeValue("", "screen");
                    String isDeletable = parser.getAttributeValue("", "is_delete");
                    String alignStr = parser.getAttributeValue("", "align");
                    String sortStr = parser.getAttributeValue("", "sort");

                    if (TextUtils.isEmpty(quickDialIdstr)) {
                        item.quickDialId = -1;
                    } else {
                        item.quickDialId = Integer.parseInt(quickDialIdstr);
                    }

                    if ("fullh".equals(screen)) {
                        item.screen = "fullh";
                    } else if ("fullv".equals(screen)) {
                        item.screen = "fullv";
                    } else {
                        item.screen = "normal";
                    }

                    // Deletable unless the attribute is present and not "true" in any letter case;
                    // for example "false" or "no" gives false.
                    item.deletable = TextUtils.isEmpty(isDeletable) || Boolean.valueOf(isDeletable);

                    if ("top".equals(alignStr)) {
                        item.align = "top";
                    } else {
                        item.align = "end";
                    }

                    quickDialCount++;
                    // Without a sort attribute the item sorts by its order in the file.
                    item.sort = sortStr == null ? quickDialCount : Integer.parseInt(sortStr);
                    item.position = quickDialCount;
                    item.language = resourcePath;
                }

            } else if (eventType == XmlPullParser.END_TAG) {
                if (parser.getName().equalsIgnoreCase("item")) {
                    // Items needing a newer app version or SDK are dropped here; for example,
                    // support_from 500 with versionCode 400 is never added.
                    if (item.supportFrom <= AppEnvironment.versionCode && item.supportSdk <= AppEnvironment.SDK_VER) {
                        LogUtils.warn(LOG_TAG,
                                "doParse: title: " + item.title + ",deleteable=" + item.deletable + ",delete=" + item.hidden);
                        parsedItems.add(item);
                    }
                }
            }
        }
    }
    
    
    /*
     * resource replace
     */
    private void replaceItems(ArrayList<QuickDialInfo> list) {
        //restore hidden for those whos id remains
        for (QuickDialInfo oldItem : mQuickDialList) {
            for (QuickDialInfo newItem : list) {
                if(oldItem.quickDialId != -1 && oldItem.quickDialId == newItem.quickDialId) {
                    newItem.hidden = newItem.deletable && oldItem.hidden;
                }
            }
        }
        
        mQuickDialList.clear();
        mQuickDialList.addAll(list);
    }
    
    /**
     * The language argument is not used; it only empties the parsed list.
     */
    private void clearItems(String xmlLang) {
        mQuickDialList.clear();
    }
    
    /**
     * Sets the per-user, per-language flag that makes insertFromXml place new items by alignment
     * instead of by list index.
     */
    public void markModified() {
        String currentLang = AppEnvironment.getSystemLanguage();
        String userId = AccountManager.getInstance().getOnlineUser().userId;
        SharedPrefUtils.putBoolean(ApplicationHolder.getApplicationContext(), "quick_dial_new" + userId + currentLang + "_ismodified", true);
    }
    
    private boolean isModified() {
        String currentLang = AppEnvironment.getSystemLanguage();;
        String userId = AccountManager.getInstance().getOnlineUser().userId;
        SharedPreferences preferences = AppEnvironment.getInstance().getPreferences();
        return preferences.getBoolean("quick_dial_new" + userId + currentLang + "_ismodified", false);
    }

    /**
     * Checks run in order: null hides, locked always shows, empty URL hides, game URLs depend on
     * engine support, two fixed URLs always hide, then version gates where 0 means no limit.
     * Example: supportFrom 0 with supportSdk 30 on SDK_VER 28 returns false.
     */
    public boolean shouldShow(QuickDialInfo quickDialInfo) {
        if (quickDialInfo == null) {
            return false;
        }
        if (quickDialInfo.locked) {
            return true;
        }
        if (TextUtils.isEmpty(quickDialInfo.url)) {
            return false;
        }
        if (quickDialInfo.url.equals("mx://game_center") || GameEngineManager.isMxGameUri(quickDialInfo.url)) {
            return GameEngineManager.getInstance().isMgeSupported();
        }
        
        if(quickDialInfo.url.equals("mx://didi_taxi") || quickDialInfo.url.equals("mx://gift_box")){
            return false;
        }
        
        if (quickDialInfo.supportFrom == 0 || quickDialInfo.supportFrom <= AppEnvironment.versionCode) {
            if (quickDialInfo.supportSdk == 0 || quickDialInfo.supportSdk <= AppEnvironment.SDK_VER) {
                return true;
            }
        }
        return false;
    }
    
    // hide the items and folders that shouldn't be shown, show the rest
    public void dealShowingQuickDial() {
        LogUtils.warn(LOG_TAG, "begin dealShowingQuickDial");
        // Items are handled before folders so the folder pass counts children from their updated
        // rows.
        Cursor cursor = QuickDialDbUtils.query("is_folder = ?",
                new String[] { "0" }, null, null);
        while (cursor.moveToNext()) {
            QuickDialInfo info = QuickDialDbUtils.cursorToQuickDial(cursor);
            
            // A row is written only when mode is the value this branch changes, so rows already in
            // the wanted state cost no update.
            if (shouldShow(info)) {
                if (info.mode == 1) {
                    ContentValues contentValue = new ContentValues();
                    contentValue.put("showing", 0);
                    QuickDialDbUtils.updateById(contentValue, info.rowId);
                }
            } else {
                if (info.mode == 0) {
                    ContentValues contentValue = new ContentValues();
                    contentValue.put("showing", 1);
                    QuickDialDbUtils.updateById(contentValue, info.rowId);
                    LogUtils.warn(LOG_TAG, " hide :" + info.toString());
                }
            }
        }
        cursor.close();

        Cursor cursor2 = QuickDialDbUtils.query("is_folder = ?",
                new String[] { "1" }, null, null);
        while (cursor2.moveToNext()) {
            QuickDialInfo info2 = QuickDialDbUtils.cursorToQuickDial(cursor2);
            // A folder's state is chosen from how many of its children are not showing.
            int unshowingcount = QuickDialDbUtils.countUnshowingChildren(info2.rowId);

            if (unshowingcount == 0) {
                if (info2.mode == 0) {
                    ContentValues contentValue = new ContentValues();
                    contentValue.put("showing", 1);
                    QuickDialDbUtils.updateById(contentValue, info2.rowId);
                    LogUtils.warn(LOG_TAG, " hide folder:" + info2.toString());
                }
            } else {
                if (info2.mode == 1) {
                    ContentValues contentValue = new ContentValues();
                    contentValue.put("showing", 0);
                    QuickDialDbUtils.updateById(contentValue, info2.rowId);
                }
            }
        }
        cursor2.close();
        LogUtils.warn("log", "end dealShowingQuickDial");
    }
}
