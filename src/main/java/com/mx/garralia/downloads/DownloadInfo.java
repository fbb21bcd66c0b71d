/*
 * Describes one download request and builds it. The Builder writes each setter's value straight
 * into a single DownloadInfo, and build() fills in the file name, MIME type and save path left
 * empty before returning that same object.
 */
package com.mx.garralia.downloads;

import android.text.TextUtils;

import com.mx.garralia.config.AppEnvironment;

import java.io.Serializable;

public class DownloadInfo implements Serializable {
    public String url;
    String referrer;
    String cookie;
    String contentDisposition;
    String mimeType;
    public String fileName;
    String savePath;
    String description;
    long fileSize;
    String filePath;
    int visibility;
    boolean visible;

    public static final class Builder {
        DownloadInfo info;

        public Builder() {
            this.info = new DownloadInfo();
        }

        public DownloadInfo.Builder setUrl(String url) {
            this.info.url = url;
            return this;
        }

        public DownloadInfo.Builder setFileName(String fileName) {
            this.info.fileName = fileName;
            return this;
        }

        public DownloadInfo.Builder setCookie(String cookie) {
            this.info.cookie = cookie;
            return this;
        }

        public DownloadInfo.Builder setContentDisposition(String contentDisposition) {
            this.info.contentDisposition = contentDisposition;
            return this;
        }

        public DownloadInfo.Builder setMimeType(String mimeType) {
            this.info.mimeType = mimeType;
            return this;
        }

        public DownloadInfo.Builder setFileSize(long fileSize) {
            this.info.fileSize = fileSize;
            return this;
        }

        /**
         * Returns the builder's one instance, so calling build() again hands back the same object
         * with any later setter changes applied.
         */
        public DownloadInfo build() {
            this.fillDefaults();
            return info;
        }

        /**
         * Defaults apply only when a URL is set; with an empty URL every field stays as given. The
         * file name is resolved before the MIME type because the type fallback is derived from
         * that name: an empty name and type first yield a name from the URL and content
         * disposition, then a type from that name.
         */
        public void fillDefaults() {
            if (!TextUtils.isEmpty(this.info.url)) {
                if (TextUtils.isEmpty(this.info.fileName)) {
                    this.info.fileName = FileNameResolver.getInstance().resolveFileName(this.info.url, this.info.contentDisposition, this.info.mimeType, null);
                }

                if (TextUtils.isEmpty(this.info.mimeType)) {
                    this.info.mimeType = DownloadFormatter.getMimeTypeFromFileName(this.info.fileName);
                }

                if (TextUtils.isEmpty(this.info.savePath)) {
                    // Only filled when empty, so a path set earlier is kept.
                    this.info.savePath = AppEnvironment.downloadPath;
                }
            }
        }
    }
}
