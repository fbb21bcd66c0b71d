/*
 * Fetches an XML update configuration from an http(s) URL or a local file and applies it. Tag
 * names pick the action: resource files, preference values, app version info and native files to
 * download. ServerConfigHandler receives start tags from XmlParser and routes each tag to a
 * handler. Those handlers write SharedPreferences, download files and post bus events.
 * checkServerConf runs the parse and then ResourceDownloader.downloadAll on one TaskManager task.
 * init must run before any check, because the handlers and ResourceDownloader read the context it
 * sets.
 */
package com.mx.garralia.update;

import android.content.Context;
import android.text.TextUtils;

import com.mx.garralia.R;
import com.mx.garralia.config.AppEnvironment;
import com.mx.garralia.config.DialogFactory;
import com.mx.garralia.event.NetworkEvent;
import com.mx.garralia.event.UpdateEvent;
import com.mx.garralia.note.utils.NoteUtils;
import com.mx.garralia.settings.UITaskExecutor;
import com.mx.garralia.update.xml.XmlHandler;
import com.mx.garralia.update.xml.XmlParser;
import com.mx.garralia.update.xml.XmlTreeHandler;
import com.mx.brisarex.async.TaskManager;
import com.mx.brisarex.bus.BusProvider;
import com.mx.brisarex.codec.CryptoUtils;
import com.mx.brisarex.codec.FileUtils;
import com.mx.brisarex.log.ApplicationHolder;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.log.SharedPrefUtils;
import com.mx.brisarex.network.HttpClient;
import com.mx.brisarex.network.NetworkUtils;
import com.squareup.otto.Subscribe;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlPullParser;

/**
 * Singleton holding the context, the last check's background flag and a flag that blocks repeated
 * non-forced checks.
 */
public class UpdateManager {
    private final static String LOGTAG = "UpdateManager";
    /**
     * Fallback directory name under the app data directory, used when a remote file element has no
     * dest_dir attribute.
     */
    public static final String DEFAULT_REMOTE_FILE_NAME = "remote_file";
    public static final String TAG_RESOURCE = "resource";
    public static final String TAG_CONFIG = "configuration";
    public static final String TAG_VERSION = "version";
    public static final String TAG_NOTIFICATION = "notification";

    public static final String TAG_REMOTE_FILE = "remotefile";


    /**
     * Option values are trimmed and compared ignoring case; any other option value, including an
     * absent one, writes the preference unconditionally.
     */
    public static final String CONFIG_OPTION_WRITE_IF_NO_SET = "write-if-no-set";
    public static final String CONFIG_OPTION_WRITE_ON_FIRSTTIME = "write-on-first";

    /**
     * Preference keys per resource are res.<key> for the local path, res.<key>.url, res.<key>.lang
     * and res.<key>.<lang>.ver.
     */
    private static final String RES_PREFIX = "res.";

    public static final String UPDATED_AUTO_FILL = "auto_fill";

    public static final String UPDATED_AUTO_FILL_VERSION = "auto_fill_version";

    public static final String UPDATED_QUICKDIAL = "quickdial";

    /**
     * Stays null until init runs; the check task tests for null before calling downloadAll.
     */
    public ResourceDownloader resourceDownloader;
    
    private Context context;

    private static UpdateManager instance = null;

    /**
     * Overwritten by each checkServerConf call and read later by handleVersionUpdate, so it
     * reflects the most recent check.
     */
    private boolean background = true;
    
    /**
     * Set after a check is scheduled and cleared only by resetChecking, so later non-forced checks
     * are ignored until then.
     */
    private boolean checking = false;

    private static final String RES_FIRST_SUCCESS_DOWNLOAD_CONFIG = "first_success_download_config";
    
    private UpdateManager() {}
    
    public void init(Context context) {
        // Assigned before ResourceDownloader is built, because its field initializer reads
        // context.
        this.context = context.getApplicationContext();
        resourceDownloader = new ResourceDownloader();
        MxVersionHandler.getInstance().init(this.context);
    }
    
