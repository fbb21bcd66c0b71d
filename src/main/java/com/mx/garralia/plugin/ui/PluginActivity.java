/*
 * Hosts the plugin manager screen by placing a PluginManagerFragment into the window's content
 * view.
 */
package com.mx.garralia.plugin.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.mx.garralia.core.MxActivity;

public class PluginActivity extends MxActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTabletMode(true);
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the fragment tagged "plugin" itself, so
        // adding it again would stack a second copy.
        if (savedInstanceState != null) {
            return;
        }
        Fragment manageFragment = new PluginManagerFragment();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(android.R.id.content, manageFragment, "plugin");
        ft.commit();
    }
}
