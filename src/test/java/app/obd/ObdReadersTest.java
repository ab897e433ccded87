/*
 * Drives reader commands with canned ELM327 replies from ObdTestReplies and checks the decoded
 * values, units, parameter names and validity. Multi-frame payloads are filled through at(), which
 * maps a response item to its payload index, so the item numbers here are the positions the
 * readers index. The last test runs two commands on one shared input stream to show that each one
 * consumes its reply up to the prompt and leaves the next reply for the next command.
 */
package app.obd;

import static app.obd.ObdTestReplies.at;
import static app.obd.ObdTestReplies.frames;
import static app.obd.ObdTestReplies.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

import com.github.pires.obd.exceptions.NoDataException;
import com.github.pires.obd.exceptions.NonNumericResponseException;

import app.obd.pid.battery.direct.BatterySohReader;
import app.obd.pid.battery.extended.CellVoltagesReader;
import app.obd.pid.battery.extended.FrontMotorReader;
import app.obd.pid.battery.inverted.BatterySohInvertedReader;
import app.obd.pid.vehicle.VehicleSpeedReader;
import app.obd.pid.vehicle.VinReader;
import obd.phev.api.commands.kia.niro.NiroBatteryReader;
import obd.phev.api.commands.odometer.OdometerReader;
import obd.phev.api.commands.protocol.SetHeaderCommand;

public class ObdReadersTest {

    @Test
    public void vehicleReadersDecodeSpeedAndVinFramesInAnyOrder() throws Exception {
        VehicleSpeedReader speed = new VehicleSpeedReader();
        // 0x3C is 60, reported as km/h.
        run(speed, "7E8 03 41 0D 3C\r");
        assertEquals(Arrays.asList("60"), speed.getValues());
        assertEquals(Arrays.asList("km/h"), speed.getUnits());
        assertEquals(Arrays.asList("SPEED"), speed.getParameterNames());
        assertTrue(speed.isValid());
        // Switching to imperial is checked on the unit label only; the value list is not read
        // again.
        speed.useImperialUnits(true);
        assertEquals(Arrays.asList("mph"), speed.getUnits());

        // A raw 0xFF, 255, makes the reader report itself invalid.
        run(speed, "7E8 03 41 0D FF\r");
        assertFalse(speed.isValid());

        String vin = "JMAXJ0AWAEZ123456";
        // Service 09 PID 02 reply: 0x49, 0x02, a count byte 0x01 and the 17 VIN characters as
        // ASCII. At 20 bytes it is split into a first frame and two consecutive frames.
        int[] payload = new int[3 + 17];
        payload[0] = 0x49; payload[1] = 0x02; payload[2] = 0x01;
        for (int i = 0; i < 17; i++) payload[3 + i] = vin.charAt(i);
        String[] lines = frames("7E8", payload).split("\r");
        VinReader vinReader = new VinReader();
        // The frames are sent as first, third, second, and the VIN still comes out whole, so
        // arrival order doesn't matter.
        run(vinReader, lines[0] + "\r" + lines[2] + "\r" + lines[1] + "\r");
        assertEquals(Arrays.asList(vin), vinReader.getValues());
    }

    @Test
    public void directAndInvertedReadersDecodeHealth() throws Exception {
        int[] payload = new int[40];
        payload[0] = 0x61; payload[1] = 0x05;
        // Items 47-48 hold 0x0384 = 900, which the direct reader reports as 90; items 50-51 hold
        // 0x0190 = 400, the 40.0 that the inverted reader mirrors.
        payload[at(47)] = 0x03; payload[at(48)] = 0x84;
        payload[at(50)] = 0x01; payload[at(51)] = 0x90;
        BatterySohReader soh = new BatterySohReader();
        run(soh, frames("7EC", payload));
        assertEquals(Arrays.asList("90"), soh.getValues());

        BatterySohInvertedReader inverted = new BatterySohInvertedReader();
        run(inverted, frames("7EC", payload));
        // 40.0 is below 50, so it is read mirrored.
        assertEquals(Arrays.asList("60"), inverted.getValues());
    }

