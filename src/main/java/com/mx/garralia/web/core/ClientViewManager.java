/*
 * Keeps an ordered list of groups, each holding a back/forward history of client views, and tracks
 * the active group through activeIndex. Adding, activating or navigating a view goes through a
 * group, which updates its own position and then calls setActivityView or switchView. Those
 * methods hand the view to the ClientViewHost, tell the listener, and, for browser views, report
 * the URL and activeIndex to WebViewGroupManager. Creating or removing a group fires
 * onClientViewGroupChange. A static counter records the largest group count reached by any
 * instance.
 */
package com.mx.garralia.web.core;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.mx.garralia.config.AppEnvironment;
import com.mx.garralia.multiwindow.ThumbnailCache;
import com.mx.garralia.website.WebViewGroupManager;
import com.mx.brisarex.log.LogUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * ClientView的管理类，管理抽象的组对象，负责控制ClientView在视图中的显示。
 */
public class ClientViewManager<T extends ClientView> {
    private static final String LOGTAG = "ClientViewManager";

    /**
     * onClientViewGroupChange fires after a group is created or removed; onClientViewChanged fires
     * after a view is handed to the host.
     */
    public interface ClientViewChangeListener<T extends ClientView> {
        public void onClientViewGroupChange();

        public void onClientViewChanged(T view);
    }

    private static final String STORE_KEY_NUM_GROUPS = "groups";
    private static final String STORE_KEY_CURRT_GROUP = "current_group";
    private static final String STORE_KEY_GROUP_PREFIX = "groupid";

    private ClientViewChangeListener<T> listener = null;
    /**
     * List positions are the indexes that activeIndex, activateGroup, removeGroup and getGroup
     * use, so inserting or removing a group shifts every later index.
     */
    private ArrayList<ClientViewGroup> groups = new ArrayList<>(3);

    /**
     * Static high-water mark of the group count, shared by all managers; nothing here lowers it.
     */
    public static int maxGroupCount = 0;

    /**
     * -1 means no group is active; otherwise it should index groups, and getActiveView throws when
     * it does not.
     */
    private int activeIndex = -1;

    private ClientViewHost container = null;

    private Activity activity = null;

    private final File thumbnailDir;

    private static final int ANIMATION_STATE_GO_FORWARD = 1;
    private static final int ANIMATION_STATE_GO_BACK = 2;

    private static long lastGroupTime = 0;

    /**
     * Ids strictly increase: two calls in millisecond 5000 give "5000" and "5001", and a clock
     * that steps back still gets lastGroupTime + 1. The method is synchronized so two threads
     * cannot read the same lastGroupTime.
     */
    private static synchronized String nextGroupId() {
        long time = System.currentTimeMillis();
        if (time <= lastGroupTime)
            time = lastGroupTime + 1;
        lastGroupTime = time;
        return "" + time;
    }

    /**
     * Inner class so that it can call the manager's setActivityView and switchView. currentIndex
     * is the position of the shown view in views, and it is -1 while the list is empty.
     */
    public class ClientViewGroup {
        boolean enabled = true; // default is enabled
        String groupId = null;
        int currentIndex = -1;
        ArrayList<T> views = new ArrayList<T>();

        public boolean canGoBack() {
            return currentIndex > 0;
        }

        public boolean canGoForward() {
            // False on an empty group (-1 < -1) and on a group with one view (0 < 0).
            return currentIndex < (views.size() - 1);
        }

        public ClientViewGroup() {
            // The id is the current time in milliseconds, moved past the last id handed out so
            // that two groups made in the same millisecond do not share an id.
            groupId = nextGroupId();
        }

        public ClientViewGroup(String id) {
            groupId = id;
        }

        public String getGroupId() {
            if (groupId == null) {
                throw new IllegalStateException("group id not be set yet");
            }
            return groupId;
        }

