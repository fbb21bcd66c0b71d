/*
 * Checks that AddressRouter.openAddress shows MxSearchPageDialog in a plain FragmentActivity,
 * tagged TAG_SEARCH_PAGE, with the given URL and the EDIT state in its arguments.
 */
package com.mx.garralia.address;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.mx.garralia.address.contoller.MxSearchPageDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AddressRouterTest {

    @Test
    public void tappingAPageTitleOpensTheSearchPageOnThatUrlReadyToEdit() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AddressRouter.getInstance().openAddress(activity, "http://a.example/page");
        // The fragment transaction is queued, so pending transactions are executed and the looper
        // idled before the fragment is looked up by its tag.
        activity.getSupportFragmentManager().executePendingTransactions();
        ShadowLooper.idleMainLooper();

        Fragment shown = activity.getSupportFragmentManager().findFragmentByTag(AddressRouter.TAG_SEARCH_PAGE);
        assertTrue(shown instanceof MxSearchPageDialog);
        assertEquals("http://a.example/page", shown.getArguments().getString("address_url"));
        assertEquals(MxSearchPageDialog.SearchState.EDIT, shown.getArguments().getSerializable("state"));
    }
}
