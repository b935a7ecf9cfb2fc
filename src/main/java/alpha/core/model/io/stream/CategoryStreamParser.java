/*
 * Streams JSON-like category and item text from a Reader straight into Category and Item objects,
 * without building a token tree. All reading goes through one shared char buffer that fillBuffer
 * refills, with bufferPos as the read cursor. Field names are copied into fieldName and values
 * into valueBuffer before they are converted. readCategory drives the process: it maps each name
 * to an enum constant through a cached lookup, calls the value reader for that field's type, and
 * recurses into readCategories, readItemList and readMap for nested lists and objects. Because an
 * instance keeps cursor state between calls, its public read methods must be called in the order
 * the input is laid out.
 */
package alpha.core.model.io.stream;

import alpha.core.model.Category;
import alpha.core.model.Item;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A parsing class focused on parsing of the Category and Item JSON
 * data. It reads directly from the stream into its own buffer and
 * fills the Category and Item models field by field.
 */
public final class CategoryStreamParser implements Closeable {

    /**
     * Both maps cache the text of a field name against its enum constant, and every parser
     * instance shares them; an entry is added on its first successful lookup and never removed.
     */
    private static Map<String, Category.CategoryOption> categoryFields = new HashMap<>();
    private static Map<String, Item.AttributeKey> itemFields = new HashMap<>();

    /**
     * This is the only source of characters; only fillBuffer reads it, and close closes it.
     */
    private final Reader reader;

    /**
     * Scratch space for the current field name, reused by every readFieldName call; only the first
     * fieldNameLength chars are valid, and a name longer than 100 chars ends parsing with an
     * IOException.
     */
    private final char[] fieldName = new char[100];
    private int fieldNameLength = 0;

    /**
     * Scratch space shared by every value reader; each reader copies its result out before the
     * next read overwrites it, while readChars and readDecimal may keep a prefix already placed
     * here.
     */
    private final char[] valueBuffer = new char[50000];
    private int valueLength = 0;

    /**
     * Chars from bufferPos up to bufferLimit have been read from the reader but not yet consumed;
     * everything before bufferPos is done with and is dropped on the next refill.
     */
    private final char[] buffer = new char[32384];
    private int bufferPos = 0;
    private int bufferLimit = 0;

    /**
     * Used only in error messages; fillBuffer raises it by one for each char it discards at a
     * refill.
     */
    private int lineNumber = 1;

    public CategoryStreamParser(Reader in) {
        // A null reader is rejected here, so it fails at construction rather than on the first
        // read.
        if (in == null) {
            throw new NullPointerException("in == null");
        }
        reader = in;
    }

    // buffering

    private boolean fillBuffer(int minimum) throws IOException {
        // Returns true once at least minimum unconsumed chars are buffered, or false as soon as
        // the reader reports end of stream; every char before bufferPos is counted into lineNumber
        // and then discarded.
        for (int i = 0; i < bufferPos; ++i) {
            lineNumber++;
        }
        // Unconsumed chars are moved to the front so the read below appends after them; for
        // example, bufferPos 30000 and bufferLimit 30010 leave 10 chars at index 0 and room for
        // 32374 more.
        if (bufferLimit != bufferPos) {
            bufferLimit -= bufferPos;
            System.arraycopy(buffer, bufferPos, buffer, 0, bufferLimit);
        } else {
            bufferLimit = 0;
        }
        bufferPos = 0;
        // The loop repeats because one read may return fewer chars than minimum; a -1 returns
        // false even if earlier passes added chars.
        do {
            int read = reader.read(buffer, bufferLimit, buffer.length - bufferLimit);
            if (read == -1) {
                return false;
            }
            bufferLimit += read;
            // Before anything has been discarded, a leading U+FEFF byte order mark is stepped
            // over; lowering lineNumber also stops this check from matching again in later passes
            // of the loop.
            if (lineNumber == 1) {
                if ((bufferLimit > 0) && buffer[0] == '\ufeff') {
                    bufferPos++;
                    lineNumber--;
                }
            }
        } while (bufferLimit < minimum);
        return true;
    }

    private final char readChar() throws java.io.IOException {
        // The other readers just stop when input runs out, but this one treats end of input as an
        // error, so the list loops that use it fail instead of spinning.
        if ((bufferPos >= bufferLimit) && !fillBuffer(1)) {
            throw new EOFException("End of input");
        }
        return buffer[bufferPos++];
    }

