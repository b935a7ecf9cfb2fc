/*
 * Parses categories and item lists from files, streams, readers and strings by funnelling each
 * source down to one CharBufferReader and handing it to a CategoryStreamParser. Byte sources are
 * decoded as UTF-8 first. Every CharBufferReader built here wraps the single static charBuffer
 * inherited from JsonTree, so all these calls share that one buffer. Each parse closes its parser
 * in a finally block, whether parsing returns or throws.
 */
package alpha.core.model.io;

import alpha.core.model.Category;
import alpha.core.model.Item;
import alpha.core.model.io.stream.CategoryStreamParser;
import alpha.core.model.io.stream.CharBufferReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.List;

public class CategoryReader extends JsonTree {

    public static Category readCategory(final File file) throws IOException {
        return readCategory(new FileInputStream(file), true);
    }

    /**
     * Item lists read from a file always go through the parser with the isRSS flag set to true.
     */
    public static List<Item> readItems(final File file) throws IOException {
        return readItems(new FileInputStream(file), true);
    }

    /**
     * Goes to readItems(String, false), which picks the parser's readItemList(true) entry point.
     */
    public static List<Item> parseItems(final String string) throws IOException {
        return readItems(string, false);
    }

    public static Category parseCategory(final String string, final boolean isRSS) throws IOException {
        return readCategory(new StringReader(string), isRSS);
    }

    public static Category parseCategory(final String string) throws IOException {
        return parseCategory(string, true);
    }

    public static Category readCategory(Reader reader, final boolean isRSS) throws IOException {
        return readCategory(new CharBufferReader(reader, charBuffer), isRSS);
    }

    /**
     * The flag only picks the parser entry point: true calls readItems(), and false calls
     * readItemList(true).
     */
    public static List<Item> readItems(String string, final boolean quotedNames) throws IOException {
        final CategoryStreamParser parser = new CategoryStreamParser(
                new CharBufferReader(new StringReader(string), charBuffer));
        try {
            return quotedNames ? parser.readItems() : parser.readItemList(true);
        } finally {
            parser.close();
        }
    }

    /**
     * Every readCategory and parseCategory overload that takes a file, stream, string or Reader
     * ends here.
     */
    public static Category readCategory(final CharBufferReader reader, final boolean isRSS) throws IOException {
        final CategoryStreamParser parser = new CategoryStreamParser(reader);
        try {
            return parser.readCategory(isRSS);
        } finally {
            parser.close();
        }
    }

    public static List<Item> readItems(final Reader reader, final boolean isRSS) throws IOException {
        final CategoryStreamParser parser = new CategoryStreamParser(new CharBufferReader(reader, charBuffer));
        try {
            return parser.readItemList(isRSS);
        } finally {
            parser.close();
        }
    }

    public static Category readCategory(final InputStream inputStream, final boolean isRSS) throws IOException {
        return readCategory(new InputStreamReader(inputStream, "UTF-8"), isRSS);
    }

    public static List<Item> readItems(final InputStream inputStream, final boolean isRSS) throws IOException {
        return readItems(new InputStreamReader(inputStream, "UTF-8"), isRSS);
    }
}
