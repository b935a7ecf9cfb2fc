// Stand-in for the app's data API server (station list, live counts, statistics categories, push registration).
// It listens on 127.0.0.1 and computes each answer from its data file (read again at every request, so a changed
// file is served at once) and from the request:
//   GET  /api/items/<ids>?client=..   ids = root or city ids   -> the root category with the cities and the stations
//                                                                 of those cities, in the app's category format
//                                                                 (a city's x: places/bikes, c: country; a station's mod: the
//                                                                 file's time)
//        ids = <city>X or <root>X                               -> the live counts text:
//                                                                 city_updateTime_status;number|bikes/docks,...
//        ids = <city>SX                                         -> a statistics category (histories) for the city
//   POST /api/gcm/<update|enable|disable>/<category>/<device>   form regid, items -> stored registration
// Data file lines ('#' starts a comment, fields separated by '|', coordinates in degrees):
//   root|<id>|<title>|<refresh period ms>|<counts refresh period ms>
//   city|<3-char id>|<name>|<min lat>|<max lat>|<min lng>|<max lng>|<status>[|<ISO country code>]
//   station|<city id + number>|<lat>|<lng>|<title>|<address>|<bikes>|<docks>|<bike counts history, comma-separated>
// Start: java -cp target/classes dataapi.DataApiServer [port] [data file]; the app finds it through the system
// property alpha.api.url (default http://127.0.0.1:8765).
package dataapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import server.LoopbackServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataApiServer extends LoopbackServer {

    public static final int DEFAULT_PORT = 8765;

    /** One push registration as received. */
    public static final class Registration {
        public final String type, category, device, regid, items;

        Registration(String type, String category, String device, String regid, String items) {
            this.type = type;
            this.category = category;
            this.device = device;
            this.regid = regid;
            this.items = items;
        }
    }

    static final class City {
        String id, name, status, country;
        double minLat, maxLat, minLng, maxLng;
        final List<Station> stations = new ArrayList<>();
    }

    static final class Station {
        String id, title, address;
        double lat, lng;
        int bikes, docks;
        String history;
    }

    static final class Data {
        String rootId = "", rootTitle = "";
        long refreshPeriod, refreshXPeriod, updateTime;
        final Map<String, City> cities = new LinkedHashMap<>();
    }

    private final File dataFile;
    private final Map<String, Registration> registrations = Collections.synchronizedMap(new LinkedHashMap<>());
    private volatile int requests;

    public DataApiServer(File dataFile) {
        this.dataFile = dataFile;
    }

    /** Starts on 127.0.0.1; port 0 takes a free port. */
    public static DataApiServer start(int port, File dataFile) throws IOException {
        DataApiServer s = new DataApiServer(dataFile);
        s.start(port);
        return s;
    }

    @Override
    protected void addContexts(HttpServer server) {
        server.createContext("/api/items/", this::items);
        server.createContext("/api/gcm/", this::gcm);
    }

    public int getRequestCount() {
        return requests;
    }

    public Registration getRegistration(String device) {
        return registrations.get(device);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File data = new File(args.length > 1 ? args[1] : "stubs/dataapi/data.txt");
        DataApiServer s = start(port, data);
        System.out.println("Data API stand-in on " + s.getUrl() + " serving " + data.getAbsolutePath());
    }

    // ---- requests ----

    private void items(HttpExchange ex) throws IOException {
        requests++;
        try {
            String path = ex.getRequestURI().getPath();
            String ids = URLDecoder.decode(path.substring("/api/items/".length()), "UTF-8");
            Data data = read();
            List<String> list = new ArrayList<>();
            for (String id : ids.split(",")) {
                if (!id.trim().isEmpty()) {
                    list.add(id.trim());
                }
            }
            String body;
            if (list.size() == 1 && list.get(0).endsWith("SX")) {
                String cityId = list.get(0).substring(0, list.get(0).length() - 2);
                if (!data.cities.containsKey(cityId)) {
                    send(ex, 404, "unknown city " + cityId);
                    return;
                }
                body = statistics(data, cityId);
            } else if (!list.isEmpty() && list.get(0).endsWith("X")) {
                body = counts(data, list);
            } else {
                body = category(data, list);
            }
            send(ex, 200, body);
        } catch (RuntimeException e) {
            send(ex, 500, "bad data: " + e.getMessage());
        }
    }

    private void gcm(HttpExchange ex) throws IOException {
        requests++;
        if (!"POST".equals(ex.getRequestMethod())) {
            send(ex, 405, "POST only");
            return;
        }
        String[] parts = ex.getRequestURI().getPath().substring("/api/gcm/".length()).split("/");
        if (parts.length != 3 || !parts[0].matches("update|enable|disable")) {
            send(ex, 404, "expected /api/gcm/<update|enable|disable>/<category>/<device>");
            return;
        }
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        if ("disable".equals(parts[0])) {
            registrations.remove(parts[2]);
        } else {
            registrations.put(parts[2], new Registration(parts[0], parts[1], parts[2], form.get("regid"),
                    form.get("items")));
        }
        send(ex, 200, "OK");
    }

    // ---- answers ----

    /** The root category with all cities and the stations of the requested cities (all for the root or none). */
    static String category(Data data, List<String> ids) {
        boolean all = ids.isEmpty() || ids.contains(data.rootId);
        StringBuilder s = new StringBuilder();
        s.append("{i:\"").append(data.rootId).append("\",t:\"").append(data.rootTitle).append('"');
        s.append(",refreshPeriod:").append(data.refreshPeriod);
        s.append(",refreshXPeriod:").append(data.refreshXPeriod);
        s.append(",refreshVisible:true,refreshXVisible:true,smartRefreshByCat:true");
        s.append(",mod:").append(data.updateTime);
        s.append(",categories:[");
        String sep = "";
        for (City c : data.cities.values()) {
            s.append(sep).append("{i:\"").append(c.id).append("\",t:\"").append(c.name).append('"');
            s.append(",miL:").append(e4(c.minLat)).append(",maL:").append(e4(c.maxLat));
            s.append(",miN:").append(e4(c.minLng)).append(",maN:").append(e4(c.maxLng));
            int bikes = 0, places = 0;
            for (Station st : c.stations) {
                bikes += st.bikes;
                places += st.bikes + st.docks;
            }
            s.append(",x:\"").append(places).append('/').append(bikes).append("\",c:\"").append(c.country).append("\"}");
            sep = ",";
        }
        s.append("],items:[");
        sep = "";
        for (City c : data.cities.values()) {
            if (!all && !ids.contains(c.id)) {
                continue;
            }
            for (Station st : c.stations) {
                s.append(sep).append("{i:\"").append(st.id).append('|').append(e4(st.lat)).append('|')
                        .append(e4(st.lng)).append("\",t:\"").append(st.title).append("\",a:\"")
                        .append(st.address).append("\",x:\"").append(st.bikes).append('/').append(st.docks)
                        .append("\",mod:").append(data.updateTime / 1000).append('}');
                sep = ",";
            }
        }
        s.append("]}");
        return s.toString();
    }

    /** city_updateTime_status;number|bikes/docks;... for each requested city (all cities for the root). */
    static String counts(Data data, List<String> xids) {
        StringBuilder s = new StringBuilder();
        for (String xid : xids) {
            String id = xid.substring(0, xid.length() - 1);
            List<City> cities = new ArrayList<>();
            if (id.equals(data.rootId)) {
                cities.addAll(data.cities.values());
            } else if (data.cities.containsKey(id)) {
                cities.add(data.cities.get(id));
            }
            for (City c : cities) {
                if (s.length() > 0) {
                    s.append(',');
                }
                s.append(c.id).append('_').append(data.updateTime).append('_').append(c.status);
                for (Station st : c.stations) {
                    s.append(';').append(st.id.substring(c.id.length())).append('|').append(st.bikes).append('/')
                            .append(st.docks);
                }
            }
        }
        return s.toString();
    }

    /**
     * The statistics category of a city: every city with its history of parked bikes (the summed bike counts) and
     * its capacity (the app charts capacity minus parked: the bikes in use), and the city's stations with their bike
     * counts history and current count.
     */
    static String statistics(Data data, String cityId) {
        StringBuilder s = new StringBuilder();
        s.append("{i:\"").append(cityId).append("SX\",mod:").append(data.updateTime).append(",categories:[");
        String sep = "";
        for (City c : data.cities.values()) {
            long capacity = 0;
            List<Long> sums = new ArrayList<>();
            for (Station st : c.stations) {
                capacity += st.bikes + st.docks;
                String[] h = st.history.isEmpty() ? new String[0] : st.history.split(",");
                for (int i = 0; i < h.length; i++) {
                    if (sums.size() <= i) {
                        sums.add(0L);
                    }
                    sums.set(i, sums.get(i) + Long.parseLong(h[i].trim()));
                }
            }
            StringBuilder parked = new StringBuilder();
            for (Long sum : sums) {
                parked.append(parked.length() == 0 ? "" : ",").append(sum);
            }
            s.append(sep).append("{i:\"").append(c.id).append("\",t:\"").append(c.name).append("\",mod:")
                    .append(data.updateTime).append(",x3:\"").append(parked).append("\",c:\"").append(capacity)
                    .append("\"}");
            sep = ",";
        }
        s.append("],items:[");
        sep = "";
        for (Station st : data.cities.get(cityId).stations) {
            s.append(sep).append("{i:\"").append(st.id).append("\",x:\"").append(st.history).append("\",oth:\"")
                    .append(st.bikes).append("\"}");
            sep = ",";
        }
        s.append("]}");
        return s.toString();
    }

    // ---- data file ----

    Data read() throws IOException {
        Data d = new Data();
        d.updateTime = dataFile.lastModified();
        for (String line : Files.readAllLines(dataFile.toPath(), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|", -1);
            switch (f[0]) {
                case "root":
                    d.rootId = f[1];
                    d.rootTitle = f[2];
                    d.refreshPeriod = Long.parseLong(f[3]);
                    d.refreshXPeriod = Long.parseLong(f[4]);
                    break;
                case "city": {
                    City c = new City();
                    c.id = f[1];
                    c.name = f[2];
                    c.minLat = Double.parseDouble(f[3]);
                    c.maxLat = Double.parseDouble(f[4]);
                    c.minLng = Double.parseDouble(f[5]);
                    c.maxLng = Double.parseDouble(f[6]);
                    c.status = f[7];
                    c.country = f.length > 8 ? f[8] : "";
                    d.cities.put(c.id, c);
                    break;
                }
                case "station": {
                    Station st = new Station();
                    st.id = f[1];
                    st.lat = Double.parseDouble(f[2]);
                    st.lng = Double.parseDouble(f[3]);
                    st.title = f[4];
                    st.address = f[5];
                    st.bikes = Integer.parseInt(f[6]);
                    st.docks = Integer.parseInt(f[7]);
                    st.history = f.length > 8 ? f[8] : "";
                    City c = d.cities.get(st.id.substring(0, 3));
                    if (c == null) {
                        throw new IllegalArgumentException("station " + st.id + " has no city");
                    }
                    c.stations.add(st);
                    break;
                }
                default:
                    throw new IllegalArgumentException("unknown record " + f[0]);
            }
        }
        return d;
    }

    private static long e4(double degrees) {
        return Math.round(degrees * 10000);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        send(ex, code, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }
}
