package com.calsano.mge.json;

/**
 * The Cocos2d-x engine package the server offers: a zip and its MD5.
 */
public class Cocos2dEngineInfo {
    private String download_url;
    private String md5;

    public String getDownload_url() {
        return download_url;
    }

    public String getMd5() {
        return md5;
    }
}
