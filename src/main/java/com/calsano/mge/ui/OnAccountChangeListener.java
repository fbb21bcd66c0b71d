package com.calsano.mge.ui;

/**
 * Told when the signed-in account changed (login, register).
 */
public interface OnAccountChangeListener {
    void onAccountChanged();
}
