package app.feed;

import alpha.core.model.Category;
import alpha.core.model.Item;

import java.lang.reflect.Method;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Map;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Static helpers of the feed layer: text, arrays, coordinates, bean properties and sorting.
 */
public final class FeedUtils {

	private FeedUtils() {
	}

	// ---- text and arrays ----

	public static boolean isBlank(String s) {
		return s == null || s.trim().length() == 0;
	}

	/** Null, an empty string, an empty char array or any zero-length array count as empty. */
	public static boolean isEmpty(Object o) {
		if (o == null) {
			return true;
		}
		if (o instanceof CharSequence) {
			return ((CharSequence) o).length() == 0;
		}
		if (o.getClass().isArray()) {
			return java.lang.reflect.Array.getLength(o) == 0;
		}
		return false;
	}

	public static int indexOfChar(char[] a, char c) {
		return indexOfChar(a, c, 0);
	}

	public static int indexOfChar(char[] a, char c, int from) {
		if (a != null) {
			for (int i = Math.max(0, from); i < a.length; i++) {
				if (a[i] == c) {
					return i;
				}
			}
		}
		return -1;
	}

	/** Replaces in place; a null array is left alone. */
	public static void replaceChar(char[] a, char from, char to) {
		if (a != null) {
			for (int i = 0; i < a.length; i++) {
				if (a[i] == from) {
					a[i] = to;
				}
			}
		}
	}

	public static boolean arraysEqual(char[] a, char[] b) {
		return Arrays.equals(a, b);
	}

	/** Null-safe equality; arrays are compared by content. */
	public static boolean objectsEqual(Object a, Object b) {
		return Objects.deepEquals(a, b);
	}

