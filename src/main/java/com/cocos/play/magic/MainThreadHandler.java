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
        OnPreparePluginsListener listener = PluginsManager.listener;
        if (listener == null) {
            return;
        }
        switch (msg.what) {
            case 0:
                listener.onStart();
                break;
            case 1:
                listener.onProgress(msg.arg1, msg.arg2);
                break;
            case 2:
                listener.onSuccess();
                break;
            case 3:
                listener.onFailure((String) msg.obj);
                break;
            case 4:
                listener.onCancel();
                break;
            default:
                break;
        }
    }
}
