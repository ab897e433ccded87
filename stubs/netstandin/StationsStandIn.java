/*
 * Stands in for the charging-station lookup service that app.stations.StationFetcher asks: an
 * HTTPS server on 127.0.0.1 that answers a GET with "latitude", "longitude", "maxresults" and
 * "distanceunit" in its query by the stations of a JSON data file (an array of station objects
 * with AddressInfo.Latitude/Longitude) that lie within its radius of the point, nearest first,
 * each with AddressInfo.Distance set, as a JSON array. The data file is read on every request;
 * when it cannot be read the answer is status 500. The request line is read as bytes, as sent,
 * so a query with bytes outside ASCII (the app's key) does not stop it.
 */
package netstandin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

public class StationsStandIn {
    private static final double KM_PER_MILE = 1.609344;

    private final File dataFile;
    private final double radiusKm;
    private final SSLServerSocket serverSocket;

    /** Listens on a free port of 127.0.0.1 with the certificate of the given context. */
    public StationsStandIn(File dataFile, double radiusKm, SSLContext sslContext) throws IOException {
        this.dataFile = dataFile;
        this.radiusKm = radiusKm;
        serverSocket = (SSLServerSocket) sslContext.getServerSocketFactory().createServerSocket(0, 10, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::serve, "stations-stand-in");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** The address to give the app: the query string is appended straight to it. */
    public String getUrl() {
        return "https://127.0.0.1:" + serverSocket.getLocalPort() + "/poi/";
    }

    public void stop() {
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
    }

    private void serve() {
        while (!serverSocket.isClosed()) {
            try (Socket socket = serverSocket.accept()) {
                handle(socket);
            } catch (IOException ignored) {
                // a closed server or a client gone away
            }
        }
    }

    /** One request per connection: the request line and headers, then the answer. */
    private void handle(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        String requestLine = readLine(in);
        while (!readLine(in).isEmpty()) {
            // headers: none is needed
        }
        String[] parts = requestLine.split(" ");
        int status;
        String body = "";
        try {
            String target = parts.length > 1 ? parts[1] : "";
            Map<String, String> query = parseQuery(target.indexOf('?') < 0 ? null : target.substring(target.indexOf('?') + 1));
            if (!"GET".equals(parts[0]) || !query.containsKey("latitude") || !query.containsKey("longitude")) {
                status = 400;
            } else {
                body = findStations(query).toString();
                status = 200;
            }
        } catch (NumberFormatException e) {
            status = 400;
        } catch (Exception e) {
            status = 500;
            body = "";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        OutputStream out = socket.getOutputStream();
        out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : status == 400 ? " Bad Request" : " Internal Server Error") + "\r\n"
                + "Content-Type: application/json; charset=utf-8\r\n"
                + "Content-Length: " + bytes.length + "\r\n"
                + "Connection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(bytes);
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0 && b != '\n') {
            if (b != '\r') line.write(b);
        }
        return line.toString("ISO-8859-1");
    }

    private JSONArray findStations(Map<String, String> query) throws Exception {
        // The search radius comes only from the constructor; a distance parameter in the query,
        // which the lookup service reads as its radius, is ignored here.
        double lat = Double.parseDouble(query.get("latitude"));
        double lng = Double.parseDouble(query.get("longitude"));
        int maxResults = query.containsKey("maxresults") ? Integer.parseInt(query.get("maxresults")) : 100;
        boolean miles = "miles".equalsIgnoreCase(query.get("distanceunit"));

        JSONArray all = new JSONArray(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        List<JSONObject> near = new ArrayList<>();
        List<Double> distances = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            JSONObject station = all.getJSONObject(i);
            JSONObject address = station.getJSONObject("AddressInfo");
            double km = distanceKm(lat, lng, address.getDouble("Latitude"), address.getDouble("Longitude"));
            if (km > radiusKm) continue;
            int at = 0;
            while (at < distances.size() && distances.get(at) <= km) at++;
            distances.add(at, km);
            near.add(at, station);
        }
        JSONArray result = new JSONArray();
        for (int i = 0; i < near.size() && i < maxResults; i++) {
            JSONObject station = new JSONObject(near.get(i).toString());
            station.getJSONObject("AddressInfo").put("Distance", miles ? distances.get(i) / KM_PER_MILE : distances.get(i));
            result.put(station);
        }
        return result;
    }

    private static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> result = new HashMap<>();
        if (rawQuery == null) return result;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                result.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return result;
    }
}
