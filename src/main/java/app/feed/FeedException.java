/*
 * A checked IOException subtype that is built from a message string alone.
 */
package app.feed;

import java.io.IOException;

public class FeedException extends IOException {

	public FeedException(String message) {
		super(message);
	}
}
