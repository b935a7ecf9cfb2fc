/*
 * A separate IOException subtype built from a message only, so it can be caught apart from other
 * I/O errors.
 */
package app.feed;

import java.io.IOException;

public class RedirectException extends IOException {

	public RedirectException(String message) {
		super(message);
	}
}