    private void appendValueChar() throws IOException {
        // The caller must already have made sure a char exists at bufferPos; that char moves into
        // valueBuffer and the cursor advances, and a value longer than 50000 chars fails with an
        // IOException.
        if (valueLength >= valueBuffer.length) {
            throw new IOException("Parsing Problem, value too long at line " + lineNumber);
        }
        valueBuffer[valueLength++] = buffer[bufferPos++];
    }

    private void appendFieldNameChar() throws IOException {
        // Works like appendValueChar, but a name is capped at 100 chars.
        if (fieldNameLength >= fieldName.length) {
            throw new IOException("Parsing Problem, fieldname too long at line " + lineNumber);
        }
        fieldName[fieldNameLength++] = buffer[bufferPos++];
    }

    private final boolean readBoolean() throws IOException {
        // Collects everything up to the next ',' or '}' without consuming it, then returns true
        // only for exactly the four chars true; "false", "TRUE", " true" and an empty value all
        // give false.
        boolean result = false;
        valueLength = 0;
        while ((bufferPos < bufferLimit) || fillBuffer(1)) {
            if ((buffer[bufferPos] == ',') || (buffer[bufferPos] == '}')) {
                break;
            }
            appendValueChar();
        }
        if (valueLength == 4) {
            if ((valueBuffer[0] == 't') && (valueBuffer[1] == 'r') && (valueBuffer[2] == 'u') && (valueBuffer[3] == 'e')) {
                result = true;
            }
        }
        return result;
    }

    private final char[] readQuotedChars() throws IOException {
        char[] result = null;
        // a comma right after the colon means there is no value
        if (((bufferPos >= bufferLimit) && !fillBuffer(1)) || (buffer[bufferPos++] != ',')) {
            // Chars are gathered up to the closing quote, which is then consumed, so "ab" gives
            // {'a','b'} and "" gives an empty array.
            valueLength = 0;
            while ((bufferPos < bufferLimit) || fillBuffer(1)) {
                if (buffer[bufferPos] == '"') {
                    break;
                }
                appendValueChar();
            }
            if ((bufferPos < bufferLimit) || fillBuffer(1)) {
                bufferPos++;
            }
            // The value is copied out because the next value reader reuses valueBuffer.
            result = new char[valueLength];
            System.arraycopy(valueBuffer, 0, result, 0, valueLength);
        }
        return result;
    }

    private final char[] readStringChars() throws IOException {
        // Unlike readQuotedChars, this expects the opening quote to be consumed already and always
        // returns an array, which may be empty; readItemList uses it for the part after a third
        // '|' in a compact id value.
        char[] result;
        valueLength = 0;
        while ((bufferPos < bufferLimit) || fillBuffer(1)) {
            if (buffer[bufferPos] == '"') {
                break;
            }
            appendValueChar();
        }
        if ((bufferPos < bufferLimit) || fillBuffer(1)) {
            bufferPos++;
        }
        result = new char[valueLength];
        System.arraycopy(valueBuffer, 0, result, 0, valueLength);

        return result;
    }

    private final double readDouble() throws java.io.IOException {
        // Reading stops before a ',' or '}' and leaves it for readFieldName;
        // NumberParser.parseDouble does the conversion.
        valueLength = 0;
        while ((bufferPos < bufferLimit) || fillBuffer(1)) {
            if ((buffer[bufferPos] == ',') || (buffer[bufferPos] == '}')) {
                break;
            }
            appendValueChar();
        }
        return NumberParser.parseDouble(new String(valueBuffer, 0, valueLength));
    }

    private final int readInt() throws java.io.IOException {
        // Reading stops before a ',' or '}'; a leading '-' is skipped and the digits after it are
        // negated, so "-1234" gives -1234.
        valueLength = 0;
        while ((bufferPos < bufferLimit) || fillBuffer(1)) {
            if ((buffer[bufferPos] == ',') || (buffer[bufferPos] == '}')) {
                break;
            }
            appendValueChar();
        }
        if (valueBuffer[0] == '-') {
            return -(NumberParser.parseDigits(valueBuffer, 1, valueLength - 1));
        } else {
            return NumberParser.parseDigits(valueBuffer, 0, valueLength);
        }
    }

    private final long readLong() throws java.io.IOException {
        long result;
        valueLength = 0;
        while ((bufferPos < bufferLimit) || fillBuffer(1)) {
            if ((buffer[bufferPos] == ',') || (buffer[bufferPos] == '}')) {
                break;
            }
            appendValueChar();
        }
        // A leading '-' is skipped and the digits after it are negated, as in readInt. Up to 9
        // digits always fit an int (999999999 < 2147483647), so such values take the int digit
        // parser and are widened; for example "123456789" goes that way, while "1700000000000"
        // goes through NumberParser.parseLong.
        int start = (valueLength > 0 && valueBuffer[0] == '-') ? 1 : 0;
        if (valueLength - start < 10) {
            result = NumberParser.parseDigits(valueBuffer, start, valueLength - start);
        } else {
            result = NumberParser.parseLong(valueBuffer, start, valueLength - start);
        }
        return start == 1 ? -result : result;
    }

