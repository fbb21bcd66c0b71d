/*
 * Carries a page count in a package-visible field, read through getPageCount.
 */
package com.mx.garralia.event;

public class MultiPageEvent {

    int pageCount = 0;

    public MultiPageEvent(int count) {
        this.pageCount = count;
    }

    public int getPageCount() {
        return pageCount;
    }
}
