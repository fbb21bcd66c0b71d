/*
 * Lets the user pick several gallery images from a three-column grid under a done button, then
 * returns their URIs. onCreate builds the views in code and loadImages fills images from
 * MediaStore, newest first. Each grid tap toggles that image's URI string in selected, which both
 * the done button and the adapter's dimming read. finishWithResult hands back selected in tap
 * order.
 */
package com.mx.garralia.note.image;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.mx.garralia.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks several images from the gallery. The result intent carries the chosen images as an
 * ArrayList of URI strings under "picker_result"; nothing chosen or back gives RESULT_CANCELED.
 */
public class ImagePickerActivity extends Activity {

    public static final String EXTRA_RESULT = "picker_result";

    /**
     * Content URIs of the gallery images, index-aligned with grid positions, so the adapter and
     * the click listener can both read them by position.
     */
    private final List<Uri> images = new ArrayList<>();
    /**
     * Chosen images as URI strings in the order they were tapped. toggle adds a URI only when it
     * is absent, so no URI appears twice.
     */
    private final ArrayList<String> selected = new ArrayList<>();
    private Button doneButton;
    private ImageAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        doneButton = new Button(this);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithResult();
            }
        });
        root.addView(doneButton, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        GridView grid = new GridView(this);
        grid.setNumColumns(3);
        adapter = new ImageAdapter(this);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                toggle(images.get(position).toString());
                // The dimming of a cell is read from selected, so the grid is redrawn after each
                // toggle.
                adapter.notifyDataSetChanged();
            }
        });
        // A height of 0 with weight 1 lets the grid take all the height left under the button.
        root.addView(grid, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);

        // This runs after the adapter and the done button exist. loadImages ends by notifying the
        // adapter and updateDoneButton sets the button, so calling either earlier would hit a null
        // field.
        loadImages();
        updateDoneButton();
    }

    private void loadImages() {
        images.clear();
        Uri base = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Cursor cursor = null;
        try {
            // Only _ID is read, and each row becomes base with that id appended, e.g. id 42 gives
            // the images content URI plus /42.
            cursor = getContentResolver().query(base,
                    new String[]{MediaStore.Images.Media._ID},
                    null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    images.add(ContentUris.withAppendedId(base, cursor.getLong(0)));
                }
            }
        } catch (SecurityException e) {
            // Without permission to read images the query throws. The list then stays empty and
            // the grid shows nothing.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        adapter.notifyDataSetChanged();
    }

    void toggle(String uri) {
        if (selected.contains(uri)) {
            selected.remove(uri);
        } else {
            selected.add(uri);
        }
        updateDoneButton();
    }

    private void updateDoneButton() {
        // The label is formatted with the number chosen, and the button stays disabled until at
        // least one image is chosen.
        doneButton.setText(getString(R.string.note_image_picker_done, selected.size()));
        doneButton.setEnabled(!selected.isEmpty());
    }

    void finishWithResult() {
        if (selected.isEmpty()) {
            setResult(RESULT_CANCELED);
        } else {
            Intent data = new Intent();
            // A new ArrayList is handed over, not the selected field itself.
            data.putStringArrayListExtra(EXTRA_RESULT, new ArrayList<>(selected));
            setResult(RESULT_OK, data);
        }
        finish();
    }

    private class ImageAdapter extends BaseAdapter {
        private final Context context;

        ImageAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public Uri getItem(int position) {
            return images.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled cell is reused only when it is a SquareImageView. Anything else is
            // replaced by a new one.
            SquareImageView view = convertView instanceof SquareImageView
                    ? (SquareImageView) convertView : new SquareImageView(context);
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Uri uri = images.get(position);
            // chosen cells are dimmed
            view.setColorFilter(selected.contains(uri.toString()) ? Color.argb(120, 0, 0, 0) : Color.TRANSPARENT);
            view.setContentDescription(context.getString(R.string.note_image_picker_item, position + 1));
            Glide.with(context).load(uri).into(view);
            return view;
        }
    }
}
