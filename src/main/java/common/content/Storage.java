package common.content;

/**
 * Where the app keeps its files on the shared storage.
 */
public class Storage {

	private static String rootPath;

	public static void setRootPath(String path) {
		rootPath = path;
	}

	public static String getRootPath() {
		return rootPath;
	}
}
