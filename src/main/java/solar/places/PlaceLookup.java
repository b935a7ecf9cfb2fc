/*
 * Looks up places and addresses through two JSON web services and turns each result into an Item
 * with rounded coordinates and a modified time in seconds. Each lookup builds a service url,
 * passes it through local so it reaches the host named by the alpha.map.url property, fetches it
 * with FeedUtils.fetch and parses it with JsonTree.parseMap. geocode just calls geocodeHere.
 */
package solar.places;

import app.feed.FeedUtils;

import alpha.core.model.Item;
import alpha.core.model.io.JsonTree;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PlaceLookup {

	public static List<Item> nearbyPlaces(String keywords, double lat, double lng, long radius, String type) throws IOException {
		List<Item> r = new ArrayList<Item>();
		// Arguments are positional, so keywords (URL-encoded), radius, lat, lng and type fill %1$s
		// to %5$s wherever those appear in the url, not in argument order. type is inserted
		// unencoded.
		String url = String.format("https://maps.googleapis.com/maps/api/place/nearbysearch/json?location=%3$s,%4$s&radius=%2$s&types=%5$s&keyword=%1$s&sensor=true&key=YOUR_GOOGLE_API_KEY",
				URLEncoder.encode(keywords, "utf-8"), radius, lat, lng, type);
		String geocodeResult = FeedUtils.fetch(local(url));
		Map res = JsonTree.parseMap(geocodeResult);
		// Any status other than OK raises IOException instead of returning an empty list.
		if (!"OK".equals(res.get("status"))) {
			throw new IOException("Google GeoCoder getPlace, invalid status: " + res.get("status") + " for " + keywords);
		}

		List<Map> results = (List<Map>) res.get("results");
		for (Map m : results) {
			Map geo = (Map) m.get("geometry");
			Map loc = (Map) geo.get("location");
			Item it = new Item();
			String addr = (String) m.get("vicinity");
			it.address = addr == null? null : addr.toCharArray();
			if (it.address != null) {
				FeedUtils.capitalizeWords(it.address);
			}
			String name = (String) m.get("name");
			it.title = name == null? null : name.toCharArray();
			if (it.title != null) {
				FeedUtils.capitalizeWords(it.title);
			}
			// lat and lng must be Numbers; if one is missing, the call fails with
			// NullPointerException.
			it.setMySearchPosition(FeedUtils.roundCoordinate(((Number) loc.get("lat")).doubleValue()), FeedUtils.roundCoordinate(((Number) loc.get("lng")).doubleValue()));
			it.modified = System.currentTimeMillis() / 1000;
			r.add(it);
		}
		return r;
	}

    /**
     * Lookup using the HERE geocoder.
     *
     * @param location string to lookup
     * @param context not used by this lookup
     */
    public static List<Item> geocodeHere(String location, String context) throws IOException {
        List<Item> l = new ArrayList<>();
        String codeUrl = String.format("https://geocoder.api.here.com/6.2/geocode.json" +
                        "?searchtext=%1$s&app_id=YOUR_HERE_APP_ID" +
                        "&app_code=YOUR_HERE_APP_CODE&gen=8"
                ,URLEncoder.encode(location, "utf-8")
                ,""
        );
        String geocode = FeedUtils.fetch(local(codeUrl));
        // Only the first View's results are used, and an empty View list gives an empty result.
        List views = (List) ((Map) JsonTree.parseMap(geocode).get("Response")).get("View");
        if (views.isEmpty()) {
            return l;
        }
        Map view = (Map) views.get(0);
        List<Map> res = (List<Map>) view.get("Result");
        for (Map m : res) {
            Map place = (Map) m.get("Location");
            Map p = (Map) place.get("DisplayPosition");
            Map addr = (Map) place.get("Address");

            Item it = new Item();
            it.latitude = FeedUtils.roundCoordinate(((Number) p.get("Latitude")).doubleValue());
            it.longitude = FeedUtils.roundCoordinate(((Number) p.get("Longitude")).doubleValue());

            Map bound = (Map) place.get("MapView");
            // MapView is optional. The bound is set only when both corners exist, in the order top
            // latitude, left longitude, bottom latitude, right longitude.
            Map bottomRight = bound == null ? null : (Map) bound.get("BottomRight");
            Map topLeft = bound == null ? null : (Map) bound.get("TopLeft");
            String label = (String) addr.get("Label");
            it.address = label == null ? null : label.toCharArray();
            if (it.address != null) {
                FeedUtils.capitalizeWords(it.address);
            }

            // The id joins the coordinates times 10,000 after a float cast, so a product such as
            // 488565.99999999994 rounds to 488566 before truncation. Latitude 48.8566 and
            // longitude -2.3522 give MYS488566-23522.
            it.itemId = "MYS" + (int) (float) (it.latitude * 10000) + (int) (float) (it.longitude * 10000);
            if (topLeft != null && bottomRight != null) it.setBound(((Number) topLeft.get("Latitude")).doubleValue(), ((Number) topLeft.get("Longitude")).doubleValue(),
                    ((Number) bottomRight.get("Latitude")).doubleValue(), ((Number) bottomRight.get("Longitude")).doubleValue());
            it.modified = System.currentTimeMillis() / 1000;
            l.add(it);
        }

        return l;
    }

    public static List<Item> geocode(String location, String context) throws IOException {
        return geocodeHere(location, context);
    }

    /** The url on the map server that the setting alpha.map.url names (the places stand-in on 127.0.0.1). */
    static String local(String url) {
        // Replaces only the scheme and host prefix and keeps the path and query, so the places
        // search keeps /maps/api/place/nearbysearch/json after the new prefix. A $ or backslash in
        // the property value is read as replaceFirst syntax.
        return url.replaceFirst("^https?://[^/]+", System.getProperty("alpha.map.url", "http://127.0.0.1:8766"));
    }
}
