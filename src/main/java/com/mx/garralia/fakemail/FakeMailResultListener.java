/*
 * Callbacks reporting user info, one address's toggle result and the address list; the fragment's
 * implementation treats a null argument as code -1.
 */
package com.mx.garralia.fakemail;

import com.mx.garralia.fakemail.FakeMailManager.ApiResult;
import com.mx.garralia.fakemail.FakeMailManager.FakeAddress;
import com.mx.garralia.fakemail.FakeMailManager.FakeMailInfo;

public interface FakeMailResultListener {
    void onUserInfoResult(FakeMailInfo fakeMailInfo);
    void onUpdateAddressResult(ApiResult result, FakeAddress fakeAddress);
    void onMailListResult(FakeMailManager.AddressList addressList);
}
