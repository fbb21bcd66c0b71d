/*
 * Base class for the settings screens. After the activity is created, it strips the list's
 * scrollbar, padding and dividers and paints the skin background. When its view is destroyed, it
 * drops its skinned views from a SkinBaseActivity host.
 */
package com.mx.garralia.settings;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.widget.ListView;

import com.mx.garralia.R;
import com.mx.garralia.skinlib.base.SkinBaseActivity;
import com.mx.garralia.skinlib.loader.SkinLoader;
import com.mx.garralia.widget.BackPressHandler;

public class MxPreferenceFragment extends PreferenceFragment implements BackPressHandler {
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ListView list = (ListView) getView().findViewById(android.R.id.list);
        list.setVerticalScrollBarEnabled(false);
        list.setPadding(0, 0, 0, 0);
        list.setDividerHeight(0);
        getView().setBackgroundColor(SkinLoader.getInstance().getColor(R.color.common_app_bg));
    }

    @Override
    public boolean handlerBackPress() {
        // false leaves back handling to the host. Subclasses override it to finish the activity
        // and return true.
        return false;
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (getActivity() instanceof SkinBaseActivity) {
            ((SkinBaseActivity)getActivity()).getSkinFactory().removeSkinViews(this);
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
