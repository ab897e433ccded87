/*
 * Checks which command groups VehicleCommands picks. filterCommands takes a counter value and
 * returns the commands due at it for the configured vehicle and mode, and configureForVehicle
 * switches both. Configuration is static, so the steps run in order and each configure call
 * changes what every later filter returns. The first check runs before any vehicle is configured.
 */
package app.model2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import app.vehicle.model.BatteryType;

public class VehicleCommandsTest {

    private static List<String> names(List<QueryResult> results) {
        List<String> names = new ArrayList<>();
        for (QueryResult r : results) names.add(r.getSource().getClass().getSimpleName());
        return names;
    }

    @Test
    public void vehicleAndModeChooseTheGroupsAndCounterTheirPeriods() {
        // Its result is unused; the call only makes sure the singleton exists before the static
        // filters run.
        VehicleCommands.getInstance();
        // Unknown vehicle: header, protocol detection and the VIN only.
        assertEquals("[SetHeaderCommand, ElmProtocolDetectorCommand, VinReader]", names(VehicleCommands.filterCommands(7)).toString());

        // Mode 101 gives the drive and battery readers with no cell groups, and once the vehicle
        // is known the VinReader is left out.
        VehicleCommands.configureForVehicle(BatteryType.MITSUBISHI_OUTLANDER_PHEV_MY2019, 101);
        List<String> all = names(VehicleCommands.filterCommands(0));
        assertTrue(all.contains("FrontMotorReader"));
        assertTrue(all.contains("BatteryCurrentReader"));
        assertFalse(all.contains("CellVoltagesReader"));
        assertFalse(all.contains("VinReader"));
        // At counter 5 the battery state reader is due but state of charge and current are not, so
        // the groups come in on different periods.
        List<String> at5 = names(VehicleCommands.filterCommands(5));
        assertTrue(at5.contains("BatteryStateReader"));
        assertFalse(at5.contains("StateOfChargeReader"));
        assertFalse(at5.contains("BatteryCurrentReader"));
        // The header comes right before the reader that needs it.
        List<String> at9 = names(VehicleCommands.filterCommands(9));
        // If BalancerStatusReader were absent, indexOf would give -1 and get(-2) would throw, so
        // the test fails in that case too.
        assertEquals("SetHeaderCommand", at9.get(at9.indexOf("BalancerStatusReader") - 1));

        // 111 turns the cell groups on and keeps the rest; 112 turns them off.
        VehicleCommands.configureForVehicle(BatteryType.MITSUBISHI_OUTLANDER_PHEV_MY2019, 111);
        List<String> map = names(VehicleCommands.filterCommands(1));
        assertTrue(map.contains("CellVoltagesReader"));
        assertTrue(map.contains("ModuleTemperaturesReader"));
        assertTrue(map.contains("FrontMotorReader"));
        VehicleCommands.configureForVehicle(BatteryType.MITSUBISHI_OUTLANDER_PHEV_MY2019, 112);
        // Mode 112 drops the cell groups at the same counter where 111 had them.
        assertFalse(names(VehicleCommands.filterCommands(1)).contains("CellVoltagesReader"));

        // A Niro cell scan: its battery reader and the cell groups, no drive group.
        VehicleCommands.configureForVehicle(BatteryType.KIA_NIRO_PHEV_MY2018, 103);
        List<String> niro = names(VehicleCommands.filterCommands(0));
        assertTrue(niro.contains("NiroBatteryReader"));
        // The battery reader follows the configured model, so only the matching model's reader is
        // in the list.
        assertFalse(niro.contains("OptimaBatteryReader"));
        assertTrue(niro.contains("CellVoltagesReader"));
        assertFalse(niro.contains("VehicleSpeedReader"));
        assertFalse(niro.contains("FrontMotorReader"));
    }
}
