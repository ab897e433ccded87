/*
 * Builds reply text in the ELM327's format for reader tests. frames() splits a payload into a
 * single frame or a first frame plus consecutive frames, and at() maps a response item to the
 * payload index that lands there. run() feeds a reply ending in the prompt to a command while
 * capturing what the command writes.
 */
package app.obd;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import com.github.pires.obd.commands.ObdCommand;

/** Replies in an ELM327's format (headers and spaces on, CAN frames, '>' prompt). */
public final class ObdTestReplies {
    private ObdTestReplies() {}

    /**
     * The frames of a reply whose payload (service byte onward) is given: one single frame, or a
     * first frame and consecutive frames. Item i of the reader's response is payload byte at(i).
     */
    public static String frames(String header, int... payload) {
        StringBuilder sb = new StringBuilder();
        // Up to seven bytes fit a single frame, preceded by their length byte.
        if (payload.length <= 7) {
            sb.append(header).append(String.format(" %02X", payload.length));
            for (int b : payload) sb.append(String.format(" %02X", b));
            return sb.append("\r").toString();
        }
        // A first frame is 0x10, the total length and the first six payload bytes.
        sb.append(header).append(String.format(" 10 %02X", payload.length));
        for (int i = 0; i < 6; i++) sb.append(String.format(" %02X", payload[i]));
        sb.append("\r");
        // Consecutive frames carry seven bytes each, with sequence bytes 0x21, 0x22 and so on,
        // wrapping from 0x2F to 0x20; the last frame is padded with zeros.
        for (int p = 6, seq = 1; p < payload.length; seq++) {
            sb.append(header).append(String.format(" %02X", 0x20 + (seq & 0x0F)));
            for (int i = 0; i < 7; i++, p++) sb.append(String.format(" %02X", p < payload.length ? payload[p] : 0));
            sb.append("\r");
        }
        return sb.toString();
    }

    /** The payload index that lands at item {@code item} of a multi-frame response. */
    public static int at(int item) {
        int frame = item / 9;
        // Every frame line is nine items: a first frame is header, 10, length and six bytes, and a
        // consecutive frame is header, sequence and seven bytes. So at(47) is in frame 5, at index
        // 6 + 7 * 4 + 2 - 2 = 34.
        return frame == 0 ? item - 3 : 6 + 7 * (frame - 1) + item % 9 - 2;
    }

    /** Runs the command against a reply; returns what it sent. */
    public static String run(ObdCommand command, String reply) throws IOException, InterruptedException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Appending "\r>" gives the reply the closing prompt that the command reads up to.
        command.run(new ByteArrayInputStream((reply + "\r>").getBytes()), out);
        return out.toString();
    }
}
