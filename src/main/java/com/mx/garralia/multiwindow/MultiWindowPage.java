/*
 * Runs the multi-window switcher as a full-screen overlay added through WindowManager: show builds
 * a FrameLayout that holds a DeckView of PageItem cards between a top and a bottom toolbar. Each
 * ClientViewManager group whose current view is an MxBrowserClientView becomes a card, and one
 * home card is inserted at a remembered slot. Thumbnails come from ThumbnailCache under toStoreKey
 * keys, with home and blank pages sharing one key; a missing thumbnail is captured from the
 * group's view, scaled down and bound later through a weak card reference. Picking, closing or
 * going home tells the MultiWindowEventListener first, then animates a card to fill the deck and
 * calls hideMultiWindow, which clears attached at once and leaves window removal to the handler.
 * The object is a singleton: init must run before show, the home card's position is saved on close
 * and restored on the next show, and setSkinName triggers a delayed recapture of every thumbnail
 * on a background thread.
 */
package com.mx.garralia.multiwindow;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;

import com.mx.garralia.R;
import com.mx.garralia.clientview.MxWebClientView;
import com.mx.garralia.core.SkinShadowManager;
import com.mx.garralia.event.ImmersiveModeEvent;
import com.mx.garralia.main.HomeGuideHelper;
import com.mx.garralia.multiwindow.core.DeckChildView;
import com.mx.garralia.multiwindow.core.DeckView;
import com.mx.garralia.multiwindow.core.ItemState;
import com.mx.garralia.multiwindow.core.LayoutHost;
import com.mx.garralia.settings.BrowserSettings;
import com.mx.garralia.skinlib.loader.SkinLoader;
import com.mx.garralia.statistics2.FlurryAnalytics;
import com.mx.garralia.web.core.ClientView;
import com.mx.garralia.web.core.ClientViewManager;
import com.mx.garralia.web.core.MxBrowserClientView;
import com.mx.brisarex.async.AsyncExecutor;
import com.mx.brisarex.bus.BusProvider;
import com.mx.brisarex.image.ImageUtils;
import com.mx.brisarex.log.ApplicationHolder;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.view.ScreenUtils;

import hugo.weaving.DebugLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Multi window page manager
 * @see DeckChildView
 */

public class MultiWindowPage {
    private static final String LOGTAG = "MultiWindowPage";

    /**
     * Group id that resolveGroupId returns for home and blank pages, so both store and read their
     * thumbnail under toStoreKey of this one value.
     */
    private static final String HOME_GROUP_ID = "1";
    /**
     * Message codes for handler: stateClosed tears the overlay window down and stateShowing
     * rebinds the visible cards' thumbnails.
     */
    private final int stateHidden = 1;
    private final int stateShowing = 2;
    private final int stateClosed = 3;
    /**
     * Where the current show came from: SOURCE_FROM_MAIN selects the home card and places it after
     * every group, while SOURCE_FROM_WEB selects the active group's card and restores home's
     * earlier slot.
     */
    private int source = SOURCE_FROM_MAIN;
    public static final int SOURCE_FROM_MAIN = 0;
    public static final int SOURCE_FROM_WEB = 1;
    public static final int ANIM_DURATION_HIDE_LONG = 400;
    LayoutInflater inflater;
    WindowManager windowManager;
    /**
     * True from the start of show until hideMultiWindow; isShowing returns it, and the snapshot
     * loaders stop binding as soon as it turns false, even before the handler removes the window.
     */
    boolean attached = false;
    /**
     * Set by the deck's drag callbacks; it is true only between onDragStarted and onDragEnded.
     */
    boolean isDragging = false;

    /**
     * Application context, so resources and caches can outlive the activity passed to init.
     */
    Context context;
    LayoutParams layoutParams;
    private Bitmap homeSnapshot;//home画廊的截图
    DeckView<PageItem> deckView;
    MultiWindowEventListener listener;

    MultiWindowViewContainer container = null;
    FrameLayout rootLayout = null;

    private Drawable deleteIcon = null;
    /**
     * Slot of the home card relative to the groups: -1 puts it first, a group index i puts it
     * right after group i's card, and the group count puts it last.
     */
    private int homeIndex = -1;
    /**
     * Deck position to scroll to when the page opens from a web view; removeContainer resets it to
     * -1 and relayout sets it to the deck's current child.
     */
    private int selectedIndex = -1;
    /**
     * Makes onLayoutCompleted run animateIn only once per show.
     */
    private boolean firstShow = true;
    private ArrayList<PageItem> items = null;
    /**
     * Group ids of the cards that stood before the home card when the page last closed, in deck
     * order; restoreHomeIndex uses them to put home back after the last one that still exists.
     */
    private ArrayList<String> savedGroupIds = new ArrayList<String>();
    private View snapshotView;//home画廊的截图源
    private View toolbarTop;
    private LayoutHost layout = null;
    private int orientation = -1;
    private PageItem homeItem;
    /**
     * Height-to-width ratio of a card; computeScale reuses it only while it lies strictly between
     * 0 and 1.
     */
    private float cachedScale = 0.0f;
    private float density = 1.0f;
    private int addressPanelHeight = 0, toolsBarHeight = 0;
    /**
     * Weak reference to the activity passed to init, used only to obtain the window manager and
     * inflater.
     */
    private WeakReference<Context> contextRef;
    private ClientViewManager<?> viewManager;
    private int maxItems = 15;
    private static MultiWindowPage instance;

    /**
     * Creates the single instance lazily on first call; the instance holds no views until init and
     * show run.
     */
    public static MultiWindowPage getInstance() {
        if (instance == null)
            instance = new MultiWindowPage();

        return instance;
    }

    private MultiWindowPage() {
    }

