/*
 * Maps each BatteryType constant to fixed vehicle and battery figures through static switch
 * lookups, and picks a BatteryType from a VIN string. Every numeric getter returns -9999 for any
 * constant it does not list, so a caller using a result in arithmetic has to check for that value
 * first; the two is- predicates return false instead. The lookups do not depend on one another
 * except getBatteryCapacityAh, which forwards to getUsableBatteryAh or getGrossBatteryAh.
 * parseModelFromVin reads fixed character positions and calls parseModelYear for its year
 * cut-offs. No state is kept, and because the lookups switch on the enum, a null type throws
 * NullPointerException.
 */
package app.vehicle.spec;

import app.vehicle.model.BatteryType;

/**
 * Declared abstract and holding only static members, so callers reach it through the class name
 * and cannot create one with new.
 */
public abstract class VehicleSpecs {


    /**
     * Separate groups can share a value: the four SONATA_ and OPTIMA_ HEV constants give 100, and
     * the NIRO_ PHEV constants give the same 86 as KIA_NIRO_HEV_MY2017. Any constant not listed,
     * such as BatteryType.UNKNOWN, falls to default.
     */
    public static int getCo2Emissions(BatteryType type) {
        switch (type) {
            case HYUNDAI_SONATA_HEV_MY2016:
            case HYUNDAI_SONATA_HEV_MY2018:
            case KIA_OPTIMA_HEV_MY2018:
            case KIA_OPTIMA_HEV_MY2017:
                return 100;

            case HYUNDAI_IONIQ_HEV_MY2017:
                return 85;

            case KIA_NIRO_PHEV_MY2018:
            case KIA_NIRO_PHEV_MY2019:
            case KIA_NIRO_HEV_MY2017:
                return 86;

            // KIA_OPTIMA_PHEV_MY2017 and HYUNDAI_SONATA_PHEV_MY2016 return the same 37 from
            // separate cases, so merging them would change no result.
            case KIA_OPTIMA_PHEV_MY2017:
                return 37;
            case HYUNDAI_SONATA_PHEV_MY2016:
                return 37;
            case KIA_XCEED_PHEV_MY2020:
                return 35;
            case KIA_OPTIMA_SW_PHEV_MY2017:
                return 33;
            case HYUNDAI_IONIQ_PHEV_MY2017:
            case HYUNDAI_IONIQ_PHEV_MY2020:
                return 26;
            // The MITSUBISHI_ constants split into 46 for the MY2019, MY2019_JAP and MY2020_AUS
            // group and 42 for the MY2013 and USCAN group. getGrossBatteryAh uses the same split
            // for its 46 and 40.
            case MITSUBISHI_OUTLANDER_PHEV_MY2020_AUS:
            case MITSUBISHI_OUTLANDER_PHEV_MY2019:
            case MITSUBISHI_OUTLANDER_PHEV_MY2019_JAP:
                return 46;
            case MITSUBISHI_OUTLANDER_PHEV_MY2018_USCAN:
            case MITSUBISHI_OUTLANDER_PHEV_MY2019_USCAN:
            case MITSUBISHI_OUTLANDER_PHEV_MY2013:
            case MITSUBISHI_OUTLANDER_PHEV_MY2013_JAP:
            case MITSUBISHI_OUTLANDER_PHEV_MY2013_AUS:
                return 42;
            // Returned as an int here; the float getters return the same number widened to
            // -9999.0f.
            default:
                return -9999;
        }
    }

    /**
     * Picks one of the two capacity tables by group. KIA_NIRO_PHEV_MY2018 is forwarded to
     * getUsableBatteryAh and returns 23.5. MITSUBISHI_OUTLANDER_PHEV_MY2019 is forwarded to
     * getGrossBatteryAh and returns 46, not its usable 44. For the HEV constants both tables hold
     * the same number, so the choice makes no difference there.
     */
    public static float getBatteryCapacityAh(BatteryType type) {
        switch (type) {
            case HYUNDAI_SONATA_PHEV_MY2016:
            case KIA_OPTIMA_PHEV_MY2017:
            case KIA_OPTIMA_SW_PHEV_MY2017:
            case HYUNDAI_IONIQ_PHEV_MY2017:
            case HYUNDAI_IONIQ_PHEV_MY2020:
            case KIA_NIRO_PHEV_MY2018:
            case KIA_NIRO_PHEV_MY2019:
            case KIA_XCEED_PHEV_MY2020:
            case HYUNDAI_SONATA_HEV_MY2016:
            case KIA_OPTIMA_HEV_MY2017:
            case HYUNDAI_IONIQ_HEV_MY2017:
            case KIA_NIRO_HEV_MY2017:
            case HYUNDAI_SONATA_HEV_MY2018:
            case KIA_OPTIMA_HEV_MY2018:
                // Only listed constants are forwarded, so the called table's -9999 default is
                // never reached from here. A new constant must be added both to this switch and to
                // the table it is sent to; otherwise it gets -9999 from one of them.
                return getUsableBatteryAh(type);
            case MITSUBISHI_OUTLANDER_PHEV_MY2020_AUS:
            case MITSUBISHI_OUTLANDER_PHEV_MY2019:
            case MITSUBISHI_OUTLANDER_PHEV_MY2019_JAP:
            case MITSUBISHI_OUTLANDER_PHEV_MY2013:
            case MITSUBISHI_OUTLANDER_PHEV_MY2013_JAP:
            case MITSUBISHI_OUTLANDER_PHEV_MY2013_AUS:
            case MITSUBISHI_OUTLANDER_PHEV_MY2018_USCAN:
            case MITSUBISHI_OUTLANDER_PHEV_MY2019_USCAN:
                return getGrossBatteryAh(type);
            default:
                return -9999;
        }
    }


