// Stand-in for the map servers the app calls: the tile servers of its map types and layers, the geocoder and the
// nearby search. It listens on 127.0.0.1 and computes each answer from the request and its places file:
//   any tile url (".../z/x/y.png", "...z=..&x=..&y=..", ".../z/tile_x_y.png")  -> a plain 256x256 PNG, one colour per
//                                                                               layer, with a darker edge
//   GET /6.2/geocode.json?searchtext=..                 -> geocoder JSON (Response.View[0].Result[]: Location with
//                                                          DisplayPosition, Address.Label, MapView TopLeft/BottomRight)
//                                                          for the places whose name and address hold every word
//   GET /maps/api/place/nearbysearch/json?location=lat,lng&radius=m&types=t&keyword=k
//                                                       -> nearby JSON (status, results[]: name, vicinity,
//                                                          geometry.location) for the places of that type and keyword
//                                                          within the radius, nearest first; ZERO_RESULTS when none
// Places file lines ('#' starts a comment, fields separated by '|', degrees):
//   place|<name>|<address label>|<lat>|<lng>|<north>|<west>|<south>|<east>|<type>|<keywords, comma-separated>
//   (a place with an empty box is answered without a MapView)
// Start: java -cp target/classes mapapi.MapApiServer [port] [places file]; the app finds it through the system
// property alpha.map.url (default http://127.0.0.1:8766).
package mapapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import server.LoopbackServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class MapApiServer extends LoopbackServer {

    public static final int DEFAULT_PORT = 8766;

    private static final Pattern[] TILE = {
            Pattern.compile("z=(\\d+)&x=(\\d+)&y=(\\d+)"),
            Pattern.compile("/(\\d+)/(\\d+)/(\\d+)\\.png"),
            Pattern.compile("/(\\d+)/tile_(\\d+)_(\\d+)\\.png")};

    static final class Place {
        String name, label, type;
        double lat, lng, north, west, south, east;
        boolean hasBox;
        List<String> keywords = new ArrayList<>();
    }

    private final File placesFile;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    public MapApiServer(File placesFile) {
        this.placesFile = placesFile;
    }

    /** Starts on 127.0.0.1; port 0 takes a free port. */
    public static MapApiServer start(int port, File placesFile) throws IOException {
        MapApiServer s = new MapApiServer(placesFile);
        s.start(port);
        return s;
    }

    @Override
    protected void addContexts(HttpServer server) {
        server.createContext("/", this::handle);
    }

    /** The paths and queries asked so far, in order. */
    public List<String> getRequests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File places = new File(args.length > 1 ? args[1] : "stubs/mapapi/places.txt");
        MapApiServer s = start(port, places);
        System.out.println("Map stand-in (tiles, geocoder, nearby) on " + s.getUrl() + " with " + places.getAbsolutePath());
    }

    // ---- requests ----

    private void handle(HttpExchange ex) throws IOException {
        String uri = ex.getRequestURI().getRawPath()
                + (ex.getRequestURI().getRawQuery() == null ? "" : "?" + ex.getRequestURI().getRawQuery());
        requests.add(uri);
        try {
            String path = ex.getRequestURI().getPath();
            // No key or credential parameter is read, so requests that the real services would
            // refuse for lacking one get a normal answer here.
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            // Unlike a real tile server, this never reads z, x or y: the tile depends only on the
            // url text before the match, so every tile of one layer is the same flat-coloured
            // image.
            for (Pattern p : TILE) {
                Matcher m = p.matcher(uri);
                if (m.find()) {
                    String layer = uri.substring(0, m.start());
                    send(ex, 200, "image/png", tile(layer));
                    return;
                }
            }
            if (path.endsWith("/geocode.json")) {
                send(ex, 200, "application/json", geocode(query.getOrDefault("searchtext", "")));
            } else if (path.endsWith("/nearbysearch/json")) {
                send(ex, 200, "application/json", nearby(query));
            } else {
                send(ex, 404, "text/plain", ("no such map resource: " + path).getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            send(ex, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw != null) {
            for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                String k = i < 0 ? kv : kv.substring(0, i);
                q.put(URLDecoder.decode(k, StandardCharsets.UTF_8),
                        i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    // ---- geocoder and nearby search ----

    private byte[] geocode(String text) throws IOException {
        List<String> words = new ArrayList<>();
        for (String w : text.toLowerCase(Locale.ROOT).split("[\\s,]+")) {
            if (!w.isEmpty()) {
                words.add(w);
            }
        }
        StringBuilder results = new StringBuilder();
        for (Place p : places()) {
            String hay = (p.name + " " + p.label).toLowerCase(Locale.ROOT);
            boolean all = !words.isEmpty();
            // A place matches only when every word appears as a plain substring of its name and
            // label, and Relevance is always 1.0; a real geocoder also returns partial matches
            // with lower relevance.
            for (String w : words) {
                all &= hay.contains(w);
            }
            if (all) {
                results.append(results.length() == 0 ? "" : ",")
                        .append("{\"Relevance\":1.0,\"Location\":{\"LocationType\":\"point\",")
                        .append("\"DisplayPosition\":").append(position(p.lat, p.lng))
                        .append(p.hasBox ? ",\"MapView\":{\"TopLeft\":" + position(p.north, p.west)
                                + ",\"BottomRight\":" + position(p.south, p.east) + "}" : "")
                        .append(",\"Address\":{\"Label\":").append(json(p.label)).append("}}}");
            }
        }
        String view = results.length() == 0 ? "" : "{\"_type\":\"SearchResultsViewType\",\"ViewId\":0,\"Result\":[" + results + "]}";
        return ("{\"Response\":{\"MetaInfo\":{},\"View\":[" + view + "]}}").getBytes(StandardCharsets.UTF_8);
    }

    private byte[] nearby(Map<String, String> q) throws IOException {
        // A missing location falls back to 0,0 and a missing radius to 50000 m, and the radius has
        // no upper limit; the real nearby search rejects a request without a location.
        String[] at = q.getOrDefault("location", "0,0").split(",");
        double lat = Double.parseDouble(at[0]), lng = Double.parseDouble(at[1]);
        double radius = Double.parseDouble(q.getOrDefault("radius", "50000"));
        String type = q.getOrDefault("types", "");
        String keyword = q.getOrDefault("keyword", "").toLowerCase(Locale.ROOT).trim();
        List<Place> found = new ArrayList<>();
        for (Place p : places()) {
            boolean typeOk = type.isEmpty() || type.equals(p.type);
            boolean keywordOk = keyword.isEmpty() || p.name.toLowerCase(Locale.ROOT).contains(keyword)
                    || p.keywords.contains(keyword) || p.type.contains(keyword);
            if (typeOk && keywordOk && distance(lat, lng, p.lat, p.lng) <= radius) {
                found.add(p);
            }
        }
        // Results here always come nearest first, while the real service ranks by prominence
        // unless the request asks it to rank by distance.
        found.sort((a, b) -> Double.compare(distance(lat, lng, a.lat, a.lng), distance(lat, lng, b.lat, b.lng)));
        StringBuilder results = new StringBuilder();
        for (Place p : found) {
            results.append(results.length() == 0 ? "" : ",").append("{\"name\":").append(json(p.name))
                    .append(",\"vicinity\":").append(json(p.label)).append(",\"types\":[").append(json(p.type))
                    .append("],\"geometry\":{\"location\":{\"lat\":").append(p.lat).append(",\"lng\":")
                    .append(p.lng).append("}}}");
        }
        // Every match comes back in one response, with no next_page_token; the real service
        // returns at most twenty results per page.
        return ("{\"html_attributions\":[],\"results\":[" + results + "],\"status\":\""
                + (found.isEmpty() ? "ZERO_RESULTS" : "OK") + "\"}").getBytes(StandardCharsets.UTF_8);
    }

    private static String position(double lat, double lng) {
        return "{\"Latitude\":" + lat + ",\"Longitude\":" + lng + "}";
    }

    private static String json(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** Metres between two points on a sphere of the earth's mean radius. */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371009 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    /** The places file, read again at every request. */
    private List<Place> places() throws IOException {
        List<Place> list = new ArrayList<>();
        for (String line : Files.readAllLines(placesFile.toPath(), StandardCharsets.UTF_8)) {
            String[] f = line.trim().split("\\|");
            if (line.trim().startsWith("#") || f.length < 10 || !"place".equals(f[0])) {
                continue;
            }
            Place p = new Place();
            p.name = f[1];
            p.label = f[2];
            p.lat = Double.parseDouble(f[3]);
            p.lng = Double.parseDouble(f[4]);
            p.hasBox = !f[5].isEmpty();
            if (p.hasBox) {
                p.north = Double.parseDouble(f[5]);
                p.west = Double.parseDouble(f[6]);
                p.south = Double.parseDouble(f[7]);
                p.east = Double.parseDouble(f[8]);
            }
            p.type = f[9];
            if (f.length > 10) {
                for (String k : f[10].split(",")) {
                    p.keywords.add(k.trim().toLowerCase(Locale.ROOT));
                }
            }
            list.add(p);
        }
        return list;
    }

    // ---- tiles ----

    /** A 256x256 PNG of one translucent colour picked from the layer's url, with a darker one-pixel edge. */
    static byte[] tile(String layer) throws IOException {
        int h = layer.hashCode();
        int r = 64 + (h & 0x7f), g = 64 + ((h >> 8) & 0x7f), b = 64 + ((h >> 16) & 0x7f);
        int size = 256;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < size; y++) {
            raw.write(0);
            for (int x = 0; x < size; x++) {
                boolean edge = x == 0 || y == 0;
                raw.write(edge ? r / 2 : r);
                raw.write(edge ? g / 2 : g);
                raw.write(edge ? b / 2 : b);
                raw.write(160);
            }
        }
        Deflater deflater = new Deflater(9);
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!deflater.finished()) {
            z.write(buf, 0, deflater.deflate(buf));
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(png, "IHDR", new byte[] {0, 0, 1, 0, 0, 0, 1, 0, 8, 6, 0, 0, 0});
        chunk(png, "IDAT", z.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(new byte[] {(byte) (data.length >>> 24), (byte) (data.length >>> 16), (byte) (data.length >>> 8), (byte) data.length});
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        long c = crc.getValue();
        out.write(new byte[] {(byte) (c >>> 24), (byte) (c >>> 16), (byte) (c >>> 8), (byte) c});
    }
}
