/*
 * Callbacks for a note list item: menu selection, click, and long click with its context menu
 * view.
 */
package com.mx.garralia.note.note.listener;

import android.view.View;

import com.mx.garralia.note.Note;

public interface NoteItemListener {
    void onMenuItemSelected(int id);

    void onItemClick(Note note, View v);

    void onItemLongClick(Note note, View contextMenuView, int itemId);
}
