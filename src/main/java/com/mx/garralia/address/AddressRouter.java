package com.mx.garralia.address;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.mx.garralia.R;
import com.mx.garralia.address.contoller.MxSearchPageDialog;
import com.mx.garralia.config.AppEnvironment;
import com.mx.garralia.tablet.TabletSearchPageDialog;

/**
 * Opens the search / address page: {@link MxSearchPageDialog} on phones,
 * {@link TabletSearchPageDialog} on tablets, with the arguments they read ("address_url",
 * "searchicon_start_x", "state").
 */
public class AddressRouter {
    public static final String TAG_SEARCH_PAGE = "search_page";

    private static AddressRouter instance;

    private AddressRouter() {
    }

    public static AddressRouter getInstance() {
        if (instance == null) {
            instance = new AddressRouter();
        }
        return instance;
    }

    /** From the home search bar; the address panel slides in from the search icon's x. */
    public void openAddressBar(FragmentActivity activity, int searchIconX) {
        showDialog(activity, null, searchIconX, MxSearchPageDialog.SearchState.RECOMMEND, null);
    }

    /** From a web page's title: the page's URL, ready to edit or copy. */
    public void openAddress(FragmentActivity activity, String url) {
        showDialog(activity, url, 0, MxSearchPageDialog.SearchState.EDIT, null);
    }

    public void showSearchPage(FragmentActivity activity) {
        showDialog(activity, null, 0, MxSearchPageDialog.SearchState.RECOMMEND, null);
    }

    /** From the tablet title panel; the panel slides in from the anchor's left edge. */
    public void showSearchPageWithUrl(FragmentActivity activity, String url, View anchor) {
        int x = 0;
        if (anchor != null) {
            int[] location = new int[2];
            anchor.getLocationOnScreen(location);
            x = location[0];
        }
        showDialog(activity, url, x, MxSearchPageDialog.SearchState.EDIT, null);
    }

    /** The listener hears when the page closes. */
    public void show(Activity activity, MxSearchPageDialog.SearchDismissListener listener) {
        showDialog((FragmentActivity) activity, null, 0, MxSearchPageDialog.SearchState.RECOMMEND, listener);
    }

    static Bundle buildArguments(String url, int searchIconX, MxSearchPageDialog.SearchState state) {
        Bundle args = new Bundle();
        if (url != null) {
            args.putString("address_url", url);
        }
        args.putInt("searchicon_start_x", searchIconX);
        args.putSerializable("state", state);
        return args;
    }

    private void showDialog(FragmentActivity activity, String url, int searchIconX,
                            MxSearchPageDialog.SearchState state,
                            MxSearchPageDialog.SearchDismissListener listener) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        Bundle args = buildArguments(url, searchIconX, state);
        if (AppEnvironment.getInstance().isPhone()) {
            MxSearchPageDialog dialog = new MxSearchPageDialog();
            // the phone's search page covers the whole screen
            dialog.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.MxSearchDialogFullScreenStyle);
            dialog.setArguments(args);
            dialog.setDismissListener(listener);
            dialog.show(activity.getSupportFragmentManager(), TAG_SEARCH_PAGE);
        } else {
            TabletSearchPageDialog dialog = new TabletSearchPageDialog();
            dialog.setArguments(args);
            dialog.setDismissListener(listener);
            dialog.show(activity.getSupportFragmentManager(), TAG_SEARCH_PAGE);
        }
    }
}
