// Stand-in for the Umeng push SDK 2.x (com.umeng.message.IUmengRegisterCallback), which no registry serves.
package com.umeng.message;

public interface IUmengRegisterCallback {

    /** Called once the device has a registration id (device token). */
    void onRegistered(String registrationId);
}
