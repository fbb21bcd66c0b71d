package com.mx.garralia.plugin;

/**
 * One row of the plugin table. Built-in plugins are told apart by url (PluginConstants.*_URL) and
 * have an empty externalSource. status is PluginConstants.STATUS_ACTIVE (installed) or
 * STATUS_INACTIVE; flag holds the PLUGIN_FLAG_* bits; enableState is the ENABLE_* value from the
 * bundled list.
 */
public class PluginInfo {
    public int id;
    public String name;
    public String title;
    public String path;
    public int type;
    public String url;
    public String iconUrl;
    public int supportSdk = -1;
    public int supportVersion = 9999;
    public int pluginVersion;
    public int status = PluginConstants.STATUS_INACTIVE;
    public int flag = PluginConstants.PLUGIN_FLAG_NONE;
    public int show = PluginConstants.SHOW_OFF;
    public int showLocation;
    public String language;
    public long createTime;
    public long updateTime;
    public String externalSource;
    public int enableState = PluginConstants.ENABLE_OFF;

    public boolean isNew() {
        return (flag & PluginConstants.PLUGIN_FLAG_NEW) != 0;
    }

    @Override
    public String toString() {
        return "PluginInfo [id=" + id + ", name=" + name + ", title=" + title + ", url=" + url
                + ", path=" + path + ", status=" + status + ", flag=" + flag + ", show=" + show
                + ", showLocation=" + showLocation + ", enableState=" + enableState + "]";
    }
}
