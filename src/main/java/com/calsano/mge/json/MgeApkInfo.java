package com.calsano.mge.json;

/**
 * An APK game installed into the virtual environment: which game, which package, where the APK is,
 * its version and size. Stored as JSON by MgeApkManager.
 */
public class MgeApkInfo {
    private String package_id;
    private String package_name;
    private String apk_path;
    private String version;
    private long size;

    public String getPackage_id() {
        return package_id;
    }

    public void setPackage_id(String package_id) {
        this.package_id = package_id;
    }

    public String getPackage_name() {
        return package_name;
    }

    public void setPackage_name(String package_name) {
        this.package_name = package_name;
    }

    public String getApk_path() {
        return apk_path;
    }

    public void setApk_path(String apk_path) {
        this.apk_path = apk_path;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }
}
