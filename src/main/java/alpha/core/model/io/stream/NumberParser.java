/*
 * Converts decimal text to int, long and double, taking hand-unrolled fast paths for short plain
 * digit runs and handing everything else to Integer.parseInt and Double.parseDouble. parseDigits
 * reads raw digit chars with no checks, and parseLong builds longs from nine-digit parseDigits
 * chunks, so callers of either must already know the range holds only digits. parseInt checks each
 * char and falls back to Integer.parseInt for any other char or for a length that could overflow,
 * so its errors match the library's.
 */
package alpha.core.model.io.stream;

public final class NumberParser {
    static {
        String.valueOf(Long.MIN_VALUE).substring(1);
        String.valueOf(Long.MAX_VALUE);
    }

    // Parses decimal digits without any validation; up to nine always fit an int.
    public static final int parseDigits(char[] chars, int off, int len) {
        // 48 is the char code of '0', so each step subtracts it to get the digit. The first digit
        // is read before len is checked, so len must be at least one. Example: "427" gives 4, then
        // 42, then 427.
        int value = chars[off] - 48;
        int limit = off + len;
        ++off;
        if (off < limit) {
            value = value * 10 + (chars[off] - 48);
            ++off;
            if (off < limit) {
                value = value * 10 + (chars[off] - 48);
                ++off;
                if (off < limit) {
                    value = value * 10 + (chars[off] - 48);
                    ++off;
                    if (off < limit) {
                        value = value * 10 + (chars[off] - 48);
                        ++off;
                        if (off < limit) {
                            value = value * 10 + (chars[off] - 48);
                            ++off;
                            if (off < limit) {
                                value = value * 10 + (chars[off] - 48);
                                ++off;
                                while (off < limit) {
                                    value = value * 10 + (chars[off++] - 48);
                                }
                            }
                        }
                    }
                }
            }
        }

        return value;
    }

    // Fast path for short plain numbers; anything else falls back to Integer.parseInt.
    public static final int parseInt(String s) {
        boolean minus = false;
        int i = 0;
        // An empty string fails here with StringIndexOutOfBoundsException from charAt, before any
        // fallback.
        char ch = s.charAt(i++);
        int len = s.length();
        // 45 is '-'; a leading minus is skipped here and applied as negation at the end.
        if (ch == 45) {
            minus = true;
        }

        // A lone "-" goes to Integer.parseInt, which throws NumberFormatException.
        if (minus) {
            if (len == 1) {
                return Integer.parseInt(s);
            }

            // Lengths are capped so the fast path cannot overflow: at most nine digits with or
            // without the minus, and 999999999 fits an int. Longer input lets Integer.parseInt do
            // the range check.
            if (len > 10) {
                return Integer.parseInt(s);
            }

            ch = s.charAt(i++);
        } else if (len > 9) {
            return Integer.parseInt(s);
        }

        // 48 to 57 are '0' to '9'; any other char, such as a leading '+', sends the whole string
        // to Integer.parseInt, which accepts or rejects it by its own rules. Example: "-42" builds
        // 4, then 42, and returns -42.
        if (ch > 57 || ch < 48) {
            return Integer.parseInt(s);
        } else {
            int value = ch - 48;
            if (i < len) {
                ch = s.charAt(i++);
                if (ch > 57 || ch < 48) {
                    return Integer.parseInt(s);
                }

                value = value * 10 + (ch - 48);
                if (i < len) {
                    ch = s.charAt(i++);
                    if (ch > 57 || ch < 48) {
                        return Integer.parseInt(s);
                    }

                    value = value * 10 + (ch - 48);
                    if (i < len) {
                        ch = s.charAt(i++);
                        if (ch > 57 || ch < 48) {
                            return Integer.parseInt(s);
                        }

                        value = value * 10 + (ch - 48);
                        if (i < len) {
                            ch = s.charAt(i++);
                            if (ch > 57 || ch < 48) {
                                return Integer.parseInt(s);
                            }

                            value = value * 10 + (ch - 48);

                            while(i < len) {
                                ch = s.charAt(i++);
                                if (ch > 57 || ch < 48) {
                                    return Integer.parseInt(s);
                                }

                                value = value * 10 + (ch - 48);
                            }
                        }
                    }
                }
            }

            if (minus) {
                value = -value;
            }

            return value;
        }
    }

    // Returns the nearest double for this one input directly instead of parsing it.
    public static final double parseDouble(String s) {
        if ("2.2250738585072012e-308".equals(s)) {
            return 2.2250738585072014E-308D;
        } else {
            return Double.parseDouble(s);
        }
    }

    // The last nine digits are parsed separately from the leading ones, which go through
    // parseLong again when they are too many for an int.
    public static final long parseLong(char[] chars, int off, int len) {
        // Example: len 12 on "123456789012" gives 123 * 10^9 + 456789012 = 123456789012. With len
        // 20, the last nine are split off and the leading eleven split again into two and nine.
        // The multiply is done in long because 1000000000L widens the int from parseDigits. Both
        // parts are nonempty only when len is at least ten.
        return (len > 18 ? parseLong(chars, off, len - 9) : parseDigits(chars, off, len - 9)) * 1000000000L + parseDigits(chars, off + len - 9, 9);
    }
}
