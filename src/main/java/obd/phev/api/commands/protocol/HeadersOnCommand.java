/*
 * Adapter setup command that sends ATH1, with the raw reply as its formatted result. It must run
 * before the readers, whose byte indexes count the CAN header as item 0.
 */
package obd.phev.api.commands.protocol;

import com.github.pires.obd.commands.protocol.ObdProtocolCommand;

/**
 * Turns CAN headers on ("ATH1"), the last adapter setup step: the readers index replies that start
 * each frame with its header.
 */
public class HeadersOnCommand extends ObdProtocolCommand {

    public HeadersOnCommand() {
        super("ATH1");
    }

    @Override
    public String getFormattedResult() {
        return getResult();
    }

    @Override
    public String getName() {
        return "Headers On";
    }
}
