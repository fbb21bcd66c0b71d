/*
 * Holds one game's fields as strings and makes them Parcelable, so a game can be passed between
 * components in an Intent or Bundle. The Parcel constructor and writeToParcel handle the same
 * sixteen fields in the same order. BannerItem appends its own fields after these, so the order is
 * a contract across both classes.
 */
package com.calsano.mge.json;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One game as the game-centre server lists it (Gson bean). All values are strings; URLs arrive
 * percent-encoded and are decoded by the callers.
 */
public class GameItem implements Parcelable {
    /**
     * Every field is a String, including rating, player_num and version, so no number conversion
     * happens in this class and each value stays exactly as it was given.
     */
    private String package_id;
    private String resource_type;
    private String orientation;
    private String zh_name;
    private String en_name;
    private String appid;
    private String online_url;
    private String download_url;
    private String md5;
    private String version;
    private String icon_url;
    private String rating;
    private String player_num;
    private String description;
    private String zh_index;
    private String en_index;

    /**
     * Leaves every field null until it is set.
     */
    public GameItem() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. A Parcel has no field names, so
     * swapping two lines here would silently put, for example, the md5 into version. A field
     * written as null reads back as null. The constructor is protected so BannerItem can call it
     * first and then read its own fields.
     */
    protected GameItem(Parcel in) {
        package_id = in.readString();
        resource_type = in.readString();
        orientation = in.readString();
        zh_name = in.readString();
        en_name = in.readString();
        appid = in.readString();
        online_url = in.readString();
        download_url = in.readString();
        md5 = in.readString();
        version = in.readString();
        icon_url = in.readString();
        rating = in.readString();
        player_num = in.readString();
        description = in.readString();
        zh_index = in.readString();
        en_index = in.readString();
    }

    public String getPackage_id() {
        return package_id;
    }

    public void setPackage_id(String package_id) {
        this.package_id = package_id;
    }

    public String getResource_type() {
        return resource_type;
    }

    public void setResource_type(String resource_type) {
        this.resource_type = resource_type;
    }

    public String getOrientation() {
        return orientation;
    }

    public void setOrientation(String orientation) {
        this.orientation = orientation;
    }

    public String getZh_name() {
        return zh_name;
    }

    public void setZh_name(String zh_name) {
        this.zh_name = zh_name;
    }

    public String getEn_name() {
        return en_name;
    }

    public void setEn_name(String en_name) {
        this.en_name = en_name;
    }

    public String getAppid() {
        return appid;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public String getOnline_url() {
        return online_url;
    }

    public void setOnline_url(String online_url) {
        this.online_url = online_url;
    }

    public String getDownload_url() {
        return download_url;
    }

    public void setDownload_url(String download_url) {
        this.download_url = download_url;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getIcon_url() {
        return icon_url;
    }

    public void setIcon_url(String icon_url) {
        this.icon_url = icon_url;
    }

    public String getRating() {
        return rating;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public String getPlayer_num() {
        return player_num;
    }

    public void setPlayer_num(String player_num) {
        this.player_num = player_num;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getZh_index() {
        return zh_index;
    }

    public void setZh_index(String zh_index) {
        this.zh_index = zh_index;
    }

    public String getEn_index() {
        return en_index;
    }

    public void setEn_index(String en_index) {
        this.en_index = en_index;
    }

    /**
     * Returns 0 because no file descriptors are written into the parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the sixteen strings in the constructor's order. A new field must be added at the same
     * position in both methods, and BannerItem's super-first calls keep its fields after these.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(package_id);
        dest.writeString(resource_type);
        dest.writeString(orientation);
        dest.writeString(zh_name);
        dest.writeString(en_name);
        dest.writeString(appid);
        dest.writeString(online_url);
        dest.writeString(download_url);
        dest.writeString(md5);
        dest.writeString(version);
        dest.writeString(icon_url);
        dest.writeString(rating);
        dest.writeString(player_num);
        dest.writeString(description);
        dest.writeString(zh_index);
        dest.writeString(en_index);
    }

    /**
     * Required by the Parcelable contract. createFromParcel delegates to the Parcel constructor,
     * and newArray only allocates an array of nulls.
     */
    public static final Creator<GameItem> CREATOR = new Creator<GameItem>() {
        @Override
        public GameItem createFromParcel(Parcel in) {
            return new GameItem(in);
        }

        @Override
        public GameItem[] newArray(int size) {
            return new GameItem[size];
        }
    };
}
