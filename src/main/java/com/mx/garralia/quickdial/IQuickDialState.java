/*
 * Callbacks for being shown or hidden, plus an integer state query.
 */
package com.mx.garralia.quickdial;

public interface IQuickDialState {
    void onShow();

    void onHide();

    int getState();
}