    /**
     * Creates the instance lazily and registers it on the bus only on first use, so
     * onNetworkChange fires only in that case.
     */
    public static UpdateManager getInstance() {
        if (instance == null) {
            instance = new UpdateManager();

            boolean firstDownloadConfig = instance.hasSuccessDownloadConfig();
            LogUtils.info(LOGTAG, " firstDownloadConfig:" + firstDownloadConfig);
            // register bus listener only when firstTime use
            AppEnvironment env = AppEnvironment.getInstance();
            if (env.isFirstUse()) {
                BusProvider.getInstance().register(instance);
            }
        }
        return instance;
    }

    // 版本比较，判断是否更新
    private boolean isNewerVersion(String resKey, int ver, String language) {
        int oldver = getResVersion(resKey, language);
        if (oldver < 0)
            oldver = SharedPrefUtils.getPreferences(context).getInt(RES_PREFIX + resKey + ".ver", 0);
        LogUtils.warn(LOGTAG, "ver: " + ver + "  oldver: " + oldver);
        return ver > oldver;
    }

    /**
     * Records the language as the resource's current language, which getResVersion later compares
     * against.
     */
    private void saveResVersion(String resKey, int ver, String language) {
        SharedPrefUtils.putInt(context, RES_PREFIX + resKey + "." + language + ".ver", ver);
        SharedPrefUtils.putString(context, RES_PREFIX + resKey + ".lang", language);
    }

    /**
     * Returns -1 when no language is recorded or it differs from the requested one. Otherwise it
     * reads the dotted per-language entry, then a key without the dot.
     */
    public int getResVersion(String resKey, String language) {
        int oldver = -1;
        String oldlanguage = getResLang(resKey);
        if (!TextUtils.isEmpty(oldlanguage) && oldlanguage.equalsIgnoreCase(language)) {
            oldver = SharedPrefUtils.getPreferences(context).getInt(RES_PREFIX + resKey + "." + language + ".ver", -1);
            if (oldver < 0)
                oldver = SharedPrefUtils.getPreferences(context).getInt(RES_PREFIX + resKey + language + ".ver", 0);
            if (oldver < 0)
                oldver = SharedPrefUtils.getPreferences(context).getInt(RES_PREFIX + resKey + ".ver", 0);
        }
        return oldver;
    }

    public String getResLang(String resKey) {
        return SharedPrefUtils.getPreferences(context).getString(RES_PREFIX + resKey + ".lang", "");
    }

    /**
     * Uses ApplicationHolder's context rather than the field, because getInstance calls this
     * before init has set context.
     */
    private boolean hasSuccessDownloadConfig() {
        return SharedPrefUtils.getPreferences(ApplicationHolder.getApplicationContext()).getBoolean(RES_FIRST_SUCCESS_DOWNLOAD_CONFIG, false);
    }
    
    private void setHasSuccessDownloadConfig() {
        LogUtils.info(LOGTAG, "setHasSuccessDownloadConfig");
        SharedPrefUtils.putBoolean(ApplicationHolder.getApplicationContext(), RES_FIRST_SUCCESS_DOWNLOAD_CONFIG, true);
    }

    /**
     * Posts status 1 on the bus first; an empty or null language then throws from the
     * ServerConfigHandler constructor on the caller's thread, before anything is scheduled.
     * Resource downloads run after the XML is handled, in the same background task.
     */
    public void checkServerConf(final String configUrl, boolean isBackground, final String language, boolean force) {
        if (force || !checking) {
            BusProvider.getInstance().post(UpdateStatus.getInstance().setStatus(1));
            LogUtils.warn(LOGTAG, "checkServerConf: configUrl:" + configUrl + " lang:" + language + " background:" + isBackground);
            this.background = isBackground;
            final ServerConfigHandler serverConfigHandler = new ServerConfigHandler(language);
            TaskManager.getInstance().execute(new Runnable() {

                @Override
                public void run() {
                    handleXml(configUrl, serverConfigHandler);
                    if (resourceDownloader != null) {
                        resourceDownloader.downloadAll();
                    }
                }
            });
            checking = true;
        }
    }

