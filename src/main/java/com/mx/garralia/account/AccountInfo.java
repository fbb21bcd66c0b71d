/*
 * Carries the fields a login form collects, as public mutable fields, and flattens them into an
 * Android Parcel so they can cross component boundaries. writeToParcel and the CREATOR's
 * readFromParcel form a matched pair. Both use the same fixed order of two strings, an int, then
 * two strings. loginExtra is not written, so a copy rebuilt from a parcel holds "" there.
 */
package com.mx.garralia.account;

import android.os.Parcel;
import android.os.Parcelable;

public class AccountInfo implements Parcelable {
    
    public String userName = "";

    public String password = "";

    public int type = -1;
    
    public String countryCode = "";
    
    public String verifyCode = "";

    /** Extra login data of a saved account chosen from the account list (not parcelled). */
    public String loginExtra = "";

    public AccountInfo(int type) {
        this.type = type;
    }
 
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Keep this order identical to readFromParcel; swapping two writeString calls would
        // silently swap the values on the receiving side.
        dest.writeString(userName);
        dest.writeString(password);
        dest.writeInt(type);
        dest.writeString(countryCode);
        dest.writeString(verifyCode);
    }
    
    public static final Parcelable.Creator<AccountInfo> CREATOR = new Parcelable.Creator() {

        @Override
        public Object createFromParcel(Parcel source) {
            return readFromParcel(source);
        }

        @Override
        public Object[] newArray(int size) {
            return createArray(size);
        }
        
        public AccountInfo readFromParcel(Parcel src) {
            // The -1 passed here is overwritten by readInt below; loginExtra keeps its "" default
            // because the parcel never carries it.
            AccountInfo info = new AccountInfo(-1);
            info.userName = src.readString();
            info.password = src.readString();
            info.type = src.readInt();            
            info.countryCode = src.readString();                        
            info.verifyCode = src.readString();                                    
            return info;
            
        }

        public AccountInfo[] createArray(int size) {
            return new AccountInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

}
