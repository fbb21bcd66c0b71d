/*
 * Screen that lists the apps of one category in a four-column grid, with hot and latest tabs, a
 * category header that opens AppCatSelectDialog, and a back button that is forwarded to the host
 * activity. It serves as the AppsView of an AppListPresenter. Tab clicks restyle the tabs and ask
 * the presenter to load that mode, and the presenter's callbacks switch between the recycler and a
 * load/error panel that retries when tapped. Choosing a different category updates the header and
 * the presenter, then forces a hot reload. Icon clicks open the app's URL; other clicks toggle the
 * entry's subscription flags and show a snackbar.
 */
package com.mx.garralia.quickdial.applications.presentation.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mx.garralia.MxBrowserActivity;
import com.mx.garralia.R;
import com.mx.garralia.core.BaseFragment;
import com.mx.garralia.event.OpenUrlEvent;
import com.mx.garralia.quickdial.applications.AppEntry;
import com.mx.garralia.quickdial.applications.presentation.presenter.AppListPresenter;
import com.mx.garralia.quickdial.applications.presentation.view.adapter.AppListAdapter;
import com.mx.garralia.quickdial.applications.presentation.view.adapter.SpacingItemDecoration;
import com.mx.garralia.skinlib.loader.SkinLoader;
import com.mx.garralia.widget.SnackbarManager;
import com.mx.brisarex.bus.BusProvider;
import com.mx.brisarex.log.ApplicationHolder;

import java.util.List;

public class AppCatDetailFragment extends BaseFragment implements AppCatSelectDialog.CategoryChosenListener, AppsView {
    private TextView hotTab;
    private TextView latestTab;
    private RecyclerView recyclerView;
    private AppListAdapter adapter;
    private View loadOrErrorView;
    private RelativeLayout currentLayout;
    private TextView loadOrErrorMsg;
    /**
     * Shown in the header, handed to the presenter and to the dialog, and compared with dialog
     * choices ignoring case.
     */
    private String currentCategory;
    private TextView currentCatText;
    /**
     * Set in onAttach only when the host activity implements CatBackClickListener; while it is
     * null, back clicks do nothing.
     */
    private CatBackClickListener catBackListener;
    private View backButton;