    public void resetChecking() {
        checking = false;
    }

    /**
     * Treats http or https URLs (any case) as remote and downloads them into memory; any other
     * string is opened as a local file path. The success flag is set only after parse returns, so
     * a null download, an exception or an Error leaves it unset.
     */
    private void handleXml(String url, XmlHandler xmlHandler) {
        LogUtils.info(LOGTAG, "begin HandleXml:" + url);
        XmlParser parser = new XmlParser(xmlHandler);
        if (url != null) {
            try {
                if (url.toLowerCase(Locale.getDefault()).matches("https?://.*")) {
                    byte[] resultBytes = HttpClient.downloadBytes(url);
                    if (resultBytes != null) {
                        parser.parse(new ByteArrayInputStream(resultBytes));
                        setHasSuccessDownloadConfig();
                    }
                } else {
                    InputStream in = new FileInputStream(url);
                    parser.parse(in);
                    setHasSuccessDownloadConfig();
                    in.close();
                }
            } catch (Exception e) {
                LogUtils.verbose("XML_RES", "error.url=" + url);
                e.printStackTrace();
            } catch (Error e) {
                e.printStackTrace();
            }
        }
    }

    public String getResPath(String resKey) {
        return SharedPrefUtils.getPreferences(context).getString(RES_PREFIX + resKey, null);
    }

    /**
     * The path is filesDirPath/<key><md5 of url>, so a changed URL yields a new path that does not
     * exist yet, which forces a download in handleResource.
     */
    private String saveResUrl(String resKey, String resUrl) {
        String md5 = CryptoUtils.md5Hex(resUrl);
        String path = AppEnvironment.filesDirPath + "/" + resKey + md5;
        SharedPrefUtils.putString(context, RES_PREFIX + resKey, path);
        SharedPrefUtils.putString(context, RES_PREFIX + resKey + ".url", resUrl);

        return path;
    }

    /**
     * Saves the version and posts ResDownloadComplete only on a successful download; after a
     * failure the old version stays, so the next check retries.
     */
    private void downloadQuickDial(String resKey, String resUrl, String path, int ver, String language) {
        if (HttpClient.downloadFile(resUrl, path)) {
            LogUtils.warn(LOGTAG, "quick_dial resource download " + resKey + "  :" + resUrl + "  :" + path + " success");
            saveResVersion(resKey, ver, language);
            UpdateEvent.ResDownloadComplete event = new UpdateEvent.ResDownloadComplete();
            event.resName = resKey;
            BusProvider.getInstance().post(event);
        }
    }
    
    @Subscribe
    public void onNetworkChange(NetworkEvent event) {
        // Reacts only to the network-enabled action and forces a background check with the system
        // language while no config download has ever succeeded.
        if (event.getAction().equals("com.mx.action.network.enabled")) {
            // 支持完全离线第一安装的需求， 当网络再次恢复的时候， 需要重新从服务器加载数据
            boolean firstDownloadConfig = instance.hasSuccessDownloadConfig();
            LogUtils.info(LOGTAG, " firstDownloadConfig:" + firstDownloadConfig);

            if (!firstDownloadConfig) {
                LogUtils.info(LOGTAG, "when first install and then restore the network, we need to reload the data from service");
                checkServerConf(AppEnvironment.updateUrl, true, AppEnvironment.getInstance().getSystemLanguage(), true);
            }
        }
    }

    // 网络加载类
    class ServerConfigHandler extends XmlTreeHandler {
        private String language;
        
        ServerConfigHandler(String language) {
            if (language == null || "".equals(language)) {
                throw new IllegalStateException("language code can't be empty");
            } 
            this.language = language;
        }

