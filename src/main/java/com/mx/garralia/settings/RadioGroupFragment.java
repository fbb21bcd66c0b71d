/*
 * Shows a single-choice list for one string preference, with an optional switch above it that
 * hides or shows the list. onCreate reads the choices, values, preference key and switch settings
 * from the arguments. It then asks the hosting activity, if it is a PreferenceFinder, for the
 * matching EntryPreference, which fills any missing arrays and supplies the current value.
 * onCreateView builds a RecyclerView whose adapter marks the row matching that value and writes a
 * newly tapped value through the EntryPreference. The switch stores its own boolean, writes "1" to
 * the list key when turned on, starts or cancels NoteAutoSync and logs an analytics event.
 */
package com.mx.garralia.settings;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.core.BaseAppFragment;
import com.mx.garralia.note.sync.NoteAutoSync;
import com.mx.garralia.statistics2.FlurryAnalytics;
import com.mx.garralia.widget.SkinDividerDecoration;
import com.mx.garralia.widget.TextRadioButton;
import com.mx.brisarex.log.ApplicationHolder;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.log.SharedPrefUtils;

import java.util.HashMap;
import java.util.Map;

public class RadioGroupFragment extends BaseAppFragment {

    private static final String LOGTAG = "RadioGroupFragment";

    /**
     * Bundle keys read from the fragment arguments; choices are display labels and values are the
     * matching stored strings, paired index for index.
     */
    public static final String KEY_CHOICE_ARR = "choices";

    public static final String KEY_VALUE_ARR = "values";

    public static final String KEY_PREF_KEY = "key";
    
    public static final String KEY_SHOW_SWITCH = "key_show_switch";
    
    public static final String KEY_SWITCH_EVENT = "key_switch_envent";
    
    public static final String KEY_SWITCH_KEY = "key_switch_key";
    
    public static final String KEY_SWITCH_TITLE = "key_switch_title";

    private RecyclerView recyclerView;

    private CharSequence[] choices;

    private CharSequence[] values;

    private String key;

    /**
     * Value to mark as selected; taken from the EntryPreference and, if that is empty, from the
     * first entry of values.
     */
    private String defaultValue;

    /**
     * Stays null when the activity is not a PreferenceFinder or has no EntryPreference for the
     * key; selectItem writes through it.
     */
    private EntryPreference entryPreference;

    /**
     * Last selected index; set by findDefaultIndex and selectItem, and used to skip repeated
     * selections.
     */
    private int selectedIndex;

    private RadioAdapter adapter;

    private SwitchCompat switchView = null;
    
    private ViewGroup switchLayout = null;
    
    private TextView switchTitle = null;
    
    private boolean showSwitch = false;
    
    /**
     * Stays empty unless showSwitch is set, because the three switch arguments are read only then.
     */
    private String switchKey = "";
    
    private String switchEvent = "";
    
    private String switchTitleText = "";
    
