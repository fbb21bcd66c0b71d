/*
 * Shows the three collect dialogs as DialogFragments on an activity's support fragment manager:
 * the collect-method chooser, the folder selector and the share folder selector. Each method first
 * looks up its fixed tag. It creates and shows a new fragment only when none with that tag is
 * attached, so repeated taps do not stack duplicate dialogs.
 */
package com.mx.garralia.note.collect;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.mx.garralia.note.collect.ui.CollectChooseFragment;
import com.mx.garralia.note.collect.ui.CollectSelectFragment;
import com.mx.garralia.note.share.BrowserSharedActivity;
import com.mx.garralia.note.share.CollectShareFragment;

/**
 * 收藏入口，UI显示
 * CollectChooseFragment 收藏方式操作界面
 * CollectSelectFragment 文件夹选择界面
 *
 */

public class CollectDialogHelper {

    //显示选择框
    public static void showChooseDialog(FragmentActivity activity, Bundle params) {
        // The lookup and show() use the same tag, which is what makes the duplicate check work;
        // changing one without the other breaks it.
        if (activity.getSupportFragmentManager().findFragmentByTag("144") == null) {
            CollectChooseFragment collect = new CollectChooseFragment();
            collect.setArguments(params);
            collect.show(activity.getSupportFragmentManager(), "144");
        }
    }

    //显示收藏文件夹选择框
    public static void showSelectDialog(FragmentActivity activity, Bundle params) {
        if (activity.getSupportFragmentManager().findFragmentByTag("176") == null) {
            CollectSelectFragment fragment = new CollectSelectFragment();
            fragment.setArguments(params);
            fragment.show(activity.getSupportFragmentManager(), "176");
        }
    }

    //显示分享文件夹选择框
    public static void showShareDialog(FragmentActivity activity, BrowserSharedActivity.ShareData data) {
        if (activity.getSupportFragmentManager().findFragmentByTag("192") == null) {
            CollectShareFragment fragment = new CollectShareFragment();
            Bundle params = new Bundle();
            // ShareData goes in with putSerializable under the key "share", so the fragment has to
            // read it back with that key.
            params.putSerializable("share", data);
            fragment.setArguments(params);
            fragment.show(activity.getSupportFragmentManager(), "192");
        }
    }


}
