/*
 * Static helpers that turn a timestamp into relative-time text and a distance in metres into a
 * metric or imperial string. A distance can optionally be wrapped in a "from your location"
 * resource format. Zero gets its own fixed message.
 */
package android.alpha.core.util;

import android.alpha.core.R;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class DistanceFormatter {

  public static String formatRelativeTime(long millisTimestamp) {
    return formatRelativeTime(millisTimestamp, false);
  }

  /**
   * Measures against the current time with minute resolution; abbreviated selects
   * DateUtils.FORMAT_ABBREV_RELATIVE.
   */
  public static String formatRelativeTime(long millisTimestamp, boolean abbreviated) {
    return DateUtils.getRelativeTimeSpanString(millisTimestamp, System.currentTimeMillis(),
        DateUtils.MINUTE_IN_MILLIS, abbreviated ? DateUtils.FORMAT_ABBREV_RELATIVE : 0).toString();
  }

  static final Object[][] distances = {
      {4d, "foot"}, {9d, "bike"}, {80d, "train"}, {90d, "car"}, {250d, "tgv"}, {700d, "plane"}
  };

  static final DateFormat longTimeFormat =
      SimpleDateFormat.getTimeInstance(SimpleDateFormat.LONG),
      fullDateFormat = SimpleDateFormat.getDateInstance(SimpleDateFormat.FULL),
      fullDateTimeFormat = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.FULL,
          SimpleDateFormat.MEDIUM), mediumDateTimeFormat =
      SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.MEDIUM, SimpleDateFormat.SHORT);

  static final DecimalFormat numberFormat = new DecimalFormat("#");

  public static String formatDistance(Resources res, double distance, boolean imperial) {
    return formatDistance(res, distance, imperial, "");
  }

  public static String formatDistance(Resources res, double distance, boolean imperial,
      String space) {
    // omitReference is true on this path, so the result is never wrapped in the location phrase.
    return formatDistance(res, distance, true, imperial, space);
  }

  public static boolean isImperialLocale() {
    Locale l = Locale.getDefault();
    // Locale.equals also compares language and variant, so only exact matches of these three
    // constants count, plus any locale whose country code is "mm" in any case.
    return l.equals(Locale.UK) || l.equals(Locale.US) || l.equals(Locale.CANADA) || "mm".equalsIgnoreCase(l.getCountry());
  }

  public static String formatDistance(Resources res, double distance, boolean omitReference,
      boolean imperial, String space) {
    StringBuilder sb = new StringBuilder();

    // Zero gets the you-are-there text, and the check at the end skips the wrapper for it.
    if (distance == 0) {
      sb.append(res.getString(R.string.android_core_you_are_there));
    } else {
      if (imperial) {
        if (distance < 1609.344) {
          // Below one mile, metres become rounded feet: 500 m gives round(1640.4) = 1640 ft.
          sb.append(Math.round((3.2808399 * distance))).append(space)
              .append("ft");
        } else if (distance < 16093.44) {
          // Below ten miles the value has two decimals: 5000 m gives round(310.69) / 100 = 3.11
          // mi. Appending a float prints "2.0" rather than "2".
          sb.append(Math.round(100d * distance * 0.000621371192) / 100f).append(space).append("mi");
        } else {
          // From ten miles up the value is truncated: 20000 m is 12.43 miles and prints 12 mi.
          sb.append((long) (distance * 0.000621371192)).append(space)
              .append("mi");
        }
      } else {
        if (distance < 1000) {
          sb.append(Math.round(distance)).append(space).append("m");
        } else if (distance < 10000) {
          // 2345 m gives round(234.5) = 235, so "2.35km"; 12800 m on the next branch truncates to
          // "12km".
          sb.append(Math.round(100d * distance / 1000d) / 100f).append(space).append("km");
        } else {
          sb.append((long) (distance / 1000)).append(space).append("km");
        }
      }
    }

    if (distance != 0 && !omitReference) {
      String s = res.getString(R.string.android_core_distance_from_your_location);
      // The resource string must hold one %s, which receives the distance text built so far.
      sb = new StringBuilder(String.format(s, sb));
    }

    return sb.toString();
  }
}