    private final char[] readFieldName() throws java.io.IOException {
        // A peek at the next char: a '}' or ']' is consumed, and null tells the caller that the
        // enclosing object or list has ended.
        if ((bufferPos < bufferLimit) || fillBuffer(1)) {
            if ((buffer[bufferPos] == '}') || (buffer[bufferPos] == ']')) {
                bufferPos++;
                return null;
            }
        }
        // Otherwise the char in front of the name, a '{' or ',' in these layouts, is passed over,
        // and the name is gathered up to ':' or '}' with that delimiter consumed; quotes stay in
        // the name, so "lnk" arrives as five chars.
        bufferPos++;
        fieldNameLength = 0;
        while ((bufferPos < bufferLimit) || fillBuffer(1)) {
            if ((buffer[bufferPos] == ':') || (buffer[bufferPos] == '}')) {
                break;
            }
            appendFieldNameChar();
        }
        if ((bufferPos < bufferLimit) || fillBuffer(1)) {
            bufferPos++;
        }
        // Returns the shared array, which is only valid until the next call; the caller must read
        // its length from fieldNameLength.
        return fieldName;
    }

    private final String readString() throws java.io.IOException {
        String result = null;
        // a comma right after the colon means there is no value
        if (((bufferPos >= bufferLimit) && !fillBuffer(1)) || (buffer[bufferPos++] != ',')) {
            valueLength = 0;
            while ((bufferPos < bufferLimit) || fillBuffer(1)) {
                if (buffer[bufferPos] == '"') {
                    break;
                }
                appendValueChar();
            }
            if ((bufferPos < bufferLimit) || fillBuffer(1)) {
                bufferPos++;
            }
            result = new String(valueBuffer, 0, valueLength);
        }
        return result;
    }

    private final String readQuotedString() throws java.io.IOException {
        // Meant for callers that have already consumed the opening quote, as readMap does with its
        // token; "" gives an empty String, never null.
        String result = null;
        valueLength = 0;
        while ((bufferPos < bufferLimit) || fillBuffer(1)) {
            if (buffer[bufferPos] == '"') {
                break;
            }
            appendValueChar();
        }
        if ((bufferPos < bufferLimit) || fillBuffer(1)) {
            bufferPos++;
        }
        result = new String(valueBuffer, 0, valueLength);
        return result;
    }

    private Map<String, Object> readMap() throws java.io.IOException {
        char[] fieldName;
        // Quoted values become Strings, a '{' recurses into a nested map that shares the same
        // buffers, and any other value is read up to ',' or '}' and then classified.
        Map<String, Object> map = new HashMap<String, Object>();
        char token = ' ';
        // An empty name means the closing '}' of an empty map has just been consumed.
        while ((fieldName = readFieldName()) != null && fieldNameLength > 0) {
            // The name is copied out before the value is read, because a nested readMap overwrites
            // fieldName; the quotes of a quoted name are dropped.
            String fieldNameString = fieldName[0] == '"' ? new String(fieldName, 1, fieldNameLength - 2)
                    : new String(fieldName, 0, fieldNameLength);
            // If input has ended, token keeps its value from the previous field.
            if ((bufferPos < bufferLimit) || fillBuffer(1)) {
                token = buffer[bufferPos++];
            }
            if ((token == '\'') || (token == '"')) {
                String value = readQuotedString();
                map.put(fieldNameString, value);
            } else if (token == '{') {
                // The '{' is given back, since readMap passes over the char in front of the first name.
                bufferPos--;
                Map<String, Object> value = readMap();
                map.put(fieldNameString, value);
            } else {
                // The first char of the value was already consumed as token, so it goes into
                // valueBuffer[0] and readChars(1) appends the rest; for 42, the token '4' plus "2"
                // gives "42".
                valueBuffer[0] = token;
                String value = new String(readChars(1));
                // For example, "TRUE" becomes Boolean true, "42" a Long, and "1.5" fails as a Long
                // and becomes a Double; a word like null matches nothing, so no entry is stored
                // for that name.
                if ("true".equalsIgnoreCase(value)) {
                    map.put(fieldNameString, true);
                } else if ("false".equalsIgnoreCase(value)) {
                    map.put(fieldNameString, false);
                } else {
                    try {
                        map.put(fieldNameString, Long.parseLong(value));
                    } catch (NumberFormatException e) {
                        // not a long, try a double
                        try {
                            map.put(fieldNameString, Double.parseDouble(value));
                        } catch (NumberFormatException e2) {
                            // not a number, the value is dropped
                        }
                    }
                }
            }
        }
        return map;
    }

