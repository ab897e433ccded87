/*
 * Turns one connection entry from a JSON object into a connector with a type label, a status
 * label, power in kilowatts and a quantity. It also maps the type label to an icon resource id.
 * Type and status ids arrive as strings and go through a two-step lookup. A switch on the string's
 * hash, confirmed with equals, yields an index, and a second switch turns that index into a label.
 * getIconResId matches those exact label texts, so the constructor's labels and the icon switch
 * must be kept in step. Parsing errors are swallowed silently, leaving defaults.
 */
package app.battery;

import org.json.JSONObject;

import app.stats.NumberUtils;
import phev.watchdog.R;

/**
 * Each instance is filled once by its constructor and offers only getters, so its values stay as
 * parsed.
 */
public class Connector {
    /**
     * Stays 0 when "PowerKW" is missing or fails to parse. A parsed "0" gives the same value, so
     * these cases cannot be told apart.
     */
    private float powerKw = 0;
    private int quantity = 0;
    /**
     * Stays empty when no StatusTypeID is given. That differs from "Unknown", which is the label
     * for an id that is present but not recognised.
     */
    private String status = "";
    /**
     * Empty until a "ConnectionTypeID" is read. This label is both the sort key in ChargeStation
     * and the input to getIconResId.
     */
    private String typeName = "";

