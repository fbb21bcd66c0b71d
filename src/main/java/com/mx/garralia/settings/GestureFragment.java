/*
 * Shows a gesture setting screen: a switch that stores an on/off gesture preference, and a
 * two-column grid of four gesture cards followed by one full-width hint row. setupViews wires the
 * switch to shared preferences, analytics and WebSettings2, fills gestureItems, and then builds
 * the adapter and the grid layout. The adapter reads gestureItems directly, so the list must be
 * filled before the first layout. Its item count is the list size plus one, and the span lookup
 * and getItemViewType both treat that extra last position as the footer.
 */
package com.mx.garralia.settings;

import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.core.BaseAppFragment;
import com.mx.garralia.skinlib.loader.SkinLoader;
import com.mx.garralia.statistics2.FlurryAnalytics;
import com.mx.garralia.web.settings.WebSettings2;
import com.mx.garralia.widget.BackPressHandler;
import com.mx.brisarex.log.ApplicationHolder;
import com.mx.brisarex.log.SharedPrefUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hosts the gesture screen; handlerBackPress returns false in every case.
 */
public class GestureFragment extends BaseAppFragment implements BackPressHandler {
    private SwitchCompat gestureSwitch = null;
    private RecyclerView gestureList = null;
    private GestureAdapter gestureAdapter = null;
    /**
     * View types returned by getItemViewType: TYPE_NORMAL for a gesture card and TYPE_FOOT for the
     * single hint row after the last card. GestureViewHolder branches on the same values to decide
     * which child views to look up.
     */
    static final int TYPE_NORMAL = 0;
    static final int TYPE_FOOT = 1;
    /**
     * Card data in display order; adapter position i maps to index i here, and position size() is
     * the footer.
     */
    private List<GestureItem> gestureItems = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the root element's layout attributes are not resolved
        // against a container; setupViews then finds the switch and the list inside it.
        View view = inflater.inflate(R.layout.settings_gesture, null);
        setupViews(view);
        return view;
    }

    @Override
    public boolean handlerBackPress() {
        return false;
    }

    private void setupViews(View view) {
        // gesture switch
        gestureSwitch = (SwitchCompat) view.findViewById(R.id.switch_id);
        // The switch gets skin thumb and track drawables in place of the default switch look.
        gestureSwitch.setThumbResource(R.drawable.switch_thumb_icon);
        gestureSwitch.setTrackResource(R.drawable.switch_track_icon);
        // Starts from the value stored under pref_key_gesture, or off when it was never written.
        // setChecked runs before the listener is attached, so restoring the value does not write
        // it back or log an event.
        gestureSwitch.setChecked(SharedPrefUtils.getPreferences(getActivity().getApplicationContext()).getBoolean(getString(R.string.pref_key_gesture), false));
        gestureSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each toggle persists the new value, logs a setting_gesture event with value
                // "true" or "false", and then passes the application's shared preferences to
                // WebSettings2.syncSharedPreferences.
                SharedPrefUtils.putBoolean(getActivity().getApplicationContext(), getString(R.string.pref_key_gesture), isChecked);
                Map<String, String> params = new HashMap<>();
                params.put("value", String.valueOf(isChecked));
                FlurryAnalytics.logEventWithParams("setting_gesture", params);
                WebSettings2.getInstance().syncSharedPreferences(SharedPrefUtils.getPreferences(ApplicationHolder.getApplicationContext()));
            }
        });
        // Fills gestureItems before the adapter exists, because getItemCount and the span lookup
        // size themselves from this list.
        addGestureItems();

        // gesture option list
        gestureList = (RecyclerView) view.findViewById(R.id.list);
        gestureAdapter = new GestureAdapter();
        gestureList.setAdapter(gestureAdapter);
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 2);
        // Two columns: each card takes one span and the last adapter position takes both. With
        // four cards that gives two rows of two and then a full-width hint row at position 4.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                //span foot view
                if (position == gestureAdapter.getItemCount() - 1) {
                    return 2;
                }
                return 1;
            }
        });
        gestureList.setLayoutManager(layoutManager);
        gestureAdapter.notifyDataSetChanged();
    }

    /**
     * Order here is the display order: close and redo fill the first row, previous and next the
     * second.
     */
    private void addGestureItems() {
        gestureItems.add(new GestureItem(R.drawable.gesture_close, R.string.pref_gesture_close));
        gestureItems.add(new GestureItem(R.drawable.gesture_rebo, R.string.pref_gesture_redo));
        gestureItems.add(new GestureItem(R.drawable.gesture_pre, R.string.pref_gesture_prev));
        gestureItems.add(new GestureItem(R.drawable.gesture_next, R.string.pref_gesture_next));
    }


    /**
     * Serves gestureItems plus one trailing footer. Creation and binding are split into
     * createGestureHolder and bindGestureHolder, and both branch on the view type.
     */
    public class GestureAdapter extends RecyclerView.Adapter {

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindGestureHolder((GestureViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createGestureHolder(parent, viewType);
        }

        /**
         * Builds a card from setting_gesture_item for TYPE_NORMAL, or a centered TextView styled
         * from skin colour and dimension resources for TYPE_FOOT. Any other viewType leaves holder
         * null.
         */
        public GestureViewHolder createGestureHolder(ViewGroup parent, int viewType) {
            View view = null;
            GestureViewHolder holder = null;
            if (viewType == TYPE_NORMAL) {
                view = getActivity().getLayoutInflater().inflate(R.layout.setting_gesture_item, null);
                view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,
                        RecyclerView.LayoutParams.WRAP_CONTENT));
                holder = new GestureViewHolder(view, viewType);
            } else if (viewType == TYPE_FOOT) {
                TextView footView = new TextView(getActivity().getApplicationContext());
                footView.setGravity(Gravity.CENTER_HORIZONTAL);
                footView.setTextColor(SkinLoader.getInstance().getColor(R.color.common_text_black_light));
                footView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ApplicationHolder.getDimensionPixel(R.dimen.common_text_size_least));
                // The footer text gets horizontal padding of common_horizontal_margin and vertical
                // margins of common_s3 on each side.
                int padding = ApplicationHolder.getDimensionPixel(R.dimen.common_horizontal_margin);
                footView.setPadding(padding, 0, padding, 0);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                int verticalMargin = ApplicationHolder.getDimensionPixel(R.dimen.common_s3);
                params.setMargins(0, verticalMargin, 0, verticalMargin);
                footView.setLayoutParams(params);
                holder = new GestureViewHolder(footView, viewType);
            }
            return holder;
        }

        /**
         * Only cards get data and margins; the footer's only change is its hint text.
         */
        public void bindGestureHolder(GestureViewHolder holder, int position) {
            if (getItemViewType(position) == TYPE_NORMAL) {
                // Cards come before the footer, so the adapter position is also the index into
                // gestureItems.
                GestureItem item = gestureItems.get(position);
                holder.icon.setImageDrawable(SkinLoader.getInstance().getDrawable(item.iconRes));
                holder.title.setText(item.titleRes);
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
                //first row margin top
                int marginTop = 0;
                // Positions 0 and 1 form the first row of the two-column grid, so only they get a
                // top margin.
                if (position < 2) {
                    marginTop = ApplicationHolder.getDimensionPixel(R.dimen.common_s3);
                }
                //left view
                int marginLeft = 0;
                int marginRight = 0;
                // With two columns, even positions sit in the left column and odd positions in the
                // right. setMargins takes left, top, right, bottom, so an even card gets the inset
                // on its left edge and an odd card on its right. For example, position 3 gets left
                // 0 and right common_s_plus_plus.
                if (position % 2 == 0) {
                    marginRight = ApplicationHolder.getDimensionPixel(R.dimen.common_s_plus_plus);
                } else if (position % 2 == 1) {
                    marginLeft = ApplicationHolder.getDimensionPixel(R.dimen.common_s_plus_plus);
                }
                params.setMargins(marginRight, marginTop, marginLeft, 0);
                // All three margins are assigned on every bind, so a recycled view carries no
                // margins over from its previous position. Setting the params back requests a
                // layout with the new values.
                holder.itemView.setLayoutParams(params);
            } else {
                holder.title.setText(R.string.pref_gesture_hint);
            }
        }

        @Override
        public int getItemCount() {
            // add foot item
            return gestureItems.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            // Any position at or past the card count is the footer; with four cards, position 4 is
            // TYPE_FOOT.
            return position >= gestureItems.size() ? TYPE_FOOT : TYPE_NORMAL;
        }
    }

    /**
     * Holds the views a row needs. A card has an icon and a title looked up by id, while the
     * footer view is itself the title and icon stays null.
     */
    static class GestureViewHolder extends RecyclerView.ViewHolder {
        public TextView title = null;
        public ImageView icon = null;

        public GestureViewHolder(View itemView, int viewType) {
            super(itemView);
            if (viewType == TYPE_NORMAL) {
                icon = (ImageView) itemView.findViewById(R.id.image);
                title = (TextView) itemView.findViewById(R.id.title);
            } else {
                title = (TextView) itemView;
            }
        }
    }

    /**
     * Pairs a drawable and a string resource for one card; the drawable is resolved through
     * SkinLoader when the card is bound.
     */
    static class GestureItem {
        public GestureItem(@DrawableRes int iconRes, @StringRes int titleRes) {
            this.iconRes = iconRes;
            this.titleRes = titleRes;
        }

        int iconRes;
        int titleRes;
    }
}
