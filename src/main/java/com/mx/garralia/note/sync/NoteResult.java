/*
 * Result of one note sync request, based on the shared SyncResult code. Code 0 is success and any
 * other code is failure. Code 4, or an interrupted flag set when the server version jumps ahead,
 * counts as cancelled.
 */
package com.mx.garralia.note.sync;

import com.mx.garralia.sync.SyncResult;

/**
 * The message field is write-only here, and toString adds only the code and version.
 */
public class NoteResult extends SyncResult{

    private String message = "";

    private boolean interrupted = false;

    @Override
    public String toString() {
        String result = super.toString() + " resultCode:" + getResult();
        result +=  " version:" + getState();
        return result;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public boolean isSuccess() {
        return getResult() == 0;
    }

    @Override
    public boolean isFailed() {
        return getResult() != 0;
    }

    public void setInterrupted(boolean interrupted) {
        this.interrupted = interrupted;
    }

    /**
     * interrupted is set by NotePusher when a returned version skips more than one step ahead of
     * the local one.
     */
    @Override
    public boolean isCancelled() {
        return interrupted || getResult() == 4;
    }
}