    /**
     * For PHEV types usable is below gross; for example, the IONIQ/NIRO/XCEED PHEV group has 23.5
     * usable against 24.7 gross. The HEV types return the same numbers as getGrossBatteryAh (6.5,
     * 6.0, 5.30).
     */
    public static float getUsableBatteryAh(BatteryType type) {
        switch (type) {
            case KIA_NIRO_HEV_MY2017:
            case HYUNDAI_IONIQ_HEV_MY2017:
            case HYUNDAI_SONATA_HEV_MY2018:
            case KIA_OPTIMA_HEV_MY2018:
                return 6.5f;
            case KIA_OPTIMA_HEV_MY2017:
                return 6.0f;
            case HYUNDAI_SONATA_HEV_MY2016:
                return 5.30f;
            case HYUNDAI_SONATA_PHEV_MY2016:
            case KIA_OPTIMA_PHEV_MY2017:
                return 25.8f;
            case HYUNDAI_IONIQ_PHEV_MY2017:
            case HYUNDAI_IONIQ_PHEV_MY2020:
            case KIA_NIRO_PHEV_MY2018:
            case KIA_NIRO_PHEV_MY2019:
            case KIA_XCEED_PHEV_MY2020:
                return 23.5f;
            case KIA_OPTIMA_SW_PHEV_MY2017:
                return 29.7f; // todo fact check
            // As in getGrossBatteryAh, the MY2019 group and the MY2013/USCAN group each sit 2
            // below their gross figure (44 against 46, 38 against 40). The HYUNDAI_/KIA_ PHEV
            // groups sit 1.4, 1.2 and 1.8 below theirs.
            case MITSUBISHI_OUTLANDER_PHEV_MY2020_AUS:
            case MITSUBISHI_OUTLANDER_PHEV_MY2019_JAP:
            case MITSUBISHI_OUTLANDER_PHEV_MY2019:
                return 44f;
            case MITSUBISHI_OUTLANDER_PHEV_MY2013:
            case MITSUBISHI_OUTLANDER_PHEV_MY2013_JAP:
            case MITSUBISHI_OUTLANDER_PHEV_MY2013_AUS:
            case MITSUBISHI_OUTLANDER_PHEV_MY2018_USCAN:
            case MITSUBISHI_OUTLANDER_PHEV_MY2019_USCAN:
                return 38.0f;
            default:
                return -9999;
        }

    }

    /**
     * HEV types are not listed and get -9999. The module count can therefore only be derived for
     * PHEV types: 96 / 8 = 12, 96 / 4 = 24, and 80 / 8 = 10.
     */
    public static int getCellsPerModule(BatteryType type) {
        switch (type) {
            case HYUNDAI_SONATA_PHEV_MY2016:
            case KIA_OPTIMA_PHEV_MY2017:
            case KIA_OPTIMA_SW_PHEV_MY2017:
                return 8;
            case HYUNDAI_IONIQ_PHEV_MY2017:
            case HYUNDAI_IONIQ_PHEV_MY2020:
            case KIA_NIRO_PHEV_MY2018:
            case KIA_NIRO_PHEV_MY2019:
            case KIA_XCEED_PHEV_MY2020:
                return 4;
            case MITSUBISHI_OUTLANDER_PHEV_MY2020_AUS:
            case MITSUBISHI_OUTLANDER_PHEV_MY2019:
            case MITSUBISHI_OUTLANDER_PHEV_MY2019_JAP:
            case MITSUBISHI_OUTLANDER_PHEV_MY2013:
            case MITSUBISHI_OUTLANDER_PHEV_MY2013_JAP:
            case MITSUBISHI_OUTLANDER_PHEV_MY2013_AUS:
            case MITSUBISHI_OUTLANDER_PHEV_MY2018_USCAN:
            case MITSUBISHI_OUTLANDER_PHEV_MY2019_USCAN:
                // 10 modules of 8 cells - 80 cells total
                return 8;

            default:
                return -9999;
        }
    }

    /**
     * Keep the MITSUBISHI_ value at 80 in step with the 10 modules of 8 cells in getModuleCount and
     * getCellsPerModule.
     */
    public static int getCellCount(BatteryType type) {
        // The HEV constants get a count here (72 or 64), but getCellsPerModule and getModuleCount
        // give -9999 for them. For the PHEV constants, cells per module times modules matches this
        // value, for example 4 × 24 = 96 for KIA_XCEED_PHEV_MY2020.
        switch (type) {
            case HYUNDAI_SONATA_PHEV_MY2016:
            case KIA_OPTIMA_PHEV_MY2017:
            case KIA_OPTIMA_SW_PHEV_MY2017:
            case HYUNDAI_IONIQ_PHEV_MY2017:
            case HYUNDAI_IONIQ_PHEV_MY2020:
            case KIA_NIRO_PHEV_MY2018:
            case KIA_NIRO_PHEV_MY2019:
            case KIA_XCEED_PHEV_MY2020:
                return 96;
            case HYUNDAI_SONATA_HEV_MY2016:
            case KIA_OPTIMA_HEV_MY2017:
            case HYUNDAI_SONATA_HEV_MY2018:
            case KIA_OPTIMA_HEV_MY2018:
                return 72;

            case HYUNDAI_IONIQ_HEV_MY2017:
            case KIA_NIRO_HEV_MY2017:
                return 64;

            case MITSUBISHI_OUTLANDER_PHEV_MY2020_AUS:
            case MITSUBISHI_OUTLANDER_PHEV_MY2019:
            case MITSUBISHI_OUTLANDER_PHEV_MY2019_JAP:
            case MITSUBISHI_OUTLANDER_PHEV_MY2013:
            case MITSUBISHI_OUTLANDER_PHEV_MY2013_JAP:
            case MITSUBISHI_OUTLANDER_PHEV_MY2013_AUS:
            case MITSUBISHI_OUTLANDER_PHEV_MY2018_USCAN:
            case MITSUBISHI_OUTLANDER_PHEV_MY2019_USCAN:
                return 80;

            default:
                return -9999;
        }
    }

