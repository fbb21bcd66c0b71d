/*
 * Maps a URL to its main domain with a table of top-level domain suffixes in SQLite, filled once
 * from a raw text resource. initTopLevelDomainList runs the import as a background task and sets a
 * preference flag only when it succeeds. getMainDomain reads that flag first and returns null
 * until the import has finished. findTopLevelDomain tries the host's last three labels, then two,
 * then one, through queryTopLevelDomain, and getMainDomain then adds the label just before the
 * matched suffix. normalizeUrl stands apart and works only on Uri parts.
 */
package com.mx.garralia.pwdmaster.autofill.db;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.mx.garralia.R;
import com.mx.garralia.database.BrowserDatabase;
import com.mx.brisarex.async.TaskManager;
import com.mx.brisarex.log.ApplicationHolder;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.log.SharedPrefUtils;
import com.mx.brisarex.text.UrlUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * 域名操作
 */
public class UrlDomainHelper {
    /**
     * Created on the first getInstance call; it holds no state of its own, so each result depends
     * on the preference flag and the database.
     */
    private static UrlDomainHelper instance;
    /**
     * Preference key set to true only after loadTopLevelDomains returns true, so a failed import
     * runs again on the next initTopLevelDomainList call.
     */
    private static final String PREF_TOP_LEVEL_DOMAIN_LIST_INIT = "pref_top_level_domain_list_init";

    private UrlDomainHelper() {
    }

    /**
     * 获取UrlDomainHelper对象
     *
     * @return UrlDomainHelper对象
     */
    public static UrlDomainHelper getInstance() {
        if (instance == null)
            instance = new UrlDomainHelper();
        return instance;
    }

    /**
     * 是否初始化一级域名列表
     */
    public boolean isInited() {
        return SharedPrefUtils.getPreferences(ApplicationHolder.getApplicationContext()).getBoolean(PREF_TOP_LEVEL_DOMAIN_LIST_INIT, false);
    }

