/*
 * Models one node of a category tree: its descriptive fields, its child categories, its items,
 * favorites and news, plus an id-to-object HashMap kept beside each list for fast lookup. Mutators
 * such as add, remove and set update both the list and its map. setItems and setCategories replace
 * a list without touching the map, so the matching build*Cache call must follow them. A
 * latitude/longitude box, where zero means unset, is grown from item coordinates, merged from
 * child boxes and padded. That box then picks categories by point or by rectangle.
 * computeNewItemsFromId compares an incoming item list with the current one and records each kind
 * of change as a bit in the item's state.
 */
package alpha.core.model;

import app.feed.FeedUtils;
import share.ContentSource;
import org.apache.commons.lang3.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import static alpha.core.model.AccessLevel.OFF;
import static alpha.core.model.AccessLevel.READ;
import static alpha.core.model.AccessLevel.RW;

public class Category implements Serializable{
	
	/**
	 * Each constant is declared with three AccessLevels, in the constructor's view, edit, admin
	 * parameter order. The trailing numbers count the constants in declaration order.
	 */
	public enum CategoryOption {
        i(READ, READ, READ),                // 0
        o(READ, READ, READ),                // 1
        r(READ, READ, READ),                // 2
        fc(READ, READ, READ),               // 3
        t(READ, READ, READ),                // 4
        alias(READ, READ, READ),            // 5
        hub_admin(READ, READ, READ),        // 6
        hubs(READ, READ, READ),             // 7
        hubs2(READ, READ, READ),            // 8
        c(READ, READ, READ),                // 9

        data(READ, READ, READ),             // 10
        rss(READ, READ, READ),              // 11
        rsss(READ, READ, READ),             // 12
        reviewable(READ, READ, RW),         // 13
        sortByDate(READ, READ, RW),         // 14
        sortByDateR(READ, READ, RW),        // 15
        idAuto(READ, READ, RW),             // 16
        rssRefreshPeriod(READ, READ, RW),   // 17
        refreshPeriod(READ, READ, RW),      // 18
        refreshXPeriod(READ, READ, RW),     // 19

        newPeriod(READ, READ, RW),          // 20
        storePeriod(READ, READ, RW),        // 21
        tz(READ, READ, RW),                 // 22
        metas(READ, READ, RW),              // 23
        layers(READ, READ, RW),             // 24
        bg(READ, READ, RW),               //25
        bgX(READ, READ, RW),               //26
        smartRefresh(READ, READ, RW),       // 27
        smartRefreshX(READ, READ, RW),      // 28
        smartRefreshByPos(READ, READ, RW),  // 29

        smartRefreshXByPos(READ, READ, RW), // 30
        smartRefreshByCat(READ, READ, RW),  //31
        smartRefreshXByCat(READ, READ, RW), //32
        listVisible(READ, READ, RW),        // 33
        onlyWifi(READ, READ, RW),           // 34
        movable(READ, READ, RW),            // 35
        deletable(READ, READ, RW),          // 36
        creatable(READ, READ, RW),          // 37
        miL(READ, OFF, RW),                 // 38
        maL(READ, OFF, RW),                 // 39

        miN(READ, OFF, RW),                 // 40
        maN(READ, OFF, RW),                 // 41
        label(READ, READ, READ),            // 42
        logo(READ, READ, READ),             // 43
        url(READ, READ, READ),              // 44
        phone(READ, READ, READ),            // 45
        email(READ, READ, READ),            // 46
        mod(READ, READ, READ),              // 47
        a(READ, READ, READ),                // 48
        favs(READ, READ, READ),             // 49

        x(READ, READ, READ),                // 50
        x2(READ, READ, READ),               // 51
        x3(READ, READ, READ),               // 52
        refreshVisible(READ, READ, READ),       // 53
        refreshXVisible(READ, READ, READ),     // 54
        items(READ, READ, READ),            // 55
        news(READ, READ, READ),             // 56
        categories(READ, READ, READ),       // 57
       ;

