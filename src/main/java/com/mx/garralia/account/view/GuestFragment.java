/*
 * Shows the guest entry page, whose only action is the next button. That button starts an
 * anonymous login on a background executor and immediately opens the main activity, then logs the
 * choice to both analytics services.
 */
package com.mx.garralia.account.view;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.mx.garralia.R;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.statistics2.FlurryAnalytics;
import com.mx.garralia.statistics.event.EventBuilder;
import com.mx.garralia.statistics.event.UeipAnalytics;
import com.mx.brisarex.async.AsyncExecutor;

public class GuestFragment extends AbstractAccountBaseFragment {

    @Override
    protected ViewGroup createContentView(LayoutInflater inflater) {
        ViewGroup contentView = (ViewGroup) inflater.inflate(R.layout.account_guest_layout, null);
        bindViews(contentView);
        return contentView;
    }

    private void bindViews(ViewGroup contentView) {

    }

    @Override
    protected void prepareStyle() {
        style.errorVisibility = 0;
        style.visibility = 0;
        style.errorText = getLocalizedString(R.string.account_guest_enter_msg);
    }

    @Override
    protected String getPageName() {
        return "tag_account_guest";
    }

    @Override
    void onClickNext() {
        // The login runs asynchronously, and enterMainActivity is called without waiting for it to
        // finish or checking its result.
        AsyncExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                AccountManager.getInstance().loginAnonymous();
            }
        });
        enterMainActivity();
        FlurryAnalytics.logEvent("login_login_guest_account");
        // This event is sent after navigation has already been started.
        UeipAnalytics.getInstance().sendEvent(EventBuilder.create().setDataType("ui")
                .setPageType("Registerlogin")
                .withModule("guestlogin")
                .setEnableFlag("guestPage"));
    }
}
