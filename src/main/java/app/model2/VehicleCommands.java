/*
 * Holds one shared table of OBD query entries and decides which of them go out on each polling
 * round. Each entry has a group number, an enabled flag and a repeat limit. buildCommands creates
 * the table, and configureForVehicle turns whole groups on or off for a vehicle type and mode
 * number through setGroupEnabled. filterCommands then returns the enabled entries that are due on
 * a given round counter. All state lives in the static commands list, which the private
 * constructor fills, so until getInstance has run once the static methods act on an empty list.
 */
package app.model2;

import app.util.DebugLogger;
import obd.phev.api.commands.common.ElmProtocolDetectorCommand;
import obd.phev.api.commands.common.ParkingBrakeReader;
import app.obd.pid.vehicle.VehicleSpeedReader;
import app.obd.pid.vehicle.VinReader;
import obd.phev.api.commands.drive.RegenerationStateReader;
import obd.phev.api.commands.energy.CumulativeChargeReader;
import obd.phev.api.commands.kia.BmsTemperatureReader;
import obd.phev.api.commands.kia.CellBalanceReader;
import app.obd.pid.battery.extended.ModuleTemperaturesReader;
import app.obd.pid.battery.extended.CellVoltagesReader;
import obd.phev.api.commands.kia.GmcReader;
import obd.phev.api.commands.kia.ObcTemperatureReader;
import obd.phev.api.commands.kia.RemainingTimeReader;
import obd.phev.api.commands.kia.niro.NiroBatteryReader;
import obd.phev.api.commands.kia.optima.OptimaBatteryReader;
import obd.phev.api.commands.odometer.OdometerReader;
import obd.phev.api.commands.outlander.AtcuReader;
import obd.phev.api.commands.outlander.BalancerStatusReader;
import app.obd.pid.battery.extended.BatteryStateReader;
import obd.phev.api.commands.outlander.BatteryCurrentReader;
import obd.phev.api.commands.outlander.BatteryVoltageReader;
import app.obd.pid.battery.extended.FrontMotorReader;
import app.obd.pid.battery.extended.GeneratorStateReader;
import obd.phev.api.commands.outlander.StateOfChargeReader;
import obd.phev.api.commands.protocol.SetAllowLongMessagesCommand;
import obd.phev.api.commands.protocol.SetCanFlowControlCommand;
import obd.phev.api.commands.protocol.SetHeaderCommand;
import obd.phev.api.commands.protocol.SetMaxBytesCanReceiveCommand;
import obd.phev.api.commands.state.AcceleratorReader;
import obd.phev.api.commands.state.ChargeModeReader;
import obd.phev.api.commands.state.ChargingStatusReader;
import obd.phev.api.commands.state.IgnitionStateReader;
import app.vehicle.model.BatteryType;

import java.util.ArrayList;
import java.util.List;

public final class VehicleCommands {
    private static final String TAG = VehicleCommands.class.getName();
    /**
     * volatile so that the double-checked locking in getInstance hands other threads a fully built
     * instance.
     */
    private static volatile VehicleCommands instance = null;
    private static DebugLogger logger = DebugLogger.getInstance();

    /**
     * Shared by every static method and replaced wholesale by the constructor. Entry order
     * matters: filterCommands keeps it, so header and setup commands reach the adapter before the
     * readers listed after them.
     */
    static List<QueryResult> commands = new ArrayList<>();

    private VehicleCommands() {
        commands = buildCommands();
        // Configuring as UNKNOWN disables every entry and enables only group 1, so the true/false
        // flags given in buildCommands never survive construction. Whole-group switching decides
        // what runs from then on.
        configureForVehicle(BatteryType.UNKNOWN, 101);
    }

    /**
     * Returns a new list in table order, and disabled entries never appear in it. At counter 50,
     * limits 1, 5, 25 and 50 qualify, while 35 (50 % 35 = 15) and 9 do not. Entries with limit 0
     * are picked only on counter 0.
     */
    public static List<QueryResult> filterCommands (int counter) {
        List<QueryResult> filteredList = new ArrayList<>();
        for (int i = 0; i < commands.size(); i++) {
            int limit = commands.get(i).getLimit();
            if (commands.get(i).isEnabled()){
                if (counter == 0) { // counter 0; query all commands
                    filteredList.add(commands.get(i));
                } else if (limit != 0 && counter%limit == 0) {
                    filteredList.add(commands.get(i));
                }
            }
        }
        return filteredList;
    }

