package com.mx.garralia.settings.filechooser;

/**
 * One storage volume the download folder can be chosen on: its root path and whether it can be
 * removed (an SD card) or is built in.
 */
public class StorageBean {
    private final String path;
    private final boolean removable;

    public StorageBean(String path, boolean removable) {
        this.path = path;
        this.removable = removable;
    }

    public String getPath() {
        return path;
    }

    public boolean isRemovable() {
        return removable;
    }

    @Override
    public String toString() {
        return "StorageBean{" + path + (removable ? ", removable" : "") + "}";
    }
}
