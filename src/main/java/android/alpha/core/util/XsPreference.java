/*
 * A multi-select preference over a fixed table of 18 codes. It stores the chosen codes as a
 * comma-separated string in table order, and an empty or null value means every code is selected.
 * Each label is the string resource named "android.core.al" plus the code, or the code itself when
 * no such resource exists. The dialog decodes the value into the shared selected array, and OK
 * encodes it back. buildSummary applies the same label lookup to whatever codes are stored.
 */
package android.alpha.core.util;

import alpha.core.model.Item;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.preference.ListPreference;
import android.util.AttributeSet;

import java.util.Arrays;
import java.util.List;

public class XsPreference extends ListPreference {

    /**
     * The table order sets both the dialog's item order and the order of codes in the saved value.
     */
    private static String[] codes = {
            "1",
            "21",
            "22",
            "23",
            "24",
            "25",
            "26",
            "27",
            "28",
            "29",
            "2a",
            "2c",
            "2d",
            "2e",
            "2f",
            "4",
            "5",
            "6"
    };

    /**
     * Static and sized from codes, so labels and selected stay index-aligned with it and are
     * shared by all instances.
     */
    private static String[] labels = new String[codes.length];

    private static boolean[] selected = new boolean[codes.length];

    private DialogInterface.OnMultiChoiceClickListener listener = new DialogInterface.OnMultiChoiceClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
            selected[which] = isChecked;
        }
    };

    public XsPreference(Context context) {
        this(context, null);
        loadLabels(context);
    }

    private void loadLabels(Context context) {
        Resources res = context.getResources();
        int resourceID;

        for (int i = 0; i < codes.length; i++ ) {
            // getIdentifier returns 0 when no resource has that name, which makes the raw code the
            // label.
            resourceID = res.getIdentifier("android.core.al"+ codes[i], "string", context.getPackageName());

            if (resourceID > 0) {
                labels[i] = context.getString(resourceID);
            } else {
                labels[i] = codes[i];
            }
        }
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (!positiveResult)
            return;

        // For example, selecting 21 and 4 produces "21,4".
        StringBuilder value = new StringBuilder();
        int selectedCount = 0;

        for (int i = 0; i < codes.length; i++) {
            if (!selected[i])
                continue;

            if (value.length() > 0)
                value.append(",");

            value.append(codes[i]);
            selectedCount++;
        }

        // If all codes are selected, save an empty value
        if (selectedCount == codes.length)
            value.setLength(0);

        // Selecting nothing also yields an empty value, which onPrepareDialogBuilder reads as all
        // selected.
        setValue(value.toString());
        updateSummary(getContext());
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        String value = getValue();
        // Both null and "" mean everything is checked.
        boolean all = value == null || "".equals(value);
        String[] split = value == null ? new String[0] : value.split(",");
        List<String> checked = Arrays.asList(split);

        for (int i = 0; i < codes.length; i++) {
            // indexOf needs an exact, case-sensitive match, so a stored "2A" would not check the
            // "2a" box.
            selected[i] = all || checked.indexOf(codes[i]) >= 0;
        }

        builder.setMultiChoiceItems(labels, selected, listener);
    }

    public void updateSummary(Context context) {
        String value = getValue();

        setSummary(buildSummary(context, value));
    }

    public XsPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadLabels(context);
    }

    public void setSummaryFromItem(Context context, Item item) {
        setSummary(summaryFor(context, item));
    }

    public static String buildSummary(Context context, String value) {
        // null gives an empty summary, while "" splits into one empty code and is looked up as
        // "android.core.al" alone. Unknown codes appear as they are, in stored order.
        String[] split = value == null ? new String[0] : value.split(",");
        StringBuilder summary = new StringBuilder();

        for (String code : split) {
            if (summary.length() > 0)
                summary.append(", ");

            Resources res = context.getResources();
            int resourceID = res.getIdentifier("android.core.al" + code, "string", context.getPackageName());

            if (resourceID > 0) {
                code = context.getString(resourceID);
            }

            summary.append(code);
        }

        return summary.toString();
    }

    public static String summaryFor(Context context, Item item) {
        // item must not be null; a null extra gives an empty summary, and otherwise extra goes
        // through new String before being parsed like a stored value.
        return buildSummary(context, item.extra == null ? null : new String(item.extra));
    }
}