        CategoryOption(AccessLevel view, AccessLevel edit, AccessLevel admin) {
            view.getValue();
            edit.getValue();
            admin.getValue();
        }

    }

	
	/**
	 * Used only by computeNewItemsFromId, to log descriptions whose Levenshtein distance falls
	 * between 51 and 99.
	 */
	private static final Logger logger = Logger.getLogger(Category.class.getName());
	public String info;
	public String status, statusDetail;
	public String phone;
	public String title, data, hubAdmin, rssUrl, description, extra2, extra3;
	public String[] hubs, hubs2;
	public char[] region;
	public int timeZone;
	public long rssRefreshPeriod;
	public boolean persistentRefresh, persistentRefreshX, refreshOnlyInArea, refreshXOnlyInArea;
	public List<Item> rssItems;
	/**
	 * Label, title and description text are held as char arrays. The constructors convert
	 * the String arguments with toCharArray.
	 */
	public char[] labelChars;
	public char[] titleChars;
	public char[] descriptionChars;
	public char[] name;
	public String tags[];
	public String token;
	public int level;
	public String capacity;
	public boolean mapFlag;
	public boolean layersFlag;
	public boolean metasFlag;
	public List<Category> categories;
	public List<Item> favorites;
	/**
	 * This is the only item list created up front.
	 */
	public List<Item> news = new ArrayList<Item>();
	public List<Item> items;
	public boolean smartRefreshFlag;
	public boolean smartRefreshXFlag;
	public boolean smartRefreshXByCat;
	public boolean refreshXVisible;
	public boolean reviewableFlag;
	public boolean sortByDate;
	public boolean sortByDateReverse;
	public boolean idAutoFlag;
	/**
	 * Only newPeriod is read by the shown code. isNew compares it with a difference of
	 * System.currentTimeMillis values, so it is in milliseconds.
	 */
	public long refreshPeriod;
	public long refreshXPeriod;
	public long storePeriod;
	public long newPeriod;
	public boolean newFlag;
	public Map<String, Object> metas;
	public boolean refreshVisible;
	public boolean smartRefreshByCatFlag;
	/**
	 * A decimal number kept as text. incNumber parses and rewrites it.
	 */
	public String counter;
	public String number;
	/**
	 * Epoch milliseconds, compared against System.currentTimeMillis in isNew.
	 */
	public long lastUpdate;
	public String smartRefreshJobUid;
	public String smartRefreshXJobUid;
	public boolean onlyWifiFlag;
	public boolean listVisibleFlag;
	public boolean deletableFlag;
	public boolean movableFlag;
	public boolean creatableFlag;
	/**
	 * The bounding box of this category. All four at 0 means no box yet, so a real coordinate of
	 * exactly 0 is treated as unset by applyMinMax, getCenter and extendMinMax.
	 */
	public double maxLat = 0, minLat = 0, minLng = 0, maxLng = 0;
	public String url;
	public String backupUrl;
	public String email;
	public String label;
	public String website;
	public String logo;
	public String descriptionHome;
	public String id;
	
	/**
	 * At most one digit character, written by setOptions and read by getOptions. null stands for
	 * 0.
	 */
	public char[] optionChars;
	public char[] itemTitleChars;
	/**
	 * Maps an id to its object for categories, items, favorites and news. Each map is filled by
	 * add/remove or rebuilt from its list by build*Cache. On a duplicate id, the last entry wins.
	 */
	private Map<String, Category> categoryMap = new HashMap<String, Category>();
	private Map<String, Item> itemMap = new HashMap<String, Item>();
	private Map<String, Item> favoriteMap = new HashMap<String, Item>();
	private Map<String, Item> newsMap = new HashMap<String, Item>();
	public long created;
	
	public Category() {
	}
	
	/**
	 * Takes the lists as given, without copying them, and indexes both at once so that getCategory
	 * and getItem work straight after construction.
	 */
	public Category(List<Category> categories, List<Item> items) {
		this.categories = categories;
		this.items = items;
		buildCategoriesCache();
		buildItemsCache();
	}

	/**
	 * Wraps a single category in a new one-element list, then indexes like the list constructor.
	 */
	public Category(Category category, List<Item> items) {
		List<Category> cs = new ArrayList<Category>();
		cs.add(category);
		this.categories = cs;
		this.items = items;
		buildCategoriesCache();
		buildItemsCache();
	}

	public Category(List<Item> items) {
		// The cast picks the List<Category> overload. A bare null would be ambiguous with the
		// Category, List<Item> constructor.
		this((List<Category>) null, items);
	}
	
	public Category(String id, String label, String description) {
		this(id, label, null, null, null, null, null, description, null);
	}
	
	public Category(String id) {
		this(id, null, null, null, null, null, null, null, null);
	}
	
	/**
	 * Null label, description or extra leave the matching char array null. info and created are
	 * not set here.
	 */
	public Category(String id, String label, String url, String email, String website, String descriptionHome, String logo, String description, String extra) {
			this.id = id;
			this.labelChars = label != null ? label.toCharArray() : null;
			this.url = url;
			this.email = email;
			this.logo = logo;
			this.website = website;
			this.descriptionHome = descriptionHome;
			this.descriptionChars = description != null ? description.toCharArray() : null;
			this.capacity = extra;
	}

	/**
	 * The eleven-argument form also sets created and info.
	 */
	public Category(String id, String label, String url, String email, String website, String descriptionHome, String logo, String description, String info, long created, String extra) {
		this(id, label, url, email, website, descriptionHome, logo, description, info, created);
		this.capacity = extra;
	}
	
	public Category(String id, String label, String url, String email, String website, String descriptionHome, String logo, String description, String info, long created) {
		this.id = id;
		this.labelChars = label != null ? label.toCharArray() : null;
		this.url = url;
		this.email = email;
		this.logo = logo;
		this.website = website;
		this.descriptionHome = descriptionHome;
		this.descriptionChars = description != null ? description.toCharArray() : null;
		
		this.info = info;
		this.created = created;
	}
	
	public Category(String id, String label, String url, String email, String website, String descriptionHome, String logo, String description) {
		this.id = id;
		this.labelChars = label != null ? label.toCharArray() : null;
		this.url = url;
		this.email = email;
		this.logo = logo;
		this.website = website;
		this.descriptionHome = descriptionHome;
		this.descriptionChars = description != null ? description.toCharArray() : null;
	}

