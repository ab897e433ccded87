/*
 * Builds ATFCSD followed by the data bytes as given, so "300000" gives "ATFCSD300000". The
 * formatted result is the adapter's raw reply.
 */
package obd.phev.api.commands.protocol;

import com.github.pires.obd.commands.protocol.ObdProtocolCommand;

/**
 * Sets the data bytes of the flow-control frame ("300000": continue, no block limit, no separation time), so the ECU sends the whole reply.
 */
public class SetMaxBytesCanReceiveCommand extends ObdProtocolCommand {

    public SetMaxBytesCanReceiveCommand(String data) {
        super("ATFCSD" + data);
    }

    @Override
    public String getFormattedResult() {
        return getResult();
    }

    @Override
    public String getName() {
        return "FLOW_CONTROL_DATA";
    }
}
