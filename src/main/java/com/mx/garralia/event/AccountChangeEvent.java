/*
 * Carries a database name and user id, set once by the constructor.
 */
package com.mx.garralia.event;

public class AccountChangeEvent {
    public String mDbName = "";

    public String mUid = "";

    public AccountChangeEvent(String dbName, String uid) {
        this.mDbName = dbName;
        this.mUid = uid;
    }
}