    /**
     * Must run before show: it sets up the window manager, inflater, toolbar heights, the layout
     * host, the thumbnail cache, the handler and the delete icon, and stores the group manager
     * that loadItems reads.
     */
    public void init(Context context, ClientViewManager<?> clientViewManager) {
        this.context = context.getApplicationContext();
        contextRef = new WeakReference<>(context);
        density = this.context.getResources().getDisplayMetrics().density;
        // The window manager and inflater come from the passed context, not the application
        // context, so inflated toolbars use that context's theme.
        windowManager = (WindowManager) contextRef.get().getSystemService(Context.WINDOW_SERVICE);
        inflater = LayoutInflater.from(contextRef.get());
        addressPanelHeight = (int) context.getResources().getDimension(R.dimen.address_panel_height);
        toolsBarHeight = (int) context.getResources().getDimension(R.dimen.tools_bar_height);
        viewManager = clientViewManager;
        LayoutHost.init(this.context);
        layout = LayoutHost.getInstance();
        layout.setColumns(8);
        ThumbnailCache.getInstance().init(this.context);
        // The handler is created with no looper argument, so it is bound to the looper of the
        // thread that makes the first init call; teardown and card refreshes run there.
        ensureHandler();
        // The delete icon is read from the skin loader once here, so later skin changes do not
        // replace it.
        deleteIcon = SkinLoader.getInstance().getDrawable(R.drawable.address_history_delete_img);
    }

    public boolean isShowing() {
        return attached;
    }

