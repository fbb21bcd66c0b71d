/*
 * Lazily created singleton that holds a count, which grows only after enable has been called;
 * release clears the static instance, so the next getInstance starts again at zero with counting
 * disabled.
 */
package com.mx.garralia.statistics.session;

public class SessionCounter {

    private static SessionCounter instance;
    private int count;
    private boolean enabled;

    public static SessionCounter getInstance() {
        if (instance == null) {
            instance = new SessionCounter();
        }
        return instance;
    }

    public void enable() {
        enabled = true;
    }

    public void increment() {
        if (enabled) {
            count++;
        }
    }

    public void release() {
        enabled = false;
        instance = null;
    }

    public int getCount() {
        return count;
    }

}
