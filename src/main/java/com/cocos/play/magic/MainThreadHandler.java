/*
 * Runs on the looper it is given and forwards each loader message to the prepare listener
 * PluginsManager currently holds.
 */
package com.cocos.play.magic;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.cocos.play.callback.OnPreparePluginsListener;

/** Hands the loader's messages to the prepare listener on the main thread. */
class MainThreadHandler extends Handler {

    MainThreadHandler(Looper looper) {
        super(looper);
    }

    @Override
    public void handleMessage(Message msg) {
        // The listener is read for every message, so messages that arrive while it is null are
        // dropped.
        OnPreparePluginsListener listener = PluginsManager.listener;
        if (listener == null) {
            return;
        }
        switch (msg.what) {
            case PluginsManager.MSG_START:
                listener.onStart();
                break;
            case PluginsManager.MSG_PROGRESS:
                // arg1 and arg2 carry the two progress numbers in the order onProgress takes them.
                listener.onProgress(msg.arg1, msg.arg2);
                break;
            case PluginsManager.MSG_SUCCESS:
                listener.onSuccess();
                break;
            case PluginsManager.MSG_FAILED:
                // A failure message must carry its reason as a String in obj.
                listener.onFailure((String) msg.obj);
                break;
            case PluginsManager.MSG_CANCELLED:
                listener.onCancel();
                break;
            default:
                break;
        }
    }
}