        @Override
        public void handleEvent(XmlPullParser parser, int tagType) {
            if (tagType == XmlPullParser.START_TAG) {
                // If the system language changed after the check began, every tag is ignored for
                // the rest of this parse.
                if (!this.language.equalsIgnoreCase(AppEnvironment.getSystemLanguage())) {
                    return;
                }
                String tagName = parser.getName();
                LogUtils.warn(LOGTAG, "serverConfigHandler tag = " + tagName);
                if (tagName.equals(TAG_RESOURCE)) {
                    handleResource(parser);
                } else if (tagName.equals(TAG_CONFIG)) {
                    handleConfiguration(parser);
                } else if (tagName.equals(TAG_VERSION)) {
                    handleVersionUpdate(parser);
                } else if (tagName.equals(TAG_NOTIFICATION)) {

                } else if (tagName.equals(TAG_REMOTE_FILE)) {
                    handleRemoteFile(parser);
                }
            }
        }

        /**
         * Children are processed only on a Wi-Fi network and when NoteUtils.isJellyBeanToKitKat
         * holds; otherwise the whole element is skipped.
         */
        private void handleRemoteFile(XmlPullParser parser) {
            Document doc = parseDocument(parser);
            Element rootEl = doc.getDocumentElement();
            NodeList nodes = rootEl.getChildNodes();
            // 当处于非WIFI的网络状态或者系统版本不符时，不加载so远程文件
            if (NetworkUtils.isWifiNetwork() && NoteUtils.isJellyBeanToKitKat()) {
                LogUtils.warn(LOGTAG,"begin handRemoteFile");
                for (int i = 0; i < nodes.getLength(); i++) {
                    Node node = nodes.item(i);
                    if (node.getNodeType() == Node.ELEMENT_NODE) {
                        // 获得节点
                        Element el = (Element) node;
                        String filename = el.getAttribute("filename");
                        String version = el.getAttribute("version");
                        String remoteFileUrl = el.getAttribute("url");
                        LogUtils.warn(LOGTAG, "remoteFileUrl:" + remoteFileUrl);
                        String md5 = el.getAttribute("file_md5");
                        String dest_dir = DEFAULT_REMOTE_FILE_NAME;
                        if (el.hasAttribute("dest_dir")) {
                            dest_dir = el.getAttribute("dest_dir");
                        }
                        handleRemoteFileItem(remoteFileUrl, filename, version, dest_dir, md5);
                    }
                }
            }
            
        }

        /**
         * The preference key is filename:version, for example lib.so:2, and it stores the version.
         * A download happens only when that stored value differs from the version.
         */
        private void handleRemoteFileItem(String remoteFileUrl, String filename, String version,
                                          String dest_dir, String md5) {
            String pkg = filename + ":" + version;
            if (!SharedPrefUtils.getPreferences(context).getString(pkg, "")  // 只有当本地versionName跟要下载的versionName不一致时，才会进行下载
                .equals(version)) {
                String baseDir = "/data/data/" + context.getPackageName() + "/";
                String destDir = baseDir + dest_dir + "/";
                String tmpName = destDir + "tmp.so";
                LogUtils.warn(LOGTAG, "handleRemoteFileItem:" + tmpName);
                String destName = destDir + filename;
                // Canonical containment checks reject a dest_dir or filename that resolves outside
                // the app data directory; for example, dest_dir ../x resolves outside baseDir and
                // returns here.
                if (!isInsideDir(baseDir, destDir) || !isInsideDir(destDir, destName)) {
                    LogUtils.warn(LOGTAG, "handleRemoteFileItem: invalid path " + destName);
                    return;
                }
                // The file goes to tmp.so first and is moved only if its MD5 equals file_md5; on a
                // mismatch nothing is recorded, so the next check tries again.
                HttpClient.downloadFile(remoteFileUrl, tmpName);
                String currentMd5 = CryptoUtils.md5File(new File(tmpName));
                if (currentMd5 != null && currentMd5.equals(md5)) {
                    FileUtils.moveFile(tmpName, destName);
                    SharedPrefUtils.putString(context, pkg, version);
                    UpdateEvent.DownloadRemoteFile event = new UpdateEvent.DownloadRemoteFile();
                    event.dest_dir = dest_dir;
                    event.filename = filename;
                    event.version = version;
                    BusProvider.getInstance().post(event);
                    LogUtils.info(LOGTAG, "handleRemoteFileItem:" + destName + "  success");
                }
            }
            
        }