	/** Joins the non-null parts with the separator; null parts give empty fields. */
	public static String join(Object[] parts, String sep) {
		if (parts == null) {
			return "";
		}
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) {
				s.append(sep);
			}
			if (parts[i] != null) {
				s.append(parts[i]);
			}
		}
		return s.toString();
	}

	/** Splits at every separator, keeping empty parts ("5/3/" gives "5", "3", ""). */
	public static String[] splitChars(char[] a, char sep) {
		List<String> parts = new ArrayList<String>();
		if (a == null) {
			return new String[0];
		}
		int start = 0;
		int end;
		while ((end = indexOfChar(a, sep, start)) >= 0) {
			parts.add(new String(a, start, end - start));
			start = end + 1;
		}
		parts.add(new String(a, start, a.length - start));
		return parts.toArray(new String[parts.size()]);
	}

	/** Lower case, accents removed, only letters and digits kept. */
	public static char[] normalizeForSearch(char[] a) {
		if (a == null) {
			return null;
		}
		String s = Normalizer.normalize(new String(a), Normalizer.Form.NFD);
		StringBuilder r = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (Character.isLetterOrDigit(c)) {
				r.append(Character.toLowerCase(c));
			}
		}
		return r.toString().toCharArray();
	}

	/** In place: the first letter of each word upper case, the others lower case. */
	public static void capitalizeWords(char[] a) {
		if (a == null) {
			return;
		}
		boolean start = true;
		for (int i = 0; i < a.length; i++) {
			if (Character.isLetter(a[i])) {
				a[i] = start ? Character.toUpperCase(a[i]) : Character.toLowerCase(a[i]);
				start = false;
			} else {
				start = !Character.isDigit(a[i]) && a[i] != '\'';
			}
		}
	}

	/** The display name of an ISO 3166 country code ("FR" gives "France"). */
	public static String countryNameFromChars(char[] isoCode) {
		if (isEmpty(isoCode)) {
			return "";
		}
		String code = new String(isoCode).trim().toUpperCase(Locale.ROOT);
		String name = new Locale("", code).getDisplayCountry();
		return name == null || name.length() == 0 ? code : name;
	}

	/** The comma separated numbers of the text; null or blank gives an empty array. */
	public static Double[] toDoubleArray(String s) {
		List<Double> r = new ArrayList<Double>();
		if (!isBlank(s)) {
			for (String p : s.split(",")) {
				if (!isBlank(p)) {
					r.add(Double.valueOf(p.trim()));
				}
			}
		}
		return r.toArray(new Double[r.size()]);
	}

	// ---- coordinates ----

	/** Rounds to 4 decimals, the precision coordinates are stored with (x 10000). */
	public static double roundCoordinate(double d) {
		return Math.round(d * 10000D) / 10000D;
	}

	/** True when the point (micro-degrees) lies inside the box given by two latitudes and two longitudes. */
	public static boolean isInBounds(int latN, int lngA, int latS, int lngB, int lat, int lng) {
		return lat >= Math.min(latN, latS) && lat <= Math.max(latN, latS) //
				&& lng >= Math.min(lngA, lngB) && lng <= Math.max(lngA, lngB);
	}

	// ---- bean properties (Item's short accessors: "t" is getT/setT) ----

	public static Object getProperty(Object bean, String key) {
		String name = Character.toUpperCase(key.charAt(0)) + key.substring(1);
		try {
			Method m;
			try {
				m = bean.getClass().getMethod("get" + name);
			} catch (NoSuchMethodException e) {
				m = bean.getClass().getMethod("is" + name);
			}
			return m.invoke(bean);
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException(key, e);
		}
	}

	/**
	 * Calls the one-argument setter that takes the value, a plain parameter before a varargs one; primitives
	 * are unboxed. A null value goes to a non-primitive parameter.
	 */
	public static void setProperty(Object bean, String key, Object value) {
		String name = "set" + Character.toUpperCase(key.charAt(0)) + key.substring(1);
		Method found = null;
		for (Method m : bean.getClass().getMethods()) {
			if (m.getName().equals(name) && m.getParameterTypes().length == 1) {
				Class<?> p = box(m.getParameterTypes()[0]);
				boolean fits = value == null ? !m.getParameterTypes()[0].isPrimitive() : p.isInstance(value);
				if (fits && (found == null || found.isVarArgs())) {
					found = m;
				}
			}
		}
		try {
			if (found == null) {
				throw new NoSuchMethodException(name);
			}
			if (found.isVarArgs() && (value == null || !value.getClass().isArray())) {
				found.invoke(bean, new Object[] { new Object[] { value } });
			} else {
				found.invoke(bean, value);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException(key, e);
		}
	}

	private static Class<?> box(Class<?> c) {
		if (!c.isPrimitive()) {
			return c;
		}
		return c == int.class ? Integer.class : c == long.class ? Long.class : c == double.class ? Double.class
				: c == boolean.class ? Boolean.class : c == short.class ? Short.class : c == byte.class ? Byte.class
						: c == float.class ? Float.class : Character.class;
	}

	// ---- sorting ----

	/**
	 * Sorts by distance from the position, or by date (created, else modified) when sortByDate is set, newest
	 * first; reverse turns the order round.
	 */
	public static void sortItems(final double lat, final double lng, List<Item> items, boolean sortByDate,
			boolean reverse) {
		if (items == null) {
			return;
		}
		Comparator<Item> c;
		if (sortByDate) {
			c = new Comparator<Item>() {
				@Override
				public int compare(Item a, Item b) {
					return Long.compare(date(b), date(a));
				}
			};
		} else {
			c = new Comparator<Item>() {
				@Override
				public int compare(Item a, Item b) {
					return Double.compare(a.getDistance(lat, lng), b.getDistance(lat, lng));
				}
			};
		}
		Collections.sort(items, reverse ? Collections.reverseOrder(c) : c);
	}

	private static long date(Item i) {
		return i.created != 0 ? i.created : i.modified;
	}

	/** Sorts the categories by the distance of their box centre from the position. */
	public static void sortCategories(final double lat, final double lng, List<Category> categories) {
		if (categories == null) {
			return;
		}
		Collections.sort(categories, new Comparator<Category>() {
			@Override
			public int compare(Category a, Category b) {
				return Double.compare(centreDistance(a, lat, lng), centreDistance(b, lat, lng));
			}
		});
	}

	private static double centreDistance(Category c, double lat, double lng) {
		return Item.getDistance(lat, lng, (c.minLat + c.maxLat) / 2D, (c.minLng + c.maxLng) / 2D);
	}

	// ---- search text (AppHelper's highlighting) ----

	/** Lower case without accents, one char for each char of the text, so positions stay the same. */
	public static char[] normalize(String s) {
		if (s == null) {
			return null;
		}
		char[] r = new char[s.length()];
		for (int i = 0; i < r.length; i++) {
			String c = Normalizer.normalize(s.substring(i, i + 1), Normalizer.Form.NFD);
			r[i] = Character.toLowerCase(c.charAt(0));
		}
		return r;
	}

	/** Index of word in text, -1 if absent; wordStart: only where a word begins. */
	public static int indexOf(char[] text, char[] word, boolean wordStart) {
		if (text == null || word == null || word.length == 0) {
			return -1;
		}
		for (int i = 0; i + word.length <= text.length; i++) {
			if (wordStart && i > 0 && Character.isLetterOrDigit(text[i - 1])) {
				continue;
			}
			int j = 0;
			while (j < word.length && text[i + j] == word[j]) {
				j++;
			}
			if (j == word.length) {
				return i;
			}
		}
		return -1;
	}

	// ---- network and the data API ----

	/** The system property that points the app at the data API (the stand-in server's default when unset). */
	public static final String API_URL_PROPERTY = "alpha.api.url";

	private static int readTimeout = 10 * 1000, connectTimeout = 15 * 1000;

	public static void setReadTimeout(int millis) {
		readTimeout = millis;
	}

	public static void setConnectTimeout(int millis) {
		connectTimeout = millis;
	}

	public static String getApiBase() {
		return System.getProperty(API_URL_PROPERTY, "http://127.0.0.1:8765");
	}

	/** The data API url for ids (%1$s, comma separated) and client (%2$s). */
	public static String getApiUrl(Category category, boolean paid, boolean variant) {
		return buildCategoryUrl(category, paid, null) + (variant ? "&variant=1" : "");
	}

	public static String nextApiUrl(Category category, boolean paid, boolean master) {
		return buildCategoryUrl(category, paid, null) + (master ? "&master=1" : "");
	}

	/** Same as getApiUrl on another base url (null: the API url setting). */
	public static String buildCategoryUrl(Category category, boolean paid, String baseUrl) {
		return (baseUrl != null ? baseUrl : getApiBase()) + "/api/items/%1$s?client=%2$s" + (paid ? "&paid=1" : "");
	}

	public static String fetch(String url) throws IOException {
		return fetch(url, "UTF-8", 0, null);
	}

	public static String fetch(String url, String encoding, int retries) throws IOException {
		return fetch(url, encoding, retries, null);
	}

	/**
	 * GET: the body as text. A server error throws FeedException with the server's message; a connection failure
	 * is tried again up to retries times.
	 */
	public static String fetch(String url, String encoding, int retries, Map<String, List<String>> responseHeaders)
			throws IOException {
		for (int attempt = 0;; attempt++) {
			HttpURLConnection c = open(url);
			try {
				int code = c.getResponseCode();
				if (responseHeaders != null) {
					for (Map.Entry<String, List<String>> h : c.getHeaderFields().entrySet()) {
						if (h.getKey() != null) {
							responseHeaders.put(h.getKey(), h.getValue());
						}
					}
				}
				if (code != HttpURLConnection.HTTP_OK) {
					InputStream err = c.getErrorStream();
					String body = err == null ? "" : new String(readAll(err), encoding).trim();
					throw new FeedException(body.length() > 0 ? body : "HTTP " + code);
				}
				return new String(readAll(c.getInputStream()), encoding);
			} catch (FeedException e) {
				throw e;
			} catch (IOException e) {
				if (attempt >= retries) {
					throw e;
				}
			} finally {
				c.disconnect();
			}
		}
	}

	/** POST of the form parameters (UTF-8) with the headers; the answer is read and dropped. */
	public static void post(String url, String[] headerKeys, String[] headerValues, String[] keys, String[] values)
			throws IOException {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < keys.length; i++) {
			form.append(i == 0 ? "" : "&").append(URLEncoder.encode(keys[i], "UTF-8")).append('=')
					.append(URLEncoder.encode(values[i] == null ? "" : values[i], "UTF-8"));
		}
		HttpURLConnection c = open(url);
		try {
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			for (int i = 0; i < headerKeys.length; i++) {
				c.setRequestProperty(headerKeys[i], headerValues[i]);
			}
			try (OutputStream out = c.getOutputStream()) {
				out.write(form.toString().getBytes("UTF-8"));
			}
			int code = c.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new FeedException("HTTP " + code);
			}
			readAll(c.getInputStream());
		} finally {
			c.disconnect();
		}
	}

	/** The items of an RSS 2.0 feed: title, link, description, date (created, in seconds). */
	public static List<Item> fetchItems(String rssUrl) throws IOException {
		List<Item> items = new ArrayList<Item>();
		try {
			XmlPullParser p = android.util.Xml.newPullParser();
			p.setInput(new java.io.StringReader(fetch(rssUrl)));
			Item item = null;
			String tag = null;
			for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
				if (e == XmlPullParser.START_TAG) {
					tag = p.getName();
					if ("item".equals(tag)) {
						item = new Item();
					}
				} else if (e == XmlPullParser.END_TAG) {
					if ("item".equals(p.getName()) && item != null) {
						if (item.itemId == null) {
							item.itemId = item.link;
						}
						items.add(item);
						item = null;
					}
					tag = null;
				} else if (e == XmlPullParser.TEXT && item != null && tag != null) {
					String t = p.getText().trim();
					if ("title".equals(tag)) {
						item.title = t.toCharArray();
					} else if ("link".equals(tag)) {
						item.link = t;
					} else if ("description".equals(tag)) {
						item.description = t;
					} else if ("guid".equals(tag)) {
						item.itemId = t;
					} else if ("pubDate".equals(tag)) {
						try {
							item.created = new java.text.SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US)
									.parse(t).getTime() / 1000;
						} catch (java.text.ParseException ex) {
							// no date
						}
					}
				}
			}
		} catch (XmlPullParserException e) {
			throw new FeedException("RSS: " + e.getMessage());
		}
		return items;
	}

	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setConnectTimeout(connectTimeout);
		c.setReadTimeout(readTimeout);
		return c;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
