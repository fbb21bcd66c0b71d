/*
 * Checked error that PushHandler throws when the popup parent is unusable. printStackTrace also
 * logs the message through LogUtils.
 */
package com.mx.melvirex;

import com.mx.brisarex.log.LogUtils;

public class PushException extends Exception {

    private static final String TAG = "PushException";

    public PushException() {
        super();
    }

    public PushException(String detailMessage) {
        super(detailMessage);
    }

    @Override
    public void printStackTrace() {
        super.printStackTrace();
        LogUtils.warn(TAG, "" + getMessage());
    }
}
