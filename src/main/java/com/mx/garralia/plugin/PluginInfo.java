package com.mx.garralia.plugin;

/**
 * One row of the plugin table. Built-in plugins are told apart by url (PluginConstants.*_URL) and
 * have an empty externalSource. status is PluginConstants.STATUS_ACTIVE (installed) or
 * STATUS_INACTIVE (the bundled list's "enable"); flag holds the PLUGIN_FLAG_* bits; showLocation
 * is where an installed plugin shows: ENABLE_OFF in the user centre, ENABLE_ON in settings.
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

    public boolean isNew() {
        return (flag & PluginConstants.PLUGIN_FLAG_NEW) != 0;
    }

    @Override
    public String toString() {
        return "PluginInfo [id=" + id + ", name=" + name + ", title=" + title + ", url=" + url
                + ", path=" + path + ", status=" + status + ", flag=" + flag + ", show=" + show
                + ", showLocation=" + showLocation + "]";
    }
}
