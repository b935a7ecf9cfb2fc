/*
 * Holds the helpers that CategoryReader and CategoryWriter inherit. These are a static char buffer
 * that both pass to their stream wrappers, fixed-point output for non-zero doubles, and a generic
 * tree reader. The tree reader turns a JSON value into nested Lists and Maps of Strings, Longs,
 * Doubles and Booleans, recursing through readList and readMap for nested arrays and objects.
 */
package alpha.core.model.io;

import alpha.core.model.codec.JsonReader;
import alpha.core.model.io.stream.JsonWriter;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * JSON Text serial/deserial module
 */
public class JsonTree {

    /**
     * A single 128000-char array shared by every user of this static field, not one per call or
     * per thread.
     */
    protected static char[] charBuffer = new char[128000];

    // Non-zero values are written as fixed-point longs scaled by 10000
    protected final static void writeNonZeroNumber(JsonWriter writer, String name, double value) throws IOException {
        // For example, 12.34567 becomes 123456.7 and rounds to 123457. Both 0.0 and -0.0 fail this
        // test and write nothing, not even the name.
        if (value != 0) {
            writer.name(name);
            writer.value(Math.round(value * 10000));
        }
    }

    public static List<Object> readList(final JsonReader reader) throws IOException {
        final List<Object> list = new ArrayList<>();
        reader.beginArray();
        while (reader.hasNext()) {
            switch (reader.peek()) {
                case STRING:
                    list.add(reader.nextString());
                    break;
                case NUMBER:
                    double value = reader.nextDouble();
                    // Integral numbers are stored as Long and others as Double, so 3.0 becomes 3L
                    // while 2.5 stays 2.5.
                    long longValue = (long) value;
                    if (longValue == value)
                        list.add(longValue);
                    else
                        list.add(value);
                    break;
                case BEGIN_OBJECT:
                    list.add(readMap(reader));
                    break;
                case BEGIN_ARRAY:
                    list.add(readList(reader));
                    break;
                case BOOLEAN:
                    list.add(reader.nextBoolean());
                    break;
                // Array nulls are kept as null entries so element positions are preserved.
                case NULL:
                    reader.nextNull();
                    list.add(null);
                    break;
                default:
                    break;
            }
        }
        reader.endArray();
        return list;
    }

    public static Map<String, Object> readMap(final JsonReader reader) throws IOException {
        reader.beginObject();
        final Map<String, Object> map = new HashMap<>();
        while (reader.hasNext()) {
            // A repeated name overwrites the earlier entry in the HashMap, so the last value wins.
            final String name = reader.nextName();
            switch (reader.peek()) {
                case STRING:
                    map.put(name, reader.nextString());
                    break;
                case NUMBER:
                    final Double number = reader.nextDouble();
                    final long longValue = number.longValue();
                    if (longValue == number)
                        map.put(name, longValue);
                    else
                        map.put(name, number);
                    break;
                case BEGIN_OBJECT:
                    map.put(name, readMap(reader));
                    break;
                case BEGIN_ARRAY:
                    map.put(name, readList(reader));
                    break;
                case BOOLEAN:
                    map.put(name, reader.nextBoolean());
                    break;
                // Unlike readList, a null value is consumed but not stored, so the name ends up
                // absent from the map rather than mapped to null.
                case NULL:
                    reader.nextNull();
                    break;
                default:
                    break;
            }
        }
        reader.endObject();
        return map;
    }

    /**
     * The top-level JSON value must be an object, since readMap starts with beginObject.
     */
    public static Map<String, Object> parseMap(final String json) throws IOException {
        final JsonReader reader = new JsonReader(new StringReader(json));
        final Map<String, Object> map = readMap(reader);
        reader.close();
        return map;
    }
}
