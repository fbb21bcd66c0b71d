/*
 * Operation result that also carries a SyncBlock item alongside the success flag.
 */
package com.mx.garralia.note.note.listener;

import com.mx.garralia.note.sync.SyncBlock;

public class NoteItemResult extends OperationResult {

    /**
     * May be null; the constructor stores whatever it is given.
     */
    private SyncBlock item;
    public NoteItemResult(boolean success, SyncBlock item){
        super(success);
        setSuccess(success);
        setItem(item);
    }

    public void setItem(SyncBlock item){
        this.item = item;
    }

    public SyncBlock getItem(){
        return item;
    }
}
