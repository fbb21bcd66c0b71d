/*
 * Shows a single-choice list of options for one preference, optionally below an on/off switch that
 * hides the list while off. onCreate reads the display choices, stored values and keys from the
 * arguments. When a preference key is given, it fills missing arrays from the EntryPreference that
 * the hosting activity finds, and takes that preference's value as the starting selection.
 * onCreateView builds the radio list and the switch. Checking a row writes the matching value to
 * the preference. Turning the switch on writes "1", resets the selection and starts note auto
 * sync; turning it off cancels auto sync.
 */
package com.mx.garralia.settings;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.preference.Preference;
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
import com.mx.garralia.note.sync.NoteAutoSync;
import com.mx.garralia.statistics2.FlurryAnalytics;
import com.mx.garralia.widget.SkinDividerDecoration;
import com.mx.garralia.widget.TextRadioButton;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.log.SharedPrefUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * molebox fragment
 *
 */
public class MoleboxFragment extends Fragment {
    /**
     * Argument keys for the optional switch: whether to show it, the preference key it is stored
     * under, the analytics event name logged on change, and its title. The last three are read
     * only when KEY_SHOW_SWITCH is true.
     */
    public static final String KEY_SHOW_SWITCH = "key_show_switch";
    public static final String KEY_SWITCH_KEY = "key_switch_key";
    public static final String KEY_SWITCH_EVENT = "key_switch_envent";
    public static final String KEY_SWITCH_TITLE = "key_switch_title";

    /**
     * Argument keys for the two parallel arrays and the preference key; choices[i] is the text
     * shown for the stored value values[i].
     */
    public static final String KEY_VALUE_ARR = "values";
    public static final String KEY_CHOICE_ARR = "choices";
    public static final String KEY_PREF_KEY = "key";

