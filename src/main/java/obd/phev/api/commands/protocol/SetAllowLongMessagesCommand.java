/*
 * Builds ATFCSH followed by the header as given, so "7E4" gives "ATFCSH7E4". The formatted result
 * is the adapter's raw reply.
 */
package obd.phev.api.commands.protocol;

import com.github.pires.obd.commands.protocol.ObdProtocolCommand;

/**
 * Sets the header of the flow-control frames the adapter answers a multi-frame reply with, so long replies of that ECU keep coming.
 */
public class SetAllowLongMessagesCommand extends ObdProtocolCommand {

    public SetAllowLongMessagesCommand(String header) {
        super("ATFCSH" + header);
    }

    @Override
    public String getFormattedResult() {
        return getResult();
    }

    @Override
    public String getName() {
        return "FLOW_CONTROL_HEADER";
    }
}
