/*
 * Result of one image upload step, extending SyncResult with the server file id, image size and
 * version fields that the upload helpers set.
 */
package com.mx.garralia.note.sync;

import com.mx.garralia.sync.SyncResult;

/**
 * Code 0 and code 7 both count as success, and code 7 lets pushImage skip the block upload.
 * isFailed is still true for 7, so checks that use isFailed reject it. This type never reports
 * cancellation. The version defaults to -1, and toString leaves out height, path and signature.
 */
public class UploadResult extends SyncResult {
    private String path = "";
    private String fileId = "";
    private int resizeFlag = 0;
    private int width = 0;
    private int height = 0;
    private int version = -1;
    private String signature = null;

    @Override
    public String toString() {
        String result = super.toString() + " resultCode:" + getResult();
        result +=  " version:" + version;
        result +=  " resize:" + resizeFlag;
        result +=  " width:" + width;
        return result;
    }

    @Override
    public boolean isSuccess() {
        return getResult() == 0
                || getResult() == 7;
    }

    @Override
    public boolean isFailed() {
        return getResult() != 0;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public void setResizeFlag(int resizeFlag) {
        this.resizeFlag = resizeFlag;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }
}
