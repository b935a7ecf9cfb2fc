/*
 * Serializes values into compact JSON-style text on a CharBufferWriter, keeping one piece of state
 * between calls: the separator owed before the next token. Writing a name leaves ':' pending.
 * Writing a value or closing a bracket leaves ',' pending. Value and name calls write that single
 * character first, while opening a bracket clears it so the first member gets no comma. The *Field
 * helpers write a name and a value together and write nothing at all for null, zero or false.
 * writeItems emits whole Item lists in a packed format with short keys, writing mostly straight to
 * the writer.
 */
package alpha.core.model.io.stream;

import alpha.core.model.Item;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;
import java.util.Map;

public final class JsonWriter implements Closeable {
    /**
     * Key openers for writeItems' packed fields, each in up to three forms. The plain form starts
     * the first field, the Comma form follows a field whose value was a bare number, and the
     * QuoteComma form first closes the previous field's open quote. The length passed to out.write
     * must match each array's size.
     */
    private static final char[] iPrefix = new char[]{'i', ':', '"'};
    private static final char[] iPrefixComma = new char[]{',', 'i', ':', '"'};
    private static final char[] aPrefix = new char[]{'a', ':', '"'};
    private static final char[] aPrefixComma = new char[]{',', 'a', ':', '"'};
    private static final char[] aPrefixQuoteComma = new char[]{'"', ',', 'a', ':', '"'};
    private static final char[] oPrefix = new char[]{'o', ':', '"'};
    private static final char[] oPrefixComma = new char[]{',', 'o', ':', '"'};
    private static final char[] oPrefixQuoteComma = new char[]{'"', ',', 'o', ':', '"'};
    private static final char[] tPrefix = new char[]{'t', ':', '"'};
    private static final char[] tPrefixComma = new char[]{',', 't', ':', '"'};
    private static final char[] tPrefixQuoteComma = new char[]{'"', ',', 't', ':', '"'};
    private static final char[] xPrefix = new char[]{'x', ':', '"'};
    private static final char[] xPrefixComma = new char[]{',', 'x', ':', '"'};
    private static final char[] xPrefixQuoteComma = new char[]{'"', ',', 'x', ':', '"'};
    private static final char[] x2Prefix = new char[]{'x', '2', ':', '"'};
    private static final char[] x2PrefixComma = new char[]{',', 'x', '2', ':', '"'};
    private static final char[] x2PrefixQuoteComma = new char[]{'"', ',', 'x', '2', ':', '"'};
    private static final char[] stPrefix = new char[]{'s', 't', ':', '"'};
    private static final char[] stPrefixComma = new char[]{',', 's', 't', ':', '"'};
    private static final char[] stPrefixQuoteComma = new char[]{'"', ',', 's', 't', ':', '"'};
    /**
     * The n and l keys carry bare integers, so these prefixes end at ':' with no opening quote,
     * and each is one char shorter than the quoted keys' forms.
     */
    private static final char[] nPrefix = new char[]{'n', ':'};
    private static final char[] nPrefixComma = new char[]{',', 'n', ':'};
    private static final char[] nPrefixQuoteComma = new char[]{'"', ',', 'n', ':'};
    private static final char[] lPrefix = new char[]{'l', ':'};
    private static final char[] lPrefixComma = new char[]{',', 'l', ':'};
    private static final char[] lPrefixQuoteComma = new char[]{'"', ',', 'l', ':'};
    /**
     * Written between two items: closes the previous object and opens the next in one write.
     */
    private static final char[] objectSeparator = new char[]{'}', ',', '{'};
    private final CharBufferWriter out;
    /**
     * Overwritten by every constructor; when true, name() writes keys without quotes.
     */
    private boolean lenient = true;
    /**
     * beginArray and beginObject test separator by reference (==), so separator must only ever
     * hold one of these three instances.
     */
    private final char[] nullSeparator = null;
    private final char[] colonSeparator = new char[]{':'};
    private final char[] commaSeparator = new char[]{','};
    // Separator written before the next token: none, ':' after a name, or ',' after a value.
    private char[] separator = this.nullSeparator;