    /**
     * The MITSUBISHI_ types split as in getUsableBatteryAh: the two USCAN types sit with the
     * MY2013 group (40), not the MY2019 group (46).
     */
    public static float getGrossBatteryAh(BatteryType type) {
        switch (type) {
            case KIA_NIRO_HEV_MY2017:
            case HYUNDAI_IONIQ_HEV_MY2017:
            case HYUNDAI_SONATA_HEV_MY2018:
            case KIA_OPTIMA_HEV_MY2018:
                return 6.5f;
            case KIA_OPTIMA_HEV_MY2017:
                return 6.0f;
            case HYUNDAI_SONATA_HEV_MY2016:
                return 5.30f;
            case HYUNDAI_SONATA_PHEV_MY2016:
            case KIA_OPTIMA_PHEV_MY2017:
                return 27.2f;
            case HYUNDAI_IONIQ_PHEV_MY2017:
            case HYUNDAI_IONIQ_PHEV_MY2020:
            case KIA_NIRO_PHEV_MY2018:
            case KIA_NIRO_PHEV_MY2019:
            case KIA_XCEED_PHEV_MY2020:
                return 24.7f;
            // KIA_OPTIMA_SW_PHEV_MY2017 has the largest HYUNDAI_/KIA_ value here (31.5). It still
            // shares its cell count of 96 and module count of 12 with the 27.2 group.
            case KIA_OPTIMA_SW_PHEV_MY2017:
                return 31.5f;
            case MITSUBISHI_OUTLANDER_PHEV_MY2020_AUS:
            case MITSUBISHI_OUTLANDER_PHEV_MY2019_JAP:
            case MITSUBISHI_OUTLANDER_PHEV_MY2019:
                return 46f;
            case MITSUBISHI_OUTLANDER_PHEV_MY2013:
            case MITSUBISHI_OUTLANDER_PHEV_MY2013_JAP:
            case MITSUBISHI_OUTLANDER_PHEV_MY2013_AUS:
            case MITSUBISHI_OUTLANDER_PHEV_MY2018_USCAN:
            case MITSUBISHI_OUTLANDER_PHEV_MY2019_USCAN:
                return 40.0f;
            default:
                return -9999;
        }
    }

    /**
     * The HEV constants are absent and get -9999, while getCellCount lists them. A caller dividing
     * getCellCount by this result must check for -9999 first, because 72 / -9999 yields 0 in int
     * division rather than an error.
     */
    public static int getModuleCount(BatteryType type) {
        switch (type) {
            case HYUNDAI_SONATA_PHEV_MY2016:
            case KIA_OPTIMA_PHEV_MY2017:
            case KIA_OPTIMA_SW_PHEV_MY2017:
                return 12;
            case HYUNDAI_IONIQ_PHEV_MY2017:
            case HYUNDAI_IONIQ_PHEV_MY2020:
            case KIA_NIRO_PHEV_MY2018:
            case KIA_NIRO_PHEV_MY2019:
            case KIA_XCEED_PHEV_MY2020:
                return 24;
            case MITSUBISHI_OUTLANDER_PHEV_MY2020_AUS:
            case MITSUBISHI_OUTLANDER_PHEV_MY2019:
            case MITSUBISHI_OUTLANDER_PHEV_MY2019_JAP:
            case MITSUBISHI_OUTLANDER_PHEV_MY2013:
            case MITSUBISHI_OUTLANDER_PHEV_MY2013_AUS:
            case MITSUBISHI_OUTLANDER_PHEV_MY2013_JAP:
            case MITSUBISHI_OUTLANDER_PHEV_MY2018_USCAN:
            case MITSUBISHI_OUTLANDER_PHEV_MY2019_USCAN:
                return 10;
            default:
                return -9999;
        }
    }

    /**
     * Every listed value divided by getCellCount gives 3.75: 360 / 96, 270 / 72, 240 / 64 and 300
     * / 80. A change to one of the two tables shows up as a different ratio.
     */
    public static int getNominalVoltage(BatteryType type) {
        switch (type) {
            case HYUNDAI_SONATA_PHEV_MY2016:
            case KIA_OPTIMA_PHEV_MY2017:
            case KIA_OPTIMA_SW_PHEV_MY2017:
            case HYUNDAI_IONIQ_PHEV_MY2017:
            case HYUNDAI_IONIQ_PHEV_MY2020:
            case KIA_NIRO_PHEV_MY2018:
            case KIA_NIRO_PHEV_MY2019:
            case KIA_XCEED_PHEV_MY2020:
                return 360;
            case KIA_NIRO_HEV_MY2017:
            case HYUNDAI_IONIQ_HEV_MY2017:
                return 240;
            case HYUNDAI_SONATA_HEV_MY2016:
            case KIA_OPTIMA_HEV_MY2017:
            case HYUNDAI_SONATA_HEV_MY2018:
            case KIA_OPTIMA_HEV_MY2018:
                return 270;
            case MITSUBISHI_OUTLANDER_PHEV_MY2020_AUS:
            case MITSUBISHI_OUTLANDER_PHEV_MY2019:
            case MITSUBISHI_OUTLANDER_PHEV_MY2019_JAP:
            case MITSUBISHI_OUTLANDER_PHEV_MY2013:
            case MITSUBISHI_OUTLANDER_PHEV_MY2013_AUS:
            case MITSUBISHI_OUTLANDER_PHEV_MY2013_JAP:
            case MITSUBISHI_OUTLANDER_PHEV_MY2018_USCAN:
            case MITSUBISHI_OUTLANDER_PHEV_MY2019_USCAN:
                return 300;
            default:
                return -9999;
        }
    }

    /**
     * The HEV constants get -9999. Multiplied by getModuleCount, this gives 12 or 24 for the
     * HYUNDAI_/KIA_ PHEV constants and 5 × 10 = 50 for the MITSUBISHI_ ones.
     */
    public static int getTempSensorsPerModule(BatteryType type) {
        switch (type) {
            case HYUNDAI_SONATA_PHEV_MY2016:
            case KIA_OPTIMA_PHEV_MY2017:
            case KIA_OPTIMA_SW_PHEV_MY2017:
            case HYUNDAI_IONIQ_PHEV_MY2017:
            case HYUNDAI_IONIQ_PHEV_MY2020:
            case KIA_NIRO_PHEV_MY2018:
            case KIA_NIRO_PHEV_MY2019:
            case KIA_XCEED_PHEV_MY2020:
                return 1;
            case MITSUBISHI_OUTLANDER_PHEV_MY2020_AUS:
            case MITSUBISHI_OUTLANDER_PHEV_MY2019:
            case MITSUBISHI_OUTLANDER_PHEV_MY2019_JAP:
            case MITSUBISHI_OUTLANDER_PHEV_MY2013:
            case MITSUBISHI_OUTLANDER_PHEV_MY2013_AUS:
            case MITSUBISHI_OUTLANDER_PHEV_MY2013_JAP:
            case MITSUBISHI_OUTLANDER_PHEV_MY2018_USCAN:
            case MITSUBISHI_OUTLANDER_PHEV_MY2019_USCAN:
                return 5;
            default:
                return -9999;
        }
    }

