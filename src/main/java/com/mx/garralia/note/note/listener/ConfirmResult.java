/*
 * Operation result whose success flag records the user's choice to confirm or cancel.
 */
package com.mx.garralia.note.note.listener;

public class ConfirmResult extends OperationResult{
    public ConfirmResult(boolean success) {
        super(success);
    }

    public boolean isConfirmed(){
        return isSuccess();
    }
}
