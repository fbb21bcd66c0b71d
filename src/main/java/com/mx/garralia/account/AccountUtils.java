/*
 * Supports account screens in four ways. It loads the current user's avatar, or a default
 * drawable, into an ImageView. It encodes a file as base64, optionally wrapped in a PNG data URI.
 * It turns a request tag plus an error code into a localized message. It maps input checks and
 * server error codes onto small numeric result codes. mapErrorCode produces codes of the same kind
 * that getErrorMessage switches on, such as 48, 52, 53 and 60. The REQUEST_TAG constants select
 * which table getErrorMessage consults. No state is shared; every method is static.
 */
package com.mx.garralia.account;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.widget.ImageView;

import com.mx.garralia.R;
import com.mx.garralia.skinlib.loader.SkinLoader;
import com.mx.brisarex.codec.CryptoUtils;
import com.mx.brisarex.codec.IoUtils;
import com.mx.brisarex.image.ImageUtils;
import com.mx.brisarex.log.ApplicationHolder;
import com.mx.brisarex.text.UrlUtils;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class AccountUtils {
    
    public static final String REGISTER_TYPE = "register_type";
    
    /**
     * Each tag chooses one branch of getErrorMessage, so the same error code can yield different
     * text depending on which request produced it.
     */
    public static final int REQUEST_TAG_COMMON_ERROR  = -1;

    public static final int REQUEST_TAG_QUERY_EXIST = 0;

    public static final int REQUEST_TAG_LOGIN = 1;

    public static final int REQUEST_TAG_MOBILE_VCODE = 2;

    public static final int REQUEST_TAG_EMAIL_VCODE = 3;

    public static final int REQUEST_TAG_MODIFY_USER_GENDER = 4;

    public static final int REQUEST_TAG_MODIFY_USER_BIRTHDAY = 5;

    public static final int REQUEST_TAG_REGISTER = 6;

    /**
     * Anonymous online users always get the default drawable. Otherwise the avatar file path of
     * the online user is opened, decoded and cut to a circle. A missing file is caught and falls
     * back to the default drawable below.
     */
    public static void loadAvatar(ImageView iv) {
        if (AccountManager.getInstance().isOnlineAnonymous()) {
            iv.setImageDrawable(SkinLoader.getInstance().getDrawable(getDefaultAvatarRes()));
        } else {
            Bitmap bm = null;
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(AccountManager.getInstance()
                        .getOnlineUser().getAvatarPath());
                bm = ImageUtils.toCircle(BitmapFactory.decodeStream(fis));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                // Runs on both paths, including when the file could not be opened and fis is still
                // null.
                IoUtils.closeQuietly((Closeable) fis);
            }

            // BitmapFactory.decodeStream returns null for data it cannot decode, so this check
            // covers unreadable files as well as missing ones.
            if (bm != null) {
                iv.setImageBitmap(bm);
            } else {
                iv.setImageDrawable(SkinLoader.getInstance().getDrawable(getDefaultAvatarRes()));
            }
        }
    }

    private static int getDefaultAvatarRes() {
        if (AccountManager.getInstance().isOnlineAnonymous()) {
            return R.drawable.account_default_avatar;
        } else {
            return R.drawable.account_default_user_avator;
        }
    }

    /**
     * Returns null when encodeFileToBase64 gives null (file could not be opened) or an empty
     * string. The prefix always claims PNG, whatever format the file holds.
     */
    public static String getAvatarDataUri(String filePath) {
        String encoded64Str = encodeFileToBase64(filePath);
        if (!TextUtils.isEmpty(encoded64Str)) {
            return "data:image/png;base64," + encoded64Str;
        }
        return null;
    }

    /**
     * Reads the whole file into one buffer sized by available() and base64-encodes it. Only a
     * failure to open the file returns null. Read and close errors are printed, and encoding still
     * goes ahead.
     */
    public static String encodeFileToBase64(String filePath) {
        FileInputStream is = null;
        try {
            is = new FileInputStream(filePath);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        if (is == null) {
            return null;
        }
        byte[] buffer = null;
        try {
            buffer = new byte[is.available()];
            is.read(buffer);
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new String(CryptoUtils.base64Encode(buffer));
    }

    /**
     * Code 1001 gives the generic network message for every tag. Otherwise errId starts as the
     * timeout message, and the tag's table either keeps it, replaces it with a specific string, or
     * sets -1. For example, REQUEST_TAG_MOBILE_VCODE with 51 gives the limit-times text, with 1002
     * the timeout text, and with 99 the generic network text.
     */
    public static String getErrorMessage(int requestTag, int errorCode) {
        // Only the common and mobile-code tables leave this untouched, and then only for 1002. For
        // every other tag, 1002 ends as a table entry, -1, or the register-failed text.
        int errId = R.string.account_common_network_timeout_error;
        String errMsg;
        if (errorCode == 1001) {
            errMsg = ApplicationHolder.getString(R.string.account_common_network_error);
        } else {
            switch (requestTag) {
                case REQUEST_TAG_COMMON_ERROR:
                    switch (errorCode) {
                        case 1002:
                            // keeps the timeout message
                            break;
                        case 1003:
                            errId = R.string.account_common_network_parser_error;
                            break;
                        default:
                            errId = -1;
                            break;
                    }
                    break;
                case REQUEST_TAG_QUERY_EXIST:
                case REQUEST_TAG_LOGIN:
                    // Reset first so that codes neither table knows end as the generic network
                    // message. For query-exist, codes 6, 7 and 8 get their own strings. The shared
                    // login table then fills 6 or 7 only while errId is still -1, so tag 0 with 6
                    // gives the internal-error text and tag 1 with 6 gives login code 6. Codes 102
                    // to 110 apply to both tags.
                    errId = -1;
                    if (requestTag == REQUEST_TAG_QUERY_EXIST) {
                        switch (errorCode) {
                            case 6:
                                errId = R.string.account_exist_internal_error;
                                break;
                            case 7:
                                errId = R.string.account_exist_protocol_error;
                                break;
                            case 8:
                                errId = R.string.account_exist_ip_limited;
                                break;
                            default:
                                break;
                        }
                    }
                    // query-exist requests also go through the login messages
                    switch (errorCode) {
                        case 6:
                            if (errId == -1) {
                                errId = R.string.account_login_failed_code_6;
                            }
                            break;
                        case 7:
                            if (errId == -1) {
                                errId = R.string.account_login_failed_code_7;
                            }
                            break;
                        case 102:
                            errId = R.string.account_login_failed_code_102;
                            break;
                        case 103:
                            errId = R.string.account_login_failed_code_103;
                            break;
                        case 104:
                            errId = R.string.account_login_failed_code_104;
                            break;
                        case 107:
                            errId = R.string.account_login_failed_code_107;
                            break;
                        case 108:
                            errId = R.string.account_login_failed_code_108;
                            break;
                        case 109:
                            errId = R.string.account_login_failed_code_109;
                            break;
                        case 110:
                            errId = R.string.account_login_failed_code_110;
                            break;
                        default:
                            break;
                    }
                    break;
                case REQUEST_TAG_MOBILE_VCODE:
                    switch (errorCode) {
                        case 48:
                            errId = R.string.account_param_error;
                            break;
                        case 49:
                            errId = R.string.account_mobile_vcode_error_phone;
                            break;
                        case 50:
                            errId = R.string.account_mobile_vcode_phone_exist;
                            break;
                        case 51:
                            errId = R.string.account_mobile_vcode_limit_times;
                            break;
                        case 52:
                            errId = R.string.account_common_system_error;
                            break;
                        case 53:
                            errId = R.string.account_vcode_error;
                            break;
                        case 58:
                            errId = R.string.account_mobile_vcode_not_support_country;
                            break;
                        case 59:
                            errId = R.string.account_mobile_vcode_error_country_code;
                            break;
                        case 64:
                            errId = R.string.account_vcode_length_error;
                            break;
                        case 1002:
                            // keeps the timeout message
                            break;
                        default:
                            errId = -1;
                            break;
                    }
                    break;
                case REQUEST_TAG_EMAIL_VCODE:
                    switch (errorCode) {
                        case 48:
                            errId = R.string.account_param_error;
                            break;
                        case 52:
                            errId = R.string.account_common_system_error;
                            break;
                        case 53:
                            errId = R.string.account_vcode_error;
                            break;
                        case 55:
                            errId = R.string.account_email_vcode_error_email;
                            break;
                        case 60:
                            errId = R.string.account_common_verify_code_expired;
                            break;
                        case 64:
                            errId = R.string.account_vcode_length_error;
                            break;
                        case 65:
                            errId = R.string.account_email_vcode_email_not_exist;
                            break;
                        case 74:
                            // Returns this literal text directly, skipping the resource lookup
                            // used for every other result.
                            return "other region";
                        default:
                            errId = -1;
                            break;
                    }
                    break;
                case REQUEST_TAG_MODIFY_USER_GENDER:
                    switch (errorCode) {
                        case 52:
                            errId = R.string.account_common_system_error;
                            break;
                        case 67:
                            errId = R.string.account_login_auth_error;
                            break;
                        default:
                            errId = -1;
                            break;
                    }
                    break;
                case REQUEST_TAG_MODIFY_USER_BIRTHDAY:
                    switch (errorCode) {
                        case 52:
                            errId = R.string.account_common_system_error;
                            break;
                        case 67:
                            errId = R.string.account_login_auth_error;
                            break;
                        case 68:
                            errId = R.string.account_birthday_format_error;
                            break;
                        default:
                            errId = -1;
                            break;
                    }
                    break;
                case REQUEST_TAG_REGISTER:
                    switch (errorCode) {
                        case 54:
                            errId = R.string.account_common_password_error_hint;
                            break;
                        case 60:
                            errId = R.string.account_mobile_vcode_expired;
                            break;
                        default:
                            // The register table never yields -1: any code other than 54 or 60,
                            // including 1002, gives the register-failed text.
                            errId = R.string.account_common_register_failed;
                            break;
                    }
                    break;
                default:
                    // Tags outside the defined constants go straight to the network error string.
                    errId = R.string.account_common_network_error;
                    break;
            }
            // -1 is the sentinel for no specific message, so it is swapped for the generic network
            // error before lookup.
            if (errId == -1) {
                errMsg = ApplicationHolder.getString(R.string.account_common_network_error);
            } else {
                errMsg = ApplicationHolder.getString(errId);
            }
        }
        return errMsg;
    }

    /**
     * Returns 12 when both fields are empty, 10 for an empty email, and 13 when the email is
     * neither an email address nor a positive integer. It returns 11 for an empty password and 14
     * when every check passes. The format check comes before the password check, so ("abc", "")
     * gives 13, not 11.
     */
    public static int validateAccountInput(String email, String password) {
        int errCode;
        if (TextUtils.isEmpty(email) && TextUtils.isEmpty(password)) {
            errCode = 12;
        } else if (TextUtils.isEmpty(email)) {
            errCode = 10;
        } else if (!(UrlUtils.isEmail((CharSequence) email) || UrlUtils
                .isPositiveInteger(email))) {
            errCode = 13;
        } else if (TextUtils.isEmpty(password)) {
            errCode = 11;
        } else {
            errCode = 14;
        }
        return errCode;
    }

    /**
     * Uses the same 12, 10 and 11 codes as validateAccountInput, returns 47 when both fields are
     * present, and performs no format check on the email.
     */
    public static int validateEmailInput(String email, String vcode) {
        int errCode;
        if (TextUtils.isEmpty(email) && TextUtils.isEmpty(vcode)) {
            errCode = 12;
        } else if (TextUtils.isEmpty(email)) {
            errCode = 10;
        } else if (TextUtils.isEmpty(vcode)) {
            errCode = 11;
        } else {
            return 47;
        }
        return errCode;
    }

    /**
     * Translates server error codes into the local codes used by getErrorMessage. For 40402 and
     * 41203, flag picks the variant: flag 1 gives 65 or 42, flag 2 gives 109 or 50, and any other
     * flag gives 67 or -1.
     */
    public static int mapErrorCode(int errorCode, int flag) {
        // This starting value is only returned for 41103 and 41105, whose case breaks without
        // assigning; every other path overwrites it.
        int resultCode = 49;
        switch (errorCode) {
            case -2:
            case -1:
            case 40303:
            case 40304:
            case 41302:
            case 41306:
            case 41307:
            case 41308:
                resultCode = 52;
                break;
            case 40301:
            case 40302:
            case 40305:
            case 41107:
            case 41112:
            case 41114:
            case 41115:
                resultCode = 48;
                break;
            case 40401:
                resultCode = 6;
                break;
            case 40402:
                if (flag == 1) {
                    resultCode = 65;
                } else if (flag == 2) {
                    resultCode = 109;
                } else {
                    resultCode = 67;
                }
                break;
            case 41101:
                resultCode = 55;
                break;
            case 41102:
                resultCode = 54;
                break;
            case 41103:
            case 41105:
                break;
            case 41104:
                resultCode = 74;
                break;
            case 41106:
            case 41109:
                resultCode = 53;
                break;
            case 41108:
                resultCode = 109;
                break;
            case 41110:
                resultCode = 73;
                break;
            case 41111:
                resultCode = 68;
                break;
            case 41203:
                if (flag == 1) {
                    resultCode = 42;
                } else if (flag == 2) {
                    resultCode = 50;
                } else {
                    resultCode = -1;
                }
                break;
            case 41204:
                resultCode = 51;
                break;
            case 41205:
            case 41206:
                resultCode = 60;
                break;
            case 41207:
                resultCode = 71;
                break;
            case 41208:
                resultCode = 72;
                break;
            default:
                // Any server code not listed, including 0, maps to 1.
                resultCode = 1;
                break;
        }
        return resultCode;
    }

}