	/**
	 * Linear scan behind all the title lookups. With search set, both the wanted title and each
	 * item title pass through FeedUtils.normalizeForSearch before Arrays.equals, so titles that
	 * differ only in what that normalization removes still match. A null title returns an empty
	 * list. A non-null title with items unset throws NullPointerException.
	 */
	private List<Item> findItems(char[] title, boolean oneOnly, boolean search) {
		List<Item> items = new ArrayList<Item>();
		if (title != null) {
			if (search) {
				title = FeedUtils.normalizeForSearch(title);
			}
			int length = this.items.size();
			// Iterates over an array copy of the list, taken once before the loop.
			Item[] ris = this.items.toArray(new Item[length]);
			Item item;
			char[] itemTitle;
			item: { for (int i = 0; i < length; i++) {
				item = ris[i];
				itemTitle = item.title;
				if (itemTitle == null) {
					itemTitle = null;
				} else if (search) {
					itemTitle = FeedUtils.normalizeForSearch(itemTitle);
				}
				if (itemTitle != null && Arrays.equals(itemTitle, title)) {
					items.add(item);
					if (oneOnly) {
						// Exits the labelled block, ending the scan at the first match when only
						// one result is wanted.
						break item;
					}
				}
			}
		}
	}
		return items;
	}
	
	/**
	 * Inserts at position i, shifting later items. The id is not checked first: a duplicate id
	 * replaces the map entry while the earlier item stays in the list.
	 */
	public void add(int i, Item item) {
		if (items == null) {
			items = new ArrayList<Item>();
		}
		items.add(i, item);
		itemMap.put(item.itemId, item);
	}
	
	/**
	 * Merges by itemId. An unknown id is appended. A known id with no excluded keys is replaced in
	 * place at the same index. A known id with excluded keys keeps the current object and copies
	 * only those attributes onto it.
	 */
	public void add(Item item, Item.AttributeKey... excluded) {
		if (items == null) {
			items = new ArrayList<Item>();
		}
		Item current = itemMap.get(item.itemId);
		if (current == null) {
			items.add(item);
			itemMap.put(item.itemId, item);
		} else if (excluded != null && excluded.length != 0) {
			for (Item.AttributeKey attr : excluded) {
				Object value = FeedUtils.getProperty(item, attr.name());
				Object currentValue = FeedUtils.getProperty(current, attr.name());
				// Text attributes are copied only when the current value does not already start
				// with the new one. For example, a current "Paris 5e" is kept against a new
				// "Paris", but is overwritten by "Lyon". A null new value falls through and is
				// written as null.
				if ((currentValue instanceof String) || currentValue instanceof char[]) {
					if (value != null) {
						if ((currentValue instanceof String) && 
								!(currentValue.toString().startsWith((String) value))) {
							FeedUtils.setProperty(current, attr.name(), value);
						} else if ((currentValue instanceof char[]) && 
								!new String((char[]) currentValue).startsWith(new String((char[]) value))) {
							FeedUtils.setProperty(current, attr.name(), value);
						}
						continue;
					}
				}
				FeedUtils.setProperty(current, attr.name(), value);
			}
		} else {
			// indexOf relies on List.equals lookup to find the slot, so the list order is kept.
			items.set(items.indexOf(current), item);
			itemMap.put(item.itemId, item);
		}
	}

	public void add(List<Item> items, Item.AttributeKey... excluded) {
		for(Item item : items) {
			add(item, excluded);
		}
	}
	
	/**
	 * Like add(Item, ...), but matches on the normalized title instead of the id.
	 */
	public void addByTitle(Item item, Item.AttributeKey... excluded) {
		if (items == null) {
			items = new ArrayList<Item>();
		}
		Item current = getItemByTitle(item.title);
		if (current == null) {
			items.add(item);
			itemMap.put(item.itemId, item);
		} else if (excluded != null && excluded.length != 0) {
			for (Item.AttributeKey attr : excluded) {
				Object value = FeedUtils.getProperty(item, attr.name());
				Object currentValue = FeedUtils.getProperty(current, attr.name());
				// Here every attribute is copied unless the current value is a String starting
				// with the new value. The new value is cast to String for that test; a null new
				// value is written as null, as in add.
				if (value == null || !(currentValue instanceof String) ||  
						!(currentValue.toString().startsWith((String) value))) {
					FeedUtils.setProperty(current, attr.name(), value);
				}
			}
		} else {
			// The replacement inherits the existing id, so the map entry under that id now points
			// to the new object.
			item.itemId = current.itemId;
			items.set(items.indexOf(current), item);
			itemMap.put(item.itemId, item);
		}
	}

	public void addByTitle(List<Item> items, Item.AttributeKey... excluded) {
		for(Item item : items) {
			addByTitle(item, excluded);
		}
	}

	public void addCategory(Category category) {
		if (categories == null) {
			categories = new ArrayList<Category>();
		}
		categories.add(category);
		categoryMap.put(category.id, category);
	}
	
	public void addFavorite(Item item) {
		if (favorites == null) {
			favorites = new ArrayList<Item>();
		}
		favorites.add(item);
		favoriteMap.put(item.itemId, item);
	}
	
