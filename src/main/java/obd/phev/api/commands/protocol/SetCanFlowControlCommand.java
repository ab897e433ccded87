/*
 * Builds ATFCSM followed by the mode, e.g. "ATFCSM1". Mode 1 puts to use the flow-control header
 * and data set by the commands before it. The formatted result is the raw reply.
 */
package obd.phev.api.commands.protocol;

import com.github.pires.obd.commands.protocol.ObdProtocolCommand;

/**
 * Sets the adapter's flow-control mode ("1": user-defined header and data, as set by the two commands before it).
 */
public class SetCanFlowControlCommand extends ObdProtocolCommand {

    public SetCanFlowControlCommand(String mode) {
        super("ATFCSM" + mode);
    }

    @Override
    public String getFormattedResult() {
        return getResult();
    }

    @Override
    public String getName() {
        return "FLOW_CONTROL_MODE";
    }
}
