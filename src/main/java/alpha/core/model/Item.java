/*
 * Holds one record with an id, texts, a position, bounds, option flags, state bits and timestamps,
 * plus static helpers that filter, group and combine lists of such records. Several values are
 * packed into char arrays: the title may carry an address after a '|', the bounds are the text
 * "aX,aY|cX,cY", and the options are one char counted up from '0'. Getters such as getTitle,
 * getAddress, getBound and getOptions unpack what setTitleAndAddress, setBound and setOptions
 * pack, so both sides must keep the same formats. Identity rests on itemId alone, and a latitude
 * or longitude of exactly zero counts as unset.
 */
package alpha.core.model;

import app.feed.FeedUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fields are public, so writing them directly skips the packing done by the setters; equals and
 * hashCode use only itemId.
 */
public class Item implements Serializable {

	public enum AttributeKey {
		i, state, t, a, data, x, x2, st, //
		o, l, n, al, //
		des, s, p, pl, //
		img, metas, sv, oth, lnk, d, aut, //
		cre, mod, neww, tz, pub, qlt, end, start, note, ack
	}

	public static final AttributeKey[] ATTRIBUTES = { AttributeKey.i, AttributeKey.data, AttributeKey.o, //
			AttributeKey.t, AttributeKey.st, AttributeKey.a, AttributeKey.des, //
			AttributeKey.l, AttributeKey.n, AttributeKey.al, //
			AttributeKey.img, AttributeKey.cre, AttributeKey.mod, AttributeKey.end, AttributeKey.state, //
			AttributeKey.x, AttributeKey.lnk, AttributeKey.sv, //
			AttributeKey.pl, AttributeKey.s };

	/**
	 * Keeps the items that are within the query distance, match the query options
	 * and belong to one of the query categories.
	 */
	public static List<Item> filter(Item query, List<Item> items) {
		List<Item> result = new ArrayList<Item>();
		int len = items.size();
		Item[] screen = items.toArray(new Item[len]);
		short op = query.getOptions();
		// The query's other field is read as kilometres and scaled to meters to match getDistance;
		// null or 0 turns the distance test off, and non-numeric text throws
		// NumberFormatException.
		Double distance = query.other == null ? null : Double.parseDouble(query.other) * 1000;
		// Categories come from the query's extra text split on commas, e.g. "a1,b" gives [a1, b];
		// a null or empty extra accepts every category.
		List<String> targetCategories = Arrays.asList(query.extra == null || query.extra.length == 0 ? new String[] {}
				: new String(query.extra).split(","));
		for (int i = 0; i < len; i++) {
			Item item = screen[i];
			// The distance is 0 when the item's position lies inside the query bounds, else
			// great-circle meters from the query position; it is measured only when the query has
			// both coordinates set.
			boolean d = distance == null || distance.doubleValue() == 0D;
			if (!d && (query.latitude != 0 && query.longitude != 0)) // in metri
				d = query.getDistance(item.latitude, item.longitude) < distance;
			// An item passes when it has no option char or all its option bits are also set in the
			// query, e.g. item 4 with query 5 passes (4 & 5 == 4) but item 6 fails (6 & 5 == 4).
			boolean o = item.optionBits == null || (item.getOptions() & op) == item.getOptions();
			boolean c = targetCategories.size() == 0;
			if (!c) {
				// The key is the fourth character of the item id followed by the item's extra
				// text, e.g. id "ABCx12" with extra "1" gives "x1"; an id shorter than four
				// characters throws here.
				c = targetCategories.indexOf(item.itemId.charAt(3) + (item.extra == null ? "" : new String(item.extra))) >= 0;
			}
			if (d && o && c)
				result.add(item);
		}
		return result;
	}

	public static String getCategory(Collection<Item> items, String falseCondition) {
		// Compares the first three characters of each id.
		return getCategory(items, falseCondition, 0, 3);
	}