    /**
     * Defaults to lenient output, so names come out unquoted, e.g. id:5 rather than "id":5.
     */
    public JsonWriter(CharBufferWriter writer) {
        this(writer, true);
    }

    /**
     * A pending ':' from name() is folded into the bracket, giving e.g. tags:[ for a preceding
     * name tags. The separator is then cleared so the first element gets no leading comma.
     */
    public JsonWriter beginArray() throws IOException {
        this.openScope(Scope.EMPTY_ARRAY, this.separator == this.colonSeparator ? ":[" : "[");
        this.separator = this.nullSeparator;
        return this;
    }

    /**
     * Folds a pending ':' or ',' into the brace, so after a name it writes :{ and after a previous
     * value ,{. Clearing the separator afterwards keeps the first inner name from getting a comma.
     */
    public JsonWriter beginObject() throws IOException {
        this.openScope(Scope.EMPTY_OBJECT, this.separator == this.colonSeparator ? ":{" : (this.separator == this.commaSeparator ? ",{" : "{"));
        this.separator = this.nullSeparator;
        return this;
    }

    /**
     * The separator is cleared before the bracket and set to ',' afterwards, so a following
     * sibling value or name is separated from the closed array.
     */
    public JsonWriter endArray() throws IOException {
        this.separator = this.nullSeparator;
        this.closeScope(Scope.EMPTY_ARRAY, Scope.NONEMPTY_ARRAY, "]");
        this.separator = this.commaSeparator;
        return this;
    }

    @Override
    public void close() throws IOException {
        this.out.close();
    }

    /**
     * Same order as endArray: nothing is written before '}', and ',' becomes pending for whatever
     * follows the object.
     */
    public JsonWriter endObject() throws IOException {
        this.separator = this.nullSeparator;
        this.closeScope(Scope.EMPTY_OBJECT, Scope.NONEMPTY_OBJECT, "}");
        this.separator = this.commaSeparator;
        return this;
    }

    public void flush() throws IOException {
        this.out.flush();
    }

    /**
     * Consumes the pending separator like any value, e.g. after name("x") it writes :null and
     * leaves ',' pending.
     */
    public JsonWriter nullValue() throws IOException {
        this.writeWithPrefix("null", this.separator);
        this.separator = this.commaSeparator;
        return this;
    }

    /**
     * A null writer is rejected here, so construction fails instead of the first write.
     */
    public JsonWriter(CharBufferWriter out, boolean lenient) {
        if (out == null) {
            throw new NullPointerException("out == null");
        } else {
            this.out = out;
            this.lenient = lenient;
        }
    }

    /**
     * Writes the bracket text as given; callers have already merged any pending separator into it.
     */
    private JsonWriter openScope(Scope empty, String openBracket) throws IOException {
        this.writeRaw(openBracket);
        return this;
    }

    /**
     * Same as writeStringValue with maxLength 0; a null string becomes the null literal.
     */
    public JsonWriter value(String value) throws IOException {
        this.writeStringValue(value, 0);
        return this;
    }

    /**
     * Writes only the bracket; the caller decides the separator before and after.
     */
    private JsonWriter closeScope(Scope empty, Scope nonempty, String closeBracket) throws IOException {
        this.writeRaw(closeBracket);
        return this;
    }

    /**
     * A null prefix means no separator char is written before the text.
     */
    private final void writeRaw(String raw) throws IOException {
        this.writeWithPrefix(raw, null);
    }

    /**
     * The pending separator is handed to out, which writes it together with the string; maxLength
     * is passed on unchanged. The null branch goes through nullValue so the separator is still
     * consumed.
     */
    public JsonWriter writeStringValue(String stringValue, int maxLength) throws IOException {
        if (stringValue == null) {
            return this.nullValue();
        } else {
            this.out.writeStringValue(stringValue, this.separator, maxLength);
            this.separator = this.commaSeparator;
            return this;
        }
    }

