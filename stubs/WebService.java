/*
 * Stand-in for the web services the hub talks to: the ADS-B exchange v2 query and OpenSky's
 * /states/all, both answered from an aircraft list file (CSV: hex,flight,lat,lon,altitude_ft,
 * speed_kt,track,vertical_rate_fpm,squawk,mlat) and filtered by the query; Elasticsearch's /_bulk,
 * which upserts the documents it carries by index and id; and the receivers of every other POST
 * (rest, realtime, apn through -Dhttp.proxyHost, lametric), which are printed with their headers.
 *   java stubs/WebService.java PORT stubs/aircraft.csv
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebService {

    static List<String[]> aircraft = new ArrayList<>();
    // index -> id -> document
    static Map<String, Map<String, String>> documents = new HashMap<>();

    public static void main(String[] args) throws Exception {
        List<String> lines = Files.readAllLines(Paths.get(args[1]));
        for (String line : lines.subList(1, lines.size())) if (line.trim().length() > 0) aircraft.add(line.split(",", -1));
        HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
        server.createContext("/", WebService::handle);
        server.start();
        System.out.println("Web stand-in on port " + args[0] + " with " + aircraft.size() + " aircraft");
    }

    static void handle(HttpExchange t) {
        try {
            String path = t.getRequestURI().getPath();
            String body = new String(t.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String answer = "{}";
            Matcher v2 = Pattern.compile("/aircraft/v2/lat/([-0-9.]+)/lon/([-0-9.]+)/dist/([0-9.]+)").matcher(path);
            if (t.getRequestMethod().equals("POST")) {
                System.out.println("POST " + t.getRequestURI() + " " + t.getRequestHeaders().entrySet() + "\n" + body);
                if (path.endsWith("/_bulk")) answer = bulk(body);
            } else if (v2.find()) {
                answer = exchange(Double.parseDouble(v2.group(1)), Double.parseDouble(v2.group(2)), Double.parseDouble(v2.group(3)));
            } else if (path.endsWith("/states/all")) {
                Map<String, Double> q = new HashMap<>();
                // A request with no query string makes getQuery return null, so the exchange is
                // closed without a response, whereas OpenSky's /states/all without a bounding box
                // returns all states.
                for (String p : t.getRequestURI().getQuery().split("&")) q.put(p.split("=")[0], Double.parseDouble(p.split("=")[1]));
                answer = opensky(q.get("lamin"), q.get("lomin"), q.get("lamax"), q.get("lomax"));
            } else {
                System.out.println("GET " + t.getRequestURI());
            }
            byte[] data = answer.getBytes(StandardCharsets.UTF_8);
            t.getResponseHeaders().add("Content-Type", "application/json");
            t.sendResponseHeaders(200, data.length);
            t.getResponseBody().write(data);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            t.close();
        }
    }

    static String str(String s) {
        return s.isEmpty() ? "null" : "\"" + s + "\"";
    }

    // nautical miles between two points
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 3440.065 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static String exchange(double lat, double lon, double dist) {
        List<String> ac = new ArrayList<>();
        for (String[] a : aircraft) {
            if (distance(lat, lon, Double.parseDouble(a[2]), Double.parseDouble(a[3])) > dist) continue;
            ac.add(String.format("{\"hex\":\"%s\",\"flight\":\"%-8s\",\"lat\":%s,\"lon\":%s,\"alt_baro\":%s,\"gs\":%s,\"track\":%s,\"baro_rate\":%s,\"squawk\":%s,\"mlat\":%s}",
                    a[0].toLowerCase(), a[1], a[2], a[3], a[4], a[5], a[6], a[7], str(a[8]), a[9].equals("true") ? "[\"lat\",\"lon\"]" : "[]"));
        }
        return String.format("{\"ac\":[%s],\"msg\":\"No error\",\"now\":%d,\"total\":%d}", String.join(",", ac), System.currentTimeMillis(), ac.size());
    }

    static String opensky(double lamin, double lomin, double lamax, double lomax) {
        long now = System.currentTimeMillis() / 1000;
        List<String> states = new ArrayList<>();
        for (String[] a : aircraft) {
            double lat = Double.parseDouble(a[2]), lon = Double.parseDouble(a[3]);
            if (lat < lamin || lat > lamax || lon < lomin || lon > lomax) continue;
            // metres, metres per second; position source 2 is MLAT
            states.add(String.format("[\"%s\",\"%-8s\",\"Sample\",%d,%d,%s,%s,%.1f,false,%.2f,%s,%.2f,null,null,%s,false,%d]",
                    a[0].toLowerCase(), a[1], now, now, a[3], a[2], Double.parseDouble(a[4]) * 0.3048, Double.parseDouble(a[5]) * 0.514444,
                    a[6], Double.parseDouble(a[7]) * 0.00508, str(a[8]), a[9].equals("true") ? 2 : 0));
        }
        return String.format("{\"time\":%d,\"states\":[%s]}", now, String.join(",", states));
    }

    static String bulk(String body) {
        List<String> items = new ArrayList<>();
        String[] lines = body.split("\n");
        // Lines are paired strictly as action then document, so an Elasticsearch delete action,
        // which has no document line, would shift every later pair; an action line without _index
        // is skipped, though Elasticsearch takes the index from a /{index}/_bulk path.
        for (int i = 0; i + 1 < lines.length; i += 2) {
            Matcher id = Pattern.compile("\"_id\"\\s*:\\s*\"([^\"]*)\"").matcher(lines[i]);
            Matcher index = Pattern.compile("\"_index\"\\s*:\\s*\"([^\"]*)\"").matcher(lines[i]);
            if (!id.find() || !index.find()) continue;
            Map<String, String> docs = documents.computeIfAbsent(index.group(1), k -> new HashMap<>());
            boolean created = docs.put(id.group(1), lines[i + 1]) == null;
            items.add(String.format("{\"update\":{\"_index\":\"%s\",\"_id\":\"%s\",\"result\":\"%s\",\"status\":%d}}",
                    index.group(1), id.group(1), created ? "created" : "updated", created ? 201 : 200));
        }
        System.out.println("Elasticsearch: " + items.size() + " upserts, " + documents.entrySet().stream().mapToInt(e -> e.getValue().size()).sum() + " documents");
        // Unlike Elasticsearch, errors is always false and took is fixed at 1, and each document
        // line replaces the stored one whole, even where Elasticsearch would merge a partial
        // update.
        return String.format("{\"took\":1,\"errors\":false,\"items\":[%s]}", String.join(",", items));
    }
}
