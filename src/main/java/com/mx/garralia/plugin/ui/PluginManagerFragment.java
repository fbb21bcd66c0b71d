/*
 * Shows the plugin manager screen: a RecyclerView backed by PluginManagerAdapter, filled from
 * PluginDao and refreshed after each install or uninstall. Loading and toggling both run their
 * database work inside a TaskManager subscription, hand the fresh active and inactive lists to the
 * adapter there, and call notifyDataSetChanged from onNext. Tapping a row's button flips that
 * plugin's status. For the ad block plugin, the result is also pushed into the ad block
 * preference, the ad block manager, the feature flags and analytics.
 */
package com.mx.garralia.plugin.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mx.garralia.R;
import com.mx.garralia.adblock.AdBlockManager;
import com.mx.garralia.statistics2.FlurryAnalytics;
import com.mx.garralia.core.ToolbarBaseFragment;
import com.mx.garralia.plugin.PluginConstants;
import com.mx.garralia.plugin.PluginInfo;
import com.mx.garralia.plugin.db.PluginDao;
import com.mx.garralia.settings.FeatureManager;
import com.mx.garralia.utils.ActivityUtils;
import com.mx.garralia.widget.SnackbarManager;
import com.mx.brisarex.async.TaskManager;
import com.mx.brisarex.log.ApplicationHolder;
import com.mx.brisarex.log.SharedPrefUtils;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;

public class PluginManagerFragment extends ToolbarBaseFragment {
    RecyclerView recyclerView = null;
    PluginManagerAdapter adapter = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View createContentView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The list is wired and the first load is started as soon as the content view is built.
        View view = inflater.inflate(R.layout.plugin_main, null, false);
        initRecyclerView(view);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Runs on every pause, including when the back arrow finishes the activity.
        PluginDao.migrateNewFlags(null);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setToolbarTitle(R.string.plugin_manager);
        setNavigationIcon(R.drawable.max_icon_back);
        setNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow closes the whole hosting activity, not just this fragment.
                getActivity().finish();
            }
        });
    }

    private void initRecyclerView(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.list_id);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(linearLayoutManager);
        // The adapter is created before loadPlugins so the subscription has a target, and loading
        // starts only after the click listener is set.
        adapter = new PluginManagerAdapter(getContext());
        recyclerView.setAdapter(adapter);
        adapter.setOnPluginClickListener(new PluginManagerAdapter.OnPluginClickListener() {
            @Override
            public void onPluginClick(PluginInfo info) {
                togglePlugin(info);
            }
        });
        loadPlugins();
    }

    private void loadPlugins() {
        TaskManager.getInstance().subscribe(new Observable.OnSubscribe<Object>() {
            @Override
            public void call(Subscriber<? super Object> subscriber) {
                // Active plugins fill the installed section and inactive ones fill the uninstalled
                // section; onNext carries no value and only signals that both lists are set.
                adapter.setInstalledPlugins(PluginDao.listActive(null));
                adapter.setUninstalledPlugins(PluginDao.listInactive(null));
                subscriber.onNext(null);
            }
        }, new Observer() {
            @Override
            public void onCompleted() {

            }

            // Errors and completion are not handled, so a failed load refreshes nothing and shows
            // no message.
            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(Object o) {
                adapter.notifyDataSetChanged();
            }
        });
    }

    private void togglePlugin(final PluginInfo plugin) {
        TaskManager.getInstance().subscribe(new Observable.OnSubscribe<Object>() {
            @Override
            public void call(Subscriber<? super Object> subscriber) {
                int updateStatus;
                // Any status other than STATUS_ACTIVE, not only STATUS_INACTIVE, is switched to
                // STATUS_ACTIVE.
                if (plugin.status == PluginConstants.STATUS_ACTIVE) {
                    updateStatus = PluginConstants.STATUS_INACTIVE;
                } else {
                    updateStatus = PluginConstants.STATUS_ACTIVE;
                }
                PluginDao.updateStatus(null, plugin, updateStatus);
                // Both lists are reread after the update, so the plugin moves between sections on
                // the next refresh.
                adapter.setInstalledPlugins(PluginDao.listActive(null));
                adapter.setUninstalledPlugins(PluginDao.listInactive(null));

                // Records, on the first toggle of the fake mail plugin in either direction, that
                // its state has been changed; later toggles find the flag already true and skip
                // the write.
                if (PluginConstants.FAKE_MAIL_URL.equals(plugin.url)
                    && ActivityUtils.getBooleanPref("plugin_key_fake_mail_changed_", false) == false) {
                    SharedPrefUtils.putBoolean(ApplicationHolder.getApplicationContext(), "plugin_key_fake_mail_changed_", true);
                }
                subscriber.onNext(null);
            }
        }, new Observer() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(Object o) {
                adapter.notifyDataSetChanged();
                // The snackbar hint is chosen by where the plugin shows and is shown only when
                // plugin.status reads STATUS_INACTIVE here.
                if (plugin.status == PluginConstants.STATUS_INACTIVE) {
                    if (plugin.showLocation == PluginConstants.ENABLE_OFF) {
                        SnackbarManager.getInstance().showTextResource(R.string.plugin_install_account_center);
                    } else if(plugin.showLocation == PluginConstants.ENABLE_ON) {
                        SnackbarManager.getInstance().showTextResource(R.string.plugin_install_setting);
                    }
                }
                if (PluginConstants.AD_URL.equals(plugin.url)) {
                    // enable is derived from the same plugin.status field the snackbar check
                    // reads: it is true whenever that field is not STATUS_ACTIVE.
                    boolean enable = plugin.status != PluginConstants.STATUS_ACTIVE;
                    String key = ApplicationHolder.getApplicationContext().getString(R.string.pref_key_ad_block_switch);
                    // The switch preference is written first, and then the manager, the feature
                    // flag and the engine follow the same value.
                    SharedPrefUtils.putBoolean(ApplicationHolder.getApplicationContext(), key, enable);
                    AdBlockManager.log("setting page set adBlockEnable = " + enable);

                    AdBlockManager.getInstance().setEnabled(enable);

                    // Enabling registers the ad block header feature, and disabling clears its
                    // flags.
                    if (enable) {
                        FeatureManager.getInstance(ApplicationHolder.getApplicationContext()).registerFeature(null,
                                ApplicationHolder.getApplicationContext().getResources().getString(R.string.pref_key_header_adblock));
                    } else {
                        FeatureManager.getInstance(ApplicationHolder.getApplicationContext()).clearFeatureFlags(null,
                                ApplicationHolder.getApplicationContext().getResources().getString(R.string.pref_key_header_adblock));
                    }

                    String event = enable ? "enable" : "disable";
                    if (enable) {
                        // The engine is started only when enabling, and only if it is not already
                        // ready; disabling does not stop it here.
                        if (!AdBlockManager.getInstance().isEngineReady()) {
                            AdBlockManager.getInstance().start(ApplicationHolder.getApplicationContext());
                        }

                    }
                    // Logged as adblock_enable or adblock_disable on every ad block toggle.
                    FlurryAnalytics.logEvent("adblock_" + event);
                }
            }
        });
    }
}
