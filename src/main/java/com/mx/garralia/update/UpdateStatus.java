/*
 * Process-wide holder of the update-check status and a busy flag. setStatus(STATUS_START) sets
 * busy and setStatus(STATUS_END) clears it, while any other value is stored without touching busy.
 * setStatus returns the shared instance, so its result can be posted on the event bus directly.
 */
package com.mx.garralia.update;

public class UpdateStatus {
    private static UpdateStatus instance;
    public final static int STATUS_START = 1;
    public final static int STATUS_END = 2;
    private int status;
    private boolean busy = false;
    private UpdateStatus (){
    }

    public static UpdateStatus getInstance(){
        if (instance == null) {
            synchronized (UpdateStatus.class) {
                instance = new UpdateStatus();
            }
        }
        return instance;
    }

    public UpdateStatus setStatus(int status){
        instance.status = status;
        if (status == STATUS_START) {
            instance.setBusy(true);
        }else if (status == STATUS_END) {
            instance.setBusy(false);
        }
        return instance;
    }

    public int getStatus(){
        return status;
    }

    public void setBusy(boolean busy){
        instance.busy = busy;
    }

    public boolean isBusy(){
        return instance.busy;
    }
}
