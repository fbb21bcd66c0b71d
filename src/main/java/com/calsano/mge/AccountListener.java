/*
 * Supplies a default account callback that only logs: success and failure JSON payloads go to the
 * debug log under one tag, and exceptions print their stack trace. It is Parcelable so it can
 * travel inside an Intent or Bundle.
 */
package com.calsano.mge;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONObject;

public class AccountListener implements Parcelable, MgeAccountListener {
    protected static final String Log_Tag = "MgeAccountListener";

    @Override
    public void onSuccess(JSONObject jsonObject) {
        Log.d(Log_Tag, jsonObject.toString());
    }

    @Override
    public void onFailure(JSONObject jsonObject) {
        Log.d(Log_Tag, jsonObject.toString());
    }

    @Override
    public void onError(Exception e) {
        e.printStackTrace();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Nothing is written because the listener has no fields; CREATOR matches this by reading
     * nothing, so unparcelling always yields a fresh instance.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {

    }

    public static final Parcelable.Creator<AccountListener> CREATOR = new Parcelable.Creator<AccountListener>() {
        @Override
        public AccountListener createFromParcel(Parcel parcel) {
            return new AccountListener();
        }

        @Override
        public AccountListener[] newArray(int i) {
            return new AccountListener[i];
        }
    };
}
