package alpha.core.model.codec;

import java.io.Reader;

/**
 * A pull reader of standard JSON with the android.util.JsonReader API; Gson's stream reader does the work.
 */
public class JsonReader extends com.google.gson.stream.JsonReader {

	public JsonReader(Reader in) {
		super(in);
	}
}