        /**
         * Adding the separator stops /a/bc from counting as inside /a/b; a path equal to the
         * directory counts as inside, and an IOException gives false.
         */
        private boolean isInsideDir(String dir, String path) {
            try {
                String base = new File(dir).getCanonicalPath();
                String target = new File(path).getCanonicalPath();
                return target.equals(base) || target.startsWith(base + File.separator);
            } catch (IOException e) {
                return false;
            }
        }
        
        /**
         * Takes url, version and autoupdate from the browser element whose package attribute
         * matches this app; the package defaults to com.mx.garralia when the attribute is absent.
         * It also takes the changelog URL from the message element.
         */
        private void handleVersionUpdate(XmlPullParser parser) {
            String url = null;
            String version = null;
            String msgUrl = null;
            String autoUpdate = null;

            Document doc = parseDocument(parser);
            Element rootEl = doc.getDocumentElement();
            NodeList nodes = rootEl.getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++) {
                Node node = nodes.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    // 获得节点
                    Element el = (Element) node;
                    String name = el.getAttribute("name");
                    LogUtils.info(LOGTAG, "node=" + name);
                    if (name.equals("browser")) {
                        // 获得name属性值
                        String pkgName = "com.mx.garralia";
                        if (el.hasAttribute("package")) {
                            pkgName = el.getAttribute("package");
                        }
                        if (!pkgName.equals(context.getPackageName()))
                            continue;
                        url = el.getAttribute("url").trim();
                        version = el.getAttribute("version");
                        autoUpdate = el.getAttribute("autoupdate");
                    }
                    if (name.equals("message")) {
                        msgUrl = el.getAttribute("url");
                    }
                }
            }

