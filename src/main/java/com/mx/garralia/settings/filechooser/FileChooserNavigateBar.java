/*
 * Shows a storage path as a row of tappable crumbs, from the volume root down to the current
 * folder, and lets the caller step back up. setPath stores the root and the path, then rebuilds
 * the row. Each crumb carries the cumulative path up to it, and tapping one tells the listener and
 * then moves the bar there. getDescendPath gives the next folder up for a back step.
 */
package com.mx.garralia.settings.filechooser;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

/**
 * The breadcrumb bar of the download folder chooser: the storage root, then one entry per folder
 * down to the current path. Tapping an entry reports that entry's path.
 */
public class FileChooserNavigateBar extends LinearLayout {

    public interface OnPathClickListener {
        void onPathClick(String path);
    }

    /**
     * Used only to label the root crumb. setStorageSet swaps null for an empty list so rootLabel
     * can loop without a check.
     */
    private ArrayList<StorageBean> storages = new ArrayList<StorageBean>();
    private String root;
    private String path;
    private OnPathClickListener listener;

    public FileChooserNavigateBar(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    public FileChooserNavigateBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setStorageSet(ArrayList<StorageBean> storages) {
        this.storages = storages == null ? new ArrayList<StorageBean>() : storages;
    }

    public void setOnPathClickListener(OnPathClickListener listener) {
        this.listener = listener;
    }

    /** Shows path below root; a path outside root shows just the root. */
    public void setPath(String root, String path) {
        this.root = root;
        // The check is a plain string prefix. A null root leaves both fields null and the row
        // empty.
        this.path = (path != null && root != null && path.startsWith(root)) ? path : root;
        rebuild();
    }

    public String getPath() {
        return path;
    }

    /** The parent of the current path, or null when the current path is the root. */
    public String getDescendPath() {
        if (path == null || root == null || path.equals(root)) {
            return null;
        }
        String parent = new File(path).getParent();
        // Keeps a step back from leaving the root. Root /a/b with path /a/b/c gives /a/b, and any
        // parent shorter than the root yields the root.
        if (parent == null || parent.length() < root.length()) {
            return root;
        }
        return parent;
    }

    private void rebuild() {
        removeAllViews();
        if (root == null) {
            return;
        }
        addEntry(rootLabel(), root);
        // For example, root /s/0 with path /s/0/Download/x gives crumbs for /s/0, /s/0/Download
        // and /s/0/Download/x. Empty parts from doubled slashes are skipped.
        String rest = path.substring(root.length());
        StringBuilder current = new StringBuilder(root);
        for (String part : rest.split("/")) {
            if (part.length() == 0) {
                continue;
            }
            current.append('/').append(part);
            addEntry(part, current.toString());
        }
    }

    private String rootLabel() {
        for (int i = 0; i < storages.size(); i++) {
            if (storages.get(i).getPath().equals(root)) {
                // The first storage in the set gets the label /. Any other root, whether matched
                // or not, shows its last folder name.
                return i == 0 ? "/" : new File(root).getName();
            }
        }
        return new File(root).getName();
    }

    private void addEntry(String label, final String entryPath) {
        TextView view = new TextView(getContext());
        view.setText(getChildCount() == 0 ? label : " > " + label);
        view.setGravity(Gravity.CENTER_VERTICAL);
        int padding = (int) (6 * getResources().getDisplayMetrics().density);
        view.setPadding(padding, 0, padding, 0);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener hears the new path before setPath rebuilds the row, so getPath
                // still returns the old path during the callback.
                if (listener != null) {
                    listener.onPathClick(entryPath);
                }
                setPath(root, entryPath);
            }
        });
        addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }
}