        /**
         * With isContainer true, a view already in the list just becomes current. Otherwise the
         * lookup is skipped and the view is always treated as new. Example: views [A,B,C] with
         * currentIndex 0, adding new D makes currentIndex 1, removes C and then B (destroying
         * each), and appends D, giving [A,D].
         */
        public void addView(T view, boolean show, boolean isContainer) {
            int pos = -1;
            if (isContainer)
                pos = views.indexOf(view);

            LogUtils.warn(LOGTAG, "addView pos=" + pos + ";view=" + view + ";active=" + show);
            if (pos < 0) {
                currentIndex++;
                // drop the forward history behind the new current position
                if (currentIndex != views.size()) {
                    // Removing from the end downward keeps the indexes still to be visited valid.
                    for (int i = views.size() - 1; i >= currentIndex; i--)
                        views.remove(i).destory();
                }

                view.setGroupId(groupId);
                // The key joins the group's and the view's hash codes, for example 12 and 345 give
                // "multi12345".
                view.setStoreKey(makeStoreKey(hashCode(), view.hashCode()));
                views.add(view);
            } else {
                // The list is left as it is, so views after pos stay reachable with goForward.
                currentIndex = pos;
            }
            // setActivityView reports the manager's activeIndex, not this group's position, so
            // callers set activeIndex first.
            if (show)
                setActivityView(view);
        }

        boolean containsView(T view) {
            return views.indexOf(view) >= 0;
        }

        /**
         * Returns null when the group is empty (currentIndex -1).
         */
        public T getCurrentView() {
            return currentIndex >= 0 && currentIndex < views.size() ? views
                    .get(currentIndex) : null;
        }

        void showView(T view, boolean fullscreen) {
            if (fullscreen) {
                // After the clear, the view becomes the only entry, at index 0.
                destroyViews();
            }
            appendView(view);
        }

        void appendView(T view) {
            // Passing isContainer true means a view already in the group is shown again rather
            // than added twice.
            addView(view, true, true);
        }

        public void goBack() {
            if (canGoBack()) {
                T from = views.get(currentIndex);
                // The index is moved before switchView, so anything reading the group during the
                // switch already sees the new position.
                T to = views.get(--currentIndex);
                switchView(from, to, ANIMATION_STATE_GO_BACK);
            }
        }

        public void goForward() {
            if (canGoForward()) {
                T from = views.get(currentIndex);
                T to = views.get(++currentIndex);
                switchView(from, to, ANIMATION_STATE_GO_FORWARD);
            }
        }

        /**
         * Afterwards the group is empty with currentIndex -1, so getCurrentView returns null until
         * a view is added.
         */
        public void destroyViews() {
            for (int n = 0; n < views.size(); n++) {
                T view = views.get(n);
                // MultiWindowPage stores a group's thumbnail under "max" + group id
                removeStoreKey(com.mx.garralia.multiwindow.MultiWindowPage.getInstance().toStoreKey(groupId));
                view.destory();
            }

            views.clear();
            currentIndex = -1;
        }

        private void removeStoreKey(String key) {
            // Cached thumbnails are dropped only on phones, and this is a no-op elsewhere.
            if (AppEnvironment.getInstance().isPhone())
                ThumbnailCache.getInstance().remove(key);
        }
    }

    /**
     * The listener must not be null, because group changes call it without a check.
     */
    public ClientViewManager(Activity parent, ClientViewHost host, ClientViewChangeListener<T> listener) {
        this.container = host;
        this.listener = listener;
        this.activity = parent;

        thumbnailDir = activity.getDir("thumbnails", Context.MODE_PRIVATE);

        if (maxGroupCount < groups.size())
            maxGroupCount = groups.size();
    }

    public final ClientViewGroup addView(T view, boolean show) {
        // Appends the new group after all existing ones.
        return addView(view, show, groups.size());
    }

    public final ClientViewGroup addView(T view, boolean show, int pos) {
        return createNewGroup(view, show, pos, null);
    }

