/*
 * Shared preference keys, plugin URLs and integer codes for plugin status, visibility and flag
 * bits, which the default importer and PluginDao write to and compare against plugin rows and
 * preferences.
 */
package com.mx.garralia.plugin;

public class PluginConstants {
    public static final String PLUGIN_KEY_FAKE_MAIL_CHANGED = "plugin_key_fake_mail_changed_";
    /**
     * The default importer sets this key and PLUGIN_KEY_ACCOUNT_CENTER_NEW to true, used as whole
     * preference keys, when an imported entry reports isNew.
     */
    public static final String PLUGIN_KEY_PLUGIN_MANAGER_NEW = "plugin_Key_plugin_manager_new_";
    public static final String PLUGIN_KEY_ACCOUNT_CENTER_NEW = "plugin_Key_account_center_new_";
    public static String FAKE_MAIL_URL = "mx://plugin_fakemail";
    public static String AD_URL = "mx://plugin_ad";
    public static String WECHAT_URL = "mx://plugin_wechat";
    public static int STATUS_ACTIVE = 0;
    public static int STATUS_INACTIVE = 1;
    /**
     * The listing queries in PluginDao select only rows whose show column equals SHOW_OFF (0), so
     * rows stored with SHOW_ON are left out of every list.
     */
    public static int SHOW_OFF = 0;
    public static int SHOW_ON = 1;
    public static int NEW_FALSE = 0;
    public static int NEW_TRUE = 1;
    public static int ENABLE_OFF = 0;
    public static int ENABLE_ON = 1;
    /**
     * 标记不是新插件
     */
    public static final int PLUGIN_FLAG_NONE = 0;
    /**
     * 标记是否为新插件
     */
    public static final int PLUGIN_FLAG_NEW = 0b1;
    /**
     * 标记插件是否为安装后没有被确认过的插件
     */
    public static final int PLUGIN_FLAG_INSTALL_NEW = 0b10;
}
