/*
 * Preference holding one string value, with display entries and matching values read from two XML
 * array attributes. setValue is the single path for changes: it stores the value, lets the change
 * listener veto, then persists and notifies. The initial value comes from persisted storage or the
 * XML default. Non-persistent instances carry the value across recreation in SavedState.
 */
package com.mx.garralia.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.mx.garralia.R;

public class EntryPreference extends Preference {

    private CharSequence[] entries;

    private CharSequence[] entryValues;

    private String value;

    private boolean valueSet;

    @SuppressWarnings("UnusedDeclaration")
    public EntryPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.EntryPreference);
        // Each result is null when its attribute is absent.
        entries = a.getTextArray(R.styleable.EntryPreference_entryPreference_a_entries);
        entryValues = a.getTextArray(R.styleable.EntryPreference_entryPreference_b_entryValues);
        a.recycle();
    }

    public EntryPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EntryPreference(Context context) {
        this(context, null);
    }

    public CharSequence[] getEntries() {
        return entries;
    }

    public CharSequence[] getEntryValues() {
        return entryValues;
    }

    public void setValue(String value) {
        // TextUtils.equals treats two nulls as equal. The first call always goes through, even
        // with an unchanged value, so the initial value is persisted once; later calls with the
        // same value do nothing.
        final boolean changed = !TextUtils.equals(this.value, value);
        if (changed || !valueSet) {
            this.value = value;
            valueSet = true;
            // The field is already updated here. Persisting only follows when the listener
            // accepts, and notifyChanged only when the listener accepts and the value really
            // differs.
            if (callChangeListener(value)) {
                persistString(value);
                if (changed) {
                    notifyChanged();
                }
            }
        }
    }

    public String getValue() {
        return value;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // On restore, the persisted string is read with the current field as fallback; otherwise
        // the XML default from onGetDefaultValue is used.
        setValue(restoreValue ? getPersistedString(value) : (String) defaultValue);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        // A persistent preference gets its value back from storage, so only the superclass state
        // is saved.
        if (isPersistent()) {
            return superState;
        }

        final SavedState myState = new SavedState(superState);
        myState.value = getValue();
        return myState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // The exact class is compared, so only state built by onSaveInstanceState above takes the
        // custom path.
        if (state == null || !state.getClass().equals(SavedState.class)) {
            // Didn't save more than ourselves
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState myState = (SavedState) state;
        super.onRestoreInstanceState(myState.getSuperState());
        setValue(myState.value);
    }

    private static class SavedState extends BaseSavedState {
        String value;

        public SavedState(Parcel source) {
            super(source);
            value = source.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Writes the superclass state first and the value second, the same order the Parcel
            // constructor reads them.
            super.writeToParcel(dest, flags);
            dest.writeString(value);
        }

        public SavedState(Parcelable superState) {
            super(superState);
        }

        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }

                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };
    }
}
