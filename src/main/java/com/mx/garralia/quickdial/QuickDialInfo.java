/*
 * Mutable record of one quick dial entry or folder. It holds display data, sync metadata, grid
 * position, the database row id and the parent folder id. Entries are built either empty, from a
 * row id with title and URLs, or through createQuickDial for a new item.
 */
package com.mx.garralia.quickdial;

public class QuickDialInfo {
    public int quickDialId = -1; // quickdial id

    public String title = ""; // 快驳名称

    public String url = ""; // 快驳地址

    public String iconUrl = ""; // 小图标 URL

    public boolean deletable = true; // 是否可删除

    public boolean hidden = false; // 是否隐藏

    public String screen = "normal";

    public String align = "";

    public String language = null;

    public int supportFrom = 0;

    public int supportSdk = 0;

    public int position = 0;// 智能快刷在可显示区域中位置

    public int sort = 0; // 宫格排序

    public int type;

    public byte[] iconData = null; // 如果是byte[]的图片数据那么不为空

    public int source = 2;// QuickDial的来源

    public int flag = 1; // QuickDial的类型

    public int userModified = 1; // QuickDial是否被用户修改过

    public int version = 0;

    public boolean locked = false; // 是否加密

    public long folderId = -1; // 快刷文件夹ID，-1表示不在文件夹中

    public long createTime = 0; // 创建时间

    public int status = 1; // 状态

    public int mode = 0; // 显示模式

    public int platformType = 0; // 平台类型 (pltc)

    /**
     * Database row id. It keys cached icons and folder lookups, and a folder's rowId is what its
     * children hold in folderId, which is then passed to deleteById.
     */
    public long rowId;
    public QuickDialInfo() {
        super();
    }

    /**
     * Every other field keeps its default, for example position 0 and folderId -1.
     */
    public QuickDialInfo(long rowId, String title, String url, String iconUrl) {
        this.rowId = rowId;
        this.title = title;
        this.url = url;
        this.iconUrl = iconUrl;
    }

    /**
     * Stamps the new entry with the current time in milliseconds. sortPosition goes into position,
     * not sort, and rowId is left at 0.
     */
    public static QuickDialInfo createQuickDial(String title, String url, String iconUrl, byte[] imgData, int sortPosition) {
        QuickDialInfo quick = new QuickDialInfo();
        quick.title = title;
        quick.url = url;
        quick.iconUrl = iconUrl;
        quick.iconData = imgData;
        quick.position = sortPosition;
        quick.createTime = System.currentTimeMillis();
        quick.status = 1;
        return quick;
    }

    @Override
    public String toString() {
        // Lists metadata only. rowId, folderId, hidden, locked, type, iconData, createTime,
        // status, mode and platformType are left out.
        return "QuickDia [quickdialid=" + quickDialId + ", title=" + title
                + ", url=" + url + ", iconUrl=" + iconUrl
                + ", deletable=" + deletable + ", screen=" + screen
                + ", align=" + align + ", language=" + language
                + ", supportFrom=" + supportFrom + ", supportSdk=" + supportSdk
                + ", position=" + position + ", sort=" + sort
                + ", source=" + source + ", flag=" + flag + ", userModified="
                + userModified + ", version=" + version + "]";
    }
}
