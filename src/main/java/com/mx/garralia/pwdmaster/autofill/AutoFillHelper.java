/*
 * Decides, for a page URL, which stored credentials to fill into a login form and what to do with
 * credentials the user submits. getFormInfo and saveFormInfo both go through findSite:
 * classifySite looks up records by main domain and sorts them into one of four kinds, and
 * createSite wraps them in the matching AutoFillSite class. Saving is governed by autoFillType,
 * read from shared preferences. Save and update prompts are built by showSaveDialog, whose confirm
 * button calls insertRecord or updatePassword. register must run before bus account-change events
 * reach onAccountChangeEvent, which drops the cached site.
 */
package com.mx.garralia.pwdmaster.autofill;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.database.BrowserDatabase;
import com.mx.garralia.event.AccountChangeEvent;
import com.mx.garralia.pwdmaster.autofill.db.AutoFillDataHelper;
import com.mx.garralia.pwdmaster.autofill.db.UrlDomainHelper;
import com.mx.garralia.pwdmaster.autofill.FormInfo;
import com.mx.garralia.sync.SyncCrypto;
import com.mx.garralia.sync.SyncManager;
import com.mx.garralia.widget.MxAlertDialog;
import com.mx.garralia.widget.SnackbarManager;
import com.mx.brisarex.bus.BusProvider;
import com.mx.brisarex.log.ApplicationHolder;
import com.mx.brisarex.log.AppUtils;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.log.SharedPrefUtils;
import com.mx.brisarex.text.IdGenerator;
import com.mx.brisarex.text.UrlUtils;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

/**
 * One process-wide instance holds the save policy, the last built site and the last prompt dialog.
 * The inner site classes read that state directly.
 */
public class AutoFillHelper {
    private static final String TAG = "AutoFillHelper";

    /**
     * Classification codes set by classifySite and switched on in createSite. Each code selects
     * exactly one AutoFillSite implementation.
     */
    public static final int SITE_TYPE_OF_NO_ACCOUNT = 0;
    public static final int SITE_TYPE_OF_SINGLE_ACCOUNT = 1;
    public static final int SITE_TYPE_OF_CONFLICT = 2;
    public static final int SITE_TYPE_OF_NO_CONFLICT = 3;

    /**
     * Replaced on every findSite call and set to null by onAccountChangeEvent. getFormInfo and
     * saveFormInfo use the value findSite returns.
     */
    private AutoFillSite site;

    private static AutoFillHelper instance;
    /**
     * Save policy from the key_autofill_type_id preference, defaulting to 0: 0 prompts, 1 saves
     * automatically, 2 never saves. The site classes compare against these literals.
     */
    private int autoFillType;
    /**
     * Makes loadAutoFillType read the preference only once. register reads the same preference on
     * its own and does not set this flag.
     */
    private boolean typeLoaded;
    /**
     * Set after a successful insert, timestamp touch or password change, or by markSyncNeeded.
     * Cleared each time createSite builds a site.
     */
    private boolean syncPending;
    /**
     * Last dialog built by showSaveDialog. It is checked so that a second prompt of the same kind
     * is not stacked while this one is still showing.
     */
    private MxAlertDialog dialog;

    /**
     * True when dialog was built as a save prompt, false for an update prompt. A prompt of the
     * other kind may open even while this one shows.
     */
    private boolean dialogIsSave = false;

    /**
     * unregister does nothing unless register has run since the last unregister.
     */
    private boolean registered = false;

    private AutoFillHelper() {
    }

    /**
     * Creates the instance on the first call; later calls return that same object.
     */
    public static AutoFillHelper getInstance() {
        if (instance == null) {
            return instance = new AutoFillHelper();
        }
        return instance;
    }

    /**
     * Refreshes the save policy and subscribes to the bus, so onAccountChangeEvent starts
     * receiving events.
     */
    public void register() {
        autoFillType = SharedPrefUtils.getPreferences(ApplicationHolder.getApplicationContext()).getInt("key_autofill_type_id", 0);
        BusProvider.getInstance().register(this);
        registered = true;
    }

    public void unregister() {
        if (registered) {
            BusProvider.getInstance().unregister(this);
            registered = false;
        }
    }

