/*
 * Stands in for the log upload server that app.stations.LogUploader posts JSON to: an HTTPS
 * server on 127.0.0.1 with the endpoints check_member.php, freeze_member.php,
 * unfreeze_member.php, post_batt_data_v11.php and post_trip_data_v11.php. It keeps the members
 * (by their NET_ID, an opaque key it never decrypts) and the rows it is sent, and answers each
 * call with {"COUNT":"<n>"}, n the number of members found or changed, or of rows stored, as a
 * JSON string. A row is stored under its ID_APP, ID and VIN (sent again, it replaces the stored
 * one); a row with the same VIN, date and odometer as a row stored under another key is a
 * duplicate and is refused (COUNT "0").
 */
package netstandin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

public class UploadStandIn {
    public static final String BATTERY_TABLE = "post_batt_data_v11.php";
    public static final String TRIP_TABLE = "post_trip_data_v11.php";

    // NET_ID -> frozen
    private final Map<String, Boolean> members = new HashMap<>();
    private final Map<String, Map<String, JSONObject>> tables = new HashMap<>();
    private final Map<String, String[]> sameRecordColumns = new HashMap<>();
    private final List<String> calls = new ArrayList<>();
    private final HttpsServer server;

    /** Listens on a free port of 127.0.0.1 with the certificate of the given context. */
    public UploadStandIn(SSLContext sslContext) throws IOException {
        sameRecordColumns.put(BATTERY_TABLE, new String[]{"VIN", "DATE", "ODOMETER"});
        sameRecordColumns.put(TRIP_TABLE, new String[]{"VIN", "START_DATE", "START_ODOMETER"});
        for (String table : sameRecordColumns.keySet()) tables.put(table, new LinkedHashMap<>());
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address to give the app: the endpoint names are appended straight to it. */
    public String getUrl() {
        return "https://127.0.0.1:" + server.getAddress().getPort() + "/upload/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The endpoints called so far, in order. */
    public synchronized List<String> getCalls() {
        return new ArrayList<>(calls);
    }

    /** Stores a row as if it had been posted to the endpoint; returns COUNT. */
    public synchronized int storeRow(String table, JSONObject row) throws JSONException {
        Map<String, JSONObject> rows = tables.get(table);
        String key = row.opt("ID_APP") + "/" + row.opt("ID") + "/" + row.opt("VIN");
        for (Map.Entry<String, JSONObject> stored : rows.entrySet()) {
            if (stored.getKey().equals(key)) continue;
            boolean same = true;
            for (String column : sameRecordColumns.get(table))
                same &= String.valueOf(stored.getValue().opt(column)).equals(String.valueOf(row.opt(column)));
            if (same) return 0;
        }
        rows.put(key, row);
        return 1;
    }

    /** The rows stored for an endpoint, in the order they first came. */
    public synchronized List<JSONObject> getRows(String table) {
        return new ArrayList<>(tables.get(table).values());
    }

    private synchronized int answer(String endpoint, JSONObject body) throws JSONException {
        calls.add(endpoint);
        String netId = body.optString("NET_ID", null);
        switch (endpoint) {
            case "check_member.php":
                return netId != null && Boolean.FALSE.equals(members.get(netId)) ? 1 : 0;
            case "freeze_member.php":
                if (netId == null || !Boolean.FALSE.equals(members.get(netId))) return 0;
                members.put(netId, true);
                return 1;
            case "unfreeze_member.php":
                if (netId == null || !Boolean.TRUE.equals(members.get(netId))) return 0;
                members.put(netId, false);
                return 1;
            default:
                return storeRow(endpoint, body);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String endpoint = path.substring(path.lastIndexOf('/') + 1);
        int status;
        String reply = "";
        boolean known = endpoint.equals("check_member.php") || endpoint.equals("freeze_member.php")
                || endpoint.equals("unfreeze_member.php") || tables.containsKey(endpoint);
        if (!"POST".equals(exchange.getRequestMethod()) || !known) {
            status = 404;
        } else {
            try {
                JSONObject result = new JSONObject();
                result.put("COUNT", String.valueOf(answer(endpoint, new JSONObject(readBody(exchange.getRequestBody())))));
                reply = result.toString();
                status = 200;
            } catch (JSONException e) {
                status = 400;
            }
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) > 0) buffer.write(chunk, 0, n);
        return buffer.toString("UTF-8");
    }
}