    /**
     * Writes the first char of the pending separator, so ',' precedes every name after the first
     * in an object, then leaves ':' pending for the value. Example, lenient, after a value:
     * name("id") then value(5) gives ,id:5; with lenient false it gives ,"id":5.
     */
    public JsonWriter name(String name) throws IOException {
        if (name == null) {
            throw new NullPointerException("name == null");
        } else {
            if (this.separator != null) {
                this.out.writeChar(this.separator[0]);
            }

            // Names are only quoted when not lenient.
            if (!this.lenient) {
                this.out.writeChar('"');
            }

            this.out.write(name, 0, name.length());
            if (!this.lenient) {
                this.out.writeChar('"');
            }

            this.separator = this.colonSeparator;
            return this;
        }
    }

    /**
     * Decimal text from Long.toString with the pending separator first, e.g. value(-7) right after
     * a name writes :-7. intField also lands here, as its int argument widens to long.
     */
    public JsonWriter value(long value) throws IOException {
        this.writeWithPrefix(Long.toString(value), this.separator);
        this.separator = this.commaSeparator;
        return this;
    }

    /**
     * Only prefix[0] is written, which suffices because every separator here is one char long.
     */
    private final void writeWithPrefix(String str, char[] prefix) throws IOException {
        if (prefix != null) {
            this.out.writeChar(prefix[0]);
        }

        this.out.write(str, 0, str.length());
    }

    /**
     * maxLength 0 is passed, the same as value(String).
     */
    public void stringField(String name, String value) throws IOException {
        this.stringFieldSlice(name, value, 0);
    }

    /**
     * A null value writes neither the name nor a value, so the key is absent; an empty string
     * still writes both.
     */
    public void stringFieldSlice(String name, String value, int maxLength) throws IOException {
        if (value != null) {
            this.name(name);
            this.writeStringValue(value, maxLength);
        }
    }

    /**
     * 0.0 and -0.0 both compare equal to 0.0 and are omitted; NaN compares unequal and is written
     * as NaN by Double.toString.
     */
    public void doubleField(String name, double value) throws IOException {
        if (value != 0.0) {
            this.name(name);
            this.valueDouble(value);
        }
    }

    /**
     * A null array writes nothing; otherwise the chars go through valueChars after the name.
     */
    public void charsField(String name, char[] value) throws IOException {
        if (value != null) {
            this.name(name);
            this.valueChars(value);
        }
    }

    /**
     * Only true is written; false leaves no key at all.
     */
    public void booleanField(String name, boolean value) throws IOException {
        if (value) {
            this.name(name);
            this.valueBoolean(value);
        }
    }

    /**
     * Zero is omitted, so a key is written only for a nonzero value.
     */
    public void longField(String name, long value) throws IOException {
        if (value != 0L) {
            this.name(name);
            this.value(value);
        }
    }

    /**
     * Zero is omitted; the int widens to long and is written by value(long).
     */
    public void intField(String name, int value) throws IOException {
        if (value != 0) {
            this.name(name);
            this.value(value);
        }
    }

    /**
     * A null array writes nothing; an empty one writes the name followed by [].
     */
    public void stringArrayField(String name, String[] arr) throws IOException {
        if (arr != null) {
            this.name(name);
            this.writeStringArray(arr);
        }
    }

    /**
     * A null map writes nothing; a present one writes the name, then writeMap folds the pending
     * ':' into its opening brace.
     */
    public void mapField(String name, Map<String, Object> map) throws IOException {
        if (map != null) {
            this.name(name);
            this.writeMap(map);
        }
    }

