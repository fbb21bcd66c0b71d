/*
 * Carries an action, 1 to create or 2 to dismiss, unvalidated.
 */
package com.mx.garralia.event;

public class WebFindDialogEvent {
    public static final int CREATE = 1;
    public static final int DISMISS = 2;

    public int mAction;

    public WebFindDialogEvent(int action) {
        mAction = action;
    }
}
