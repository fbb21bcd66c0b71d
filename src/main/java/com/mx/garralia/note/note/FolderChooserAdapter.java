/*
 * Shows a folder tree in a RecyclerView for picking a destination folder. Position 0 is an "all"
 * header and position 1 is a divider; every later position maps to the FolderNode at index
 * position minus headerCount in nodes. Tapping a title expands or collapses that folder, either
 * loading its children from the database into nodes or removing its deeper rows, while tapping the
 * rest of a row selects it. The current choice lives in selectedFolder and selectedPosition, and
 * binding also updates them. Each selection posts a ParentFolderEvent on the bus and calls
 * notifyUpdate on the context, which must therefore implement PageCallback.
 */
package com.mx.garralia.note.note;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.core.Interface.PageCallback;
import com.mx.garralia.database.BrowserDatabase;
import com.mx.garralia.note.Note;
import com.mx.garralia.note.db.NoteDbHelper;
import com.mx.garralia.note.utils.NoteUtils;
import com.mx.garralia.skinlib.loader.SkinLoader;
import com.mx.brisarex.bus.BusProvider;
import com.mx.brisarex.log.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class FolderChooserAdapter extends RecyclerView.Adapter<FolderChooserAdapter.FolderViewHolder> {
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_SECTION_DIVIDER = 2;

    private Context context;
    private int horizontalPadding;
    private int verticalPadding;
    /**
     * In mode 1, when this is a folder (filterType 0), it is left out of expanded children and not
     * counted toward its parent's expand arrow; it is always sent as the event's target note.
     */
    private Note excludeNote;
    private Note defaultFolder;
    private List<FolderNode> nodes;
    private static final String TAG = "FolderChooserAdapter";

    /**
     * Number of fixed rows before the first node; every conversion between adapter position and
     * list index subtracts it.
     */
    private int headerCount = 2; //Folder, Section Divider
    /**
     * Adapter position of the checked row, or -1 until one is bound; binding, insertNodes and
     * selectFolder keep it current.
     */
    private int selectedPosition;
    private Note selectedFolder;
    private String currentFolderId = "";
    private int mode = 1;

    /**
     * selectedPosition starts at -1, and binding the row whose note equals selectedFolder fills it
     * in.
     */
    public FolderChooserAdapter(Context context, Note excludeNote, Note selectedFolder, Note defaultFolder,String currentFolderId, int mode) {
        this.context = context;
        nodes = new ArrayList<FolderNode>();
        this.horizontalPadding = (int) context.getResources().getDimension(R.dimen.common_horizontal_margin);
        this.verticalPadding = context.getResources().getDimensionPixelSize(R.dimen.common_horizontal_margin);
        this.excludeNote = excludeNote;
        this.defaultFolder = defaultFolder;
        this.selectedFolder = selectedFolder;
        selectedPosition = -1;
        this.currentFolderId = currentFolderId;
        this.mode = mode;
        headerCount = 2;
    }

    /**
     * Header and item rows look up the title and check mark; divider rows leave both null because
     * the divider view has no such children.
     */
    public class FolderViewHolder extends RecyclerView.ViewHolder {
        public View itemView;
        public TextView titleView;
        public ImageView selectedFlag;
        private int viewType;

        public FolderViewHolder(View itemView, int viewType) {
            super(itemView);
            this.viewType = viewType;
            if (viewType == TYPE_ITEM || viewType == TYPE_HEADER) {
                this.itemView = itemView;
                titleView = (TextView) itemView.findViewById(R.id.folder_titleview);
                selectedFlag = (ImageView) itemView.findViewById(R.id.folder_selected_flag_iv);
            }
        }
    }

    @Override
    public FolderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View layoutInflater = null;
        switch (viewType) {
            case TYPE_HEADER:
            case TYPE_ITEM: {
                layoutInflater = LayoutInflater.from(context).inflate(R.layout.note_folder_chooser_item_layout,
                        parent, false);
                break;
            }
            case TYPE_SECTION_DIVIDER: {
                layoutInflater = createDivider();
                break;
            }
        }
        FolderViewHolder holder = new FolderViewHolder(layoutInflater, viewType);
        return holder;
    }

    @Override
    public void onBindViewHolder(FolderViewHolder holder, final int position) {
        final FolderViewHolder fHolder = holder;
        int viewType = holder.viewType;
        if (viewType == TYPE_ITEM) {
            FolderNode node = getNode(position);
            // Indent grows with depth: depth 1 starts flush, and depth 3 gets 2 *
            // horizontalPadding of left padding.
            fHolder.titleView.setPadding(horizontalPadding * (node.getDepth() - 1), verticalPadding, horizontalPadding, verticalPadding);
            fHolder.titleView.setText(node.getNote().title);
            // One listener serves both views and tells them apart by id. It reads the adapter
            // position at click time because rows shift as folders open and close.
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.folder_titleview: //展开或收起
                            toggleFolder(fHolder.getAdapterPosition(), v);
                            break;
                        default: //选中
                            selectFolder(fHolder.getAdapterPosition());
                            break;
                    }
                }
            };
            fHolder.titleView.setOnClickListener(listener);
            fHolder.itemView.setOnClickListener(listener);

            LogUtils.info(TAG, "position:" + position + "; name:" + node.getNote().title + "; hasExpand:" + node.isExpanded());
            // The arrow shows only if the folder still has children after countChildren discounts
            // the excluded folder.
            boolean hasChild = countChildren(node.getNote().noteId) > 0;
            if (hasChild) {
                Drawable d = null;
                if (node.isExpanded()) { //已展开
                    d = SkinLoader.getInstance().getDrawable(R.drawable.note_folder_open_img);
                } else {
                    d = SkinLoader.getInstance().getDrawable(R.drawable.note_folder_close_img);
                }
                fHolder.titleView.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
            } else {
                fHolder.titleView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }
            // Binding the checked row records its position so that selectFolder can later redraw
            // it unchecked.
            if (node.getNote().equals(selectedFolder)) { //选中
                fHolder.selectedFlag.setVisibility(View.VISIBLE);
                selectedPosition = position;
            } else {
                fHolder.selectedFlag.setVisibility(View.INVISIBLE);
            }
        } else if (viewType == TYPE_HEADER) { //第一个item
            fHolder.titleView.setText(context.getString(R.string.note_folder_all));
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectFolder(fHolder.getAdapterPosition());
                }
            };
            fHolder.itemView.setOnClickListener(listener);
            // The header counts as checked when nothing is selected or when the selection has this
            // fixed id.
            if (selectedFolder == null || "00000001-0000-0000-0000-000000000000".equals(selectedFolder.noteId)) {
                fHolder.selectedFlag.setVisibility(View.VISIBLE);
                selectedPosition = position;
            } else {
                fHolder.selectedFlag.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Layout is fixed: 0 is the header, 1 is the divider, and every other position is a folder
        // item.
        int viewType = TYPE_ITEM;
        if (position == 0) {
            viewType = TYPE_HEADER;
        } else if (position == 1) {
            viewType = TYPE_SECTION_DIVIDER;
        }
        return viewType;
    }

    @Override
    public int getItemCount() {
        LogUtils.info(TAG, "count:" + nodes.size() + headerCount);
        return nodes.size() + headerCount;
    }

    /**
     * Removes itemCount nodes starting at an adapter position, going from last to first so the
     * remaining indices stay valid; position 4 with count 2 removes nodes[3], then nodes[2].
     */
    public void removeNodes(int position, int itemCount) {
        LogUtils.info(TAG, "position = " + position + "; count = " + itemCount);
        LogUtils.info(TAG, "dataSize=" + nodes.size());
        for (int i = position + itemCount - 1 - headerCount; i >= position - headerCount; i--) {
            LogUtils.info(TAG, "remove:" + i);
            nodes.remove(i);
        }
        notifyDataSetChanged();
    }

    /**
     * Inserts children in order from an adapter position, appending once the index passes the list
     * end. A checked row at or after that position moves down: inserting 3 at position 4 turns a
     * selectedPosition of 6 into 9.
     */
    public void insertNodes(List<FolderNode> children, int position) {
        for (int i = 0; i < children.size(); i++) {
            int localIndex = position + i - headerCount;
            if (localIndex >= nodes.size()) {
                nodes.add(children.get(i));
            } else {
                nodes.add(localIndex, children.get(i));
            }
        }
        if (selectedPosition >= position) {
            selectedPosition += children.size();
        }
        notifyItemRangeInserted(position, children.size());
    }

    /**
     * Replaces the whole list; currentFolder becomes the selection only when no folder was passed
     * in or chosen before.
     */
    public void setNodes(List<FolderNode> nodes, Note currentFolder, Note defaultFolder) {
        this.nodes = nodes;

        if (selectedFolder == null) {
            selectedFolder = currentFolder;
        }
        this.defaultFolder = defaultFolder;
        notifyDataSetChanged();
    }

    public void toggleFolder(int position, View v) {
        LogUtils.info(TAG, "expandOrCloseFolder : " + position);
        FolderNode node = getNode(position);
        if (node.isExpanded()) { //关闭要删除的节点数
            // Collapsing counts the consecutive following rows that are deeper than this one,
            // which are its open descendants: for rows at depths 1, 2, 3, 1 the first row gets a
            // count of 2. getNode returning null at the list end also stops the scan.
            int deleteCount = 0;
            boolean flag = true;
            do {
                FolderNode nextNode = getNode(position + deleteCount + 1);
                if (nextNode != null &&
                        nextNode.getDepth() > node.getDepth()) {
                    deleteCount++;
                } else {
                    flag = false;
                }
            } while (flag);

            // The flag is cleared before the rows go so that this row is rebound with the closed
            // icon.
            node.setExpanded(false);
            removeNodes(position + 1, deleteCount);
            notifyItemChanged(position);
        } else { //展开
            // Children are read from the database on every expand and built relative to this
            // node's depth.
            List<FolderNode> children = NoteUtils.buildIndexedNotes(
                    NoteDbHelper.getChildNotes(BrowserDatabase.getInstance().getCurrentDatabase(), node.getNote().noteId),
                    node.getDepth());
            // In mode 1 the excluded folder is dropped from its parent's children, matching what
            // countChildren reports.
            if ((mode == 1) && (excludeNote != null) && (excludeNote.filterType == 0)) {
                for (FolderNode n : children) {
                    if (n.getNote().equals(excludeNote)) {
                        children.remove(n);
                        break;
                    }
                }
            }
            if (children.size() > 0) {
                node.setExpanded(true);
                insertNodes(children, position + 1);
                notifyItemChanged(position);
            } else { //无子节点，选中
                selectFolder(position);
            }
        }
    }

    /**
     * Position 0 selects defaultFolder, and any other position selects its node's note. The event
     * carries excludeNote as target and currentFolderId as tag so that subscribers can match it.
     */
    private void selectFolder(int position) {
        if (headerCount > 0 && position == 0) { //第一个item
            selectedFolder = defaultFolder;
        } else {
            FolderNode selectedNode = getNode(position);
            selectedFolder = selectedNode.getNote();
        }

        notifyItemChanged(selectedPosition); //还原上一个选中的item
        notifyItemChanged(position); //选中当前的item
        selectedPosition = position;
        NoteEvents.ParentFolderEvent event = new NoteEvents.ParentFolderEvent(getSelectedFolder());
        event.setTargetNote(excludeNote);
        event.setTag(currentFolderId);
        BusProvider.getInstance().post(event);
        PageCallback callback = (PageCallback) context;
        callback.notifyUpdate();
    }

    /**
     * Returns null for the header, the divider, or any position past the list.
     */
    private FolderNode getNode(int position) {
        return (position >= headerCount && position < nodes.size() + headerCount) ? nodes.get(position - headerCount) : null;
    }

    /**
     * Uses the database count, but reports 0 in mode 1 when the single child is the excluded
     * folder, so that folder's parent shows no expand arrow.
     */
    private int countChildren(String folderId) {
        int size = NoteDbHelper.countChildren(BrowserDatabase.getInstance().getCurrentDatabase(), folderId);
        if (size == 1 && excludeNote != null && (mode == 1) && (excludeNote.filterType == 0)) {
            if (excludeNote.parentId.equals(folderId)) {
                return 0;
            }
        }
        return size;
    }

    public Note getSelectedFolder() {
        return selectedFolder;
    }

    /**
     * Plain view with the skinned space color and section divider height, used as the row at
     * position 1.
     */
    private View createDivider() {
        View divider = new View(context);
        divider.setBackgroundColor(SkinLoader.getInstance().getColor(R.color.common_space));
        divider.setLayoutParams(new LinearLayout.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                (int) context.getResources().getDimension(R.dimen.common_section_divider_height)));
        return divider;
    }
}
