/*
 * Builds one category card for the shortcut page: a bold title, a grid of app icons four per row,
 * and a button that opens the category's detail. The grid keeps its rows and item views between
 * calls to setPreviewList. It reuses existing slots, adds rows as needed and hides surplus ones,
 * then fills each slot's title, url and icon. Icon and button taps both reach this view's onClick,
 * which either forwards the category to AppPlusActivity or opens the item's url and closes the
 * activity.
 */
package com.mx.garralia.quickdial.applications.presentation.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.mx.garralia.R;
import com.mx.garralia.quickdial.applications.AppEntry;
import com.mx.garralia.quickdial.core.QuickDialConfig;
import com.mx.garralia.statistics2.FlurryAnalytics;
import com.mx.garralia.utils.ActivityUtils;
import com.mx.brisarex.image.transform.CornerTransformation;
import com.mx.brisarex.log.LogUtils;

import java.util.List;

public class AppShortcutCategoryView extends LinearLayout implements View.OnClickListener{
    private static final String TAG = "AppShortcutCategoryView";

    private TextView titleView;
    private ShortcutPreviewGrid previewGrid;
    private TextView detailButton;
    private int columnCount;
    private String category;

    public AppShortcutCategoryView(Context context) {
        this(context, null);
    }

    public AppShortcutCategoryView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AppShortcutCategoryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        // Must be set before the grid is filled, since row and column positions are computed from
        // it.
        columnCount = 4;
        setOrientation(VERTICAL);
        addTitleView();
        addPreviewGrid();
        addDetailButton();