    private boolean switchChecked = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            choices = args.getStringArray(KEY_CHOICE_ARR);
            values = args.getStringArray(KEY_VALUE_ARR);
            key = args.getString(KEY_PREF_KEY);
            showSwitch = args.getBoolean(KEY_SHOW_SWITCH, false);
            if(showSwitch) {
                switchKey = args.getString(KEY_SWITCH_KEY);
                switchTitleText = args.getString(KEY_SWITCH_TITLE);
                switchEvent = args.getString(KEY_SWITCH_EVENT);
            }
        }
        // The preference lookup runs only when a key was supplied.
        if (!TextUtils.isEmpty(key)) {
            Activity activity = getActivity();
            if (activity instanceof PreferenceFinder) {
                Preference pref = ((PreferenceFinder) activity).findPreference(key);
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ApplicationHolder.getApplicationContext());
                // The stored string is pushed into the EntryPreference first, so getValue below
                // returns what default SharedPreferences holds; a missing key gives "".
                String initValue = prefs.getString(key, "");
                if (pref != null && pref instanceof EntryPreference) {
                    entryPreference = (EntryPreference) pref;
                    entryPreference.setValue(initValue);
                    // Arrays from the arguments win; the preference's entries are used only when
                    // an array is missing or empty.
                    if (choices == null || choices.length == 0) {
                        choices = entryPreference.getEntries();
                    }
                    if (values == null || values.length == 0) {
                        values = entryPreference.getEntryValues();
                    }
                    defaultValue = entryPreference.getValue();
                    LogUtils.warn(LOGTAG, "defaultValue: " + defaultValue);
                    // For example, nothing stored with values {"0","1"} gives a defaultValue of
                    // "0".
                    if (TextUtils.isEmpty(defaultValue) && values != null && values.length > 0
                            && !TextUtils.isEmpty(values[0])) {
                        defaultValue = values[0].toString();
                    }
                }
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.settings_radio_layout, null);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.list_id);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        SkinDividerDecoration decoration = new SkinDividerDecoration(R.drawable.common_divider_shape_bg);
        decoration.setLeftInset((int)getResources().getDimension(R.dimen.common_horizontal_margin));
        recyclerView.addItemDecoration(decoration);
        // The adapter computes its selected row when it is constructed, so defaultValue must be
        // settled in onCreate before this runs.
        adapter = new RadioAdapter();
        recyclerView.setAdapter(adapter);
        
        switchLayout = (ViewGroup) rootView.findViewById(R.id.switch_linear_id);
        if(showSwitch) {
            switchLayout.setVisibility(View.VISIBLE);
            switchView = (SwitchCompat) rootView.findViewById(R.id.switch_id);
            switchView.setThumbResource(R.drawable.switch_thumb_icon);
            switchView.setTrackResource(R.drawable.switch_track_icon);
            switchTitle = (TextView) rootView.findViewById(R.id.switch_title_id);
            switchTitle.setText(switchTitleText);
            SharedPreferences prefs = SharedPrefUtils.getPreferences(getActivity().getApplicationContext());
            // A missing switch key reads as on, which also keeps the list visible.
            switchChecked = prefs.getBoolean(switchKey, true);
            switchView.setChecked(switchChecked);
            // The listener is set after setChecked so that the initial state does not trigger
            // applySwitchState.
            switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    applySwitchState(isChecked);
                }
            });
        }else {
            switchLayout.setVisibility(View.GONE);
        }

        // Without a switch, the list keeps its layout's default visibility.
        if(showSwitch) {
            if(switchChecked) {
                recyclerView.setVisibility(View.VISIBLE);
            } else {
                recyclerView.setVisibility(View.GONE);
            }
        }
        return rootView;

    }
    
    /**
     * Runs on every switch toggle and stores the state under switchKey. Turning on writes "1" to
     * the list key, refreshes and shows the list, and starts auto sync. Turning off hides the list
     * and cancels auto sync, leaving the list's value as it was.
     */
    public void applySwitchState(boolean isChecked) {
        switchChecked = isChecked;
        SharedPrefUtils.putBoolean(getActivity().getApplicationContext(), switchKey, switchChecked);
        if(switchChecked) {
            SharedPrefUtils.putString(getActivity().getApplicationContext(), key, "1");
            adapter.notifyDataSetChanged();
            recyclerView.setVisibility(View.VISIBLE);
            NoteAutoSync.getInstance().startAutoSync();
        } else {
            recyclerView.setVisibility(View.GONE);
            NoteAutoSync.getInstance().cancelAutoSync();
        }
        
        // The event name comes from the arguments, and the value is "true" or "false".
        Map<String,String> params = new HashMap<String, String>();
        params.put("value", String.valueOf(switchChecked));
        FlurryAnalytics.logEventWithParams(switchEvent, params);
    }

    /**
     * Rows are TextRadioButtons built in code, and selection is tracked by position.
     */
    class RadioAdapter extends RecyclerView.Adapter {

        /**
         * Computed once when the adapter is created; bindHolder checks the row with this position.
         */
        private int selectedPosition = findDefaultIndex();

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((ButtonHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        public ButtonHolder createHolder(ViewGroup parent, int viewType) {
            TextRadioButton button = new TextRadioButton(parent.getContext());
            button.setLayoutParams(new RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT,
                    RecyclerView.LayoutParams.WRAP_CONTENT));
            int leftPadding = (int) getResources().getDimension(R.dimen.common_horizontal_margin);
            button.setPadding(leftPadding, 0, 0, 0);
            ButtonHolder holder = new ButtonHolder(button);
            return holder;
        }

        public void bindHolder(ButtonHolder holder, final int position) {
            holder.radioButton.setText(choices[position]);
            // The position is stored on the button so that the listener below can tell rows apart
            // among the recycled child views.
            holder.radioButton.setPosition(position);
            if (selectedPosition == position) {
                holder.radioButton.setChecked(true);
            } else {
                holder.radioButton.setChecked(false);
            }
            holder.radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Only a check causes work; an uncheck is ignored.
                    if (isChecked) {
                        // uncheck every other visible button so only one stays selected
                        final int count = recyclerView.getChildCount();
                        // Only attached children are visited; rows off screen are rebound from
                        // selectedPosition when they return.
                        for (int i = 0; i < count; ++i) {
                            View v = recyclerView.getChildAt(i);
                            if (v instanceof TextRadioButton) {
                                TextRadioButton button = (TextRadioButton) v;
                                if (button.getPosition() != position && button.isRadioChecked()) {
                                    button.setChecked(false);
                                }
                            }
                        }
                        selectItem(position);
                    }
                }
            });

        }

        @Override
        public int getItemCount() {
            // Null choices give an empty list.
            return choices != null ? choices.length : 0;
        }

        /**
         * Linear search for defaultValue among values. For example, values {"0","1","2"} with "2"
         * returns 2 and sets selectedIndex. No match, or no value, returns 0 and leaves
         * selectedIndex unchanged.
         */
        private int findDefaultIndex() {
            if (!TextUtils.isEmpty(defaultValue) && values != null && values.length > 0) {
                for (int i = 0; i < values.length; ++i) {
                    if (defaultValue.equals(values[i])) {
                        selectedIndex = i;
                        return selectedIndex;
                    }
                }
            }
            return 0;
        }

        /**
         * Does nothing when the index equals selectedIndex. The values.length guard covers choices
         * that are longer than values. The write goes through entryPreference, which is set only
         * when the activity supplied it.
         */
        public void selectItem(int index) {
            if (selectedIndex != index) {
                selectedIndex = index;
                if (index < values.length) {
                    LogUtils.warn(LOGTAG, values[index].toString() + "");
                    entryPreference.setValue(values[index].toString());
                }
            }
        }
    }

    /**
     * Holder over a single TextRadioButton; the item view itself is the button.
     */
    class ButtonHolder  extends RecyclerView.ViewHolder {
        protected TextRadioButton radioButton;

        public ButtonHolder (View itemView) {
            super(itemView);
            radioButton = (TextRadioButton) itemView;
        }
    }
}