    /**
     * Covers all 22 constants, with the 14 HYUNDAI_/KIA_ ones at 3 and the 8 MITSUBISHI_ ones at
     * 1. Only a constant outside both groups, such as BatteryType.UNKNOWN, reaches -9999.
     */
    public static int getMotorCount(BatteryType type) {
        switch (type) {
            case HYUNDAI_SONATA_PHEV_MY2016:
            case KIA_OPTIMA_PHEV_MY2017:
            case KIA_OPTIMA_SW_PHEV_MY2017:
            case HYUNDAI_IONIQ_PHEV_MY2017:
            case HYUNDAI_IONIQ_PHEV_MY2020:
            case KIA_NIRO_PHEV_MY2018:
            case KIA_NIRO_PHEV_MY2019:
            case KIA_XCEED_PHEV_MY2020:
            case KIA_NIRO_HEV_MY2017:
            case HYUNDAI_IONIQ_HEV_MY2017:
            case HYUNDAI_SONATA_HEV_MY2016:
            case KIA_OPTIMA_HEV_MY2017:
            case HYUNDAI_SONATA_HEV_MY2018:
            case KIA_OPTIMA_HEV_MY2018:
                return 3;
            case MITSUBISHI_OUTLANDER_PHEV_MY2020_AUS:
            case MITSUBISHI_OUTLANDER_PHEV_MY2019:
            case MITSUBISHI_OUTLANDER_PHEV_MY2019_JAP:
            case MITSUBISHI_OUTLANDER_PHEV_MY2013:
            case MITSUBISHI_OUTLANDER_PHEV_MY2013_AUS:
            case MITSUBISHI_OUTLANDER_PHEV_MY2013_JAP:
            case MITSUBISHI_OUTLANDER_PHEV_MY2018_USCAN:
            case MITSUBISHI_OUTLANDER_PHEV_MY2019_USCAN:
                return 1;
            default:
                return -9999;
        }
    }

    /**
     * Only the MITSUBISHI_ constants are listed, so every HYUNDAI_/KIA_ constant gets -9999.0f.
     * getRearGearRatio and getRearMotorTorqueNm have the same coverage, whereas
     * getFrontMotorTorqueNm lists the HYUNDAI_/KIA_ constants too.
     */
    public static float getFrontGearRatio(BatteryType type) {
        switch (type) {
            case MITSUBISHI_OUTLANDER_PHEV_MY2020_AUS:
            case MITSUBISHI_OUTLANDER_PHEV_MY2019:
            case MITSUBISHI_OUTLANDER_PHEV_MY2019_JAP:
            case MITSUBISHI_OUTLANDER_PHEV_MY2013:
            case MITSUBISHI_OUTLANDER_PHEV_MY2013_AUS:
            case MITSUBISHI_OUTLANDER_PHEV_MY2013_JAP:
            case MITSUBISHI_OUTLANDER_PHEV_MY2018_USCAN:
            case MITSUBISHI_OUTLANDER_PHEV_MY2019_USCAN:
                return 9.663f;
            default:
                return -9999;
        }
    }

    /**
     * Uses exactly the three groups of getVolumetricEfficiency. The first is the MITSUBISHI_
     * constants at 137. The second is the seven SONATA_ and OPTIMA_ constants at 205. The third is
     * the seven IONIQ_, NIRO_ and XCEED_ constants at 170.
     */
    public static int getFrontMotorTorqueNm(BatteryType type) {
        switch (type) {
            case MITSUBISHI_OUTLANDER_PHEV_MY2020_AUS:
            case MITSUBISHI_OUTLANDER_PHEV_MY2019:
            case MITSUBISHI_OUTLANDER_PHEV_MY2019_JAP:
            case MITSUBISHI_OUTLANDER_PHEV_MY2013:
            case MITSUBISHI_OUTLANDER_PHEV_MY2013_AUS:
            case MITSUBISHI_OUTLANDER_PHEV_MY2013_JAP:
            case MITSUBISHI_OUTLANDER_PHEV_MY2018_USCAN:
            case MITSUBISHI_OUTLANDER_PHEV_MY2019_USCAN:
                return 137;
            case HYUNDAI_SONATA_PHEV_MY2016:
            case KIA_OPTIMA_PHEV_MY2017:
            case KIA_OPTIMA_SW_PHEV_MY2017:
            case HYUNDAI_SONATA_HEV_MY2016:
            case KIA_OPTIMA_HEV_MY2017:
            case HYUNDAI_SONATA_HEV_MY2018:
            case KIA_OPTIMA_HEV_MY2018:
                return 205;
            case HYUNDAI_IONIQ_PHEV_MY2017:
            case HYUNDAI_IONIQ_PHEV_MY2020:
            case KIA_NIRO_PHEV_MY2018:
            case KIA_NIRO_PHEV_MY2019:
            case KIA_XCEED_PHEV_MY2020:
            case KIA_NIRO_HEV_MY2017:
            case HYUNDAI_IONIQ_HEV_MY2017:
                return 170;
            default:
                return -9999;
        }
    }
    /**
     * Same coverage as getFrontGearRatio: only the MITSUBISHI_ constants have a value, and every
     * other constant gets -9999.0f.
     */
    public static float getRearGearRatio(BatteryType type) {
        switch (type) {
            case MITSUBISHI_OUTLANDER_PHEV_MY2020_AUS:
            case MITSUBISHI_OUTLANDER_PHEV_MY2019:
            case MITSUBISHI_OUTLANDER_PHEV_MY2019_JAP:
            case MITSUBISHI_OUTLANDER_PHEV_MY2013:
            case MITSUBISHI_OUTLANDER_PHEV_MY2013_AUS:
            case MITSUBISHI_OUTLANDER_PHEV_MY2013_JAP:
            case MITSUBISHI_OUTLANDER_PHEV_MY2018_USCAN:
            case MITSUBISHI_OUTLANDER_PHEV_MY2019_USCAN:
                return 7.065f;
            default:
                return -9999;
        }
    }

