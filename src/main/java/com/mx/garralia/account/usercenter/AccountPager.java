/*
 * Builds the user-center page of the account tab: a header with avatar, nickname, points and a VIP
 * badge taken from AccountManager's online user, a set of fixed menu rows, and a container of rows
 * built from the active plugins that PluginDao returns. The fragment registers with the event bus
 * in onCreate and unregisters in onDetach, and account, avatar, skin and default-import events
 * refresh the header or rebuild the plugin rows. onStart refreshes the header, while onResume and
 * the import event clear the plugin container before refilling it, because loadPluginItems only
 * appends. Header taps go to onClick and menu-row taps go to onRippleComplete, which opens
 * activities, shows guest-limit alerts or may end the process.
 */
package com.mx.garralia.account.usercenter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mx.garralia.DownloadActivity;
import com.mx.garralia.R;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.account.AccountUtils;
import com.mx.garralia.config.AppEnvironment;
import com.mx.garralia.config.DialogFactory;
import com.mx.garralia.core.BaseFragment;
import com.mx.garralia.event.AccountChangeEvent;
import com.mx.garralia.event.AccountEvent;
import com.mx.garralia.event.PluginEvent;
import com.mx.garralia.event.SkinEvent;
import com.mx.garralia.fakemail.FakeMailActivity;
import com.mx.garralia.history.HistoryManager;
import com.mx.garralia.main.KeyEventHandler;
import com.mx.garralia.note.NoteLauncher;
import com.mx.garralia.plugin.PluginConstants;
import com.mx.garralia.plugin.PluginInfo;
import com.mx.garralia.plugin.db.PluginDao;
import com.mx.garralia.plugin.display.PluginDisplayHelper;
import com.mx.garralia.plugin.ui.PluginActivity;
import com.mx.garralia.pwdmaster.PwdMasterHelper;
import com.mx.garralia.settings.FeatureManager;
import com.mx.garralia.settings.SettingPage;
import com.mx.garralia.statistics2.FlurryAnalytics;
import com.mx.garralia.sync.ImportAlertController2;
import com.mx.garralia.utils.ActivityUtils;
import com.mx.garralia.widget.ListImageItemView;
import com.mx.garralia.widget.RippleView;
import com.mx.garralia.widget.SnackbarManager;
import com.mx.brisarex.bus.BusProvider;
import com.mx.brisarex.log.ApplicationHolder;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.log.SharedPrefUtils;
import com.squareup.otto.Subscribe;

import java.util.List;

import hugo.weaving.DebugLog;