	/**
	 * Assumes this.items is ordered by distance from (lat, lng). For each incoming item, current
	 * becomes the index just after the last item that is nearer. The scan stops once existing items are farther
	 * than distance + radius. The item is dropped if an existing item within that distance window
	 * also lies less than radius from it. Otherwise it is inserted at index current. Returns true
	 * if at least one item was inserted.
	 */
	public boolean addSorted(double lat, double lng, List<Item> items, double radius) {
		List<Item> orderedDatas = this.items;
		int nbSorted = 0;
		boolean shouldAdd = true;
		for(Item item : items) {
			// The array is taken again for each incoming item, so the indexes include the items
			// inserted before it in this call, and current starts again at 0.
			Item[] ordered = orderedDatas.toArray(new Item[orderedDatas.size()]);
			int length = ordered.length;
			int current = 0;
			double distance = item.getDistance(lat, lng);
			for(int j = 0 ; j < length ; j++) {
				Item ordItem = ordered[j];
				double ordDistance = ordItem.getDistance(lat, lng);
				if (distance > ordDistance) {
					current = j + 1;
				}
				if (ordDistance > distance + radius) {
					break;
				}
				if (ordDistance > distance - radius && ordItem.getDistance(item.latitude, item.longitude) < radius) {
					shouldAdd = false;
					break;
				}
			}
			if (shouldAdd) {
				add(current, item);
				nbSorted++;
			}
			shouldAdd = true;
		}
		return nbSorted != 0;
	}
	
	/**
	 * Grows the box to include the item's point. Coordinates of exactly 0 and out-of-range values
	 * are ignored. The first accepted point sets all four bounds. For example, (48.8, 2.3) then
	 * (43.3, 5.4) leads to minLat 43.3, maxLat 48.8, minLng 2.3, maxLng 5.4.
	 */
	public void applyMinMax(Item i) {
		double lat = i.latitude;
		double lng = i.longitude;
		if (i != null && 
			lat != 0 && 
			lng != 0 && 
			lat <= 90 &&
			lat >= -90 &&
			lng <= 180 &&
			lng >= -180) {
			if (maxLat != 0 || minLng != 0 || minLat != 0 || maxLng != 0) {
				maxLat = Math.max(lat, maxLat);                         //N
				minLat = Math.min(lat, minLat);                         //S
				minLng = Math.min(lng, minLng);                         //O
				maxLng = Math.max(lng, maxLng);                         //E
			} else {
				minLat = lat;
				maxLat = lat;
				maxLng = lng;
				minLng = lng;
			}
		}
	}
	
	/**
	 * Merges another category's box into this one. It does so only when all four of that box's
	 * bounds are non-zero. An empty own box is simply overwritten.
	 */
	public void applyMinMax(Category category) {
		if (category != null) {
			double maxLat = category.maxLat;
			double minLng = category.minLng;
			double minLat = category.minLat;
			double maxLng = category.maxLng;
			if (maxLat != 0 && minLng != 0 && minLat != 0 && maxLng != 0) {
				if (this.maxLat != 0 || this.minLng != 0 || this.minLat != 0 || this.maxLng != 0) {
					this.maxLat = Math.max(category.maxLat, this.maxLat);                         //N
					this.minLat = Math.min(category.minLat, this.minLat);                         //S
					this.minLng = Math.min(category.minLng, this.minLng);                         //O
					this.maxLng = Math.max(category.maxLng, this.maxLng);                         //E
				} else {
					this.maxLat = maxLat;
					this.minLat = minLat;
					this.minLng = minLng;
					this.maxLng = maxLng;
				}
			}
		}
	}
	
	public void applyMinMax(List<Category> cats) {
		for(Category category : cats) {
			applyMinMax(category);
		}
	}
	
	public void applyMinMaxItems(List<Item> all) {
		for(Item item : all) {
			applyMinMax(item);
		}
	}
	
	/**
	 * Rebuilds the map for one content type: list maps to items, news to news and fav to
	 * favorites. Any other type does nothing.
	 */
	public void buildCache(ContentSource.ContentType type) {
		switch (type) {
		case list:
			buildItemsCache();
			break;
		case news:
			buildNewsCache();
			break;
		case fav:
			buildFavoritesCache();
			break;

		default:
			break;
		}
	}
	
	/**
	 * A null list leaves the existing map untouched rather than clearing it.
	 */
	public void buildCategoriesCache() {
		if (categories != null) {
			categoryMap.clear();
			for(Category category : categories) {
				categoryMap.put(category.id, category);
			}
		}
	}
	
	public void buildFavoritesCache() {
		if (favorites != null) {
			favoriteMap.clear();
			for(Item item : favorites) {
				favoriteMap.put(item.itemId, item);
			}
		}
	}

	public void buildItemsCache() {
		if (items != null) {
			itemMap.clear();
			int length = items.size();
			// Iterates over an array copy of the list. A later duplicate id overwrites an earlier
			// one in the map.
			Item[] ris = items.toArray(new Item[length]);
			for (int i = 0; i < length; i++) {
				Item item = ris[i];
				itemMap.put(item.itemId, item);
			}
		}
	}

	public void buildNewsCache() {
		if (news != null) {
			newsMap.clear();
			int length = news.size();
			Item[] ris = news.toArray(new Item[length]);
			for (int i = 0; i < length; i++) {
				Item item = ris[i];
				newsMap.put(item.itemId, item);
				
			}
		}
	}
	