    // Full command table; which groups run is decided in configureForVehicle
    public static List<QueryResult> buildCommands() {
        // Groups 3, 4, 16, 17, 22 and 23 have no header command of their own. They rely on the
        // header of the group listed before them (2, 14 or 15), whose header limit divides theirs
        // and which configureForVehicle enables whenever they are enabled.
        List<QueryResult> commandsA = new ArrayList<>();
        commandsA.add(new QueryResult(1, new SetHeaderCommand("7E0"), true, new Integer(1)));
        commandsA.add(new QueryResult(1, new ElmProtocolDetectorCommand(), true, new Integer(1)));
        // The VIN tells the vehicle type, which configureForVehicle needs.
        commandsA.add(new QueryResult(1, new VinReader(), true, new Integer(1)));

        commandsA.add(new QueryResult(2, new SetHeaderCommand("7E0"), true, new Integer(1)));
        commandsA.add(new QueryResult(2, new ParkingBrakeReader(), true, new Integer(1)));
        commandsA.add(new QueryResult(2, new AcceleratorReader(), true, new Integer(1)));
        commandsA.add(new QueryResult(2, new OdometerReader(), true, new Integer(35)));
        commandsA.add(new QueryResult(2, new VehicleSpeedReader(), true, new Integer(25)));
        commandsA.add(new QueryResult(2, new IgnitionStateReader(), true, new Integer(1)));

        commandsA.add(new QueryResult(3, new ChargingStatusReader(), true, new Integer(1)));

        commandsA.add(new QueryResult(4, new ChargeModeReader(), true, new Integer(1)));
        commandsA.add(new QueryResult(4, new RegenerationStateReader(), true, new Integer(1)));
        commandsA.add(new QueryResult(4, new CumulativeChargeReader(), true, new Integer(1)));

        // These three setup entries have limit 0, so they are sent only on counter 0 rounds.
        commandsA.add(new QueryResult(6, new SetAllowLongMessagesCommand("761"), true, new Integer(0)));
        commandsA.add(new QueryResult(6, new SetMaxBytesCanReceiveCommand("300000"), true, new Integer(0)));
        commandsA.add(new QueryResult(6, new SetCanFlowControlCommand("1"), true, new Integer(0)));
        commandsA.add(new QueryResult(6, new SetHeaderCommand("761"), true, new Integer(5)));
        commandsA.add(new QueryResult(6, new BatteryStateReader(), true, new Integer(5)));
        // Limit 50 is a multiple of the header's 5, so every round that reads this also resends
        // header 761 just before it.
        commandsA.add(new QueryResult(6, new StateOfChargeReader(), true, new Integer(50)));
        // Current and voltage have limit 0 and are read only on counter 0 rounds.
        commandsA.add(new QueryResult(6, new BatteryCurrentReader(), true, new Integer(0)));
        commandsA.add(new QueryResult(6, new BatteryVoltageReader(), true, new Integer(0)));

        commandsA.add(new QueryResult(8, new SetHeaderCommand("761"), true, new Integer(1)));
        // Starts disabled, but configureForVehicle enables group 8 as a whole for mode 103 on an
        // Outlander or mode 111.
        commandsA.add(new QueryResult(8, new CellVoltagesReader(), false, new Integer(1)));

        commandsA.add(new QueryResult(9, new SetHeaderCommand("761"), true, new Integer(1)));
        commandsA.add(new QueryResult(9, new ModuleTemperaturesReader(), false, new Integer(1)));

        // Header and reader share limit 9, so both go out together on counters 9, 18, 27 and so
        // on.
        commandsA.add(new QueryResult(10, new SetHeaderCommand("724"), true, new Integer(9)));
        commandsA.add(new QueryResult(10, new BalancerStatusReader(), true, new Integer(9)));

        commandsA.add(new QueryResult(11, new SetHeaderCommand("755"), true, new Integer(1)));
        commandsA.add(new QueryResult(11, new FrontMotorReader(), true, new Integer(1)));

        commandsA.add(new QueryResult(12, new SetHeaderCommand("753"), true, new Integer(1)));
        commandsA.add(new QueryResult(12, new AtcuReader(), true, new Integer(1)));

        commandsA.add(new QueryResult(13, new SetHeaderCommand("73C"), true, new Integer(1)));
        commandsA.add(new QueryResult(13, new GeneratorStateReader(), true, new Integer(1)));

        commandsA.add(new QueryResult(14, new SetAllowLongMessagesCommand("7E4"), true, new Integer(5)));
        commandsA.add(new QueryResult(14, new SetMaxBytesCanReceiveCommand("300000"), true, new Integer(5)));
        commandsA.add(new QueryResult(14, new SetCanFlowControlCommand("1"), true, new Integer(5)));
        commandsA.add(new QueryResult(14, new SetHeaderCommand("7E4"), true, new Integer(5)));
        // Filed under groups 22 and 23 rather than 14 so that configureForVehicle can choose one
        // battery reader per model, while both still follow group 14's setup and header.
        commandsA.add(new QueryResult(22, new OptimaBatteryReader(), true, new Integer(5)));
        commandsA.add(new QueryResult(23, new NiroBatteryReader(), true, new Integer(5)));
        commandsA.add(new QueryResult(14, new RemainingTimeReader(), true, new Integer(5)));

        commandsA.add(new QueryResult(15, new SetAllowLongMessagesCommand("7E4"), true, new Integer(1)));
        commandsA.add(new QueryResult(15, new SetMaxBytesCanReceiveCommand("300000"), true, new Integer(1)));
        commandsA.add(new QueryResult(15, new SetCanFlowControlCommand("1"), true, new Integer(1)));
        commandsA.add(new QueryResult(15, new SetHeaderCommand("7E4"), true, new Integer(1)));
        commandsA.add(new QueryResult(15, new CellVoltagesReader(), false, new Integer(1)));
        commandsA.add(new QueryResult(16, new ModuleTemperaturesReader(), false, new Integer(1)));
        commandsA.add(new QueryResult(17, new CellBalanceReader(), false, new Integer(1)));

        commandsA.add(new QueryResult(18, new SetAllowLongMessagesCommand("7E2"), true, new Integer(1)));
        commandsA.add(new QueryResult(18, new SetMaxBytesCanReceiveCommand("300000"), true, new Integer(1)));
        commandsA.add(new QueryResult(18, new SetCanFlowControlCommand("1"), true, new Integer(1)));
        commandsA.add(new QueryResult(18, new SetHeaderCommand("7E2"), true, new Integer(1)));
        commandsA.add(new QueryResult(18, new ObcTemperatureReader(), true, new Integer(1)));

        commandsA.add(new QueryResult(19, new SetAllowLongMessagesCommand("7E3"), true, new Integer(1)));
        commandsA.add(new QueryResult(19, new SetMaxBytesCanReceiveCommand("300000"), true, new Integer(1)));
        commandsA.add(new QueryResult(19, new SetCanFlowControlCommand("1"), true, new Integer(1)));
        commandsA.add(new QueryResult(19, new SetHeaderCommand("7E3"), true, new Integer(1)));
        commandsA.add(new QueryResult(19, new BmsTemperatureReader(), true, new Integer(1)));

        commandsA.add(new QueryResult(21, new SetAllowLongMessagesCommand("7C6"), true, new Integer(9)));
        commandsA.add(new QueryResult(21, new SetMaxBytesCanReceiveCommand("300000"), true, new Integer(9)));
        commandsA.add(new QueryResult(21, new SetCanFlowControlCommand("1"), true, new Integer(9)));
        commandsA.add(new QueryResult(21, new SetHeaderCommand("7C6"), true, new Integer(9)));
        commandsA.add(new QueryResult(21, new GmcReader(), true, new Integer(9)));
        return commandsA;
    }