    @DebugLog
    private void createLayoutParams() {
        // Builds a translucent overlay that covers the whole screen from the top-left corner;
        // FLAG_NOT_TOUCH_MODAL lets touches outside it pass on, and FLAG_LAYOUT_NO_LIMITS lets it
        // extend past the screen edges.
        layoutParams = new LayoutParams();
        layoutParams.format = PixelFormat.TRANSLUCENT;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
            layoutParams.flags = LayoutParams.FLAG_HARDWARE_ACCELERATED | LayoutParams.FLAG_NOT_TOUCH_MODAL
                    | LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        } else {
            layoutParams.flags = LayoutParams.FLAG_NOT_TOUCH_MODAL | LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        }
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        layoutParams.x = 0;
        layoutParams.y = 0;
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        // In immersive mode the overlay also hides the status bar, matching the browser
        // underneath.
        if (BrowserSettings.getInstance().immersiveMode) {
            layoutParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;//全屏
        }
    }

    /**
     * Opens the switcher; a second call while a container exists or the page is attached only logs
     * a warning and keeps the current window.
     */
    @DebugLog
    public void show(int source) {
        this.source = source;

        // The order matters: attached is set before loadItems because the snapshot loaders return
        // early while not showing, buildContainer must precede setupListeners and loadItems since
        // both use rootLayout and deckView, and restoreHomeIndex must precede loadItems, which
        // reads homeIndex.
        if (container == null && !attached) {
            // The orientation is recorded so onConfigurationChanged can tell a real rotation from
            // other configuration changes.
            orientation = context.getResources().getConfiguration().orientation;
            attached = true;
            firstShow = true;
            createLayoutParams();
            buildContainer();
            setupListeners();
            restoreHomeIndex();
            loadItems();
            // The container is added to the window last, once the cards it will lay out are
            // already in items.
            windowManager.addView(container, layoutParams);
        } else {
            LogUtils.warn(LOGTAG, "attachToWindow but container is null or is showing");
        }
        // Registration with the event bus happens on both paths; hideMultiWindow is the place that
        // unregisters.
        BusProvider.getInstance().register(this);
    }

    public void setSnapshotView(View snapshotView) {
        this.snapshotView = snapshotView;
    }

    @DebugLog
    private void captureHomeSnapshot() {
        if (snapshotView != null) {
            homeSnapshot = captureView(snapshotView, false);
        }
    }

    @DebugLog
    private void buildContainer() {
        // A reused container is emptied first so that only one root layout and deck exist inside
        // it.
        if (container == null) {
            container = new MultiWindowViewContainer(inflater.getContext());
        } else {
            container.removeAllViews();
            rootLayout = null;
            deckView = null;
        }

        rootLayout = new FrameLayout(inflater.getContext());
        rootLayout.setBackgroundColor(ApplicationHolder.getColorRes(R.color.mul_bg_color));
        // Children are stacked in the order they are added: the deck at the bottom, then the top
        // toolbar, then the bottom toolbar above both.
        container.addView(rootLayout);

        deckView = new DeckView<PageItem>(container.getContext());
        FrameLayout.LayoutParams frame = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        rootLayout.addView(deckView, frame);

        frame = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        frame.gravity = Gravity.TOP;
        // The bottom toolbar is inflated with a null parent, and its size comes from the
        // FrameLayout params given when it is added.
        View tbbottom = inflater.inflate(R.layout.mul_tb_bottom, null);
        toolbarTop = inflater.inflate(R.layout.mul_tb_top, null);
        rootLayout.addView(toolbarTop, frame);
        toolbarTop.setVisibility(View.VISIBLE);

        frame = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        frame.gravity = Gravity.BOTTOM;
        rootLayout.addView(tbbottom, frame);
        // With the night skin a shadow layer is put over the whole root layout.
        if(BrowserSettings.getInstance().isNightSkin()){
            SkinShadowManager.getInstance().addShadowLayer(rootLayout);
        }
    }

    @DebugLog
    private void setupListeners() {
        // Bridges deck events to this page: the deck reads its cards from getItems and reports
        // attach, detach, click, dismiss, layout and drag back here.
        DeckView.Callback callback = new DeckView.Callback() {

            @Override
            public void onItemClick(Object fm) {
                switchToItem((PageItem) fm);
            }

            @Override
            public void attachItem(WeakReference reference, Object fm) {
                PageItem item = (PageItem) fm;
                // Marking the card visible before loading lets the delayed binds in
                // loadItemSnapshot and fetchSnapshot go ahead; detachItem clears the flag to stop
                // them.
                item.visible = true;
                loadItemSnapshot(item, reference);
            }

            @Override
            public void onItemDismissed(Object fm) {
                //点击关闭会触发此处
                final PageItem item = (PageItem) fm;
                // Dismissal is ignored for the home card and for an item no longer in the list;
                // indexOf compares with PageItem.equals, so any item with the same id counts as
                // present.
                if (items.indexOf(item) < 0 || item == homeItem)//不允许关闭home画廊
                    return;

                // When the closed card is selected, the selection moves to the previous card, or
                // to the second card when the closed one is first, before it is removed.
                if (item.selected) {
                    int previousIndex = previousIndex(item);
                    selectItem(items.get(previousIndex));
                }

                items.remove(item);
                ClientViewManager.ClientViewGroup group = viewManager.getGroupById(item.groupId);
                // The listener gets the group before the cache entry goes; isLast is true when
                // items is empty after the removal.
                listener.onGroupClosed(group, items.size() == 0);

                // With no cards left the deck is emptied before hiding; with one card left the
                // page hides as well.
                if (items.size() == 0) {
                    deckView.removeAllViews();
                    hideMultiWindow();
                } else if (items.size() == 1) {
                    hideMultiWindow();
                }

                // The thumbnail is dropped off the calling thread, except when the page resolves
                // to the shared home key, so the home and blank thumbnail stays cached.
                AsyncExecutor.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        if (!resolveGroupId(item.url, item.groupId).equals(HOME_GROUP_ID)) {
                            ThumbnailCache.getInstance().remove(toStoreKey(item.groupId));
                        }
                    }
                });
            }

            // Clearing visible makes pending binds for this card skip it once it leaves the deck.
            @Override
            public void detachItem(Object fm) {
                ((PageItem) fm).visible = false;
            }

            @Override
            public ArrayList<PageItem> getItems() {
                return items;
            }

            @Override
            public void onNoViewsToDeck() {

            }

            @Override
            public void onLayoutCompleted() {
                // The entry animation runs after the first layout of a show, when card positions
                // and transforms are known.
                if (firstShow) {
                    animateIn();
                }
                firstShow = false;
            }

            @Override
            public void onDragStarted() {
                isDragging = true;
            }

            @Override
            public void onDragEnded() {
                isDragging = false;
            }
        };
        deckView.setCallback(callback);

        // Back returns to the selected card. With no selection, animateItemOut falls back to the
        // home card.
        container.setOnTouchEventListener(new MultiWindowViewContainer.OnBackPressListener() {

            @Override
            public void onBackPress() {
                switchToItem(getActiveItem());
            }
        });

        //back
        rootLayout.findViewById(R.id.mul_tb_close_all_page).setOnClickListener(new View.OnClickListener() {

            // Close-all notifies the listener, shrinks the deck onto the home card, and only then
            // empties the whole thumbnail cache.
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCloseAllWindow();
                }
                animateItemOut(homeItem);
                ThumbnailCache.getInstance().clear();
                FlurryAnalytics.logEvent("multi_window_close_all");
            }

        });

        //home
        rootLayout.findViewById(R.id.mul_tb_go_home).setOnClickListener(new View.OnClickListener() {

            // Does nothing without a listener; otherwise the deck scrolls to the home slot and
            // after 100 ms the home card animates out, or the page simply hides when the home card
            // or deck is gone.
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onNewTab();
                    deckView.scrollToChild(homeIndex);
                    deckView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (homeItem != null && deckView != null)
                                animateItemOut(homeItem);
                            else
                                hideMultiWindow();
                        }
                    }, 100);
                    FlurryAnalytics.logEvent("multi_window_home_button");
                }
            }
        });
    }

    /**
     * The home card, found by its group id, opens a new tab; any other card selects its group
     * through the manager; either way the card then animates out and closes the page.
     */
    private void switchToItem(PageItem item) {
        if (item != null) {
            if (item.groupId.equals("mx://home")) {
                listener.onNewTab();
            } else {
                ClientViewManager<?>.ClientViewGroup group = viewManager.getGroupById(item.groupId);
                listener.onGroupSelected(group);
            }
        }
        animateItemOut(item);//item为null时会走到hideMultiWindow
    }

    /**
     * Store keys are the group id with a fixed prefix, for example groupId "7" gives "max7".
     */
    public String toStoreKey(String groupId) {
        return "max" + groupId;
    }

    /**
     * Matches by reference rather than equals, and returns 0 when the item is not in the list, so
     * an unknown item is treated as the first card.
     */
    private int indexOfItem(PageItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == item) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Returns the first selected card in list order, or null when none is selected.
     */
    private PageItem getActiveItem() {
        for (PageItem p : items) {
            if (p.selected) {
                return p;
            }
        }
        return null;
    }

    /**
     * Finds the neighbour that takes over the selection: index 3 gives 2 and index 0 gives 1; the
     * caller must ensure a second card exists when the first is closed.
     */
    private int previousIndex(PageItem selected) {
        int selectedIndex = indexOfItem(selected);
        int result = selectedIndex;

        if (selectedIndex == 0) {
            result = 1;
        } else {
            result = selectedIndex - 1;
        }
        return result;
    }

    /**
     * Exactly one item ends up selected, compared by reference; only the new selection's card view
     * gets setSelectedState(true), the other items change only their flag here.
     */
    private void selectItem(PageItem select) {
        for (PageItem p : items) {
            if (p == select) {
                p.selected = true;
                DeckChildView<PageItem> deckChildView = deckView.findChildView(p);

                if (deckChildView != null) {
                    deckChildView.setSelectedState(true);
                }
            } else {
                p.selected = false;
            }
        }
    }

    /**
     * Appends the home card at the current end of items, creating it once and reusing it across
     * shows; its id is the hash of its URL and its group id is the URL itself.
     */
    @DebugLog
    private void ensureHomeItem() {
        if (homeItem == null) {
            homeItem = new PageItem();
            homeItem.url = "mx://home";
            String title = context.getResources().getString(R.string.view_title_default);
            homeItem.title = title;
            homeItem.id = homeItem.url.hashCode();
            homeItem.groupId = homeItem.url;
        }
        // The home card is selected only when the page was opened from the main screen.
        if (source == SOURCE_FROM_MAIN)
            homeItem.selected = true;
        else
            homeItem.selected = false;
        items.add(homeItem);
        // Home is recaptured when opening from main, or when no home thumbnail exists yet; from a
        // web view an older home thumbnail is kept.
        if (source == SOURCE_FROM_MAIN || homeSnapshot == null)
            captureHomeSnapshot();
    }

    /**
     * Rebuilds items from the manager's groups in group order, inserting the home card at the
     * homeIndex slot, and sets the deck's scroll target.
     */
    @DebugLog
    private void loadItems() {
        if (items == null) {
            items = new ArrayList<PageItem>();
        } else {
            items.clear();
        }
        int groupSize = viewManager.getGroupCount();
        // Home goes first when no slot is known or there are no groups; with zero groups it is the
        // only card.
        if (homeIndex < 0 || groupSize == 0) {
            ensureHomeItem();
        }
        if (viewManager != null && groupSize != 0) {
            String strDefaultTitle = context.getResources().getString(R.string.view_title_default);
            // The active group is recognised by hash code, the same value used as each item's id
            // below.
            int selectItemIdx = viewManager.getActiveGroup().hashCode();
            for (int i = 0; i < groupSize; i++) {
                ClientViewManager<?>.ClientViewGroup group = viewManager.getGroup(i);
                ClientView clientView = group.getCurrentView();
                PageItem item = new PageItem();
                // Only groups whose current view is a browser view become cards; other groups are
                // skipped, and so is a home slot that points at them.
                if (clientView instanceof MxBrowserClientView) {
                    MxBrowserClientView view = (MxBrowserClientView) clientView;
                    item.url = view.getUrl();
                    String title = view.getTitle();
                    item.title = title;

                    // An empty title falls back to the URL; a web view still showing the default
                    // title also shows its URL.
                    if (TextUtils.isEmpty(title)) {
                        item.title = view.getUrl();
                    } else {
                        if (clientView instanceof MxWebClientView) {
                            if (title.equals(strDefaultTitle)) {
                                item.title = view.getUrl();
                            }
                        }
                    }

                    item.id = group.hashCode();
                    item.groupId = group.getGroupId();

                    // From a web view the active group's card is selected; with no earlier value,
                    // selectedIndex becomes that card's position in items, which already counts a
                    // leading home card.
                    if ((source == SOURCE_FROM_WEB) && (item.id == selectItemIdx)) {
                        item.selected = true;
                        if (selectedIndex == -1) {
                            selectedIndex = items.size();
                        } else {
                            selectedIndex = i;
                        }
                    } else {
                        item.selected = false;
                    }

                    items.add(item);
                    // From a web view, home is inserted right after group homeIndex's card, and
                    // the deck is told to scroll to homeIndex.
                    if ((source == SOURCE_FROM_WEB) && homeIndex == i) {
                        deckView.setScrollToChildIndex(homeIndex);
                        ensureHomeItem();
                    }
                    LogUtils.info(LOGTAG, "window:" + item.toString() + "size=" + items.size() + ",homeIndex=" + homeIndex + ",i=" + i);
                }
            }
            //report window count
            HashMap<String, String> parms = new HashMap<String, String>();
            parms.put("window_count_when_enter", items.size() + "");
            FlurryAnalytics.logEventWithParams("multi_window_count_when_enter", parms);
            LogUtils.error(LOGTAG, "use.homeIndex=" + homeIndex + ",size=" + getItemCount());

            // From the main screen homeIndex equals the group count, so home is appended after
            // every group's card.
            if (homeIndex == viewManager.getGroupCount() && source == SOURCE_FROM_MAIN) {
                deckView.setScrollToChildIndex(homeIndex);
                ensureHomeItem();
            }

            if (source == SOURCE_FROM_WEB) {
                deckView.setScrollToChildIndex(selectedIndex);
                PageItem active = getActiveItem();
                // From a web view the active group is captured again with no card reference, so
                // the new bitmap only refreshes the cache.
                fetchSnapshot(active, null);
            }
        }
    }

    public int getItemCount() {
        // Before init (the home page asks first, and the tablet never inits) only home is known.
        return (viewManager != null ? viewManager.getGroupCount() : 0) + 1;
    }

    /**
     * Creates the handler only once, so repeated init calls keep the first one.
     */
    private void ensureHandler() {
        if (handler == null) {
            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    switch (msg.what) {

                        // Teardown errors are caught and printed, so a failed window removal does
                        // not throw out of the message loop.
                        case stateClosed:
                            try {
                                removeContainer();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            break;
                        // Sent by the skin refresh so cards rebind to the thumbnails just
                        // recaptured.
                        case stateShowing:
                            refreshSnapshots();
                    }
                }
            };
        }
    }

    //home与空白页共用同一个截图key
    String resolveGroupId(String id, String defaultId) {
        // Any other page keeps its own key, for example a normal page URL with groupId "7" returns
        // "7".
        if (id != null && (id.equals("mx://home") || id.equals("mx://blank"))) {
            return HOME_GROUP_ID;
        } else {
            return defaultId;
        }
    }

    /**
     * Binds a card at once with whatever the cache holds, then fills a missing thumbnail later;
     * nothing happens when the page is hidden, the card view has been collected, or the item is
     * not visible.
     */
    void loadItemSnapshot(final PageItem item, final WeakReference<DeckChildView<PageItem>> reference) {
        if (isShowing() && reference.get() != null) {
            if (!item.visible) {
                return;
            }

            final String key = resolveGroupId(item.url, item.groupId);
            // The lookup uses the resolved key, so a blank page shows the shared home thumbnail.
            Bitmap bitmap = ThumbnailCache.getInstance().contains(toStoreKey(key)) ? ThumbnailCache.getInstance().get(toStoreKey(key)) : null;

            // The home card always shows homeSnapshot in place of any cached entry and is the only
            // card that cannot be dismissed.
            if (item.url.equals("mx://home")) {
                bitmap = homeSnapshot;
                reference.get().setCanDismiss(false);
            } else {
                reference.get().setCanDismiss(true);
            }

            // Binding happens even with a null bitmap so title, delete icon and selection show
            // without waiting.
            reference.get().bindData(item, bitmap, null, item.title, deleteIcon, item.selected);

            // When nothing was found, the cache is checked again after 1000 ms; a hit is bound on
            // the card's own thread, a miss starts a live capture.
            if (bitmap == null) {
                AsyncExecutor.getInstance().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        final Bitmap bitmap = ThumbnailCache.getInstance().get(toStoreKey(key));
                        if (bitmap != null) {
                            if (reference.get() != null) {
                                reference.get().post(new Runnable() {

                                    @Override
                                    public void run() {
                                        // The card may have left the deck during the delay, so
                                        // visibility is checked again on its thread.
                                        if (!item.visible) {
                                            return;
                                        }
                                        reference.get().bindData(item, bitmap, null, item.title, deleteIcon, item.selected);
                                    }
                                });
                            }
                        } else {
                            // Still missing after the delay, so the group's view is captured
                            // directly.
                            fetchSnapshot(item, reference);
                        }
                    }
                }, 1000);
            }
        }
    }

    /**
     * Captures the item's group view, stores it under the resolved key and binds it to the card on
     * the deck's thread; it returns without doing anything when the item is null, the page is
     * hidden, or no group has that id.
     */
    @DebugLog
    private void fetchSnapshot(final PageItem item, final WeakReference<DeckChildView<PageItem>> reference) {
        if (item == null || !isShowing()) {
            return;
        }
        final ClientViewManager<?>.ClientViewGroup group = viewManager.getGroupById(item.groupId);
        if (group == null) {
            return;
        }
        // A failed capture leaves both the cache and the card unchanged.
        final Bitmap snapshot = captureClientView((ClientView) group.getCurrentView());

        if (snapshot != null) {
            final String key = resolveGroupId(item.url, item.groupId);
            // The bitmap is also handed to the cache when reference is null, as loadItems does for
            // the active group.
            ThumbnailCache.getInstance().putAsync(toStoreKey(key), snapshot);
            if (deckView != null) {
                deckView.post(new Runnable() {

                    @Override
                    public void run() {
                        // Binding needs a live card reference that is still visible when the
                        // posted runnable runs.
                        if (reference != null && reference.get() != null && item.visible) {
                            reference.get().bindData(item, snapshot, null, item.title, deleteIcon, item.selected);
                        }
                    }
                });
            }
        }
    }

    /**
     * Reloads the thumbnail of every card currently in the deck; cards that are off screen are
     * handled when attachItem reloads them.
     */
    private void refreshSnapshots() {
        if (deckView != null && isShowing()) {

            for (int i = 0; i < deckView.getChildCount(); i++) {
                DeckChildView<PageItem> childView = (DeckChildView<PageItem>) deckView.getChildAt(i);
                PageItem item = childView.getAttachedKey();
                loadItemSnapshot(item, new WeakReference<DeckChildView<PageItem>>(childView));
            }
        }
    }


    /**
     * Web client views go through the full-view snapshot path of captureView, while any other
     * client view uses its drawing cache.
     */
    @DebugLog
    protected Bitmap captureClientView(ClientView clientview) {
        if (clientview instanceof MxWebClientView) {
            View contentView = clientview.getView();
            return captureView(contentView, true);
        } else {
            return captureView(clientview.getView(), false);
        }
    }

    /**
     * Created in ensureHandler; handles stateClosed and stateShowing messages and runs the skin
     * recapture.
     */
    private Handler handler;
    /**
     * Runs on its own thread. It waits refreshIntervalMs, then recaptures home and every browser
     * view on the handler's thread. An interrupt during that wait ends the run with no capture. Bitmaps go into the cache
     * synchronously. If the page is still showing, a stateShowing message asks the handler to
     * rebind cards on the handler's thread.
     */
    private Runnable skinRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                Thread.sleep(refreshIntervalMs);
                // The capture is posted to the handler, so view snapshots are taken on the
                // handler's thread rather than on skinThread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (viewManager != null) {
                            captureHomeSnapshot();
                            for (int i = 0; i < viewManager.getGroupCount(); i++) {
                                ClientView clientview = viewManager.getGroup(i).getCurrentView();
                                if (clientview instanceof MxBrowserClientView) {
                                    MxBrowserClientView bv = (MxBrowserClientView) clientview;
                                    Bitmap bitmap = captureClientView(clientview);
                                    LogUtils.warn(LOGTAG, "runnable bg snapshot : url:" + bv.getUrl());
                                    LogUtils.info(LOGTAG, " runnable bg snapshot:" + bv.getUrl() + " " + bv.getGroupId());
                                    if (bitmap == null) {
                                        LogUtils.error(LOGTAG, "runnable bg snapshot failed");
                                    } else {
                                        // Stored under the browser view's own group id without
                                        // resolveGroupId, and synchronously, unlike the putAsync
                                        // calls elsewhere.
                                        ThumbnailCache.getInstance().put(toStoreKey(bv.getGroupId()), bitmap);
                                    }
                                }
                            }
                            // Cards are rebound only when the page is open; otherwise the new
                            // thumbnails wait in the cache for the next show.
                            if (isShowing()) {
                                Message message = new Message();
                                message.what = stateShowing;
                                handler.sendMessage(message);
                            }
                        }
                    }
                });

            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Delay of 30 s before the skin recapture.
     */
    private int refreshIntervalMs = 30 * 1000;
    /**
     * Last skin name passed to setSkinName; a call with the same name is ignored.
     */
    private String lastSkinName = "skinName";
    /**
     * Thread currently waiting to recapture; it is interrupted and replaced when the skin changes
     * again.
     */
    private Thread skinThread = null;


    /**
     * Takes a snapshot of the view and shrinks it into a card thumbnail; it returns null when the
     * capture or the scaling fails, including on OutOfMemoryError.
     */
    private Bitmap captureView(View view, boolean isHome) {
        Bitmap bitmap = null;
        Bitmap source = null;
        if (isHome) {
            try {
                source = ImageUtils.getViewSnapshot(view);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                LogUtils.error(LOGTAG, " setSnapshot:home tab:outOfMemoryError");
            } catch (Exception e) {
                e.printStackTrace();
                LogUtils.error(LOGTAG, " setSnapshot:home tab");
            }
        } else {

            try {
                // The drawing cache is enabled to read the bitmap and disabled again at the end,
                // but only when a bitmap was obtained.
                view.setDrawingCacheEnabled(true);
                source = view.getDrawingCache();
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                LogUtils.error(LOGTAG, " setSnapshot:home tab:outOfMemoryError");
            } catch (Exception e) {
                e.printStackTrace();
                LogUtils.error(LOGTAG, " setSnapshot:home tab");
            }
        }
        if (source != null) {
            // On tablets the whole snapshot is scaled to the card width and drawn onto a white
            // RGB_565 bitmap, so transparent areas show white.
            if (LayoutHost.isTabletLayout()) {//平板
                Bitmap scaled = scaleSnapshot(source);
                bitmap = ImageUtils.drawOnWhiteBackground(scaled, scaled.getWidth(), scaled.getHeight(), Bitmap.Config.RGB_565);
            } else {
                // On phones the top of the page is cropped to card proportions: width is capped at
                // the height, and the crop height is width times scale, capped at the full height.
                float h_scale = computeScale();
                int width = source.getWidth();
                int height = source.getHeight();
                if (width >= height) {
                    width = height;
                }

                // For example a 1080x1920 source with scale 1.2 gives a 1080x1296 crop, which
                // scaleForDensity at density 3 reduces to 432x518.
                int s_h = (int) ((float) width * h_scale);
                int ph = Math.min(s_h, height);
                try {
                    bitmap = Bitmap.createBitmap(source, 0, 0, width, ph, new Matrix(), true);
                    bitmap = scaleForDensity(bitmap);
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    bitmap = null;
                }

            }
            if (context != null && bitmap != null) {
                // Whether the corner pixel is transparent is computed only for the log line below.
                boolean abgr8888 = Color.alpha(bitmap.getPixel(0,0)) == 0;

                LogUtils.error(LOGTAG, "compress.b=" + bitmap.getByteCount()
                        + ",m=" + bitmap.getByteCount() / 1024 / 1024
                        + "cache.size=" + bitmap.getByteCount() * 20 / 1024 /1024
                        + ",density="+density + ",width=" + bitmap.getWidth()
                        + ",height=" + bitmap.getHeight()
                        + "b.width=" + source.getWidth()
                        + ",screen.width=" + ScreenUtils.getScreenWidth(context)
                        + ",color=" + abgr8888
                );
            }

            view.setDrawingCacheEnabled(false);
        }
        return bitmap;
    }

    /**
     * Returns the height-to-width ratio of a card's thumbnail area; the bottom offset of the
     * layout host is subtracted from the card height.
     */
    private float computeScale(){
        float h_scale = 0.0f;
        // A cached ratio is reused only between 0 and 1; a ratio of 1 or more is recomputed on
        // every call.
        if (cachedScale > 0 && cachedScale < 1) {
            h_scale = cachedScale;
        } else {
            int bgbottom = layout.bottomOffset;
            int stackWidth = 0;
            int stackHeight = 0;
            try {
                // The deck's stack rect is read only while showing; a missing deck or stack raises
                // a NullPointerException, which is caught and leads to the fallback.
                if (isShowing()) {
                    stackWidth = deckView.getStackAlgorithm().getStackRect().width();
                    stackHeight = deckView.getStackAlgorithm().getStackRect().height();
                }
            } catch (NullPointerException e) {
                stackWidth = 0;
            }
            if (stackWidth > 0 && stackHeight > 0) {
                // For example a 900x1200 stack with a bottom offset of 120 gives (1200 - 120) /
                // 900 = 1.2.
                h_scale = (float) (stackHeight - bgbottom) / stackWidth;
                cachedScale = h_scale;
            } else {
                int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
                // Fallback from the screen width: 1080 px with a horizontal ratio of 0.1 gives iw
                // 972, and a bottom offset of 100 gives 872 / 972, about 0.90; this value is not
                // cached.
                int iw = screenWidth - (int) (screenWidth * layout.horizontalRatio);
                h_scale = ((float) iw - (float) bgbottom) / iw;
            }
        }
        return h_scale;
    }

    /**
     * Returns the screen area left for a card on tablets.
     */
    private Rect getScreenRect() {
        Rect targetRect = new Rect(0, 0, context.getResources().getDisplayMetrics().widthPixels, context.getResources().getDisplayMetrics().heightPixels);
        // The horizontal inset is horizontalRatio times the screen height, on each side: 1600x2560
        // with ratio 0.1 insets 256 px left and right, leaving 1088 px of width.
        targetRect.inset((int) (layout.horizontalRatio * targetRect.height()), layout.verticalInset);
        return targetRect;
    }

    /**
     * Scales a tablet snapshot to the card width from getScreenRect, keeping its aspect ratio;
     * returns null for a null input or on OutOfMemoryError.
     */
    private Bitmap scaleSnapshot(Bitmap bitmap) {
        Bitmap originSnapshot = null;
        if (bitmap != null) {
            float width = 0;
            float height = 0;
            try {
                if (isShowing()) {
                    width = getScreenRect().width();
                    height = bitmap.getHeight() * (width * 1f / bitmap.getWidth());
                }
            } catch (NullPointerException e) {
                width = 0;
            }
            LogUtils.error(LOGTAG,"width=" + width + ",height=" + height + "b.width=" + bitmap.getWidth() + ",b.height=" + bitmap.getHeight());

            // While the page is hidden, or when the size could not be computed, the snapshot is
            // halved in each dimension instead.
            if ((width == 0) || (height == 0)) {
                width = bitmap.getWidth() / 2;
                height = bitmap.getHeight() / 2;
            }

            try {
                originSnapshot = ImageUtils.scaleToFit(bitmap, (int)width, (int)height);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                originSnapshot = null;
            }
        }
        return originSnapshot;
    }

    /**
     * Shrinks a thumbnail by a factor picked from the screen density, so thumbnails on dense
     * screens stay small in memory.
     */
    private Bitmap scaleForDensity(Bitmap sourceBitmap) {
        if (sourceBitmap == null) {
            return null;
        }
        float h_scale = 1.0f;
        try {
            // Density 1.5 scales by 0.8, exactly 2 by 0.6, above 2 by 0.4, and any other value by
            // 1/density, for example 1.0 keeps the size and 0.75 enlarges by a third.
            if (density == 1.5f){
                h_scale = 0.8f;
            }
            else if (density > 2.0f){
                h_scale = 0.4f;
            }
            else if (density == 2.0f){
                h_scale = 0.6f;
            }
            else {
                h_scale = 1.0f / density;
            }
            Matrix matrix = new Matrix();
            matrix.postScale(h_scale, h_scale);
            Bitmap bitmap = Bitmap.createBitmap(sourceBitmap, 0, 0,  sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, true);
            return  bitmap;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        //缩放失败时返回原图
        return sourceBitmap;
    }

    /**
     * Sets where the home card goes in the next loadItems, relative to the current group count; it
     * must run before loadItems.
     */
    private void restoreHomeIndex() {

        // From the main screen home always goes after all groups.
        if (source == SOURCE_FROM_MAIN) {
            homeIndex = viewManager.getGroupCount();
        } else {
            int count = viewManager.getGroupCount();
            // With zero or one group, home goes first.
            if (count == 0 || count == 1) {
                homeIndex = -1;
            } else if (homeIndex == viewManager.getGroupCount()) {
                homeIndex = homeIndex - 2;
            } else if (homeIndex != viewManager.getGroupCount() - 1) {
                for (int boundIndex = savedGroupIds.size() - 1; boundIndex >= 0; boundIndex--) {
                    String key = savedGroupIds.get(boundIndex);
                    int index = viewManager.indexOfGroupId(key);
                    if (index != -1) {
                        homeIndex = index;
                        break;
                    }
                }
            } else {
                // Reached when homeIndex is count - 1, which moves home one place back.
                homeIndex = homeIndex - 1;
            }
        }
        LogUtils.error(LOGTAG, "restore.homeIndex=" + homeIndex + ",size=" + viewManager.getGroupCount());
    }

    /**
     * Puts the home card after every group on the next loadItems.
     */
    public void resetHomeIndex() {
        homeIndex = viewManager.getGroupCount();
    }


    /**
     * Records the group ids of the cards before the home card, stopping at home; without a home
     * card every item's group id is saved.
     */
    private void saveGroupIds() {
        savedGroupIds.clear();
        PageItem item;
        for (int i = 0; i < items.size(); i++) {
            item = items.get(i);
            if (item == homeItem) {
                break;
            }
            savedGroupIds.add(item.groupId);
        }
        LogUtils.error(LOGTAG, "save.homeIndex=" + homeIndex + ",size=" + getItemCount());

    }

    /**
     * Runs on the handler's thread after hideMultiWindow; it does nothing when no container
     * exists.
     */
    private void removeContainer() {
        if (container != null) {
            // The overlay is made fully transparent before its views are taken down.
            layoutParams.alpha = 0;
            windowManager.updateViewLayout(container, layoutParams);

            if (deckView != null) {
                deckView.removeAllViews();
            }
            container.removeAllViews();
            windowManager.removeView(container);
            container = null;
            rootLayout = null;
            deckView = null;
            toolbarTop = null;

            // Group ids must be saved before items is cleared, because restoreHomeIndex relies on
            // them at the next show.
            saveGroupIds();
            items.clear();
            selectedIndex = -1;
        }
    }

    /**
     * The multi-window guide is scheduled on every call, even when the page is not showing.
     */
    public void hideMultiWindow() {
        HomeGuideHelper.getInstance().scheduleMultiWindowGuide();
        if (container != null && isShowing()) {
            // attached turns false right away so snapshot work stops and a new show can start,
            // while the window itself is removed later by the stateClosed message.
            attached = false;
            handler.sendEmptyMessage(stateClosed);
            BusProvider.getInstance().post(new ImmersiveModeEvent());
            BusProvider.getInstance().unregister(this);
        }
    }

    /**
     * Grows a card to fill the deck above the bottom toolbar, moves the other cards aside, and
     * hides the page when the growth ends; a null item means the home card, and a card with no
     * view closes at once.
     */
    private void animateItemOut(PageItem item) {
        PageItem selectedItem = null;
        if (item == null) {
            selectedItem = homeItem;
        } else {
            selectedItem = item;
        }
        DeckChildView<PageItem> selectedView = deckView.findChildView(selectedItem);
        if (selectedView == null) {
            hideMultiWindow();
            return;
        }

        // Children are walked from last to first: before the selected card is reached selectIndex
        // is -1, so every later card slides right by its own width; after it, earlier cards return
        // to translationX 0 in 250 ms.
        int count = deckView.getChildCount() - 1;
        int selectIndex = -1;
        for (int i = count; i >= 0; i--) {
            DeckChildView<PageItem> view = (DeckChildView<PageItem>) deckView.getChildAt(i);

            if (view == selectedView) {
                selectIndex = i;

                // The bottom toolbar's background height is left uncovered, so the card stops
                // above that toolbar.
                int bottom_height = context.getResources().getDimensionPixelSize(R.dimen.tb_bg_height);
                AnimatorDiff diff = new AnimatorDiff(view, deckView, bottom_height);
                LogUtils.error(LOGTAG, "diff=" + diff.toString());
                final DeckChildView<PageItem> temp = view;

                final float targetY = diff.translationY;

                view.animate()
                        .scaleX(diff.scaleX)
                        .scaleY(diff.scaleY)
                        .translationX(diff.translationX)
                        .setInterpolator(new AccelerateInterpolator())//加速
                        .translationY(targetY)
                        .setDuration(500)
                        .setListener(new AnimatorListenerAdapter() {

                            // The top toolbar fades out in 50 ms while the card grows.
                            @Override
                            public void onAnimationStart(Animator animation) {
                                toolbarTop.animate().alpha(0).setDuration(50).start();
                            }

                            // After 500 ms of growth the card fades in 100 ms, but hideMultiWindow
                            // is called right away without waiting for the fade.
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                temp.animate().alpha(0).setListener(null)
                                        .setDuration(100).start();
                                LogUtils.error(LOGTAG, "⇠ Animation End");
                                hideMultiWindow();
                            }
                        }).start();
            } else if (selectIndex < i) {
                float fromX = view.getX();
                float toX = fromX + view.getWidth();
                view.animate().x(toX).setDuration(500).start();
            } else if (selectIndex > i) {
                view.animate().translationX(0).setDuration(250).start();
            }
        }
    }


    /**
     * Plays the opening animation: the selected card starts at full-deck size and shrinks to its
     * place in the stack, and the cards after it slide in from the right.
     */
    private void animateIn() {

        // stackIndex starts past the last child, so only cards that come after the selected one
        // take the slide branch.
        int stackIndex = deckView.getChildCount();

        for (int i = 0; i < deckView.getChildCount(); ++i) {
            final DeckChildView<PageItem> deckChildView = (DeckChildView<PageItem>) deckView.getChildAt(i);
            if (deckChildView.getSelectedState()) {
                stackIndex = i;
                ItemState s = deckChildView.getDeckChildViewTransform();
                // The start transform is taken from the first child's geometry, not from the
                // selected card's, with no toolbar margin.
                AnimatorDiff diff = new AnimatorDiff(deckView.getChildAt(0), deckView);
                // The top toolbar is hidden while the card shrinks and shown again when the shrink
                // ends.
                toolbarTop.setVisibility(View.GONE);
                deckChildView.setScaleX(diff.scaleX);
                deckChildView.setScaleY(diff.scaleY);
                deckChildView.setTranslationX(diff.translationX);

                deckChildView.setTranslationY(diff.translationY);
                // Only scale and translationX are animated back to the stack transform, over 300
                // ms.
                deckChildView.animate()
                        .scaleX(s.scale)
                        .scaleY(s.scale)
                        .translationX(s.translationX)
                        .setDuration(300)
                        .setListener(new AnimatorListenerAdapter() {

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                if (toolbarTop != null) {
                                    toolbarTop.setVisibility(View.VISIBLE);
                                }
                            }
                        })
                        .start();
            }
            else if (stackIndex < i) {

                float fromX = deckChildView.getX();
                // The card is moved one card width to the right before its slide starts.
                deckChildView.setX(fromX + deckChildView.getWidth());

                // The target translationX is 1.3 times the card's X before the shift, for example
                // X 200 gives 260.
                float toX = fromX * 1.3f;
                deckChildView
                        .animate()
                        .translationX(toX)
                        .setDuration(300)
                        .setListener(new AnimatorListenerAdapter() {

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                DeckChildView<PageItem> child = deckChildView;
                                Rect rect = new Rect();
                                child.getGlobalVisibleRect(rect);
                                // When the slide ends, the card's transform bounds are updated
                                // from its on-screen rect so later hit tests and animations use
                                // where it actually stopped.
                                child.getDeckChildViewTransform().updateBounds(rect);
                            }
                        })
                        .start();
            }

        }
    }

    /**
     * The listener is used without null checks when a card is picked or dismissed, so it must be
     * set before show.
     */
    public void setListener(MultiWindowEventListener listener) {
        this.listener = listener;
    }

    /**
     * Computes the scale and translation that make fromView, scaled about its centre, cover
     * toView's box with barHeight left off the bottom.
     */
    class AnimatorDiff {
        View fromView;
        View toView;
        float scaleX;
        float scaleY;
        float translationX;
        float translationY;
        float barHeight = 0;

        AnimatorDiff(View from, View to) {
            this(from, to, 0);
        }

        /**
         * The third argument is the strip kept free at the bottom of toView, 0 with the
         * two-argument constructor.
         */
        AnimatorDiff(View from, View to, float bottom) {
            fromView = from;
            toView = to;
            barHeight = bottom;
            calculate();
        }

        /**
         * Reads the current left, top, width and height of both views, so both must already be
         * laid out.
         */
        void calculate() {
            float fw = toView.getWidth();
            float f_w = fromView.getWidth();
            float f_f_h = fromView.getHeight();
            float fh = toView.getHeight() - barHeight;

            float fromX = fromView.getLeft();
            float fromY = fromView.getTop();
            float toX = toView.getLeft() ;
            float fitY = toView.getTop();

            scaleY = fh / f_f_h;
            scaleX = fw / f_w;

            // Scaling about the centre shifts the left edge by (1 - scale) * width / 2, which is
            // taken back out; for example an 800 px card at left 140 filling a 1080 px box at left
            // 0 gives scale 1.35 and translation 0.
            translationX = toX - fromX - ((1 - fw / f_w) * f_w / 2);
            translationY = fitY - fromY - ((1 - fh / f_f_h) * f_f_h / 2);
        }

        @Override
        public String toString() {
            return "AnimatorDiff{" +
                    "mScaleX=" + scaleX +
                    ", mScaleY=" + scaleY +
                    ", mTranslateX=" + translationX +
                    ", mTranslateY=" + translationY +
                    '}';
        }
    }

    /**
     * Listenter
     */
    public interface MultiWindowEventListener {
        /**
         * Called when a card other than home is picked; the page then animates closed.
         */
        public void onGroupSelected(ClientViewManager.ClientViewGroup group);

        /**
         * Called after a card is removed; isLast is true when no cards remain in the list.
         */
        void onGroupClosed(ClientViewManager.ClientViewGroup group, boolean isLast);

        /**
         * Called by the close-all button before the home card animates out and the thumbnail cache
         * is cleared.
         */
        public void onCloseAllWindow();

        /**
         * Called for the home button and for picking the home card.
         */
        public void onNewTab();

    }

    /**
     * Acts only when the orientation really changes: an open page is relaid out, and a closed one
     * only reinitialises the layout host so the next show uses the new geometry.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        int o = newConfig.orientation;
        if (orientation != o) {
            if(attached) {
                relayout();
            } else {
                LayoutHost.init(context);
            }
            orientation = o;
        }

    }

    /**
     * Keeps the deck at the current card across the rotation: the position is read before reset
     * and restored after the layout host is rebuilt.
     */
    private void relayout() {
        selectedIndex = deckView.getCurrentChildIndex();
        deckView.reset();
        LayoutHost.init(context);
        deckView.setScrollToChildIndex(selectedIndex);
        deckView.invalidate();
    }

    /**
     * Clears the cache, removes an open window and drops the held references; init must run again
     * before another show.
     */
    public void onDestory() {
        ThumbnailCache.getInstance().clear();
        if(isShowing()) {
            removeContainer();
        }
        viewManager = null;
        windowManager = null;
        inflater = null;
        snapshotView = null;
        homeSnapshot = null;
        listener = null;
        if (contextRef != null) {
            contextRef.clear();
            contextRef = null;
        }
    }

    /**
     * Captures a web client view through the full-view snapshot path and caches it under its own
     * group id, only when a bitmap came back and the view still has a web view.
     */
    public void updateSnapshot(MxWebClientView clientview) {
        Bitmap bitmap = captureView(clientview, true);
        if(bitmap != null && clientview.getWebView() != null) {
            ThumbnailCache.getInstance().putAsync(toStoreKey(clientview.getGroupId()), bitmap);
        }
    }

    /**
     * A new skin name empties the thumbnail cache and restarts the delayed recapture, interrupting
     * any earlier capture thread still waiting.
     */
    public void setSkinName(String skinName) {
       LogUtils.warn(LOGTAG,"skinName:" + skinName + " last:" + lastSkinName );
        if(skinName.equals(lastSkinName)) {
            return;
        }
        lastSkinName = skinName;
        if(skinThread != null){
            skinThread.interrupt();
            skinThread = null;
        }
        ThumbnailCache.getInstance().clear();
        skinThread = new Thread(skinRunnable);
        skinThread.start();
    }

    /**
     * One card in the deck; the fields are set when loadItems builds it, and selected and visible
     * change while the page is open.
     */
    class PageItem {
        /**
         * True while the deck shows the card; pending binds check it before drawing.
         */
        public boolean visible = true;
        /**
         * Marks the card the switcher returns to on back press.
         */
        public boolean selected = false;
        public String title;
        public String groupId;
        public String url;
        /**
         * The group's hash code, or the hash of the URL for the home card; equals compares only
         * this value.
         */
        public int id;

        @Override
        public String toString() {
            return "visible:" + visible +
                    " title:" + title + " url:" + url + " groupId:" + groupId + " hashCode:" + id + " select:" + selected;
        }

        /**
         * Two items are equal when their ids match; items.indexOf and items.remove use this, while
         * indexOfItem and selectItem compare by reference.
         */
        @Override
        public boolean equals(Object obj) {
            return id == ((PageItem) obj).id;
        }
    }
}
