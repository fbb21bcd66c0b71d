/*
 * Extends the note result with details for block transfers and accepts result code 7 as well as 0
 * as success. Fields left at their defaults (-1 or null) are dropped from the text description.
 */
package com.mx.garralia.note.sync;

import com.mx.garralia.note.Note;

public class SyncBlock extends NoteResult {
    /**
     * -1 means unset, and toString skips this field while it holds -1.
     */
    private int maxBlockSize = -1;
    private String session = null;
    private Note note = null;
    private String block = null;

    @Override
    public String toString() {
        // Starts from the base description and appends only the fields that have been set.
        String result = super.toString();
        if (maxBlockSize != -1) {
            result += " maxBlockSize:" + getMaxBlockSize();
        }

        if (session != null) {
            result += " seesion:" + getSession();
        }

        if (note != null) {
            result += " note:" + getNote().toString();
        }

        if (block != null) {
            result += " blcok:" + getBlock();
        }
        return result;
    }

    @Override
    public boolean isSuccess() {
        // A result of 0 or 7 counts as success, so callers that check isSuccess proceed on either
        // code.
        return getResult() == 0 || getResult() == 7;
    }

    public int getMaxBlockSize() {
        return maxBlockSize;
    }

    public void setMaxBlockSize(int maxBlockSize) {
        this.maxBlockSize = maxBlockSize;
    }

    public String getSession() {
        return session;
    }

    public void setSession(String session) {
        this.session = session;
    }

    public Note getNote() {
        return note;
    }

    public void setNote(Note note) {
        this.note = note;
    }

    public String getBlock() {
        return block;
    }

    public void setBlock(String block) {
        this.block = block;
    }

}
