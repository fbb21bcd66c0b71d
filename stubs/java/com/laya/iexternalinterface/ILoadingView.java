// Stand-in for the Laya plugin interface com.laya.iexternalinterface.ILoadingView (vendor SDK).
package com.laya.iexternalinterface;

public interface ILoadingView {
    void LoadingStart();

    void LoadingProgress(int progress);

    void LoadingFinish();
}
