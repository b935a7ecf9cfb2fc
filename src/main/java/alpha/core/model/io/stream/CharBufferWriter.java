package alpha.core.model.io.stream;

import java.io.IOException;
import java.io.Writer;

/**
 * A buffered Writer over the char array it is given (or one of its own), with the writes JsonWriter needs: single
 * chars, numbers, raw chars and quoted values behind a separator. The category text format has no escapes, so a
 * double quote inside a value is written as a single quote.
 */
public class CharBufferWriter extends Writer {

	private final Writer out;
	private final char[] buffer;
	private boolean claimed;
	private int pos;

	public CharBufferWriter(Writer out) {
		this.out = out;
		this.buffer = new char[8192];
		this.claimed = false;
	}

	public CharBufferWriter(Writer out, char[] buffer) {
		this.out = out;
		this.buffer = CharBufferReader.claim(buffer);
		this.claimed = true;
	}

	private void flushBuffer() throws IOException {
		if (pos > 0) {
			out.write(buffer, 0, pos);
			pos = 0;
		}
	}

	public void writeChar(char c) throws IOException {
		if (pos >= buffer.length) {
			flushBuffer();
		}
		buffer[pos++] = c;
	}

	@Override
	public void write(int c) throws IOException {
		writeChar((char) c);
	}

	@Override
	public void write(char[] cbuf, int off, int len) throws IOException {
		if (len >= buffer.length) {
			flushBuffer();
			out.write(cbuf, off, len);
			return;
		}
		if (pos + len > buffer.length) {
			flushBuffer();
		}
		System.arraycopy(cbuf, off, buffer, pos, len);
		pos += len;
	}

	@Override
	public void write(String str, int off, int len) throws IOException {
		for (int i = off; i < off + len; i++) {
			writeChar(str.charAt(i));
		}
	}

	/** Writes the first len chars of the string. */
	public void writeStringPart(String s, int len) throws IOException {
		write(s, 0, Math.min(len, s.length()));
	}

	public void writeInt(int value) throws IOException {
		write(Integer.toString(value));
	}

	public void writeLong(long value) throws IOException {
		write(Long.toString(value));
	}

	/** Writes the chars as they are, inside a quoted value already opened: a double quote becomes a single one. */
	public void writeChars(char[] chars) throws IOException {
		for (char c : chars) {
			writeChar(c == '"' ? '\'' : c);
		}
	}

	/** Writes the separator's char (if any), then the value in double quotes. */
	public void writePrefixedString(String value, char[] separator) throws IOException {
		writeStringValue(value, separator, 0);
	}

	public void writePrefixedChars(char[] value, char[] separator) throws IOException {
		if (separator != null) {
			writeChar(separator[0]);
		}
		writeChar('"');
		writeChars(value);
		writeChar('"');
	}

	/** Writes the separator's char (if any), then the value in double quotes, cut to maxLength when that is above 0. */
	public void writeStringValue(String value, char[] separator, int maxLength) throws IOException {
		if (separator != null) {
			writeChar(separator[0]);
		}
		writeChar('"');
		int len = maxLength > 0 ? Math.min(maxLength, value.length()) : value.length();
		for (int i = 0; i < len; i++) {
			char c = value.charAt(i);
			writeChar(c == '"' ? '\'' : c);
		}
		writeChar('"');
	}

	@Override
	public void flush() throws IOException {
		flushBuffer();
		out.flush();
	}

	@Override
	public void close() throws IOException {
		flush();
		if (claimed) {
			claimed = false;
			CharBufferReader.release(buffer);
		}
		out.close();
	}
}
