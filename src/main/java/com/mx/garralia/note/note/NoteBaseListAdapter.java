/*
 * Binds a list of Note objects to RecyclerView rows that can be swiped to reveal buttons. A row's
 * type comes from the note's filterType: 0 gives a folder row unless foldersDisabled is set, and
 * any other value gives a note row. inflateItemView picks the layout, and ItemViewHolder looks up
 * the views that layout contains. bindItem fills in the icon, title and upload flag, makes a
 * ripple tap either close an open swiped row or report a click, and routes the three mask buttons
 * to itemListener. getItemCount reports size changes to the listener, and the removal methods keep
 * row positions in sync.
 */
package com.mx.garralia.note.note;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.mx.garralia.R;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.core.Interface.PageCallback;
import com.mx.garralia.database.BrowserDatabase;
import com.mx.garralia.database.FaviconDb.FaviconStore;
import com.mx.garralia.note.Note;
import com.mx.garralia.note.NoteLauncher;
import com.mx.garralia.note.db.NoteDatabaseUtils;
import com.mx.garralia.note.note.listener.NoteItemListener;
import com.mx.garralia.note.utils.NoteResourceStore;
import com.mx.garralia.note.utils.NoteUtils;
import com.mx.garralia.skinlib.loader.SkinLoader;
import com.mx.garralia.widget.RippleView;
import com.mx.garralia.widget.masklayout.MaskLayout;
import com.mx.garralia.widget.masklayout.MaskLayoutAdapter;
import com.mx.brisarex.log.LogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Generic over the holder type, so a subclass can return its own ItemViewHolder subclass from
 * createItemHolder and receive that type in bindItem.
 */
public class NoteBaseListAdapter<VH extends NoteBaseListAdapter.ItemViewHolder> extends MaskLayoutAdapter {

    private static final String TAG = "NoteBaseListAdapter";
    protected List<Note> notes;
    protected Context context;
    protected static final int TYPE_FOLDER = 1;
    protected static final int TYPE_NOTE = 2;
    protected static final int TYPE_HEADER = 3;

    /**
     * Must be set through setItemListener before the list is shown; getItemCount, row clicks and
     * mask buttons call it without a null check.
     */
    protected NoteItemListener itemListener;
    /**
     * When true, folders use the note row layout and note holder.
     */
    protected boolean foldersDisabled = false;
    /**
     * Last count reported to itemListener; it starts at 0, so an empty list triggers no report and
     * the first non-empty count does.
     */
    protected int cachedItemCount;

    public NoteBaseListAdapter(Context c) {
        this.context = c;
        notes = new ArrayList<Note>();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Subclasses supply the holder by overriding createItemHolder, which returns null in this
        // class.
        return createItemHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast is unchecked; holders come from createItemHolder, so at runtime they are VH.
        bindItem((VH)holder, position);
    }

    public VH createItemHolder(ViewGroup parent, int viewType) {
        return null;
    }

    public View inflateItemView(ViewGroup parent, int viewType) {
        View itemView = null;
        if (viewType == TYPE_FOLDER) {
            itemView = LayoutInflater.from(context).inflate(R.layout.note_folder_item_layout, parent,
                    false);

        } else if (viewType == TYPE_NOTE) {
            itemView = LayoutInflater.from(context).inflate(R.layout.note_list_item_layout, parent,
                    false);
        } else if (viewType == TYPE_HEADER) {
            // Header rows come from createHeaderView, which returns null unless overridden; an
            // unknown type also leaves the result null.
            itemView = createHeaderView();
        }
        return itemView;
    }

    protected View createHeaderView() {
        return null;
    }

