/*
 * Carries one AccountInfo2 reference, assigned directly by the constructor.
 */
package com.mx.garralia.event;

import com.mx.garralia.account.AccountInfo2;

public class DeleteUserEvent {

    public AccountInfo2 mUser;

    public DeleteUserEvent(AccountInfo2 user) {
        mUser = user;
    }
}
