package com.mx.garralia.sync;

import android.text.TextUtils;

import com.mx.garralia.account.AccountInfo2;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.config.AppEnvironment;
import com.mx.brisarex.codec.CryptoUtils;
import com.mx.brisarex.log.LogUtils;

/**
 * Encryption of stored fields (password master items, autofill passwords and form values) with
 * CryptoUtils' AES helpers, as base64 text.
 * <ul>
 * <li>"password" key: belongs to the signed-in user (uid and login password), so the same data
 * can be read on each of the user's devices after sync;</li>
 * <li>"account" key: belongs to this device, for the anonymous (default) database.</li>
 * </ul>
 * Encrypting empty text gives empty text; text that cannot be decrypted gives null.
 */
public final class SyncCrypto {
    private static final String LOGTAG = "SyncCrypto";

    private SyncCrypto() {
    }

    static String passwordKey() {
        AccountInfo2 user = AccountManager.getInstance().getOnlineUser();
        return CryptoUtils.md5Hex("mx_sync:" + user.uid + ":" + user.password);
    }

    static String accountKey() {
        return CryptoUtils.md5Hex("mx_device:" + AppEnvironment.getCloudDeviceId());
    }

    public static String encryptWithPassword(String text) {
        return encrypt(text, passwordKey());
    }

    public static String decryptWithPassword(String text) {
        return decrypt(text, passwordKey());
    }

    public static String encryptWithAccountKey(String text) {
        return encrypt(text, accountKey());
    }

    public static String decryptWithAccountKey(String text) {
        return decrypt(text, accountKey());
    }

    static String encrypt(String text, String key) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        try {
            return CryptoUtils.encryptBase64(text, key);
        } catch (CryptoUtils.CryptoException e) {
            LogUtils.warn(LOGTAG, "encrypt failed: " + e.getMessage());
            return null;
        }
    }

    static String decrypt(String text, String key) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        try {
            return CryptoUtils.decryptBase64(text, key);
        } catch (CryptoUtils.CryptoException e) {
            LogUtils.warn(LOGTAG, "decrypt failed: " + e.getMessage());
            return null;
        }
    }
}
