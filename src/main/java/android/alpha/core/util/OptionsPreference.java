/*
 * Stores four options as a decimal bitmask string: index 0 is bit 1, index 1 bit 2, index 2 bit 4
 * and index 3 bit 8. The dialog decodes the stored value into the shared checked array, the
 * listener updates it on taps, and OK encodes it back and refreshes the summary. A null value
 * counts as 15, all on. Summaries can also come from an Item's options instead of the stored
 * value.
 */
package android.alpha.core.util;

import alpha.core.model.Item;

import android.alpha.core.R;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class OptionsPreference extends ListPreference {

    /**
     * Static and shared by all instances; indices 0 to 3 are used, and the dialog receives this
     * same array.
     */
    private static boolean[] checked = new boolean[5];

    private static String[] items = new String[4];

    private DialogInterface.OnMultiChoiceClickListener listener = new DialogInterface.OnMultiChoiceClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
            checked[which] = isChecked;
        }
    };

    public OptionsPreference(Context context) {
        this(context, null);
        loadItems(context);
    }

    private void loadItems(Context context) {
        items = new String[]{
                context.getString(R.string.android_core_option1_s),
                context.getString(R.string.android_core_option2_s),
                context.getString(R.string.android_core_option3_s),
                context.getString(R.string.android_core_option4_s)
        };
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (!positiveResult)
            return;

        // With boxes 0 and 3 checked, 1 | 8 = 9 is stored as "9"; the largest possible value, 15,
        // fits in a byte.
        byte value = 0;

        if (checked[0])
            value |= 1;

        if (checked[1])
            value |= 2;

        if (checked[2])
            value |= 4;

        if (checked[3])
            value |= 8;

        setValue("" + value);
        updateSummary(getContext());
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        String value = getValue();

        if (value == null)
            value = "15";

        // A non-numeric or out-of-range stored value makes parseShort throw NumberFormatException.
        short flags = Short.parseShort(value);

        checked[0] = hasFlag(flags, (short)1);
        checked[1] = hasFlag(flags, (short)2);
        checked[2] = hasFlag(flags, (short)4);
        checked[3] = hasFlag(flags, (short)8);

        builder.setMultiChoiceItems(items, checked, listener);
    }

    public void updateSummary(Context context) {
        String value = getValue();

        // A null value is passed on as null, which buildSummary treats as 15.
        setSummary(buildSummary(context, value == null ? null : Short.parseShort(value)));
    }

    public OptionsPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadItems(context);
    }

    public void setSummaryFromItem(Context context, Item item) {
        setSummary(summaryFor(context, item));
    }

    /**
     * Labels follow bit order and reuse the dialog's option strings: null or 15 lists all four, 5
     * lists options 1 and 3, and 0 gives an empty string.
     */
    public static String buildSummary(Context context, Short value) {
        if (value == null) {
            value = 15;
        }

        String summary = "";
        boolean hasEntry = false;

        if ((value & 1) == 1) {
            summary = "" + context.getString(R.string.android_core_option1_s);
            hasEntry = true;
        }

        if ((value & 2) == 2) {
            summary += (hasEntry ? ", " : "") + context.getString(R.string.android_core_option2_s);
            hasEntry = true;
        }

        if ((value & 4) == 4) {
            summary += (hasEntry ? ", " : "") + context.getString(R.string.android_core_option3_s);
            hasEntry = true;
        }

        if ((value & 8) == 8) {
            summary += (hasEntry ? ", " : "") + context.getString(R.string.android_core_option4_s);
        }

        return summary;
    }

    public static String summaryFor(Context context, Item item) {
        // item must not be null; its options value is summarised by the same bit rules as the
        // stored value.
        return buildSummary(context, item.getOptions());
    }

    public boolean isOptionSet(short val) {
        String value = getValue();
        // An unset value counts as 15, so any flag from 1 to 15 reports true.
        return hasFlag(value == null ? 15 : Short.parseShort(value), val);
    }

    public static boolean hasFlag(short val, short flag) {
        // True only when every bit of flag is present in val.
        return (val & flag) == flag;
    }
}