    /**
     * Returns 195 for every MITSUBISHI_ constant and the int -9999 for all HYUNDAI_/KIA_ ones.
     */
    public static int getRearMotorTorqueNm(BatteryType type) {
        switch (type) {
            case MITSUBISHI_OUTLANDER_PHEV_MY2020_AUS:
            case MITSUBISHI_OUTLANDER_PHEV_MY2019:
            case MITSUBISHI_OUTLANDER_PHEV_MY2019_JAP:
            case MITSUBISHI_OUTLANDER_PHEV_MY2013:
            case MITSUBISHI_OUTLANDER_PHEV_MY2013_AUS:
            case MITSUBISHI_OUTLANDER_PHEV_MY2013_JAP:
            case MITSUBISHI_OUTLANDER_PHEV_MY2018_USCAN:
            case MITSUBISHI_OUTLANDER_PHEV_MY2019_USCAN:
                return 195;
            default:
                return -9999;
        }
    }

    /**
     * The MITSUBISHI_ constants split as in getGrossBatteryAh. The MY2019, MY2019_JAP and
     * MY2020_AUS group gives 2360, and the MY2013 and USCAN group gives 1998.
     */
    public static int getDisplacementCc(BatteryType type) {
        switch (type) {
            case MITSUBISHI_OUTLANDER_PHEV_MY2020_AUS:
            case MITSUBISHI_OUTLANDER_PHEV_MY2019:
            case MITSUBISHI_OUTLANDER_PHEV_MY2019_JAP:
                return 2360;

            case MITSUBISHI_OUTLANDER_PHEV_MY2013:
            case MITSUBISHI_OUTLANDER_PHEV_MY2013_AUS:
            case MITSUBISHI_OUTLANDER_PHEV_MY2013_JAP:
            case MITSUBISHI_OUTLANDER_PHEV_MY2018_USCAN:
            case MITSUBISHI_OUTLANDER_PHEV_MY2019_USCAN:
                return 1998;

            case HYUNDAI_SONATA_PHEV_MY2016:
            case KIA_OPTIMA_PHEV_MY2017:
            case KIA_OPTIMA_SW_PHEV_MY2017:
            case HYUNDAI_SONATA_HEV_MY2016:
            case KIA_OPTIMA_HEV_MY2017:
            case HYUNDAI_SONATA_HEV_MY2018:
            case KIA_OPTIMA_HEV_MY2018:
                return 1999;

            case HYUNDAI_IONIQ_PHEV_MY2017:
            case HYUNDAI_IONIQ_PHEV_MY2020:
            case KIA_NIRO_PHEV_MY2018:
            case KIA_NIRO_PHEV_MY2019:
            case KIA_XCEED_PHEV_MY2020:
                return 1580;


            // The HEV IONIQ_ and NIRO_ constants sit in their own case but return the same 1580 as
            // the PHEV case above. The HYUNDAI_/KIA_ groups here therefore match those of
            // getFrontMotorTorqueNm.
            case KIA_NIRO_HEV_MY2017:
            case HYUNDAI_IONIQ_HEV_MY2017:
                return 1580;
            default:
                return -9999;
        }
    }

    /**
     * Returned as a float, although each listed value is whole (80, 70 or 65). Each group ties to
     * one torque value in getFrontMotorTorqueNm: 137, 205 and 170 in that order.
     */
    public static float getVolumetricEfficiency(BatteryType type) {
        switch (type) {
            case MITSUBISHI_OUTLANDER_PHEV_MY2020_AUS:
            case MITSUBISHI_OUTLANDER_PHEV_MY2019:
            case MITSUBISHI_OUTLANDER_PHEV_MY2019_JAP:
            case MITSUBISHI_OUTLANDER_PHEV_MY2013:
            case MITSUBISHI_OUTLANDER_PHEV_MY2013_AUS:
            case MITSUBISHI_OUTLANDER_PHEV_MY2013_JAP:
            case MITSUBISHI_OUTLANDER_PHEV_MY2018_USCAN:
            case MITSUBISHI_OUTLANDER_PHEV_MY2019_USCAN:
                return 80f;


            case HYUNDAI_SONATA_PHEV_MY2016:
            case KIA_OPTIMA_PHEV_MY2017:
            case KIA_OPTIMA_SW_PHEV_MY2017:
            case HYUNDAI_SONATA_HEV_MY2016:
            case KIA_OPTIMA_HEV_MY2017:
            case HYUNDAI_SONATA_HEV_MY2018:
            case KIA_OPTIMA_HEV_MY2018:
                return 70f;


            case HYUNDAI_IONIQ_PHEV_MY2017:
            case HYUNDAI_IONIQ_PHEV_MY2020:
            case KIA_NIRO_PHEV_MY2018:
            case KIA_NIRO_PHEV_MY2019:
            case KIA_XCEED_PHEV_MY2020:
            case KIA_NIRO_HEV_MY2017:
            case HYUNDAI_IONIQ_HEV_MY2017:
                return 65f;
            default:
                return -9999;
        }
    }


