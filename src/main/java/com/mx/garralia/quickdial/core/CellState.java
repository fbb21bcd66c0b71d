/*
 * Wraps an integer status that is fixed at construction and compared against the two state
 * constants declared here.
 */
package com.mx.garralia.quickdial.core;

public class CellState {
    public static final int STATE_LOCKED = 1;
    public static final int STATE_ACTIVE = 2;

    private int state;

    public CellState(int status) {
        state = status;
    }

    public boolean isUnlocked() {
        if (state == STATE_LOCKED)
            return true;
        if (state == STATE_ACTIVE)
            return false;
        return false;
    }
}