	public void clearItems() {
		items.clear();
		itemMap.clear();
	}

	public List<Item> computeNewItemsFromId(List<Item> modifiedItems, List<Item> diffs) {
		return computeNewItemsFromId(modifiedItems, diffs, null);
	}

	/**
	 * Matches each modified item to a current one, first by itemId and then by the key title + lat
	 * + lng. It rebuilds state from 0 as a bitmask. An item that is new or has state != 0 goes
	 * into diffs. A changed item also takes over the old id and puts its old version into the
	 * returned list. Items present now but absent from modifiedItems are not reported.
	 */
	public List<Item> computeNewItemsFromId(List<Item> modifiedItems, List<Item> diffs, StringBuilder sb) {
		List<Item> removeds = new ArrayList<Item>();
		Map<String, Item> contents = new HashMap<String, Item>();
		if (this.items != null) {
			int length = this.items.size();
			Item[] ris = this.items.toArray(new Item[length]);
			for (int i = 0; i < length; i++) {
				Item item = ris[i];
				// The fallback key concatenates the title with the coordinates as text. It
				// requires a non-null title.
				contents.put(new String(item.title) + item.latitude + item.longitude, ris[i]);
			}
		}
		
		int length = modifiedItems.size();
		Item[] newItems = modifiedItems.toArray(new Item[length]);
		for (int i = 0; i < length; i++) {
			Item newItem = newItems[i];
			Item oldItem = null;
			oldItem = itemMap.get(newItem.itemId);
			
			if (oldItem == null) {
				oldItem = contents.get(new String(newItem.title) + newItem.latitude + newItem.longitude);
			}
			
			newItem.state = 0;
			if (oldItem == null) {
				// A brand-new item gets bit 4 only when its options value exceeds 1.
				if (newItem.getOptions() > 1) {
					newItem.state |= 4;
				}
				diffs.add(newItem);
			} else {
				// Bit 1 is set when position or altitude moved.
				if (oldItem.latitude != newItem.latitude || 
						oldItem.longitude != newItem.longitude || 
						oldItem.altitude != newItem.altitude) {
					newItem.state |= 1;
				}
				// Bit 4 is set when options rose. Bit 8 is set when options dropped but are still
				// at least 2. For example, 3 to 2 sets bit 8, while 3 to 1 sets neither.
				if (newItem.getOptions() > oldItem.getOptions()) {
					newItem.state |= 4;
				}
				if(newItem.getOptions() < oldItem.getOptions() && (newItem.getOptions() >= 2)) {
					newItem.state |= 8 ;
				}
				// Bit 16 is set when extra appears for the first time, or when it gains a
				// character absent from the old extra. Removed characters and reordering do not
				// count.
				boolean updated = oldItem.extra == null && newItem.extra != null;
				
				if (newItem.extra != null && oldItem.extra != null) {
					String oldExtra = new String(oldItem.extra);
					for(char c : newItem.extra) {
						if (oldExtra.indexOf(c) == -1) {
							updated = true;
							break;
						}
					}
				}
				if(updated) {
					newItem.state |= 16;
				}
				if (!FeedUtils.arraysEqual(oldItem.title, newItem.title)) {
					newItem.state |= 32;
				}
				
				// Descriptions are compared with double quotes turned into single quotes, so a
				// change of quote style alone is ignored. Bit 2 needs both descriptions present
				// and a Levenshtein distance above 50.
				if(!FeedUtils.objectsEqual(oldItem.description == null ? null : oldItem.description.replace('"', '\''), 
						newItem.description == null ? null : newItem.description.replace('"', '\''))) {
					if (oldItem.description != null && newItem.description != null) {
						int distance = StringUtils.getLevenshteinDistance(oldItem.description, newItem.description);
						if (distance > 50) {
							newItem.state |= 2;
						}
					
						if (distance > 50 && distance < 100) {
							String info = "\nDescriptions are close, Levenshtein Distance is " + distance + "\n" + oldItem.description + "\n" + newItem.description; 
							logger.warning(info);
						}
					}
				}
				
				if (newItem.state != 0) {
					newItem.itemId = oldItem.itemId;
					removeds.add(oldItem);
					diffs.add(newItem);
				}
			}
		}
		return removeds;
	}
	
	public boolean containCategory(String id) {
		return getCategory(id) != null;
	}
	
	/**
	 * Pads each side of a complete box by 2 × factor × its span. For example, longitudes 2 to 4
	 * with factor 0.1 give a pad of 0.4, so 1.6 to 4.4. The results are rounded with
	 * FeedUtils.roundCoordinate.
	 */
	public void extendMinMax(double factor) {
		if (maxLat != 0 && minLng != 0 && minLat != 0 && maxLng != 0) {
			double extentMaxLng = 2 * factor * Math.abs(maxLng - minLng);
			double extentMinLat = 2 * factor * Math.abs(minLat - maxLat);

			maxLng = FeedUtils.roundCoordinate(maxLng + extentMaxLng);
			minLng = FeedUtils.roundCoordinate(minLng - extentMaxLng);
			minLat = FeedUtils.roundCoordinate(minLat - extentMinLat);
			maxLat = FeedUtils.roundCoordinate(maxLat + extentMinLat);
		}
	}
	
