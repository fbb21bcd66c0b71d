// Stand-in for the Egret native framework interface org.egret.egretframeworknative.engine.IGameZipUpdateListener.
package org.egret.egretframeworknative.engine;

public interface IGameZipUpdateListener {
    void onGameZipUpdateSuccess();

    void onGameZipUpdateError();

    void onGameZipUpdateProgress(float progress);
}