    private String[] readStringArray() throws java.io.IOException {
        List<String> arrayList = new ArrayList<>();
        // Each pass consumes one char, the '[' before the first element and a ',' before later
        // ones, and readString then reads the element; ["a","b"] gives {"a","b"}, and a ']' right
        // after the '[' ends an empty array.
        while (readChar() != ']') {
            if (((bufferPos < bufferLimit) || fillBuffer(1)) && (buffer[bufferPos] == ']')) {
                bufferPos++;
                break;
            }
            arrayList.add(readString());
        }
        String[] array = new String[arrayList.size()];
        return arrayList.toArray(array);
    }

    @Override
    public void close() throws java.io.IOException {
        // This closes the underlying reader, so the parser cannot read any more input afterwards.
        reader.close();
    }

    private final char[] readChars(int offset) throws java.io.IOException {
        char[] result;
        // valueLength starts at offset, so chars a caller already placed in valueBuffer[0..offset)
        // become the start of the result; reading stops before a ',' or '}' and leaves it
        // unconsumed.
        valueLength = offset;
        while ((bufferPos < bufferLimit) || fillBuffer(1)) {
            if ((buffer[bufferPos] == ',') || (buffer[bufferPos] == '}')) {
                break;
            }
            appendValueChar();
        }
        result = new char[valueLength];
        System.arraycopy(valueBuffer, 0, result, 0, valueLength);

        return result;
    }

    private final int readDecimal(boolean relative) throws java.io.IOException {
        int result;
        // With relative false the scratch text is cleared; with relative true the digits are
        // appended after what is already there, so an id prefix, lat and lng can build up together
        // in valueBuffer.
        if (!relative) {
            valueLength = 0;
        }
        // offset marks where this number begins, so only the newly read chars are parsed.
        int offset = valueLength;
        while ((bufferPos < bufferLimit) || fillBuffer(1)) {
            if ((buffer[bufferPos] == '|') || (buffer[bufferPos] == '"')) {
                break;
            }
            appendValueChar();
        }
        // For example, with "ab" already buffered and "-7890" read, offset 2 finds '-', parses the
        // 4 digits from offset 3, and returns -7890.
        if ((offset < valueLength) && (valueBuffer[offset] == '-')) {
            result = -(NumberParser.parseDigits(valueBuffer, offset + 1, valueLength - offset - 1));
        } else {
            result = NumberParser.parseDigits(valueBuffer, offset, valueLength - offset);
        }
        return result;
    }

    private List<Category> readCategories(boolean isRSS) throws IOException {
        List<Category> arrayList = new ArrayList<>();
        // readChar eats the '[' or ',' and readCategory starts at the '{'; the loop ends on the
        // ']' that follows the last category, whose '}' readCategory's final readFieldName has
        // already consumed, or on a ']' right after the '[' of an empty list.
        while (readChar() != ']') {
            if (((bufferPos < bufferLimit) || fillBuffer(1)) && (buffer[bufferPos] == ']')) {
                bufferPos++;
                break;
            }
            arrayList.add(readCategory(isRSS));
        }
        return arrayList;
    }

    public List<Item> readItems() throws java.io.IOException {
        List<Item> arrayList = new ArrayList<>();
        // The loop stops on ']' or when readItem finds no fields; for [], readChar eats '[',
        // readItem sees ']', consumes it and returns null, and the list comes back empty.
        while (readChar() != ']') {
            Item item = readItem();
            if (item == null) {
                break;
            }
            arrayList.add(item);
        }
        return arrayList;
    }

    private static Category.CategoryOption categoryField(String name) {
        // Enum.valueOf throws IllegalArgumentException for a name that is not a constant, so an
        // unknown category field ends parsing with that exception; only valid names get cached.
        Category.CategoryOption field = categoryFields.get(name);
        if (field == null) {
            field = Enum.valueOf(Category.CategoryOption.class, name);
            categoryFields.put(name, field);
        }
        return field;
    }

