/*
 * Hosts the password manager pages in one container. When PwdMasterHelper reports that the active
 * delay has passed, the pages are gated behind a lock dialog; otherwise the main fragment is shown
 * at once. Navigation methods replace the container's fragment and push each change onto the back
 * stack, so Back walks through the pages in reverse. Fragments register themselves as
 * currentFragment when they start, so each Back press is offered to the visible page first. The
 * three data syncers start on every resume and pause, and the bus subscription, live from onCreate
 * to onDestroy, uploads device records when the network returns.
 */
package com.mx.garralia.pwdmaster;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.MotionEvent;

import com.mx.garralia.R;
import com.mx.garralia.config.AppEnvironment;
import com.mx.garralia.core.MxActivity;
import com.mx.garralia.event.NetworkEvent;
import com.mx.garralia.pwdmaster.accountinfo.PwdAccountInfoDetailPage;
import com.mx.garralia.pwdmaster.autofill.AutoFillItem;
import com.mx.garralia.pwdmaster.autofill.view.AutoFillFragment;
import com.mx.garralia.pwdmaster.autofill.view.PwdMasterWebsitesDetailsFragment;
import com.mx.garralia.pwdmaster.cardbase.CardInfo;
import com.mx.garralia.pwdmaster.cardbase.IconSelectorDialog;
import com.mx.garralia.pwdmaster.cardbase.PwdListInfoPage;
import com.mx.garralia.pwdmaster.privateinfo.PwdPrivateInfoDetailPage;
import com.mx.garralia.pwdmaster.pwdgenerator.PwdGeneratorFragment;
import com.mx.garralia.pwdmaster.securityinfo.DeviceRecordUploader;
import com.mx.garralia.pwdmaster.securityinfo.PwdDeviceRecordsFragment;
import com.mx.garralia.pwdmaster.securityinfo.PwdIsSafeFragment;
import com.mx.garralia.pwdmaster.securityinfo.PwdSecurityInfoFragment;
import com.mx.garralia.sync.SyncManager;
import com.mx.brisarex.bus.BusProvider;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.log.SharedPrefUtils;
import com.squareup.otto.Subscribe;

public class PasswordMasterActivity extends MxActivity implements PwdMasterPageListener {
    private static final String LOGTAG = "PasswordMasterActivity";
    /**
     * Mode values for detail pages; TYPE_ACCOUNT and TYPE_PRIVATE are the values showDetailPage
     * tests, and they match openPage ids 1 and 2.
     */
    public static final int TYPE_ADD = 0;
    public static final int TYPE_EDIT = 1;
    public static final int TYPE_DETAIL = 2;
    public static final int TYPE_ACCOUNT = 1;
    public static final int TYPE_PRIVATE = 2;
    /**
     * Set by PwdFragment.onStart, so it holds the fragment that started most recently; it is never
     * reset to null.
     */
    private PwdFragment currentFragment;
    private TouchListener touchListener;
    /**
     * Becomes true only once the pages are unlocked, either directly in onCreate or after a
     * successful lock-dialog login.
     */
    private boolean syncOnPause = false;

    public void setTouchListener(TouchListener touchListener) {
        this.touchListener = touchListener;
    }

    public interface TouchListener {
        public boolean handleTouch(MotionEvent ev);
    }

