/*
 * Contract for parts that take key-down events and a key lock flag.
 */
package com.mx.garralia.main;

import android.view.KeyEvent;

public interface KeyEventHandler {
    void setKeyLocked(boolean islocked);
    boolean onKeyDown(int keyCode, KeyEvent keyEvent);
}
