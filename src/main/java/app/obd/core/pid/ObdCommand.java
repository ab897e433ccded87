/*
 * Adapts the OBD library's command to the app's readers. readRawData, fillBuffer and
 * performCalculations are the library's steps for a reply: they turn the adapter's text into the
 * response list and then call the subclass's parseResponse. Subclasses fill their values, units
 * and parameterNames. getFormattedResult and getCalculatedResult build the library's result
 * strings from those.
 */
package app.obd.core.pid;

import com.github.pires.obd.exceptions.NonNumericResponseException;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the app's readers. It is a command of the OBD library, so the readers and the library's
 * adapter setup commands run on one job queue. run(in, out) sends the request text and reads the
 * reply up to the adapter's '>' prompt. The reply is kept the way an ELM327 prints it with headers
 * on: one item per token, all lines in order, the CAN header included (e.g. "7E8 03 41 0D 3C"
 * gives 0x7E8, 0x03, 0x41, 0x0D, 0x3C). Then parseResponse() decodes it.
 */
public abstract class ObdCommand extends com.github.pires.obd.commands.ObdCommand {
    /** One unit per value, in the order of getValues(). */
    protected List<String> units = new ArrayList<>();
    /** One name (a TripColumn column name) per value, in the order of getValues(). */
    protected List<String> parameterNames = new ArrayList<String>() {{
        add("");
    }};
    /** The reply items, filled before parseResponse() runs. */
    protected ArrayList<Integer> response = new ArrayList<>();
    protected boolean imperial = false;

    public ObdCommand(String command) {
        super(command);
    }

    /**
     * The request text of any command on the queue, the library's setup commands included (the
     * library keeps it in a protected field with no getter).
     */
    public static String getCommand(com.github.pires.obd.commands.ObdCommand command) {
        try {
            // Looked up on the library class itself, because the field is declared there. Any
            // reflective failure gives "" as the request text.
            Field field = com.github.pires.obd.commands.ObdCommand.class.getDeclaredField("cmd");
            field.setAccessible(true);
            return (String) field.get(command);
        } catch (ReflectiveOperationException e) {
            return "";
        }
    }

    public abstract ArrayList<String> getValues();

    public ArrayList<String> getUnits() {
        // Returns a copy, so callers cannot change units; getParameterNames below hands out its
        // list as is.
        return new ArrayList<>(units);
    }

    public List<String> getParameterNames() {
        return parameterNames;
    }

    public abstract String getParameterName();

    public boolean isValid() {
        return true;
    }

    protected abstract void parseResponse();

    @Override
    public String getName() {
        return getParameterName();
    }

    @Override
    public void useImperialUnits(boolean imperial) {
        super.useImperialUnits(imperial);
        this.imperial = imperial;
    }

    @Override
    protected void readRawData(InputStream in) throws IOException {
        StringBuilder res = new StringBuilder();
        int b;
        // Reads until the '>' prompt or the end of the stream; the prompt itself is dropped.
        while ((b = in.read()) > -1) {
            char c = (char) b;
            if (c == '>') break;
            res.append(c);
        }
        // The ELM327's "SEARCHING" notice, with any number of dots, is removed so only reply
        // tokens remain.
        rawData = res.toString().replaceAll("SEARCHING\\.*", "").trim();
    }

    @Override
    protected void fillBuffer() {
        // Cleared first, so a reply never adds to the previous reply's items.
        response.clear();
        for (String token : rawData.split("\\s+")) {
            if (token.isEmpty()) continue;
            // Any word that is not hex, such as the "NO" of "NO DATA", fails the whole reply
            // before parseResponse runs.
            if (!token.matches("[0-9A-Fa-f]+")) throw new NonNumericResponseException(rawData);
            response.add(Integer.parseInt(token, 16));
        }
        // buffer is the same list as response, not a copy.
        buffer = response;
    }

    @Override
    protected void performCalculations() {
        parseResponse();
    }

    @Override
    public String getFormattedResult() {
        StringBuilder result = new StringBuilder();
        ArrayList<String> values = getValues();
        ArrayList<String> valueUnits = getUnits();
        // Each value gets the unit at its index, if there is one. Values 77.5 and -20 with units %
        // and A give "77.5%, -20A".
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) result.append(", ");
            result.append(values.get(i));
            if (i < valueUnits.size()) result.append(valueUnits.get(i));
        }
        return result.toString();
    }

    @Override
    public String getCalculatedResult() {
        // Values only, joined by commas with no spaces or units, e.g. "77.5,-20".
        return String.join(",", getValues());
    }
}
