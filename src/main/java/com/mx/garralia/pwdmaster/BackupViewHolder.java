/*
 * Holds the views of one backup row for a RecyclerView, looking each up once by id when the holder
 * is built.
 */
package com.mx.garralia.pwdmaster;

import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.mx.garralia.R;

public final class BackupViewHolder extends RecyclerView.ViewHolder {
    public View backupLayout;
    public TextView lastBackupTimeView;
    public TextView restoreHintView;

    public BackupViewHolder(final View v) {
        super(v);
        backupLayout = v.findViewById(R.id.backup_layout);
        lastBackupTimeView = (TextView) v.findViewById(R.id.last_backup_time);
        restoreHintView = (TextView) v.findViewById(R.id.restore_hint_view);
        // setFlags replaces every paint flag, so the restore hint keeps only underline and
        // anti-aliasing.
        restoreHintView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
    }
}