    public List<Item> readItemList(boolean isRSS) throws IOException {
        // Items here use a compact form with bare names, matched by first letter, length and the
        // remaining letters instead of an enum; isRSS only changes how an i value is split.
        char token = ' ';
        List<Item> items = new ArrayList<>();
        while (true) {
            char[] fieldName;
            Item item = null;
            // Each pass consumes the char in front of an item, '[' first and ',' after that, and a
            // ']' there ends the list.
            if ((bufferPos < bufferLimit) || fillBuffer(1)) {
                token = buffer[bufferPos++];
            }
            if (token == ']') {
                break;
            }
            // The Item is created only when a first field appears, so an empty object, or a ']'
            // met where a name should start, produces no Item and ends the list below.
            while ((fieldName = readFieldName()) != null) {
                if (item == null) {
                    item = new Item();
                }
                // For example, "aut" matches as length 3 followed by 'u','t'; a known first letter
                // whose name matches no branch reads no value at all.
                char f = fieldName[0];
                switch (f) {
                    case 'a': {
                        if (fieldNameLength == 1) {
                            item.address = readQuotedChars();
                        } else if ((fieldNameLength == 2)
                                && (fieldName[1] == 'l')) {
                            item.altitude = readDouble();
                        } else if ((fieldNameLength == 3)
                                && (fieldName[1] == 'u') && (fieldName[2] == 't')) {
                            item.author = readString();
                        } else if ((fieldNameLength == 3) && (fieldName[1] == 'c') && (fieldName[2] == 'k')) {
                            item.enabled = readBoolean();
                        }

                        break;
                    }
                    case 'c': {
                        if ((fieldNameLength == 3)
                                && (fieldName[1] == 'r') && (fieldName[2] == 'e')) {
                            item.created = readLong();
                        }
                        break;
                    }
                    case 'd': {
                        if (fieldNameLength == 1) {
                            item.detail = readString();
                        } else if ((fieldNameLength == 3)
                                && (fieldName[1] == 'e') && (fieldName[2] == 's')) {
                            item.description = readString();
                        } else if ((fieldNameLength == 4)
                                && (fieldName[1] == 'a') && (fieldName[2] == 't')
                                && (fieldName[3] == 'a')) {
                            item.data = readString();
                        }
                        break;
                    }
                    case 'e': {
                        if ((fieldNameLength == 3)
                                && (fieldName[1] == 'n') && (fieldName[2] == 'd')) {
                            item.end = readLong();
                        }
                        break;
                    }
                    case 'i': {
                        if (fieldNameLength == 1) {
                            // skip the character in front of the value
                            if ((bufferPos < bufferLimit) || fillBuffer(1)) {
                                bufferPos++;
                            }
                            // read up to the closing quote or a separator
                            valueLength = 0;
                            while ((bufferPos < bufferLimit) || fillBuffer(1)) {
                                token = buffer[bufferPos];
                                if ((token == '"') || (token == '|')) {
                                    break;
                                }
                                appendValueChar();
                            }
                            // in RSS mode a short value before a separator is the start of the coordinates
                            if ((valueLength > 3) || ((valueLength > 0) && ((token == '"') || !isRSS))) {
                                item.itemId = new String(valueBuffer, 0, valueLength);
                            }
                            // A closing quote directly after the id means the value holds no
                            // coordinates; the quote is consumed.
                            if (token == '"') {
                                if ((bufferPos < bufferLimit) || fillBuffer(1)) {
                                    bufferPos++;
                                }
                            } else {
                                // This passes over the '|' that separates the id part from the
                                // latitude.
                                if ((bufferPos < bufferLimit) || fillBuffer(1)) {
                                    bufferPos++;
                                }
                                // When the leading part was too short to be an id,
                                // readDecimal(true) appends the coordinates after it. In RSS mode,
                                // "ab|123456|-7890" gives lat 12.3456, lng -0.789 and itemId
                                // "ab123456-7890". Without RSS, or when the first part is longer
                                // than 3 chars, that part alone becomes the id.
                                item.latitude = readDecimal(item.itemId == null) / 10000.0;

                                if ((bufferPos < bufferLimit) || fillBuffer(1)) {
                                    token = buffer[bufferPos++];
                                    if (token == '|') {
                                        item.longitude = readDecimal(item.itemId == null) / 10000.0;
                                        if (item.itemId == null) {
                                            item.itemId = new String(valueBuffer, 0, valueLength);
                                        }
                                        // After lng, a further '|' introduces option bits, read up
                                        // to and including the closing quote; any other char,
                                        // usually the closing quote, is simply consumed.
                                        if ((bufferPos < bufferLimit) || fillBuffer(1)) {
                                            token = buffer[bufferPos++];
                                            if (token == '|') {
                                                item.optionBits = readStringChars();
                                            }
                                        }
                                    } else {
                                        if ((bufferPos < bufferLimit) || fillBuffer(1)) {
                                            bufferPos++;
                                        }
                                    }
                                }
                            }
                        } else if ((fieldNameLength == 3)
                                && (fieldName[1] == 'm') && (fieldName[2] == 'g')) {
                            item.image = readString();
                        }
                        break;
                    }
                    case 'l': {
                        if (fieldNameLength == 1) {
                            // Compact coordinates are integers in ten-thousandths of a degree, so
                            // 523456 becomes 52.3456.
                            item.latitude = readInt() / 10000.0;

                        } else if ((fieldNameLength == 3)
                                && (fieldName[1] == 'n') && (fieldName[2] == 'k')) {
                            item.link = readString();
                        }
                        break;
                    }
                    case 'm': {
                        if ((fieldNameLength == 3)
                                && (fieldName[1] == 'o') && (fieldName[2] == 'd')) {
                            item.modified = readLong();
                        } else if ((fieldNameLength == 5)
                                && (fieldName[1] == 'e') && (fieldName[2] == 't')
                                && (fieldName[3] == 'a') && (fieldName[4] == 's')) {
                            item.metas = readMap();
                        }
                        break;
                    }
                    case 'n': {
                        if (fieldNameLength == 1) {
                            item.longitude = readInt() / 10000.0;

                        } else if ((fieldNameLength == 4)
                                && (fieldName[1] == 'e') && (fieldName[2] == 'w')
                                && (fieldName[3] == 'w')) {
                            item.newer = readLong();
                        } else if ((fieldNameLength == 4)
                                && (fieldName[1] == 'o') && (fieldName[2] == 't')
                                && (fieldName[3] == 'e')) {
                            item.key = readString();
                        }
                        break;
                    }
                    case 'o': {
                        if (fieldNameLength == 1) {
                            item.optionBits = readQuotedChars();
                        } else if ((fieldNameLength == 3) && (fieldName[1] == 't') && (fieldName[2] == 'h')) {
                            item.other = readString();
                        }
                        break;
                    }
                    case 'p': {
                        if (fieldNameLength == 1) {
                            item.provider = readString();
                        } else if ((fieldNameLength == 2) && (fieldName[1] == 'l')) {
                            item.platform = readString();
                        } else if ((fieldNameLength == 3) && (fieldName[1] == 'u') && (fieldName[2] == 'b')) {
                            item.pub = readBoolean();
                        }
                        break;
                    }
                    case 'q': {
                        if ((fieldNameLength == 3)
                                && (fieldName[1] == 'l') && (fieldName[2] == 't')) {
                            // The cast keeps only the low 8 bits, so 300 would be stored as 44.
                            item.quality = (byte) readInt();
                        }
                        break;
                    }
                    case 's': {
                        if (fieldNameLength == 1) {
                            item.shortName = readString();
                        } else if ((fieldNameLength == 2)
                                && (fieldName[1] == 't')) {
                            item.style = readQuotedChars();
                        } else if ((fieldNameLength == 2) && (fieldName[1] == 'v')) {
                            item.source = readString();
                        } else if ((fieldNameLength == 5) && (fieldName[1] == 't') && (fieldName[2] == 'a') && (fieldName[3] == 't') && (fieldName[4] == 'e')) {
                            item.state = readLong();
                        } else if ((fieldNameLength == 5) && (fieldName[1] == 't') && (fieldName[2] == 'a') && (fieldName[3] == 'r') && (fieldName[4] == 't')) {
                            item.start = readLong();
                        }
                        break;
                    }
                    case 't': {
                        if (fieldNameLength == 1) {
                            item.title = readQuotedChars();
                        } else if ((fieldNameLength == 2) && (fieldName[1] == 'z')) {
                            item.timeZone = readInt();
                        }
                        break;
                    }
                    case 'x': {
                        if (fieldNameLength == 1) {
                            item.extra = readQuotedChars();
                        } else if ((fieldNameLength == 2)
                                && (fieldName[1] == '2')) {
                            item.bounds = readQuotedChars();
                        }
                        break;
                    }
                    default: {
                        int start, len;
                        // The error message quotes up to 80 chars starting 40 before the cursor,
                        // clipped to the buffer: bufferPos 100 with bufferLimit 120 gives start 60
                        // and len 60, and bufferPos 10 gives start 0.
                        start = bufferPos - 40;
                        len = 80;
                        if (start < 0) {
                            start = 0;
                        }
                        if (start + 80 > bufferLimit) {
                            len = bufferLimit - start;
                        }
                        throw new IOException("Parsing Problem, fieldname is unknown "
                                + new String(fieldName, 0, fieldNameLength) + " | " + new String(buffer, start, len));
                    }
                }
            }
            // An object with no fields ends the whole list; for [], readFieldName has already
            // consumed the ']', so the loop stops with nothing added.
            if (item != null) {
                items.add(item);
            } else {
                break;      // ignore end of json

            }
        }
        return items;
    }

