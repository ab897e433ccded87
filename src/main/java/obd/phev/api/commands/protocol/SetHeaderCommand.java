/*
 * Builds ATSH followed by the given header, which targets the readers queued after it. Its name is
 * the HEADER column name.
 */
package obd.phev.api.commands.protocol;

import app.obd.core.data.TripColumn;
import com.github.pires.obd.commands.protocol.ObdProtocolCommand;

/**
 * Sets the CAN header (the ECU address) that the following requests are sent to, e.g. "ATSH7E0".
 */
public class SetHeaderCommand extends ObdProtocolCommand {

    public SetHeaderCommand(String header) {
        super("ATSH" + header);
    }

    @Override
    public String getFormattedResult() {
        return getResult();
    }

    @Override
    public String getName() {
        return TripColumn.HEADER.getColumnName();
    }
}
