/*
 * Builds the tablet home page: a search panel, an optional single-row hot-word strip, a drag layer
 * of quick-dial items and a folder overlay that starts hidden. setupUI inflates the page, finds
 * its children and links the folder, the drag layer and this layout to each other; the steps
 * depend on one another's fields, so their order matters. While attached, the view is registered
 * on the event bus so a clear-data event with no text and no link rebuilds the hot words. The last
 * seen orientation is kept in a field, and the horizontal padding of the page and folder is
 * recomputed when it changes.
 */
package com.mx.garralia.tablet;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.mx.garralia.R;
import com.mx.garralia.address.search.ClearDataHolder;
import com.mx.garralia.address.search.SearchDataProvider;
import com.mx.garralia.address.search.SearchKeywordDao;
import com.mx.garralia.address.suggestion.model.HotWordSuggestion;
import com.mx.garralia.address.suggestion.model.Suggestion;
import com.mx.garralia.event.OpenUrlEvent;
import com.mx.garralia.quickdial.MxQuickDialDragFolder;
import com.mx.garralia.quickdial.MxQuickDialDragLayer;
import com.mx.garralia.quickdial.QuickDialLayerHelper;
import com.mx.garralia.quickdial.QuickDialPullScrollView;
import com.mx.garralia.quickdial.core.DragItemView;
import com.mx.garralia.quickdial.core.DragLayerLayout;
import com.mx.garralia.statistics2.FlurryAnalytics;
import com.mx.garralia.widget.AdaptiveTextGroup;
import com.mx.garralia.widget.IViewGroupState;
import com.mx.brisarex.async.AsyncExecutor;
import com.mx.brisarex.bus.BusProvider;
import com.mx.brisarex.log.ApplicationHolder;
import com.mx.brisarex.log.AppUtils;
import com.mx.brisarex.view.ScreenUtils;
import com.squareup.otto.Subscribe;

public class TabletQuickDialView extends DragLayerLayout implements IViewGroupState {
    private final static String LOG_TAG = "QuickDialSecondLayout";

    private ViewGroup homePage;

    private QuickDialPullScrollView quickDialScrollView = null;
    private MxQuickDialDragLayer quickDialDragLayer = null;
    private MxQuickDialDragFolder folderView = null;
    private TabletSearchPanel searchPanel = null;
    private AdaptiveTextGroup hotWordGroup = null;
    private SearchDataProvider hotWordModel;
    private int orientation;

    public TabletQuickDialView(Context context) {
        super(context);
        setupUI();
    }