        // Replaces the text that createDetailButton set.
        setDetailButton(getContext().getString(R.string.shortcut_apps_more_message));
        setBackgroundResource(R.drawable.app_shortcut_category_bg);
        int hp = (int) getResources().getDimension(R.dimen.common_s2);
        int vp = (int) getResources().getDimension(R.dimen.common_s);
        setPadding(hp, vp, hp, vp);
    }

    private void addTitleView() {
        // The null checks make each of these adders add its child at most once.
        if(titleView  == null){
            titleView = createTitleView();
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.BOTTOM;
            params.topMargin = (int)getResources().getDimension(R.dimen.common_s3);
            addView(titleView, params);
        }
    }

    private void addPreviewGrid() {
        if(previewGrid == null){
            previewGrid = createPreviewGrid();
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT);
            params.topMargin = (int)getResources().getDimension(R.dimen.common_s3);
            addView(previewGrid, params);
        }
    }

    private void addDetailButton() {
        if(detailButton == null){
            detailButton = createDetailButton();
            addView(detailButton);
        }
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getCategory() {
        return category;
    }

    public void setCategoryTitle(String title) {
        titleView.setText(title);
    }

    public void setCategoryPreviewList(List<AppEntry> apps){
        previewGrid.setPreviewList(apps);
    }

    public void setDetailButton(String detailMessage) {
        detailButton.setText(detailMessage);
    }

    private TextView createTitleView() {
        TextView title = new TextView(getContext());
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.common_text_size_normal));
        title.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        title.setTextColor(getResources().getColor(R.color.common_text_white));
        title.setShadowLayer(1.5f, 0, 1.5f, getResources()
                .getColor(R.color.shortcut_apps_category_title_shadow_color));
        title.setGravity(Gravity.CENTER);
        return title;
    }

    private ShortcutPreviewGrid createPreviewGrid() {
        return new ShortcutPreviewGrid(getContext());
    }

    private TextView createDetailButton() {
        TextView detail = new TextView(getContext());
        detail.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(R.dimen.common_text_size_normal));
        detail.setTextColor(getResources().getColor(R.color.shortcut_apps_category_detail_color));
        detail.setText(R.string.about_title);
        int vp = (int)getResources().getDimension(R.dimen.common_s);
        detail.setPadding(0, vp, 0, vp);
        detail.setGravity(Gravity.CENTER);
        detail.setOnClickListener(this);
        // This id is how onClick tells the button apart from icon taps.
        detail.setId(R.id.shortcut_apps_catogory_detail_button_id);
        return detail;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == R.id.shortcut_apps_catogory_detail_button_id){
            LogUtils.warn(TAG, "more");
            // Works only when the view's context is the AppPlusActivity itself; in any other
            // context the tap is ignored.
            if(getContext() instanceof AppPlusActivity){
                ((AppPlusActivity) getContext()).onCategoryClicked(getCategory());

                FlurryAnalytics.logEvent("app_shut_cut_view_all");

            }
        } else if (id == R.id.app_shortcut_item_icon_iv){
            FlurryAnalytics.logEvent("app_shut_cut_click_icon");

            // Icons carry the listener, so the clicked view is the icon, and its parent is cast to
            // ShortcutItemView to read the url.
            ShortcutItemView itemView = (ShortcutItemView) v.getParent();
            String url = itemView.getUrl();
            // Opens the url, then closes the shortcut page.
            ActivityUtils.openUrl(url, (Activity) getContext());
            ((Activity)getContext()).finish();
        }
    }

    class ShortcutPreviewGrid extends LinearLayout{

        public ShortcutPreviewGrid(Context context) {
            this(context, null);
        }

        public ShortcutPreviewGrid(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public ShortcutPreviewGrid(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            init();
        }

        private void init(){
            setOrientation(VERTICAL);
        }

        public void setPreviewList(List<AppEntry> apps){
            // Null input leaves the grid as it is; an empty list removes every row.
            if(apps == null){
                return;
            }
            int size = apps.size();
            if(size > 0){
                // Position of the last app. Example: 6 apps with 4 columns give rowIndex 1 and
                // colIndex 1, so when exactly two rows exist, items 2 and 3 of the second row are
                // hidden.
                int rowIndex = (size-1)/columnCount;
                int colIndex = (size-1)%columnCount;

                int count = getChildCount();
                if(count > rowIndex+1){
                    removeViews(rowIndex, count-1-rowIndex);

                    count = getChildCount();
                }
                if(count == rowIndex+1){
                    LinearLayout row = (LinearLayout)getChildAt(rowIndex);
                    count = row.getChildCount();
                    if(count > colIndex + 1){
                        hideRowItems(row, colIndex+1);
                    }
                }
                AppEntry app;
                // Each slot that is used is made visible again, since new rows start with
                // invisible items and trailing slots may have been hidden.
                for(int index = 0; index < apps.size(); index++){
                    app = apps.get(index);
                    ShortcutItemView item = obtainItem(index);
                    item.setVisibility(VISIBLE);
                    item.setTitle(app.appName);
                    item.setUrl(app.appUrl);
                    item.setOnClickListener(AppShortcutCategoryView.this);

                    // override asks Glide for a square image of pageHeight pixels per side.
                    int pageHeight = QuickDialConfig.getInstance().getPageHeight();
                    Glide.with(getContext())
                            .load(app.iconUrl)
                            .transform(new CornerTransformation(getContext(), QuickDialConfig.getInstance().getMaxItemsPerPage()))
                            .override(pageHeight, pageHeight)
                            .into(item.getIconView());
                }
            } else {
                if(getChildCount() > 0){
                    removeAllViews();
                }
            }
        }

        private ShortcutItemView obtainItem(int index){
            // Example: index 5 with 4 columns maps to row 1, column 1.
            final int rowIndex = index/columnCount;
            final int colIndex = index%columnCount;
            LogUtils.warn(TAG, "retrieve item : " + index + "; row:"+ rowIndex + "; col:" + colIndex);
            ShortcutItemView item;
            if(getChildCount() > rowIndex){
                LinearLayout row = (LinearLayout)getChildAt(rowIndex);
                item = (ShortcutItemView)row.getChildAt(colIndex);
                for(int i = colIndex+1; i< columnCount- (colIndex+1); i++){
                    View v = row.getChildAt(i);
                    if(v.getVisibility() != INVISIBLE){
                        v.setVisibility(INVISIBLE);
                    }
                }
            } else {
                // A missing row is reached only at column 0, because setPreviewList asks for
                // indices in increasing order, so the new row's first child is the right slot.
                addRow(rowIndex);
                LinearLayout row = (LinearLayout)getChildAt(getChildCount()-1);
                item = (ShortcutItemView)row.getChildAt(0);
            }
            return item;
        }

        private void addRow(final int rowIndex){
            LogUtils.warn(TAG, "insert row:" + rowIndex+";");
            // The guard keeps a repeated call for the same row from adding a duplicate.
            if(getChildCount() <= rowIndex){
                LinearLayout row = new LinearLayout(getContext());
                row.setOrientation(HORIZONTAL);
                LayoutParams rowParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                rowParams.bottomMargin = (int)getResources().getDimension(R.dimen.common_s2);
                // Each new row is filled with columnCount invisible items up front; later calls
                // show only the slots they use.
                for(int index = 0; index < columnCount; index++){
                    ShortcutItemView item = new ShortcutItemView(getContext());
                    item.setVisibility(INVISIBLE);
                    row.addView(item, createItemParams());
                }

                addView(row, rowParams);
            }
        }

        private LayoutParams createItemParams(){
            // Zero width with weight 1 splits the row evenly among its items.
            LayoutParams itemParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
            itemParams.weight = 1;
            return itemParams;
        }

        private void hideRowItems(LinearLayout row, int fromIndex){
            int count = row.getChildCount();
            for(int index = fromIndex; index < count; index++){
                View v = row.getChildAt(index);
                v.setVisibility(INVISIBLE);
            }
        }
    }

    class ShortcutItemView extends LinearLayout{
        private ImageView iconView;
        private TextView titleView;
        private String url;

        public ShortcutItemView(Context context) {
            this(context, null);
        }

        public ShortcutItemView(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public ShortcutItemView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            initViews();
        }

        private void initViews(){
            setOrientation(VERTICAL);
            LayoutInflater.from(getContext()).inflate(R.layout.app_shortcut_item_layout, this);
            iconView = (ImageView)findViewById(R.id.app_shortcut_item_icon_iv);
            titleView = (TextView)findViewById(R.id.app_shortcut_item_title_tv);
        }

        public ImageView getIconView() {
            return iconView;
        }

        public void setTitle(String title) {
            // A null title leaves the old text, so a reused item keeps its previous name.
            if(title != null){
                titleView.setText(title);
            }
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }

        @Override
        public void setOnClickListener(OnClickListener l) {
            iconView.setOnClickListener(l);
        }
    }
}