	/**
	 * A single argument is returned through its toString, so a lone null throws; with several,
	 * nulls are skipped, e.g. ("P", null, 7) gives "P7", and no arguments give "".
	 */
	public static String getComposedId(Object... objects) {
		if (objects.length == 1) {
			return objects[0].toString();
		}
		StringBuilder s = new StringBuilder();
		for (Object num : objects) {
			if (num != null) {
				s.append(num.toString());
			}
		}
		return s.toString();
	}

	/**
	 * Great-circle distance in meters between two positions.
	 */
	public static double getDistance(double lat1, double lon1, double lat2, double lon2) {
		// A zero coordinate on the second position means it is unknown, so MAX_VALUE is returned
		// and filter's "less than" test fails.
		if (lat2 == 0D || lon2 == 0D) {
			return Double.MAX_VALUE;
		}
		double latA = Math.toRadians(lat2);
		double latB = Math.toRadians(lat1);
		double longADiff = Math.toRadians(lon1 - lon2);
		// Spherical law of cosines: the cosine of the central angle is sin φ1 sin φ2 + cos φ1 cos
		// φ2 cos Δλ.
		double aCosInput = (Math.sin(latA) * Math.sin(latB)) + (Math.cos(latA) * Math.cos(latB) * Math.cos(longADiff));
		// Rounding can push the cosine just past ±1 for equal or opposite points, where acos would
		// return NaN, so it is clamped first.
		double angle = Math.acos(Math.max(-1D, Math.min(1D, aCosInput)));
		// Example: two points on one meridian one degree apart give π/180 ≈ 0.017453 rad, times
		// 6371000 ≈ 111195 meters.
		return angle * EARTH_RADIUS;
	}

	public static final short orOptions(Collection<Item> items) {
		// -1L has every bit set, so every item's state passes the mask.
		return orOptions(items, -1L);
	}

	public static int EARTH_RADIUS = 6371000; // Approx Earth radius in meters

	/**
	 * Flags are summed, not ORed, so (1, 4) gives 5 but (4, 4) gives 8; a zero sum leaves the
	 * items as they are instead of clearing them.
	 */
	public static void setOptions(List<Item> list, short... options) {
		short v = 0;
		for (int i : options) {
			v += i;
		}
		if (v != 0)
			for (Item item : list)
				item.setOptions(v);
	}

	public static char[] toTitle(char[] t, char[] a) {
		// '|' splits title from address in the stored title, so a pipe inside either part is
		// turned into a space before joining.
		FeedUtils.replaceChar(t, '|', ' ');
		FeedUtils.replaceChar(a, '|', ' ');
		return toTitle(t == null ? null : new String(t), a == null ? null : new String(a));
	}

	public void addImg(String img) {
		addImg(img, null);
	}

	public final void addOption(short option) {
		// Adds the flag to the stored char, starting from '0' when unset, e.g. '1' plus 4 gives
		// '5'; the hasOption check keeps a single flag from being added twice, which would carry
		// into another bit.
		if (!hasOption(option))
			optionBits = new char[] { (char) ((short) (optionBits == null ? '0' : optionBits[0]) + option) };
	}

	/**
	 * other is also read by filter as a distance in kilometres, and the long constructor puts
	 * phone text in it.
	 */
	public String itemId, link, author, image, other, key, detail, data;
	// the title holds "title|address" when an address is attached to it
	public char[] title, address, optionBits, style, extra, bounds, hash;
	public double latitude, longitude, altitude, scratch;
	/**
	 * state is a bit set tested by hasState and masked by orOptions.
	 */
	public long created, modified, newer, start, end, state;
	public long duration;
	public byte quality;
	public int timeZone;
	public Map<String, Object> metas;
	public String source;
	public String provider;
	public String shortName;
	public String platform;
	public boolean pub, enabled;
	public String description;
	public Category category;
	public Object transientData;

	public Item() {
	}

