/*
 * Carries a single flag telling whether an update succeeded.
 */
package com.mx.garralia.event;

public class QuickDialAppUpdateEvent {
    public boolean updateSuccess = false;
    public QuickDialAppUpdateEvent(boolean updated){
        updateSuccess = updated;
    }
}