    /**
     * The HEV constants return 0, not -9999. A caller can therefore tell a listed constant with a
     * zero value from an unlisted one. The MITSUBISHI_ 45/50 split follows the 40/46 split of
     * getGrossBatteryAh.
     */
    public static int getEvRangeKm(BatteryType type) {
        switch (type) {
            case MITSUBISHI_OUTLANDER_PHEV_MY2018_USCAN:
            case MITSUBISHI_OUTLANDER_PHEV_MY2019_USCAN:
            case MITSUBISHI_OUTLANDER_PHEV_MY2013:
            case MITSUBISHI_OUTLANDER_PHEV_MY2013_AUS:
            case MITSUBISHI_OUTLANDER_PHEV_MY2013_JAP:
                return 45;


            case MITSUBISHI_OUTLANDER_PHEV_MY2020_AUS:
            case MITSUBISHI_OUTLANDER_PHEV_MY2019:
            case MITSUBISHI_OUTLANDER_PHEV_MY2019_JAP:
                return 50;

            case HYUNDAI_SONATA_PHEV_MY2016:
            case KIA_OPTIMA_PHEV_MY2017:
                return 45;
            case KIA_OPTIMA_SW_PHEV_MY2017:
                return 53;



            case HYUNDAI_IONIQ_PHEV_MY2017:
            case HYUNDAI_IONIQ_PHEV_MY2020:
            case KIA_NIRO_PHEV_MY2018:
            case KIA_NIRO_PHEV_MY2019:
            case KIA_XCEED_PHEV_MY2020:
                return 50;

            case KIA_NIRO_HEV_MY2017:
            case HYUNDAI_IONIQ_HEV_MY2017:
            case HYUNDAI_SONATA_HEV_MY2016:
            case KIA_OPTIMA_HEV_MY2017:
            case HYUNDAI_SONATA_HEV_MY2018:
            case KIA_OPTIMA_HEV_MY2018:
                return 0;
            default:
                return -9999;
        }
    }

    /**
     * Disjoint from isHyundaiOrKia, so each of the 22 listed constants makes exactly one of the
     * two true. BatteryType.UNKNOWN, or any constant outside both lists, gives false from both.
     */
    public static boolean isMitsubishiModel(BatteryType type) {
        switch (type) {
            case MITSUBISHI_OUTLANDER_PHEV_MY2020_AUS:
            case MITSUBISHI_OUTLANDER_PHEV_MY2019:
            case MITSUBISHI_OUTLANDER_PHEV_MY2019_JAP:
            case MITSUBISHI_OUTLANDER_PHEV_MY2013:
            case MITSUBISHI_OUTLANDER_PHEV_MY2013_AUS:
            case MITSUBISHI_OUTLANDER_PHEV_MY2013_JAP:
            case MITSUBISHI_OUTLANDER_PHEV_MY2018_USCAN:
            case MITSUBISHI_OUTLANDER_PHEV_MY2019_USCAN:
                return true;


            default:
                return false;
        }
    }

    /**
     * Returns true for exactly the 14 HYUNDAI_/KIA_ constants listed in the usable-capacity branch
     * of getBatteryCapacityAh.
     */
    public static boolean isHyundaiOrKia(BatteryType type) {
        switch (type) {
            case HYUNDAI_SONATA_PHEV_MY2016:
            case KIA_OPTIMA_PHEV_MY2017:
            case KIA_OPTIMA_SW_PHEV_MY2017:
            case HYUNDAI_IONIQ_PHEV_MY2017:
            case HYUNDAI_IONIQ_PHEV_MY2020:
            case KIA_NIRO_PHEV_MY2018:
            case KIA_NIRO_PHEV_MY2019:
            case KIA_XCEED_PHEV_MY2020:
            case KIA_NIRO_HEV_MY2017:
            case HYUNDAI_IONIQ_HEV_MY2017:
            case HYUNDAI_SONATA_HEV_MY2016:
            case KIA_OPTIMA_HEV_MY2017:
            case HYUNDAI_SONATA_HEV_MY2018:
            case KIA_OPTIMA_HEV_MY2018:
                return true;
            default:
                return false;
        }
    }


    /**
     * Gives 100 for the MITSUBISHI_ and HEV constants and 95 for the HYUNDAI_/KIA_ PHEV constants.
     * Taken with getMinSocPercent, the span between the two is 95 − 18 = 77 points for those PHEV
     * constants. It is 100 − 28 = 72 for the MITSUBISHI_ ones and 100 − 5 = 95 for the HEV ones.
     */
    public static float getChargeLimitPercent(BatteryType type) {
        switch (type) {
            case MITSUBISHI_OUTLANDER_PHEV_MY2019:
            case MITSUBISHI_OUTLANDER_PHEV_MY2019_JAP:
            case MITSUBISHI_OUTLANDER_PHEV_MY2013:
            case MITSUBISHI_OUTLANDER_PHEV_MY2013_AUS:
            case MITSUBISHI_OUTLANDER_PHEV_MY2013_JAP:
            case MITSUBISHI_OUTLANDER_PHEV_MY2018_USCAN:
            case MITSUBISHI_OUTLANDER_PHEV_MY2019_USCAN:
            case MITSUBISHI_OUTLANDER_PHEV_MY2020_AUS:
                return 100.0f;

            case HYUNDAI_SONATA_PHEV_MY2016:
            case KIA_OPTIMA_PHEV_MY2017:
            case KIA_OPTIMA_SW_PHEV_MY2017:
            case HYUNDAI_IONIQ_PHEV_MY2017:
            case HYUNDAI_IONIQ_PHEV_MY2020:
            case KIA_NIRO_PHEV_MY2018:
            case KIA_NIRO_PHEV_MY2019:
            case KIA_XCEED_PHEV_MY2020:
                return 95.f;

            case KIA_NIRO_HEV_MY2017:
            case HYUNDAI_IONIQ_HEV_MY2017:
            case HYUNDAI_SONATA_HEV_MY2016:
            case KIA_OPTIMA_HEV_MY2017:
            case HYUNDAI_SONATA_HEV_MY2018:
            case KIA_OPTIMA_HEV_MY2018:
                return 100f;


            default:
                return -9999;
        }
    }

