/*
 * Records which user imported from which source and whether it worked; the source is one of three
 * string constants, and the state is 0 for fail or 1 for success.
 */
package com.mx.garralia.event;

public class ImportEvent {
    public final static String SOURCE_PWD_MASTER = "pwd_master";
    public final static String SOURCE_QUICKDIAL = "quickdial";
    public final static String SOURCE_INFOBOX = "infobox";

    public final static int IMPORT_STATE_FAIL = 0;
    public final static int IMPORT_STATE_SUCCESS = 1;

    public String mUid;
    public String mImportSource;
    public int mImportState;

    /**
     * Values are stored unchecked, so any string or int is accepted.
     */
    public ImportEvent(String uid, String importSource, int importState) {
        this.mUid = uid;
        this.mImportSource = importSource;
        this.mImportState = importState;
    }
}
