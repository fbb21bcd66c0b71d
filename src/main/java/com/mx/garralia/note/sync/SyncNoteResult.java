/*
 * Extends the note result with the notes a sync call returned, a single note, a count, and whether
 * more remain to fetch.
 */
package com.mx.garralia.note.sync;

import com.mx.garralia.note.Note;

import java.util.List;

public class SyncNoteResult extends NoteResult {
    private List<Note> notes;
    /**
     * Defaults to false until setHasMore is called.
     */
    private boolean hasMore;
    private Note note;
    private int count;

    public List<Note> getNotes() {
        return notes;
    }

    public void setNotes(List<Note> notes) {
        this.notes = notes;
    }

    public Note getNote() {
        return note;
    }

    public void setNote(Note note) {
        this.note = note;
    }

    public boolean isHasMore() {
        return hasMore;
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    public void setCount(int count) {
        this.count = count;
    }

}
