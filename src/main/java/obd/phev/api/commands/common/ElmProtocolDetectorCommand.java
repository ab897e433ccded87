/*
 * Adapter setup command that sends ATDPN. Its formatted result is the adapter's raw reply text,
 * unchanged, e.g. "A6" for protocol 6 found automatically.
 */
package obd.phev.api.commands.common;

import com.github.pires.obd.commands.protocol.ObdProtocolCommand;

/**
 * Asks the adapter which protocol it is talking ("ATDPN"); the answer is the protocol number,
 * prefixed with "A" when it was found automatically.
 */
public class ElmProtocolDetectorCommand extends ObdProtocolCommand {

    public ElmProtocolDetectorCommand() {
        super("ATDPN");
    }

    @Override
    public String getFormattedResult() {
        return getResult();
    }

    @Override
    public String getName() {
        return "Describe Protocol Number";
    }
}
