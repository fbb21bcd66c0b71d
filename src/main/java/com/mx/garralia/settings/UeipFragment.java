/*
 * Shows one switch for the experience-improvement preference. It reads the stored value when the
 * view is built and writes each toggle straight back through SharedPrefUtils.
 */
package com.mx.garralia.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.mx.garralia.R;
import com.mx.garralia.core.BaseAppFragment;
import com.mx.garralia.widget.BackPressHandler;
import com.mx.brisarex.log.SharedPrefUtils;

import java.util.HashMap;
import java.util.Map;

public class UeipFragment extends BaseAppFragment implements BackPressHandler{

    private SwitchCompat switchView = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.settings_ueip, null);
        initSwitch(rootView);
        return rootView;
    }
    
    /**
     * Called from onCreateView, so the inflated layout must contain switch_id.
     */
    private void initSwitch(View rootView) {
        switchView = (SwitchCompat) rootView.findViewById(R.id.switch_id);
        switchView.setThumbResource(R.drawable.switch_thumb_icon);
        switchView.setTrackResource(R.drawable.switch_track_icon);
        SharedPreferences prefs = SharedPrefUtils.getPreferences(getActivity().getApplicationContext());
        // A missing key reads as on, as BrowserSettings stores it.
        boolean checked = prefs.getBoolean(getString(R.string.pref_key_improve_experience), true);
        switchView.setChecked(checked);
        // Installed after setChecked so that the initial value is not written back; each later
        // change is stored at once.
        switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPrefUtils.putBoolean(getActivity().getApplicationContext(), getString(R.string.pref_key_improve_experience), isChecked);
                Map<String,String> params = new HashMap<String, String>();
                params.put("value", String.valueOf(isChecked));
                
            }
        });
    }

    /**
     * Returns false, so back presses are not consumed here.
     */
    @Override
    public boolean handlerBackPress() {
        return false;
    }
}
