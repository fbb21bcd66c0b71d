/*
 * Adds note-screen operations to the editor commands: title, URL, folder, note id, keyword,
 * placeholders, lock icon visibility, edit bar height and scroll, and whether editing is enabled.
 */
package com.mx.garralia.note.ui;

public interface NoteEditorView extends EditorActions {

    void adjustScrollForEditBar(int step);

    void hideLockIcon();

    void showLockIcon();

    void setUrl(String url);

    void setTitlePlaceHolder(String hint);

    void setUrlPlaceHolder(String hint);

    void setNoteId(String noteId);

    void setTitle(String title);

    void setEditBarHeight(int height);

    void setFolderName(String name);

    void setKeyWord(String keyWord);

    void setEditorEnabled(boolean enabled);

}
