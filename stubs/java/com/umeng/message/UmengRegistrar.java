// Stand-in for the Umeng push SDK 2.x (com.umeng.message.UmengRegistrar), which no registry serves.
// Reads the registration id that PushAgent.enable stored; "" before registration.
package com.umeng.message;

import android.content.Context;

public class UmengRegistrar {

    public static String getRegistrationId(Context context) {
        return PushAgent.getPreferences(context).getString(PushAgent.KEY_REGISTRATION_ID, "");
    }
}
