/*
 * Loads battery records from BatteryLogStore into batteries and copies them into visibleBatteries,
 * which is the list object the BatteryListAdapter shows. applyFilter narrows that same object
 * whenever the SOC switch changes, and every change ends with notifyDataSetChanged. A long press
 * stores the row index in selectedPosition. The delete and resync methods read it later, so they
 * only act correctly after onCreateContextMenu or onContextItemSelected has set it. A tap builds a
 * fresh detail dialog whose visible rows depend on the model parsed from the record's VIN, and
 * whose figures are derived from the record's fields with a dash shown for absent values.
 */
package phev.watchdog.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import phev.watchdog.R;
import phev.watchdog.io.ScreenCapture;
import phev.watchdog.widget.DialogFactory;
import phev.watchdog.widget.ToastHelper;

import app.battery.BatteryData;
import app.battery.BatteryLogStore;
import app.stats.NumberUtils;
import app.status.UnitConversion;
import app.util.DebugLogger;
import app.vehicle.spec.VehicleSpecs;
import app.vehicle.model.BatteryType;
import app.obd.core.data.TripColumn;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Lists stored battery records, optionally limited to one VIN, with a switch that filters by
 * record type. Tapping a row opens a details dialog; long-pressing offers delete, delete-all and
 * resync. Delete actions are confirmed through DialogFactory, whose answer arrives in
 * onDialogResult.
 */
public class BatteryListActivity extends Activity implements DialogFactory.DialogResultListener
{
    /**
     * Log tag for the debug logger; it is used only in onResume.
     */
    private final static String TAG = BatteryListActivity.class.getName();

    /**
     * Shared logger instance, taken once when the activity is constructed.
     */
    private DebugLogger logger = DebugLogger.getInstance();

    /**
     * Store singleton fetched in onCreate; it stays null until then, so no list or dialog action
     * may run before onCreate.
     */
    private BatteryLogStore database = null;

    /**
     * Every record matching the activity's VIN filter, in store order. It is re-read after each
     * successful delete and is the only source applyFilter copies from.
     */
    private List<BatteryData> batteries;
    /**
     * Rows the adapter displays. Item clicks, context-menu positions and selectedPosition all
     * index into this list, not into batteries.
     */
    private List<BatteryData> visibleBatteries;
    /**
     * Adapter built once in onCreate over visibleBatteries; callers must notify it after any
     * change to that list.
     */
    private BatteryListAdapter adapter = null;

    /**
     * Default shared preferences. They hold the SOC switch state as the string "1" or "0" and the
     * sync option as a boolean.
     */
    private SharedPreferences preferences;

    /**
     * Screenshot helper created in onCreate and used only by the floating button.
     */
    private ScreenCapture screenshotSaver;

    /**
     * VIN to filter by; an empty string means no filter, so records of all vehicles are listed.
     */
    private String vin = "";

    /**
     * Index into visibleBatteries of the long-pressed row, set in both context-menu callbacks. It
     * stays set while a confirmation dialog is open, so deleteBattery and deleteAllBatteries act
     * on the row that was pressed.
     */
    private int selectedPosition;


