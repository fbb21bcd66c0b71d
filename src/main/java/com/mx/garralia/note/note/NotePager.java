/*
 * Hosts the notes home screen: it inflates a NoteHomeView, turns taps on its group labels and note
 * entries into NoteLauncher navigation, and drives a three-button toolbar for sync, search and new
 * note. The sync icon on the toolbar's right menu is worked out from the shared syncSuccess flag,
 * the guest state and a storage-limit check. onSyncEvent writes that flag, and refreshSyncState
 * and initToolbar read it. A sync started from the toolbar spins the icon until a matching
 * SyncEvent stops it. The fragment stays on the event bus from onCreate to onDestroy, and the home
 * list reloads on resume, on being unhidden and on sync, favicon and skin events.
 */
package com.mx.garralia.note.note;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.config.AppEnvironment;
import com.mx.garralia.config.DialogFactory;
import com.mx.garralia.core.ToolbarBaseFragment;
import com.mx.garralia.database.BrowserDatabase;
import com.mx.garralia.event.FaviconEvent;
import com.mx.garralia.event.SkinEvent;
import com.mx.garralia.event.SyncEvent;
import com.mx.garralia.guide.GuideManager;
import com.mx.garralia.main.KeyEventHandler;
import com.mx.garralia.note.Note;
import com.mx.garralia.note.NoteLauncher;
import com.mx.garralia.note.db.TrashDbHelper;
import com.mx.garralia.note.sync.NoteSync;
import com.mx.garralia.note.utils.NoteUtils;
import com.mx.garralia.note.utils.RotationAnimator;
import com.mx.garralia.skinlib.loader.SkinLoader;
import com.mx.garralia.statistics2.FlurryAnalytics;
import com.mx.garralia.sync.ImportAlertController2;
import com.mx.garralia.sync.SyncResult;
import com.mx.garralia.utils.ActivityUtils;
import com.mx.garralia.widget.MxToolBar;
import com.mx.garralia.widget.SnackbarManager;
import com.mx.brisarex.bus.BusProvider;
import com.mx.brisarex.log.ApplicationHolder;
import com.mx.brisarex.log.AppUtils;
import com.mx.brisarex.log.LogUtils;
import com.squareup.otto.Subscribe;

import hugo.weaving.DebugLog;

public class NotePager extends ToolbarBaseFragment implements KeyEventHandler {
    private static final String TAG = "NotePager";
    /**
     * Set in createContentView2; later handlers call reload on it, so it must not be used before
     * the content view exists.
     */
    private NoteHomeView homeView = null;
    private View rootView = null;
    /**
     * Banner that refreshSyncState shows only when storage is over the limit.
     */
    private TextView conflictLabel = null;
    /**
     * Mirrors the last onHiddenChanged value; it is only logged, never used to decide anything.
     */
    private boolean hidden = false;
    /**
     * Holds the value passed to setKeyLocked; when true, a finished foreground sync is not
     * announced unless the current activity is a NoteActivity.
     */
    private boolean userVisible = false;
    /**
     * Outcome of the most recent handled sync; it starts true so the success icon shows before any
     * sync has run.
     */
    private boolean syncSuccess = true;