    private static final String LOGTAG = "MoleboxFragment";
    /**
     * Value that picks the initially selected row; it comes from the preference, or from the first
     * non-empty value when the preference has none.
     */
    private String defaultValue;
    private CharSequence[] choices;
    private CharSequence[] values;
    /**
     * Index of the last row recorded. selectChoice compares against it to skip writing the same
     * value again, and findInitialSelection sets it to the matched row.
     */
    private int selectedIndex;
    private String prefKey;
    private EntryPreference entryPreference;
    private SwitchCompat switchView = null;
    private ViewGroup switchContainer = null;
    private TextView switchTitleView = null;
    private boolean showSwitch = false;
    private String switchKey = "";
    private String switchEvent = "";
    private String switchTitle = "";
    /**
     * Current switch state; read when the view is built and updated by onSwitchChanged.
     */
    private boolean switchOn = false;
    private RecyclerView optionList;
    private OptionAdapter optionAdapter;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            choices = args.getStringArray(KEY_CHOICE_ARR);
            values = args.getStringArray(KEY_VALUE_ARR);
            prefKey = args.getString(KEY_PREF_KEY);
            //argument of switch is passed to fragment
            showSwitch = args.getBoolean(KEY_SHOW_SWITCH,false);
            if(showSwitch){
                switchKey = args.getString(KEY_SWITCH_KEY);
                switchTitle = args.getString(KEY_SWITCH_TITLE);
                switchEvent = args.getString(KEY_SWITCH_EVENT);
            }
        }
        // A preference lookup happens only for a non-empty key; otherwise entryPreference stays
        // null and the list uses the argument arrays alone.
        if (!TextUtils.isEmpty(prefKey)) {
            Activity activity = getActivity();
            // The host must implement PreferenceFinder; any other activity leaves entryPreference
            // null.
            if (activity instanceof PreferenceFinder) {
                Preference preference = ((PreferenceFinder) activity).findPreference(prefKey);
                if (preference != null && preference instanceof EntryPreference) {
                    entryPreference = (EntryPreference) preference;
                    // Arguments take priority: the preference's entries and values are used only
                    // when the matching argument array is missing or empty.
                    if (choices == null || choices.length == 0) {
                        choices = entryPreference.getEntries();
                    }
                    if (values == null || values.length == 0) {
                        values = entryPreference.getEntryValues();
                    }
                    defaultValue = entryPreference.getValue();
                    LogUtils.warn(LOGTAG, "defaultValue: " + defaultValue);
                    // Falls back to the first value. For example, values {"0","1"} with nothing
                    // stored makes "0" the default, which findInitialSelection maps to row 0.
                    if (TextUtils.isEmpty(defaultValue) && values != null && values.length > 0 && !TextUtils.isEmpty(values[0])) {
                        defaultValue = values[0].toString();
                    }
                }
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.settings_molebox_layout, null);
        optionList = (RecyclerView) root.findViewById(R.id.list_id);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        optionList.setLayoutManager(layoutManager);
        // Dividers are inset on the left by common_horizontal_margin, the same dimension used for
        // each radio row's left padding.
        SkinDividerDecoration dividerDecoration = new SkinDividerDecoration(R.drawable.common_divider_shape_bg);
        dividerDecoration.setLeftInset((int) getResources().getDimension(R.dimen.common_horizontal_margin));
        optionList.addItemDecoration(dividerDecoration);
        // Creating the adapter runs findInitialSelection in its field initialiser, so it depends
        // on the defaultValue and values that onCreate prepared.
        optionAdapter = new OptionAdapter();
        optionList.setAdapter(optionAdapter);

        //optional switch above the option list
        switchContainer = (ViewGroup)root.findViewById(R.id.switch_linear_id);
        if(showSwitch){
            switchContainer.setVisibility(View.VISIBLE);
            switchView = (SwitchCompat) root.findViewById(R.id.switch_id);
            switchView.setThumbResource(R.drawable.switch_thumb_icon);
            switchView.setTrackResource(R.drawable.switch_track_icon);
            switchTitleView = (TextView)root.findViewById(R.id.switch_title_id);
            switchTitleView.setText(switchTitle);
            // The switch counts as on when switchKey was never stored. setChecked runs before the
            // listener is attached, so this restore triggers no write, sync call or event.
            switchOn = SharedPrefUtils.getPreferences(getActivity().getApplicationContext()).getBoolean(switchKey, true);
            switchView.setChecked(switchOn);
            switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    onSwitchChanged(isChecked);
                }
            });
        }else{
            switchContainer.setVisibility(View.GONE);
        }
        // With a switch, the list is shown only while it is on; without one, the list keeps the
        // visibility from the layout.
        if(showSwitch){
            if(switchOn){
                optionList.setVisibility(View.VISIBLE);
            }else{
                optionList.setVisibility(View.GONE);
            }
        }
        return root;
    }

    /**
     * Persists the switch state under switchKey, then shows or hides the list and starts or
     * cancels note auto sync. Finally it logs switchEvent with value "true" or "false".
     */
    public void onSwitchChanged(boolean isChecked) {
        switchOn = isChecked;
        SharedPrefUtils.putBoolean(getActivity().getApplicationContext(), switchKey, switchOn);
        if(switchOn){
            // Turning the switch on also writes "1" under prefKey and selects it, then rebinds
            // and shows the list.
            SharedPrefUtils.putString(getActivity().getApplicationContext(), prefKey, "1");
            entryPreference.setValue("1");
            defaultValue = "1";
            // Re-running findInitialSelection with defaultValue "1" selects the row whose value is
            // "1", or row 0 if none matches. notifyDataSetChanged then rebinds the visible radios
            // to that row.
            optionAdapter.selectedPosition = optionAdapter.findInitialSelection();
            optionAdapter.notifyDataSetChanged();
            optionList.setVisibility(View.VISIBLE);
            NoteAutoSync.getInstance().startAutoSync();
        }else{
            optionList.setVisibility(View.GONE);
            NoteAutoSync.getInstance().cancelAutoSync();
        }
        Map<String,String> params = new HashMap<>();
        params.put("value",String.valueOf(switchOn));
        FlurryAnalytics.logEventWithParams(switchEvent,params);
    }

    /**
     * Binds one TextRadioButton per choice and keeps at most one of the visible rows checked.
     */
    class OptionAdapter extends RecyclerView.Adapter {

        /**
         * Computed when the adapter is built and again when the switch is turned on. selectChoice
         * does not change it.
         */
        private int selectedPosition = findInitialSelection();

        public OptionAdapter() {
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindOptionHolder((OptionViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createOptionHolder(parent, viewType);
        }

        /**
         * Every row is the same radio view, full width and padded on the left by
         * common_horizontal_margin.
         */
        public OptionViewHolder createOptionHolder(ViewGroup parent, int viewType) {
            TextRadioButton rbtn = new TextRadioButton(parent.getContext());
            rbtn.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
            int paddingLeft = (int) getResources().getDimension(R.dimen.common_horizontal_margin);
            rbtn.setPadding(paddingLeft, 0, 0, 0);
            return new OptionViewHolder(rbtn);
        }

        public void bindOptionHolder(OptionViewHolder holder, final int position) {
            // choices and values are read with the same index, so a row's position is both its
            // text index and its value index.
            holder.radioButton.setText(choices[position]);
            // The stored position lets the check listener tell this row apart from the other
            // visible rows.
            holder.radioButton.setPosition(position);
            // Checked state is taken from selectedPosition on every bind.
            if (selectedPosition == position) {
                holder.radioButton.setChecked(true);
            } else {
                holder.radioButton.setChecked(false);
            }

            holder.radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Rows are independent views, so when one becomes checked, each other visible
                    // child that is still checked is unchecked by hand. Rows outside the visible
                    // children are not touched here and take their state at their next bind.
                    if (isChecked == true) {
                        int count = optionList.getChildCount();
                        for (int i = 0; i < count; i++) {
                            View view = optionList.getChildAt(i);
                            if (view instanceof TextRadioButton) {
                                TextRadioButton rbtn = (TextRadioButton) view;
                                if (rbtn.getPosition() != position && rbtn.isRadioChecked() == true) {
                                    rbtn.setChecked(false);
                                }
                            }
                        }
                        // The chosen value is recorded only on the checked event; unchecking does
                        // nothing.
                        selectChoice(position);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            //return number of relative arrays
            return choices != null ? choices.length : 0;
        }

        /**
         * Returns the index of the first value equal to defaultValue and records it in
         * selectedIndex. With no default, no values or no match, it returns 0 and leaves
         * selectedIndex as it was. For example, "1" with values {"0","1","2"} gives 1.
         */
        private int findInitialSelection() {
            if (!TextUtils.isEmpty(defaultValue) && values != null && values.length > 0) {
                for (int i = 0; i < values.length; i++) {
                    if (defaultValue.equals(values[i])) {
                        selectedIndex = i;
                        return i;
                    }
                }
            }
            return 0;
        }

        /**
         * Writes values[position] through entryPreference only when the row differs from
         * selectedIndex and the position is within values. Any such write dereferences
         * entryPreference.
         */
        public void selectChoice(int position) {
            if (selectedIndex != position) {
                selectedIndex = position;
                if (position < values.length) {
                    LogUtils.warn(LOGTAG, "" + values[position].toString());
                    entryPreference.setValue(values[position].toString());
                }
            }
        }

    }

    /**
     * Row holder whose item view is itself the TextRadioButton.
     */
    class OptionViewHolder extends RecyclerView.ViewHolder {
        protected TextRadioButton radioButton;

        public OptionViewHolder(View itemView) {
            super(itemView);
            radioButton = (TextRadioButton) itemView;
        }
    }
}