    /**
     * Otto delivers this only while the activity is registered on the bus, between onCreate and
     * onDestroy.
     */
    @Subscribe
    public void onNetworkEvent(NetworkEvent networkEvent) {
        if ("com.mx.action.network.enabled".equals(networkEvent.getAction())) {
            LogUtils.warn(LOGTAG, "network recover, begin to sync all modules");
            if (DeviceRecordUploader.isDeviceRecordEnabled()) {
                DeviceRecordUploader.syncDeviceRecords();
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The listener sees every touch before normal dispatch; its return value is ignored, so it
        // cannot consume the event.
        if (touchListener != null) {
            touchListener.handleTouch(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    public void showWebsiteDetail(AutoFillItem item) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.pwdmaster_activity_container, PwdMasterWebsitesDetailsFragment.newInstance(item)).addToBackStack(null);
        ft.commit();
    }

    public void setCurrentFragment(PwdFragment fragment) {
        currentFragment = fragment;
    }

    @Override
    public void onBackPressed() {
        // The current page gets the first chance; only if there is none, or it returns false, does
        // Back pop the stack or, on an empty stack, fall through to the default finish.
        if (currentFragment == null || !currentFragment.handleBackPress()) {
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                super.onBackPressed();
            } else {
                getSupportFragmentManager().popBackStack();
            }
        }
    }

    public void showAccountDetail(CharSequence websiteUrl) {
        FragmentTransaction ft = getSupportFragmentManager()
                .beginTransaction();
        ft.replace(
                R.id.pwdmaster_activity_container,
                PwdAccountInfoDetailPage.newInstance(null, 0,
                        websiteUrl.toString()), "PwdAccountInfoDetailPage")
                .addToBackStack(null);
        ft.commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTabletMode(true);
        super.onCreate(savedInstanceState);
        // Registered before any page is shown, so network events reach onNetworkEvent for the
        // whole activity lifetime.
        BusProvider.getInstance().register(this);
        setContentView(R.layout.pwdmaster_activity_layout);
        if (PwdMasterHelper.isActiveDelayPassed(this)) {
            showLockDialog(this);
        } else {
            // Unlocked without a dialog, so syncOnPause is set right away.
            PwdMasterHelper.showMainFragment(this);
            syncOnPause = true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (syncOnPause) {
            // Records the last active time only for sessions that got past the lock, so a session
            // left on the lock dialog does not refresh the timestamp.
            SharedPrefUtils.putLongAsync(getApplicationContext(), PwdMasterHelper.buildActiveTimeKey(), System.currentTimeMillis());
        }
        SyncManager.getInstance().startSync("auto_fill_syncer");
        SyncManager.getInstance().startSync("account_info_syncer");
        SyncManager.getInstance().startSync("private_info_syncer");
    }

    @Override
    protected void onResume() {
        super.onResume();
        SyncManager.getInstance().startSync("auto_fill_syncer");
        SyncManager.getInstance().startSync("account_info_syncer");
        SyncManager.getInstance().startSync("private_info_syncer");
    }

    @Override
    public void openPage(int id) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Ids 1 and 2 open the same list page with different list types; any other id leaves the
        // transaction uncommitted, so nothing changes.
        switch (id) {
            case 1:
                ft.replace(R.id.pwdmaster_activity_container, PwdListInfoPage.newInstance(1),
                        "PwdAccountListInfoPage").addToBackStack(null);
                ft.commit();
                break;
            case 2:
                ft.replace(R.id.pwdmaster_activity_container, PwdListInfoPage.newInstance(2),
                        "PwdPrivateListInfoPage").addToBackStack(null);
                ft.commit();
                break;
            case 3:
                ft.replace(R.id.pwdmaster_activity_container, new AutoFillFragment(), "AutoFillFragment").addToBackStack(null);
                ft.commit();
                break;
            case 4:
                ft.replace(R.id.pwdmaster_activity_container, new PwdSecurityInfoFragment(), "PwdSecurityInfoFragment").addToBackStack(null);
                ft.commit();
                break;
            case 5:
                ft.replace(R.id.pwdmaster_activity_container, new PwdGeneratorFragment(), "PwdGeneratorFragment").addToBackStack(null);
                ft.commit();
                break;
            default:
                break;
        }
    }

    @Override
    public void onPageRefresh(int id) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Animations must be set before replace to apply to it; the slide-in and slide-out pair
        // also runs in reverse when this entry is popped.
        ft.setCustomAnimations(R.anim.account_slide_in_right, R.anim.account_slide_out_left, android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        switch (id) {
            case 20:
                ft.replace(R.id.pwdmaster_activity_container, new PwdDeviceRecordsFragment(), "PwdDeviceRecordsFragment").addToBackStack(null);
                ft.commit();
                break;
            case 52:
                ft.replace(R.id.pwdmaster_activity_container, new PwdIsSafeFragment(), "PwdIsSafeFragment").addToBackStack(null);
                ft.commit();
                break;
            default:
                break;
        }
    }

    /**
     * Pops without asking the current page; on an empty back stack this does nothing and the
     * activity stays open.
     */
    public void popFragment() {
        getSupportFragmentManager().popBackStack();
    }

    /**
     * Back without asking the current page: closes the top page, or the activity on the last one.
     */
    public void handleBackPress() {
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            finish();
        } else {
            getSupportFragmentManager().popBackStack();
        }
    }

    public void goBack() {
        getSupportFragmentManager().popBackStack();
    }

    @Override
    protected void onDestroy() {
        BusProvider.getInstance().unregister(this);
        super.onDestroy();
    }

    public void showDetailPage(int type, CardInfo cardInfo, int pos) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // For a type other than TYPE_ACCOUNT or TYPE_PRIVATE, nothing is replaced and an empty
        // transaction is committed.
        if (type == TYPE_ACCOUNT) {
            ft.replace(R.id.pwdmaster_activity_container, PwdAccountInfoDetailPage.newInstance(cardInfo, pos), "PwdAccountInfoDetailPage").addToBackStack(null);
        } else if (type == TYPE_PRIVATE) {
            ft.replace(R.id.pwdmaster_activity_container, PwdPrivateInfoDetailPage.newInstance(cardInfo, pos), "PwdPrivateInfoDetailPage").addToBackStack(null);
        }
        ft.commit();
    }

    public void applyWindowFlags() {
        // Shows IconSelectorDialog over this activity; no window flags are changed here.
        IconSelectorDialog selector = new IconSelectorDialog(this);
        selector.show();
    }

    public void showLockDialog(final FragmentActivity act) {
        PwdLockDialog dialog;
        // On tablets the dialog keeps its default theme; on phones it uses MxAppTheme.
        if (AppEnvironment.getInstance().isTablet()) {
            dialog = new PwdLockDialog(act);
        } else {
            dialog = new PwdLockDialog(act, R.style.MxAppTheme);
        }
        // A final copy so the anonymous listener can dismiss the same dialog.
        final PwdLockDialog lockDialog = dialog;
        dialog.setListener(new PwdLockDialog.OnDialogListener() {

            @Override
            public void onLoginSuccess() {
                lockDialog.dismiss();
                PwdMasterHelper.showMainFragment(act);
                // Marks the session unlocked, so later pauses store the active time.
                syncOnPause = true;
            }

            @Override
            public void onCancel() {
                lockDialog.dismiss();
                // Cancelling the lock closes the whole activity passed in, not just the dialog.
                act.finish();
            }
        });
        dialog.show();
    }
}
