/*
 * Holds a float array with one slot per value, sized by the constructor. Subclasses fill it in
 * parseResponse, and getValues turns it into strings in parameter order; every slot is 0 until the
 * first reply.
 */
package obd.phev.api.commands;

import app.obd.core.pid.ObdCommand;

import java.util.ArrayList;

/**
 * A reader whose values are floats, one per parameter name; whole numbers are given without
 * decimals.
 */
public abstract class FloatValuesReader extends ObdCommand {
    protected final float[] values;

    protected FloatValuesReader(String command, int count) {
        super(command);
        values = new float[count];
    }

    @Override
    public ArrayList<String> getValues() {
        return new ArrayList<String>() {
            {
                for (float value : values) {
                    // 3.0 gives "3" and 2.5 gives "2.5". NaN fails the whole-number test and
                    // prints "NaN".
                    this.add(value == (int) value ? String.format("%d", (int) value) : String.format("%s", value));
                }
            }
        };
    }
}