    /**
     * TextUtils.isEmpty treats null and "" alike, so either gets a generated id. pos must lie in
     * 0..size, or ArrayList.add throws. With show, activeIndex is set before activeClientView, so
     * setActiveView finds this new group and shows the view in it. Without show, the view is
     * stored but not displayed, and activeIndex is left as it was.
     */
    public final ClientViewGroup createNewGroup(T view, boolean show, int pos, String groupId) {
        LogUtils.info(LOGTAG, "createNewGroup view=" + view + ";active=" + show + ";index=" + pos);
        ClientViewGroup group;
        if (TextUtils.isEmpty(groupId))
            group = new ClientViewGroup();
        else
            group = new ClientViewGroup(groupId);

        groups.add(pos, group);

        if (show) {
            activeIndex = pos;
            activeClientView(view);
        } else {
            group.addView(view, false, true);
        }
        if (maxGroupCount < groups.size())
            maxGroupCount = groups.size();

        if (view instanceof MxBrowserClientView) {
            String url = ((MxBrowserClientView) view).getUrl();
            // An app id equal to this string marks the site as an outside URL for
            // WebViewGroupManager.
            boolean isOutSideUrl = "com.mx.garralia.outside".equals(((MxBrowserClientView) view).getAppId());
            WebViewGroupManager.getInstance().addWebsite(group.groupId, url, isOutSideUrl, activeIndex);
        }

        listener.onClientViewGroupChange();

        return group;
    }

    /**
     * Each removeGroup call destroys that group's views and notifies the listener, so the listener
     * fires once per group. No group is activated along the way.
     */
    public final void clearGroups() {
        if (groups.size() <= 0)
            return;

        while (0 < groups.size())
            removeGroup(0, false);

        activeIndex = -1;
    }

    /**
     * activeIndex is adjusted before the removal. Example with 4 groups: active 2, remove 2 leaves
     * 2, so the next group slides in. Active 3, remove 3 gives 2. Active 3, remove 1 gives 2.
     * Removing index 0 gives 0 unless a later group is active.
     */
    public final void removeGroup(int index, boolean activeNext) {
        LogUtils.info(LOGTAG, "removeGroup index=" + index);
        // An empty manager returns silently, while an index out of range throws.
        if (groups.size() <= 0)
            return;

        if (index < 0 || index >= groups.size())
            throw new IllegalStateException("invalid groud index[" + index + "]");

        if (groups.size() == 1)
            activeIndex = -1;
        else if (index == 0 && activeIndex <= 0)
            activeIndex = 0;
        else if (index == activeIndex) {
            if (index == getGroupCount() - 1)
                activeIndex = index - 1;
            else
                activeIndex = index;
        } else if (index < activeIndex)
            activeIndex--;

        // activeIndex was already moved, so the group that slides into that slot is the one
        // activated when activeNext is true.
        ClientViewGroup group = groups.remove(index);
        group.destroyViews();

        // The listener fires after the group's views are destroyed and before any new group is
        // activated.
        listener.onClientViewGroupChange();

        if (activeNext && activeIndex >= 0
                && activeIndex < groups.size()) {
            activateGroup(activeIndex);
        }
    }

    public final ClientViewGroup getActiveGroup() {
        if (activeIndex == -1 || groups.size() == 0)
            return null;
        ClientViewGroup group = groups.get(activeIndex);
        return group;
    }

    /**
     * Returns null when there are no groups. It throws when groups exist but none is active, which
     * happens after createNewGroup without show on an empty manager.
     */
    public final T getActiveView() {
        T view = null;
        if (groups.size() > 0) {
            if (activeIndex < 0 || activeIndex >= groups.size())
                throw new IllegalStateException("invalid activite groud id [" + activeIndex + "]");

            ClientViewGroup group = groups.get(activeIndex);
            view = group.getCurrentView();
        }

        return view;
    }

    /**
     * A group with no current view changes nothing, and activeIndex keeps its old value. Otherwise
     * activeIndex is set before setActivityView so that the reported index matches.
     */
    public final void setActiveGroup(ClientViewGroup group) {
        LogUtils.info(LOGTAG, "setActiveGroup group=" + group);
        int pos = groups.indexOf(group);
        T view = group.getCurrentView();
        if (view != null) {
            activeIndex = pos;
            setActivityView(view);
            if (view instanceof MxBrowserClientView) {
                String url = ((MxBrowserClientView) view).getUrl();
                WebViewGroupManager.getInstance().refreshUrl(group.getGroupId(), url, activeIndex);
            }
        }
    }