    @DebugLog
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering here and unregistering in onDestroy keeps the @Subscribe handlers below
        // active for the whole fragment lifetime, including while its view is hidden.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BusProvider.getInstance().unregister(this);
    }

    @Nullable
    @DebugLog
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public View createContentView2(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        LogUtils.warn(TAG, "onCreateContendView");
        // Inflated with a null parent, so the layout root's own layout params are not resolved
        // against a container here.
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.note_pager, null);
        conflictLabel = (TextView) rootView.findViewById(R.id.note_conflict_label_tv);
        homeView = (NoteHomeView) rootView.findViewById(R.id.note_homeview_id);
        homeView.populate();
        homeView.setItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each clickable row carries its meaning in its tag: an Integer is one of the
                // NoteHomeView group-label commands and a Note is an entry. A null tag or a tag of
                // any other type does nothing.
                Object tag = v.getTag();
                if (tag != null) {
                    if (tag instanceof Integer) {
                        int value = (int) tag;

                        if (value == NoteHomeView.COMMAND_SHORTCUT_GROUP_LABEL) {
                            Bundle fragmentArgs = new Bundle();
                            // Opens the shortcut group as a list under a fixed parent id; the
                            // number passed to openFragment selects which fragment NoteLauncher
                            // opens.
                            fragmentArgs.putString("parent_id", "00000003-0000-0000-0000-000000000000");
                            NoteLauncher.openFragment(getActivity(), 48, fragmentArgs);
                        } else if (value == NoteHomeView.COMMAND_FOLDER_GROUP_LABEL) {
                            Bundle fragmentArgs = null;
                            // Only tablets get an argument bundle; on phones openFragment receives
                            // null args.
                            if (AppEnvironment.getInstance().isTablet()) {
                                fragmentArgs = new Bundle();
                                fragmentArgs.putInt("open_fragment_type", 128);
                            }
                            NoteLauncher.openFragment(getActivity(), 64, fragmentArgs);
                        } else if (value == NoteHomeView.COMMAND_TRASH_GROUP_LABEL) {
                            Bundle fragmentArgs = new Bundle();
                            // The trash group opens a list under its own fixed parent id.
                            fragmentArgs.putString("parent_id", "00000002-0000-0000-0000-000000000000");
                            NoteLauncher.openFragment(getActivity(), 32, fragmentArgs);
                        } else if (value == NoteHomeView.COMMAND_RECENTLY_GROUP_LABEL) {
                            Bundle fragmentArgs = new Bundle();
                            NoteLauncher.openFragment(getActivity(), 192, fragmentArgs);
                        }
                    } else if (tag instanceof Note) {
                        Note note = Note.class.cast(tag);
                        // filterType 0 entries open as a list with their own noteId as parent_id,
                        // and filterType 1 entries open as items. Other filterType values are
                        // ignored.
                        if (note.filterType == 0) {
                            Bundle fragmentArgs = new Bundle();
                            fragmentArgs.putString("parent_id", note.noteId);
                            NoteLauncher.openFragment(getActivity(), 80, fragmentArgs);
                        } else if (note.filterType == 1) {

                            // entryType 1 entries pass their summary to ActivityUtils.openUrl;
                            // every other item opens through NoteLauncher.
                            if(note.entryType == 1){
                                ActivityUtils.openUrl(note.summary,getActivity());
                            }else {
                                NoteLauncher.openNoteDefault(getActivity(), note);
                            }
                        }
                    }
                }
            }
        });

        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after the content view is built, because refreshSyncState writes to conflictLabel
        // and the toolbar.
        refreshSyncState();
    }

    /**
     * The space limit takes priority: over the limit, the banner shows and the icon is "failed"
     * whatever syncSuccess says. Otherwise the banner hides and the icon is "success" when the
     * last sync succeeded or the user is an online guest. It is "failed" only for a signed-in user
     * whose last sync failed.
     */
    private void refreshSyncState() {
        if (NoteUtils.isTotalSpaceOverLimit(getContext())) {
            conflictLabel.setVisibility(View.VISIBLE);
            String conflictLabelText = ApplicationHolder.getString(R.string.space_over_flow);
            conflictLabel.setText(conflictLabelText);
            getToolbar2().getRightMenu().setImageDrawable(SkinLoader.getInstance().getDrawable(R.drawable.note_sync_failed_img));
        } else {
            conflictLabel.setVisibility(View.GONE);
            if (syncSuccess || AccountManager.getInstance().isOnlineAnonymous()) {
                getToolbar2().getRightMenu().setImageDrawable(SkinLoader.getInstance().getDrawable(R.drawable.note_sync_success_img));
            } else{
                getToolbar2().getRightMenu().setImageDrawable(SkinLoader.getInstance().getDrawable(R.drawable.note_sync_failed_img));
            }
        }
    }

    @Override
    public void onToolbarCreated(MxToolBar toolbar) {
        LogUtils.info(TAG, "onMenuItemCreate");
        setToolbarTitle(getString(R.string.note_pager_title));
        // On tablets the navigation button closes the hosting activity; on phones it is hidden.
        if (AppEnvironment.getInstance().isTablet()) {
            getToolbar2().setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getActivity().finish();
                }
            });
        } else {
            setNavigationVisibility(navInvisibleState);
        }
        // Item ids 1 to 3 are the cases handled in onToolbarItemClick; initToolbar later re-skins
        // the same drawables through the right, middle and left menus.
        toolbar.addMenuItem(1, R.drawable.note_sync_success_img, 0);
        toolbar.addMenuItem(2, R.drawable.note_search_img_selector, 0);
        toolbar.addMenuItem(3, R.drawable.note_create_img_selector, 0);
    }

    @Override
    public void onToolbarItemClick(int itemId, View item) {

        switch (itemId) {
            case 1:
                // Guests cannot sync; they get an explanatory alert instead.
                if (!AccountManager.getInstance().isOnlineAnonymous()) {
                    // A result of 0 resets the icon to "success" and starts it spinning until
                    // onSyncEvent stops it. A result of -100 shows the no-network snackbar with
                    // the "failed" icon. A null or any other result leaves the toolbar unchanged.
                    SyncResult syncResult = NoteSync.startSync(0L, true);
                    if (syncResult != null && syncResult.getResult() == 0) {
                        getToolbar2().getRightMenu().setImageDrawable(SkinLoader.getInstance().getDrawable(R.drawable.note_sync_success_img));
                        RotationAnimator.getInstance().startRotate(getToolbar2().getRightMenu());
                    } else if (syncResult != null && syncResult.getResult() == -100) {
                        // -100: no network
                        SnackbarManager.getInstance().showTextResource(R.string.note_sync_no_net);
                        getToolbar2().getRightMenu().setImageDrawable(SkinLoader.getInstance().getDrawable(R.drawable.note_sync_failed_img));
                    }
                } else {
                    DialogFactory.getInstance().showAlertById(getActivity(), R.string.note_guest_sync_tip);
                }
                break;
            case 2:
                // Search is also limited to signed-in users.
                if (!AccountManager.getInstance().isOnlineAnonymous()) {
                    NoteLauncher.openNoteSearchPage(getActivity());
                } else {
                    DialogFactory.getInstance().showAlertById(getActivity(), R.string.note_search_guest_tip);
                }
                break;
            case 3:
                // Guests may create notes too; each creation is logged as an analytics event.
                NoteLauncher.openNotes(getActivity());
                FlurryAnalytics.logEvent("note_new_create_in_home");
                break;
            default:
                break;
        }
    }

    @Override
    public void setKeyLocked(boolean isLocked) {
        // The locked flag is stored in userVisible and read only by onSyncEvent.
        userVisible = isLocked;
    }

    @Override
    public void onResume() {
        LogUtils.warn(TAG, "NotePager : onResume");
        super.onResume();
        // The list reloads on every resume, and the trash ids are refreshed asynchronously at the
        // same time.
        homeView.reload();
        TrashDbHelper.refreshTrashIdsAsync(BrowserDatabase.getInstance().getCurrentDatabase());
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        this.hidden = hidden;
        // Work is done only when the fragment becomes shown; hiding it changes nothing but the
        // flag.
        if (!this.hidden) {
            homeView.reload();
            TrashDbHelper.refreshTrashIdsAsync(BrowserDatabase.getInstance().getCurrentDatabase());
            // The notes guide shows once per user; confirming it resumes the guest-data import.
            if (GuideManager.getInstance().shouldShowFirstInnerPage()) {
                GuideManager.getInstance().showFirstInnerPage(getActivity());
            }
            // Called on every reshow; whether an alert actually appears is decided inside
            // ImportAlertController2.
            ImportAlertController2.getInstance().showImportAlertWithoutActivity();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning false leaves every key event to the host.
        return false;
    }

    @Subscribe
    public void onSyncEvent(SyncEvent syncEvent) {
        LogUtils.warn(TAG, "onSyncEvent");
        if (syncEvent == null) {
            LogUtils.warn(TAG, "event == null");
            return;
        }

        LogUtils.info(TAG, "SyncEvent:" + syncEvent.toString());

        // Only this sync id is handled; events with other ids are logged and otherwise ignored.
        if (syncEvent.getSyncId() == 8388632) {
            Activity activity = AppUtils.getCurrentActivity();

            // Background syncs, or syncs with no current activity, skip the notice but still
            // update the icon below.
            if (activity != null && !syncEvent.isBackground()) {
                boolean flag;
                // Inside NoteActivity the notice always shows; elsewhere it needs this fragment to
                // be visible and the key lock to be off.
                if (activity instanceof NoteActivity) {
                    flag = true;
                } else {
                    flag = isVisible() && !userVisible;
                    LogUtils.warn(TAG, "isVisible()" + isVisible() + " hidden:" + hidden);
                }
                LogUtils.warn(TAG, "SyncEvent:" + syncEvent.toString() + ",flag=" + flag);

                if (flag) {
                    SnackbarManager.getInstance().showTextResource(R.string.note_sync_finish);
                    homeView.reload();
                }

            }

            // Guests never get the "failed" icon from a sync event, in line with refreshSyncState.
            // For example, a signed-in user whose sync status is not SYNC_SUCCESS sets syncSuccess
            // to false and gets the "failed" icon.
            if (syncEvent.getStatus() != SyncEvent.SYNC_SUCCESS && !AccountManager.getInstance().isOnlineAnonymous()) {
                getToolbar2().getRightMenu().setImageDrawable(SkinLoader.getInstance().getDrawable(R.drawable.note_sync_failed_img));
                syncSuccess = false;
            } else {
                getToolbar2().getRightMenu().setImageDrawable(SkinLoader.getInstance().getDrawable(R.drawable.note_sync_success_img));
                syncSuccess = true;
            }

            // Stops the spin started by toolbar item 1.
            RotationAnimator.getInstance().stop();

            // Called last, so an over-limit condition replaces the icon just chosen and shows the
            // banner.
            refreshSyncState();
        }
    }

    @Subscribe
    public void FaviconEvent(FaviconEvent faviconEvent) {
        // The reload is routed through runIfAdded rather than called directly.
        runIfAdded(new Runnable() {
            @Override
            public void run() {
                homeView.reload();
            }
        });
    }

    /**
     * Rebuilds all three toolbar icons from SkinLoader and reloads the list. The sync icon follows
     * syncSuccess only, without the space-limit check that refreshSyncState applies.
     */
    private void initToolbar() {
        LogUtils.warn(TAG, "onSkinEvent");
        homeView.reload();
        if(syncSuccess) {
            getToolbar2().getRightMenu().setImageDrawable(SkinLoader.getInstance().getDrawable(R.drawable.note_sync_success_img));
        } else {
            getToolbar2().getRightMenu().setImageDrawable(SkinLoader.getInstance().getDrawable(R.drawable.note_sync_failed_img));
        }
        getToolbar2().getMiddleMenu().setImageDrawable(SkinLoader.getInstance().getDrawable(R.drawable.note_search_img_selector));
        getToolbar2().getLeftMenu().setImageDrawable(SkinLoader.getInstance().getDrawable(R.drawable.note_create_img_selector));
    }

    @Subscribe
    public void onSkinEvent(SkinEvent skinEvent) {

        // Null events are ignored.
        if (skinEvent != null) {
            initToolbar();
        }
    }
}