    /**
     * The state of charge, in percent, that the display shows as 0; getChargeLimitPercent is the
     * one it shows as 100.
     */
    public static float getMinSocPercent(BatteryType type) {
        switch (type) {
            case MITSUBISHI_OUTLANDER_PHEV_MY2019:
            case MITSUBISHI_OUTLANDER_PHEV_MY2019_JAP:
            case MITSUBISHI_OUTLANDER_PHEV_MY2013:
            case MITSUBISHI_OUTLANDER_PHEV_MY2013_AUS:
            case MITSUBISHI_OUTLANDER_PHEV_MY2013_JAP:
            case MITSUBISHI_OUTLANDER_PHEV_MY2018_USCAN:
            case MITSUBISHI_OUTLANDER_PHEV_MY2019_USCAN:
            case MITSUBISHI_OUTLANDER_PHEV_MY2020_AUS:
                return 28f;

            case HYUNDAI_SONATA_PHEV_MY2016:
            case KIA_OPTIMA_PHEV_MY2017:
            case KIA_OPTIMA_SW_PHEV_MY2017:
            case HYUNDAI_IONIQ_PHEV_MY2017:
            case HYUNDAI_IONIQ_PHEV_MY2020:
            case KIA_NIRO_PHEV_MY2018:
            case KIA_NIRO_PHEV_MY2019:
            case KIA_XCEED_PHEV_MY2020:
                return 18f;

            case KIA_NIRO_HEV_MY2017:
            case HYUNDAI_IONIQ_HEV_MY2017:
            case HYUNDAI_SONATA_HEV_MY2016:
            case KIA_OPTIMA_HEV_MY2017:
            case HYUNDAI_SONATA_HEV_MY2018:
            case KIA_OPTIMA_HEV_MY2018:
                return 5f;
            default:
                return -9999;
        }
    }

    /**
     * Returns BatteryType.UNKNOWN for null, for strings under 10 characters and for any pattern no
     * branch matches, so it never returns null. The length check keeps every charAt below, at
     * indexes 0 to 9, in range. It also means parseModelYear returns a year here rather than
     * -9999.
     */
    public static BatteryType parseModelFromVin(String vin) {
        if (vin == null)
            return BatteryType.UNKNOWN;

        if (vin.length() < 10)
            return BatteryType.UNKNOWN;

        // Computed before the maker test because the MITSUBISHI_ branch and the NIRO_ and IONIQ_
        // PHEV choices compare it with 2019 or 2020.
        int modelYear = parseModelYear(vin);

        // a leading blank or 'J' marks a Mitsubishi Outlander VIN
        if ((vin.charAt(0) == ' ') || (vin.charAt(0) == 'J')) {


            // Stays 0 when none of the markers below match, and 0 selects the _JAP constants.
            int model = 0;
            if ((vin.charAt(2) == 'A') || (vin.charAt(2) == 'B'))
                model = 1;
            if ((vin.charAt(2) == 'F'))
                model = 2; // AUS
            // Tested last, so a second character 'A' overrides any third-character result. For
            // "JAB...", the 'B' first sets 1, then the 'A' sets 3, and the USCAN constants are
            // chosen.
            if ((vin.charAt(1) == 'A'))
                model = 3; // US/Canada


            // Years below 2019 map to the MY2013 or MY2018 constants, but the AUS branch cuts at
            // 2020. A year of 2019 therefore gives MITSUBISHI_OUTLANDER_PHEV_MY2013_AUS but
            // MITSUBISHI_OUTLANDER_PHEV_MY2019_JAP. A VIN starting with a blank gets 2014 or 2019
            // from parseModelYear, so on the AUS path it always yields MY2013_AUS.
            if (model == 0) {
                return (modelYear < 2019) ? BatteryType.MITSUBISHI_OUTLANDER_PHEV_MY2013_JAP : BatteryType.MITSUBISHI_OUTLANDER_PHEV_MY2019_JAP;
            } else if (model == 1) {
                return (modelYear < 2019) ? BatteryType.MITSUBISHI_OUTLANDER_PHEV_MY2013 : BatteryType.MITSUBISHI_OUTLANDER_PHEV_MY2019;
            } else if (model == 2){
                return (modelYear < 2020) ? BatteryType.MITSUBISHI_OUTLANDER_PHEV_MY2013_AUS : BatteryType.MITSUBISHI_OUTLANDER_PHEV_MY2020_AUS;
            } else if (model == 3) {
                return (modelYear < 2019) ?  BatteryType.MITSUBISHI_OUTLANDER_PHEV_MY2018_USCAN : BatteryType.MITSUBISHI_OUTLANDER_PHEV_MY2019_USCAN;
            }
        } else if ((vin.charAt(1) == 'N')) {
            // A fourth character 'G' with a fifth 'V' picks among the OPTIMA_ constants by the
            // eighth character. An eighth character other than 'D', 'F' or 'C' leaves this block
            // and ends at UNKNOWN.
            if ((vin.charAt(3) == 'G') && (vin.charAt(4) == 'V')) {

                if (vin.charAt(7) == 'D')
                    return BatteryType.KIA_OPTIMA_PHEV_MY2017;
                else if (vin.charAt(7) == 'F')
                    return BatteryType.KIA_OPTIMA_SW_PHEV_MY2017;
                else if (vin.charAt(7) == 'C')
                    return BatteryType.KIA_OPTIMA_HEV_MY2017;
            } else if (vin.charAt(3) == 'C') {
                // Only the NIRO_ PHEV choice depends on the year: below 2019 gives MY2018. An
                // eighth character of 'C' gives the HEV constant for any year.
                if (vin.charAt(7) == 'D')
                    return (modelYear < 2019) ? BatteryType.KIA_NIRO_PHEV_MY2018 : BatteryType.KIA_NIRO_PHEV_MY2019;
                else if (vin.charAt(7) == 'C')
                    return BatteryType.KIA_NIRO_HEV_MY2017;
            }
        } else if ((vin.charAt(1) == '5')) {
            // Yields KIA_XCEED_PHEV_MY2020 only when the fourth character is 'H' and the eighth is
            // 'A', with no year test.
            if (vin.charAt(3) == 'H') {
                if (vin.charAt(7) == 'A')
                    return BatteryType.KIA_XCEED_PHEV_MY2020;
            }
        } else if ((vin.charAt(1) == 'M')) {
            // With a fourth character 'C' this never falls through. An eighth character 'D' picks
            // an IONIQ_ PHEV constant by the 2020 cut-off, and any other eighth character gives
            // HYUNDAI_IONIQ_HEV_MY2017.
            if (vin.charAt(3) == 'C') {
                if (vin.charAt(7) == 'D') {
                    return (modelYear < 2020) ? BatteryType.HYUNDAI_IONIQ_PHEV_MY2017 : BatteryType.HYUNDAI_IONIQ_PHEV_MY2020;
                } else
                    return BatteryType.HYUNDAI_IONIQ_HEV_MY2017;
            } else if (vin.charAt(3) == 'E') {
                // Chosen whatever the eighth character or year is.
                return BatteryType.HYUNDAI_SONATA_PHEV_MY2016;
            }
        }
        // Reached for any unmatched pattern, including a known second character whose inner tests
        // fail. No path in this method returns HYUNDAI_SONATA_HEV_MY2016,
        // HYUNDAI_SONATA_HEV_MY2018 or KIA_OPTIMA_HEV_MY2018.
        return BatteryType.UNKNOWN;
    }


