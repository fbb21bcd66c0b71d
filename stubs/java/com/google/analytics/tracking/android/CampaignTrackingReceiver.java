// Stand-in for the Google Analytics v3 SDK (libGoogleAnalyticsServices) install-referrer receiver,
// which no registry serves. Only the members the project calls. The real receiver hands the
// INSTALL_REFERRER campaign to the analytics service; here the referrer is only logged.
package com.google.analytics.tracking.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CampaignTrackingReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            Log.i("GAv3", "campaign referrer: " + intent.getStringExtra("referrer"));
        }
    }
}
