package com.mx.garralia.skinlib.listener;

/**
 * Told when a skin load starts, succeeds or fails.
 */
public interface ILoaderListener {
    void onStart();

    void onSuccess();

    void onFailed();
}
