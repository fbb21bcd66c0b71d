// Stand-in for the Cocos2d-x helper org.cocos2dx.wgelib.Cocos2dxHelper (engine library, served by no registry):
// getActivity() gives the running Cocos2d-x activity, or null when none runs.
package org.cocos2dx.wgelib;

import android.app.Activity;

public class Cocos2dxHelper {
    private static Activity sActivity;

    public static Activity getActivity() {
        return sActivity;
    }

    public static void setActivity(Activity activity) {
        sActivity = activity;
    }
}
