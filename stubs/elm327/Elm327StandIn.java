/*
 * Stand-in for an ELM327 OBD-II adapter (the Bluetooth or Wi-Fi dongle between the app and the
 * car's CAN bus), which can't be had here. It answers AT commands the way the adapter does
 * (echo, headers, header selection, protocol, the rest "OK"; "?" for unknown ones) and OBD
 * requests from a replay file in the format MockGatewayService reads: ";"-separated lines whose
 * fields 2, 3 and 4 are the CAN header the request goes to, the request text and the answer in
 * brackets. Each request gets the next recorded answer for its header and request (the last one
 * again when the recording has no more), "NO DATA" when there is none. Every answer ends with the
 * '>' prompt.
 */
package elm327;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Elm327StandIn {
    private final List<String[]> records = new ArrayList<>();
    private final Map<String, Integer> lastAnswered = new HashMap<>();
    private String header = "7DF";
    private boolean echo = true;
    private boolean headers = false;
    private String protocol = "0";

    public Elm327StandIn(File replay) throws IOException {
        try (BufferedReader reader = new BufferedReader(new FileReader(replay))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.split(";");
                if (fields.length < 5) continue;
                records.add(new String[]{fields[2].trim(), compact(fields[3]), fields[4].replace("[", "").replace("]", "").trim()});
            }
        }
    }

    private static String compact(String request) {
        return request.replace(" ", "").toUpperCase();
    }

    /** Serves requests (each ended by '\r') from in until it ends. */
    public void serve(InputStream in, OutputStream out) throws IOException {
        StringBuilder request = new StringBuilder();
        int b;
        while ((b = in.read()) > -1) {
            if (b == '\r') {
                String text = request.toString();
                request.setLength(0);
                StringBuilder reply = new StringBuilder();
                if (echo) reply.append(text).append('\r');
                reply.append(answer(text)).append("\r\r>");
                out.write(reply.toString().getBytes());
                out.flush();
            } else if (b != '\n') {
                request.append((char) b);
            }
        }
    }

    /** Serves in.out on a thread of its own. */
    public Thread serveInBackground(InputStream in, OutputStream out) {
        Thread thread = new Thread(() -> {
            try {
                serve(in, out);
            } catch (IOException ignored) {
                // the app closed the connection
            }
        }, "elm327-stand-in");
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    /** Listens on this machine (loopback) as a Wi-Fi adapter; serves one connection. Returns the port. */
    public int listen() throws IOException {
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            try (ServerSocket s = server; Socket client = s.accept()) {
                serve(client.getInputStream(), client.getOutputStream());
            } catch (IOException ignored) {
                // the app closed the connection
            }
        }, "elm327-wifi-stand-in");
        thread.setDaemon(true);
        thread.start();
        return server.getLocalPort();
    }

    String answer(String text) {
        String request = compact(text);
        if (request.isEmpty()) return "?";
        if (request.startsWith("AT")) return answerAt(request.substring(2));
        if (!request.matches("[0-9A-F]+")) return "?";
        return answerObd(request);
    }

    private String answerAt(String at) {
        switch (at) {
            case "Z":
                echo = true;
                headers = false;
                header = "7DF";
                return "ELM327 v1.5";
            case "E0": echo = false; return "OK";
            case "E1": echo = true; return "OK";
            case "H0": headers = false; return "OK";
            case "H1": headers = true; return "OK";
            // No linefeed is ever sent here, whatever ATL1 asks; the adapter follows each carriage
            // return with a linefeed once ATL1 is given.
            case "L0": case "L1": return "OK";
            case "DPN": return protocol;
            default:
                break;
        }
        // The header after ATSH is taken as it comes, without the check on its hex digits that
        // makes the adapter answer "?".
        if (at.startsWith("SH")) {
            header = at.substring(2);
            return "OK";
        }
        if (at.startsWith("SP")) {
            protocol = at.substring(2);
            return "OK";
        }
        if (at.startsWith("ST") || at.startsWith("FC") || at.startsWith("AT")) return "OK";
        // Other AT commands, ATS0 and ATCAF0 among them, get "?" here, although the adapter
        // accepts them.
        return "?";
    }

    private String answerObd(String request) {
        String key = header + "|" + request;
        Integer last = lastAnswered.get(key);
        int found = -1;
        for (int i = last == null ? 0 : last + 1; i < records.size(); i++) {
            if (records.get(i)[0].equals(header) && records.get(i)[1].equals(request)) {
                found = i;
                break;
            }
        }
        if (found < 0) found = last == null ? -1 : last;
        if (found < 0) return "NO DATA";
        lastAnswered.put(key, found);
        // One line per CAN frame; a frame starts at its header (three hex digits).
        List<String> frames = new ArrayList<>();
        StringBuilder frame = new StringBuilder();
        for (String token : records.get(found)[2].split("\\s+")) {
            if (token.length() > 2 && frame.length() > 0) {
                frames.add(frame.toString().trim());
                frame.setLength(0);
            }
            if (token.length() <= 2 || headers) frame.append(token).append(' ');
        }
        frames.add(frame.toString().trim());
        return String.join("\r", frames);
    }
}
