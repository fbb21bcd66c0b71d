/*
 * Full-screen dialog that lists category names for the user to pick from. onCreate inflates the
 * layout, creates a CategoryListPresenter with this dialog as its CategoriesView and starts the
 * load. The result fills a ListView through CategoryAdapter, which shows in blue the entry equal
 * to currentCategory, ignoring case. Tapping an entry reports it to the CategoryChosenListener and
 * dismisses the dialog, while tapping the header only dismisses it. The loading and error
 * callbacks are empty, so after a failed load the list has no adapter and stays blank.
 */
package com.mx.garralia.quickdial.applications.presentation.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.config.AppEnvironment;
import com.mx.garralia.core.MxDialog;
import com.mx.garralia.quickdial.applications.AppEntry;
import com.mx.garralia.quickdial.applications.presentation.presenter.CategoryListPresenter;
import com.mx.garralia.tablet.DialogWindowUtils;
import com.mx.brisarex.log.ApplicationHolder;

import java.util.List;

public class AppCatSelectDialog extends MxDialog implements CategoriesView {
    private TextView titleView;
    private CategoryChosenListener listener;
    private CategoryListPresenter presenter;
    private ListView listView;
    private String currentCategory;
    private CategoryAdapter adapter;

    /**
     * currentCategory must be set before the dialog is first shown, because initViews copies it
     * into the title here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_cat_select);
        presenter = new CategoryListPresenter(this);
        initViews();
        loadCategories();

        // On tablets DialogWindowUtils resizes the window after the content is set.
        if (AppEnvironment.getInstance().isTablet()) {
            DialogWindowUtils.sizeDialogWindow(getWindow());
        }
    }

    private void loadCategories() {
        presenter.loadCategories();
    }

    @Override
    public void showCategories(List<String> categories) {
        // Only the first result is used; later calls leave the existing adapter and list in place.
        if (adapter == null) {
            adapter = new CategoryAdapter(categories);
            listView.setAdapter(adapter);
        }
    }

    /**
     * These state callbacks are empty, so this dialog shows nothing while loading or after a
     * failure.
     */
    @Override
    public void onRetry() {
    }

    @Override
    public void showLoading() {
    }

    @Override
    public void hideLoading() {
    }

    @Override
    public void showEmpty() {
    }

    @Override
    public void showError(String errorMsg) {
    }

    @Override
    public void onItemClick(ImageView iconView, AppEntry appEntry, int position, LoadDataView.ClickType clickType) {
    }

    /**
     * Kept in each row's tag. defaultColors holds the label's original colours so that a recycled
     * row can be reset after it was highlighted.
     */
    static final class CategoryViewHolder {
        TextView label;
        ColorStateList defaultColors;
    }

    public void setCategoryListener(CategoryChosenListener listener) {
        this.listener = listener;
    }

    /**
     * Uses the MxFullScreenStyle theme.
     */
    public AppCatSelectDialog(Context context) {
        this(context, R.style.MxFullScreenStyle);
    }

    public AppCatSelectDialog(Context context, int themeResid) {
        super(context, themeResid);
    }

    private void initViews() {
        titleView = (TextView) findViewById(R.id.app_current_cat);
        titleView.setText(currentCategory);
        findViewById(R.id.header).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // The list has no adapter until showCategories delivers the first result.
        listView = (ListView) findViewById(R.id.cat_list);
    }

    public void setCurrentCategory(String category) {
        currentCategory = category;
    }

    public interface CategoryChosenListener {
        void onCategoryChosen(String category);
    }

    private final class CategoryAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return categories.size();
        }

        @Override
        public Object getItem(int position) {
            return categories.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Holds the same list object the result carried.
         */
        private List<String> categories;

        public CategoryAdapter(List<String> categories) {
            this.categories = categories;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CategoryViewHolder holder;
            // A row is inflated only when no recycled view is given; otherwise the holder comes
            // from the view's tag.
            if (convertView == null) {
                holder = new CategoryViewHolder();
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.app_cat_select_item, null);
                holder.label = (TextView) convertView.findViewById(R.id.app_cat);
                holder.defaultColors = holder.label.getTextColors();
                convertView.setTag(holder);
            } else {
                holder = (CategoryViewHolder) convertView.getTag();
            }

            final String text = categories.get(position);
            // Null or empty names are never highlighted, and the comparison ignores case, as in
            // AppCatDetailFragment. Other rows go back to defaultColors so that a recycled row
            // does not stay blue.
            if (!TextUtils.isEmpty(text) && text.equalsIgnoreCase(currentCategory)) {
                holder.label.setTextColor(ApplicationHolder.getColorRes(R.color.common_blue_color));
            } else {
                holder.label.setTextColor(holder.defaultColors);
            }
            holder.label.setText(text);
            // Each bind installs a new listener that captures this row's text. When no
            // CategoryChosenListener is set, a tap does nothing and the dialog stays open.
            holder.label.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onCategoryChosen(text);
                        dismiss();
                    }
                }
            });
            return convertView;
        }
    }
}