    /**
     * 一级域名表初始化。
     * 一级域名列表尚未初始化时，在后台导入数据；已初始化时不执行导入操作。
     */
    public void initTopLevelDomainList() {
        if (!isInited()) {
            TaskManager.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    // The start time is used only for the log message that reports how long the
                    // import took.
                    long startTime = System.currentTimeMillis();
                    if (loadTopLevelDomains()) {
                        long costTime = System.currentTimeMillis() - startTime;
                        LogUtils.warn(UrlDomainHelper.class.getSimpleName(), "init finished, cost time= " + costTime + " ms");
                        SharedPrefUtils.putBoolean(ApplicationHolder.getApplicationContext(), PREF_TOP_LEVEL_DOMAIN_LIST_INIT, true);
                    } else {
                        LogUtils.warn(UrlDomainHelper.class.getSimpleName(), "init failed");
                    }
                }
            });
        }
    }

    /**
     * 获取一级域名
     *
     * @param url webView访问的网址
     */
    public String getMainDomain(String url) {
        String mainDomain = null;
        if (isInited()) {
            if (url == null)
                return null;
            String host = UrlUtils.getHost(url);
            // 不含"."的host原样返回
            mainDomain = host;
            // A host with no dot, or whose only dot is at index 0, such as "localhost", is
            // returned unchanged; a null host is returned as null.
            if (host != null && host.indexOf('.') > 0) {
                mainDomain = findTopLevelDomain(host);
                if (mainDomain != null) {
                    String temp = host.substring(0, host.lastIndexOf(mainDomain));
                    if (temp.indexOf('.') > 0) {
                        String parts[] = temp.split("\\.");
                        mainDomain = parts[parts.length - 1] + "." + mainDomain;
                    }
                }
            }
        } else {
            // Until the import flag is set, the method returns null whatever the URL.
            LogUtils.warn(UrlDomainHelper.class.getSimpleName(), "top level list has not been inited");
        }
        return mainDomain;
    }

    public String normalizeUrl(String url) {
        String hostAndPath = "";
        if (!TextUtils.isEmpty(url)) {
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            String host = uri.getHost();
            int port = uri.getPort();
            String path = uri.getPath();
            hostAndPath = scheme + "://" + host + (port == -1 ? "" : ":" + port) + path;
        }
        return hostAndPath;
    }

    /******************************************私有方法************************************************/

    /**
     * 一级域名表导入，将tlds一级域名文本内容导入到mx_top_level_domain表中
     */
    private boolean loadTopLevelDomains() {
        // Inserts each line of R.raw.tlds as one tld_name row in a single transaction. It returns
        // true only when every line has been read and the transaction committed; any exception
        // returns false, and the finally block always closes the insert helper.
        SQLiteDatabase database = BrowserDatabase.getInstance().getCommonDatabase();
        DatabaseUtils.InsertHelper insertHelper = new DatabaseUtils.InsertHelper(database, "mx_top_level_domain");
        try {
            InputStream inputStream = ApplicationHolder.getApplicationContext().getResources().openRawResource(R.raw.tlds);
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            // 开始批量执行事务
            database.beginTransaction();
            // The column index is looked up once and reused for every row.
            int columnIndex = insertHelper.getColumnIndex("tld_name");
            String tldName;
            while ((tldName = bufferedReader.readLine()) != null) {
                if (database != null) {
                    insertHelper.prepareForInsert();
                    insertHelper.bind(columnIndex, tldName);
                    insertHelper.execute();
                }
            }
            bufferedReader.close();
            // Marking the transaction successful before endTransaction is what commits the
            // inserts; without it, endTransaction rolls them back.
            database.setTransactionSuccessful();
            database.endTransaction();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            insertHelper.close();
        }
        return false;
    }

    /**
     * 获取一级域名，比如：com.cn
     *
     * @param hostName 网址
     */
    private String findTopLevelDomain(String hostName) {
        String topLevelDomain = null;
        if (hostName != null) {
            // split takes a regular expression, so the dot must be escaped; a bare "." matches
            // every character and leaves an empty array.
            String tldNames[] = hostName.split("\\."); // 必须写成这样
            int tldNameLength = tldNames.length;
            // Longer suffixes are tried first so that "com.cn" wins over "cn"; for "a.b.com.cn"
            // the lookups are "b.com.cn", then "com.cn".
            if (tldNameLength >= 3) {
                // 先查找hostName后三位
                topLevelDomain = tldNames[tldNameLength - 3] + "." + tldNames[tldNameLength - 2] + "." + tldNames[tldNameLength - 1];
                topLevelDomain = queryTopLevelDomain(topLevelDomain);
                // 若查找不到hostName的后三位，则查找hostName后两位
                if (topLevelDomain == null) {
                    topLevelDomain = tldNames[tldNameLength - 2] + "." + tldNames[tldNameLength - 1];
                    topLevelDomain = queryTopLevelDomain(topLevelDomain);
                    // 若查找不到hostName后两位，则查找hostName最后一位
                    if (topLevelDomain == null) {
                        topLevelDomain = queryTopLevelDomain(tldNames[tldNameLength - 1]);
                    }
                }
            } else if (tldNameLength == 2) {
                topLevelDomain = tldNames[tldNameLength - 2] + "." + tldNames[tldNameLength - 1];
                topLevelDomain = queryTopLevelDomain(topLevelDomain);
                if (topLevelDomain == null) {
                    topLevelDomain = queryTopLevelDomain(tldNames[tldNameLength - 1]);
                }
            } else {
                // A single label, such as "a." after split drops the trailing empty piece, is
                // looked up as it is.
                topLevelDomain = queryTopLevelDomain(tldNames[tldNameLength - 1]);
            }
        }
        return topLevelDomain;
    }

    /**
     * 根据hostName查询对应的一级域名
     *
     * @param tldName 域名
     */
    private String queryTopLevelDomain(String tldName) {
        // Exact match with a bound argument; the method returns the stored tld_name of the first
        // row, or null when there is no row, no database or a SQLException. The finally block
        // always closes the cursor.
        String sql = "select *  from mx_top_level_domain where tld_name = ?";
        Cursor cursor = null;
        SQLiteDatabase database = BrowserDatabase.getInstance().getCommonDatabase();
        if (database != null) {
            try {
                cursor = database.rawQuery(sql, new String[]{tldName});
                if (cursor != null) {
                    if (cursor.getCount() >= 1) {
                        String mainDomain;
                        cursor.moveToFirst();
                        mainDomain = cursor.getString(cursor.getColumnIndex("tld_name"));
                        cursor.close();
                        return mainDomain;
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return null;
    }
}
