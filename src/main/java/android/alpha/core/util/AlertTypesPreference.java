/*
 * Stores a choice of three alert kinds as a decimal bitmask string: index 0 is bit 1, index 1 is
 * bit 2 and index 2 is bit 4. Before the dialog opens, onPrepareDialogBuilder decodes the stored
 * value into the shared checked array. The listener updates that array on each tap, and
 * onDialogClosed encodes it back and refreshes the summary when OK is pressed. A null value counts
 * as "7", meaning all three.
 */
package android.alpha.core.util;

import android.alpha.core.R;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class AlertTypesPreference extends ListPreference {

    /**
     * Static, so all instances share it; only indices 0 to 2 are used. The dialog receives this
     * same array, so the checkboxes and the listener work on one state.
     */
    private static boolean[] checked = new boolean[5];

    /**
     * Each constructor replaces this with three strings through loadItems; they become the
     * dialog's checkbox labels.
     */
    private static String[] items = new String[4];

    private DialogInterface.OnMultiChoiceClickListener listener = new DialogInterface.OnMultiChoiceClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
            checked[which] = isChecked;
        }
    };

    public AlertTypesPreference(Context context) {
        this(context, null);
        loadItems(context);
    }

    private void loadItems(Context context) {
        items = new String[]{
                context.getString(R.string.android_core_pref_not_vibrate_summary),
                context.getString(R.string.android_core_pref_not_led_summary),
                context.getString(R.string.android_core_pref_not_ring_summary)
        };
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // On cancel nothing is saved, even though taps have already changed checked; the next
        // onPrepareDialogBuilder overwrites the array from the stored value.
        if (!positiveResult)
            return;

        // For example, with boxes 0 and 2 checked, 1 | 4 = 5 is stored as "5".
        byte value = 0;

        if (checked[0])
            value |= 1;

        if (checked[1])
            value |= 2;

        if (checked[2])
            value |= 4;

        setValue("" + value);
        updateSummary(getContext());
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        String value = getValue();

        if (value == null)
            value = "7";

        // A stored value that is not a number makes parseInt throw NumberFormatException.
        Integer flags = Integer.parseInt(value);

        checked[0] = hasFlag(flags, 1);
        checked[1] = hasFlag(flags, 2);
        checked[2] = hasFlag(flags, 4);

        builder.setMultiChoiceItems(items, checked, listener);
    }

    public void updateSummary(Context context) {
        setSummary(buildSummary(context, getValue()));
    }

    public AlertTypesPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadItems(context);
    }

    /**
     * The titles are listed in the order bit 1, bit 4, bit 2, not in bit order. "7" yields all
     * three titles joined by ", ", and "0" yields an empty string.
     */
    public static String buildSummary(Context context, String value) {
        if (value == null) {
            value = "7";
        }

        Integer flags = Integer.parseInt(value);

        boolean hasEntry = false;
        String summary = "";

        if (hasFlag(flags, 1)) {
            summary += context.getString(R.string.android_core_pref_not_vibrate_title);
            hasEntry = true;
        }

        if (hasFlag(flags, 4)) {
            summary += (hasEntry ? ", " : "") + context.getString(R.string.android_core_pref_not_ring_title);
            hasEntry = true;
        }

        if (hasFlag(flags, 2)) {
            summary += (hasEntry ? ", " : "") + context.getString(R.string.android_core_pref_not_led_title);
        }

        return summary;
    }

    /**
     * A null or non-numeric value throws NumberFormatException from parseInt.
     */
    public static boolean isFlagSet(String value, int flag) {
        int val = Integer.parseInt(value);
        return hasFlag(val, flag);
    }

    /**
     * True only when every bit of flag is set in val: with flag 3, a val of 1 gives false.
     */
    public static boolean hasFlag(int val, int flag) {
        return (val & flag) == flag;
    }
}