	public static void extendMinMax(List<Category> categories, double factor) {
		for(Category category : categories) {
			category.extendMinMax(factor);
		}
	}

	/**
	 * A category id is taken as the first three characters of the item id. An id shorter than
	 * three characters throws StringIndexOutOfBoundsException.
	 */
	public Category getCategory(Item item) {
		if (item != null && item.itemId != null) {
			return getCategory(item.itemId.substring(0, 3));
		} else {
			return null;
		}
	}

	public Category getCategory(String id) {
		return this.categoryMap == null ? null : categoryMap.get(id);
	}
	
	public List<Category> getCategories() {
		return categories;
	}
	
	/**
	 * Returns {0, 0} unless all four bounds are non-zero.
	 */
	private double[] getCenter() {
		double[] latLng = new double[2];
		if (maxLat != 0 && minLng != 0 && minLat != 0 && maxLng != 0) {
			latLng[0] = (maxLat + minLat) / 2;
			latLng[1] = (minLng + maxLng) / 2;
		}
		return latLng;
	}
	
	/**
	 * Returns 0 inside the box, including its edges. It returns -1 when the center is {0, 0}, as
	 * for an incomplete box. Otherwise it returns the Item.getDistance from the point to the box
	 * center.
	 */
	public double getDistance(double lat, double lng) {
		double[] center = getCenter();
		boolean inSquare = lat >= minLat && 
					   lat <= maxLat &&
					   lng >= minLng &&
					   lng <= maxLng;
		return inSquare ? 0 : (center[0] == 0 && center[1] == 0 ? -1 : Item.getDistance(lat, lng, center[0], center[1]));
	}
	
	public Item getFavorite(String id) {
		return this.favoriteMap == null ? null : favoriteMap.get(id);
	}
	
	/**
	 * Keeps favorites that are the user's own searches or whose id is missing from the current
	 * items.
	 */
	public List<Item> getFavsSearch() {
		List<Item> result = new ArrayList<Item>();
		if (favorites != null) {
			for(Item item : favorites) {
				if (item.isMySearch() || !itemMap.containsKey(item.itemId)) {
					result.add(item);
				}
			}
		}
		return result;
	}
	
	/**
	 * Tries the id map first, then falls back to getItemIndex.
	 */
	public Item getItem(String itemId) {
		Item item = itemMap == null ? null : itemMap.get(itemId);
		if (item == null) {
			int index = getItemIndex(itemId);
			item = index != -1 ? items.get(index) : null;
		}
		return item;
	}
	
	public Item getItemByTitle(String title) {
		return getItemByTitle(title == null ? null : title.toCharArray(), true);
	}
	
	public Item getItemByTitle(char[] title) {
		return getItemByTitle(title, true);
	}
	
	public Item getItemByTitle(char[] title, boolean search) {
		List<Item> list = findItems(title, true, search);
		return list.size() == 0 ? null : list.get(0);
	}
	
	/**
	 * With a map present, the position comes from List.indexOf on the mapped object. Only without
	 * one is the list scanned by id.
	 */
	public int getItemIndex(String itemId) {
		if (itemId != null && itemMap != null) {
			Item item = itemMap.get(itemId);
			return item == null ? -1 : items.indexOf(item); 
		} else 	if (itemId != null) {
			List<Item> items = getItems();
			for (int i = 0 ; i < items.size() ; i++) {
				Item item = items.get(i);
				if (item.itemId.equals(itemId)) {
					return i;
				}
			}
		}
		return -1;
	}

	public List<Item> getItems() {
		return items;
	}
	
	public Item getItemByTitle(String title, boolean search) {
		return getItemByTitle(title == null ? null : title.toCharArray(), search);
	}

	/**
	 * Selects items by id prefix. Category ids therefore act as prefixes of item ids, matching
	 * getCategory(Item).
	 */
	public List<Item> getItems(Category category) {
		List<Item> result = new ArrayList<Item>();
		int length = items.size();
		Item[] ris = items.toArray(new Item[length]);
		for (int i = 0; i < length; i++) {
			Item item = ris[i];
			if (item.itemId.startsWith(category.id)) {
				result.add(item);
			}
		}
		return result;
	}
	
	public List<Item> getItemsByTitle(String title) {
		return findItems(title == null ? null : title.toCharArray(), false, true);
	}
	
	public List<Item> getItemsByTitle(char[] title) {
		return getItemsByTitle(title, true);
	}

	public List<Item> getItemsByTitle(char[] title, boolean search) {
		return findItems(title, false, search);
	}
	
	public Object getMeta(String key) {
		return metas == null ? null : metas.get(key);
	}
	
	public short getOptions() {
		// Reads back the single digit stored by setOptions. For example, '3' gives 3. No array
		// gives 0.
		return optionChars != null ? (short) (optionChars[0] - '0') : 0;
	}
	