	/**
	 * Rejects zero coordinates as unset, as well as latitudes outside ±90 and longitudes outside
	 * ±180.
	 */
	public boolean checkPosition() {
		return latitude != 0D && longitude != 0D && latitude <= 90D && latitude >= -90D && longitude <= 180D && longitude >= -180D;
	}

	public final void clearOption(short option) {
		// Subtracts the flag from the stored char; it runs only when the flag overlaps the stored
		// bits, so a single-bit flag cannot take the value below '0'.
		if (hasOption(option)) {
			optionBits = new char[] { (char) ((short) optionBits[0] - option) };
		}
	}

	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Needs the exact class, so a subclass instance never equals an Item.
		if (Item.class != obj.getClass())
			return false;
		Item other = (Item) obj;
		// Only itemId is compared, matching hashCode.
		if (itemId == null) {
			if (other.itemId != null)
				return false;
		} else if (!itemId.equals(other.itemId))
			return false;
		return true;
	}

	/**
	 * @return the address
	 */
	public char[] getA() {
		return address;
	}

	public char[] getAddress() {
		// The address field wins; otherwise the text after the first '|' in the title is used,
		// e.g. "Cafe|Main St 1" gives "Main St 1". With neither, the result is null.
		String res = address == null ? null : new String(address);
		if (title != null && res == null) {
			int ind = FeedUtils.indexOfChar(title, '|');
			if (ind >= 0) {
				res = new String(title, ind + 1, title.length - ind - 1);
			}
		}
		return res != null ? res.toCharArray() : null;
	}

	/**
	 * @return the altitude
	 */
	public double getAl() {
		return altitude;
	}

	/**
	 * @return the author
	 */
	public String getAut() {
		return author;
	}

	/**
	 * Parses the bounds, stored as "aX,aY|cX,cY".
	 */
	public double[] getBound() {
		// Fills [aX, aY, cX, cY] in that order; the last value runs to the end of the array, so
		// nothing may follow it. getDistance reads indexes 0 and 2 as the latitude range and 3 and
		// 1 as the longitude range.
		double[] res = bounds == null ? null : new double[4];
		if (bounds != null) {
			int start, end;
			start = 0;
			if ((end = FeedUtils.indexOfChar(bounds, ',')) >= 0) {
				res[0] = Double.parseDouble(new String(bounds, start, end - start));
			}
			start = end + 1;
			if ((end = FeedUtils.indexOfChar(bounds, '|', start)) >= 0) {
				res[1] = Double.parseDouble(new String(bounds, start, end - start));
			}
			start = end + 1;
			if ((end = FeedUtils.indexOfChar(bounds, ',', start)) >= 0) {
				res[2] = Double.parseDouble(new String(bounds, start, end - start));
			}
			start = end + 1;
			res[3] = Double.parseDouble(new String(bounds, start, bounds.length - start));
		}
		return res;
	}

	/**
	 * @return the category
	 */
	public Category getCat() {
		return category;
	}

	public double[] getCenter() {
		double[] res = getBound();
		if (res == null) {
			return null;
		}
		// Midpoint of both ranges, e.g. bounds "10,20|12,18" give [11, 19].
		return new double[] { (res[0] + res[2]) / 2D, (res[1] + res[3]) / 2D };
	}

	public long getCre() {
		return this.created;
	}

	/**
	 * @return the detail
	 */
	public String getD() {
		return detail;
	}

	/**
	 * @return the data
	 */
	public String getData() {
		return data;
	}

	/**
	 * @return the data
	 */
	public Object[] getDataAsArray() {
		// Splits on a literal pipe, the separator setData(Object...) joins with; null data gives
		// an empty array, not null.
		return data == null ? new Object[0] : data.split("\\|");
	}

	/**
	 * @return the description
	 */
	public String getDes() {
		return description;
	}

	/**
	 * @return the end
	 */
	public long getEnd() {
		return end;
	}

	/**
	 * @return the first Option
	 */
	public final short getFirstOption() {
		// Lowest flag among the first eight bits, e.g. stored '<' (48 + 12) gives 4.
		return optionBits == null || optionBits.length == 0 ? 0 : getFirstOption((short) ((short) optionBits[0] - 48));
	}

	/**
	 * @return the hash
	 */
	public char[] getHash() {
		return hash;
	}

	/**
	 * @return the itemId
	 */
	public String getI() {
		return itemId;
	}

	public String getImg() {
		return image;
	}

	public double getL() {
		return latitude;
	}

	/**
	 * @return the last Option
	 */
	public final short getLastOption() {
		// Highest flag among the first eight bits, e.g. a stored value of 12 gives 8.
		return optionBits == null || optionBits.length == 0 ? 0 : getLastOption((short) ((short) optionBits[0] - 48));
	}

	/**
	 * @return the link
	 */
	public String getLnk() {
		return link;
	}

	/**
	 * @return the meta value for the key
	 */
	public Object getMeta(String key) {
		return metas == null ? null : metas.get(key);
	}

	public long getMod() {
		return modified;
	}

	public double getN() {
		return longitude;
	}

	/**
	 * @return the newer
	 */
	public long getNeww() {
		return newer;
	}

	/**
	 * @return optionBits
	 */
	public char[] getO() {
		return optionBits;
	}

	/**
	 * Options are stored as a single char offset from '0'.
	 */
	public short getOptions() {
		// Stored char minus 48 ('0'), e.g. '5' gives 5; with no char the result is 0.
		return (short) (optionBits != null ? (short) optionBits[0] - 48 : 0);
	}

	/**
	 * @return the other
	 */
	public String getOth() {
		return other;
	}

	public String getP() {
		return provider;
	}

	/**
	 * @return platform
	 */
	public String getPl() {
		return platform;
	}

	/**
	 * @return the quality
	 */
	public byte getQlt() {
		return quality;
	}

	/**
	 * @return the shortName
	 */
	public String getS() {
		return shortName;
	}

	/**
	 * @return the style
	 */
	public char[] getSt() {
		return style;
	}

	/**
	 * @return the start
	 */
	public long getStart() {
		return start;
	}

	/**
	 * @return the state
	 */
	public long getState() {
		return this.state;
	}

	public String getSv() {
		return source;
	}

	/**
	 * @return the title
	 */
	public char[] getT() {
		return title;
	}

	/**
	 * @return the title
	 */
	public char[] getTitle() {
		// Text before the first '|', or the whole title when there is no pipe, e.g. "Cafe|Main St
		// 1" gives "Cafe".
		String res = title == null ? null : new String(title);
		if (title != null) {
			int ind = FeedUtils.indexOfChar(title, '|');
			if (ind >= 0) {
				res = new String(title, 0, ind);
			}
		}
		return res != null ? res.toCharArray() : null;
	}

	public double getTmp() {
		return scratch;
	}

	/**
	 * @return the transientData
	 */
	public Object getTranscient() {
		return transientData;
	}

	/**
	 * @return the timeZone
	 */
	public int getTz() {
		return timeZone;
	}

	/**
	 * @return the extra
	 */
	public char[] getX() {
		return extra;
	}

	/**
	 * @return the bounds
	 */
	public char[] getX2() {
		return bounds;
	}

	/**
	 * has the option
	 */
	public final boolean hasOption(short option) {
		// True when any bit of the argument is set, so an argument of 3 matches an item that holds
		// only 1.
		return optionBits != null && optionBits.length > 0 && (option & (short) ((short) optionBits[0] - 48)) != 0;
	}

	public final boolean hasState(long value) {
		// True only when every bit of value is set; a value of 0 always gives true.
		return (this.state & value) == value;
	}

	/**
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((itemId == null) ? 0 : itemId.hashCode());
		return result;
	}

	public boolean isMySearch() {
		// Ids of this form are built by setMySearchPosition.
		return itemId != null && itemId.startsWith("MYS");
	}

	public boolean isPub() {
		return pub;
	}

	public void setA(char[] chars) {
		this.address = chars;
	}

	public void setAddress(char[] address) {
		// Keeps the current title part and replaces only the address part in title; the address
		// field is untouched and still wins in getAddress, and a null address drops the address
		// part.
		char[] currTitle = getTitle();
		this.title = toTitle(currTitle, address);
	}

	public void setAl(double altitude) {
		this.altitude = altitude;
	}

	/**
	 * @param author
	 *            the author to set
	 */
	public void setAut(String author) {
		this.author = author;
	}

	public void setBound(double aX, double aY, double cX, double cY) {
		String bounds;
		// When filled by setBound(List) the order is minLat,maxLon|maxLat,minLon, which is what
		// getDistance expects; FeedUtils.roundCoordinate decides how each number is written.
		bounds = FeedUtils.roundCoordinate(aX) + ",";
		bounds += FeedUtils.roundCoordinate(aY) + "|";
		bounds += FeedUtils.roundCoordinate(cX) + ",";
		bounds += FeedUtils.roundCoordinate(cY);
		this.bounds = bounds.toCharArray();
	}

	/**
	 * @param category
	 *            the category to set
	 */
	public void setCat(Category category) {
		this.category = category;
	}

	public void setCre(long created) {
		this.created = created;
	}

	/**
	 * @param detail
	 *            the detail to set
	 */
	public void setD(String detail) {
		this.detail = detail;
	}

	/**
	 * @param data
	 *            the data to set
	 */
	public void setData(String data) {
		this.data = data;
	}

	public void setDes(String description) {
		this.description = description;
	}

	/**
	 * @param end
	 *            the end to set
	 */
	public void setEnd(long end) {
		this.end = end;
	}

	/**
	 * @param hash
	 *            the hash to set
	 */
	public void setHash(char[] hash) {
		this.hash = hash;
	}

	public void setI(Object... objects) {
		this.itemId = getComposedId(objects);
	}

	public void setImg(String image) {
		this.image = image;
	}

	public void setL(double latitude) {
		this.latitude = latitude;
	}

	/**
	 * @param link
	 *            the link to set
	 */
	public void setLnk(String link) {
		this.link = link;
	}

	public void setMeta(String id, Object value) {
		// The map is created on the first put; until then metas stays null, which getMeta handles.
		if (metas == null) {
			metas = new HashMap<>();
		}
		metas.put(id, value);
	}

	public void setMod(long modified) {
		this.modified = modified;
	}

	/**
	 * Moves the search position, shifting the bounds by the same offset.
	 */
	public void setMySearchPosition(double latitude, double longitude) {
		// A zero coordinate is ignored, so position, bounds and id stay unchanged.
		if (latitude != 0 && longitude != 0) {
			// Bounds move only when there is an earlier position, by the change in each
			// coordinate, e.g. going from (45, 9) to (46, 9.5) adds 1 to both latitudes and 0.5 to
			// both longitudes.
			if (bounds != null && this.latitude != 0 && this.longitude != 0) {
				double dLat = latitude - this.latitude;
				double dLon = longitude - this.longitude;

				// Needs the '|' form; the rewritten values are plain doubles and do not go through
				// roundCoordinate.
				String[] bs = new String(bounds).split("\\|");
				String[] aB = bs[0].split(",");
				String[] cB = bs[1].split(",");

				double x, y;

				x = Double.parseDouble(aB[0]) + dLat;
				y = Double.parseDouble(aB[1]) + dLon;
				String a = x + "," + y;

				x = Double.parseDouble(cB[0]) + dLat;
				y = Double.parseDouble(cB[1]) + dLon;
				String c = x + "," + y;
				bounds = (a + "|" + c).toCharArray();
			}
			this.latitude = latitude;
			this.longitude = longitude;
			// "MYS" plus latitude and longitude times 10000, cut to int, e.g. (45.5, 9.25) gives
			// "MYS45500092500".
			itemId = "MYS" + (int) (float) (latitude * 10000) + (int) (float) (longitude * 10000);
		}
	}

	public void setN(double longitude) {
		this.longitude = longitude;
	}

	public void setNeww(long newer) {
		this.newer = newer;
	}

	/**
	 * @param optionBits
	 *            the optionBits to set
	 */
	public void setO(char[] optionBits) {
		this.optionBits = optionBits;
	}

	public void setOth(String other) {
		this.other = other;
	}

	public void setP(String provider) {
		this.provider = provider;
	}

	public void setPl(String platform) {
		this.platform = platform;
	}

	/**
	 * @param pub
	 *            the pub to set
	 */
	public void setPub(boolean pub) {
		this.pub = pub;
	}

	/**
	 * @param quality
	 *            the quality to set
	 */
	public void setQlt(byte quality) {
		this.quality = quality;
	}

	public void setS(String shortName) {
		this.shortName = shortName;
	}

	/**
	 * @param style
	 *            the style to set
	 */
	public void setSt(char[] style) {
		this.style = style;
	}

	public void setStart(long start) {
		this.start = start;
	}

	public void setState(long value) {
		this.state = value;
	}

	public void setSv(String source) {
		this.source = source;
	}

	/**
	 * @param title
	 *            the title to set
	 */
	public void setT(char[] title) {
		this.title = title;
	}

	public void setTitleAndAddress(char[] title, char[] address) {
		// The address goes into the title and the field is cleared, so getAddress reads it back
		// from the title.
		this.title = toTitle(title, address);
		this.address = null;
	}

	public void setTmp(double scratch) {
		this.scratch = scratch;
	}

	/**
	 * @param transientData
	 *            the transientData to set
	 */
	public void setTranscient(Object transientData) {
		this.transientData = transientData;
	}

	/**
	 * @param timeZone
	 *            the timeZone to set
	 */
	public void setTz(int timeZone) {
		this.timeZone = timeZone;
	}

	public void setX(char[] extra) {
		this.extra = extra;
	}

	/**
	 * @param bounds
	 *            the bounds to set
	 */
	public void setX2(char[] bounds) {
		this.bounds = bounds;
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Uses ',' after id, coordinates and options, '#' before state and extra, and newlines
		// before title, address and description. Zero or null fields are left out, and there is no
		// separator when nothing comes before a field.
		StringBuilder str = new StringBuilder();
		if (itemId != null) {
			str.append(itemId);
		}
		if (latitude != 0) {
			if (str.length() > 0) {
				str.append(",");
			}
			str.append(latitude);
		}
		if (longitude != 0) {
			if (str.length() > 0) {
				str.append(",");
			}
			str.append(longitude);
		}
		if (altitude != 0) {
			if (str.length() > 0) {
				str.append(",");
			}
			str.append(altitude);
		}
		if (optionBits != null) {
			if (str.length() > 0) {
				str.append(",");
			}
			str.append(getOptions());
		}
		if (state != 0) {
			if (str.length() > 0) {
				str.append("#");
			}
			str.append(state);
		}
		if (extra != null) {
			if (str.length() > 0) {
				str.append("#");
			}
			str.append(new String(extra));
		}
		if (title != null) {
			if (str.length() > 0) {
				str.append("\n");
			}
			// The raw title is appended, so a stored "title|address" shows its pipe.
			str.append(title);
		}
		if (address != null) {
			if (str.length() > 0) {
				str.append("\n");
			}
			str.append(address);
		}
		if (description != null) {
			if (str.length() > 0) {
				str.append("\n");
			}
			str.append(description);
		}
		return str.toString();
	}

	public final boolean toggleOption(short option) {
		// True when the flag was added, false when it was removed.
		boolean result = false;
		if (hasOption(option)) {
			clearOption(option);
			result = false;
		} else {
			addOption(option);
			result = true;
		}
		return result;
	}

	public Item(ItemBean b) {
		super();
		this.itemId = b.getId();
		String t = b.getTit();
		if (t != null) {
			this.title = t.toCharArray();
		}
		String a = b.getAdr();
		if (a != null) {
			this.address = a.toCharArray();
		}
		this.latitude = b.getLat();
		this.longitude = b.getLng();
		this.description = b.getDes();
		Long o = b.getOpts();
		if (o != null) {
			// A zero value leaves optionBits null; the Long is narrowed to short, so bits above
			// the 16th are dropped.
			this.setOptions(o.shortValue());
		}
	}

	/**
	 * Returns the common id part [s, e) of all items, or falseCondition when they differ.
	 */
	public static String getCategory(Collection<Item> items, String falseCondition, int s, int e) {
		// Example: ids "ABC1" and "ABC2" with (0, 3) give "ABC", while "ABC1" and "ABD1" give
		// falseCondition. An empty collection gives "", and an id shorter than e throws.
		int len = items.size();
		Item[] screen = items.toArray(new Item[len]);
		String result = "";
		String old = "";
		for (int i = 0; i < len; i++) {
			result = screen[i].itemId.substring(s, e);
			if (i == 0) {
				old = result;
			} else {
				if (!old.equals(result)) {
					result = falseCondition;
					break;
				}
			}
			old = result;
		}
		return result;
	}

	public static final short getFirstOption(Collection<Item> items) {
		// Lowest flag across all items, whatever their state.
		return getFirstOption(orOptions(items));
	}

	public static final short getLastOption(Collection<Item> items) {
		return getLastOption(items, -1L);
	}

	/**
	 * ORs the options of the items whose state is within the given state mask (or zero).
	 */
	public static final short orOptions(Collection<Item> items, long state) {
		int len = items.size();
		Item[] screen = items.toArray(new Item[len]);
		int result = 0;
		for (int i = 0; i < len; i++) {
			Item e = screen[i];
			if (e.optionBits != null && e.optionBits.length > 0) {
				// An item counts when its state bits all lie inside the mask or its state is zero,
				// e.g. mask 6 admits states 0, 2, 4 and 6 but not 1.
				if ((e.state & state) == e.state || e.state == 0) {
					result = (short) (result | (short) ((short) screen[i].optionBits[0] - 48));
				}
			}
		}
		return (short) result;
	}

	public void addImg(String image, String description) {
		// Entries are comma separated, each "url|description", so commas in the description become
		// spaces, e.g. adding ("b.png", "x,y") to "a.png" gives "a.png,b.png|x y".
		if (!FeedUtils.isBlank(description)) {
			image += "|" + description.replace(',', ' ');
		}
		this.image = this.image != null ? this.image + "," + image : image;
	}

	public void setBound(List<double[]> coOrds) {
		double aX, aY, cX, cY;
		aX = aY = cX = cY = 0;

		// A corner that is exactly zero counts as unset and takes the next point's value; an empty
		// list leaves all four at zero.
		for (double[] c : coOrds) {
			if (aX == 0) {
				aX = c[0];
			} else {
				aX = Math.min(c[0], aX);
			}
			if (aY == 0) {
				aY = c[1];
			} else {
				aY = Math.max(c[1], aY);
			}

			if (cX == 0) {
				cX = c[0];
			} else {
				cX = Math.max(c[0], cX);
			}
			if (cY == 0) {
				cY = c[1];
			} else {
				cY = Math.min(c[1], cY);
			}
		}

		// Gives (min x, max y, max x, min y), e.g. points (1, 5) and (3, 2) give "1,5|3,2" before
		// rounding.
		this.setBound(aX, aY, cX, cY);
	}

	public void setData(Object... objects) {
		this.data = FeedUtils.join(objects, "|");
	}

	public void setI(Object provider, double latitude, double longitude) {
		// Same truncation as setMySearchPosition without the float step, e.g. ("P", 1.5, -2.25)
		// gives "P15000-22500".
		this.itemId = provider.toString() + Integer.toString((int) (latitude * 10000)) + Integer.toString((int) (longitude * 10000));
	}

	public static final short getLastOption(Collection<Item> items, long state) {
		return getLastOption(orOptions(items, state));
	}

	public void setI(String itemId) {
		this.itemId = itemId;
	}

	public void setOptions(short... options) {
		// Flags are summed, and a zero sum clears optionBits through setOptions(short), unlike the
		// static list version.
		short v = 0;
		for (short i : options) {
			v += i;
		}
		this.setOptions(v);
	}

	public static char[] toTitle(String t, String a) {
		// With no title, the address alone becomes the title with no pipe, so getTitle returns it
		// as the title and getAddress finds no address part.
		if (a != null) {
			if (t == null) {
				t = a;
			} else {
				t += "|" + a;
			}
		}
		return t == null ? null : t.toCharArray();
	}

	/**
	 * Returns 0 when the position lies inside the bounds, else the distance from this item.
	 */
	public double getDistance(double latitude, double longitude) {
		double[] br = getBound();
		// The latitude must lie between br[0] and br[2] and the longitude between br[3] and br[1],
		// so the bounds are expected to hold the lower latitude first and the higher longitude
		// second.
		boolean d = br != null && (latitude >= br[0] && latitude <= br[2] && longitude >= br[3] && longitude <= br[1]);
		// Otherwise great-circle meters from the given point to this item, or MAX_VALUE when this
		// item has a zero coordinate.
		return d ? 0 : getDistance(latitude, longitude, this.latitude, this.longitude);
	}

	public void setOptions(short options) {
		// Stores options + '0' as one char; zero becomes null, so getOptions gives 0 and hasOption
		// is false.
		this.optionBits = options == 0 ? null : new char[] { (char) (options + '0') };
	}

	public Item(String itemId, Long created, Long modified, Long newer, //
			String link, String author, String title, String style, //
			String description, String img, String phones, String address, //
			double latitude, double longitude, float altitude) {
		super();
		this.itemId = itemId;
		this.title = title == null ? null : title.toCharArray();
		this.link = link;
		this.author = author;
		this.style = style == null ? null : style.toCharArray();
		this.description = description;
		this.image = img;
		// Phone text is kept in other, the same field filter parses as a distance.
		this.other = phones;
		// created, modified and newer are unboxed here, so a null for any of them throws
		// NullPointerException.
		this.created = created;
		this.modified = modified;
		this.newer = newer;
		this.address = address == null ? null : address.toCharArray();
		this.latitude = latitude;
		this.longitude = longitude;
		this.altitude = altitude;
	}

	public static final short getFirstOption(short value) {
		// Tests bits from 1 up to 128 and returns the first one set; higher bits are ignored, so
		// 256 gives 0.
		return (short) ((value & 1) != 0 ? 1 : (value & 2) != 0 ? 2 : (value & 4) != 0 ? 4 : (value & 8) != 0 ? 8 : (value & 16) != 0 ? 16 : (value & 32) != 0 ? 32
				: (value & 64) != 0 ? 64 : (value & 128) != 0 ? 128 : 0);
	}

	public static final short getLastOption(short value) {
		// Tests bits from 128 down to 1, e.g. 12 gives 8.
		return (short) ((value & 128) != 0 ? 128 : (value & 64) != 0 ? 64 : (value & 32) != 0 ? 32 : (value & 16) != 0 ? 16 : (value & 8) != 0 ? 8
				: (value & 4) != 0 ? 4 : (value & 2) != 0 ? 2 : (value & 1) != 0 ? 1 : 0);
	}
}
