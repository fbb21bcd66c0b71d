/*
 * Base result passed to ResultCallback. It holds a success flag that is set at construction and
 * can be changed later, plus an integer code.
 */
package com.mx.garralia.note.note.listener;

public class OperationResult {

    private boolean success;

    /**
     * Stays 0 unless setCode is called.
     */
    private int code;

    public OperationResult(boolean success){
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }
}