    @Override
    protected void attachBaseContext(Context newBase)
    {
        // The wrapped context applies the Calligraphy font settings to views inflated later,
        // including the layouts in onCreate and the detail dialog.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /*
     * Results from alert dialogs
     */
    @Override
    public void onDialogResult(int dialogId, boolean positiveResult, String textValue)
    {
        // removeDialog discards the managed dialog for this id on either answer, so the next
        // showDialog with the same id calls onCreateDialog again instead of reusing the old
        // instance.
        removeDialog(dialogId);

        // A negative answer ends here with nothing deleted and no list change.
        if (!positiveResult)
        {
            return;
        }

        // The ids match those chosen in onContextItemSelected; any other id is ignored after the
        // dialog is removed.
        switch (dialogId)
        {
            case 8: // delete the selected record
                deleteBattery();
                break;

            case 9: // delete all records of the selected vehicle
                deleteAllBatteries();
                break;
        }
    }


    /**
     * Deletes every stored record whose VIN equals that of the selected row, which can differ from
     * the activity's own vin. When the list shows all vehicles, only the pressed row's vehicle
     * loses its records.
     */
    protected void deleteAllBatteries()
    {

        // selectedPosition must still be a valid index here; an out-of-range value throws
        // IndexOutOfBoundsException before anything is deleted.
        BatteryData battery = visibleBatteries.get(selectedPosition);

        // sqlEscapeString quotes the VIN and doubles any single quote inside it, so a VIN of X1
        // gives the clause VIN='X1'.
        if (database.deleteRecords2("VIN=" + DatabaseUtils.sqlEscapeString(battery.getVin())))
        {
            // The reload keeps the activity's own VIN filter; an empty vin reads every record. The
            // visible list is then refiltered with the switch's current state.
            batteries = database.readRecords2(null,(vin.equals("")) ? "" : TripColumn.VIN.name() + "=" + DatabaseUtils.sqlEscapeString(vin), null, null, null, null);

            // The filter follows the live switch state rather than the preference. The switch
            // listener writes both together, so they agree.
            applyFilter(((Switch) findViewById(R.id.swtShowSOC)).isChecked());

            // Notifying after applyFilter lets the adapter redraw from the rebuilt list in one
            // pass.
            adapter.notifyDataSetChanged();
        }
        else
        {
            // On failure both lists are left as they were, so the rows stay on screen.
            new ToastHelper(this).showToast(R.drawable.ic_warning, getString(R.string.message_failed_delete));
        }
    }


    /**
     * Deletes one record by its ID. It removes only that row from visibleBatteries instead of
     * refiltering, since no other row is affected.
     */
    protected void deleteBattery()
    {

        BatteryData battery = visibleBatteries.get(selectedPosition);

        // The record ID is numeric, so it is concatenated without quoting, for example "ID = 42".
        if (database.deleteRecords2("ID = " + battery.getRecordId()))
        {
            // Re-reading batteries keeps the deleted record out of later applyFilter calls. The
            // ternary is the same VIN filter as in onCreate, with the test inverted.
            batteries = database.readRecords2(null,(!vin.equals("")) ? TripColumn.VIN.name() + "=" + DatabaseUtils.sqlEscapeString(vin) : "", null, null, null, null);

            // remove(int) removes by index, so later rows shift up by one. selectedPosition is not
            // reset, and the next long press sets it again.
            visibleBatteries.remove(selectedPosition);
            adapter.notifyDataSetChanged();
        }
        else
        {
            // A failed delete leaves both lists and the screen unchanged.
            new ToastHelper(this).showToast(R.drawable.ic_warning, getString(R.string.message_failed_delete));
        }
    }


    /**
     * Runs straight from the context menu with no confirmation. The menu item is visible only
     * while the sync-to-server preference is on.
     */
    protected void resyncBattery()
    {
        BatteryData battery = visibleBatteries.get(selectedPosition);

        // Clears the synced flag and writes the record back. A failed write shows a toast, but the
        // in-memory flag stays cleared.
        battery.setSynced(false);
        // updateRecord reports success as a boolean. On success nothing on screen changes, because
        // the list does not show the flag.
        if (!database.updateRecord(battery))
        {
            new ToastHelper(this).showToast(R.drawable.ic_warning, getString(R.string.message_failed_resync));
        }
    }

    /**
     * Rebuilds visibleBatteries in place because the adapter holds this same list object;
     * assigning a new list would leave the adapter on the old one. Callers notify the adapter
     * afterwards. With SOC rows off, only records of type 1 or 4 remain.
     */
    protected void applyFilter(boolean showSoc)
    {
        // Clearing first means records removed from batteries by a delete do not survive in the
        // visible list.
        visibleBatteries.clear();

        // With SOC rows shown, the visible list is a full copy in the same order as batteries.
        if (showSoc)
        {
            visibleBatteries.addAll(batteries);
        }
        else
        {
            // The loop keeps the order of batteries, so rows do not reorder when the switch is
            // toggled.
            for (int idx = 0; idx < batteries.size();idx++)
            {
                // For records of types 1, 2, 4 and 3 in that order, only the first and third are
                // kept.
                if ((batteries.get(idx).getRecordType() == 1)||(batteries.get(idx).getRecordType() == 4))
                {
                    visibleBatteries.add(batteries.get(idx));
                }
            }
        }
    }

    /**
     * Builds a new detail dialog for one record on every tap; it is not a managed dialog, so
     * nothing caches it. The rows it keeps depend on the model parsed from the record's VIN and on
     * its record type, and each value that fails its own test shows the dash string.
     */
    protected void showBatteryDetails(BatteryData battery)
    {

        LayoutInflater inflater = this.getLayoutInflater();
        // No root is given because the AlertDialog supplies the parent once the view is set on the
        // builder.
        View dialogView = inflater.inflate(R.layout.dialog_battery_detail, null, false);

        // Each value view sits inside the matching llyAbout row layout found below; the ids must
        // exist in dialog_battery_detail or the later setText calls fail.
        TextView aboutBatteryDate = (TextView) dialogView.findViewById(R.id.tvwAboutBatteryDate);
        TextView aboutBatteryOdometer = (TextView) dialogView.findViewById(R.id.tvwAboutBatteryOdometer);
        TextView aboutBatterySOCAndDisplay = (TextView) dialogView.findViewById(R.id.tvwAboutBatterySOCAndDisplay);
        TextView aboutBatterySOH = (TextView) dialogView.findViewById(R.id.tvwAboutBatterySOH);
        TextView aboutBatterySOHFromDelivery = (TextView) dialogView.findViewById(R.id.tvwAboutBatterySOHFromDelivery);
        TextView aboutBatteryCapacity = (TextView) dialogView.findViewById(R.id.tvwAboutBatteryCapacity);
        TextView aboutBatteryChargings = (TextView) dialogView.findViewById(R.id.tvwAboutBatteryChargings);
        TextView aboutBatteryUsage = (TextView) dialogView.findViewById(R.id.tvwAboutBatteryUsage);
        TextView aboutBatteryEVTraveled = (TextView) dialogView.findViewById(R.id.tvwAboutBatteryEVTraveled);
        TextView aboutBatteryCycles = (TextView) dialogView.findViewById(R.id.tvwAboutBatteryCycles);
        TextView aboutBatteryAge = (TextView) dialogView.findViewById(R.id.tvwAboutBatteryAge);
        TextView aboutBatteryOperatingTime = (TextView) dialogView.findViewById(R.id.tvwAboutBatteryOperatingTime);
        TextView aboutBatteryCycleDeter = (TextView) dialogView.findViewById(R.id.tvwAboutBatteryCycleDeter);
        TextView aboutBatterySecularDeter = (TextView) dialogView.findViewById(R.id.tvwAboutBatterySecularDeter);
        TextView aboutBMUBatteryCycleDeter = (TextView) dialogView.findViewById(R.id.tvwAboutBMUBatteryCycleDeter);
        TextView aboutBMUBatterySecularDeter = (TextView) dialogView.findViewById(R.id.tvwAboutBMUBatterySecularDeter);
        TextView aboutBatteryCurrent = (TextView) dialogView.findViewById(R.id.tvwAboutBatteryCurrent);
        TextView aboutBatteryVoltage = (TextView) dialogView.findViewById(R.id.tvwAboutBatteryVoltage);
        TextView aboutBatteryMaxInputOutputPower = (TextView) dialogView.findViewById(R.id.tvwAboutBatteryMaxInputOutputPower);
        TextView aboutBatteryMinCellVoltage = (TextView) dialogView.findViewById(R.id.tvwAboutBatteryMinCellVoltage);
        TextView aboutBatteryMaxCellVoltage = (TextView) dialogView.findViewById(R.id.tvwAboutBatteryMaxCellVoltage);
        TextView aboutBatteryAverageCellVoltage = (TextView) dialogView.findViewById(R.id.tvwAboutBatteryAverageCellVoltage);
        TextView aboutBatteryDiffCellVoltage = (TextView) dialogView.findViewById(R.id.tvwAboutBatteryDiffCellVoltage);
        TextView aboutBatteryTargetCellVoltage = (TextView) dialogView.findViewById(R.id.tvwAboutBatteryTargetCellVoltage);
        TextView aboutBatteryMinMaxDiffCellIntResistance = (TextView) dialogView.findViewById(R.id.tvwAboutBatteryMinMaxDiffCellIntResistance);
        TextView aboutBatteryIsolationResistance =
        		(TextView) dialogView.findViewById(R.id.tvwAboutBatteryIsolationResistance);
        TextView aboutBatteryMinModuleTemperature = (TextView) dialogView.findViewById(R.id.tvwAboutBatteryMinModuleTemperature);
        TextView aboutBatteryMaxModuleTemperature = (TextView) dialogView.findViewById(R.id.tvwAboutBatteryMaxModuleTemperature);
        TextView aboutBatteryMinMaxTemperature = (TextView) dialogView.findViewById(R.id.tvwAboutBatteryMinMaxTemperature);
        TextView aboutBatteryBMUIGCTPowerSupply = (TextView) dialogView.findViewById(R.id.tvwAboutBatteryBMUIGCTPowerSupply);
        // The view id here carries "Aux" while the matching row layout id does not; both must stay
        // as written to match the layout file.
        TextView aboutBatteryInverterPowerSupply = (TextView) dialogView.findViewById(R.id.tvwAboutBatteryAuxInverterPowerSupply);
        TextView aboutBatteryCoolingFanPWMOutput = (TextView) dialogView.findViewById(R.id.tvwAboutBatteryCoolingFanPWMOutput);

        // Row layouts do two jobs: they are the tap targets for tooltips and the units hidden per
        // model below.
        LinearLayout batterySOCAndDisplayLayout = (LinearLayout) dialogView.findViewById(R.id.llyAboutBatterySOCAndDisplay);
        LinearLayout batterySOHLayout = (LinearLayout) dialogView.findViewById(R.id.llyAboutBatterySOH);
        LinearLayout batterySOHFromDeliveryLayout = (LinearLayout) dialogView.findViewById(R.id.llyAboutBatterySOHFromDelivery);
        LinearLayout batteryCapacityLayout = (LinearLayout) dialogView.findViewById(R.id.llyAboutBatteryCapacity);
        LinearLayout batteryChargingsLayout = (LinearLayout) dialogView.findViewById(R.id.llyAboutBatteryChargings);
        LinearLayout batteryUsageLayout = (LinearLayout) dialogView.findViewById(R.id.llyAboutBatteryUsage);
        LinearLayout batteryEVTraveledLayout = (LinearLayout) dialogView.findViewById(R.id.llyAboutBatteryEVTraveled);
        LinearLayout batteryCyclesLayout = (LinearLayout) dialogView.findViewById(R.id.llyAboutBatteryCycles);
        LinearLayout batteryAgeLayout = (LinearLayout) dialogView.findViewById(R.id.llyAboutBatteryAge);
        LinearLayout batteryOperatingTimeLayout = (LinearLayout) dialogView.findViewById(R.id.llyAboutBatteryOperatingTime);
        LinearLayout batteryCycleDeterLayout = (LinearLayout) dialogView.findViewById(R.id.llyAboutBatteryCycleDeter);
        LinearLayout batterySecularDeterLayout = (LinearLayout) dialogView.findViewById(R.id.llyAboutBatterySecularDeter);
        LinearLayout BMUBatteryCycleDeterLayout = (LinearLayout) dialogView.findViewById(R.id.llyAboutBMUBatteryCycleDeter);
        LinearLayout BMUBatterySecularDeterLayout = (LinearLayout) dialogView.findViewById(R.id.llyAboutBMUBatterySecularDeter);
        LinearLayout batteryCurrentLayout = (LinearLayout) dialogView.findViewById(R.id.llyAboutBatteryCurrent);
        LinearLayout batteryVoltageLayout = (LinearLayout) dialogView.findViewById(R.id.llyAboutBatteryVoltage);
        LinearLayout batteryMaxInputOutputPowerLayout = (LinearLayout) dialogView.findViewById(R.id.llyAboutBatteryMaxInputOutputPower);
        LinearLayout batteryMinCellVoltageLayout = (LinearLayout) dialogView.findViewById(R.id.llyAboutBatteryMinCellVoltage);
        LinearLayout batteryMaxCellVoltageLayout = (LinearLayout) dialogView.findViewById(R.id.llyAboutBatteryMaxCellVoltage);
        LinearLayout batteryAverageCellVoltageLayout = (LinearLayout) dialogView.findViewById(R.id.llyAboutBatteryAverageCellVoltage);
        LinearLayout batteryDiffCellVoltageLayout = (LinearLayout) dialogView.findViewById(R.id.llyAboutBatteryDiffCellVoltage);
        LinearLayout batteryTargetCellVoltageLayout = (LinearLayout) dialogView.findViewById(R.id.llyAboutBatteryTargetCellVoltage);
        LinearLayout batteryMinMaxDiffCellIntResistanceLayout = (LinearLayout) dialogView.findViewById(R.id.llyAboutBatteryMinMaxDiffCellIntResistance);
        LinearLayout batteryIsolationResistanceLayout =
        		(LinearLayout) dialogView.findViewById(R.id.llyAboutBatteryIsolationResistance);
        LinearLayout batteryMinModuleTemperatureLayout = (LinearLayout) dialogView.findViewById(R.id.llyAboutBatteryMinModuleTemperature);
        LinearLayout batteryMaxModuleTemperatureLayout = (LinearLayout) dialogView.findViewById(R.id.llyAboutBatteryMaxModuleTemperature);
        LinearLayout batteryMinMaxTemperatureLayout = (LinearLayout) dialogView.findViewById(R.id.llyAboutBatteryMinMaxTemperature);
        LinearLayout batteryBMUIGCTPowerSupplyLayout = (LinearLayout) dialogView.findViewById(R.id.llyAboutBatteryBMUIGCTPowerSupply);
        LinearLayout batteryInverterPowerSupplyLayout = (LinearLayout) dialogView.findViewById(R.id.llyAboutBatteryInverterPowerSupply);
        LinearLayout batteryCoolingFanPWMOutputLayout = (LinearLayout) dialogView.findViewById(R.id.llyAboutBatteryCoolingFanPWMOutput);

        // Each row follows this pattern: a tap shows a tooltip above the row's info icon.
        // view.findViewById searches only the tapped row, so the ivwAbout icon must sit inside
        // that row.
        batterySOCAndDisplayLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                new SimpleTooltip.Builder(BatteryListActivity.this).anchorView(view.findViewById(R.id.ivwAboutBatterySOCAndDisplay)).text(getString(R.string.tooltip_state_of_charge_and_display)).contentView(R.layout.simpletooltip_custom, R.id.simpletooltip_text).gravity(Gravity.TOP)
                        .build().show();
            }
        });


        // The same tooltip pattern repeats for every row below; only the anchor icon id and the
        // tooltip string change.
        batterySOHLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                new SimpleTooltip.Builder(BatteryListActivity.this)
                        .anchorView(view.findViewById(R.id.ivwAboutBatterySOH))
                        .text(getString(R.string.tooltip_state_of_health))
                        .contentView(R.layout.simpletooltip_custom, R.id.simpletooltip_text)
                        .gravity(Gravity.TOP)
                        .build()
                        .show();
            }
        });

        batterySOHFromDeliveryLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                new SimpleTooltip.Builder(BatteryListActivity.this)
                        .anchorView(view.findViewById(R.id.ivwAboutBatterySOHFromDelivery))
                        .text(getString(R.string.tooltip_delivery_state_of_health))
                        .contentView(R.layout.simpletooltip_custom, R.id.simpletooltip_text)
                        .gravity(Gravity.TOP)
                        .build()
                        .show();
            }
        });

        batteryCapacityLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                new SimpleTooltip.Builder(BatteryListActivity.this)
                        .anchorView(view.findViewById(R.id.ivwAboutBatteryCapacity))
                        .text(getString(R.string.tooltip_capacity))
                        .contentView(R.layout.simpletooltip_custom, R.id.simpletooltip_text)
                        .gravity(Gravity.TOP)
                        .build()
                        .show();
            }
        });

        batteryChargingsLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                new SimpleTooltip.Builder(BatteryListActivity.this)
                        .anchorView(view.findViewById(R.id.ivwAboutBatteryChargings))
                        .text(getString(R.string.tooltip_battery_chargings))
                        .contentView(R.layout.simpletooltip_custom, R.id.simpletooltip_text)
                        .gravity(Gravity.TOP)
                        .build()
                        .show();
            }
        });

        batteryUsageLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                new SimpleTooltip.Builder(BatteryListActivity.this)
                        .anchorView(view.findViewById(R.id.ivwAboutBatteryUsage))
                        .text(getString(R.string.tooltip_battery_usage))
                        .contentView(R.layout.simpletooltip_custom, R.id.simpletooltip_text)
                        .gravity(Gravity.TOP)
                        .build()
                        .show();
            }
        });

        batteryEVTraveledLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                new SimpleTooltip.Builder(BatteryListActivity.this)
                        .anchorView(view.findViewById(R.id.ivwAboutBatteryEVTraveled))
                        .text(getString(R.string.tooltip_battery_ev_traveled))
                        .contentView(R.layout.simpletooltip_custom, R.id.simpletooltip_text)
                        .gravity(Gravity.TOP)
                        .build()
                        .show();
            }
        });

        batteryCyclesLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                new SimpleTooltip.Builder(BatteryListActivity.this)
                        .anchorView(view.findViewById(R.id.ivwAboutBatteryCycles))
                        .text(getString(R.string.tooltip_battery_cycles))
                        .contentView(R.layout.simpletooltip_custom, R.id.simpletooltip_text)
                        .gravity(Gravity.TOP)
                        .build()
                        .show();
            }
        });

        batteryAgeLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                new SimpleTooltip.Builder(BatteryListActivity.this)
                        .anchorView(view.findViewById(R.id.ivwAboutBatteryAge))
                        .text(getString(R.string.tooltip_battery_age))
                        .contentView(R.layout.simpletooltip_custom, R.id.simpletooltip_text)
                        .gravity(Gravity.TOP)
                        .build()
                        .show();
            }
        });

        batteryOperatingTimeLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                new SimpleTooltip.Builder(BatteryListActivity.this)
                        .anchorView(view.findViewById(R.id.ivwAboutBatteryOperatingTime))
                        .text(getString(R.string.tooltip_battery_operating_time))
                        .contentView(R.layout.simpletooltip_custom, R.id.simpletooltip_text)
                        .gravity(Gravity.TOP)
                        .build()
                        .show();
            }
        });

        batteryCycleDeterLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                new SimpleTooltip.Builder(BatteryListActivity.this)
                        .anchorView(view.findViewById(R.id.ivwAboutBatteryCycleDeter))
                        .text(getString(R.string.tooltip_battery_cycle_deter))
                        .contentView(R.layout.simpletooltip_custom, R.id.simpletooltip_text)
                        .gravity(Gravity.TOP)
                        .build()
                        .show();
            }
        });

        batterySecularDeterLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                new SimpleTooltip.Builder(BatteryListActivity.this)
                        .anchorView(view.findViewById(R.id.ivwAboutBatterySecularDeter))
                        .text(getString(R.string.tooltip_battery_secular_deter))
                        .contentView(R.layout.simpletooltip_custom, R.id.simpletooltip_text)
                        .gravity(Gravity.TOP)
                        .build()
                        .show();
            }
        });

        // The two BMU deterioration rows get tooltips here even though the default branch of the
        // model switch hides them.
        BMUBatteryCycleDeterLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                new SimpleTooltip.Builder(BatteryListActivity.this)
                        .anchorView(view.findViewById(R.id.ivwAboutBMUBatteryCycleDeter))
                        .text(getString(R.string.tooltip_bmu_battery_cycle_deter))
                        .contentView(R.layout.simpletooltip_custom, R.id.simpletooltip_text)
                        .gravity(Gravity.TOP)
                        .build()
                        .show();
            }
        });

        BMUBatterySecularDeterLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                new SimpleTooltip.Builder(BatteryListActivity.this)
                        .anchorView(view.findViewById(R.id.ivwAboutBMUBatterySecularDeter))
                        .text(getString(R.string.tooltip_bmu_battery_secular_deter))
                        .contentView(R.layout.simpletooltip_custom, R.id.simpletooltip_text)
                        .gravity(Gravity.TOP)
                        .build()
                        .show();
            }
        });

        batteryCurrentLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                new SimpleTooltip.Builder(BatteryListActivity.this)
                        .anchorView(view.findViewById(R.id.ivwAboutBatteryCurrent))
                        .text(getString(R.string.tooltip_battery_current))
                        .contentView(R.layout.simpletooltip_custom, R.id.simpletooltip_text)
                        .gravity(Gravity.TOP)
                        .build()
                        .show();
            }
        });

        batteryVoltageLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                new SimpleTooltip.Builder(BatteryListActivity.this)
                        .anchorView(view.findViewById(R.id.ivwAboutBatteryVoltage))
                        .text(getString(R.string.tooltip_battery_voltage))
                        .contentView(R.layout.simpletooltip_custom, R.id.simpletooltip_text)
                        .gravity(Gravity.TOP)
                        .build()
                        .show();
            }
        });

        batteryMaxInputOutputPowerLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                new SimpleTooltip.Builder(BatteryListActivity.this)
                        .anchorView(view.findViewById(R.id.ivwAboutBatteryMaxInputOutputPower))
                        .text(getString(R.string.tooltip_battery_in_out_power))
                        .contentView(R.layout.simpletooltip_custom, R.id.simpletooltip_text)
                        .gravity(Gravity.TOP)
                        .build()
                        .show();
            }
        });

        batteryMinCellVoltageLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                new SimpleTooltip.Builder(BatteryListActivity.this)
                        .anchorView(view.findViewById(R.id.ivwAboutBatteryMinCellVoltage))
                        .text(getString(R.string.tooltip_minimum_voltage_cell))
                        .contentView(R.layout.simpletooltip_custom, R.id.simpletooltip_text)
                        .gravity(Gravity.TOP)
                        .build()
                        .show();
            }
        });

        batteryMaxCellVoltageLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                new SimpleTooltip.Builder(BatteryListActivity.this)
                        .anchorView(view.findViewById(R.id.ivwAboutBatteryMaxCellVoltage))
                        .text(getString(R.string.tooltip_maximum_voltage_cell))
                        .contentView(R.layout.simpletooltip_custom, R.id.simpletooltip_text)
                        .gravity(Gravity.TOP)
                        .build()
                        .show();
            }
        });

        batteryAverageCellVoltageLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                new SimpleTooltip.Builder(BatteryListActivity.this)
                        .anchorView(view.findViewById(R.id.ivwAboutBatteryAverageCellVoltage))
                        .text(getString(R.string.tooltip_average_voltage_cell))
                        .contentView(R.layout.simpletooltip_custom, R.id.simpletooltip_text)
                        .gravity(Gravity.TOP)
                        .build()
                        .show();
            }
        });

        batteryDiffCellVoltageLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                new SimpleTooltip.Builder(BatteryListActivity.this)
                        .anchorView(view.findViewById(R.id.ivwAboutBatteryDiffCellVoltage))
                        .text(getString(R.string.tooltip_maximum_diffs_cell))
                        .contentView(R.layout.simpletooltip_custom, R.id.simpletooltip_text)
                        .gravity(Gravity.TOP)
                        .build()
                        .show();
            }
        });

        batteryTargetCellVoltageLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                new SimpleTooltip.Builder(BatteryListActivity.this)
                        .anchorView(view.findViewById(R.id.ivwAboutBatteryTargetCellVoltage))
                        .text(getString(R.string.tooltip_target_voltage_cell))
                        .contentView(R.layout.simpletooltip_custom, R.id.simpletooltip_text)
                        .gravity(Gravity.TOP)
                        .build()
                        .show();
            }
        });

        batteryMinMaxDiffCellIntResistanceLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                new SimpleTooltip.Builder(BatteryListActivity.this)
                        .anchorView(view.findViewById(R.id.ivwAboutBatteryMinMaxDiffCellIntResistance))
                        .text(getString(R.string.tooltip_cells_internal_resistance))
                        .contentView(R.layout.simpletooltip_custom, R.id.simpletooltip_text)
                        .gravity(Gravity.TOP)
                        .build()
                        .show();
            }
        });

        // The isolation row's tooltip uses its own icon id, but the value shown in that row comes
        // from the maximum internal resistance further down.
        batteryIsolationResistanceLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                new SimpleTooltip.Builder(BatteryListActivity.this)
                        .anchorView(view.findViewById(R.id.ivwAboutBatteryIsolationResistance))
                        .text(getString(R.string.tooltip_isolation_resistance))
                        .contentView(R.layout.simpletooltip_custom, R.id.simpletooltip_text)
                        .gravity(Gravity.TOP)
                        .build()
                        .show();
            }
        });

        batteryMinModuleTemperatureLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                new SimpleTooltip.Builder(BatteryListActivity.this)
                        .anchorView(view.findViewById(R.id.ivwAboutBatteryMinModuleTemperature))
                        .text(getString(R.string.tooltip_minimum_temperature_module))
                        .contentView(R.layout.simpletooltip_custom, R.id.simpletooltip_text)
                        .gravity(Gravity.TOP)
                        .build()
                        .show();
            }
        });


        batteryMaxModuleTemperatureLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                new SimpleTooltip.Builder(BatteryListActivity.this)
                        .anchorView(view.findViewById(R.id.ivwAboutBatteryMaxModuleTemperature))
                        .text(getString(R.string.tooltip_maximum_temperature_module))
                        .contentView(R.layout.simpletooltip_custom, R.id.simpletooltip_text)
                        .gravity(Gravity.TOP)
                        .build()
                        .show();
            }
        });

        batteryMinMaxTemperatureLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                new SimpleTooltip.Builder(BatteryListActivity.this)
                        .anchorView(view.findViewById(R.id.ivwAboutBatteryMinMaxTemperature))
                        .text(getString(R.string.tooltip_minimum_maximum_temperature))
                        .contentView(R.layout.simpletooltip_custom, R.id.simpletooltip_text)
                        .gravity(Gravity.TOP)
                        .build()
                        .show();
            }
        });


        batteryBMUIGCTPowerSupplyLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                new SimpleTooltip.Builder(BatteryListActivity.this)
                        .anchorView(view.findViewById(R.id.ivwAboutBatteryBMUIGCTPowerSupply))
                        .text(getString(R.string.tooltip_bmu_igct_power_supply))
                        .contentView(R.layout.simpletooltip_custom, R.id.simpletooltip_text)
                        .gravity(Gravity.TOP)
                        .build()
                        .show();
            }
        });

        // The anchor id includes "Aux", matching the text view id above rather than the row
        // layout's id.
        batteryInverterPowerSupplyLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                new SimpleTooltip.Builder(BatteryListActivity.this)
                        .anchorView(view.findViewById(R.id.ivwAboutBatteryAuxInverterPowerSupply))
                        .text(getString(R.string.tooltip_aux_inverter_power_supply))
                        .contentView(R.layout.simpletooltip_custom, R.id.simpletooltip_text)
                        .gravity(Gravity.TOP)
                        .build()
                        .show();
            }
        });

        batteryCoolingFanPWMOutputLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                new SimpleTooltip.Builder(BatteryListActivity.this)
                        .anchorView(view.findViewById(R.id.ivwAboutBatteryCoolingFanPWMOutput))
                        .text(getString(R.string.tooltip_cooling_fan_pwm_output_power))
                        .contentView(R.layout.simpletooltip_custom, R.id.simpletooltip_text)
                        .gravity(Gravity.TOP)
                        .build()
                        .show();
            }
        });

        // The model comes from the record's own VIN, so a list of all vehicles lays out and
        // scales each record for its own model.
        BatteryType model = VehicleSpecs.parseModelFromVin(battery.getVin());

        // The listed models keep the BMU deterioration, age, module temperature, resistance and
        // BMU/IGCT rows, and hide the other four. Every model not listed takes the default branch,
        // which hides roughly the opposite set.
        switch (model)
        {
            case MITSUBISHI_OUTLANDER_PHEV_MY2018_USCAN:
            case MITSUBISHI_OUTLANDER_PHEV_MY2019:
            case MITSUBISHI_OUTLANDER_PHEV_MY2019_JAP:
            case MITSUBISHI_OUTLANDER_PHEV_MY2019_USCAN:
            case MITSUBISHI_OUTLANDER_PHEV_MY2020_AUS:
            case MITSUBISHI_OUTLANDER_PHEV_MY2013:
            case MITSUBISHI_OUTLANDER_PHEV_MY2013_JAP:
            case MITSUBISHI_OUTLANDER_PHEV_MY2013_AUS:
                // These four rows have counterparts kept here: operating time pairs with age, and
                // the inverter supply pairs with BMU/IGCT. Both rows of a pair show the same
                // value.
                batteryInverterPowerSupplyLayout.setVisibility(View.GONE);
                batteryMinMaxTemperatureLayout.setVisibility(View.GONE);
                batteryIsolationResistanceLayout.setVisibility(View.GONE);
                batteryOperatingTimeLayout.setVisibility(View.GONE);

                // A record type of 4 is one of the two types applyFilter keeps when SOC rows are
                // off. Such records hide nearly every row, plus the whole cell and other tables.
                if (battery.getRecordType() == 4)
                {
                    batteryChargingsLayout.setVisibility(View.GONE);
                    batteryUsageLayout.setVisibility(View.GONE);
                    batteryEVTraveledLayout.setVisibility(View.GONE);
                    batteryAgeLayout.setVisibility(View.GONE);
                    batteryCyclesLayout.setVisibility(View.GONE);
                    batteryCycleDeterLayout.setVisibility(View.GONE);
                    batterySecularDeterLayout.setVisibility(View.GONE);
                    BMUBatteryCycleDeterLayout.setVisibility(View.GONE);
                    BMUBatterySecularDeterLayout.setVisibility(View.GONE);
                    batteryVoltageLayout.setVisibility(View.GONE);
                    batteryMaxInputOutputPowerLayout.setVisibility(View.GONE);
                    batteryCurrentLayout.setVisibility(View.GONE);
                    dialogView.findViewById(R.id.tlyAboutBatteryCells).setVisibility(View.GONE);
                    dialogView.findViewById(R.id.tlyAboutBatteryOther).setVisibility(View.GONE);
                }
                break;

            // Models outside the list show operating time, the combined min/max temperature and
            // the inverter supply instead of the rows hidden here.
            default:
                BMUBatterySecularDeterLayout.setVisibility(View.GONE);
                BMUBatteryCycleDeterLayout.setVisibility(View.GONE);
                batteryAgeLayout.setVisibility(View.GONE);
                batteryBMUIGCTPowerSupplyLayout.setVisibility(View.GONE);
                batteryMinModuleTemperatureLayout.setVisibility(View.GONE);
                batteryMaxModuleTemperatureLayout.setVisibility(View.GONE);
                batteryMinMaxDiffCellIntResistanceLayout.setVisibility(View.GONE);
                break;
        }

        // Unit system 0 means kilometres and Celsius; any other value switches to miles and
        // Fahrenheit.
        int unitSystem = ConfigActivity.getUnitSystem();
        float factor = 1f;
        // Unit strings are appended with no space, so an odometer of 12000 in unit system 0 reads
        // "12000km".
        String unit = "km";
        String unitTemperature = "°";

        if (unitSystem != 0)
        {
            factor = (float) UnitConversion.KILOMETER_TO_MILE.getFactor();
            unit = "mi";
            unitTemperature += "F";
        }
        else
        {
            unitTemperature += "C";
        }

        // The dash replaces any value that fails its test below. Most tests require a value above
        // zero; a few accept zero or anything but -9999.
        String dash = getString(R.string.text_dash);

        aboutBatteryDate.setText(battery.getUpdateDate());
        // The odometer is scaled by factor and rounded to a whole number; with unit system 0 the
        // factor is 1 and the value is unchanged.
        aboutBatteryOdometer.setText(String.valueOf(Math.round(battery.getOdometerValue() * factor)) + unit);

        float batterySOC = battery.getStateOfCharge();
        // -9999 is passed to NumberUtils.parseFloatOr as its fallback. The test below treats any
        // negative displayed SOC as absent, while a displayed SOC of 0 is still printed.
        float batterySOCDisplayed = NumberUtils.parseFloatOr(battery.getRawValue(TripColumn.BATTERY_SOC_DISPLAY.name()),-9999);
        float batteryRemainingCharge = battery.getCharge();
        // The text has the form "SOC ( displayed SOC ) % = charge Ah". A SOC or charge of zero or
        // less prints the dash in its place.
        aboutBatterySOCAndDisplay.setText(
                ((batterySOC > 0)? NumberUtils.formatNumber(batterySOC, 1, true):dash)
                        + " ( " + ((batterySOCDisplayed >= 0)?NumberUtils.formatNumber(batterySOCDisplayed,1, true):dash) + " ) % = "
                        + ((batteryRemainingCharge > 0)?NumberUtils.formatNumber(batteryRemainingCharge,1, true):dash)
                        + "Ah");

        float capacityTypeLimit = battery.getTypeLimit();
        // Measured capacity as a percentage of the type limit, to one decimal: 30 over 40 gives
        // 75.0. The energy figure is the type limit times VehicleSpecs.getNominalVoltage(model)
        // divided by 1000, also to one decimal.
        float batterySOH = NumberUtils.roundFloat(battery.getCapacity() / capacityTypeLimit * 100.0f, 1);
        float batterySOHEnergy = NumberUtils.roundFloat(capacityTypeLimit * VehicleSpecs.getNominalVoltage(model) / 1000.0f,1);
        // A type limit of zero or less shows the dash for the Ah part, while the percentage and
        // energy parts are tested separately.
        aboutBatterySOH.setText(((batterySOH > 0)?NumberUtils.formatNumber(batterySOH, 1, true):dash) + "% of " +
                ((capacityTypeLimit > 0)?NumberUtils.formatNumber(capacityTypeLimit,1, true):dash)
                + "Ah ( " + ((batterySOHEnergy > 0)? NumberUtils.formatNumber(batterySOHEnergy,1,true):dash) + "kWh )");


        // Same calculation as the SOH row, but against the type factor: a capacity of 36 over a
        // type factor of 40 gives 90.0.
        float capacityTypeFactor = battery.getTypeFactor();
        float batterySOHFromDelivery = NumberUtils.roundFloat(battery.getCapacity() / capacityTypeFactor * 100.0f, 1);
        float batterySOHFromDeliveryEnergy = NumberUtils.roundFloat(capacityTypeFactor * VehicleSpecs.getNominalVoltage(model) / 1000.0f,1);
        aboutBatterySOHFromDelivery.setText(((batterySOHFromDelivery > 0)?NumberUtils.formatNumber(batterySOHFromDelivery, 1, true):dash) + "% of " +
                ((capacityTypeFactor > 0)?NumberUtils.formatNumber(capacityTypeFactor,1, true):dash)
                + "Ah ( " + ((batterySOHFromDeliveryEnergy > 0)? NumberUtils.formatNumber(batterySOHFromDeliveryEnergy,1,true):dash) + "kWh )");

        float capacity = battery.getCapacity();
        // Unlike the two SOH energies this figure is not rounded first; 40 Ah at a nominal voltage
        // of 300 gives 12 kWh.
        float capacityEnergy = VehicleSpecs.getNominalVoltage(model) * capacity / 1000.0f;
        aboutBatteryCapacity.setText(
                ((capacity > 0)? NumberUtils.formatNumber(capacity, 1, true):dash)
                        + "Ah ( " + ((capacityEnergy > 0)? NumberUtils.formatNumber(capacityEnergy,1, true):dash) + "kWh )");

        // The raw value is divided by 60 and then by 24 in integer arithmetic, so 2880 gives 2.
        // The fallback -9999 gives -166, then -6, which shows the dash.
        int backupTime = Math.round(NumberUtils.parseIntOr(battery.getRawValue(TripColumn.BATTERY_TIME_BACKUP.name()),-9999)/60/24);

        // Age and operating time get the same figure. The model switch keeps exactly one of the
        // two rows, age for the listed models and operating time otherwise.
        aboutBatteryAge.setText((backupTime > 0)? String.valueOf(backupTime) + " days":dash);

        aboutBatteryOperatingTime.setText((backupTime > 0)? String.valueOf(backupTime) + " days":dash);

        float secularDetereoration = 0.0f;

        if (backupTime > 0)
        {
            // The value from getBatteryCapacityAh(model) minus the measured capacity, divided by
            // backupTime. It is computed only when backupTime is positive. Only positive results
            // are shown, to four decimals; zero and negative results show the dash.
            secularDetereoration = (VehicleSpecs.getBatteryCapacityAh(model) - battery.getCapacity()) / backupTime;
        }

        // The ternary mixes a float and a string, so the float is printed as-is after rounding to
        // four places, for example 0.0125Ah.
        aboutBatterySecularDeter.setText(((secularDetereoration > 0)? NumberUtils.roundFloat(secularDetereoration, 4):dash) + "Ah");

        // These raw values are integers holding the bit pattern of a float, which
        // Float.intBitsToFloat below reinterprets. Only positive integers pass the test, and those
        // always have the sign bit clear, so negative floats show the dash. For example,
        // 1065353216 reinterprets as 1.0.
        int cycleDeterioration = NumberUtils.parseIntOr(battery.getRawValue(TripColumn.CAPACITY_CYCLE_DETERIORATION.name()),-9999);
        int secularDeterioration = NumberUtils.parseIntOr(battery.getRawValue(TripColumn.CAPACITY_SECULAR_DETERIORATION.name()),-9999);

        aboutBMUBatteryCycleDeter.setText(((cycleDeterioration > 0)? NumberUtils.roundFloat(Float.intBitsToFloat(cycleDeterioration), 2):dash) + "%");
        aboutBMUBatterySecularDeter.setText(((secularDeterioration > 0)? NumberUtils.roundFloat(Float.intBitsToFloat(secularDeterioration), 2):dash) + "%");

        // Charged amounts from the two charge paths plus the combined charged and discharged
        // amount, each falling back to -9999 when unparsable.
        int AC = NumberUtils.parseIntOr(battery.getRawValue(TripColumn.ACDC_CHARGED_CURRENT.name()),-9999);
        int DC = NumberUtils.parseIntOr(battery.getRawValue(TripColumn.DCDC_CHARGED_CURRENT.name()),-9999);
        int accumulatedCharge = NumberUtils.parseIntOr(battery.getRawValue(TripColumn.CHARGED_DISCHARGED_CURRENT.name()),-9999);
        // A side that is negative counts as 0 in the sum, and only when both are negative does the
        // total show the dash. AC 500 with DC 300 reads "500 + 300 = 800Ah". AC 500 with DC -9999
        // prints the dash for DC and a total of 500. A side of exactly 0 prints the dash but adds
        // 0.
        aboutBatteryChargings.setText(((AC > 0)?AC:dash) + " + " + ((DC > 0)?DC:dash) + " = " +
                ((AC < 0 && DC < 0)?dash:((AC < 0)?0:AC) + ((DC < 0)?0:DC)) + "Ah");

        aboutBatteryUsage.setText(((accumulatedCharge > 0) ? accumulatedCharge : dash ) + "Ah");

        // Mean of the measured capacity and the type factor: 36 and 40 give 38. This figure feeds
        // the EV distance estimate below.
        float fuelfreeRange = ( battery.getCapacity() + battery.getTypeFactor() ) / 2.0f ;
        float odo = battery.getOdometerValue();
        float evTraveled;

        if (accumulatedCharge > 0)
        {
            // half of the charged/discharged amount, in whole Ah
            float deep = (accumulatedCharge / 2) / fuelfreeRange;
            // With accumulatedCharge 1000 and fuelfreeRange 38, deep is 500 / 38 ≈ 13.2. The
            // estimate is then 38 × getEvRangeKm(model) / getTypeFactor() × 13.2.
            evTraveled = fuelfreeRange * VehicleSpecs.getEvRangeKm(model) / battery.getTypeFactor() * deep;
        }
        else
        {
            // The -9999 fallback survives the min below and ends as the dash.
            evTraveled = -9999f;
        }

        // The estimate can never exceed the odometer, so with an odometer of 20000 an estimate of
        // 25000 becomes 20000.
        evTraveled = Math.min(odo, evTraveled);
        // The percentage is capped at 100, and an odometer of zero yields -9999, which shows the
        // dash. An estimate of 5000 over 20000 gives 25.0.
        float evTraveledPercent = Math.min((float) 100.0, ( (battery.getOdometerValue() > 0) ? evTraveled / (float) battery.getOdometerValue() * (float) 100.0: -9999));

        aboutBatteryEVTraveled.setText(((evTraveled > 0) ? Math.round(evTraveled * factor) : dash ) + unit +
                " ( " + ((evTraveledPercent > 0) ? NumberUtils.roundFloat(evTraveledPercent,1) : dash) + "% )");

        // One cycle counts as twice the type limit. 1000 over 40 × 2 is 12.5, and the int cast
        // truncates it to 12. The fallback -9999 gives a negative count, which shows the dash.
        int cycleCount = (int)(accumulatedCharge / (battery.getTypeLimit() * 2.0f));

        aboutBatteryCycles.setText((cycleCount > 0) ? String.valueOf(cycleCount) : dash);

        float cycleDetereoration = 0.0f;

        // Without a positive cycle count the deterioration stays 0, which shows the dash.
        if (cycleCount > 0)
        {
            // The same formula as the secular figure, with the cycle count as divisor. If
            // getBatteryCapacityAh returned 40 for a capacity of 36 over 12 cycles, the result
            // would be 0.3333.
            cycleDetereoration = (VehicleSpecs.getBatteryCapacityAh(model) - battery.getCapacity()) / cycleCount;
        }

        aboutBatteryCycleDeter.setText(((cycleDetereoration > 0)? NumberUtils.roundFloat(cycleDetereoration, 4):dash) + "Ah");

        float batteryCurrent = NumberUtils.parseFloatOr(battery.getRawValue(TripColumn.BATTERY_CURRENT.name()),-9999f);
        float batteryVoltage = battery.getVoltage();

        // Only the -9999 fallback is hidden here, so zero and negative currents are printed,
        // formatted with no decimals.
        aboutBatteryCurrent.setText(((batteryCurrent > -9999) ? NumberUtils.formatNumber(batteryCurrent,0, false):dash) + "A");
        aboutBatteryVoltage.setText(((batteryVoltage > 0) ? NumberUtils.formatNumber(batteryVoltage,1,true):dash) + "V");

        float batteryMaxInputPower = NumberUtils.parseFloatOr(battery.getRawValue(TripColumn.BATTERY_MAX_IN_POWER.name()),-9999);
        float batteryMaxOutputPower = NumberUtils.parseFloatOr(battery.getRawValue(TripColumn.BATTERY_MAX_OUT_POWER.name()),-9999);

        // Printed as "[ in : out ] kW". Each side is tested on its own, so one missing value still
        // shows the other.
        aboutBatteryMaxInputOutputPower.setText("[ " + ((batteryMaxInputPower > 0) ? NumberUtils.formatNumber(batteryMaxInputPower,1, true):dash) + " : " +
                ((batteryMaxOutputPower > 0) ? NumberUtils.formatNumber(batteryMaxOutputPower,1, true):dash) + " ] kW");

        int minVoltageCell = NumberUtils.parseIntOr(battery.getRawValue(TripColumn.CELL_MIN_VOLTAGE_ID.name()),-9999);
        float minVoltage = NumberUtils.parseFloatOr(battery.getRawValue(TripColumn.CELL_MIN_VOLTAGE.name()),-9999);

        // A cell number of 0 or less shows the dash while the voltage may still print, for example
        // "#- @ 3.950V" where the dash string is "-".
        aboutBatteryMinCellVoltage.setText("#" + ((minVoltageCell > 0)?String.valueOf(minVoltageCell):dash) + " @ " + ((minVoltage > 0) ? NumberUtils.formatNumber(minVoltage,3, true):dash) + "V");

        int maxVoltageCell = NumberUtils.parseIntOr(battery.getRawValue(TripColumn.CELL_MAX_VOLTAGE_ID.name()),-9999);
        float maxVoltage = NumberUtils.parseFloatOr(battery.getRawValue(TripColumn.CELL_MAX_VOLTAGE.name()),-9999);
        aboutBatteryMaxCellVoltage.setText("#" + ((maxVoltageCell > 0) ? String.valueOf(maxVoltageCell): dash) + " @ " + ((maxVoltage > 0) ? NumberUtils.formatNumber(maxVoltage,3, true):dash) + "V");

        float averageCellVoltage = battery.getAverageCellVoltage();
        float targetCellVoltage = battery.getCellMidVoltage();
        // Both cell voltages need to be above zero and print with three decimals.
        aboutBatteryAverageCellVoltage.setText(((averageCellVoltage > 0) ? NumberUtils.formatNumber(averageCellVoltage,3, true):dash) + "V ");
        aboutBatteryTargetCellVoltage.setText(((targetCellVoltage > 0) ? NumberUtils.formatNumber(targetCellVoltage, 3, true):dash)+ "V");

        float cellVolatageDiff = battery.getCellMinVoltageDiff();
        float cellVoltageMaxDiff = NumberUtils.parseFloatOr(battery.getRawValue(TripColumn.CELL_MAX_DIF_VOLT.name()),-9999);
        // Both differences use >= 0, so a difference of exactly zero is printed instead of the
        // dash, unlike most fields.
        aboutBatteryDiffCellVoltage.setText("[ " + ((cellVolatageDiff >= 0) ? NumberUtils.formatNumber(cellVolatageDiff,3, true):dash) + " : " +
                ((cellVoltageMaxDiff >= 0) ? NumberUtils.formatNumber(cellVoltageMaxDiff,3, true):dash) + " ] V");

        float minIntResistance = battery.getMinIntResistance();
        float maxIntResistance = battery.getMaxIntResistance();
        float maxIntResistanceDiff = NumberUtils.parseFloatOr(battery.getRawValue(TripColumn.MAX_INT_RESISTANCE_DIF.name()),-9999);
        // These tests hide only the exact -9999 fallback, so zero and negative resistances are
        // printed.
        aboutBatteryMinMaxDiffCellIntResistance.setText("[ " + ((minIntResistance != -9999) ? NumberUtils.formatNumber(minIntResistance,1, true):dash) + " : " +
                ((maxIntResistance != -9999) ? NumberUtils.formatNumber(maxIntResistance,1, true):dash) + " : " + ((maxIntResistanceDiff != -9999) ? NumberUtils.formatNumber(maxIntResistanceDiff,1, true):dash) + " ] mohm");

        aboutBatteryIsolationResistance.setText(((maxIntResistance != -9999) ? NumberUtils.formatNumber(maxIntResistance,1, true):dash)  + " kohm");

        int minTemperatureModule = NumberUtils.parseIntOr(battery.getRawValue(TripColumn.MODULE_MIN_TEMP_ID.name()),-9999);
        // The model's temperature offset is added to the raw reading before any unit conversion.
        int minTemperature = NumberUtils.parseIntOr(battery.getRawValue(TripColumn.MODULE_MIN_TEMP.name()),-9999) + VehicleSpecs.getTemperatureOffset(model);

        if (minTemperature != -9999)
        {
            if (unitSystem != 0)
            {
                // The conversion uses integer arithmetic, so 20 gives 68, while 21 gives 189 / 5 =
                // 37, plus 32 = 69.
                minTemperature = Math.round((minTemperature*9)/5 + 32);
            }
        }

        // Printed as "#module @ temperature" followed by the unit; any temperature above -9999 is
        // printed, including below-zero values.
        aboutBatteryMinModuleTemperature.setText("#" + ((minTemperatureModule > 0) ? String.valueOf(minTemperatureModule):dash) + " @ " + ((minTemperature > -9999) ? String.valueOf(minTemperature):dash) + unitTemperature);

        int maxTemperatureModule = NumberUtils.parseIntOr(battery.getRawValue(TripColumn.MODULE_MAX_TEMP_ID.name()),-9999);
        int maxTemperature = NumberUtils.parseIntOr(battery.getRawValue(TripColumn.MODULE_MAX_TEMP.name()),-9999) + VehicleSpecs.getTemperatureOffset(model);

        if (maxTemperature != -9999)
        {
            if (unitSystem != 0)
            {
                maxTemperature = Math.round((maxTemperature*9)/5 + 32);
            }
        }

        aboutBatteryMaxModuleTemperature.setText("#" + ((maxTemperatureModule > 0) ? String.valueOf(maxTemperatureModule):dash) + " @ " + ((maxTemperature > -9999) ? String.valueOf(maxTemperature):dash) + unitTemperature);

        // The combined row re-reads the same raw fields as the two module rows and converts them
        // the same way. It is the row shown for models outside the list, which hide the separate
        // module rows.
        int minMaxTemperatureMin = NumberUtils.parseIntOr(battery.getRawValue(TripColumn.MODULE_MIN_TEMP.name()),-9999) + VehicleSpecs.getTemperatureOffset(model);
        int minMaxTemperatureMax = NumberUtils.parseIntOr(battery.getRawValue(TripColumn.MODULE_MAX_TEMP.name()),-9999) + VehicleSpecs.getTemperatureOffset(model);

        if (minMaxTemperatureMin != -9999)
        {
            if (unitSystem != 0)
            {
                minMaxTemperatureMin = Math.round((minMaxTemperatureMin*9)/5 + 32);
            }
        }

        if (minMaxTemperatureMax != -9999)
        {
            if (unitSystem != 0)
            {
                minMaxTemperatureMax = Math.round((minMaxTemperatureMax*9)/5 + 32);
            }
        }

        aboutBatteryMinMaxTemperature.setText("[ " + ((minMaxTemperatureMin > -9999) ? String.valueOf(minMaxTemperatureMin):dash) + " : " +
                ((minMaxTemperatureMax > -9999) ? String.valueOf(minMaxTemperatureMax):dash) + " ] " + unitTemperature);

        // One voltage pair fills both supply rows. The model switch keeps the BMU/IGCT row for the
        // listed models and the inverter row otherwise.
        float bmuIGCTMinVoltage = battery.getAuxVoltage();
        float bmuIGCTMaxVoltage = battery.getPowerSupply();

        aboutBatteryBMUIGCTPowerSupply.setText("[ " + ((bmuIGCTMinVoltage > 0) ? NumberUtils.roundFloat(bmuIGCTMinVoltage,1):dash) + " : " +
                ((bmuIGCTMaxVoltage > 0) ? NumberUtils.roundFloat(bmuIGCTMaxVoltage,1):dash) + " ] V");

        float inverterMinVoltage = bmuIGCTMinVoltage;
        float inverterMaxVoltage = bmuIGCTMaxVoltage;

        aboutBatteryInverterPowerSupply.setText("[ " + ((inverterMinVoltage > 0) ? NumberUtils.roundFloat(inverterMinVoltage,1):dash) + " : " +
                ((inverterMaxVoltage > 0) ? NumberUtils.roundFloat(inverterMaxVoltage,1):dash) + " ] V");

        int coolingFanPWMOutput = NumberUtils.parseIntOr(battery.getRawValue(TripColumn.BATTERY_COOL_FAN_PWM_OUT.name()),-9999);

        // Uses >= 0, so a fan output of 0% is printed rather than the dash.
        aboutBatteryCoolingFanPWMOutput.setText(((coolingFanPWMOutput >= 0) ? String.valueOf(coolingFanPWMOutput):dash) + "%");

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);

        // The dialog consists only of the custom view; no title or buttons are set on the builder.
        alertBuilder.setView(dialogView);

        alertBuilder.create();
        alertBuilder.show();
    }

    /**
     * Re-reads the pressed row from the menu info. The delete items open a confirmation dialog,
     * resync runs at once, and any other item goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // The row's adapter id is used as an index into visibleBatteries, so the intended record
        // is picked only where that id equals the row's position.
        selectedPosition = (int) info.id;

        // Stays 0 only on paths that return before showDialog, so 0 never reaches showDialog.
        int dialogId = 0;

        switch (item.getItemId())
        {
            case R.id.itemBatteryDelete:
                dialogId = 8;
                break;

            case R.id.itemBatteryDeleteAll:
                dialogId = 9;
                break;

            case R.id.itemBatteryResync:
                resyncBattery();
                return true;

            default:
                return super.onContextItemSelected(item);
        }

        // showDialog with only an id passes no Bundle, so onCreateDialog receives null extras and
        // an empty message.
        showDialog(dialogId);
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Sets the process-wide default font each time the activity is created. The base context
        // was already wrapped in attachBaseContext, so views inflated from setContentView onward
        // pick it up.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("Exo.Bold.otf")
                .setFontAttrId(R.attr.fontPath)
                .disableCustomViewInflation()
                .build()
        );

        // The layout must be set before any findViewById below, since the list, switch and button
        // all come from it.
        setContentView(R.layout.activity_battery_list);

        // Get any sent parameters...
        Bundle bundle = getIntent().getExtras();

        // Without extras or without a "VIN" extra, vin stays empty and the list shows records of
        // all vehicles.
        if (bundle != null)
        {
            // A "VIN" extra that is absent yields the empty default, which means no filter.
            vin = bundle.getString("VIN", "");
        }

        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Set the portrait or landscape lock...
        if (ConfigActivity.getScreenOrientation() == 0)
        {
            if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT)
            {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }
        }
        else
        {
            if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE)
            {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
        }

        ListView list = (ListView) findViewById(R.id.lvwBatteryList);

        database = BatteryLogStore.getInstance(getApplicationContext());
        // An empty selection string stands for no filter; otherwise the escaped VIN is compared
        // with the VIN column.
        batteries = database.readRecords2(null,(vin.equals("")) ? "" : TripColumn.VIN.name() + "=" + DatabaseUtils.sqlEscapeString(vin), null, null, null, null);
        // A separate copy, so filtering never touches batteries; the adapter keeps this exact
        // object for the activity's lifetime.
        visibleBatteries = new ArrayList<BatteryData>(batteries);
        adapter = new BatteryListAdapter(this, visibleBatteries);
        list.setAdapter(adapter);
        // Registration makes a long press on a row call onCreateContextMenu and then
        // onContextItemSelected.
        registerForContextMenu(list);

        // Configure the list view selection...
        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // position indexes the filtered list, so a tap opens the record shown in that row.
                showBatteryDetails(visibleBatteries.get(position));
            }
        });

        Switch switchShowSoc = (Switch) findViewById(R.id.swtShowSOC);

        // The listener is cleared before setChecked so that restoring the stored state does not
        // run the handler and write the preference again. applyFilter is then called directly
        // instead.
        switchShowSoc.setOnCheckedChangeListener(null);
        // Stored as the string "1" or "0". The default "1" shows SOC rows on first use, and any
        // other stored string counts as off.
        boolean showSoc = (preferences.getString(this.getResources().getString(R.string.pref_battery_list_show_soc ), "1").equals("1")) ? true:false;
        switchShowSoc.setChecked(showSoc);
        applyFilter(showSoc);
        switchShowSoc.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // The filter, the saved preference and the adapter refresh happen together,
                // keeping the switch, the preference and the list in agreement.
                applyFilter(isChecked);
                preferences.edit().putString(getString(R.string.pref_battery_list_show_soc), (isChecked?"1":"0")).apply();
                adapter.notifyDataSetChanged();
            }
        });

        screenshotSaver = new ScreenCapture(this);

        final FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fabBatteryList);
        fab.setAlpha(0.75f);
        fab.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The button is set GONE around the saveScreenshot call and made visible again
                // right after it returns.
                fab.setVisibility(View.GONE);

                final String dirName = getString(R.string.default_dirname_logging);
                // The name follows the pattern Screenshot_yyyy_MM_dd_HH_mm_ss.png at one-second
                // resolution, so two captures in the same second get the same name.
                final String fileName = "Screenshot" + new SimpleDateFormat("_yyyy_MM_dd_HH_mm_ss").format(new Date(System.currentTimeMillis())) + ".png";

                screenshotSaver.saveScreenshot(dirName, fileName);

                fab.setVisibility(View.VISIBLE);
            }
        });
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        MenuInflater inflater = getMenuInflater();
        // Each long press inflates the menu afresh, so the resync visibility below is decided anew
        // every time.
        inflater.inflate(R.menu.context_battery_list, menu);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Stored here as well as in onContextItemSelected, so the value matches the row under the
        // open menu.
        selectedPosition = (int) info.id;

        MenuItem itemBatteryResync = menu.findItem(R.id.itemBatteryResync);
        // Resync is offered only while the sync-to-server preference is on; its default is off.
        if (preferences.getBoolean(this.getResources().getString(R.string.pref_database_sync_to_server_option_key), false))
        {
            itemBatteryResync.setVisible(true);
        }
        else
        {
            itemBatteryResync.setVisible(false);
        }

        BatteryData battery = visibleBatteries.get(selectedPosition);
    }


    @Override
    protected Dialog onCreateDialog(int dialogId, Bundle extras)
    {
        // A null Bundle, which is what the bare showDialog call produces, gives an empty message.
        // Otherwise the "text" extra is used.
        String message = (extras == null) ? "":extras.getString("text");
        // The activity is passed both as context and as the listener, so the answer comes back
        // through onDialogResult.
        return DialogFactory.createDialog(dialogId, message, this, this);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Returning true without inflating anything adds no items to the options menu.
        return true;
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Only the first press of back finishes the activity; auto-repeat events from a held key
        // go to the superclass.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0)
        {
            finish();

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        switch (item.getItemId())
        {
            // The settings item is consumed with no action.
            case R.id.action_settings:
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    protected void onResume()
    {
        // Logged before super.onResume, so the message appears even if the superclass call fails.
        logger.logDebug( TAG, "Resuming...");
        super.onResume();

        // Update the portrait or landscape lock...
        if (ConfigActivity.getScreenOrientation() == 0)
        {
            if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT)
            {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }
        }
        else
        {
            if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE)
            {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
        }
    }
}