    public TabletQuickDialView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupUI();
    }

    public TabletQuickDialView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupUI();
    }

    public void setupUI() {
        // Every constructor goes through here.
        setWorkspaceNum(0);

        // Inflated without attaching, then added with explicit MATCH_PARENT params so the page
        // always fills this layout.
        homePage = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.tablet_home_page, this, false);
        addView(homePage, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Must be looked up before setupFolder, which uses this scroll view as the parent when
        // inflating the folder.
        quickDialScrollView = (QuickDialPullScrollView)homePage.findViewById(R.id.qd_second_scrollview_id);
        setupSearchPanel(homePage);
        if (AppUtils.isSimplifiedChinese()) {
            setupHotWords();
        }
        // The drag layer must exist before setupFolder, which calls quickDialDragLayer without a
        // null check.
        setupDragLayer(homePage);
        setupFolder();
        this.folderController = quickDialDragLayer;
        orientation = getContext().getResources().getConfiguration().orientation;
        // Portrait keeps the layout's own padding; any other value goes through
        // updateVerticalScroll, where non-landscape values get the plain margin.
        if (orientation != Configuration.ORIENTATION_PORTRAIT) {
            updateVerticalScroll(orientation);
        }
    }

    @Subscribe
    public void onDataChanged(ClearDataHolder.ClearDataKeys data) {
        // Only an event with both fields empty triggers a rebuild; one carrying text or a link is
        // ignored. This path runs whatever the app language is.
        if (TextUtils.isEmpty(data.text) && TextUtils.isEmpty(data.link)) {
            setupHotWords();
        }
    }

    private void setupHotWords() {
        // The provider is created and preloaded once; later calls reuse it without preloading
        // again.
        if (hotWordModel == null) {
            hotWordModel = new SearchDataProvider();
            hotWordModel.preloadSearchData();
        }

        // With no hot words the strip is left as the layout defines it, and on the first call
        // hotWordGroup stays null, so refreshHotWords does nothing.
        if (hotWordModel.hasHotWords()) {
            hotWordGroup = (AdaptiveTextGroup) homePage.findViewById(R.id.tablet_hotword_group);
            MarginLayoutParams lp = (MarginLayoutParams) hotWordGroup.getLayoutParams();
            int margin = ApplicationHolder.getDimensionPixel(R.dimen.qd_item_margin);
            lp.setMargins(margin, 0, margin, 0);
            hotWordGroup.setLimitRows(1);
            hotWordGroup.setVisibility(VISIBLE);
            hotWordGroup.setAlignMode(1);
            hotWordGroup.setPaddingMode(3);
            hotWordGroup.setSource(hotWordModel.getHotWords());
            hotWordGroup.setOnItemClickListener(new AdaptiveTextGroup.OnItemClickListener() {
                @Override
                public void onItemClick(AdaptiveTextGroup.TextItem item) {
                    FlurryAnalytics.logEvent("relative_search_word");
                    // The instanceof test already rejects null, so only hot-word suggestions are
                    // saved and opened.
                    if(item != null && item instanceof HotWordSuggestion){
                        // Saving runs on the background executor, so the open-url event is posted
                        // without waiting for the database write.
                        saveSearchWord((Suggestion)item);
                        BusProvider.getInstance().post(new OpenUrlEvent(((Suggestion)item).word, OpenUrlEvent.isTabletPhoneNew()));
                    }
                }
            });
        }
    }

    private void saveSearchWord(final Suggestion suggestion){
        AsyncExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                SearchKeywordDao.getInstance().saveKeyword(suggestion);
            }
        });
    }

    public void refreshHotWords() {
        // only reload when the hot word group has been set up
        if (hotWordGroup != null) {
            // Reuses the provider created in setupHotWords; hotWordGroup is only set after that
            // provider exists.
            hotWordModel.preloadSearchData();
        }
    }

    private void setupFolder() {
        // Inflated against the scroll view only to get layout params; it is then added directly to
        // this layout so it can cover the whole page.
        folderView = (MxQuickDialDragFolder) LayoutInflater.from(getContext()).inflate(R.layout.qd_dial_folder, quickDialScrollView, false);
        folderView.setPadding(0, 0, 0, 0);
        addView(folderView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        int margin = ApplicationHolder.getDimensionPixel(R.dimen.tablet_home_margin);
        // Replaces the zero padding set just above; updateVerticalScroll overrides it again when
        // not in portrait.
        folderView.setPadding(margin, 0, margin, 0);
        folderView.setVisibility(View.GONE);
        // Links the folder and the drag layer in both directions, with this layout as the drag
        // surface.
        quickDialDragLayer.setFolderLayer(folderView);
        folderView.setDragLayer(this);
        folderView.setQuickDialLayer(quickDialDragLayer);
    }

    private void setupDragLayer(ViewGroup v) {
        quickDialDragLayer = (MxQuickDialDragLayer)v.findViewById(R.id.quick_dial_drag_id);
        if (quickDialDragLayer != null) {
            quickDialDragLayer.initialize();
            quickDialDragLayer.setQdWorkspaceNum(0);
            quickDialDragLayer.setDragLayerLayout(this);
        }
    }

    private void setupSearchPanel(ViewGroup v){
        searchPanel = (TabletSearchPanel) v.findViewById(R.id.tablet_search_panel);
        searchPanel.setId(R.id.quick_search_bar);
    }

    public boolean handleBack() {
        // An open folder takes priority. Otherwise back is reported handled only when the scroll
        // view is at its top, and false when no scroll view exists.
        if (folderView != null && folderView.getIsFolderLayoutDisplay()) {
            return folderView.dismissFolder();
        } else if (quickDialScrollView != null) {
            return quickDialScrollView.isAtTop();
        } else {
            return false;
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (v instanceof DragItemView) {
            // Only quick-dial items start a drag; every other long click is still consumed by
            // returning true.
            return QuickDialLayerHelper.getInstance().handleLongClick(v, this, quickDialScrollView);
        }
        return true;
    }

    @Override
    public void onResume(){
        quickDialScrollView.onResume();
    }

    @Override
    public void onPause(){
        quickDialScrollView.onPause();
        folderView.onPause();
    }

    public View getTopLayout() {
        return searchPanel;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registering is what lets onDataChanged receive clear-data events while the home shows.
        BusProvider.getInstance().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        BusProvider.getInstance().unregister(this);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        // Acts only on a real orientation change, so repeated calls with the same configuration
        // are cheap.
        if (newConfig.orientation != orientation) {
            orientation = newConfig.orientation;
            updateVerticalScroll(orientation);
        }
    }

    /**
     * In landscape, the content keeps the portrait content width and is centred. Example on a
     * 1920x1200 screen with a 40px margin: short side 1200 minus 80 gives 1120, long side 1920
     * minus 1120 is 800, halved to 400px padding per side, leaving 1120px of content.
     */
    private void updateVerticalScroll(int newOrientation) {
        if (newOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            Point point = ScreenUtils.getScreenSize(getContext());
            // Takes the short side of the screen whichever way getScreenSize reports it, so the
            // result does not depend on the current rotation.
            int screenWidth = point.x < point.y ? point.x : point.y;
            screenWidth -= (ApplicationHolder.getDimensionPixel(R.dimen.tablet_home_margin) * 2);
            int horizontalMargin = ((point.x < point.y ? point.y : point.x) - screenWidth) / 2;
            homePage.setPadding(horizontalMargin, 0, horizontalMargin, 0);
            folderView.setPadding(horizontalMargin, 0, horizontalMargin, 0);
        } else {
            int margin = ApplicationHolder.getDimensionPixel(R.dimen.tablet_home_margin);
            homePage.setPadding(margin, 0, margin, 0);
            folderView.setPadding(margin, 0, margin, 0);
        }
    }
}