    public void bindItem(final VH holder, final int position) {
        int viewType = getItemViewType(position);
        LogUtils.warn(TAG, "onBindViewHolder:" + position + " type:" + getItemViewType(position));
        // Header rows get no binding, since their holder has no view fields looked up.
        if (viewType != TYPE_HEADER) {
            final Note note = getNote(position);
            // Folders get the folder icon; notes with entryType 1 show the favicon stored for the
            // path held in summary; other notes hide the icon.
            if (note.filterType == 0) {
                setIconResource(holder.iconImage, R.drawable.note_label_folder_icon);
            } else if (note.entryType == 1) {
                loadImageFromPath(holder.iconImage, note.summary);
            } else {
                holder.iconImage.setVisibility(View.GONE);
            }

            holder.titleText.setText(note.title);
            // The upload flag is set only for conflictType 0 or 5; other values do not touch
            // flagIcon here, and updateConflictFlag draws the badges for nonzero conflict types.
            if (note.conflictType == 0 || note.conflictType == 5) {
                // A nonzero status shows the upload badge, but anonymous users never see it.
                if (note.status != 0) {
                    if (AccountManager.getInstance().isAnonymous()) {
                        holder.flagIcon.setVisibility(View.GONE);
                    } else {
                        holder.flagIcon.setVisibility(View.VISIBLE);
                        setGravity(holder.flagIcon, Gravity.TOP | Gravity.LEFT);
                        setMargins(holder.flagIcon, 0, (int) context.getResources().getDimension(R.dimen.common_divider_height), 0, 0);
                        holder.flagIcon.setImageResource(R.drawable.note_upload_img);
                    }
                } else {
                    holder.flagIcon.setVisibility(View.GONE);
                }
            }
            // The swipe helper gets the position at bind time, while the click handlers below read
            // getLayoutPosition when tapped, so they stay correct after removals shift rows.
            swipeHelper.bindSwipe(holder.itemView, position);
            holder.infoContainer.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
                @Override
                public void onRippleComplete(RippleView rippleView) {
                    LogUtils.warn(TAG, "RippleView onComplete!");
                    // A tap while any row is swiped open only closes it and is not treated as a
                    // click.
                    if (hasOpenItem()) {
                        closeOpenItem();
                    } else {
                        LogUtils.info(TAG, "position:" + holder.getLayoutPosition());
                        onItemClicked(holder.getLayoutPosition(), rippleView);
                    }
                }
            });