public class AccountPager extends BaseFragment implements View.OnClickListener, KeyEventHandler,
        RippleView.OnRippleCompleteListener {

    private static final String TAG = "AccountPager";

    private ImageView avatarView;
    private TextView nicknameView;
    private TextView pointView;
    private ImageView vipView;

    ListImageItemView noteItem;
    ListImageItemView passwordItem;
    ListImageItemView fakeMailItem;
    View fakeMailDivider;
    ListImageItemView historyItem;
    ListImageItemView downloadItem;
    ListImageItemView settingItem;
    ListImageItemView pluginManagerItem;
    private LinearLayout pluginContainer;

    boolean userVisible = true;

    @Override
    @DebugLog
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registration lasts until onDetach, so the @Subscribe handlers below get events for the
        // whole time the fragment is attached, including while it is stopped.
        BusProvider.getInstance().register(this);
    }

    @Nullable
    @Override
    @DebugLog
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the fragment manager attaches the returned view itself and
        // the layout root's own layout params are not resolved against the container.
        View root_view = inflater.inflate(R.layout.account_pager, null);
        initViews(root_view);
        return root_view;
    }

    @DebugLog
    @Override
    public void onResume() {
        super.onResume();

        FeatureManager.getInstance(getContext()).addPreferencesToMarkup(AppEnvironment.getInstance().getPreferences());
        if (FeatureManager.getInstance(getContext()).hasPendingTips()) {
        }

        // initViews already appended one set of plugin rows, so without this clear the first
        // resume, and every later one, would stack a duplicate set of rows under the old ones.
        pluginContainer.removeAllViews();
        updateFakeMailItem();
        updatePluginManagerBadge();
        loadPluginItems();
    }

    /**
     * The header state is picked by account state. An anonymous user hides both points and badge,
     * level 0 shows points only, and levels 1 to 3 swap in the matching badge image and show both.
     * Any other level, for example 4, shows the badge with whatever image it already held. When
     * the user is not anonymous, getOnlineUser must return a user.
     */
    private void updateVipBadge(ImageView vipView){
        if (AccountManager.getInstance().isOnlineAnonymous()) {
            pointView.setVisibility(View.GONE);
            vipView.setVisibility(View.GONE);
        } else if(AccountManager.getInstance().getOnlineUser().vipLevel == 0){
            pointView.setVisibility(View.VISIBLE);
            vipView.setVisibility(View.GONE);
        }else {
            if (AccountManager.getInstance().getOnlineUser().vipLevel == 1) {
                vipView.setImageResource(R.drawable.max_home_account_vip1);
            } else if (AccountManager.getInstance().getOnlineUser().vipLevel == 2) {
                vipView.setImageResource(R.drawable.max_home_account_vip2);
            } else if (AccountManager.getInstance().getOnlineUser().vipLevel == 3) {
                vipView.setImageResource(R.drawable.max_home_account_vip3);
            }
            vipView.setVisibility(View.VISIBLE);
            pointView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up every view once and wires the tap listeners. onCreateView calls it, so all view
     * fields are set before onResume uses them.
     */
    private void initViews(View root_view) {
        avatarView = (ImageView) root_view.findViewById(R.id.account_userinfo_avatar_iv);
        nicknameView = (TextView) root_view.findViewById(R.id.account_userinfo_nickname_tv);
        pointView = (TextView) root_view.findViewById(R.id.account_userinfo_point_tv);
        vipView = (ImageView) root_view.findViewById(R.id.account_userinfo_vip);
        updateVipBadge(vipView);

        root_view.findViewById(R.id.account_userinfo_edit_btn).setOnClickListener(this);
        root_view.findViewById(R.id.account_userinfo_layout_id).setOnClickListener(this);

        noteItem = (ListImageItemView) root_view.findViewById(R.id.account_note_id);
        noteItem.setOnRippleCompleteListener(this);

        passwordItem = (ListImageItemView) root_view.findViewById(R.id.account_password_id);
        passwordItem.setOnRippleCompleteListener(this);

        // No listener is set on this row here. updateFakeMailItem attaches one only when it makes
        // the row visible.
        fakeMailItem = (ListImageItemView) root_view.findViewById(R.id.account_fakemail_id);
        fakeMailDivider = root_view.findViewById(R.id.fakemail_divider_id);

        historyItem = (ListImageItemView) root_view.findViewById(R.id.account_history_id);
        historyItem.setOnRippleCompleteListener(this);

        downloadItem = (ListImageItemView) root_view.findViewById(R.id.account_downlaod_id);
        downloadItem.setOnRippleCompleteListener(this);

        settingItem = (ListImageItemView) root_view.findViewById(R.id.account_setting_id);
        settingItem.setOnRippleCompleteListener(this);

        settingItem = (ListImageItemView) root_view.findViewById(R.id.account_close_id);
        settingItem.setOnRippleCompleteListener(this);

        pluginManagerItem = (ListImageItemView) root_view.findViewById(R.id.plugin_manager_id);
        pluginManagerItem.setOnRippleCompleteListener(this);
        // This icon serves as the "new" marker, and updatePluginManagerBadge shows or hides it
        // from a stored preference.
        pluginManagerItem.setIconDrawable(getResources().getDrawable(R.drawable.max_user_icon_new));


        pluginContainer = (LinearLayout) root_view.findViewById(R.id.plugin_container);

        // Fills the plugin rows for the first time. onResume then clears and rebuilds them.
        loadPluginItems();
    }

    /**
     * The fixed fake-mail row and the fake-mail plugin row share the flag
     * "plugin_key_fake_mail_changed_". When the flag is false (the default), the fixed row and its
     * divider show and loadPluginItems skips the plugin. When it is true, the fixed row is hidden
     * and the plugin row can take its place.
     */
    private void updateFakeMailItem() {
        boolean isShow = ActivityUtils.getBooleanPref("plugin_key_fake_mail_changed_", false);
        if (!isShow) {
            fakeMailItem.setOnRippleCompleteListener(this);
            fakeMailItem.setVisibility(View.VISIBLE);
            fakeMailDivider.setVisibility(View.VISIBLE);
        } else {
            fakeMailItem.setVisibility(View.GONE);
            fakeMailDivider.setVisibility(View.GONE);
        }
    }

    /**
     * The badge stays visible while the preference is true. Tapping the plugin-manager row writes
     * false, so the next resume hides it.
     */
    private void updatePluginManagerBadge() {
        if (ActivityUtils.getBooleanPref("plugin_Key_plugin_manager_new_", false)) {
            pluginManagerItem.getIconView().setVisibility(View.VISIBLE);
        } else {
            pluginManagerItem.getIconView().setVisibility(View.GONE);
        }
    }

    private void loadPluginItems() {
        // Each returned plugin becomes one row, appended in list order below any rows already in
        // the container.
        List<PluginInfo> list = PluginDao.listActiveByLocation(null, PluginConstants.ENABLE_OFF);

        for (PluginInfo pi : list) {
            // Uses the same flag that updateFakeMailItem checks, so the fake-mail entry never
            // appears twice.
            if (PluginConstants.FAKE_MAIL_URL.equals(pi.url)) {
                // fake mail
                boolean isShow = ActivityUtils.getBooleanPref("plugin_key_fake_mail_changed_", false);
                if (!isShow) {
                    continue;
                }
            }

            View view = View.inflate(getContext(), R.layout.plugin_menu_item, null);
            ListImageItemView item = (ListImageItemView) view.findViewById(R.id.plugin_menu_item);
            item.setTitle(PluginDisplayHelper.getTitle(pi, getContext()));
            item.setIconDrawable(PluginDisplayHelper.getIcon(pi));
            // A red point marks a new plugin. Tapping the row clears the new state and rebuilds
            // the rows, which removes the point.
            if (pi.isNew()) {
                item.setSecondIconDrawable(getResources().getDrawable(R.drawable.redpoint));
            }
            item.setupUI();
            // Every plugin row shares the id R.id.plugin_menu_item, so onRippleComplete tells
            // plugins apart by this PluginInfo tag and not by view id.
            item.setTag(pi);
            item.setOnRippleCompleteListener(this);
            pluginContainer.addView(view);
        }
    }

    @Subscribe
    public void onUpdateUserInfo(AccountChangeEvent event) {
        refreshUserInfo();
    }

    @Subscribe
    public void onAvatarDownload(AccountEvent.AccountAvatarDownloadEvent event) {
        // Reloads only the avatar after it finishes downloading. The rest of the header is left as
        // it is.
        AccountUtils.loadAvatar(avatarView);
    }

    @Subscribe
    public void onSkinEvent(SkinEvent event) {
        // night mode switched on or off while the page is up: its window takes or drops the shadow
        // layer at once, as it does at the next start
        applyShadowLayer();
    }

    @Subscribe
    public void onImportDefaultFinish(PluginEvent.ImportDefaultFinishEvent event) {
        LogUtils.info(TAG, "importDefaultFinish");
        // Runs the same clear, update and reload sequence as onResume, so rows from the imported
        // defaults replace the old ones.
        pluginContainer.removeAllViews();
        updateFakeMailItem();
        updatePluginManagerBadge();
        loadPluginItems();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        LogUtils.warn(TAG, "setUserVisibleHint");
    }

    @Override
    public void onStart() {
        super.onStart();
        LogUtils.warn(TAG, "onStart");
        // Refreshes on every start, so the header reflects account changes made in other screens,
        // such as UserInfoActivity, since the last time the page was shown.
        refreshUserInfo();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        BusProvider.getInstance().unregister(this);
    }

    /**
     * Rebuilds the header text from the current account. A guest gets the guest string. Otherwise
     * the nickname is appended to "", so a null nickname would show as "null".
     */
    private void refreshUserInfo() {
        AccountUtils.loadAvatar(avatarView);

        String nickname = "";
        if (AccountManager.getInstance().isOnlineAnonymous()) {
            nickname = getContext().getString(R.string.guest_nickname);
        } else {
            nickname += AccountManager.getInstance().getOnlineUser().nickname;
        }
        nicknameView.setText(nickname);

        // getOnlineUser is read here even for a guest, so it must return a user in that state too.
        String point = AccountManager.getInstance().getOnlineUser().pointText;
        if (!TextUtils.isEmpty(point)) {
            // Fills the literal "%n" token with String.replace rather than format. For example, a
            // formatter "Level %n" with point "5" gives "Level 5". When point is empty, the
            // previous text stays.
            pointView.setText(getString(R.string.account_level_formatter).replace("%n", point));
        }

        updateVipBadge(vipView);
    }

    @Override
    public void setKeyLocked(boolean locked) {
        userVisible = locked;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * Builds the intent from the application context, but starts it through the fragment, so the
     * new activity joins the host's task.
     */
    private void openUserInfo() {
        Intent intent = new Intent();
        intent.setClass(getActivity().getApplicationContext(),
                UserInfoActivity.class);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.account_userinfo_layout_id:
            case R.id.account_userinfo_edit_btn:
                // Opens the editor only when an online user exists, and records the analytics
                // event only in that case.
                if (AccountManager.getInstance().getOnlineUser() != null) {
                    openUserInfo();

                    FlurryAnalytics.logEvent("user_center_modify_info");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Fixed rows are matched by view id in the switch. Plugin rows match no case and are handled
     * afterwards by their PluginInfo tag, so one tap takes at most one path unless a fixed row
     * also carries a PluginInfo tag.
     */
    @Override
    public void onRippleComplete(RippleView id) {
        switch (id.getId()) {
            case R.id.account_note_id:
                // When an import alert is shown, the note home does not open on this tap.
                if (!ImportAlertController2.getInstance().showImportAlert(getActivity())) {
                    NoteLauncher.openNoteHome(getActivity(), true);
                    FlurryAnalytics.logEvent("user_center_molebox");
                }
                break;
            case R.id.account_password_id:
                // Guests get the limited-feature alert instead of the password master. The
                // fake-mail row follows the same rule.
                if (AccountManager.getInstance().isOnlineAnonymous()) {
                    DialogFactory.getInstance().showAlertById(getActivity(),
                            R.string.guest_feature_limited_desc);
                } else {
                    PwdMasterHelper.openPasswordMaster((Activity) getActivity());
                }
                break;
            case R.id.account_fakemail_id:
                if (AccountManager.getInstance().isOnlineAnonymous()) {
                    DialogFactory.getInstance().showAlertById(getActivity(),
                            R.string.guest_feature_limited_desc);
                } else {
                    getActivity().startActivity(new Intent(getActivity(), FakeMailActivity.class));
                    FlurryAnalytics.logEvent("user_center_mail");
                }
                break;
            case R.id.account_history_id:
                HistoryManager.getInstance().openHistory(getActivity());
                FlurryAnalytics.logEvent("user_center_history");
                break;
            case R.id.account_downlaod_id:
                getActivity().startActivity(new Intent(getActivity(), DownloadActivity.class));
                FlurryAnalytics.logEvent("user_center_download");
                break;
            case R.id.plugin_manager_id:
                getActivity().startActivity(new Intent(getActivity(), PluginActivity.class));
                FlurryAnalytics.logEvent("user_center_plugin_manager");
                // clear new tips
                SharedPrefUtils.putBoolean(ApplicationHolder.getApplicationContext(),
                        "plugin_Key_plugin_manager_new_", false);
                break;
            case R.id.account_setting_id:
                getActivity().startActivity(new Intent(getActivity(), SettingPage.class));
                FlurryAnalytics.logEvent("user_center_settings");
                break;
            case R.id.account_close_id:
                FlurryAnalytics.logEvent("user_center_close");
                // kill the process unless an exit confirmation is shown instead
                if (!DialogFactory.getInstance().showExitConfirm(getActivity())) {
                    Process.killProcess(Process.myPid());
                }
                break;
            default:
                break;
        }

        if (id.getTag() != null && id.getTag() instanceof PluginInfo) {
            PluginInfo pi = (PluginInfo) id.getTag();
            // Handles the fake-mail plugin row the same way as the fixed fake-mail row, with the
            // same guest check and analytics event.
            if (PluginConstants.FAKE_MAIL_URL.equals(pi.url)) {
                if (AccountManager.getInstance().isOnlineAnonymous()) {
                    DialogFactory.getInstance().showAlertById(getActivity(),
                            R.string.guest_feature_limited_desc);
                } else {
                    getActivity().startActivity(new Intent(getActivity(), FakeMailActivity.class));
                    FlurryAnalytics.logEvent("user_center_mail");
                }
            } else if (PluginConstants.WECHAT_URL.equals(pi.url)) {
                // For these two plugins, the tap only shows the plugin URL in a snackbar.
                SnackbarManager.getInstance().showText(pi.url);
            } else if (PluginConstants.AD_URL.equals(pi.url)) {
                SnackbarManager.getInstance().showText(pi.url);
            }

            if (pi.isNew()) {
                // Keeps its status and clears the new mark before the rebuild below.
                PluginDao.updateStatus(null, pi, pi.status);
            }
            // Rebuilds every plugin row after any plugin tap, so a cleared new mark no longer
            // shows its red point.
            pluginContainer.removeAllViews();
            loadPluginItems();
        }
    }
}
