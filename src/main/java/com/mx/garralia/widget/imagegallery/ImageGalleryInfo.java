/*
 * Describes one gallery image: its URL, local file, position index, detected format and loading
 * flags. It is Parcelable so that whole lists can travel in fragment argument bundles. The parcel
 * constructor and writeToParcel must read and write the same fields in the same order.
 */
package com.mx.garralia.widget.imagegallery;

import android.os.Parcel;
import android.os.Parcelable;

public class ImageGalleryInfo implements Parcelable {
    public String title;
    public String url;
    public String localPath;
    public int index;
    public String format;
    public boolean isInitial = false;
    public boolean preferNetwork = true;
    //标识图片是否已加载，用于决定是否显示下载按钮
    public boolean loaded = false;

    public ImageGalleryInfo() {
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them. loaded is not part of the
     * parcel, so a restored copy starts with loaded false.
     */
    protected ImageGalleryInfo(Parcel in) {
        title = in.readString();
        url = in.readString();
        localPath = in.readString();
        index = in.readInt();
        format = in.readString();
        // Booleans are stored as single bytes, 1 for true and 0 for false; any nonzero byte reads
        // back as true.
        isInitial = in.readByte() != 0;
        preferNetwork = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(url);
        dest.writeString(localPath);
        dest.writeInt(index);
        dest.writeString(format);
        dest.writeByte((byte) (isInitial ? 1 : 0));
        dest.writeByte((byte) (preferNetwork ? 1 : 0));
    }

    /**
     * The raw Creator hands off to the typed helpers below, which build each entry from the parcel
     * constructor.
     */
    public static final Creator<ImageGalleryInfo> CREATOR = new Creator() {

        @Override
        public Object createFromParcel(Parcel source) {
            return readFromParcel(source);
        }

        @Override
        public Object[] newArray(int size) {
            return createArray(size);
        }

        public ImageGalleryInfo readFromParcel(Parcel in) {
            return new ImageGalleryInfo(in);
        }

        public ImageGalleryInfo[] createArray(int size) {
            return new ImageGalleryInfo[size];
        }
    };
}