            // The tags hold the bind-time position, whereas the shared listener passes the current
            // layout position.
            holder.favButton.setTag(position);
            holder.editButton.setTag(position);
            holder.deleteButton.setTag(position);

            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LogUtils.info(TAG, "maskbutton click:" + holder.getLayoutPosition());
                    // All three buttons go to onItemLongClick with the clicked view, so the
                    // listener tells them apart by v.
                    itemListener.onItemLongClick(note, v, holder.getLayoutPosition());
                }
            };

            holder.favButton.setOnClickListener(listener);
            holder.editButton.setOnClickListener(listener);
            holder.deleteButton.setOnClickListener(listener);
        }

    }

    public void setNotes(List<Note> notes) {
        this.notes = notes;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        int ret = 0;
        if (notes != null) {
            ret = notes.size();
        }
        LogUtils.warn(TAG, "item count = " + ret);
        // RecyclerView asks for the count often, so a change is reported only once; for example,
        // going from 5 notes to 4 calls onMenuItemSelected(4) once, and later calls that return 4
        // report nothing.
        if (cachedItemCount != ret) {
            itemListener.onMenuItemSelected(ret);
            cachedItemCount = ret;
        }
        return ret;
    }

    @Override
    public int getItemViewType(int position) {
        int ret = TYPE_NOTE;
        Note note = getNote(position);
        // filterType 0 is a folder and 1 is a note; any other value keeps the TYPE_NOTE default.
        if (note.filterType == 0) {
            ret = foldersDisabled ? TYPE_NOTE : TYPE_FOLDER;
        } else if (note.filterType == 1) {
            ret = TYPE_NOTE;
        }
        return ret;
    }

    /**
     * Finds views by the ids in the layout chosen for the type; fields missing from that layout
     * stay null, such as childCountText for notes and infoText or summaryText for folders.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public MaskLayout swipeLayout;

        public RippleView infoContainer;

        public ImageView flagIcon;
        public TextView titleText;
        public TextView infoText;
        public ImageView iconImage;
        public TextView summaryText;
        public ImageView thumbImage;

        public TextView childCountText;
        public ImageView offlineIcon = null;

        public ImageButton favButton;
        public ImageButton editButton;
        public ImageButton deleteButton;

        public View divider;

        public int viewType;

        public ItemViewHolder(View view, int type) {
            super(view);
            viewType = type;
            LogUtils.warn(TAG, "ViewHolder:" + viewType);
            // Header holders look up nothing, so every view field stays null.
            if (type != TYPE_HEADER) {
                swipeLayout = (MaskLayout) view.findViewById(R.id.swipe);
                infoContainer = (RippleView) view.findViewById(R.id.note_info_container);
                flagIcon = (ImageView) view.findViewById(R.id.note_flag_iv);
                if (type == TYPE_NOTE) {
                    titleText = (TextView) view.findViewById(R.id.note_title_tv);
                    iconImage = (ImageView) view.findViewById(R.id.note_icon_iv);
                    LogUtils.warn(TAG, "ViewHolder:" + viewType + " iconIv.id:" + iconImage.getId());
                    infoText = (TextView) view.findViewById(R.id.note_info_tv);
                    thumbImage = (ImageView) view.findViewById(R.id.note_thumb_img_iv);
                    summaryText = (TextView) view.findViewById(R.id.note_summary_tv);
                    favButton = (ImageButton) view.findViewById(R.id.note_fav_btn);
                    editButton = (ImageButton) view.findViewById(R.id.note_edit_btn);
                    deleteButton = (ImageButton) view.findViewById(R.id.note_del_btn);
                    divider = view.findViewById(R.id.divider_id);
                } else if (type == TYPE_FOLDER) {
                    titleText = (TextView) view.findViewById(R.id.folder_title_tv);
                    iconImage = (ImageView) view.findViewById(R.id.folder_label_icon_iv);
                    childCountText = (TextView) view.findViewById(R.id.folder_child_count_tv);
                    offlineIcon = (ImageView) view.findViewById(R.id.folder_offline_icon_iv);
                    favButton = (ImageButton) view.findViewById(R.id.folder_fav_btn);
                    editButton = (ImageButton) view.findViewById(R.id.folder_edit_btn);
                    deleteButton = (ImageButton) view.findViewById(R.id.folder_del_btn);
                    divider = view.findViewById(R.id.divider_id);
                }
            }

        }
    }

    public void setItemListener(NoteItemListener l) {
        this.itemListener = l;
    }

    public void onFilterChanged(String filter) {
    }

    public void onItemClicked(int position, View v) {
        LogUtils.warn(TAG, "POSITION : " + position);
        Note note = getNote(position);
        // Reports the note at the given layout position; getNote throws if the position is outside
        // the list.
        itemListener.onItemClick(note, v);
    }

    @Override
    public int getSwipeViewId(int position) {
        // Every row uses the same swipe view id regardless of position.
        return R.id.swipe;
    }

    protected Note getNote(int position) {
        return notes.get(position);
    }

    public void removeItem(int position) {
        // The range change re-binds the rows after the removed one so that positions captured at
        // bind time, such as the button tags, are updated; for example, removing position 2 of 6
        // notes leaves 5 and re-binds rows 2 to 4.
        notes.remove(position);
        notifyItemRemoved(position);
        /* refresh the positions of the items that follow the removed one */
        notifyItemRangeChanged(position, getItemCount() - position);
    }

    public void removeNote(Note note) {
        // contains and indexOf compare with Note.equals; only the first match is removed.
        if (notes.contains(note)) {
            removeItem(notes.indexOf(note));
        }
    }

    public void removeNoteById(String noteId) {
        for (int i = 0; i < notes.size(); i++) {
            Note item = notes.get(i);
            // The argument is the receiver, so a null noteId argument throws, while an item with a
            // null noteId simply does not match; the loop stops after the first match.
            if (noteId.equals(item.noteId)) {
                removeItem(i);
                break;
            }
        }
    }

    /**
     * True when the note can be listed: it exists and is not deleted (status 3).
     */
    protected boolean checkNote(Note note) {
        return note != null && note.status != 3;
    }

    /**
     * Re-reads the note by id and swaps it into the list at the position of an equal note; it
     * returns whether one was found and sends no notify call, so the caller must refresh the row.
     */
    public boolean refreshNote(Note unsaved) {
        boolean found = false;
        Note n = NoteDatabaseUtils.queryNoteById(BrowserDatabase.getInstance().getCurrentDatabase(), unsaved.noteId);
        if (notes.contains(n)) {
            int index = notes.indexOf(n);
            notes.set(index, n);
            found = true;
        }
        return found;
    }

    protected void openNote(Note note) {
        // Folders open type 96, which NoteActivity.createFragment maps to FolderEditFragment, in
        // edit mode for this id; filterType 1 opens the note detail; other types do nothing. The
        // context must be a PageCallback and an Activity for these casts.
        if (note.filterType == 0) {
            Bundle arg = new Bundle();
            arg.putInt("edit_mode", FolderEditFragment.FOLDER_MODE_EDIT);
            arg.putString("note_id", note.noteId);
            ((PageCallback) context).handleAction(96, arg);
        } else if (note.filterType == 1) {
            NoteLauncher.openNoteDetail(Activity.class.cast(context), note);
        }
    }


    protected void loadThumbnail(ImageView thumbImage, Note note) {
        // tags holds the image path here; a placeholder is shown first, and the view is hidden
        // when there is no path or no small image name.
        if (!TextUtils.isEmpty(note.tags)) {
            thumbImage.setVisibility(View.VISIBLE);
            thumbImage.setImageDrawable(SkinLoader.getInstance().getDrawable(R.drawable.note_default_img_icon));
            String path = note.tags;
            String smallName = NoteResourceStore.getInstance().getSmallImageName(path);
            if (!TextUtils.isEmpty(smallName)) {
                String smallPath;
                // Paths that do not begin with http are resolved to a local thumbnail path from
                // the small name; http URLs are loaded as given.
                if (path.indexOf("http") != 0) {
                    smallPath = NoteResourceStore.getInstance().getThumbPath(smallName);
                } else {
                    smallPath = path;
                }
                Glide.with(context).load(smallPath).into(thumbImage);
            } else {
                thumbImage.setVisibility(View.GONE);
            }
        } else {
            thumbImage.setVisibility(View.GONE);
        }
    }

    protected void setTitle(TextView view, String title) {
        view.setText(title);
    }

    protected void setTextOrHide(TextView textView, String text) {
        if (!TextUtils.isEmpty(text)) {
            textView.setVisibility(View.VISIBLE);
            textView.setText(text);
        } else {
            textView.setVisibility(View.GONE);
        }
    }

    protected void setIconResource(ImageView image, int resId) {
        image.setVisibility(View.VISIBLE);
        image.setImageDrawable(SkinLoader.getInstance().getDrawable(resId));
    }

    protected void loadImageFromPath(ImageView holder, String path) {
        // The path is the key into the favicon store; with no stored bitmap, the default URL image
        // is shown.
        Bitmap bmp = FaviconStore.getFavicon(path);
        holder.setVisibility(View.VISIBLE);
        if (bmp != null) {
            holder.setImageBitmap(bmp);
        } else {
            holder.setImageResource(R.drawable.note_default_url_img);
        }
    }

    protected void setGravity(View v, int g) {
        if (v != null) {
            // The cast requires the view's parent to be a FrameLayout; otherwise it throws
            // ClassCastException.
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) v.getLayoutParams();
            if (lp.gravity != g) {
                lp.gravity = g;
            }
        }
    }

    protected void setMargins(View v, int l, int t, int r, int b) {
        if (v != null) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) v.getLayoutParams();
            if (lp.leftMargin != l) {
                lp.leftMargin = l;
            }
            if (lp.topMargin != t) {
                lp.topMargin = t;
            }
            if (lp.rightMargin != r) {
                lp.rightMargin = r;
            }
            if (lp.bottomMargin != b) {
                lp.bottomMargin = b;
            }
        }
    }

    @Override
    public boolean hasOpenItem() {
        List<Integer> selection = getSelectedPositions();
        // A row counts as open when the first selected position is 0 or greater; for example, a
        // null or empty selection, or one starting with -1, means no row is open.
        boolean ret = selection != null && selection.size() > 0 && selection.get(0) >= 0;
        return ret;
    }

    @Override
    public void closeOpenItem() {
        if (hasOpenItem()) {
            // Closes every swiped row, not only the selected one.
            swipeHelper.closeAllItems();
        }
    }

    protected void updateConflictFlag(Note note, ItemViewHolder holder) {
        // Anonymous users and conflictType 0 leave flagIcon untouched. Types 1 and 2 show the
        // non-exist badge at the top left, 3 shows a conflict badge at the bottom left, and 4
        // shows one at the top left only for encrypted notes. Other nonzero values make the icon
        // visible with whatever image it already had.
        if (note.conflictType != 0 && !AccountManager.getInstance().isAnonymous()) {
            holder.flagIcon.setVisibility(View.VISIBLE);

            if (note.conflictType == 2 || note.conflictType == 1) {
                setGravity(holder.flagIcon, Gravity.TOP | Gravity.LEFT);
                // The divider height offsets the badge: as a top margin here, and as a left margin
                // for types 3 and 4.
                setMargins(holder.flagIcon, 0, (int) context.getResources().getDimension(R.dimen.common_divider_height), 0, 0);
                holder.flagIcon.setImageDrawable(SkinLoader.getInstance().getDrawable(R.drawable.note_non_exist_img));
            } else if (note.conflictType == 3) {
                setGravity(holder.flagIcon, Gravity.BOTTOM | Gravity.LEFT);
                setMargins(holder.flagIcon, (int) context.getResources().getDimension(R.dimen.common_divider_height), 0, 0, 0);
                holder.flagIcon.setImageDrawable(SkinLoader.getInstance().getDrawable(R.drawable.note_conflict_flag_img_top));
            } else if (note.conflictType == 4) {
                if (NoteUtils.isEncrypted(note)) {
                    setGravity(holder.flagIcon, Gravity.TOP | Gravity.LEFT);
                    setMargins(holder.flagIcon, (int) context.getResources().getDimension(R.dimen.common_divider_height), 0, 0, 0);
                    holder.flagIcon.setImageDrawable(SkinLoader.getInstance().getDrawable(R.drawable.note_conflict_flag_img_bottom));
                } else {
                    holder.flagIcon.setVisibility(View.GONE);
                }
            }
        }
    }
}
