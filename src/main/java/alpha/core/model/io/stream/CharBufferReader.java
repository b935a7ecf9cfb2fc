package alpha.core.model.io.stream;

import java.io.IOException;
import java.io.Reader;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * A buffered Reader that reads its source in chunks into the char array it is given. An array already held by
 * another open CharBufferReader or CharBufferWriter is not shared: the newcomer takes a fresh array of the same
 * size, so readers and writers handed one shared array never overwrite each other.
 */
public class CharBufferReader extends Reader {

	private static final Set<char[]> held = Collections.newSetFromMap(new IdentityHashMap<char[], Boolean>());

	private final Reader in;
	private final char[] buffer;
	private int pos;
	private int limit;
	private boolean closed;

	public CharBufferReader(Reader in, char[] buffer) {
		this.in = in;
		this.buffer = claim(buffer);
	}

	static char[] claim(char[] buffer) {
		synchronized (held) {
			return held.add(buffer) ? buffer : new char[buffer.length];
		}
	}

	static void release(char[] buffer) {
		synchronized (held) {
			held.remove(buffer);
		}
	}

	@Override
	public int read(char[] cbuf, int off, int len) throws IOException {
		if (len == 0) {
			return 0;
		}
		if (pos >= limit) {
			if (len >= buffer.length) {
				return in.read(cbuf, off, len);
			}
			int n = in.read(buffer, 0, buffer.length);
			if (n <= 0) {
				return -1;
			}
			pos = 0;
			limit = n;
		}
		int n = Math.min(len, limit - pos);
		System.arraycopy(buffer, pos, cbuf, off, n);
		pos += n;
		return n;
	}

	@Override
	public void close() throws IOException {
		pos = limit = 0;
		if (!closed) {
			closed = true;
			release(buffer);
		}
		in.close();
	}
}
