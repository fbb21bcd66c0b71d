/*
 * Holds one news channel's settings (id, display and English names, position, selection, fixed and
 * user-chosen flags, column count) and passes them between Android components as a Parcelable.
 * Channels sort by their order field, but equality and hash code depend only on name, so two
 * channels with different ids and the same name count as equal in sets and lists. The parcel
 * constructor has to read fields in exactly the sequence writeToParcel writes them.
 */
package com.mx.garralia.homepage.news.datamodel;

import android.os.Parcel;
import android.os.Parcelable;

import com.mx.garralia.config.AppEnvironment;

public class ChannelItemModel implements Parcelable, Comparable {
    // 频道id
    public int channelId;
    // 频道名称
    public String name;
    // 频道排位order  
    public int order;
    // 是否选中
    public boolean isSelected = false;
    // 频道是否固定
    public boolean isFixed = false;
    //最近更新时间
    public long updateTime = 0;
    //是否是用户手动选择的频道
    public boolean isUserSelected = true;//true 为用户手动选择，false为系统默认推荐
    //频道类型名称
    public String typeName;
    //排列的列数
    public int column;
    public String englishName;
    public String englishCode;
    //是中文还是英文的
    public boolean isChinese;
    // every page of the channel has been loaded from the server (not parcelled)
    public boolean dataLoaded = false;

    @Override
    public int compareTo(Object obj) {
        // The cast is unchecked, so comparing against anything other than a ChannelItemModel
        // throws ClassCastException.
        return compareByOrder((ChannelItemModel)obj);
    }

    /**
     * 按照频道的order进行排序
     * */
    public int compareByOrder( ChannelItemModel obj){
        // Sorts ascending by order: a channel with order 2 compared with one with order 5 yields
        // -3, so it comes first.
        return order - obj.order;
    }

    public ChannelItemModel(int channelId,String name,int order,boolean isFixed,boolean isSelected,boolean isUserSelected,String typeName,int c,String englishName,String englishCode , boolean isChinese){
        this.channelId  = channelId;
        this.name       = name;
        this.order      = order;
        this.isFixed    = isFixed;
        this.isSelected = isSelected;
        this.isUserSelected = isUserSelected;
        this.typeName = typeName;
        column = c;
        this.englishName = englishName;
        this.englishCode = englishCode;
        this.isChinese = isChinese;
    }

    public ChannelItemModel(){
    }

    public ChannelItemModel(int channelId,String name,int order,boolean isFixed,boolean isSelected,boolean isUserSelected,String typeName,int c , boolean isChinese) {
        // englishName takes the lower-cased AppEnvironment country and englishCode the lower-cased
        // language, instead of values from the caller.
        this(channelId, name, order, isFixed, isSelected, isUserSelected, typeName, c, AppEnvironment.country.toLowerCase(), AppEnvironment.language.toLowerCase(), isChinese);
    }

    /**
     * Reads types in the same order writeToParcel writes them, and each boolean comes back from
     * one byte where nonzero means true. dataLoaded is never read here, so it is false after
     * unparcelling.
     */
    protected ChannelItemModel(Parcel in) {
        channelId = in.readInt();
        name = in.readString();
        order = in.readInt();
        isSelected = in.readByte() != 0;
        isFixed = in.readByte() != 0;
        updateTime = in.readLong();
        isUserSelected = in.readByte() != 0;
        typeName = in.readString();
        column = in.readInt();
        englishName = in.readString();
        englishCode = in.readString();
        isChinese = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(channelId);
        dest.writeString(name);
        dest.writeInt(order);
        dest.writeByte((byte) (isSelected ? 1 : 0));
        dest.writeByte((byte) (isFixed ? 1 : 0));
        dest.writeLong(updateTime);
        dest.writeByte((byte) (isUserSelected ? 1 : 0));
        dest.writeString(typeName);
        dest.writeInt(column);
        dest.writeString(englishName);
        dest.writeString(englishCode);
        dest.writeByte((byte) (isChinese ? 1 : 0));
    }

    public static final Parcelable.Creator<ChannelItemModel> CREATOR = new Parcelable.Creator<ChannelItemModel>() {
        @Override
        public ChannelItemModel createFromParcel(Parcel in) {
            return new ChannelItemModel(in);
        }

        @Override
        public ChannelItemModel[] newArray(int size) {
            return new ChannelItemModel[size];
        }
    };

    public static boolean isRecommendChannel(ChannelItemModel channel) {
        if(channel == null) {
            return false;
        }
        // Matches the name case-insensitively against the Chinese label when isChinese is set, and
        // otherwise against "For You".
        return channel.name.equalsIgnoreCase(channel.isChinese ? "推荐" : "For You");
    }

    @Override
    public boolean equals(Object obj) {

        if(!(obj instanceof ChannelItemModel)) {
            return false;
        }

        // Compares only names, case-sensitively, so id, order and flags play no part in equality.
        return ((ChannelItemModel)obj).name.equals(this.name);
    }

    @Override
    public int hashCode() {
        // Kept in step with equals: equal names give equal hashes, and a null name hashes to 0.
        return name == null ? 0 : name.hashCode();
    }

    @Override
    public String toString() {
        // When true, the selected and fixed flags are wrapped in dashes so they stand out in logs.
        return "channel id="+channelId+" name="+name+" order="+order+" isSelected="+(isSelected?"----true----":"false")+" type="+(isUserSelected?"user_selected":"sys_recommend")+" type_name ="+typeName+" column ="+column+" fixed="+(isFixed?"----true----":"false");
    }
}
