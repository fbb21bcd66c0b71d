/*
 * Hosts one FakeMailFragment over the content area, reusing the instance the fragment manager
 * already holds under the FakeMail tag after recreation instead of adding a second one.
 */
package com.mx.garralia.fakemail;

import android.os.Bundle;

import com.mx.garralia.core.MxActivity;

public class FakeMailActivity extends MxActivity {
    FakeMailFragment fragment = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the base class already sees the mode.
        setTabletMode(true);
        super.onCreate(savedInstanceState);
        fragment = (FakeMailFragment) getSupportFragmentManager().findFragmentByTag("FakeMail");
        if (fragment == null) {
            fragment = new FakeMailFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, fragment, "FakeMail")
                    .commit();
        }
    }
}
