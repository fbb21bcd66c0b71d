package com.mx.garralia.note.note.listener;

/**
 * Receives an operation outcome. When delivered through MainThreadRunner, it is invoked on the UI
 * thread.
 */
public interface ResultCallback {
    /**
     * @param result The result of operation
     */
    void onResult(OperationResult result);
}
