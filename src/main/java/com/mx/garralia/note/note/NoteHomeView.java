/*
 * Builds a vertical notes home screen with a "recent" section of up to three notes, followed by
 * folder, shortcut and trash label rows. reload() queries the notes and the trash count on a
 * background executor. It then removes every child on the UI thread and calls populate() to
 * rebuild the whole screen. Each note row is a MaskLayout with slide-out favorite, edit and delete
 * buttons, and a shared MaskLayoutGroup closes the other rows when one opens and closes all rows
 * before an action runs. Label taps and note-row taps go to the listener given to
 * setItemClickListener, which can tell them apart by the view's tag: an Integer command id on
 * labels, the Note on note rows.
 */
package com.mx.garralia.note.note;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.database.BrowserDatabase;
import com.mx.garralia.database.FaviconDb;
import com.mx.garralia.note.Note;
import com.mx.garralia.note.NoteLauncher;
import com.mx.garralia.note.db.NoteDbHelper;
import com.mx.garralia.note.db.TrashDbHelper;
import com.mx.garralia.note.note.listener.MainThreadRunner;
import com.mx.garralia.note.note.listener.OperationResult;
import com.mx.garralia.note.note.listener.ResultCallback;
import com.mx.garralia.note.utils.NoteUtils;
import com.mx.garralia.skinlib.loader.SkinLoader;
import com.mx.garralia.widget.RippleView;
import com.mx.garralia.widget.SnackbarManager;
import com.mx.garralia.widget.masklayout.MaskLayout;
import com.mx.brisarex.async.AsyncExecutor;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.network.NetworkUtils;
import com.mx.brisarex.text.DateUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Note home view
 *
 * <p>
 *     显示内容
 *     1. 最近笔记，包括标签和最新3条笔记
 *     2. 文件夹
 *     3. 收藏夹列表
 *     4. 垃圾桶
 * </p>
 *
 */
public class NoteHomeView extends LinearLayout implements View.OnClickListener, RippleView.OnRippleCompleteListener {
    private static final String TAG = "NoteHomeView";

    /**
     * Command ids stored as the tag of each label row, so the item click listener can tell which
     * section was tapped.
     */
    protected static final int COMMAND_RECENTLY_GROUP_LABEL = 1;
    protected static final int COMMAND_SHORTCUT_GROUP_LABEL = 2;
    protected static final int COMMAND_FOLDER_GROUP_LABEL = 3;
    protected static final int COMMAND_TRASH_GROUP_LABEL = 4;

    /**
     * Item types passed to createItemView and loadThumbnail: a note row shows its update date, a
     * shortcut row hides the date and picks its icon by filterType; this view builds only
     * ITEM_TYPE_NOTE rows.
     */
    private static final int ITEM_TYPE_SHORTCUT = 12;
    private static final int ITEM_TYPE_NOTE = 11;

    /**
     * Receives taps from label rows and from the info area of note rows; while it is null those
     * taps do nothing.
     */
    private View.OnClickListener itemClickListener;

    /**
     * Written by loadNotes on the background thread with a limit of 3; null before the first load,
     * and populate treats null and empty alike.
     */
    private List<Note> notes;
    /**
     * Shown as the flag text on the trash label; it stays 0 until loadNotes has run, so the label
     * reads "0" before that.
     */
    private int trashCount;
    /**
     * Created on the first populate pass that has notes, then reused and cleared on later passes.
     */
    private MaskLayoutGroup maskGroup;

    public NoteHomeView(Context context) {
        this(context, null);
    }

