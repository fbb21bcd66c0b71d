/*
 * Builds a settings page as a client view: a list whose rows are prebuilt views kept in items. At
 * present there is one switch row, and it flips the process-wide LibrarySettings.enabled flag. The
 * page loads no URL, so activation just reports full progress.
 */
package com.mx.garralia.clientview;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.core.MxFragment;
import com.mx.garralia.web.core.ClientViewListener;
import com.mx.garralia.web.core.MxBrowserClientView;

import java.util.ArrayList;

public class MxLibraryClientView extends MxBrowserClientView {
    public MxLibraryClientView(MxFragment fragment, ClientViewListener listener) {
        super(fragment, listener, 30);
        initViews();
    }

    private void initViews() {
        FrameLayout container = new FrameLayout(getContext());
        ListView listView = new ListView(getContext());

        // getView returns the stored row itself and ignores convertView. Each position therefore
        // always shows the same view instance, and rows are never recycled.
        listView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return items.size();
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return items.get(position);
            }
        });
        container.addView(listView);
        addView(container);
        // The row is added after setAdapter but still shows, because the adapter reads items only
        // when the list lays out, which happens after construction.
        addSettingItem();
    }

    @Override
    protected void doLoadUrl(String loadUrl) {

    }

    /**
     * Initialized with its declaration, so the list exists before the constructor body runs
     * initViews.
     */
    ArrayList<SettingItemView> items = new ArrayList<>();

    private void addSettingItem() {
        final SettingItemView itemView = new SettingItemView(getContext());
        itemView.label.setText("支持网页读取");
        itemView.checkBox.setChecked(LibrarySettings.enabled);
        // The checkbox is not clickable, so taps reach the row's listener, which keeps the flag
        // and the checkbox in step.
        itemView.checkBox.setClickable(false);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LibrarySettings.enabled = !LibrarySettings.enabled;
                itemView.checkBox.setChecked(LibrarySettings.enabled);
            }
        });
        items.add(itemView);
    }

    @Override
    public void onActive() {
        super.onActive();
        // doLoadUrl does nothing, so progress is reported as complete (100) as soon as the page
        // becomes active.
        notifyUpdateProgress(100);
    }

    @Override
    public void onDeActive() {
        super.onDeActive();
    }

    @Override
    public void onClientViewResult(Intent data, int requestCode, int resultCode) {

    }

    /**
     * Because the flag is static, every instance in the process shares it, and it starts false
     * each time the class is loaded.
     */
    public static class LibrarySettings {
        public static boolean enabled = false;
    }

    class SettingItemView extends FrameLayout {
        TextView label;
        CheckBox checkBox;
        public SettingItemView(Context context) {
            super(context);
            initViews();
        }

        private void initViews() {
            label = new TextView(getContext());
            checkBox = new CheckBox(getContext());
            checkBox.setBackgroundResource(R.drawable.common_checkbox_button);
            // This value is overwritten by addSettingItem, which sets the box from
            // LibrarySettings.enabled.
            checkBox.setChecked(true);
            int h = getResources().getDimensionPixelSize(R.dimen.common_list_item_height);
            // The label is as tall as a common list item, which gives the row its height; the
            // checkbox sits vertically centred against it on the right.
            LayoutParams labelLp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, h, Gravity.CENTER_VERTICAL | Gravity.LEFT);
            int margin = getResources().getDimensionPixelOffset(R.dimen.common_s2);
            labelLp.setMarginStart(margin);
            label.setGravity(Gravity.CENTER_VERTICAL);
            addView(label, labelLp);

            LayoutParams cbLp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL  );
            cbLp.setMarginEnd(margin);
            addView(checkBox, cbLp);
        }
    }
}