    /**
     * The host shows the view first, then the listener hears of it, then a browser view's URL is
     * reported.
     */
    private void setActivityView(T view) {
        LogUtils.info(LOGTAG, "setActivityView view=" + view);
        container.showClientView(view);
        listener.onClientViewChanged(view);

        if (view instanceof MxBrowserClientView) {
            String url = ((MxBrowserClientView) view).getUrl();
            WebViewGroupManager.getInstance().refreshUrl(view.getGroupId(), url, activeIndex);
        }
    }

    private void switchView(T from, T to, int state) {
        // Only the destination is used: the host shows it and the listener is told.
        container.showClientView(to);

        listener.onClientViewChanged(to);

        if (to instanceof MxBrowserClientView) {
            String url = ((MxBrowserClientView) to).getUrl();
            WebViewGroupManager.getInstance().refreshUrl(to.getGroupId(), url, activeIndex);
        }
    }

    public final int getGroupCount() {
        return groups.size();
    }

    public final void activateGroup(int index) {
        // With 3 groups only 0, 1 and 2 are accepted.
        if (index < 0 || index > groups.size() - 1) {
            throw new IllegalStateException("specify groud id not exist [" + index + "]");
        }
        ClientViewGroup group = groups.get(index);
        setActiveGroup(group);
    }

    public final void activeClientView(T clientView) {
        LogUtils.info(LOGTAG, "activeClientView view=" + clientView);
        setActiveView(clientView, false);

        if (clientView instanceof MxBrowserClientView) {
            String url = ((MxBrowserClientView) clientView).getUrl();
            WebViewGroupManager.getInstance().refreshUrl(clientView.getGroupId(), url, activeIndex);
        }
    }

    /**
     * With no active group, addView creates and shows a new group at the end. createNewGroup sets
     * activeIndex before calling back here, so the nested call finds that group and does not
     * recurse again. activeIndex is then pinned to 0, which is the new group's index when the
     * manager was empty.
     */
    public final void setActiveView(T view, boolean fullscreen) {
        ClientViewGroup group = getActiveGroup();
        if (group != null) {
            group.showView(view, fullscreen);
        } else {
            addView(view, true);
            activeIndex = 0;
        }
    }

    public final boolean isActiveView(T clientView) {
        ClientViewGroup group = getActiveGroup();
        if (group == null)
            return false;
        // Compares references, not equals.
        return group.getCurrentView() == clientView;
    }

    public final ClientViewGroup getGroup(int position) {
        return position < 0 || position >= groups.size() ? null : groups.get(position);
    }

    /**
     * Linear scan that returns the first match. A null id matches nothing, since equals(null) is
     * false.
     */
    public final ClientViewGroup getGroupById(String groudId) {
        ClientViewGroup group = null;
        for (int i = 0; i < groups.size(); i++) {
            group = groups.get(i);
            if (group.groupId.equals(groudId))
                return group;
        }
        return null;
    }

    public final int indexOfGroupId(String groudId) {
        for (int i = 0; i < groups.size(); i++) {
            ClientViewGroup group = groups.get(i);
            if (group.groupId.equals(groudId))
                return i;
        }
        return -1;
    }

    public final int getActiveIndex() {
        return activeIndex;
    }

    /**
     * Returns the index of the first group whose history holds the view, or -1.
     */
    public int indexOfView(T clientView) {
        for (int i = 0; i < groups.size(); i++) {
            ClientViewGroup group = groups.get(i);
            if (group.containsView(clientView))
                return i;
        }
        return -1;
    }

    /**
     * Destroys every group's views but keeps the groups and activeIndex, so each group stays
     * listed with no current view.
     */
    public void releaseGroups() {
        for (int i = 0; i < groups.size(); i++) {
            ClientViewGroup group = groups.get(i);
            group.destroyViews();
        }
    }

    public int indexOfGroup(ClientViewGroup group) {
        if (group == null || groups.size() <= 0)
            return -1;
        return groups.indexOf(group);
    }

    private String makeStoreKey(int groupHashCode, int hashCode) {
        return "multi" + groupHashCode + hashCode;
    }

}
