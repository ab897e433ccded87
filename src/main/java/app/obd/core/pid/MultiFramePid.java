/*
 * Base for readers whose reply is several CAN frames. A subclass calls readFrames to rebuild
 * response from rawData with the frames in sequence order, replacing what fillBuffer put there,
 * before it decodes.
 */
package app.obd.core.pid;

import java.util.ArrayList;
import java.util.List;

/**
 * A reader whose reply spans several CAN frames. readFrames() puts the frames of the reply in
 * their sequence order (first frame, then consecutive frames 1, 2, ...), whatever order the
 * adapter printed them in. A frame starts at its CAN header, the token of three hex digits.
 */
public abstract class MultiFramePid extends ObdCommand {

    public MultiFramePid(String command) {
        super(command);
    }

    protected void readFrames() {
        List<List<Integer>> frames = new ArrayList<>();
        List<Integer> frame = null;
        for (String token : rawData.split("\\s+")) {
            if (token.isEmpty()) continue;
            // A token of more than two hex digits is a CAN header and opens a new frame; the bytes
            // after it join that frame.
            if (frame == null || token.length() > 2) {
                frame = new ArrayList<>();
                frames.add(frame);
            }
            frame.add(Integer.parseInt(token, 16));
        }
        // Stable sort on the frame's PCI byte: a first frame (0x1n) or single frame (0x0n) leads,
        // consecutive frames (0x2n) follow by their sequence number.
        frames.sort((a, b) -> Integer.compare(sequence(a), sequence(b)));
        response.clear();
        for (List<Integer> f : frames) response.addAll(f);
    }

    private static int sequence(List<Integer> frame) {
        // Index 1 is the PCI byte after the header. Anything that is not a consecutive frame gets
        // -1 and sorts first; PCI 0x21 gives 1 and 0x22 gives 2.
        if (frame.size() < 2 || (frame.get(1) >> 4) != 2) return -1;
        return frame.get(1) & 0x0F;
    }
}
