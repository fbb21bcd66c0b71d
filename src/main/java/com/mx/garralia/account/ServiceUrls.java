/*
 * Builds each account-service endpoint by pasting a region suffix into a fixed host template. No
 * check is made, and a null suffix becomes the text "null" through string concatenation. Endpoints
 * fall into three families: profile-api hosts for registration, verification codes, password
 * reset, modification and IP lookup. Login hosts serve login, account checks and QR codes.
 * Separate user hosts serve profile, online status, bookmark sync and social login. Only login and
 * profile have overloads that take an isDebug flag.
 */
package com.mx.garralia.account;

final class ServiceUrls {

    static String getRegisterUrl(String regionSuffix) {
        return "https://profile-api-u.vendor." + regionSuffix + ".example/1482768/reg";
    }
    
    /**
     * Delegates with isDebug false, so callers of this overload always get the regular login host.
     */
    static String getLoginUrl(String regionSuffix) {
        return getLoginUrl(regionSuffix, false);
    }
    
    /**
     * The debug flag only swaps the host for its "new-" prefixed counterpart; the path stays the
     * same, so both hosts must serve the same route.
     */
    static String getLoginUrl(String regionSuffix, boolean isDebug) {
        if (isDebug) {
            return "https://new-login-u.vendor." + regionSuffix + ".example/v3/login";
        } else {
            return "https://login-u.vendor." + regionSuffix + ".example/v3/login";
        }
    }
    
    static String getProfileUrl(String regionSuffix) {
        return getProfileUrl(regionSuffix, false);
    }
    
    static String getProfileUrl(String regionSuffix, boolean isDebug) {
        if (isDebug) {
            return "https://new-profile.user.vendor." + regionSuffix + ".example/mx4/query";
        } else {
            return "https://profile.user.vendor." + regionSuffix + ".example/mx4/query";
        }
    }
    
    static String getOnlineUrl(String regionSuffix) {
        return "https://online.user.vendor." + regionSuffix + ".example/set";
    }
    
    /**
     * Returns a bare host root with no path segment, unlike every other builder here.
     */
    static String getBookmarkSyncUrl(String regionSuffix) {
        return "http://bookmark.sync.vendor." + regionSuffix + ".example";
    }
    
    /**
     * The three QR builders share the login host and differ only in the last segment under the v1
     * qrc path.
     */
    static String getQrCheckUrl(String regionSuffix) {
        return "https://login-u.vendor." + regionSuffix + ".example/v1/qrc/check";
    }
    
    static String getQrInfoUrl(String regionSuffix) {
        return "https://login-u.vendor." + regionSuffix + ".example/v1/qrc/info";
    }
    
    static String getQrStatusUrl(String regionSuffix) {
        return "https://login-u.vendor." + regionSuffix + ".example/v1/qrc/status";
    }
    
    static String getSnsLoginUrl(String regionSuffix) {
        return "http://sns.user.vendor." + regionSuffix + ".example/v1/sns/login";
    }
    
    static String getIpLookupUrl(String regionSuffix) {
        return "https://profile-api-u.vendor." + regionSuffix + ".example/1482768/iplookup";
    }
    
    /**
     * Email and mobile codes each have a pair of paths: the get builders use the g_ prefix and the
     * check builders the c_ prefix, all under the same profile-api base.
     */
    static String getEmailVcodeUrl(String regionSuffix) {
        return "https://profile-api-u.vendor." + regionSuffix + ".example/1482768/g_evcode";
    }
    
    static String checkEmailVcodeUrl(String regionSuffix) {
        return "https://profile-api-u.vendor." + regionSuffix + ".example/1482768/c_evcode";
    }
    
    static String getMobileVcodeUrl(String regionSuffix) {
        return "https://profile-api-u.vendor." + regionSuffix + ".example/1482768/g_mvcode";
    }
    
    static String checkMobileVcodeUrl(String regionSuffix) {
        return "https://profile-api-u.vendor." + regionSuffix + ".example/1482768/c_mvcode";
    }
    
    static String getAccountCheckUrl(String regionSuffix) {
        return "https://login-u.vendor." + regionSuffix + ".example/v3/accountcheck";
    }
    
    static String getResetPasswordUrl(String regionSuffix) {
        return "https://profile-api-u.vendor." + regionSuffix + ".example/1482768/r_pwd";
    }
    
    static String getModifyUrl(String regionSuffix) {
        return "https://profile-api-u.vendor." + regionSuffix + ".example/1482768/modify";
    }

}