    /**
     * Keys come out in the map's own iteration order. Entries whose value is null, or of a type
     * not tested below, are skipped with no key written. Unlike booleanField, a Boolean false here
     * is still written. Example, lenient, map {a=1, b=null, c=true} in that order: {a:1,c:true}.
     */
    public final void writeMap(Map<String, Object> data) throws IOException {
        this.beginObject();

        for (String key : data.keySet()) {
            Object val = data.get(key);
            if (val != null) {
                if (val instanceof String) {
                    this.stringField(key, (String)val);
                } else if (val instanceof Boolean) {
                    this.name(key);
                    this.valueBoolean((Boolean)val);
                } else if (val instanceof Integer) {
                    this.name(key);
                    this.valueNumber((Integer)val);
                } else if (val instanceof Long) {
                    this.name(key);
                    this.valueNumber((Long)val);
                } else if (val instanceof Double) {
                    this.name(key);
                    this.valueNumber((Double)val);
                } else if (val instanceof Float) {
                    this.name(key);
                    this.valueNumber((Float)val);
                } else if (val instanceof Map) {
                    this.name(key);
                    this.writeMap((Map)val);
                } else if (val instanceof String[]) {
                    this.name(key);
                    this.writeStringArray((String[])(val));
                }
            }
        }

        this.endObject();
    }

    /**
     * Null elements are skipped, so {"a", null, "b"} yields two values. The separator cleared by
     * beginArray keeps the first value free of a leading comma.
     */
    public final void writeStringArray(String[] arr) throws IOException {
        this.beginArray();

        for(int i = 0; i < arr.length; ++i) {
            if (arr[i] != null) {
                this.value(arr[i]);
            }
        }

        this.endArray();
    }