    public Category readCategory(boolean isRSS) throws IOException {
        char[] fieldName;
        // Reads one category object starting at its '{'; names are looked up whole, with nothing
        // stripped, unlike in readItem.
        Category cat = new Category();
        while ((fieldName = readFieldName()) != null) {
            Category.CategoryOption field = categoryField(new String(fieldName, 0, fieldNameLength));
            switch (field) {
                case i:
                    cat.id = readString();
                    break;
                case r:
                    cat.title = readString();
                    break;
                case data:
                    cat.data = readString();
                    break;
                case fc:
                    cat.number = readString();
                    break;
                case t:
                    cat.name = readQuotedChars();
                    break;
                case alias:
                    cat.region = readQuotedChars();
                    break;
                case o:
                    cat.optionChars = readQuotedChars();
                    break;
                case c:
                    cat.descriptionChars = readQuotedChars();
                    break;
                case rss:
                    cat.rssUrl = readString();
                    break;
                case layers:
                    cat.layersFlag = readBoolean();
                    break;
                case reviewable:
                    cat.reviewableFlag = readBoolean();
                    break;
                case sortByDate:
                    cat.sortByDate = readBoolean();
                    break;
                case sortByDateR:
                    cat.sortByDateReverse = readBoolean();
                    break;
                case rssRefreshPeriod:
                    cat.rssRefreshPeriod = readLong();
                    break;
                case refreshPeriod:
                    cat.refreshPeriod = readLong();
                    break;
                case metas:
                    cat.metas = readMap();
                    break;
                case refreshXPeriod:
                    cat.refreshXPeriod = readLong();
                    break;
                case newPeriod:
                    cat.newPeriod = readLong();
                    break;
                case storePeriod:
                    cat.storePeriod = readLong();
                    break;
                case tz:
                    cat.timeZone = readInt();
                    break;
                case bg:
                    cat.persistentRefresh = readBoolean();
                    break;
                case bgX:
                    cat.persistentRefreshX = readBoolean();
                    break;
                case smartRefresh:
                    cat.smartRefreshFlag = readBoolean();
                    break;
                case refreshVisible:
                    cat.refreshVisible = readBoolean();
                    break;
                case smartRefreshByPos:
                    cat.refreshOnlyInArea = readBoolean();
                    break;
                case smartRefreshByCat:
                    cat.smartRefreshByCatFlag = readBoolean();
                    break;
                case smartRefreshX:
                    cat.smartRefreshXFlag = readBoolean();
                    break;
                case refreshXVisible:
                    cat.refreshXVisible = readBoolean();
                    break;
                case smartRefreshXByPos:
                    cat.refreshXOnlyInArea = readBoolean();
                    break;
                case smartRefreshXByCat:
                    cat.smartRefreshXByCat = readBoolean();
                    break;
                case listVisible:
                    cat.listVisibleFlag = readBoolean();
                    break;
                case onlyWifi:
                    cat.onlyWifiFlag = readBoolean();
                    break;
                case movable:
                    cat.movableFlag = readBoolean();
                    break;
                case deletable:
                    cat.deletableFlag = readBoolean();
                    break;
                case creatable:
                    cat.creatableFlag = readBoolean();
                    break;
                case miL:
                    // Bounds use the same integer scaling as compact item coordinates, so -12345
                    // gives -1.2345.
                    cat.minLat = readInt() / 10000.0;
                    break;
                case maL:
                    cat.maxLat = readInt() / 10000.0;
                    break;
                case miN:
                    cat.minLng = readInt() / 10000.0;
                    break;
                case maN:
                    cat.maxLng = readInt() / 10000.0;
                    break;
                case logo:
                    cat.logo = readString();
                    break;
                case url:
                    cat.url = readString();
                    break;
                case phone:
                    cat.phone = readString();
                    break;
                case email:
                    cat.email = readString();
                    break;
                case a:
                    cat.description = readString();
                    break;
                case x:
                    cat.capacity = readString();
                    break;
                case x2:
                    cat.extra2 = readString();
                    break;
                case x3:
                    cat.extra3 = readString();
                    break;
                case mod:
                    cat.lastUpdate = readLong();
                    break;
                case rsss:
                    // Nested item lists use the compact form, and isRSS is passed on to
                    // readItemList, where it decides how i values are split.
                    cat.rssItems = readItemList(isRSS);
                    break;
                case items:
                    cat.items = readItemList(isRSS);
                    // The cache is built right after the list is assigned, so it is based on the
                    // items just read.
                    cat.buildItemsCache();
                    break;
                case favs:
                    cat.favorites = readItemList(isRSS);
                    cat.buildFavoritesCache();
                    break;
                case news:
                    cat.news = readItemList(isRSS);
                    cat.buildNewsCache();
                    break;
                case categories:
                    // Nested categories recurse through readCategories and carry the same isRSS
                    // flag down.
                    cat.categories = readCategories(isRSS);
                    cat.buildCategoriesCache();
                    break;
                case hubs:
                    cat.hubs = readStringArray();
                    break;
                case hubs2:
                    cat.hubs2 = readStringArray();
                    break;
                case hub_admin:
                    cat.hubAdmin = readString();
                    break;
                default: {
                    // Reached only by a CategoryOption constant with no case here, because unknown
                    // names have already failed in categoryField.
                    throw new IOException("Parsing Problem, fieldname is null");
                }
            }
        }
        // A missing items or categories field becomes an empty list, so callers can iterate over
        // them without a null check; favorites and rssItems stay null when absent, news stays empty.
        if (cat.items == null) {
            cat.items = new ArrayList<>();
        }
        if (cat.categories == null) {
            cat.categories = new ArrayList<>();
        }
        return cat;
    }

