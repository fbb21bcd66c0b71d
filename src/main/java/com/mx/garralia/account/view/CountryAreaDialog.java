/*
 * Shows a dialog listing the entries of the country_code string-array resource and reports the
 * tapped entry through OnCountrySelectedListener. onCreate inflates the layout and calls
 * initViews, which turns the array into CountryItem objects, gives them to CountryAdapter and
 * makes the toolbar's navigation button dismiss the dialog. The adapter marks the row whose code
 * matches selectedCode, which is passed to the second constructor. Each row's click listener calls
 * the listener and then dismisses, so the listener must be set before a row is tapped.
 */
package com.mx.garralia.account.view;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.core.MxDialog;
import com.mx.garralia.widget.MxToolBar;

import java.util.ArrayList;
import java.util.List;

public class CountryAreaDialog extends MxDialog {
    private MxToolBar toolbar;

    private ListView listView;
    private CountryAdapter adapter;
    /**
     * Compared case-insensitively with each item's code to decide which row shows a checked box;
     * null or empty marks no row.
     */
    private String selectedCode;
    /**
     * Null until setOnCountrySelectedListener is called; while it is null, tapping a row neither
     * reports the row nor dismisses the dialog.
     */
    private OnCountrySelectedListener selectListener;

    public interface OnCountrySelectedListener {
        void onCountrySelected(String countryName, String countryCode);
    }

    public void setOnCountrySelectedListener(OnCountrySelectedListener listener) {
        selectListener = listener;
    }

    public CountryAreaDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * Uses the account dialog theme and keeps the code whose row should appear as selected.
     */
    public CountryAreaDialog(Context context, String selectedCode) {
        this(context, R.style.MxAccountDialogStyle);
        this.selectedCode = selectedCode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_select_country_area);
        initViews();
    }

    private void initViews() {
        listView = (ListView) findViewById(R.id.list_view);
        adapter = new CountryAdapter(buildCountryList());
        listView.setAdapter(adapter);

        toolbar = (MxToolBar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.account_select_country_area);
        toolbar.getTitleView().setTextColor(getContext().getResources().getColor(R.color.common_text_black_dark));
        toolbar.setBackgroundColor(getContext().getResources().getColor(R.color.common_app_bg));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Each array entry needs at least two comma-separated fields, or the getters throw
     * ArrayIndexOutOfBoundsException. name is filled from getCountryCode, which returns the second
     * field, and code from getCountryName, which returns the first. For example, an entry "A, B"
     * gives name "B" and code "A". That code is shown after "+" and is matched against
     * selectedCode.
     */
    private List<CountryItem> buildCountryList() {
        List<CountryItem> itemList = new ArrayList<>();
        String[] codeArray = getContext().getResources().getStringArray(R.array.country_code);
        for (int i = 0; i < codeArray.length; i++) {
            CountryItem country = new CountryItem();
            country.name = getCountryCode(i);
            country.code = getCountryName(i);
            itemList.add(country);
        }
        return itemList;
    }

    private String getCountryName(int position) {
        // Reads the whole array from resources again on every call, then returns the first comma
        // field, trimmed.
        String s = getContext().getResources().getStringArray(R.array.country_code)[position].split(",")[0].trim();
        return s;
    }

    private String getCountryCode(int position) {
        // Reads the whole array from resources again on every call, then returns the second comma
        // field, trimmed.
        String s = getContext().getResources().getStringArray(R.array.country_code)[position].split(",")[1].trim();
        return s;
    }

    public final class CountryViewHolder {
        public TextView countryName;
        public TextView countryCodeText;
        public CheckBox checkBox;
    }

    class CountryItem {
        String name;
        String code;
    }

    private class CountryAdapter extends BaseAdapter {
        List<CountryItem> items;

        public CountryAdapter(List<CountryItem> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final CountryItem item = items.get(position);
            CountryViewHolder viewHolder;
            // Rows are recycled. A new row inflates the item layout and caches its three views in
            // a CountryViewHolder stored as the tag, and a reused row gets that holder back.
            if (convertView == null) {
                viewHolder = new CountryViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.account_select_country_item, parent, false);
                viewHolder.countryName = (TextView) convertView.findViewById(R.id.country_name);
                viewHolder.countryCodeText = (TextView) convertView.findViewById(R.id.country_code);
                viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (CountryViewHolder) convertView.getTag();
            }

            viewHolder.countryName.setText(item.name);
            viewHolder.countryCodeText.setText("+" + item.code);
            // The checkbox only shows the selection; because it is not clickable, taps go to the
            // row's own click listener.
            viewHolder.checkBox.setClickable(false);
            // Unmarked rows use INVISIBLE, not GONE, so the checkbox keeps its space and every row
            // has the same layout.
            if (!TextUtils.isEmpty(selectedCode) && item.code.equalsIgnoreCase(selectedCode)) {
                viewHolder.checkBox.setVisibility(View.VISIBLE);
                viewHolder.checkBox.setChecked(true);
            } else {
                viewHolder.checkBox.setVisibility(View.INVISIBLE);
            }

            // A new listener is set on each bind because a recycled row must report the item bound
            // to it now, which the final item variable captures.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectListener != null) {
                        selectListener.onCountrySelected(item.name, item.code);
                        dismiss();
                    }
                }
            });

            return convertView;
        }
    }
}