    @Test
    public void extendedReadersDecodeCellsAndMotor() throws Exception {
        // The length is at(210) + 1 = 161 + 1 = 162, which is even, so payload[i + 1] in the loop
        // stays in range.
        int[] payload = new int[at(210) + 1];
        payload[0] = 0x61; payload[1] = 0x02;
        // Every cell pair after the two service bytes is 0x0E74 = 3700, read as 3.7 V.
        for (int i = 2; i < payload.length; i += 2) { payload[i] = 0x0E; payload[i + 1] = 0x74; }
        // The first cell, items 5-6, becomes 0x0FA0 = 4000, so volts[0] is 4.0 while the last cell
        // keeps 3.7.
        payload[at(5)] = 0x0F; payload[at(6)] = 0xA0;
        CellVoltagesReader cells = new CellVoltagesReader();
        run(cells, frames("762", payload));
        String[] volts = cells.getValues().get(0).split(",");
        assertEquals(80, volts.length);
        assertEquals("4.0", volts[0]);
        assertEquals("3.7", volts[79]);

        // Eight bytes are more than a single frame holds, so frames() makes a first frame and a
        // consecutive one; only the first line is sent, carrying the six bytes the motor reader
        // uses.
        FrontMotorReader motor = new FrontMotorReader();
        // torque raw 11000 -> 100 Nm, rpm raw 21500 -> 1500 rpm
        run(motor, frames("75D", 0x61, 0x02, 0x2A, 0xF8, 0x53, 0xFC, 0, 0).split("\r")[0]);
        assertEquals(Arrays.asList("100", "1500"), motor.getValues());
        assertTrue(motor.isValid());
        // With torque raw 0x2EE0 = 12000 and the same rpm, the reader reports itself invalid.
        run(motor, frames("75D", 0x61, 0x02, 0x2E, 0xE0, 0x53, 0xFC, 0, 0).split("\r")[0]);
        assertFalse(motor.isValid());
    }

    @Test
    public void vehicleApiReadersDecodeBatteryAndOdometer() throws Exception {
        int[] payload = new int[30];
        payload[0] = 0x61; payload[1] = 0x01;
        payload[at(6)] = 150;                                   // SoC 75 %
        payload[at(12)] = 0xFF; payload[at(13)] = 0x38;         // -20.0 A
        payload[at(14)] = 0x0E; payload[at(15)] = 0x10;         // 360.0 V
        payload[at(16)] = 25; payload[at(17)] = 0xFE;           // 25 / -2 degrees
        payload[at(21)] = 125;                                  // 12.5 V
        NiroBatteryReader niro = new NiroBatteryReader();
        run(niro, frames("7EC", payload));
        // 0xFF38 is -200 as a signed 16-bit value, giving -20 A; 0x0E10 = 3600 gives 360 V; 0xFE
        // as a signed byte is -2.
        assertEquals(Arrays.asList("75", "-20", "360", "25", "-2", "12.5"), niro.getValues());
        assertEquals("BATTERY_SOC", niro.getParameterNames().get(0));

        OdometerReader odometer = new OdometerReader();
        // 0x01E240 = 123456, reported with one decimal as 12345.6.
        run(odometer, "7E8 06 41 A6 00 01 E2 40\r");
        assertEquals(Arrays.asList("12345.6"), odometer.getValues());
        assertEquals("ODOMETER", odometer.getName());
    }

    @Test
    public void noDataAndNonNumericRepliesThrow() throws Exception {
        // fail() runs only if no exception is thrown; an exception of another type escapes and
        // fails the test as well.
        try {
            run(new VehicleSpeedReader(), "NO DATA\r");
            fail();
        } catch (NoDataException expected) {
        }
        try {
            run(new VehicleSpeedReader(), "7E8 03 41 0D ZZ\r");
            fail();
        } catch (NonNumericResponseException expected) {
        }
    }

    @Test
    public void headerCommandAndReaderRunInOrderOverOneStreamPair() throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // Both replies sit in one stream, each ending at its '>' prompt, so the header command
        // must stop at the first prompt or the speed reader would read OK.
        java.io.InputStream in = new java.io.ByteArrayInputStream("OK\r\r>7E8 03 41 0D 50\r\r>".getBytes());
        SetHeaderCommand header = new SetHeaderCommand("7E0");
        VehicleSpeedReader speed = new VehicleSpeedReader();
        header.run(in, out);
        speed.run(in, out);
        // ATSH7E0 sets the request header; 01 0D 1 asks for speed and tells the adapter to expect
        // one response.
        assertEquals("ATSH7E0\r01 0D 1\r", out.toString());
        assertEquals("OK", header.getResult().trim());
        // 0x50 is 80.
        assertEquals(Arrays.asList("80"), speed.getValues());
    }
}