    public NoteHomeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NoteHomeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }


    private void init() {
        setOrientation(LinearLayout.VERTICAL);
    }


    /**
     * 设置点击事件
     */
    public void setItemClickListener(View.OnClickListener listener) {
        itemClickListener = listener;
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        super.setOnClickListener(l);
    }


    @Override
    protected  void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Logs every measure pass at warn level with the raw MeasureSpec integers.
        LogUtils.warn(TAG, "onMeasure : " + widthMeasureSpec + "; " + heightMeasureSpec);
    }


    /**
     * Appends rows in a fixed order and never removes any, so the caller must clear existing
     * children first, as loadNotes does. With 3 notes it adds 10 children (label, 3 note rows,
     * section divider, folder label, divider, shortcut label, divider, trash label); with no notes
     * it adds 9 (label, thin divider, empty view, then the same six).
     */
    public void populate() {
        this.setBackgroundColor(SkinLoader.getInstance().getColor(R.color.common_space));

        // With no notes the recent label gets no "more" arrow, because a flag icon id of 0 makes
        // createLabelView skip the image.
        boolean hasNote = (notes != null && notes.size() > 0);

        // add group :notes label view
        addView(createLabelView(COMMAND_RECENTLY_GROUP_LABEL,
                R.drawable.note_dark_icon,
                getContext().getString(R.string.note_recently_note_msg),
                hasNote ? R.drawable.note_more_img : 0, null));

        List<Note> shown = notes;
        if (shown != null && shown.size() > 0) {
            if (maskGroup == null) {
                maskGroup = new MaskLayoutGroup();
            } else {
                // Drops rows from the previous pass so hideOthers does not act on views that were
                // removed.
                maskGroup.clear();
            }
            for (int i = 0 ; i < shown.size(); i++) {
                // The cast requires the root of note_home_item_layout to be a MaskLayout.
                MaskLayout layout = (MaskLayout) createNoteView(shown.get(i));
                // Every row shares one listener, so opening any row closes all the others through
                // hideOthers.
                layout.addStateListener(maskLayoutListener);
                maskGroup.add(layout);
                addView(layout);
            }
        } else {
            // add divider line
            addView(getDividerView());
            if(maskGroup != null) {
                maskGroup.clear();
            }
        }

        // empty view
        if (notes == null || notes.size() == 0) {
            // The empty view uses height 0 with weight 1, so it fills whatever vertical space is
            // left above the lower sections.
            addView(getEmptyView());
        }

        addView(getSectionDividerView());

        // add folder group label view
        addView(createLabelView(COMMAND_FOLDER_GROUP_LABEL,
                R.drawable.note_label_folder_icon,
                getContext().getString(R.string.note_folder),
                R.drawable.note_more_img,
                null));

        addView(getSectionDividerView());

        // add shortcut group label view
        addView(createLabelView(COMMAND_SHORTCUT_GROUP_LABEL,
                R.drawable.note_dark_fav_icon,
                getContext().getString(R.string.note_shortcut),
                R.drawable.note_more_img,
                null));

        addView(getSectionDividerView());

        // add trash label view
        addView(createLabelView(COMMAND_TRASH_GROUP_LABEL,
                R.drawable.note_trash_icon,
                getContext().getString(R.string.note_trash),
                R.drawable.note_more_img,
                "" + trashCount));
    }

    /**
     * Only onOpen reacts, which keeps at most one note row slid open at a time.
     */
    private MaskLayout.MaskLayoutStateListener maskLayoutListener = new MaskLayout.MaskLayoutStateListener() {

        @Override
        public void onOpen(MaskLayout layout) {
            if (maskGroup != null) {
                maskGroup.hideOthers(layout);
            }

        }

        @Override
        public void onClose(MaskLayout layout) {
        }

        @Override
        public void onRelease(MaskLayout mask, float dx, float dy) {
        }

        @Override
        public void onUpdate(MaskLayout mask, int dx, int dy) {
        }

        @Override
        public void onStartOpen(MaskLayout layout) { }

        @Override
        public void onStartClose(MaskLayout layout) {
        }
    };

    /**
     * Holds the note rows of the latest populate pass so they can be closed together.
     */
    private static class MaskLayoutGroup {
        List<MaskLayout> layouts = new ArrayList<MaskLayout>();

        void add(MaskLayout l) {
            if (layouts != null) {
                layouts.add(l);
            }
        }

        /**
         * Closes every row except the given one, compared by reference.
         */
        void hideOthers(MaskLayout current) {
            if (layouts != null) {
                for (MaskLayout l : layouts) {
                    if (l != current) {
                        l.close();
                    }
                }
            }
        }

        void clear() {
            if (layouts != null) {
                layouts.clear();
            }
        }

        /**
         * Called before favorite, delete and open actions so that no row stays slid open while the
         * action runs.
         */
        void hideAll() {
            if(layouts != null) {
                for (MaskLayout l : layouts) {
                    l.close();
                }
            }
        }
    };

    /**
     * Builds a row through createItemView and then wires its three buttons. The favorite image
     * follows NoteUtils.hasFileId. For conflictType 4 the favorite button is hidden and the edit
     * button shows the confirm image, and tapping it then goes through openNote to
     * resolveConflict.
     */
    private View createNoteView(final Note note) {
        View layout = createItemView(note, ITEM_TYPE_NOTE);

        final ImageButton favBtn = (ImageButton) layout.findViewById(R.id.note_fav_btn);
        ImageButton editBtn = (ImageButton) layout.findViewById(R.id.note_edit_btn);
        final ImageButton delBtn = (ImageButton) layout.findViewById(R.id.note_del_btn);
        favBtn.setImageDrawable(SkinLoader.getInstance().getDrawable(NoteUtils.hasFileId(note) ? R.drawable.note_sideslip_fav_selected_img
                : R.drawable.note_sideslip_fav_normal_img));
        delBtn.setVisibility(View.VISIBLE);

        if (note.conflictType == 4) { //冲突数据
            favBtn.setVisibility(View.GONE);
            editBtn.setImageDrawable(SkinLoader.getInstance().getDrawable(R.drawable.note_conflict_confirm_img_pressed));
        } else {
            favBtn.setVisibility(View.VISIBLE);
            editBtn.setImageDrawable(SkinLoader.getInstance().getDrawable(R.drawable.note_sideslip_edit_img));
        }

        // One listener dispatches on the view id to the three actions.
        OnClickListener listener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                case R.id.note_fav_btn:
                    toggleFavorite(note, v);
                    break;
                case R.id.note_edit_btn:
                    openNote(note);
                    break;
                case R.id.note_del_btn:
                    deleteNote(note);
                    break;
                }
            }
        };
        favBtn.setOnClickListener(listener);
        editBtn.setOnClickListener(listener);
        delBtn.setOnClickListener(listener);

        RippleView infoContainer = (RippleView) layout.findViewById(R.id.note_info_container);
        // The Note is stored as the tag so the item click listener, which receives the RippleView,
        // can read it; the click is forwarded only once the ripple completes, through
        // onRippleComplete.
        infoContainer.setTag(note);
        infoContainer.setOnRippleCompleteListener(this);
        return layout;
    }


    /**
     * A zero id or an empty text skips the matching element, leaving the layout's defaults in
     * place. labelId is stored as a boxed Integer tag.
     */
    private View createLabelView(int labelId, int iconId, String labelText, int flagIconId, String flagText) {
        View itemView = View.inflate(getContext(), R.layout.note_home_label_view_layout, null);

        if (iconId > 0) {
            ImageView iconImage = (ImageView) itemView.findViewById(R.id.note_label_icon_iv);
            iconImage.setImageDrawable(SkinLoader.getInstance().getDrawable(iconId));
        }
        if (!TextUtils.isEmpty(labelText)) {
            TextView labelTv = (TextView) itemView.findViewById(R.id.note_label_tv);
            labelTv.setText(labelText);
        }
        if (flagIconId > 0) {
            ImageView flagImage = (ImageView) itemView.findViewById(R.id.note_label_flag_img_id);
            flagImage.setImageDrawable(SkinLoader.getInstance().getDrawable(flagIconId));
            flagImage.setVisibility(View.VISIBLE);
        }
        if (!TextUtils.isEmpty(flagText)) {
            TextView flagTextView = (TextView) itemView.findViewById(R.id.note_label_flag_tv_id);
            flagTextView.setText(flagText);
            flagTextView.setVisibility(View.VISIBLE);
        }

        itemView.setTag(labelId);

        // The recent label is clickable only when notes exist, while the other labels are always
        // clickable.
        if (labelId != COMMAND_RECENTLY_GROUP_LABEL || (notes != null && notes.size() > 0)) {
            itemView.setOnClickListener(this);
        }
        return itemView;
    }



    /**
     * The background color comes from the current skin, and the icon is hidden when loadThumbnail
     * returns null.
     */
    private View createItemView(Note noteItem, int itemType) {
        View itemView = View.inflate(getContext(), R.layout.note_home_item_layout, null);
        // update background
        int bgColor = SkinLoader.getInstance().getColor(R.color.common_app_bg);
        View containerView = itemView.findViewById(R.id.item_container_id);
        containerView.setBackgroundColor(bgColor);

        ImageView iconImage = (ImageView) itemView.findViewById(R.id.note_item_icon);

        // load icon
        Bitmap cache = loadThumbnail(noteItem, itemType);
        if (cache != null) {
            iconImage.setImageBitmap(cache);
        } else {
            iconImage.setVisibility(View.GONE);
        }

        // set title
        TextView tv = (TextView) itemView.findViewById(R.id.note_item_title);
        tv.setText(noteItem.title);

        // set date
        TextView dateTv = (TextView) itemView.findViewById(R.id.note_item_date_tv);
        // Note rows show the formatted updateTime, and shortcut rows hide the date view.
        if (itemType == ITEM_TYPE_NOTE) { // 显示笔记更新时间
            dateTv.setText(DateUtils.formatDays(noteItem.updateTime));
        } else if (itemType == ITEM_TYPE_SHORTCUT) { // 不显示时间
            dateTv.setVisibility(View.GONE);
        }

        return itemView;
    }

    private View getEmptyView() {
        View emptyView = View.inflate(getContext(), R.layout.note_home_empty_view, null);

        Button addBtn = Button.class.cast(emptyView.findViewById(R.id.empty_btn));
        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The casts to Activity here, in loadNotes and in openNote require the view's
                // context to be an Activity.
                NoteLauncher.openNotes((Activity) getContext());
            }
        });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1);
        emptyView.setLayoutParams(params);
        return emptyView;
    }


    /**
     * 水平分割线
     */
    private View getDividerView() {
        View view = new View(getContext());
        view.setBackgroundColor(SkinLoader.getInstance().getColor(R.color.common_divider_bg));
        int height = getResources().getDimensionPixelSize(R.dimen.common_divider_height);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, height);
        params.setMargins(getResources().getDimensionPixelSize(R.dimen.common_horizontal_margin), 0, 0, 0);
        view.setLayoutParams(params);

        return view;
    }

    /**
     * 大分割线
     */
    private View getSectionDividerView() {
        // A full-width gap in the common_space color, the same color populate gives the
        // background, which separates the sections.
        View view = new View(getContext());
        view.setBackgroundColor(SkinLoader.getInstance().getColor(R.color.common_space));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.common_section_divider_height));
        view.setLayoutParams(params);
        return view;
    }

    /**
     * Public entry point for a refresh; it is also called after a favorite toggle, a delete or a
     * conflict resolution succeeds.
     */
    public void reload() {
        loadNotes();
    }


    /**
     * Runs both queries off the UI thread and then rebuilds on the UI thread. Each call posts its
     * own rebuild, so overlapping calls each clear and repopulate the view.
     */
    private void loadNotes() {
        AsyncExecutor.getInstance().execute(new Runnable() {

            @Override
            public void run() {
                notes = NoteDbHelper.getActiveNotes(BrowserDatabase.getInstance().getCurrentDatabase(), 3);
                trashCount = TrashDbHelper.getTrashCount(BrowserDatabase.getInstance().getCurrentDatabase());
                // Views may only be changed on the UI thread, so the rebuild is posted back
                // through the Activity.
                Activity.class.cast(getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        removeAllViews();
                        populate();
                    }
                });
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (itemClickListener != null) {
            itemClickListener.onClick(v);
        }
    }

    /**
     * For note rows, only filterType 1 with entryType 1 gets a bitmap: the favicon looked up by
     * summary, or the default URL image if none is found. For shortcuts, filterType 1 gives that
     * favicon for entryType 1 and the note icon otherwise, filterType 0 gives the folder icon, and
     * any other value gives null. For example, a note row with filterType 1 and entryType 0 gets
     * null, so createItemView hides its icon.
     */
    private Bitmap loadThumbnail(Note note, int itemType) {
        Bitmap bmp = null;
        if (itemType == ITEM_TYPE_SHORTCUT) { // 显示收藏
            if (note.filterType == 1) {
                if (note.entryType == 1) {
                    bmp = FaviconDb.FaviconStore.getFavicon(note.summary);
                    if (bmp == null) {
                        bmp = BitmapFactory.decodeResource(getContext().getResources(), R.drawable
                                .note_default_url_img);
                    }
                } else {
                    bmp = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.note_dark_icon);
                }
            } else if (note.filterType == 0) { // 笔记文件夹
                bmp = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.note_item_folder_icon);
            }
        } else if (itemType == ITEM_TYPE_NOTE) {
            if (note.filterType == 1 && note.entryType == 1) {
                bmp = FaviconDb.FaviconStore.getFavicon(note.summary);
                if (bmp == null) {
                    bmp = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.note_default_url_img);
                }
            }
        }

        return bmp;
    }


    @Override
    public void onRippleComplete(RippleView rippleView) {
        if (itemClickListener != null) {
            itemClickListener.onClick(rippleView);
        }
    }


    /**
     * Asks NoteUtils for the opposite of the current hasFileId state. Only on success does it
     * close the rows, set the icon from hasFileId re-read on the same note, and reload; on failure
     * nothing changes.
     */
    protected void toggleFavorite(final Note note, final View view) {

        NoteUtils.updateLinkAsync(note, !NoteUtils.hasFileId(note), new ResultCallback() {

            @Override
            public void onResult(OperationResult result) {
                if (result.isSuccess()) {
                    if (maskGroup != null) {
                        maskGroup.hideAll();
                    }
                    ImageView favoriteView = (ImageView) view;
                    favoriteView.setImageResource(NoteUtils.hasFileId(note) ? R.drawable.note_sideslip_fav_selected_img
                            : R.drawable.note_sideslip_fav_normal_img);
                    reload();
                }
            }
        });
    }


    /**
     * Rows close before the confirmation dialog appears, and the list reloads only if the delete
     * reports success.
     */
    protected void deleteNote(final Note note) {
        if (maskGroup != null) {
            maskGroup.hideAll();
        }

        NoteDialogs.confirmDelete(getContext(), note, new ResultCallback() {

            @Override
            public void onResult(OperationResult result) {
                if (result.isSuccess()) {
                    reload();
                }
            }
        });
    }

    /**
     * There are three cases, and each closes the open rows. A conflict note is resolved. A
     * filterType 1 note that canMoveNote accepts, while no network is available, only shows a
     * snackbar and does not open. Any other note opens its detail page.
     */
    protected void openNote(final Note note) {
        if (note.conflictType == 4) {
            if (maskGroup != null) {
                maskGroup.hideAll();
            }
            resolveConflict(note);
        } else if (!NetworkUtils.isNetworkAvailable() && note.filterType == 1 && NoteUtils
                .canMoveNote(note, AccountManager.getInstance().getUserId())) {
            SnackbarManager.getInstance().showTextResource(R.string.note_edit_no_net);
            if (maskGroup != null) {
                maskGroup.hideAll();
            }
        } else {
            if (maskGroup != null) {
                maskGroup.hideAll();
            }
            NoteLauncher.openNoteDetail((Activity) getContext(), note);
        }
    }



    /**
     * Clears the conflict state on a background thread, then reloads on the main thread through
     * MainThreadRunner; the callback ignores the result, so the reload happens even when
     * setConflictState fails.
     */
    protected void resolveConflict(final Note note) {
        AsyncExecutor.getInstance().execute(new Runnable() {

            @Override
            public void run() {
                boolean setSuccess = NoteDbHelper.setConflictState(BrowserDatabase.getInstance().getCurrentDatabase(),
                        note, false);
                OperationResult result = new OperationResult(setSuccess);
                MainThreadRunner.notifyResult(new ResultCallback() {

                    @Override
                    public void onResult(OperationResult result) {
                        reload();
                    }
                }, result);
            }
        });
    }

}
