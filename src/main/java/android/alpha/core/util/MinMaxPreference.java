/*
 * A dialog preference that edits a minimum and a maximum in two text fields. Both are persisted as
 * one string: the parts joined by commas, plus a trailing comma. onSetInitialValue splits that
 * string into values, and onBindDialogView finds the two fields. onPrepareDialogBuilder fills the
 * fields, and onDialogClosed passes the typed pair to the change listener and saves it if
 * accepted. SavedState carries values across instance-state saves.
 */
package android.alpha.core.util;

import app.feed.FeedUtils;

import android.alpha.core.R;
import android.alpha.core.ViewIdConstants;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

public class MinMaxPreference extends DialogPreference {
    private EditText minField;
    private EditText maxField;
    /**
     * Index 0 is the minimum and index 1 the maximum; it stays empty until onSetInitialValue or a
     * restore runs.
     */
    private String[] values = new String[0];

    public MinMaxPreference(Context context) {
        this(context, null);
    }

    public MinMaxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        setDialogLayoutResource(R.layout.myx_preference_minmax);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
        setDialogIcon(null);
    }

    public String[] getValues() {
        return values;
    }

    @Override
    protected void onBindDialogView(View v) {
        super.onBindDialogView(v);
        minField = (EditText) v.findViewById(ViewIdConstants.min);
        maxField = (EditText) v.findViewById(ViewIdConstants.max);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        // If no need to save settings...
        if (!positiveResult)
            return;

        // If change rejected ...
        if (!callChangeListener(new String[]{minField.getText().toString(), maxField.getText().toString()}))
            return;

        // Save locally and throw change event
        setValues(minField.getText().toString(), maxField.getText().toString());
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // minField and maxField must already be bound, or this throws NullPointerException. A
        // missing or blank entry shows an empty field: values ["5"] fills the minimum with "5" and
        // the maximum with "".
        minField.setText(values.length > 0 && !FeedUtils.isBlank(values[0]) ? values[0] : "");
        maxField.setText(values.length > 1 && !FeedUtils.isBlank(values[1]) ? values[1] : "");
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Null or foreign state types go to super untouched; only this class's SavedState is
        // unpacked.
        if (state == null || !state.getClass().equals(SavedState.class))
            super.onRestoreInstanceState(state);
        else {
            SavedState ss = (SavedState) state;
            setValues(ss.values);
            super.onRestoreInstanceState(ss.getSuperState());
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        ss.values = getValues();
        return ss;
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // split drops trailing empty strings, so "5,10," gives ["5", "10"], ",10," gives ["",
        // "10"], and the default "," gives an empty array. A null defaultValue when restoreValue
        // is false throws NullPointerException at split.
        setValues((restoreValue ? getPersistedString(",")
                : (String) defaultValue).split(","));
    }

    public void setValues(String... values) {
        // Persists and notifies only when FeedUtils.objectsEqual reports a difference; the stored
        // form always ends with a comma.
        if (!FeedUtils.objectsEqual(values, this.values)) {
            this.values = values;
            persistString(FeedUtils.join(values, ",") + ",");
            notifyChanged();
        }
    }

    private static class SavedState extends BaseSavedState {

        public SavedState(Parcel source) {
            super(source);

            // The same trailing-comma format as the persisted string, so trailing empty entries
            // vanish on read.
            values = source.readString().split(",");
        }

        public SavedState(Parcelable superState) {
            super(superState);
        }

        String[] values;

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);

            dest.writeString(FeedUtils.join(values, ",") + ",");
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