    // Writes the items in a compact form; "first" tracks whether a field was written yet,
    // "q" whether the last written field left an open quote.
    public final void writeItems(List<Item> items, boolean shortref, boolean afterName, boolean shortId) throws IOException {
        // The opening ':' and '[' go straight to out; the separator field is not consulted here,
        // so afterName alone decides whether a colon is written.
        if (afterName) {
            this.out.writeChar(':');
        }

        this.out.writeChar('[');
        int n = items.size();

        for(int i = 0; i < n; ++i) {
            Item item = items.get(i);
            // The first item opens with '{'; each later one writes "},{" to close its predecessor
            // and open itself, and the last '}' comes after the loop.
            if (i == 0) {
                this.out.writeChar('{');
            } else {
                this.out.write(objectSeparator, 0, 3);
            }

            boolean first = true;
            boolean q = false;
            String itemId;
            // The id opens the packed quoted string with i:" ; with shortId the length passed to
            // writeStringPart is 3 instead of the id's length.
            if (item.itemId != null) {
                this.out.write(iPrefix, 0, 3);
                itemId = item.itemId;
                this.out.writeStringPart(itemId, shortId ? 3 : itemId.length());
                // In shortref mode, coordinates and option bits are appended inside the id string,
                // separated by '|', instead of getting their own keys. They are only present when
                // there is an id.
                if (shortref) {
                    // Coordinates are written only when both are nonzero, scaled by 10000 and
                    // truncated toward zero through a float. Latitude 48.85661 gives 488566.1 and
                    // then 488566; -2.35001 gives -23500.
                    if (item.latitude != 0.0 && item.longitude != 0.0) {
                        this.out.writeChar('|');
                        this.out.writeInt((int)(float)(item.latitude * 10000.0));
                        this.out.writeChar('|');
                        this.out.writeInt((int)(float)(item.longitude * 10000.0));
                    }

                    if (item.optionBits != null) {
                        this.out.writeChar('|');
                        this.out.write(item.optionBits, 0, item.optionBits.length);
                    }
                }

                // The id's quote is still open; the next packed field closes it through its
                // QuoteComma prefix, or the quote after the packed block does.
                q = true;
                first = false;
            }

            // Each packed field picks its opener from first and q, writes its chars without a
            // closing quote, and leaves q true so the next field or the final quote closes it.
            if (item.title != null) {
                if (!first) {
                    if (q) {
                        this.out.write(tPrefixQuoteComma, 0, 5);
                    } else {
                        this.out.write(tPrefixComma, 0, 4);
                    }
                } else {
                    this.out.write(tPrefix, 0, 3);
                    first = false;
                }

                this.out.writeChars(item.title);
                q = true;
            }

            if (item.address != null) {
                if (!first) {
                    if (q) {
                        this.out.write(aPrefixQuoteComma, 0, 5);
                    } else {
                        this.out.write(aPrefixComma, 0, 4);
                    }
                } else {
                    this.out.write(aPrefix, 0, 3);
                    first = false;
                }

                this.out.writeChars(item.address);
                q = true;
            }

            if (item.extra != null) {
                if (!first) {
                    if (q) {
                        this.out.write(xPrefixQuoteComma, 0, 5);
                    } else {
                        this.out.write(xPrefixComma, 0, 4);
                    }
                } else {
                    this.out.write(xPrefix, 0, 3);
                    first = false;
                }

                this.out.writeChars(item.extra);
                q = true;
            }

            if (item.bounds != null) {
                if (!first) {
                    if (q) {
                        this.out.write(x2PrefixQuoteComma, 0, 6);
                    } else {
                        this.out.write(x2PrefixComma, 0, 5);
                    }
                } else {
                    this.out.write(x2Prefix, 0, 4);
                    first = false;
                }

                this.out.writeChars(item.bounds);
                q = true;
            }

            if (item.style != null) {
                if (!first) {
                    if (q) {
                        this.out.write(stPrefixQuoteComma, 0, 6);
                    } else {
                        this.out.write(stPrefixComma, 0, 5);
                    }
                } else {
                    this.out.write(stPrefix, 0, 4);
                    first = false;
                }

                this.out.writeChars(item.style);
                q = true;
            }

            // Outside shortref mode, the option bits get their own o key and the coordinates
            // become bare integers under n (longitude) and l (latitude).
            if (!shortref) {
                if (item.optionBits != null) {
                    if (!first) {
                        if (q) {
                            this.out.write(oPrefixQuoteComma, 0, 5);
                        } else {
                            this.out.write(oPrefixComma, 0, 4);
                        }
                    } else {
                        this.out.write(oPrefix, 0, 3);
                        first = false;
                    }

                    this.out.writeChars(item.optionBits);
                    q = true;
                }

                // Math.round rounds to nearest, unlike the truncation in shortref mode: 12.34567
                // gives 123456.7 and then 123457. Inputs from -0.00005 up to but excluding 0.00005
                // round to 0 and are omitted.
                int coordinate = (int) Math.round(item.longitude * 10000.0);
                if (coordinate != 0) {
                    if (!first) {
                        if (q) {
                            this.out.write(nPrefixQuoteComma, 0, 4);
                        } else {
                            this.out.write(nPrefixComma, 0, 3);
                        }
                    } else {
                        this.out.write(nPrefix, 0, 2);
                        first = false;
                    }

                    this.out.writeInt(coordinate);
                    // A number leaves no open quote, so the next field uses its Comma prefix and
                    // the final quote is skipped.
                    q = false;
                }

                coordinate = (int) Math.round(item.latitude * 10000.0);
                if (coordinate != 0) {
                    if (!first) {
                        if (q) {
                            this.out.write(lPrefixQuoteComma, 0, 4);
                        } else {
                            this.out.write(lPrefixComma, 0, 3);
                        }
                    } else {
                        this.out.write(lPrefix, 0, 2);
                        first = false;
                    }

                    this.out.writeInt(coordinate);
                    q = false;
                }
            }

            // Closes the quote left open by the last packed string field, before the keyed fields
            // that follow.
            if (q) {
                this.out.writeChar('"');
            }

            // From here on, each field writes a comma if anything precedes it, then a bare key,
            // then its value via writePrefixedString with a ':' prefix. These keys are never
            // quoted, whatever lenient is set to.
            if (item.image != null) {
                if (!first) {
                    this.out.write(this.commaSeparator);
                }

                this.out.write("img", 0, 3);
                this.out.writePrefixedString(item.image, this.colonSeparator);
                first = false;
            }

            if (item.key != null) {
                if (!first) {
                    this.out.write(this.commaSeparator);
                }

                this.out.write("note", 0, 4);
                this.out.writePrefixedString(item.key, this.colonSeparator);
                first = false;
            }

            if (item.data != null) {
                if (!first) {
                    this.out.write(this.commaSeparator);
                }

                this.out.write("data", 0, 4);
                this.out.writePrefixedString(item.data, this.colonSeparator);
                first = false;
            }

            if (item.metas != null) {
                if (!first) {
                    this.out.write(this.commaSeparator);
                }

                this.out.write("metas", 0, 5);
                // writeMap's beginObject sees the colon separator and writes :{ right after the
                // key. When it returns, endObject has left ',' pending in separator, which this
                // method's own fields do not use.
                this.separator = this.colonSeparator;
                this.writeMap(item.metas);
                first = false;
            }

            if (item.source != null) {
                if (!first) {
                    this.out.write(this.commaSeparator);
                }

                this.out.write("sv", 0, 2);
                this.out.writePrefixedString(item.source, this.colonSeparator);
                first = false;
            }

            if (item.detail != null) {
                if (!first) {
                    this.out.write(this.commaSeparator);
                }

                this.out.write("d", 0, 1);
                this.out.writePrefixedString(item.detail, this.colonSeparator);
                first = false;
            }

            if (item.shortName != null) {
                if (!first) {
                    this.out.write(this.commaSeparator);
                }

                this.out.write("s", 0, 1);
                this.out.writePrefixedString(item.shortName, this.colonSeparator);
                first = false;
            }

            if (item.provider != null) {
                if (!first) {
                    this.out.write(this.commaSeparator);
                }

                this.out.write("p", 0, 1);
                this.out.writePrefixedString(item.provider, this.colonSeparator);
                first = false;
            }

            if (item.platform != null) {
                if (!first) {
                    this.out.write(this.commaSeparator);
                }

                this.out.write("pl", 0, 2);
                this.out.writePrefixedString(item.platform, this.colonSeparator);
                first = false;
            }

            if (item.description != null) {
                if (!first) {
                    this.out.write(this.commaSeparator);
                }

                this.out.write("des", 0, 3);
                this.out.writePrefixedString(item.description, this.colonSeparator);
                first = false;
            }

            if (item.other != null) {
                if (!first) {
                    this.out.write(this.commaSeparator);
                }

                this.out.write("oth", 0, 3);
                this.out.writePrefixedString(item.other, this.colonSeparator);
                first = false;
            }

            if (item.link != null) {
                if (!first) {
                    this.out.write(this.commaSeparator);
                }

                this.out.write("lnk", 0, 3);
                this.out.writePrefixedString(item.link, this.colonSeparator);
                first = false;
            }

            if (item.author != null) {
                if (!first) {
                    this.out.write(this.commaSeparator);
                }

                this.out.write("aut", 0, 3);
                this.out.writePrefixedString(item.author, this.colonSeparator);
                first = false;
            }

            // Like the numeric fields after it, zero means absent and writes no key.
            if (item.created != 0L) {
                if (!first) {
                    this.out.write(this.commaSeparator);
                }

                this.out.write("cre", 0, 3);
                this.out.write(this.colonSeparator);
                this.out.writeLong(item.created);
                first = false;
            }

            if (item.modified != 0L) {
                if (!first) {
                    this.out.write(this.commaSeparator);
                }

                this.out.write("mod", 0, 3);
                this.out.write(this.colonSeparator);
                this.out.write(Long.toString(item.modified));
                first = false;
            }

            if (item.end != 0L) {
                if (!first) {
                    this.out.write(this.commaSeparator);
                }

                this.out.write("end", 0, 3);
                this.out.write(this.colonSeparator);
                this.out.write(Long.toString(item.end));
                first = false;
            }

            if (item.start != 0L) {
                if (!first) {
                    this.out.write(this.commaSeparator);
                }

                this.out.write("start", 0, 5);
                this.out.write(this.colonSeparator);
                this.out.write(Long.toString(item.start));
                first = false;
            }

            if (item.state != 0L) {
                if (!first) {
                    this.out.write(this.commaSeparator);
                }

                this.out.write("state", 0, 5);
                this.out.write(this.colonSeparator);
                this.out.write(Long.toString(item.state));
                first = false;
            }

            if (item.timeZone != 0) {
                if (!first) {
                    this.out.write(this.commaSeparator);
                }

                this.out.write("tz", 0, 2);
                this.out.write(this.colonSeparator);
                this.out.write(Integer.toString(item.timeZone));
                first = false;
            }

            if (item.newer != 0L) {
                if (!first) {
                    this.out.write(this.commaSeparator);
                }

                this.out.write("neww", 0, 4);
                this.out.write(this.colonSeparator);
                this.out.write(Long.toString(item.newer));
                first = false;
            }

            if (item.quality != 0L) {
                if (!first) {
                    this.out.write(this.commaSeparator);
                }

                this.out.write("qlt", 0, 3);
                this.out.write(this.colonSeparator);
                this.out.write(Long.toString(item.quality));
                first = false;
            }

            // Written through writeWithPrefix, which emits ':' and then Double.toString's text,
            // e.g. 12.5, or exponent form such as 1.0E7 for magnitudes of 10^7 and above.
            if (item.altitude != 0.0D) {
                if (!first) {
                    this.out.write(this.commaSeparator);
                }

                this.out.write("al", 0, 2);
                this.writeWithPrefix(Double.toString(item.altitude), this.colonSeparator);
                first = false;
            }

            // The key is written only for true, so items with pub false carry no pub key.
            if (item.pub) {
                if (!first) {
                    this.out.write(this.commaSeparator);
                }

                this.out.write("pub", 0, 3);
                this.writeWithPrefix(item.pub ? "true" : "false", this.colonSeparator);
                first = false;
            }

            // enabled is written under the key ack and, like pub, only when true.
            if (item.enabled) {
                if (!first) {
                    this.out.write(this.commaSeparator);
                }

                this.out.write("ack", 0, 3);
                this.writeWithPrefix(item.enabled ? "true" : "false", this.colonSeparator);
            }
        }

        // An empty list has no open object, so it comes out as []; otherwise the last item's
        // object is closed here.
        if (n > 0) {
            this.out.writeChar('}');
        }
        this.out.writeChar(']');
        // Leaves ',' pending so the next name or value written through this writer is separated
        // from the array.
        this.separator = this.commaSeparator;
    }