    @Override
    public void onCategoryChosen(String category) {
        // category must be non-null. A null currentCategory makes any choice count as new, while
        // choosing the current category again (in any letter case) does nothing.
        if (!category.equalsIgnoreCase(currentCategory)) {
            currentCategory = category;
            currentCatText.setText(currentCategory);
            presenter.setCategory(currentCategory);
            // true forces the reload, because hot may already be the current mode.
            selectHot(true);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (getActivity() instanceof CatBackClickListener) {
            catBackListener = (CatBackClickListener) getActivity();
        }
    }

    /**
     * With hasAdded true, only the stored category changes and the header and list wait for a
     * later refresh. With hasAdded false, currentCatText must already exist, so initViews must
     * have run.
     */
    public void loadCategory(String category, boolean hasAdded) {
        currentCategory = category;
        presenter.setCategory(category);
        if (!hasAdded) {
            currentCatText.setText(currentCategory);
            presenter.refresh();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Becoming visible again while resumed resets the tabs to hot and reloads.
        if (isResumed() && !hidden) {
            selectHot(true);
        }
    }

    /**
     * Field initializers run in declaration order before any fragment method, so currentCategory
     * is still null here. The category reaches the presenter later through setCategory.
     */
    private AppListPresenter presenter = new AppListPresenter(this, currentCategory);

    @Override
    public void onResume() {
        super.onResume();
        presenter.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        presenter.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        presenter.onDestroy();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.app_cat_detail_layout, container, false);
        initViews(root);
        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only a fresh creation starts the first load, and it calls the presenter directly, so the
        // tab styling set in initViews is left as it is. After a state restore nothing is loaded
        // here.
        if (savedInstanceState == null) {
            presenter.showHot(true);
        }
    }

    private void initViews(View root) {
        currentLayout = (RelativeLayout) root.findViewById(R.id.app_current_layout);
        // The dialog receives the current category so it can highlight it, and its choice comes
        // back through onCategoryChosen.
        currentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppCatSelectDialog dialog = new AppCatSelectDialog(getContext());
                dialog.setCategoryListener(AppCatDetailFragment.this);
                dialog.setCurrentCategory(currentCategory);
                dialog.show();
            }
        });
        currentCatText = (TextView) root.findViewById(R.id.app_current_cat);
        currentCatText.setText(currentCategory);
        backButton = root.findViewById(R.id.app_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (catBackListener != null) {
                    catBackListener.onCatBackClicked();
                }
            }
        });

        hotTab = (TextView) root.findViewById(R.id.app_hot);
        // The hot tab starts out with the triangle indicator under it.
        hotTab.setCompoundDrawablesWithIntrinsicBounds(null,
                null,
                null,
                SkinLoader.getInstance().getDrawable(R.drawable.max_triangle));
        hotTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // false means a tap on the hot tab when hot is already current does not reload.
                selectHot(false);
            }
        });
        latestTab = (TextView) root.findViewById(R.id.app_latest);
        latestTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectLatest();
            }
        });
        recyclerView = (RecyclerView) root.findViewById(R.id.app_recycler_view);

        loadOrErrorView = root.findViewById(R.id.app_load_or_error);
        loadOrErrorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the load/error panel reloads the current sort mode.
                presenter.refresh();
            }
        });
        loadOrErrorMsg = (TextView) root.findViewById(R.id.app_load_or_error_msg);

        recyclerView = (RecyclerView) root.findViewById(R.id.app_recycler_view);
        // Four columns per row, with spacing taken from the common_s_plus dimension.
        recyclerView.setLayoutManager(new GridLayoutManager(root.getContext(), 4));
        recyclerView.addItemDecoration(new SpacingItemDecoration(ApplicationHolder.getDimensionPixel(R.dimen.common_s_plus)));
        recyclerView.setNestedScrollingEnabled(false);
    }

    /**
     * Colours the hot tab blue with the triangle and the latest tab dark with no drawable, then
     * passes forceReload on to showHot.
     */
    private void selectHot(boolean forceReload) {
        hotTab.setTextColor(SkinLoader.getInstance().getColor(R.color.common_blue_color));
        hotTab.setCompoundDrawablesWithIntrinsicBounds(null,
                null,
                null,
                SkinLoader.getInstance().getDrawable(R.drawable.max_triangle));
        latestTab.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        latestTab.setTextColor(SkinLoader.getInstance().getColor(R.color.common_text_black_dark));

        presenter.showHot(forceReload);
    }

    /**
     * Mirrors selectHot, but showLatest has no force flag, so a tap on an already-current latest
     * tab only restyles the tabs.
     */
    private void selectLatest() {
        latestTab.setTextColor(
                SkinLoader.getInstance().getColor(R.color.common_blue_color));
        latestTab.setCompoundDrawablesWithIntrinsicBounds(
                null,
                null,
                null,
                SkinLoader.getInstance().getDrawable(R.drawable.max_triangle));
        hotTab.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        hotTab.setTextColor(
                SkinLoader.getInstance().getColor(R.color.common_text_black_dark));

        presenter.showLatest();
    }

    // 2 when the host activity was opened for the applications page, else 1
    private int getSortType() {
        // The cast throws ClassCastException when the host activity is not an AppPlusActivity.
        AppPlusActivity activity = AppPlusActivity.class.cast(getActivity());
        return "action_open_applications_page".equals(activity.getAction()) ?
                2 : 1;
    }

    @Override
    public void showApps(List<AppEntry> apps) {
        // The first result creates the adapter, reading getSortType once and making this fragment
        // the click listener. Later results swap the list into the same adapter and redraw it.
        if (adapter == null) {
            adapter = new AppListAdapter(apps, getSortType());
            adapter.setListener(this);
            recyclerView.setAdapter(adapter);
        } else {
            adapter.setApps(apps);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * onRetry shows the panel with the loading text, showLoading and showEmpty show the recycler,
     * and hideLoading and showError show the panel with the error-and-reload text.
     */
    @Override
    public void onRetry() {
        recyclerView.setVisibility(View.GONE);
        loadOrErrorView.setVisibility(View.VISIBLE);
        loadOrErrorMsg.setText(R.string.common_loading);
    }

    @Override
    public void showLoading() {
        recyclerView.setVisibility(View.VISIBLE);
        loadOrErrorView.setVisibility(View.GONE);
    }

    @Override
    public void hideLoading() {
        recyclerView.setVisibility(View.GONE);
        loadOrErrorView.setVisibility(View.VISIBLE);
        loadOrErrorMsg.setText(R.string.quick_dial_app_error_and_reload);
    }

    @Override
    public void showEmpty() {
        recyclerView.setVisibility(View.VISIBLE);
        loadOrErrorView.setVisibility(View.GONE);
    }

    @Override
    public void showError(String error) {
        recyclerView.setVisibility(View.GONE);
        loadOrErrorView.setVisibility(View.VISIBLE);
        loadOrErrorMsg.setText(R.string.quick_dial_app_error_and_reload);
    }

    @Override
    public void onItemClick(ImageView view, AppEntry entry, int type, LoadDataView.ClickType clickType) {
        // An icon click finishes the host activity first, then opens appUrl. Type 2 starts
        // MxBrowserActivity; any other type posts an OpenUrlEvent.
        if (clickType == LoadDataView.ClickType.CLICK_APP_ICON) {
            getActivity().finish();
            if (type == LoadDataView.APPS_SHORTCUT) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(entry.appUrl));
                intent.setClass(getContext().getApplicationContext(), MxBrowserActivity.class);
                getContext().startActivity(intent);

                ((Activity) getContext()).finish();
            } else {
                BusProvider.getInstance().post(new OpenUrlEvent(entry.appUrl, OpenUrlEvent.isTabletPhoneNew()));
            }
        } else {
            // The icon is chosen from the state before the toggle. Example: with subscribed true,
            // the icon becomes quick_dial_app_status_to_add, subscribed and visible both flip, and
            // the snackbar uses quick_dial_app_already_deleted. enabled is set to true either way.
            int resId = entry.subscribed ? R.drawable.quick_dial_app_status_to_add : R.drawable.quick_dial_app_status_added;
            entry.subscribed = !entry.subscribed;
            entry.visible = !entry.visible;
            entry.enabled = true;
            view.setImageDrawable(SkinLoader.getInstance().getDrawable(resId));
            int textRes = entry.subscribed ? R.string.quick_dial_app_already_added : R.string.quick_dial_app_already_deleted;
            SnackbarManager.getInstance().showTextResource(textRes);
        }
    }

    /**
     * Implemented by the host activity to handle the header's back button.
     */
    public interface CatBackClickListener {
        void onCatBackClicked();
    }
}
