/*
 * Declares how push clients are chosen and built. PushType holds the string names that getPushType
 * returns and createClient accepts. FactoryHolder keeps one DefaultPushClientFactory, which
 * PushManager and PushNotificationDispatcher both use.
 */
package com.mx.melvirex;

import android.content.Context;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface PushClientFactory {

    String TAG = "PushClientFactory";

    PushClient createClient(String pushClientId);

    String getPushType(Context context);

    @Retention(RetentionPolicy.SOURCE)
    public  @interface PushType{
        public static final String UMENG = "UMENG";
        public static final String MI = "MI";
        public static final String FCM = "FCM";
    }

    /*
     * Holds the default factory, a DefaultPushClientFactory.
     */
     class FactoryHolder {
        static final PushClientFactory factory = new DefaultPushClientFactory();

        public static PushClientFactory getFactory() {
            return factory;
        }
    }

}
