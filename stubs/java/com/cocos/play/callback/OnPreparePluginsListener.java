// Stand-in for the CocosPlay SDK callback com.cocos.play.callback.OnPreparePluginsListener (vendor SDK).
package com.cocos.play.callback;

public interface OnPreparePluginsListener {
    void onStart();

    void onProgress(int progress, int max);

    void onFailure(String errorMsg);

    void onCancel();

    void onSuccess();
}
