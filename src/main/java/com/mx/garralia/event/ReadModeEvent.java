/*
 * Pairs a body string with its type, 0 for a page body or 1 for a read body; the constructor takes
 * the type first and does not check it.
 */
package com.mx.garralia.event;

public class ReadModeEvent {
    public static final int TYPE_PAGE_BODY = 0;
    public static final int TYPE_READ_BODY = 1;

    private String mBody;
    private int mBodyType = 0;

    public ReadModeEvent(int type, String body) {
        this.mBody = body;
        this.mBodyType = type;
    }

    public String getBody() {
        return mBody;
    }

    public int getBodyType() {
        return mBodyType;
    }
}
