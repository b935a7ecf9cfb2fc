/*
 * IOException subclass whose only state is the detail message given to its constructor.
 */
package alpha.core.model.codec;

import java.io.IOException;

public final class CodecException extends IOException {

	public CodecException(String detailMessage) {
		super(detailMessage);
	}
}