    /**
     * createSite clears this flag again on the next lookup.
     */
    public void markSyncNeeded() {
        syncPending = true;
    }

    /**
     * A URL whose main domain has no records yields a NoAccountSite, so this returns null. For a
     * non-empty URL, createSite always returns one of the four site classes, so site is non-null
     * here.
     */
    public FormInfo getFormInfo(String rawUrl) {
        if (!TextUtils.isEmpty(rawUrl)) {
            LogUtils.warn(TAG, "getFormInfoFromLocal, rawUrl=" + rawUrl);
            AutoFillSite site = findSite(rawUrl);
            if (site != null) {
                return site.getFillData();
            }
        }
        return null;
    }

    /**
     * Returns whatever the site's save returns. ConflictSite returns false on both its paths. The
     * other three return false only under policy 2, so a true result does not mean a record was
     * written.
     */
    public boolean saveFormInfo(String rawUrl, String favicon, String username, String password) {
        boolean hasSaved = false;
        if (rawUrl == null || password == null) {//用户名可能为空
            return false;
        }
        LogUtils.warn(TAG, "saveFormInfoToLocal, rawUrl=" + rawUrl + " title=" + favicon);
        AutoFillSite site = findSite(rawUrl);
        if (site != null) {
            hasSaved = site.save(favicon, username, password);
        }
        return hasSaved;
    }

    /**
     * @return 0: 提示保存, 1: 自动保存, 2: 不保存
     */
    public int getAutoFillType() {
        // After the first call this returns the cached value, even if the preference has changed
        // since.
        loadAutoFillType();
        return this.autoFillType;
    }

    /**
     * 分析当前网址,判断该网址是冲突网址/无冲突网址/单账户网址/无账户网址
     *
     * @return 对应类型的站点
     */
    private AutoFillSite findSite(String url) {
        // The site is rebuilt from the database on every call, so records written earlier are
        // reflected immediately.
        SiteAccounts siteAccounts = classifySite(url);
        site = createSite(siteAccounts, url);
        return site;
    }

    /**
     * Synchronized so the preference read and the flag update happen together.
     */
    private synchronized void loadAutoFillType() {
        if (!typeLoaded) {
            autoFillType = SharedPrefUtils.getPreferences(ApplicationHolder.getApplicationContext()).getInt("key_autofill_type_id", 0);
            typeLoaded = true;
        }

    }

    /**
     * 根据存储的账户信息,将站点按类型进行划分
     */
    private SiteAccounts classifySite(String rawUrl) {
        if (TextUtils.isEmpty(rawUrl)) {
            return null;
        }
        SiteAccounts siteAccounts = new SiteAccounts();
        // Records are fetched by the main domain from UrlDomainHelper, not the full URL. Exact
        // page matching happens later, in filterBySite.
        String domain = UrlDomainHelper.getInstance().getMainDomain(rawUrl);

        List<AutoFillItem> items = AutoFillDataHelper.queryRecordsByDomain(domain);
        // allSameCredentials is tested first, so duplicates of one login count as a single
        // account. Examples: (a,x),(a,x) gives SINGLE_ACCOUNT; (a,x),(a,y) gives CONFLICT;
        // (a,x),(b,y) gives NO_CONFLICT.
        if (items != null && items.size() > 1) {
            if (allSameCredentials(items)) {//用户名密码都相同,则视为单账户处理
                siteAccounts.siteType = SITE_TYPE_OF_SINGLE_ACCOUNT;
            } else if (hasConflictingPassword(items)) {//用户名相同但密码不同
                siteAccounts.siteType = SITE_TYPE_OF_CONFLICT;
            } else {//用户名密码都不同
                siteAccounts.siteType = SITE_TYPE_OF_NO_CONFLICT;
            }
        } else if (items != null && items.size() == 1) {
            siteAccounts.siteType = SITE_TYPE_OF_SINGLE_ACCOUNT;
        } else {
            // Both a null result and an empty list land here.
            siteAccounts.siteType = SITE_TYPE_OF_NO_ACCOUNT;
        }
        siteAccounts.accounts = items;
        return siteAccounts;
    }

