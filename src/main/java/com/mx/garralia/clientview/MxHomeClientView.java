/*
 * Shows the browser's home screen as a client view. It inflates a layout that carries its own
 * toolbar, then swaps one of three pagers (quick dial, notes, account) into the activity's main
 * container through the support fragment manager. The toolbar's two buttons switch to the note and
 * account pagers, and the quick-dial pager is shown first. While this view is active the host
 * fragment's toolbar is hidden, and on each activation the last chosen pager is shown again.
 */
package com.mx.garralia.clientview;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import com.mx.garralia.R;
import com.mx.garralia.account.usercenter.AccountPager;
import com.mx.garralia.core.MxFragment;
import com.mx.garralia.main.MainToolbar;
import com.mx.garralia.main.QuickDialPager;
import com.mx.garralia.multiwindow.MultiWindowPage;
import com.mx.garralia.note.note.NotePager;
import com.mx.garralia.web.core.ClientViewListener;
import com.mx.garralia.web.core.MxBrowserClientView;

public class MxHomeClientView extends MxBrowserClientView {
    protected ViewGroup container;
    protected MainToolbar toolbar;
    private Fragment quickDialPager;
    private Fragment notePager;
    private Fragment accountPager;
    /**
     * Holds the pager most recently passed to showFragment, and onActive shows it again. initViews
     * must therefore set it before the first activation.
     */
    private Fragment currentFragment;

    public MxHomeClientView(MxFragment fragment, ClientViewListener listener) {
        super(fragment, listener, 30);
        initViews();
    }

    private void initViews() {
        // The local root view shadows the container field. The field gets the inner container,
        // while the root itself is what addView attaches at the end.
        View container = View.inflate(getContext(), R.layout.fragment_main2, null);
        this.container = (ViewGroup) container.findViewById(R.id.container);
        this.toolbar = (MainToolbar) container.findViewById(R.id.main_toolbar);
        quickDialPager = new QuickDialPager();
        notePager = new NotePager();
        accountPager = new AccountPager();
        toolbar.setToolbarListener(new MainToolbar.MainToolbarListener() {
            @Override
            public void onMoerkuClick(View v) {
                showFragment(notePager);
            }

            @Override
            public void onUserCenterClick(View v) {
                showFragment(accountPager);
            }
        });
        showFragment(quickDialPager);
        addView(container);
    }

    public void showFragment(Fragment fragment) {
        currentFragment = fragment;
        // The replace targets main_container in the host activity, not this view's container.
        // commit only schedules the transaction, so the swap runs later on the main thread.
        mFragment.getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.main_container, fragment).commit();
    }

    public void showMultiWindow() {
        MultiWindowPage.getInstance().show(MultiWindowPage.SOURCE_FROM_WEB);
    }

    @Override
    protected void doLoadUrl(String loadUrl) {

    }

    @Override
    public void onActive() {
        super.onActive();
        showFragment(currentFragment);
        mFragment.getToolbar().setVisibility(View.GONE);
    }

    @Override
    public void onDeActive() {
        super.onDeActive();
        mFragment.getToolbar().setVisibility(View.VISIBLE);
    }

    @Override
    public void onClientViewResult(Intent data, int requestCode, int resultCode) {

    }
}