    /**
     * A null object returns at once with all defaults. Any exception in the body is swallowed
     * without a trace. Fields set before the exception keep their parsed values, and the rest keep
     * their defaults.
     */
    public Connector(JSONObject data) {
        if (data == null) {
            return;
        }
        try {
            if (data.has("ConnectionTypeID")) {
                String id = data.getString("ConnectionTypeID");
                char typeIndex = 65535;
                // A string's hash is built by multiplying the running value by 31 and adding each
                // char, so "1" gives 49 and "10" gives 49*31+48 = 1567. Equals then rules out any
                // other string with the same hash. The index chosen is not the id: "2" gets index
                // 7, which picks "CHAdeMO".
                switch (id.hashCode()) {
                    case 49:
                        if (id.equals("1")) {
                            typeIndex = 27;
                            break;
                        }
                        break;
                    case 50:
                        if (id.equals("2")) {
                            typeIndex = 7;
                            break;
                        }
                        break;
                    case 51:
                        if (id.equals("3")) {
                            typeIndex = 31;
                            break;
                        }
                        break;
                    case 57:
                        if (id.equals("9")) {
                            typeIndex = 17;
                            break;
                        }
                        break;
                    case 1567:
                        if (id.equals("10")) {
                            typeIndex = 14;
                            break;
                        }
                        break;
                    case 1568:
                        if (id.equals("11")) {
                            typeIndex = 15;
                            break;
                        }
                        break;
                    case 1570:
                        if (id.equals("13")) {
                            typeIndex = 8;
                            break;
                        }
                        break;
                    case 1571:
                        if (id.equals("14")) {
                            typeIndex = 19;
                            break;
                        }
                        break;
                    case 1572:
                        if (id.equals("15")) {
                            typeIndex = 18;
                            break;
                        }
                        break;
                    case 1573:
                        if (id.equals("16")) {
                            typeIndex = 2;
                            break;
                        }
                        break;
                    case 1574:
                        if (id.equals("17")) {
                            typeIndex = 3;
                            break;
                        }
                        break;
                    case 1575:
                        if (id.equals("18")) {
                            typeIndex = 6;
                            break;
                        }
                        break;
                    case 1600:
                        if (id.equals("22")) {
                            typeIndex = 16;
                            break;
                        }
                        break;
                    case 1601:
                        if (id.equals("23")) {
                            typeIndex = 5;
                            break;
                        }
                        break;
                    case 1603:
                        if (id.equals("25")) {
                            typeIndex = 28;
                            break;
                        }
                        break;
                    case 1604:
                        if (id.equals("26")) {
                            typeIndex = 22;
                            break;
                        }
                        break;
                    case 1605:
                        if (id.equals("27")) {
                            typeIndex = 25;
                            break;
                        }
                        break;
                    case 1606:
                        if (id.equals("28")) {
                            typeIndex = 4;
                            break;
                        }
                        break;
                    case 1607:
                        if (id.equals("29")) {
                            typeIndex = 30;
                            break;
                        }
                        break;
                    case 1629:
                        if (id.equals("30")) {
                            typeIndex = 24;
                            break;
                        }
                        break;
                    case 1631:
                        if (id.equals("32")) {
                            typeIndex = 0;
                            break;
                        }
                        break;
                    case 1632:
                        if (id.equals("33")) {
                            typeIndex = 1;
                            break;
                        }
                        break;
                    case 1633:
                        if (id.equals("34")) {
                            typeIndex = '\f';
                            break;
                        }
                        break;
                    case 1634:
                        if (id.equals("35")) {
                            typeIndex = '\r';
                            break;
                        }
                        break;
                    case 1635:
                        if (id.equals("36")) {
                            typeIndex = 21;
                            break;
                        }
                        break;
                    // Four-digit ids hash much higher. For "1036", "103" gives 1567*31+51 = 48628,
                    // and 48628*31+54 = 1507522.
                    case 1507522:
                        if (id.equals("1036")) {
                            typeIndex = 29;
                            break;
                        }
                        break;
                    case 1507523:
                        if (id.equals("1037")) {
                            typeIndex = 23;
                            break;
                        }
                        break;
                    case 1507524:
                        if (id.equals("1038")) {
                            typeIndex = '\t';
                            break;
                        }
                        break;
                    case 1507525:
                        if (id.equals("1039")) {
                            typeIndex = '\n';
                            break;
                        }
                        break;
                    case 1507547:
                        if (id.equals("1040")) {
                            typeIndex = 11;
                            break;
                        }
                        break;
                    case 1507548:
                        if (id.equals("1041")) {
                            typeIndex = 26;
                            break;
                        }
                        break;
                    case 1507549:
                        if (id.equals("1042")) {
                            typeIndex = 20;
                            break;
                        }
                        break;
                }
                // The starting label survives only for index 5, whose case assigns nothing. Every
                // other matched index sets its own label, and unmatched ids reach default.
                String str = "CEE 7/5";
                switch (typeIndex) {
                    case 0:
                        str = "CCS 1";
                        break;
                    case 1:
                        str = "CCS 2";
                        break;
                    case 2:
                        str = "CEE 3 Pin";
                        break;
                    case 3:
                        str = "CEE 5 Pin";
                        break;
                    case 4:
                        str = "CEE 7/4 Schuko TpF";
                        break;
                    case 5:
                        // Index 5 comes from id "23", which therefore keeps "CEE 7/5".
                        break;
                    case 6:
                        str = "CEE+ 7 Pin";
                        break;
                    case 7:
                        str = "CHAdeMO";
                        break;
                    case 8:
                        str = "CEE 7/16 Europlug";
                        break;
                    case 9:
                        str = "GB-T AC Socket";
                        break;
                    case 10:
                        str = "GB-T AC Cable";
                        break;
                    case 11:
                        str = "GB-T DC";
                        break;
                    case 12:
                        str = "IEC 60309 3 Pin";
                        break;
                    case '\r':
                        str = "IEC 60309 5 Pin";
                        break;
                    case 14:
                        str = "NEMA 14-30";
                        break;
                    case 15:
                        str = "NEMA 14-50";
                        break;
                    case 16:
                        str = "NEMA 5-15R";
                        break;
                    case 17:
                        str = "NEMA 5-20R";
                        break;
                    case 18:
                        str = "NEMA 6-15";
                        break;
                    case 19:
                        str = "NEMA 6-20";
                        break;
                    case 20:
                        str = "NEMA TT-30R";
                        break;
                    case 21:
                        str = "SCAME Tp3A";
                        break;
                    case 22:
                        str = "SCAME Tp3C";
                        break;
                    case 23:
                        str = "T13 SEC1011 TpJ";
                        break;
                    case 24:
                        str = "Tesla Model S/X";
                        break;
                    case 25:
                        str = "Supercharger";
                        break;
                    case 26:
                        str = "3 Phase 5 Pin";
                        break;
                    case 27:
                        str = "Type 1 J1772";
                        break;
                    case 28:
                        str = "Type 2 Socket";
                        break;
                    case 29:
                        str = "Type 2 Cable";
                        break;
                    case 30:
                        str = "AS 3112 TpI";
                        break;
                    case 31:
                        str = "BS1363 3 Pin";
                        break;
                    // An unlisted id, or a listed id with leading zeros or spaces, keeps the index
                    // at 65535 and gets "Unknown". getIconResId shows that label with the unknown
                    // icon.
                    default:
                        str = "Unknown";
                        break;
                }
                // Assigned only inside this branch, so an entry with no ConnectionTypeID keeps an
                // empty typeName, which also maps to the unknown icon.
                this.typeName = str;
            }
            if (data.has("StatusTypeID")) {
                String statusId = data.getString("StatusTypeID");
                char statusIndex = 65535;
                // Status ids use the same hash-then-equals lookup. "150" is tested last but still
                // yields index 8 and "Planned", since case order has no effect on which case
                // matches.
                switch (statusId.hashCode()) {
                    case 1567:
                        if (statusId.equals("10")) {
                            statusIndex = 0;
                            break;
                        }
                        break;
                    case 1598:
                        if (statusId.equals("20")) {
                            statusIndex = 1;
                            break;
                        }
                        break;
                    case 1629:
                        if (statusId.equals("30")) {
                            statusIndex = 2;
                            break;
                        }
                        break;
                    case 1691:
                        if (statusId.equals("50")) {
                            statusIndex = 3;
                            break;
                        }
                        break;
                    case 1758:
                        if (statusId.equals("75")) {
                            statusIndex = 4;
                            break;
                        }
                        break;
                    case 48625:
                        if (statusId.equals("100")) {
                            statusIndex = 5;
                            break;
                        }
                        break;
                    case 49586:
                        if (statusId.equals("200")) {
                            statusIndex = 6;
                            break;
                        }
                        break;
                    case 49617:
                        if (statusId.equals("210")) {
                            statusIndex = 7;
                            break;
                        }
                        break;
                    case 48780:
                        if (statusId.equals("150")) {
                            statusIndex = 8;
                            break;
                        }
                        break;
                }
                // Maps the index to a status label. 65535, the value left when no case matched,
                // falls to default.
                switch (statusIndex) {
                    case 0:
                        this.status = "Currently Available";
                        break;
                    case 1:
                        this.status = "In Use";
                        break;
                    case 2:
                        this.status = "Unavailable";
                        break;
                    case 3:
                        this.status = "Operational";
                        break;
                    case 4:
                        this.status = "Partly Operational";
                        break;
                    case 5:
                        this.status = "Not Operational";
                        break;
                    // Ids "200" and "210" both give "Removed", so the label alone cannot tell them
                    // apart.
                    case 6:
                        this.status = "Removed";
                        break;
                    case 7:
                        this.status = "Removed";
                        break;
                    case 8:
                        this.status = "Planned";
                        break;
                    // An id that is present but unrecognised gives "Unknown".
                    default:
                        this.status = "Unknown";
                        break;
                }
            }
            if (data.has("Amps")) {
                NumberUtils.parseFloatOr(data.getString("Amps"), 0.0f);
            }
            if (data.has("Voltage")) {
                NumberUtils.parseFloatOr(data.getString("Voltage"), 0.0f);
            }
            // Power and quantity are parsed from strings. A missing key gives 0 directly, and 0 is
            // also passed to NumberUtils as the fallback for text it cannot parse. For example,
            // "22" gives 22.0 kW.
            this.powerKw = data.has("PowerKW") ? NumberUtils.parseFloatOr(data.getString("PowerKW"), 0.0f) : 0.0f;
            this.quantity = data.has("Quantity") ? NumberUtils.parseIntOr(data.getString("Quantity"), 0) : 0;
            if (data.has("CurrentTypeID")) {
                String currentType = data.getString("CurrentTypeID");
                char currentIndex = 65535;
                int hashCode = currentType.hashCode();
                if (hashCode != 1567) {
                    if (hashCode != 1598) {
                        if (hashCode == 1629 && currentType.equals("30")) {
                            currentIndex = 2;
                        }
                    } else if (currentType.equals("20")) {
                        currentIndex = 1;
                    }
                } else if (currentType.equals("10")) {
                    currentIndex = 0;
                }
                if (currentIndex == 0 || currentIndex == 1 || currentIndex == 2) {
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * The value parsed from "PowerKW", or 0 when the key was absent.
     */
    public float getPowerKw() {
        return this.powerKw;
    }

    /**
     * The count parsed from "Quantity", or 0 when the key was absent.
     */
    public int getQuantity() {
        return this.quantity;
    }

    /**
     * Matches the stored label exactly, case included, so a label spelled differently from the
     * constructor's falls to the unknown icon. Some labels share an icon: both Tesla labels, the
     * two 3-pin labels, and the three 5-pin labels.
     */
    public int getIconResId() {
        String str = this.typeName;
        // typeName is never null, because it starts empty and is only assigned non-null literals,
        // so switching on it cannot throw.
        switch (str) {
            case "NEMA 6-15":
                return R.drawable.im_nema615;
            case "NEMA 6-20":
                return R.drawable.im_nema620;
            case "CEE 7/16 Europlug":
                return R.drawable.im_cee716;
            case "Type 1 J1772":
                return R.drawable.im_j1772type1;
            case "SCAME Tp3A":
                return R.drawable.im_scamet3a;
            case "SCAME Tp3C":
                return R.drawable.im_scamet3c;
            case "Type 2 Cable":
                return R.drawable.im_type2cable;
            case "GB-T AC Socket":
                return R.drawable.im_gbtacsocket;
            case "Tesla Model S/X":
            // Both Tesla labels share one icon.
            case "Supercharger":
                return R.drawable.im_tesla;
            case "CEE+ 7 Pin":
                return R.drawable.im_cee7pin;
            case "CCS 1":
                return R.drawable.im_ccs1;
            case "CCS 2":
                return R.drawable.im_ccs2;
            case "IEC 60309 3 Pin":
            case "CEE 3 Pin":
                return R.drawable.im_cee3pin;
            case "IEC 60309 5 Pin":
            case "3 Phase 5 Pin":
            case "CEE 5 Pin":
                return R.drawable.im_cee5pin;
            case "GB-T DC":
                return R.drawable.im_gbtdc;
            case "BS1363 3 Pin":
                return R.drawable.im_bs1363;
            case "T13 SEC1011 TpJ":
                return R.drawable.im_t13typej;
            case "AS 3112 TpI":
                return R.drawable.im_as3112;
            case "NEMA 14-30":
                return R.drawable.im_nema1430;
            case "NEMA 14-50":
                return R.drawable.im_nema1450;
            case "NEMA 5-15R":
                return R.drawable.im_nema515r;
            case "NEMA 5-20R":
                return R.drawable.im_nema520r;
            case "CEE 7/5":
                return R.drawable.im_cee75;
            case "CHAdeMO":
                return R.drawable.im_chademo;
            case "CEE 7/4 Schuko TpF":
                return R.drawable.im_cee74;
            case "NEMA TT-30R":
                return R.drawable.im_nematt30r;
            case "Type 2 Socket":
                return R.drawable.im_type2socket;
            case "GB-T AC Cable":
                return R.drawable.im_gbtaccable;
            // Catches the empty label and "Unknown" alike.
            default:
                return R.drawable.im_unknown;
        }
    }

    /**
     * Returns an empty string when the entry had no StatusTypeID. Otherwise it returns a label
     * from the constructor's table, which may be "Unknown".
     */
    public String getStatus() {
        return this.status;
    }

    /**
     * ChargeStation sorts connectors by this label, ignoring case.
     */
    public String getTypeName() {
        return this.typeName;
    }
}
