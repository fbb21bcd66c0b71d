/*
 * Holds one row of the folder tree: its note, its indent depth, and whether its children are
 * currently listed below it.
 */
package com.mx.garralia.note.note;

import com.mx.garralia.note.Note;

public class FolderNode {
    private boolean expanded; //是否已经展开
    private int depth;
    private Note note;

    public FolderNode(Note note) {
        this(false, 0, note);
    }

    public FolderNode(boolean hasExpand, int depth, Note note) {
        this.expanded = hasExpand;
        this.depth = depth;
        this.note = note;
    }

    public Note getNote() {
        return note;
    }

    public int getDepth() {
        return depth;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean hasExpand) {
        this.expanded = hasExpand;
    }

    /**
     * Two nodes are equal when their notes share a noteId, whatever their depth or expanded state.
     */
    @Override
    public boolean equals(Object ob) {
        if(ob instanceof FolderNode){
            FolderNode mock = FolderNode.class.cast(ob);
            if(this.getNote().noteId.equals(mock.getNote().noteId)) return true;
        }

        return false;
    }
}