	/**
	 * Returns the ids of child categories whose box contains the point. The result collapses to
	 * this category's own id when the point is (0, 0), when there are no children, or when
	 * smartRefreshByCatFlag is off.
	 */
	public String[] getSmartIds(double latitude, double longitude) {
		List<String> result = new ArrayList<String>();
		if (categories != null) {
			for(Category category : categories) {
				if (latitude <= category.maxLat && 
					latitude >= category.minLat && 
					longitude >= category.minLng && 
					longitude <= category.maxLng) {
					result.add(category.id);
				}
			}
		}
		if ((latitude == 0 && longitude == 0) || categories == null || !smartRefreshByCatFlag) {
			result.clear();
			result.add(id);
		}
		return result.toArray(new String[result.size()]);
	}

	public String[] getSmartXIds(double latitude, double longitude) {
		return getSmartXIds(latitude, longitude, this.smartRefreshXByCat);
	}

	/**
	 * Same selection as getSmartIds, with "X" appended to each id and the by-category switch
	 * passed in.
	 */
	public String[] getSmartXIds(double latitude, double longitude, boolean smartRefreshXByCat) {
		List<String> result = new ArrayList<String>();
		if (categories != null) {
			for(Category category : categories) {
				if (latitude <= category.maxLat && 
					latitude >= category.minLat && 
					longitude >= category.minLng && 
					longitude <= category.maxLng) {
					result.add(category.id + "X");
				}
			}
		}
		if ((latitude == 0 && longitude == 0) || categories == null || !smartRefreshXByCat) {
			result.clear();
			result.add(id + "X");
		}
		return result.toArray(new String[result.size()]);
	}

	public void incNumber() {
		// Increments the decimal text, starting from "1" when unset. For example, "41" becomes
		// "42". Non-numeric text throws NumberFormatException.
		counter = counter == null ? "1" : (Long.parseLong(counter) + 1 +"");
	}

	public List<Category> intersect(double lat, double lng, boolean search) {
		// A point query is a rectangle whose corners coincide.
		return intersect(lat, lng, lat, lng, search);
	}

	public List<Category> intersect(double lat_north, double lng_west, double lat_south, double lng_east, boolean search) {
		// Degrees become integer micro-degrees, truncated. For example, 48.8566 becomes 48856600.
		// ±180 degrees scale to ±180000000, which fits in an int.
		return intersect((int) (lat_north * 1E6), (int) (lng_west * 1E6), 
				(int) (lat_south * 1E6), (int) (lng_east * 1E6), search);
	}

	/**
	 * Tests this category's own box when it has no children, and otherwise each child's box. In
	 * search mode all four corners must pass FeedUtils.isInBounds, so a box must lie wholly inside
	 * the query. Otherwise any overlap or containment qualifies. For children, this includes the
	 * query lying inside the child box.
	 */
	public List<Category> intersect(int lat_north, int lng_west, int lat_south, int lng_east, boolean search) {
		List<Category> r_categories = new ArrayList<Category>();
		if (this.categories == null || this.categories.size() == 0) {
			// The box goes into contains and intersect as (minLng, minLat, maxLng, maxLat), with
			// longitude as the horizontal axis.
			int maxlat = (int) (maxLat * 1E6);
			int minlng = (int) (minLng * 1E6);
			int minlat = (int) (minLat * 1E6);
			int maxlng = (int) (maxLng * 1E6);
			if (search) {
				if (FeedUtils.isInBounds(lat_north, lng_west, lat_south, lng_east, maxlat, minlng) &&   //top     left
					FeedUtils.isInBounds(lat_north, lng_west, lat_south, lng_east, minlat, minlng) &&   //bottom  left
					FeedUtils.isInBounds(lat_north, lng_west, lat_south, lng_east, maxlat, maxlng) &&   //top     right
					FeedUtils.isInBounds(lat_north, lng_west, lat_south, lng_east, minlat, maxlng)) {  //bottom  right
					r_categories.add(this);
				}
			} else {
				// The query is passed as left = lng_west, top = lat_south, right = lng_east,
				// bottom = lat_north.
				if (intersect(lng_west, lat_south, lng_east, lat_north, minlng, minlat, maxlng, maxlat) || 
					contains(lng_west, lat_south, lng_east, lat_north, minlng, minlat, maxlng, maxlat)) {
					r_categories.add(this);
				}
			}
		} else {
			for(Category c : this.categories) {
				int maxlat = (int) (c.maxLat * 1E6);
				int minlng = (int) (c.minLng * 1E6);
				int minlat = (int) (c.minLat * 1E6);
				int maxlng = (int) (c.maxLng * 1E6);
				if (search) {
					if (FeedUtils.isInBounds(lat_north, lng_west, lat_south, lng_east, maxlat, minlng) &&   //top     left
						FeedUtils.isInBounds(lat_north, lng_west, lat_south, lng_east, minlat, minlng) &&   //bottom  left
						FeedUtils.isInBounds(lat_north, lng_west, lat_south, lng_east, maxlat, maxlng) &&   //top     right
						FeedUtils.isInBounds(lat_north, lng_west, lat_south, lng_east, minlat, maxlng)) {  //bottom  right
						r_categories.add(c);
				}
				} else {
					if (intersect(lng_west, lat_south, lng_east, lat_north, minlng, minlat, maxlng, maxlat) || 
						contains(lng_west, lat_south, lng_east, lat_north, minlng, minlat, maxlng, maxlat)  ||
						contains(minlng, minlat, maxlng, maxlat, lng_west, lat_south, lng_east, lat_north)) {
						r_categories.add(c);
					}
				}
			}
		}
		return r_categories;
	}