    /**
     * Covers the 22 constants, giving -20 only to the MY2019, MY2019_JAP, MY2020_AUS and both
     * USCAN MITSUBISHI_ constants. Unlike in the capacity tables,
     * MITSUBISHI_OUTLANDER_PHEV_MY2018_USCAN is grouped here with MY2019 rather than with MY2013.
     */
    public static int getTemperatureOffset(BatteryType type) {

        switch (type) {
            case MITSUBISHI_OUTLANDER_PHEV_MY2020_AUS:
            case MITSUBISHI_OUTLANDER_PHEV_MY2019:
            case MITSUBISHI_OUTLANDER_PHEV_MY2019_JAP:
            case MITSUBISHI_OUTLANDER_PHEV_MY2018_USCAN:
            case MITSUBISHI_OUTLANDER_PHEV_MY2019_USCAN:
                return -20;

            case MITSUBISHI_OUTLANDER_PHEV_MY2013:
            case MITSUBISHI_OUTLANDER_PHEV_MY2013_JAP:
            case MITSUBISHI_OUTLANDER_PHEV_MY2013_AUS:
            case HYUNDAI_SONATA_PHEV_MY2016:
            case KIA_OPTIMA_PHEV_MY2017:
            case KIA_OPTIMA_SW_PHEV_MY2017:
            case KIA_NIRO_HEV_MY2017:
            case HYUNDAI_IONIQ_PHEV_MY2017:
            case HYUNDAI_IONIQ_PHEV_MY2020:
            case HYUNDAI_IONIQ_HEV_MY2017:
            case KIA_NIRO_PHEV_MY2018:
            case KIA_NIRO_PHEV_MY2019:
            case KIA_XCEED_PHEV_MY2020:
            case HYUNDAI_SONATA_HEV_MY2016:
            case KIA_OPTIMA_HEV_MY2017:
            case HYUNDAI_SONATA_HEV_MY2018:
            case KIA_OPTIMA_HEV_MY2018:
                return 0;
            default:
                return -9999;
        }
    }
    /**
     * KIA_XCEED_PHEV_MY2020 alone gets 37. The other constants of its capacity group, the IONIQ_
     * and NIRO_ PHEV ones, get 45, like the MITSUBISHI_ constants and the IONIQ_ and NIRO_ HEV
     * ones. The SONATA_ and OPTIMA_ constants get 55.
     */
    public static int getChargeRate(BatteryType type) {
        switch (type) {
            case MITSUBISHI_OUTLANDER_PHEV_MY2020_AUS:
            case MITSUBISHI_OUTLANDER_PHEV_MY2019:
            case MITSUBISHI_OUTLANDER_PHEV_MY2019_JAP:
            case MITSUBISHI_OUTLANDER_PHEV_MY2013:
            case MITSUBISHI_OUTLANDER_PHEV_MY2013_AUS:
            case MITSUBISHI_OUTLANDER_PHEV_MY2013_JAP:
            case MITSUBISHI_OUTLANDER_PHEV_MY2018_USCAN:
            case MITSUBISHI_OUTLANDER_PHEV_MY2019_USCAN:
                return 45;

            case HYUNDAI_SONATA_PHEV_MY2016:
            case KIA_OPTIMA_PHEV_MY2017:
            case KIA_OPTIMA_SW_PHEV_MY2017:
            case HYUNDAI_SONATA_HEV_MY2016:
            case KIA_OPTIMA_HEV_MY2017:
            case HYUNDAI_SONATA_HEV_MY2018:
            case KIA_OPTIMA_HEV_MY2018:
                return 55;


            case KIA_XCEED_PHEV_MY2020:
                return 37;

            case HYUNDAI_IONIQ_PHEV_MY2017:
            case HYUNDAI_IONIQ_PHEV_MY2020:
            case KIA_NIRO_PHEV_MY2018:
            case KIA_NIRO_PHEV_MY2019:
            case HYUNDAI_IONIQ_HEV_MY2017:
            case KIA_NIRO_HEV_MY2017:
                return 45;
            default:
                return -9999;
        }
    }


    // model year from the 10th VIN character, counted from 'E' = 2014
    public static int parseModelYear(String vin) {
        // Guards the charAt(9) below. A null vin throws NullPointerException at the length call,
        // which parseModelFromVin avoids by checking for null first.
        if (vin.length() < 10)
            return -9999;

        // Letters from 'E' on give offsets from 0 upward: 'E' gives 0 (2014) and 'H' gives 3
        // (2017). Other characters give other offsets; the digit '9' gives -12 and so 2002.
        int yearNum = (vin.charAt(9) - 'E');

        // A leading blank replaces the character-based value. An eighth character '3' sets 6,
        // which the step below turns into 5 and so 2019; anything else sets 0 and so 2014.
        if (vin.charAt(0) == ' ') {
            if (vin.charAt(7) == '3')
                yearNum = 6;
            else
                yearNum = 0;
        }

        // Offsets above 4 drop by one. So 'I' (4) and 'J' (5) both give 2018, 'K' (6) gives 2019
        // and 'L' (7) gives 2020.
        if (yearNum > 4)
            yearNum -= 1;

        return 2014 + yearNum;

    }


}