    /**
     * Discards the cached site after an account change.
     */
    @Subscribe
    public void onAccountChangeEvent(AccountChangeEvent event) {
        LogUtils.info("onAccountChangeEvent", "autofillhelper");
        if (site != null) {
            site = null;
        }
    }

    private AutoFillSite createSite(SiteAccounts siteAccounts, String rawUrl) {
        LogUtils.warn(TAG, "buildWebsite, rawUrl=" + rawUrl);
        // Every lookup clears the pending-sync flag, whatever was set before.
        syncPending = false;
        AutoFillSite site = null;
        // Any code outside the four constants reaches default and leaves site null.
        switch (siteAccounts.siteType) {
            case SITE_TYPE_OF_CONFLICT:
                site = new ConflictSite(rawUrl, siteAccounts.accounts);
                break;
            case SITE_TYPE_OF_NO_CONFLICT:
                site = new NoConflictSite(rawUrl, siteAccounts.accounts);
                break;
            case SITE_TYPE_OF_NO_ACCOUNT:
                site = new NoAccountSite(rawUrl, siteAccounts.accounts);
                break;
            case SITE_TYPE_OF_SINGLE_ACCOUNT:
                site = new SingleAccountSite(rawUrl, siteAccounts.accounts);
                break;
            default:
                break;
        }
        return site;
    }