            // No matching browser element: the alert is shown only for a foreground check, and the
            // settings progress is hidden either way.
            if (url == null) {
                UITaskExecutor.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        if (!background) {
                            String msg = context.getResources().getString(
                                    R.string.new_version_message);
                            DialogFactory.getInstance().showAlert(context, msg);
                        }
                        MxVersionHandler.getInstance().hideSettingProgress();
                    }
                });

                return;
            }
            
            final int ver = Integer.parseInt(version);
            LogUtils.warn(LOGTAG, "handVersionUpdate -- ver:" + ver);

            // Stored before the comparison, so the server's version, URL and changelog are kept
            // even when they are not newer than the installed version.
            SharedPrefUtils.putInt(context, "new_version", ver);
            SharedPrefUtils.putString(context, "new_version_url", url);

            // Only the string true enables it, and only background checks pass it on; foreground
            // calls always pass false.
            final boolean autoUpdateSetting = "true".equals(autoUpdate);
            String changeLog = HttpClient.downloadString(msgUrl);
            SharedPrefUtils.putString(context, "new_version_changelog", changeLog);
            // Compared with AppEnvironment.versionCode. A newer version is passed on in both
            // modes, while an equal or older one is reported only for foreground checks.
            if (ver > AppEnvironment.versionCode) {
                if (background) {
                    LogUtils.warn(LOGTAG, "send action after five second");
                    MxVersionHandler.getInstance().handleVersionCheck(true, ver, url , changeLog, false, autoUpdateSetting);
                } else if (!background) {
                    MxVersionHandler.getInstance().handleVersionCheck(true, ver, url , changeLog, true, false);
                }
            } else if (!background) {
                MxVersionHandler.getInstance().handleVersionCheck(false, ver, url , changeLog, true, false);
            }  else {
                MxVersionHandler.getInstance().hideSettingProgress();
            }
            MxVersionHandler.getInstance().hideSettingProgress();
        }

        /**
         * Each child element writes the string preference key=value. write-if-no-set writes only
         * when the stored value is absent, using NOVALUE as the absence marker. write-on-first
         * writes while no config download has succeeded, which includes the first successful parse
         * itself, because handleXml sets the flag after parsing.
         */
        private void handleConfiguration(XmlPullParser parser) {
            String key = null;
            String value = null;
            String option = null;
            Document doc = XmlTreeHandler.parseDocument(parser);
            Element rootEl = doc.getDocumentElement();
            NodeList nodes = rootEl.getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++) {
                Node node = nodes.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    // 获得节点
                    Element el = (Element) node;
                    // 获得key
                    key = el.getAttribute("key");
                    // 获得值
                    value = el.getAttribute("value");
                    // 获得option
                    option = el.getAttribute("option");

                    LogUtils.warn(LOGTAG, "configration: key=" + key + ",value=" + value + " option:" + option);
                    if (option.trim().equalsIgnoreCase(CONFIG_OPTION_WRITE_IF_NO_SET)) {
                        String configValue = SharedPrefUtils.getPreferences(context).getString(key, "NOVALUE");
                        if (configValue.trim().equalsIgnoreCase("NOVALUE")) {
                            SharedPrefUtils.putString(context, key, value);
                        }
                    } else if (option.trim().equalsIgnoreCase(CONFIG_OPTION_WRITE_ON_FIRSTTIME)) {
                        if (!hasSuccessDownloadConfig()) {
                            SharedPrefUtils.putString(context, key, value);
                        }
                    } else {
                        SharedPrefUtils.putString(context, key, value);
                    }
                }
            }
        }

        /**
         * For each child element, the path and URL are recorded first. A download follows when the
         * version is newer or the file at the derived path is missing.
         */
        private void handleResource(XmlPullParser parser) {
            String resourceKey; // 包名
            String version; // 包版本
            String url; // 包下载地址
            // 解析配置并保存相应的资源
            Document doc = XmlTreeHandler.parseDocument(parser);
            Element rootEl = doc.getDocumentElement();
            NodeList nodes = rootEl.getChildNodes();

            for (int i = 0; i < nodes.getLength(); i++) {
                Node node = nodes.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    // 获得节点
                    Element el = (Element) node;
                    // 获得name属性值
                    resourceKey = el.getAttribute("name");
                    // 获得version属性值
                    version = el.getAttribute("version");
                    // 获得url属性值
                    url = el.getAttribute("url");
                    LogUtils.warn(LOGTAG, "resourceKey: " + resourceKey + "  version: " + version);

                    int ver = Integer.parseInt(version);
                    String path = saveResUrl(resourceKey, url);
                    if (isNewerVersion(resourceKey, ver, language) || !FileUtils.exists(path)) {
                        downloadQuickDial(resourceKey, url, path, ver, language);
                    }
                }
            }
        }
    }
    
    /**
     * Downloads a fixed list of URLs into mx_so/<md5 of url> under the app data directory. A file
     * that already exists is never fetched again, even if the content at that URL changes.
     */
    public class ResourceDownloader {
        public static final String ADBlOCK_REMOTE_URL = "https://downloads.example/so/libadblockplus-jni.so";

        String rootDir = "/data/data/" + context.getPackageName() + "/mx_so/";

        List<String> urls = new ArrayList<String>();

        ResourceDownloader() {
            addDefaultUrls();
        }

        private String getLocalPath(String url) {
            String md5Ofurl = CryptoUtils.md5Hex(url);
            return rootDir + md5Ofurl;
        }

        private void downloadFile(String url) {
            String localPath = getLocalPath(url);
            boolean downloadState = FileUtils.exists(localPath);
            LogUtils.warn(LOGTAG, "download file from:" + url + " , dest file:" + localPath + ",download.state="
                    + downloadState);
            if (!downloadState) {
                HttpClient.downloadFile(url, localPath);
            }
        }
        
        void addDefaultUrls() {
            addUrl(ADBlOCK_REMOTE_URL);
        }
        
        /**
         * Duplicates are kept; they map to the same local path, so a repeat is skipped once the
         * first download has produced the file.
         */
        public void addUrl(String url) {
            urls.add(url);
        }

        /**
         * Runs only on Wi-Fi; checkServerConf calls it after the configuration XML has been
         * handled.
         */
        public void downloadAll() {
            if (NetworkUtils.isWifiNetwork()) {
                for (String url : urls) {
                    downloadFile(url);
                }
            }
        }
    }

}