    private static Item.AttributeKey itemField(String name) {
        // The same cached lookup as categoryField, so an unknown item field name throws
        // IllegalArgumentException.
        Item.AttributeKey field = itemFields.get(name);
        if (field == null) {
            field = Enum.valueOf(Item.AttributeKey.class, name);
            itemFields.put(name, field);
        }
        return field;
    }

    public Item readItem() throws java.io.IOException {
        char[] fieldName;
        // Counts the fields read, so an object with none can be reported as null.
        int itemNumber = 0;
        Item item = new Item();
        while ((fieldName = readFieldName()) != null) {
            itemNumber++;
            // Names arrive with their surrounding quotes, so the first and last chars are dropped:
            // "lnk", with fieldNameLength 5, becomes lnk.
            Item.AttributeKey field = itemField(new String(fieldName, 1, fieldNameLength - 2));
            switch (field) {
                case i:
                    item.itemId = readString();
                    break;
                case a:
                    item.address = readQuotedChars();
                    break;
                case al:
                    item.altitude = readDouble();
                    break;
                case aut:
                    item.author = readString();
                    break;
                case cre:
                    item.created = readLong();
                    break;
                case des:
                    item.description = readString();
                    break;
                case img:
                    item.image = readString();
                    break;
                case l:
                    // Unlike in the compact form, l and n are read here as plain doubles, not
                    // scaled integers.
                    item.latitude = readDouble();
                    break;
                case lnk:
                    item.link = readString();
                    break;
                case d:
                    item.detail = readString();
                    break;
                case data:
                    item.data = readString();
                    break;
                case mod:
                    item.modified = readLong();
                    break;
                case start:
                    item.start = readLong();
                    break;
                case end:
                    item.end = readLong();
                    break;
                case n:
                    item.longitude = readDouble();
                    break;
                case oth:
                    item.other = readString();
                    break;
                case p:
                    item.provider = readString();
                    break;
                case pl:
                    item.platform = readString();
                    break;
                case pub:
                    item.pub = readBoolean();
                    break;
                case qlt:
                    item.quality = (byte) readInt();
                    break;
                case s:
                    item.shortName = readString();
                    break;
                case sv:
                    item.source = readString();
                    break;
                case t:
                    item.title = readQuotedChars();
                    break;
                case tz:
                    item.timeZone = readInt();
                    break;
                case x:
                    item.extra = readQuotedChars();
                    break;
                case state:
                    item.state = readLong();
                    break;
                case ack:
                    item.enabled = readBoolean();
                    break;
                case neww:
                    item.newer = readLong();
                    break;
                case x2:
                    item.bounds = readQuotedChars();
                    break;
                case o:
                    item.optionBits = readQuotedChars();
                    break;
                case st:
                    item.style = readQuotedChars();
                    break;
                case note:
                    item.key = readString();
                    break;
                case metas:
                    item.metas = readMap();
                    break;
                default:
                    // Reached only by an AttributeKey constant with no case here.
                    throw new IOException("Parsing Problem, fieldname is null");
            }
        }
        // Returning null lets readItems tell an empty object or the list's closing ']' apart from
        // a real item and stop.
        if (itemNumber == 0) {
            item = null;
        }
        return item;
    }
}
