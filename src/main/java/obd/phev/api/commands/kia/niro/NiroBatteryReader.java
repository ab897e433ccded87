/*
 * Reuses the Optima request, units and names, and starts the shared layout one index later, at 6.
 */
package obd.phev.api.commands.kia.niro;

import obd.phev.api.commands.kia.optima.OptimaBatteryReader;

/**
 * Battery state of the Niro/Ioniq battery ECU: the Optima layout moved on by one byte.
 */
public class NiroBatteryReader extends OptimaBatteryReader {
    @Override
    protected void parseResponse() {
        parseFrom(6);
    }
}
