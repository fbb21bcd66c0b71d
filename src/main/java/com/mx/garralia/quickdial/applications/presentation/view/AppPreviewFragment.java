/*
 * Shows apps grouped by category as cards, one grid per category, and reacts to taps on icons,
 * category headers and the search button. A CategoryMapPresenter, kept across configuration
 * changes because the fragment is retained, loads the data and calls showCategorizedApps, which
 * rebuilds every card and the adapter map keyed by category. Before leaving for search or a
 * category, the presenter's cache is refreshed. When the fragment comes back, because search was
 * dismissed or the fragment is unhidden, it reloads from that cache. onMapLoaded then clears
 * highlights on the adapters whose categories appear in the new map.
 */
package com.mx.garralia.quickdial.applications.presentation.view;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.config.AppEnvironment;
import com.mx.garralia.address.AddressRouter;
import com.mx.garralia.address.contoller.MxSearchPageDialog;
import com.mx.garralia.core.BaseFragment;
import com.mx.garralia.event.OpenUrlEvent;
import com.mx.garralia.quickdial.applications.AppEntry;
import com.mx.garralia.quickdial.applications.presentation.presenter.CategoryMapPresenter;
import com.mx.garralia.quickdial.applications.presentation.view.adapter.AppListAdapter;
import com.mx.garralia.quickdial.applications.presentation.view.adapter.SpacingItemDecoration;
import com.mx.garralia.shortcut.ShortcutManager;
import com.mx.garralia.skinlib.loader.SkinLoader;
import com.mx.garralia.statistics2.FlurryAnalytics;
import com.mx.garralia.widget.SnackbarManager;
import com.mx.brisarex.bus.BusProvider;
import com.mx.brisarex.log.ApplicationHolder;
import com.mx.brisarex.log.LogUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AppPreviewFragment extends BaseFragment implements MxSearchPageDialog.SearchDismissListener, CategoryMapPresenter.CategoryMapListener, CategorizedAppsView {
    public interface CategoryClickListener {
        void onCategoryClicked(String category);
    }

    private LinearLayout contentView;
    private Context context;
    private CategoryClickListener categoryListener;
    private View loadingView;
    private TextView loadingText;
    /**
     * Rebuilt on each showCategorizedApps call; onMapLoaded looks adapters up here by category
     * name.
     */
    private Map<String, AppListAdapter> categoryAdapters = new HashMap<>();
    CategoryMapPresenter presenter;

    public AppPreviewFragment() {
        // The retained instance keeps the presenter field across recreation, which lets
        // onViewCreated skip building a new one.
        setRetainInstance(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.app_preview_layout, container, false);
        bindViews(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // When the view is recreated, the presenter kept by the retained instance is reused and
        // data is loaded again to fill the new views.
        if(presenter == null) {
            presenter = new CategoryMapPresenter(this);
        }
        presenter.load();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Becoming visible again, as when the activity hides the category detail, reloads from
        // cache; the isResumed check skips changes while the fragment is not resumed.
        if (!hidden && isResumed()) {
            presenter.loadFromCache();
        }
    }

    private void bindViews(View rootView) {
        ImageView back = (ImageView) rootView.findViewById(R.id.app_preview_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        ImageView search = (ImageView) rootView.findViewById(R.id.app_preview_search);
        // On non-phone devices the search button is hidden, though its listener is still attached.
        if (!AppEnvironment.getInstance().isPhone()) {
            search.setVisibility(View.GONE);
        }
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlurryAnalytics.logEvent("app_click_search");
                // The cache is refreshed before search opens, so onDialogDismiss can reload from
                // it afterwards.
                if (presenter != null) {
                    presenter.refreshCache();
                }
                AddressRouter router =  AddressRouter.getInstance();
                router.show(getActivity(), AppPreviewFragment.this);
            }
        });

        loadingView = rootView.findViewById(R.id.app_preview_load_or_error);
        // Tapping the load/error area starts a full load again.
        loadingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (presenter != null) {
                    presenter.load();
                }
            }
        });
        loadingText = (TextView) rootView.findViewById(R.id.app_preview_load_or_error_text);

        contentView = (LinearLayout) rootView.findViewById(R.id.app_content);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // The host receives category clicks only if it implements the interface; otherwise header
        // taps do nothing.
        if (context instanceof CategoryClickListener) {
            categoryListener = (CategoryClickListener) context;
        }
    }

    @Override
    public void showCategorizedApps(Map<String, List<AppEntry>> data) {
        // Clearing first means repeated loads replace the cards and adapter map instead of
        // appending to them.
        contentView.removeAllViews();
        categoryAdapters.clear();

        int index = 0;
        int itemMargin = (int) ApplicationHolder.getApplicationContext().getResources().getDimension(R.dimen.common_s_plus);
        // Example: three lists of sizes 4, 0 and 2 give cardCount 2; the empty list yields no
        // view, so the third list's card gets index 1 and the bottom margin.
        int cardCount = 0;
        for (List<AppEntry> list : data.values()) {
            if (list != null && list.size() > 0) {
                cardCount++;
            }
        }
        for (Iterator<List<AppEntry>> iterator = data.values().iterator(); iterator.hasNext(); ) {
            List<AppEntry> previewList = iterator.next();
            ViewGroup categoryView = createCategoryView(previewList);
            if (categoryView != null) {
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.topMargin = itemMargin;
                layoutParams.gravity = Gravity.CENTER_HORIZONTAL;

                // index and cardCount both count only non-empty categories, so the last card added
                // gets the bottom margin.
                if (index == cardCount - 1) {
                    layoutParams.bottomMargin = (int) ApplicationHolder.getApplicationContext().getResources().getDimension(R.dimen.common_s_plus);
                }
                contentView.addView(categoryView, layoutParams);
                index++;
            }
        }

        // Phones get a button below the cards that adds a launcher shortcut; other devices get
        // bottom padding instead.
        if (AppEnvironment.getInstance().isPhone()) {

            View pushView = View.inflate(getActivity(), R.layout.search_push_desktop_layout, null);
            TextView pushToDesktop = TextView.class.cast(pushView.findViewById(R.id.push_btn_text_tv));
            pushToDesktop.setText(R.string.shortcut_push_application_launcher_message);

            LinearLayout.LayoutParams btnParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            btnParam.gravity = Gravity.CENTER_HORIZONTAL;

            pushView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ShortcutManager.getInstance().addAppsShortcut(getActivity());
                }
            });

            contentView.addView(pushView, btnParam);
        } else {
            contentView.setPadding(0, 0, 0, ApplicationHolder.getDimensionPixel(R.dimen.common_s_plus));
        }
    }

    private ViewGroup createCategoryView(List<AppEntry> previewList) {
        ViewGroup categoryView = null;
        // Null or empty lists produce no card, and the caller skips the null result.
        if (previewList != null && previewList.size() > 0) {
            categoryView = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.app_item_layout, null);
            TextView tvCategory = (TextView) categoryView.findViewById(R.id.app_category);
            // The card title and the map key come from the first entry only.
            final String category = previewList.get(0).category;
            tvCategory.setText(category);
            categoryView.findViewById(R.id.item_layout_header).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (categoryListener != null) {
                        FlurryAnalytics.logEvent("app_click_all_category");

                        if (presenter != null) {
                            presenter.refreshCache();
                        }
                        categoryListener.onCategoryClicked(category);
                    }
                }
            });

            RecyclerView rvAppList = (RecyclerView) categoryView.findViewById(R.id.app_list);
            // Four columns per grid; the adapter's second argument comes from getPreviewColumns.
            rvAppList.setLayoutManager(new GridLayoutManager(rvAppList.getContext(), 4));
            int space = ApplicationHolder.getDimensionPixel(R.dimen.common_s2);
            rvAppList.addItemDecoration(new SpacingItemDecoration(space));
            tvCategory.setVerticalScrollBarEnabled(false);
            AppListAdapter appListAdapter = new AppListAdapter(previewList, getPreviewColumns());
            appListAdapter.setListener(this);
            // A later list with the same category name replaces the earlier adapter in this map.
            categoryAdapters.put(category, appListAdapter);  // 通过Category为Key
            rvAppList.setAdapter(appListAdapter);
            rvAppList.setNestedScrollingEnabled(false);
        }
        return categoryView;
    }

    @Override
    public void onDialogDismiss() {
        if (isResumed()) {
            // Runs when the search dialog closes; it reloads from the cache refreshed before
            // search opened, but only while resumed.
            presenter.loadFromCache();
        }
    }

    @Override
    public void onMapLoaded(Map<String, List<AppEntry>> categoryMap) {
        // Only categories that already have a card get their highlights cleared; the rest of the
        // loop just logs names.
        if (categoryMap != null && categoryAdapters != null) {
            for (String category: categoryMap.keySet()) {
                AppListAdapter adapter = categoryAdapters.get(category);
                LogUtils.info("nice watcher", "---> " + category);
                if (adapter != null) {
                    adapter.clearHighlights();
                }

                List<AppEntry> apps = categoryMap.get(category);
                for (AppEntry entryTmp: apps) {
                    LogUtils.info("nice watcher", "---------> " + entryTmp.appName);
                }
            }
        }
    }

    @Override
    public void onRetry() {
        loadingView.setVisibility(View.VISIBLE);
        loadingText.setText(R.string.common_loading);
    }

    @Override
    public void showLoading() {
        loadingView.setVisibility(View.GONE);
    }

    @Override
    public void hideLoading() {
        loadingView.setVisibility(View.VISIBLE);
        loadingText.setText(R.string.quick_dial_app_error_and_reload);
    }

    @Override
    public void showEmpty() {
        loadingView.setVisibility(View.GONE);
        loadingText.setText(R.string.common_loading);
    }

    @Override
    public void showError(String message) {

    }

    @Override
    public void onItemClick(ImageView ivAction, AppEntry app, int position, LoadDataView.ClickType clickType) {
        if (clickType == LoadDataView.ClickType.CLICK_APP_ICON) {
            FlurryAnalytics.logEvent("app_click_icon");

            // The activity finishes before the event is posted; opening the url is left to
            // whatever handles OpenUrlEvent on the bus.
            getActivity().finish();

            // 打开网页的操作
            OpenUrlEvent event = new OpenUrlEvent(app.appUrl, OpenUrlEvent.isTabletPhoneNew());
            BusProvider.getInstance().post(event);
        } else {
            // The drawable is chosen from the state before toggling and the message from the state
            // after. Example: subscribed false picks the added drawable, flips to true and shows
            // the already-added message.
            int imgId = app.subscribed ? R.drawable.quick_dial_app_status_to_add : R.drawable.quick_dial_app_status_added;
            app.subscribed = !app.subscribed;
            app.visible = !app.visible;
            ivAction.setImageDrawable(SkinLoader.getInstance().getDrawable(imgId));

            int addOrDeleteRes = app.subscribed ? R.string.quick_dial_app_already_added : R.string.quick_dial_app_already_deleted;
            SnackbarManager.getInstance().showTextResource(addOrDeleteRes);

            FlurryAnalytics.logEvent("app_click_plus_or_selected");
        }
    }

    private int getPreviewColumns() {
        // Returns 2 when the host was started with the launcher action, else 1; the cast expects
        // the host to be AppPlusActivity.
        if (getActivity() != null && "action_open_applications_page".equals(AppPlusActivity.class.cast(getActivity()).getAction())) {
            return 2;
        }
        return 1;
    }
}