    /**
     * Chars go to out with the pending separator; a null array becomes the null literal instead.
     */
    public JsonWriter valueChars(char[] value) throws IOException {
        if (value == null) {
            return this.nullValue();
        } else {
            this.out.writePrefixedChars(value, this.separator);
            this.separator = this.commaSeparator;
            return this;
        }
    }

    public JsonWriter valueBoolean(boolean value) throws IOException {
        this.writeWithPrefix(value ? "true" : "false", this.separator);
        this.separator = this.commaSeparator;
        return this;
    }

    /**
     * Same formatting as doubleField, e.g. 0.1 gives 0.1 and 1e-5 gives 1.0E-5.
     */
    public JsonWriter valueDouble(double value) throws IOException {
        this.writeWithPrefix(Double.toString(value), this.separator);
        this.separator = this.commaSeparator;
        return this;
    }

    /**
     * Any Number is written by its toString, so Integer 3 gives 3 and Float 1.5f gives 1.5; null
     * becomes the null literal.
     */
    public JsonWriter valueNumber(Number value) throws IOException {
        if (value == null) {
            return this.nullValue();
        } else {
            this.writeWithPrefix(value.toString(), this.separator);
            this.separator = this.commaSeparator;
            return this;
        }
    }

    enum Scope {
        EMPTY_ARRAY,
        NONEMPTY_ARRAY,
        EMPTY_OBJECT,
        DANGLING_NAME,
        NONEMPTY_OBJECT,
        EMPTY_DOCUMENT,
        NONEMPTY_DOCUMENT,
        CLOSED
    }
}
