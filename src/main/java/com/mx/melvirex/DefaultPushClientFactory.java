/*
 * Chooses and builds the push client. getPushType returns PushType.MI only when
 * PushUtils.isChinese and PushUtils.isMiui both return true, and PushType.UMENG otherwise.
 * createClient turns that name into a new XiaoMiPushClient or UmengPushClient and logs the chosen
 * class.
 */
package com.mx.melvirex;

import android.content.Context;
import android.util.Log;

import com.mx.melvirex.mi.XiaoMiPushClient;
import com.mx.melvirex.umeng.UmengPushClient;
import com.mx.melvirex.util.PushUtils;

public class DefaultPushClientFactory implements PushClientFactory {

    @Override
    public PushClient createClient(String clientName){
        PushClient c=null;
        if(clientName.equals(PushClientFactory.PushType.MI))
        {
            c=new XiaoMiPushClient();
        }
        else if(clientName.equals(PushClientFactory.PushType.UMENG))
        {
            c=new UmengPushClient();
        }

        Log.i("PUSH", "clientName:" + c.getClass().getName());
        return  c;
    }

    /**
     * The constructor is protected; FactoryHolder, in the same package, creates the one shared
     * instance.
     */
    protected DefaultPushClientFactory(){}

    @Override
    public String getPushType(Context context) {
        if(PushUtils.isChinese()){
            if(PushUtils.isMiui()){
                return PushType.MI;
            }
            return PushType.UMENG;
        }

        return PushType.UMENG;
    }
}