	// true when rectangle B contains rectangle A
	public boolean contains(int leftA, int topA, int rightA, int bottomA, int leftB,
			int topB, int rightB, int bottomB) {
		// B must be non-empty, with left below right and top below bottom. Shared edges count as
		// containment.
		return leftB < rightB && topB < bottomB && 
				leftB <= leftA && topB <= topA && 
				rightB >= rightA && bottomB >= bottomA;
	}

	// true when rectangles A and B overlap
	public boolean intersect(int leftA, int topA, int rightA, int bottomA, int leftB,
			int topB, int rightB, int bottomB) {
		// Strict comparisons mean that rectangles only touching along an edge do not overlap. For
		// example, (0,0,10,10) and (10,0,20,10) fail 10 < 10.
		return leftB < rightA && leftA < rightB && 
				topB < bottomA && topA < bottomB;
	}

	public boolean isNew() {
		// True while fewer than newPeriod milliseconds have passed since lastUpdate. A newPeriod
		// of 0 makes this false for any past lastUpdate.
		return System.currentTimeMillis() - this.lastUpdate < this.newPeriod;
	}
	
	public boolean isRefreshVisible() {
		return this.refreshVisible;
	}
	
	public boolean isSmartRefreshXByCat() {
		return this.smartRefreshXByCat;
	}

	public void reApplyMinMax() {
		// Resets this box and every child box to unset. It then rebuilds both maps and regrows
		// each child box from the items whose three-character prefix names it. Finally it regrows
		// this box from all items. It requires items to be non-null. Children with no items are
		// left with an empty box.
		maxLat = minLng = minLat = maxLng = 0;
		if (categories != null) {
			for(Category category : categories) {
				category.maxLat = category.minLng = category.minLat = category.maxLng = 0;
			}
		}
		buildCategoriesCache();
		buildItemsCache();
		for (Item item : items) {
			Category category = getCategory(item.itemId.substring(0, 3));
			if (category != null) {
				category.applyMinMax(item);
			}
		}
		applyMinMaxItems(this.items);
	}
	
	public void remove(Item item) {
		// The map supplies the stored instance for the id. List.remove then removes the first
		// element equal to it. An id not in the map leaves both structures unchanged.
		item = itemMap.remove(item.itemId);
		if (item != null) {
			items.remove(item);
		}
	}

	/**
	 * Rebuilding the map after each list removal exposes any other category under the same id, so
	 * the loop removes every duplicate. The first category removed is returned, or null if there
	 * was none under that id.
	 */
	public Category removeCategory(String id) {
		Category category = categoryMap.remove(id), removed = category;
		while (category != null) {
			categories.remove(category);
			buildCategoriesCache();
			category = categoryMap.remove(id);
		}
		return removed;
	}
	
	public void removeCategory(Category category) {
		category = categoryMap.remove(category.id);
		if (category != null) {
			categories.remove(category);
		}
	}

	public void removeFavorite(Item item) {
		item = favoriteMap.remove(item.itemId);
		if (item != null) {
			favorites.remove(item);
		}
	}
	
	public void set(int i, Item item) {
		// The displaced item's id is removed before the new one is put, so replacing an item with
		// one of the same id keeps a single map entry.
		Item current = items.set(i, item);
		if (current != null) {
			itemMap.remove(current.itemId);
		}
		itemMap.put(item.itemId, item);
	}
	
	/**
	 * The array is read in the order maxLat, minLng, minLat, maxLng. null is ignored. An array
	 * shorter than four throws ArrayIndexOutOfBoundsException.
	 */
	public void setBound(double[] bounds) {
		if (bounds != null) {
			this.maxLat = bounds[0];
			this.minLng = bounds[1];
			this.minLat = bounds[2];
			this.maxLng = bounds[3];
		}
	}

	public void setCategories(List<Category> categories) {
		// The map is not rebuilt here. Call buildCategoriesCache afterwards, or getCategory keeps
		// answering from the previous list.
		this.categories = categories;
	}

	public void setItems(List<Item> items) {
		// The map is not rebuilt here. Call buildItemsCache afterwards, or getItem and add keep
		// matching against the previous list.
		this.items = items;
	}
	
	public void setMeta(String key, Object value) {
		if (metas == null) {
			metas = new HashMap<String, Object>();
		}
		metas.put(key, value);
	}
	
	public void setOptions(short options) {
		// Stores the value as one character offset from '0', and 0 as null. getOptions reverses
		// the arithmetic.
		optionChars = (options == 0) ? null : new char[] { (char) ('0' + options) };
	}

	public void setOptions(short... options) {
		// Sums the parts before storing. For example, setOptions(1, 2) stores 3.
		short value = 0;
		for (short opt : options) {
			value += opt;
		}
		setOptions(value);
	}

	public void setSmartRefreshXByCat(boolean smartRefreshXByCat) {
		this.smartRefreshXByCat = smartRefreshXByCat;
	}

	@Override
	public String toString() {
		// Returns the id, which is null for a category built with the no-argument constructor.
		return id;
	}
}
