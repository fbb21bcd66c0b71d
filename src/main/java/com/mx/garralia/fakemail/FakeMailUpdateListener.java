/*
 * Single-callback interface reporting the result of updating one address, together with that
 * address.
 */
package com.mx.garralia.fakemail;

import com.mx.garralia.fakemail.FakeMailManager.ApiResult;
import com.mx.garralia.fakemail.FakeMailManager.FakeAddress;

public interface FakeMailUpdateListener {
    void onUpdateAddressResult(ApiResult result, FakeAddress fakeAddress);
}
