/*
 * Binds quick-link rows on top of NoteBaseListAdapter with folders disabled. Each row gets an
 * icon, an always-selected fav button, hidden info and delete controls, and an upload flag for
 * notes with a non-zero status. removeFromQuickList runs the database change on a background
 * executor and then closes the open row on the UI thread.
 */
package com.mx.garralia.note.note;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.mx.garralia.R;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.database.BrowserDatabase;
import com.mx.garralia.note.Note;
import com.mx.garralia.note.db.LinkDbHelper;
import com.mx.garralia.skinlib.loader.SkinLoader;
import com.mx.brisarex.async.AsyncExecutor;
import com.mx.brisarex.log.LogUtils;

public class LinkListAdapter extends NoteBaseListAdapter {
    public LinkListAdapter(Context context) {
        super(context);
        // Set in the constructor so it is in place before any row is bound.
        foldersDisabled = true;
    }

    @Override
    public ItemViewHolder createItemHolder(ViewGroup parent, int viewType) {
        View itemView = inflateItemView(parent, viewType);
        return new ItemViewHolder(itemView, viewType);
    }

    @Override
    public void bindItem(ItemViewHolder holder, int position) {
        super.bindItem(holder, position);
        int viewType = holder.viewType;
        Note note = getNote(position);
        // Link notes (entryType 1) load their icon from the path in summary, other notes get the
        // dark note icon, and rows with any other filterType keep their icon untouched here.
        if (note.filterType == 1) {
            if (note.entryType == 1) {
                loadImageFromPath(holder.iconImage, note.summary);
            } else {
                setIconResource(holder.iconImage, R.drawable.note_dark_icon);
            }
        }

        // Every row shown here is a quick link, so fav is always drawn selected.
        holder.favButton.setImageDrawable(SkinLoader.getInstance().getDrawable(R.drawable.note_sideslip_fav_selected_img));
        holder.infoText.setVisibility(View.GONE);
        holder.deleteButton.setVisibility(View.GONE);
        // The upload flag shows for any non-zero status unless the user is anonymous, pinned
        // top-left below a divider-height margin.
        if (note.status != 0 && !AccountManager.getInstance().isOnlineAnonymous()) {
            holder.flagIcon.setVisibility(View.VISIBLE);
            setGravity(holder.flagIcon, Gravity.TOP | Gravity.LEFT);
            setMargins(holder.flagIcon, 0, (int) context.getResources().getDimension(R.dimen.common_divider_height), 0, 0);
            holder.flagIcon.setImageResource(R.drawable.note_upload_img);
        } else {
            holder.flagIcon.setVisibility(View.GONE);
        }
        holder.titleText.setTextColor(SkinLoader.getInstance().getColor(R.color.common_text_black_dark));
    }

    protected void removeFromQuickList(final Note note) {
        // LinkDbHelper.attachNote runs off the UI thread; context is then cast to Activity to post
        // closeOpenItem back to the UI thread, so a non-Activity context throws
        // ClassCastException.
        AsyncExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                LinkDbHelper.attachNote(BrowserDatabase.getInstance().getCurrentDatabase(), note, AccountManager.getInstance().getUserId());
                Activity activity = Activity.class.cast(context);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        closeOpenItem();
                        LogUtils.info("LinkListAdapter", "remove quick success");
                    }
                });
            }
        });
    }
}
