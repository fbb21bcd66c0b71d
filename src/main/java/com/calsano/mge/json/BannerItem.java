/*
 * Extends GameItem with a locale and a second image path, both carried through a Parcel after the
 * parent's fields.
 */
package com.calsano.mge.json;

import android.os.Parcel;

/**
 * A banner is a game with the row it belongs to ("1" top row, "2" category pager, "3" second row)
 * and its banner image.
 */
public class BannerItem extends GameItem {
    private String locale;
    private String slave_img;

    public BannerItem() {
    }

    protected BannerItem(Parcel in) {
        // The parent's sixteen strings are read first because writeToParcel writes them first.
        // Reading locale before super would shift every value by two slots.
        super(in);
        locale = in.readString();
        slave_img = in.readString();
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public String getSlave_img() {
        return slave_img;
    }

    public void setSlave_img(String slave_img) {
        this.slave_img = slave_img;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(locale);
        dest.writeString(slave_img);
    }

    /**
     * Builds a BannerItem rather than a GameItem, so unparceling keeps the two extra fields.
     */
    public static final Creator<BannerItem> CREATOR = new Creator<BannerItem>() {
        @Override
        public BannerItem createFromParcel(Parcel in) {
            return new BannerItem(in);
        }

        @Override
        public BannerItem[] newArray(int size) {
            return new BannerItem[size];
        }
    };
}
