/*
 * Holds one scroll flag that is false unless the constructor or the setter sets it; the flag stays
 * mutable after construction.
 */
package com.mx.garralia.event;

public class QuickDialPageSkipEvent {
    private boolean mNeedScrollToLastQuickDial;
    public QuickDialPageSkipEvent() {

    }
    public QuickDialPageSkipEvent(boolean needScrollToLastQuickDial) {
        mNeedScrollToLastQuickDial = needScrollToLastQuickDial;
    }

    public void setNeedScrollToLastQuickDial(boolean needScrollToLastQuickDial) {
        mNeedScrollToLastQuickDial = needScrollToLastQuickDial;
    }

    public boolean needScrollToLastQuickDial(){
        return mNeedScrollToLastQuickDial;
    }
}