    /**
     * @return 是否插入成功
     */
    private boolean insertRecord(FormInfo formInfo) {
        // Returns false for a null form, an empty encryption result, a failed insert or any
        // exception. Only a successful insert returns true.
        if (formInfo != null) {
            try {
                LogUtils.warn(TAG, "insertRecord");
                AutoFillItem autoFillItem = new AutoFillItem();
                autoFillItem.rawUrl = formInfo.url;
                autoFillItem.host = UrlUtils.getHost(formInfo.url);
                autoFillItem.username = formInfo.username;
                // The password is stored encrypted; an empty result skips the whole record.
                String password = SyncCrypto.encryptWithPassword(formInfo.password);
                if (!TextUtils.isEmpty(password)) {
                    autoFillItem.password = password;
                    // Milliseconds divided by 1000 and cast to int give whole seconds, so 5,999 ms
                    // becomes 5.
                    autoFillItem.lastUpdatedTime = (int) (System.currentTimeMillis() / 1000);
                    autoFillItem.title = formInfo.favicon;
                    autoFillItem.extraData = "extra_data_for_add_flag";
                    autoFillItem.recordId = IdGenerator.generateId();
                    // totalData is derived from the item as filled so far. createFrom and
                    // modifyFrom are assigned after it.
                    autoFillItem.totalData = AutoFillDataHelper.getInstance().toExportJson(autoFillItem);
                    autoFillItem.createFrom = "android";
                    autoFillItem.modifyFrom = "android";
                    if (AutoFillDataHelper.insertRecord(BrowserDatabase.getInstance().getCurrentDatabase(), autoFillItem)) {
                        // A successful insert enables the auto_fill_syncer and asks SyncManager to
                        // start it after a delay of 30 * 1000.
                        syncPending = true;
                        SyncManager.getInstance().setSyncEnabled(true, "auto_fill_syncer");
                        SyncManager.getInstance().startSyncDelayed("auto_fill_syncer", 30 * 1000);
                        return true;
                    }
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        return false;
    }

    /**
     * Used when the submitted username and password equal a stored record. It sets syncPending
     * but, unlike insertRecord, schedules no sync.
     */
    private boolean updateLastUpdatedTime(AutoFillItem record) {
        LogUtils.warn(TAG, "updatePasswordAndTime");
        boolean result = AutoFillDataHelper.updateLastUpdatedTime(record);
        if (result) {
            syncPending = true;
        }
        return result;
    }

    /**
     * totalData is re-read from the database before the update, and modifyFrom is stamped as
     * android.
     */
    private boolean updatePassword(AutoFillItem record, String newPassword) {
        LogUtils.warn(TAG, "updatePasswordAndTime");
        boolean result;
        record.modifyFrom = "android";
        record.totalData = AutoFillDataHelper.queryTotalData(record);
        // Only the update dialog's confirm button calls this. That button schedules the sync
        // itself when this returns true.
        result = AutoFillDataHelper.updatePassword(record, newPassword);
        if (result) {
            syncPending = true;
        }
        return result;
    }

    /**
     * 过滤相同url的数据
     */
    private List<AutoFillItem> filterBySite(String url, List<AutoFillItem> origins) {
        if (url == null || origins == null || origins.size() <= 0) {
            return null;
        }
        int size = origins.size();
        List<AutoFillItem> items = new ArrayList<AutoFillItem>();
        AutoFillItem item;
        String domain;
        for (int i = 0; i < size; i++) {
            item = origins.get(i);
            domain = UrlDomainHelper.getInstance().normalizeUrl(item.rawUrl);
            if (!TextUtils.isEmpty(domain) && isSameSite(domain, url)) {
                items.add(item);
            }
        }
        if (items.size() > 0) {
            return items;
        }
        return null;
    }

    /**
     * Both values must start with http. Anything else strips to null and never matches, even when
     * the two strings are identical.
     */
    private boolean isSameSite(String siteUrl1, String siteUrl2) {
        if (!TextUtils.isEmpty(siteUrl1) && !TextUtils.isEmpty(siteUrl2)) {
            siteUrl1 = stripScheme(siteUrl1);
            siteUrl2 = stripScheme(siteUrl2);
            if (!TextUtils.isEmpty(siteUrl1) && siteUrl1.equals(siteUrl2)) {
                return true;
            }
        }
        return false;
    }

    private String stripScheme(String url) {
        if (!TextUtils.isEmpty(url) && url.startsWith("http")) {
            return url.substring(url.indexOf("//") + 2);
        }
        return null;
    }

    /**
     * @return 账号信息是否完全相同,即用户名密码都相同
     */
    private boolean matchesCredentials(String username, String password, AutoFillItem item) {
        // A null on any side means no match, so a record with a null username never matches.
        return username != null && password != null && item != null && username.equals(item.username) && password.equals(item.password);
    }

    /**
     * @return 相同网址下用户名密码全相同时返回true
     */
    private boolean allSameCredentials(List<AutoFillItem> items) {
        // Each later item is compared with the first. Fewer than two items returns false, so
        // classifySite handles the single-record case separately.
        if (items == null || items.size() <= 1) {
            return false;
        }
        int length = items.size();
        AutoFillItem item = items.get(0);
        String username = item.username;
        String password = item.password;
        for (int i = 1; i < length; i++) {
            if (!matchesCredentials(username, password, items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return 同一个网址, 用户名相同但密码不同
     */
    private boolean hasConflictingPassword(List<AutoFillItem> items) {
        // Checks every pair i<j and stops at the first pair with an equal non-null username and
        // different passwords. For (a,x),(b,z),(a,y), the pair at indexes 0 and 2 returns true.
        if (items == null || items.size() <= 1) {
            return false;
        }

        int length = items.size();
        String accountA, accountB;
        String pwdA, pwdB;
        for (int i = 0; i < length; i++) {
            accountA = items.get(i).username;
            pwdA = items.get(i).password;
            for (int j = i + 1; j < length; j++) {
                accountB = items.get(j).username;
                pwdB = items.get(j).password;
                if (accountA != null && accountA.equals(accountB) && !pwdA.equals(pwdB)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @param origins 查找集合中使用时间最晚的账号信息
     */
    private AutoFillItem findLatestRecord(List<AutoFillItem> origins) {
        // The strict comparison keeps the earliest of tied items, and starting at -1 lets a record
        // with time 0 win. Times 5,9,9 return the item at index 1.
        if (origins == null || origins.size() <= 0) {
            return null;
        }
        AutoFillItem lastestItem = null;
        long lastestUpdateTime = -1;
        int size = origins.size();
        AutoFillItem item;
        for (int i = 0; i < size; i++) {
            item = origins.get(i);
            if (item.lastUpdatedTime > lastestUpdateTime) {
                lastestUpdateTime = item.lastUpdatedTime;
                lastestItem = item;
            }
        }
        return lastestItem;
    }

    /**
     * Carries the classification and the unfiltered domain record list from classifySite to
     * createSite.
     */
    class SiteAccounts {
        int siteType;
        List<AutoFillItem> accounts;
    }

    /**
     * 无账户网址
     */
    private class NoAccountSite implements AutoFillSite {
        private String url;

        NoAccountSite(String rawUrl, List<AutoFillItem> accountItems) {
            LogUtils.warn(TAG, "无账户站点");
            this.url = rawUrl;
        }

        @Override
        public FormInfo getFillData() {
            return null;
        }

        @Override
        public boolean save(String favicon, String username, String password) {
            FormInfo info = new FormInfo(url, favicon, username, password);
            if (autoFillType == 2) {
                return false;
            } else if (autoFillType == 0) {
                showSaveDialog(true, info, null);
            } else if (autoFillType == 1) {
                insertRecord(info);
            }
            return true;
        }
    }

    /**
     * 单账户网址
     */
    private class SingleAccountSite implements AutoFillSite {
        private String url;
        private String accountName;
        private String accountPassword;
        private List<AutoFillItem> accounts;

        SingleAccountSite(String rawUrl, List<AutoFillItem> accountItems) {
            LogUtils.warn(TAG, "单账户站点");
            this.url = rawUrl;
            this.accounts = accountItems;
        }

        /**
         * Fills with the first record's username and password. An empty list makes
         * loadFirstAccount throw, which is caught, and null is returned.
         */
        @Override
        public FormInfo getFillData() {
            FormInfo info = null;
            try {
                loadFirstAccount();
                LogUtils.warn(TAG, "单账户站点, 直接填写.");
                info = new FormInfo(accountName, accountPassword);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            return info;
        }

        @Override
        public boolean save(String favicon, String username, String password) {
            if (autoFillType == 2) {
                return false;
            }
            try {
                // Serves as a guard here: an empty account list throws, is caught below, and
                // nothing is saved.
                loadFirstAccount();
                String domain = UrlDomainHelper.getInstance().normalizeUrl(url);
                LogUtils.warn(TAG, "保存路径域名=" + domain);
                // First searches records for this exact page. If none exist, it falls back to the
                // whole domain list further down.
                List<AutoFillItem> items = filterBySite(domain, accounts);
                if (items != null && items.size() > 0) {
                    int length = items.size();
                    boolean equalsRecord = false;
                    for (int i = 0; i < length; i++) {
                        AutoFillItem item = items.get(i);
                        LogUtils.warn(TAG, "保存精确匹配到url=" + item.rawUrl);
                        // The first record that has either identical credentials or the same
                        // username decides the outcome, and the loop stops there.
                        if (matchesCredentials(username, password, item)) {
                            LogUtils.warn(TAG, "保存精确匹配到,并且用户名密码都相同,只更新使用时间");
                            updateLastUpdatedTime(item);
                            equalsRecord = true;
                            break;
                        } else if (username.equals(item.username)) {//用户名相同
                            //需要更新
                            FormInfo needUpdateInfo = new FormInfo(username, password);
                            showSaveDialog(false, needUpdateInfo, item);
                            LogUtils.warn(TAG, "保存精确匹配到,用户名相同, 密码不相同, 提示更新密码");
                            equalsRecord = true;
                            break;
                        }
                    }
                    // In this branch a new username and password combination always goes through
                    // the save dialog, whatever the policy.
                    if (!equalsRecord) {//插入新数据
                        FormInfo formInfo = new FormInfo(url, favicon, username, password);
                        showSaveDialog(true, formInfo, null);
                    }
                } else {//域名不同
                    LogUtils.warn(TAG, "未能精确匹配到, 进行模糊匹配");
                    // Compares the submission with every record under the main domain. An
                    // identical login just has its time touched.
                    int size = this.accounts.size();
                    AutoFillItem autoFillItem;
                    boolean equalsRecord = false;
                    for (int i = 0; i < size; i++) {
                        autoFillItem = this.accounts.get(i);
                        if (matchesCredentials(username, password, autoFillItem)) {
                            //只更新使用时间
                            updateLastUpdatedTime(autoFillItem);
                            equalsRecord = true;
                            break;
                        }
                    }
                    if (!equalsRecord) {//用户名密码组合不存在,显示insert dialog
                        LogUtils.warn(TAG, "用户名密码组合不存在数据库中, 提示插入到数据库");
                        FormInfo formInfo = new FormInfo(url, favicon, username, password);
                        // Only here does policy 1 insert without asking. Any other policy value
                        // does nothing.
                        if (autoFillType == 0) {
                            showSaveDialog(true, formInfo, null);
                        } else if (autoFillType == 1) {
                            insertRecord(formInfo);
                        }
                    } else {//用户名密码组合数据库中已存在
                        LogUtils.warn(TAG, "用户名密码组合存在于数据库中, 无操作");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return true;
        }

        /**
         * Copies the first record into accountName and accountPassword, and throws when the list
         * is empty.
         */
        private void loadFirstAccount() throws Exception {
            if (this.accounts == null || this.accounts.size() < 1) {
                throw new Exception("not a single account website");
            }
            AutoFillItem autoFillItem = this.accounts.get(0);
            accountName = autoFillItem.username;
            accountPassword = autoFillItem.password;
        }
    }

    /**
     * 无冲突多账户网址
     */
    private class NoConflictSite implements AutoFillSite {
        private String url;

        private List<AutoFillItem> accounts;

        NoConflictSite(String rawUrl, List<AutoFillItem> accountItems) {
            LogUtils.warn(TAG, "非冲突站点");
            this.url = rawUrl;
            this.accounts = accountItems;
        }

        @Override
        public FormInfo getFillData() {
            FormInfo info = null;
            String domain = UrlDomainHelper.getInstance().normalizeUrl(this.url);
            List<AutoFillItem> items = filterBySite(domain, accounts);
            // The newest record for the exact page wins. Otherwise the newest across the whole
            // domain is used, so a page without its own record still gets filled. Example: page
            // records timed 3 and 7 give the one at 7.
            AutoFillItem item = findLatestRecord(items);
            if (item != null) {
                LogUtils.warn(TAG, "填充精确匹配到, 路径域名=" + domain);
                info = new FormInfo(item.username, item.password);
            } else {
                item = findLatestRecord(accounts);
                if (item != null) {
                    LogUtils.warn(TAG, "填充模糊匹配到");
                    info = new FormInfo(item.username, item.password);
                }
            }
            return info;
        }

        @Override
        public boolean save(String favicon, String username, String password) {
            if (autoFillType == 2)
                return false;
            String domain = UrlDomainHelper.getInstance().normalizeUrl(this.url);
            LogUtils.warn(TAG, "保存, 当前的路径域名=" + domain);
            // Same matching order as SingleAccountSite.save, but without the try block.
            List<AutoFillItem> items = filterBySite(domain, accounts);
            if (items != null && items.size() > 0) {
                //found
                int length = items.size();
                boolean equalsRecord = false;
                for (int i = 0; i < length; i++) {
                    AutoFillItem item = items.get(i);
                    LogUtils.warn(TAG, "精确匹配到url=" + item.rawUrl);
                    if (matchesCredentials(username, password, item)) {//用户名,密码全相同
                        LogUtils.warn(TAG, "保存精确匹配到,并且用户名密码都相同,只更新使用时间");
                        updateLastUpdatedTime(item);
                        equalsRecord = true;
                        break;
                    } else if (username.equals(item.username)) {//用户名相同
                        FormInfo needUpdateInfo = new FormInfo(username, password);
                        showSaveDialog(false, needUpdateInfo, item);
                        LogUtils.warn(TAG, "保存精确匹配到,用户名相同, 密码不相同, 提示更新密码");
                        equalsRecord = true;
                        break;
                    }
                }
                if (!equalsRecord) {//用户名,密码均不同
                    FormInfo formInfo = new FormInfo(url, favicon, username, password);
                    showSaveDialog(true, formInfo, null);
                }
            } else {
                //not found
                LogUtils.warn(TAG, "未能精确匹配到, 进行模糊匹配");
                int size = this.accounts.size();
                AutoFillItem autoFillItem;
                boolean equalsRecord = false;
                for (int i = 0; i < size; i++) {
                    autoFillItem = this.accounts.get(i);
                    if (matchesCredentials(username, password, autoFillItem)) {
                        updateLastUpdatedTime(autoFillItem);
                        equalsRecord = true;
                        break;
                    }
                }
                if (!equalsRecord) {
                    LogUtils.warn(TAG, "用户名密码组合不存在数据库中, 提示插入到数据库");
                    FormInfo formInfo = new FormInfo(url, favicon, username, password);
                    // Under any policy other than 0 (2 returned earlier), the record is inserted
                    // without a prompt.
                    if (autoFillType == 0) {
                        showSaveDialog(true, formInfo, null);
                    } else {
                        insertRecord(formInfo);
                    }
                } else {
                    LogUtils.warn(TAG, "用户名密码组合存在于数据库中, 无操作");
                }
            }
            return true;
        }
    }

    /**
     * 冲突网址
     */
    private class ConflictSite implements AutoFillSite {
        private String url;
        private List<AutoFillItem> accounts;

        ConflictSite(String rawUrl, List<AutoFillItem> accountItems) {
            LogUtils.warn(TAG, "冲突站点");
            this.url = rawUrl;
            this.accounts = accountItems;
        }

        @Override
        public FormInfo getFillData() {
            FormInfo info = null;
            String domain = UrlDomainHelper.getInstance().normalizeUrl(this.url);
            // Only records for the exact page are used, with no fallback to the domain-wide list.
            // A page without its own record is left unfilled.
            List<AutoFillItem> items = filterBySite(domain, accounts);
            //找到同一网址最近使用的账户,填充
            AutoFillItem lastestItem = null;
            if (items != null) {
                long lastestUpdateTime = -1;
                int length = items.size();
                for (int i = 0; i < length; i++) {
                    AutoFillItem autoFillItem = items.get(i);
                    if (autoFillItem.lastUpdatedTime > lastestUpdateTime) {
                        lastestUpdateTime = autoFillItem.lastUpdatedTime;
                        lastestItem = autoFillItem;
                    }
                }
            }
            if (lastestItem != null) {
                LogUtils.warn(TAG, "填充精确匹配到, 路径域名=" + domain);
                info = new FormInfo(lastestItem.username, lastestItem.password);
            } else {
                LogUtils.warn(TAG, "填充未能精确匹配到, 不填写");
            }
            return info;
        }

        @Override
        public boolean save(String favicon, String username, String password) {
            if (autoFillType == 2)
                return false;
            String domain = UrlDomainHelper.getInstance().normalizeUrl(this.url);
            LogUtils.warn(TAG, "保存,路径域名=" + domain);
            List<AutoFillItem> items = filterBySite(domain, accounts);
            // Identical credentials only touch the time. A matching username prompts a password
            // update. Otherwise a save prompt opens.
            if (items != null && items.size() > 0) {//同一网址精确匹配到,循环所有账户,如果精确匹配到直接更新使用时间或者弹出更新密码框;否则弹出插入框.
                int length = items.size();
                boolean equalsRecord = false;
                AutoFillItem autoFillItem;
                for (int i = 0; i < length; i++) {
                    autoFillItem = items.get(i);
                    if (matchesCredentials(username, password, autoFillItem)) {//账号密码全部匹配
                        updateLastUpdatedTime(autoFillItem);
                        equalsRecord = true;
                        LogUtils.warn(TAG, "保存精确匹配到,并且用户名密码都相同,只更新使用时间");
                        break;
                    } else if (username.equals(autoFillItem.username)) {//用户名相同
                        equalsRecord = true;
                        FormInfo needUpdateInfo = new FormInfo(username, password);
                        LogUtils.warn(TAG, "保存精确匹配到,用户名相同, 密码不相同, 提示更新密码");
                        showSaveDialog(false, needUpdateInfo, autoFillItem);
                        break;
                    }
                }
                if (!equalsRecord) {
                    LogUtils.warn(TAG, "保存精确匹配到并且用户名不同,直接提示插入");
                    FormInfo formInfo = new FormInfo(url, favicon, username, password);
                    showSaveDialog(true, formInfo, null);
                }
            } else {//精确匹配不到
                LogUtils.warn(TAG, "保存未能精确匹配到,直接提示插入");
                FormInfo formInfo = new FormInfo(url, favicon, username, password);
                showSaveDialog(true, formInfo, null);
            }
            return false;
        }
    }

    /**
     * save selects a new-record prompt (formInfo carries the URL) or a password-update prompt for
     * item. Nothing happens without a current activity.
     */
    private void showSaveDialog(final boolean save, final FormInfo formInfo, final AutoFillItem item) {

        // A new dialog is built if none exists, the last one is closed, or the requested kind
        // differs. A save request while a save prompt shows is dropped. An update request opens a
        // new dialog and replaces the reference in dialog.
        if (dialog == null || !dialog.isShowing() || save != dialogIsSave) {
            final Activity activity = AppUtils.getCurrentActivity();
            if (activity != null) {
                MxAlertDialog.Builder builder = new MxAlertDialog.Builder(activity);
                // The listeners are created before builder.create. This one-element array lets
                // them reach the dialog once it exists.
                final MxAlertDialog[] shown = new MxAlertDialog[1];
                LinearLayout layout = (LinearLayout) View.inflate(activity, R.layout.autofill_dialog_layout, null);
                TextView tv_title = (TextView) layout.findViewById(R.id.auto_fill_title);
                TextView tv_save = (TextView) layout.findViewById(R.id.tv_save_or_update);
                TextView tv_giveup = (TextView) layout.findViewById(R.id.give_up_view);
                String titleStr = activity.getResources().getString(save ? R.string.dialog_autofill_title_save : R.string.dialog_autofill_title_update);
                String tv_saveStr = activity.getResources().getString(save ? R.string.dialog_autofill_save : R.string.dialog_autofill_update);
                String tv_giveupStr = activity.getResources().getString(save ? R.string.dialog_autofill_not_save : R.string.dialog_autofill_not_update);
                tv_title.setText(titleStr);
                tv_save.setText(tv_saveStr);
                tv_giveup.setText(tv_giveupStr);
                LinearLayout ll_bottom_left = (LinearLayout) layout.findViewById(R.id.save_or_update_layout);
                ll_bottom_left.setOnClickListener(new View.OnClickListener() {
                    // Reset after each click so a later click starts from false.
                    boolean saved = false;

                    @Override
                    public void onClick(View view) {
                        // insertRecord schedules the sync itself. The update path schedules it
                        // here only when updatePassword succeeds.
                        if (save) {
                            saved = insertRecord(formInfo);
                        } else {
                            saved = updatePassword(item, formInfo.password);
                            if (saved) {
                                SyncManager.getInstance().setSyncEnabled(true, "auto_fill_syncer");
                                SyncManager.getInstance().startSyncDelayed("auto_fill_syncer", 30 * 1000);
                            }
                        }
                        if (saved) {
                            // The confirmation snackbar is posted on the UI thread. A failed save
                            // or update shows nothing before dismissing.
                            activity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    final int id = save ? R.string.toast_autofill_has_saved : R.string.toast_autofill_has_updated;
                                    SnackbarManager.getInstance().showTextResource(id);
                                }
                            });
                        }
                        // This dismisses the dialog that owns this listener.
                        shown[0].dismiss();
                        saved = false;
                    }
                });
                // Declining writes nothing and only shows a snackbar message.
                LinearLayout ll_bottom_right = (LinearLayout) layout.findViewById(R.id.give_up_layout);
                ll_bottom_right.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                final int id = save ? R.string.toast_autofill_not_save : R.string.toast_autofill_not_update;
                                SnackbarManager.getInstance().showTextResource(id);
                            }
                        });
                        shown[0].dismiss();
                    }
                });
                builder.setView2(layout);
                builder.setFlags(MxAlertDialog.FLAG_BOTTOM_SHEET | MxAlertDialog.FLAG_NO_TOP_PADDING).setActivityWidth(activity);
                dialog = builder.create();
                shown[0] = dialog;
                dialog.show();
                // Recorded after show so the next call can compare prompt kinds.
                dialogIsSave = save;
            }
        }

    }

    /**
     * getFillData returns the username and password to fill, or null. Each class decides what the
     * save boolean means, as described on saveFormInfo.
     */
    public interface AutoFillSite {
        FormInfo getFillData();

        boolean save(String favicon, String username, String password);
    }
}
