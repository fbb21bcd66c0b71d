/*
 * Saves the current page as a note with no body content. execute validates the folder, then saves
 * the note in the background and reports the result.
 */
package com.mx.garralia.note.collect.impl;

import com.mx.garralia.database.FaviconDb;
import com.mx.garralia.note.Note;
import com.mx.garralia.note.db.NoteDbHelper;
import com.mx.brisarex.async.AsyncExecutor;

public class CollectWebsiteImpl extends CollectAbstract {

    public CollectWebsiteImpl(Note note) {
        super(note);
    }

    @Override
    public void execute() {
        recordStat(note.entryType);

        if (!checkParentFolder())
            return;

        AsyncExecutor.getInstance().execute(new Runnable() {
            public void run() {
                boolean result = saveWebsiteNote();
                notifyResult(result, "");
            }
        });
    }

    private boolean saveWebsiteNote() {
        prepareNote();
        boolean result = false;

        result = NoteDbHelper.saveNote(this.database, this.note, true);
        if (result) {
            // note.summary is used as the page address here. Its favicon is stored if missing,
            // then the auto-save copy is written.
            FaviconDb.FaviconStore.saveFaviconIfMissing(note.summary, null);
            this.saveNoteIfAutoSave();
        }

        return result;
    }


}