    /**
     * The unsynchronized first test skips the lock once the instance exists. The second test,
     * inside the lock, stops two racing threads from each building a table.
     */
    public static VehicleCommands getInstance() {
        if (instance == null) {
            synchronized (VehicleCommands.class) {
                if (instance == null) instance = new VehicleCommands();
            }
        }
        return instance;
    }

    /**
     * Sets the flag on every entry of the group, headers and setup commands included. A group
     * number with no entries changes nothing.
     */
    public static void setGroupEnabled(int group, boolean enable) {
        for (int i = 0; i < commands.size(); i++)
            if (commands.get(i).getGroup() == group)
                commands.get(i).setEnabled(enable);
    }

    /**
     * vehicle must not be null, because the switch below throws NullPointerException on it. For
     * vehicles in neither family list, modes 111 and 112 fall through to the full reset like any
     * other mode.
     */
    public static void configureForVehicle(BatteryType vehicle, int chargeMode) {
        // Modes 111 and 112 only toggle the extra groups and leave all other groups as they are
        boolean isOutlander = (BatteryType.MITSUBISHI_OUTLANDER_PHEV_MY2013.equals(vehicle) ||
                BatteryType.MITSUBISHI_OUTLANDER_PHEV_MY2013_JAP.equals(vehicle) ||
                BatteryType.MITSUBISHI_OUTLANDER_PHEV_MY2013_AUS.equals(vehicle) ||
                BatteryType.MITSUBISHI_OUTLANDER_PHEV_MY2018_USCAN.equals(vehicle) ||
                BatteryType.MITSUBISHI_OUTLANDER_PHEV_MY2019.equals(vehicle) ||
                BatteryType.MITSUBISHI_OUTLANDER_PHEV_MY2019_JAP.equals(vehicle) ||
                BatteryType.MITSUBISHI_OUTLANDER_PHEV_MY2019_USCAN.equals(vehicle) ||
                BatteryType.MITSUBISHI_OUTLANDER_PHEV_MY2020_AUS.equals(vehicle));
        // Example: an Outlander with mode 111 turns groups 8 and 9 on and returns at once, so
        // whatever an earlier call enabled keeps running beside them. Mode 112 turns the same two
        // groups off.
        if (isOutlander) {
            if (chargeMode == 111 || chargeMode == 112) {
                boolean enField = chargeMode == 111;
                setGroupEnabled(8, enField);
                setGroupEnabled(9, enField);
                return;
            }
        }
        boolean isKiaOrHyundai = (BatteryType.KIA_OPTIMA_PHEV_MY2017.equals(vehicle) ||
                BatteryType.KIA_OPTIMA_SW_PHEV_MY2017.equals(vehicle) ||
                BatteryType.KIA_NIRO_PHEV_MY2018.equals(vehicle) ||
                BatteryType.KIA_NIRO_PHEV_MY2019.equals(vehicle) ||
                BatteryType.KIA_XCEED_PHEV_MY2020.equals(vehicle) ||
                BatteryType.KIA_OPTIMA_HEV_MY2017.equals(vehicle) ||
                BatteryType.KIA_NIRO_HEV_MY2017.equals(vehicle) ||
                BatteryType.KIA_OPTIMA_HEV_MY2018.equals(vehicle) ||
                BatteryType.HYUNDAI_SONATA_PHEV_MY2016.equals(vehicle) ||
                BatteryType.HYUNDAI_IONIQ_PHEV_MY2017.equals(vehicle) ||
                BatteryType.HYUNDAI_IONIQ_PHEV_MY2020.equals(vehicle) ||
                BatteryType.HYUNDAI_SONATA_HEV_MY2016.equals(vehicle) ||
                BatteryType.HYUNDAI_IONIQ_HEV_MY2017.equals(vehicle) ||
                BatteryType.HYUNDAI_SONATA_HEV_MY2018.equals(vehicle));
        if (isKiaOrHyundai) {
            if (chargeMode == 111 || chargeMode == 112) {
                boolean enField = chargeMode == 111;
                setGroupEnabled(15, enField);
                setGroupEnabled(16, enField);
                setGroupEnabled(17, enField);
                setGroupEnabled(20, enField);
                return;
            }
        }
        // Full reset: every entry is disabled before the switch enables this vehicle's groups, so
        // no setting from an earlier call carries over.
        for (int i = 0; i < commands.size(); i++) {
            commands.get(i).setEnabled(false);
        }
        setGroupEnabled(1, false);

        // A BatteryType with no case here leaves every command disabled.
        switch (vehicle) {
            case MITSUBISHI_OUTLANDER_PHEV_MY2013:
            case MITSUBISHI_OUTLANDER_PHEV_MY2013_JAP:
            case MITSUBISHI_OUTLANDER_PHEV_MY2013_AUS:
            case MITSUBISHI_OUTLANDER_PHEV_MY2018_USCAN:
            case MITSUBISHI_OUTLANDER_PHEV_MY2019:
            case MITSUBISHI_OUTLANDER_PHEV_MY2019_JAP:
            case MITSUBISHI_OUTLANDER_PHEV_MY2019_USCAN:
            case MITSUBISHI_OUTLANDER_PHEV_MY2020_AUS:
                logger.logDebug(TAG, "Setting running group commands for Outlander..");
                setGroupEnabled(6, true);
                setGroupEnabled(10, true);
                // Outlander outcome by mode: 103 gives groups 6, 10, 8 and 9. Mode 102 gives 6,
                // 10, 2, 11 and 12. Any other mode, such as 101, adds 3 and 13 to the 102 set.
                setGroupEnabled(8, (chargeMode == 103));
                setGroupEnabled(9, (chargeMode == 103));
                setGroupEnabled(2, (chargeMode != 103));
                setGroupEnabled(7, (chargeMode != 103));
                setGroupEnabled(11, (chargeMode != 103));
                setGroupEnabled(12, (chargeMode != 103));
                setGroupEnabled(3, (chargeMode != 103 && chargeMode != 102));
                setGroupEnabled(13, (chargeMode != 103 && chargeMode != 102));
                break;
            case KIA_OPTIMA_PHEV_MY2017:
            case KIA_OPTIMA_SW_PHEV_MY2017:
            case KIA_NIRO_PHEV_MY2018:
            case KIA_NIRO_PHEV_MY2019:
            case KIA_XCEED_PHEV_MY2020:
            case KIA_OPTIMA_HEV_MY2017:
            case KIA_NIRO_HEV_MY2017:
            case KIA_OPTIMA_HEV_MY2018:
                logger.logDebug(TAG, "Setting running group commands for KIA..");
                setGroupEnabled(3, (chargeMode != 103 && chargeMode != 102));
                // The inner switch picks the battery reader by model, group 22 for Optima and
                // XCeed and group 23 for Niro. Both reuse group 14's header.
                switch (vehicle) {
                    case KIA_OPTIMA_PHEV_MY2017:
                    case KIA_OPTIMA_SW_PHEV_MY2017:
                    case KIA_XCEED_PHEV_MY2020:
                    case KIA_OPTIMA_HEV_MY2017:
                    case KIA_OPTIMA_HEV_MY2018:
                        setGroupEnabled(22, true);
                        break;
                    case KIA_NIRO_PHEV_MY2018:
                    case KIA_NIRO_PHEV_MY2019:
                    case KIA_NIRO_HEV_MY2017:
                        setGroupEnabled(23, true);
                        break;
                    default:
                        break;
                }
                setGroupEnabled(14, true);
                setGroupEnabled(21, true);
                setGroupEnabled(2, (chargeMode != 103));
                // Mode 103 swaps the drive-time groups 2, 18 and 19 for groups 15 to 17, while
                // groups 14 and 21 stay on in every mode.
                setGroupEnabled(15, (chargeMode == 103));
                setGroupEnabled(16, (chargeMode == 103));
                setGroupEnabled(17, (chargeMode == 103));
                setGroupEnabled(20, (chargeMode == 103));
                setGroupEnabled(18, (chargeMode != 103));
                setGroupEnabled(19, (chargeMode != 103));
                break;
            case HYUNDAI_SONATA_PHEV_MY2016:
            case HYUNDAI_IONIQ_PHEV_MY2017:
            case HYUNDAI_IONIQ_PHEV_MY2020:
            case HYUNDAI_SONATA_HEV_MY2016:
            case HYUNDAI_IONIQ_HEV_MY2017:
            case HYUNDAI_SONATA_HEV_MY2018:
                logger.logDebug(TAG, "Setting running group commands for Hyundai..");
                // Hyundai uses the same layout as Kia, except that group 4 takes the place of
                // group 3 and every listed model uses group 23's battery reader.
                setGroupEnabled(4, (chargeMode != 103 && chargeMode != 102));
                setGroupEnabled(14, true);
                setGroupEnabled(21, true);
                setGroupEnabled(2, (chargeMode != 103));
                setGroupEnabled(15, (chargeMode == 103));
                setGroupEnabled(16, (chargeMode == 103));
                setGroupEnabled(17, (chargeMode == 103));
                setGroupEnabled(20, (chargeMode == 103));
                setGroupEnabled(18, (chargeMode != 103));
                setGroupEnabled(19, (chargeMode != 103));
                setGroupEnabled(23, true);
                break;
            case UNKNOWN:
                logger.logDebug(TAG, "Setting running group commands for Unknown..");
                // Only group 1 runs here: header, protocol detection and VIN.
                setGroupEnabled(1, true);
                break;
            default:
                break;
        }
    }
}
