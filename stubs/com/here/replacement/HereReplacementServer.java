/*
 * Stand-in for HERE's REST services (reverse geocoding, autosuggest, geocoding v1 and 6.2, batch
 * geocoding 6.2 jobs, routing 7.2, find-sequence): a small HTTP server on 127.0.0.1 that computes
 * every answer from its request and gazetteer.csv beside this file (name, address label, postal
 * code, lat, lng). Distances are great-circle, travel times at a fixed 40 km/h; two points more
 * than 1000 km apart cannot be routed. start() sets the system property here.base.url, which
 * RCHereEndpoint reads, so the app's HERE calls come here.
 */
package com.here.replacement;

import com.google.gson.Gson;
import com.opencsv.CSVReaderBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class HereReplacementServer {
    private static final double SPEED = 40 / 3.6; // metres per second
    private static final double MAX_LEG = 1000000; // metres
    private static final double MAX_ADDRESS_DISTANCE = 5000; // metres: farther from every entry, no address
    private static final Gson gson = new Gson();
    private static final List<Entry> gazetteer = load();
    private static final Map<String, Job> jobs = new ConcurrentHashMap<>();
    private static HttpServer server;

    static class Entry {
        int index;
        String name, label, postalCode, postalKey;
        double lat, lng;
    }

    static class Job {
        int checks, total;
        volatile boolean deleted;
        byte[] zip;
    }

    public static synchronized String start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", HereReplacementServer::handle);
            server.start();
        }
        System.setProperty("here.base.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        return System.getProperty("here.base.url");
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
            System.clearProperty("here.base.url");
        }
    }

    // Deletes every job, as the service's DELETE /6.2/jobs/{id} does: from then on its status is
    // "deleted" and its result is gone.
    public static void deleteJobs() {
        for (Job job : jobs.values()) {
            job.deleted = true;
        }
    }

    public static void main(String[] args) throws IOException {
        System.out.println("HERE replacement at " + start());
    }

    private static List<Entry> load() {
        List<Entry> list = new ArrayList<>();
        try (InputStreamReader r = new InputStreamReader(HereReplacementServer.class.getResourceAsStream("gazetteer.csv"), StandardCharsets.UTF_8)) {
            for (String[] row : new CSVReaderBuilder(r).withSkipLines(1).build().readAll()) {
                Entry e = new Entry();
                e.index = list.size();
                e.name = row[0];
                e.label = row[1];
                e.postalCode = row[2];
                e.postalKey = key(row[2]);
                e.lat = Double.parseDouble(row[3]);
                e.lng = Double.parseDouble(row[4]);
                list.add(e);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return list;
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        // No credentials are checked here: apiKey or app_id and app_code parameters are ignored,
        // while HERE's services refuse requests that lack valid ones.
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        int code = HttpURLConnection.HTTP_OK;
        String type = "application/json";
        byte[] body;
        try {
            if (path.equals("/v1/revgeocode")) {
                double[] at = point("at", q.get("at"));
                body = json(obj("items", gazetteer.stream().filter(e -> distance(at, e) <= MAX_ADDRESS_DISTANCE)
                        .min(Comparator.comparingDouble(e -> distance(at, e))).map(e -> Arrays.asList(item(e))).orElse(Arrays.asList())));
            } else if (path.equals("/v1/autosuggest")) {
                body = json(obj("items", autosuggest(required(q, "q"), q.get("at"))));
            } else if (path.equals("/v1/geocode")) {
                body = json(obj("items", geocode(required(q, "q")).stream().limit(10).map(HereReplacementServer::item).collect(Collectors.toList())));
            } else if (path.equals("/6.2/geocode.json")) {
                body = json(postalCodeGeocode(q.containsKey("postalcode") ? q.get("postalcode") : required(q, "searchtext")));
            } else if (path.equals("/routing/7.2/calculateroute.json")) {
                body = json(route(q));
            } else if (path.equals("/2/findsequence.json")) {
                body = json(findSequence(q));
            } else if (path.equals("/6.2/jobs") && ex.getRequestMethod().equals("POST")) {
                type = "application/xml";
                body = startJob(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), q);
            } else if (path.startsWith("/6.2/jobs/") && jobs.containsKey(path.substring(10).split("/")[0])) {
                String id = path.substring(10).split("/")[0];
                Job job = jobs.get(id);
                if (path.endsWith("/result") && job.deleted) {
                    code = HttpURLConnection.HTTP_NOT_FOUND;
                    body = json(obj("errors", Arrays.asList("Job " + id + " was deleted")));
                } else if (path.endsWith("/result")) {
                    type = "application/octet-stream";
                    body = job.zip;
                } else {
                    type = "application/xml";
                    // The status moves with the number of polls, not with work done, because
                    // startJob already geocoded every row. The submit answer says "accepted", and
                    // so does the first poll (checks 1). The second poll says "running", and the
                    // third and later polls say "completed". HERE reports the state of the actual
                    // processing.
                    job.checks++;
                    body = jobXml(id, job.deleted ? "deleted" : job.checks == 1 ? "accepted" : job.checks == 2 ? "running" : "completed", job.total);
                }
            } else {
                code = HttpURLConnection.HTTP_NOT_FOUND;
                body = json(obj("errors", Arrays.asList("Unknown resource " + path)));
            }
        } catch (IllegalArgumentException e) {
            code = HttpURLConnection.HTTP_BAD_REQUEST;
            body = json(obj("errors", Arrays.asList(e.getMessage()), "responseCode", "400"));
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    // ---- geocoding

    private static List<Object> autosuggest(String text, String at) {
        String t = text.toLowerCase(Locale.ROOT);
        double[] p = at == null ? null : point("at", at);
        return gazetteer.stream()
                .filter(e -> (e.name + "\n" + e.label + "\n" + e.postalCode).toLowerCase(Locale.ROOT).contains(t))
                .sorted(Comparator.comparingDouble(e -> p == null ? 0 : distance(p, e)))
                .limit(10).map(HereReplacementServer::place).collect(Collectors.toList());
    }

    // An autosuggest result is the named place, as HERE suggests places by name.
    private static Map<String, Object> place(Entry e) {
        Map<String, Object> item = item(e);
        item.put("title", e.name);
        item.put("resultType", "place");
        return item;
    }

    // Entries matching the text, best first: a match holds the entry's postal code, or all of the
    // text's words.
    private static List<Entry> geocode(String text) {
        String textKey = key(text);
        List<String> words = words(text);
        Map<Entry, Integer> scores = new HashMap<>();
        for (Entry e : gazetteer) {
            List<String> entryWords = words(e.name + " " + e.label);
            int hits = (int) words.stream().filter(entryWords::contains).count();
            boolean postal = textKey.contains(e.postalKey);
            if (postal || (!words.isEmpty() && hits == words.size())) {
                scores.put(e, hits + (postal ? words.size() : 0));
            }
        }
        return scores.keySet().stream().sorted(Comparator.comparing((Entry e) -> -scores.get(e)).thenComparingInt(e -> e.index))
                .collect(Collectors.toList());
    }

    private static Object postalCodeGeocode(String postalCode) {
        List<Entry> found = gazetteer.stream().filter(e -> e.postalKey.equals(key(postalCode))).collect(Collectors.toList());
        List<Object> results = new ArrayList<>();
        if (!found.isEmpty()) {
            double lat = found.stream().mapToDouble(e -> e.lat).average().getAsDouble();
            double lng = found.stream().mapToDouble(e -> e.lng).average().getAsDouble();
            Map<String, Object> pos = obj("Latitude", lat, "Longitude", lng);
            String label = found.get(0).label;
            results.add(obj("Relevance", 1.0, "MatchLevel", "postalCode", "Location", obj("DisplayPosition", pos,
                    "NavigationPosition", Arrays.asList(pos),
                    "Address", obj("Label", label.substring(label.indexOf(", ") + 2), "PostalCode", found.get(0).postalCode))));
        }
        List<Object> views = new ArrayList<>();
        if (!results.isEmpty()) {
            views.add(obj("ViewId", 0, "Result", results));
        }
        return obj("Response", obj("View", views));
    }

    /**
     * Every item gets the id "here:gazetteer:" plus its row index and the resultType
     * "houseNumber", even for an entry that names a place. HERE returns its own record ids and a
     * result type that matches what was found.
     */
    private static Map<String, Object> item(Entry e) {
        return obj("title", e.label, "id", "here:gazetteer:" + e.index, "resultType", "houseNumber",
                "address", obj("label", e.label, "postalCode", e.postalCode), "position", obj("lat", e.lat, "lng", e.lng));
    }

    // ---- batch geocoding

    // Geocodes every row at once; rows without a match are left out of the result file.
    private static byte[] startJob(String data, Map<String, String> q) {
        String inDelim = Pattern.quote(decode(q.getOrDefault("indelim", "|")));
        String outDelim = q.getOrDefault("outDelim", ",");
        String[] lines = data.split("\r?\n");
        List<String> header = Arrays.asList(lines[0].split(inDelim));
        int idCol = header.indexOf("recId"), textCol = header.indexOf("searchText");
        if (idCol < 0 || textCol < 0) {
            throw new IllegalArgumentException("Header must name recId and searchText");
        }
        List<String> outCols = Arrays.asList(q.getOrDefault("outcols", "displayLatitude,displayLongitude").split(","));
        StringBuilder out = new StringBuilder(String.join(outDelim, "recId", "SeqNumber", "seqLength") + outDelim + String.join(outDelim, outCols) + "\n");
        for (int i = 1; i < lines.length; i++) {
            String[] row = lines[i].split(inDelim, -1);
            List<Entry> found = row.length > Math.max(idCol, textCol) ? geocode(row[textCol]) : new ArrayList<>();
            if (!found.isEmpty()) {
                out.append(row[idCol]).append(outDelim).append(1).append(outDelim).append(1);
                for (String col : outCols) {
                    out.append(outDelim).append(col.toLowerCase(Locale.ROOT).endsWith("latitude") ? found.get(0).lat : found.get(0).lng);
                }
                out.append("\n");
            }
        }
        Job job = new Job();
        job.total = lines.length - 1;
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(zip)) {
            z.putNextEntry(new ZipEntry("result_" + new SimpleDateFormat("yyyyMMdd-HH-mm").format(new Date()) + "_out.txt"));
            z.write(out.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        job.zip = zip.toByteArray();
        String id = UUID.randomUUID().toString().replace("-", "");
        jobs.put(id, job);
        return jobXml(id, "accepted", job.total);
    }

    private static byte[] jobXml(String id, String status, int total) {
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>"
                + "<ns2:SearchBatch xmlns:ns2=\"http://www.navteq.com/lbsp/Search-Batch/1\"><Response>"
                + "<MetaInfo><RequestId>" + id + "</RequestId></MetaInfo><Status>" + status + "</Status>"
                + "<TotalCount>" + total + "</TotalCount></Response></ns2:SearchBatch>").getBytes(StandardCharsets.UTF_8);
    }

    // ---- routing

    private static Object route(Map<String, String> q) {
        TreeMap<Integer, String> waypoints = numbered(q, "waypoint");
        if (waypoints.size() < 2) {
            throw new IllegalArgumentException("At least two waypoints are needed");
        }
        List<Object> legs = new ArrayList<>();
        int totalLength = 0, totalTime = 0;
        String fromName = null;
        double[] from = null;
        for (Map.Entry<Integer, String> w : waypoints.entrySet()) {
            String toName = "waypoint" + w.getKey();
            double[] to = point(toName, w.getValue());
            if (from != null) {
                int length = length(from, to, fromName, toName);
                List<String> shape = new ArrayList<>();
                // The shape is five points evenly spaced in latitude and longitude on a straight
                // line. For example, from 0,0 to 4,8 it is 0,0 1,2 2,4 3,6 4,8. HERE's shape
                // follows the roads.
                for (int k = 0; k <= 4; k++) {
                    shape.add(String.format(Locale.ROOT, "%.6f,%.6f", from[0] + (to[0] - from[0]) * k / 4, from[1] + (to[1] - from[1]) * k / 4));
                }
                legs.add(obj("length", length, "travelTime", time(length), "shape", shape));
                totalLength += length;
                totalTime += time(length);
            }
            fromName = toName;
            from = to;
        }
        return obj("response", obj("route", Arrays.asList(obj("leg", legs, "summary", obj("distance", totalLength, "travelTime", totalTime)))));
    }

    // Start and end stay first and last; the destinations between them take the order of least
    // total distance (every order up to 8 destinations, nearest neighbour beyond).
    private static Object findSequence(Map<String, String> q) {
        List<String> names = new ArrayList<>();
        names.add("start");
        for (int n : numbered(q, "destination").keySet()) {
            names.add("destination" + n);
        }
        names.add("end");
        int n = names.size();
        String[] ids = new String[n];
        double[][] points = new double[n][];
        for (int i = 0; i < n; i++) {
            String value = required(q, names.get(i));
            ids[i] = value.contains(";") ? value.substring(0, value.indexOf(';')) : names.get(i);
            points[i] = point(names.get(i), value);
        }
        int[][] d = new int[n][n];
        for (int i = 0; i < n; i++) {
            for (int j = i + 1; j < n; j++) {
                d[i][j] = d[j][i] = length(points[i], points[j], ids[i], ids[j]);
            }
        }
        int[] order = new int[n];
        for (int i = 0; i < n; i++) {
            order[i] = i;
        }
        int[] best = order.clone();
        if (n - 2 <= 8) {
            while (nextPermutation(order, 1, n - 1)) {
                if (cost(order, d) < cost(best, d)) {
                    best = order.clone();
                }
            }
        } else {
            boolean[] used = new boolean[n];
            for (int i = 1; i < n - 1; i++) {
                int next = -1;
                for (int j = 1; j < n - 1; j++) {
                    if (!used[j] && (next < 0 || d[best[i - 1]][j] < d[best[i - 1]][next])) {
                        next = j;
                    }
                }
                used[next] = true;
                best[i] = next;
            }
        }
        List<Object> waypoints = new ArrayList<>(), interconnections = new ArrayList<>();
        int totalTime = 0;
        for (int s = 0; s < n; s++) {
            int i = best[s];
            waypoints.add(obj("id", ids[i], "lat", points[i][0], "lng", points[i][1], "sequence", s));
            if (s > 0) {
                int length = d[best[s - 1]][i];
                interconnections.add(obj("fromWaypoint", ids[best[s - 1]], "toWaypoint", ids[i], "distance", length, "time", time(length)));
                totalTime += time(length);
            }
        }
        return obj("results", Arrays.asList(obj("waypoints", waypoints, "distance", String.valueOf(cost(best, d)),
                "time", String.valueOf(totalTime), "interconnections", interconnections)), "errors", new ArrayList<>(), "responseCode", "200");
    }

    // Rearranges a[from..to) into the next lexicographic order; false after the last one.
    private static boolean nextPermutation(int[] a, int from, int to) {
        int i = to - 2;
        while (i >= from && a[i] >= a[i + 1]) {
            i--;
        }
        if (i < from) {
            return false;
        }
        int j = to - 1;
        while (a[j] <= a[i]) {
            j--;
        }
        swap(a, i, j);
        for (int l = i + 1, r = to - 1; l < r; l++, r--) {
            swap(a, l, r);
        }
        return true;
    }

    private static void swap(int[] a, int i, int j) {
        int t = a[i];
        a[i] = a[j];
        a[j] = t;
    }

    private static long cost(int[] order, int[][] d) {
        long total = 0;
        for (int i = 1; i < order.length; i++) {
            total += d[order[i - 1]][order[i]];
        }
        return total;
    }

    private static int length(double[] a, double[] b, String from, String to) {
        double metres = distance(a, b[0], b[1]);
        if (metres > MAX_LEG) {
            throw new IllegalArgumentException("No route from " + from + " to " + to);
        }
        return (int) Math.round(metres);
    }

    private static int time(int metres) {
        return (int) Math.round(metres / SPEED);
    }

    // ---- helpers

    private static double distance(double[] a, Entry e) {
        return distance(a, e.lat, e.lng);
    }

    // Haversine great-circle distance in metres.
    private static double distance(double[] a, double lat, double lng) {
        double dLat = Math.toRadians(lat - a[0]), dLng = Math.toRadians(lng - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(lat)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    // "lat,lng" or "id;lat,lng".
    private static double[] point(String name, String value) {
        try {
            String[] p = value.substring(value.indexOf(';') + 1).split(",");
            double lat = Double.parseDouble(p[0]), lng = Double.parseDouble(p[1]);
            if (p.length == 2 && Math.abs(lat) <= 90 && Math.abs(lng) <= 180) {
                return new double[]{lat, lng};
            }
        } catch (RuntimeException e) {
            // reported below
        }
        throw new IllegalArgumentException("Invalid waypoint " + name + ": " + value);
    }

    private static TreeMap<Integer, String> numbered(Map<String, String> q, String prefix) {
        TreeMap<Integer, String> found = new TreeMap<>();
        for (Map.Entry<String, String> e : q.entrySet()) {
            if (e.getKey().matches(prefix + "\\d+")) {
                found.put(Integer.parseInt(e.getKey().substring(prefix.length())), e.getValue());
            }
        }
        return found;
    }

    private static String required(Map<String, String> q, String name) {
        if (q.get(name) == null) {
            throw new IllegalArgumentException("Missing parameter " + name);
        }
        return q.get(name);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            q.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return q;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static String key(String s) {
        return s.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }

    private static List<String> words(String s) {
        return Arrays.stream(s.toLowerCase(Locale.ROOT).split("[^a-z0-9]+")).filter(w -> !w.isEmpty()).collect(Collectors.toList());
    }

    private static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static byte[] json(Object o) {
        return gson.toJson(o).getBytes(StandardCharsets.UTF_8);
    }
}
