/*
 * Carries a single title string, set by the only constructor.
 */
package com.mx.garralia.event;

public class NoteSharedDialogRefreshEvent {
    public String mTitle;

    public NoteSharedDialogRefreshEvent(String title) {
        this.mTitle = title;
    }
}
