/*
 * Builds a charging-site record from one JSON object. The constructor reads the point count, a
 * usage label, the address text and the coordinates. It turns each entry of the "Connections"
 * array into a Connector, then sorts the connectors by type label, ignoring case. A missing or
 * unparseable value leaves its default, and -9999 marks a missing latitude, longitude or distance.
 * All parsing runs in one try block, so a failure part way keeps whatever was already set. After
 * construction the values are read through getters, and only distance can be changed later.
 */
package app.battery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.stats.NumberUtils;

public class ChargeStation {
    private String addressLine1 = "";
    private List<Connector> connectors = new ArrayList<>();
    /**
     * -9999 marks "no distance". It is kept when "Distance" is absent or fails to parse, and
     * setDistance can replace it.
     */
    private float distance = -9999.0f;
    /**
     * Latitude and longitude share the -9999 marker, so a caller must check for it before using
     * the pair as a position. Zero cannot serve that role because 0 is a valid coordinate.
     */
    private double latitude = -9999.0d;
    private double longitude = -9999.0d;
    /**
     * Stays 0 when "NumberOfPoints" is missing or the constructor gets null.
     */
    private int pointCount = 0;
    private String stateOfProvince = "";
    private String title = "";
    private String town = "";
    private String usageType = "";

    /**
     * A null object leaves every field at its declared default. Any exception inside is printed
     * and swallowed, so the object is always built. Fields assigned before the failing step keep
     * their parsed values, and later ones keep their defaults.
     */
    public ChargeStation(JSONObject data) {
        if (data != null) {
            try {
                // Values are read as strings and parsed by NumberUtils with 0 passed as the
                // fallback. "4" gives 4, and a missing key gives 0 without any parse.
                this.pointCount = data.has("NumberOfPoints") ? NumberUtils.parseIntOr(data.getString("NumberOfPoints"), 0) : 0;
                if (data.has("DataQualityLevel")) {
                    NumberUtils.parseIntOr(data.getString("DataQualityLevel"), 0);
                }
                // Set before the key is checked, so a station with no "UsageTypeID" still reports
                // this label rather than the empty default.
                this.usageType = "Unknown usage type";
                if (data.has("UsageTypeID")) {
                    String usageId = data.getString("UsageTypeID");
                    char usageIndex = 65535;
                    // Branches on String.hashCode, then confirms with equals because distinct
                    // strings can share a hash. The index found here picks the label in the next
                    // switch. For "5", the hash is 53, equals matches, the index is 4, and the
                    // label becomes "Pay at location".
                    switch (usageId.hashCode()) {
                        case 49:
                            if (usageId.equals("1")) {
                                usageIndex = 0;
                                break;
                            }
                            break;
                        case 50:
                            if (usageId.equals("2")) {
                                usageIndex = 1;
                                break;
                            }
                            break;
                        case 51:
                            if (usageId.equals("3")) {
                                usageIndex = 2;
                                break;
                            }
                            break;
                        case 52:
                            if (usageId.equals("4")) {
                                usageIndex = 3;
                                break;
                            }
                            break;
                        case 53:
                            if (usageId.equals("5")) {
                                usageIndex = 4;
                                break;
                            }
                            break;
                        case 54:
                            if (usageId.equals("6")) {
                                usageIndex = 5;
                                break;
                            }
                            break;
                        case 55:
                            if (usageId.equals("7")) {
                                usageIndex = 6;
                                break;
                            }
                            break;
                    }
                    switch (usageIndex) {
                        case 0:
                            this.usageType = "Public";
                            break;
                        case 1:
                            this.usageType = "Restricted access";
                            break;
                        case 2:
                            this.usageType = "Private - Notice required";
                            break;
                        case 3:
                            this.usageType = "Membership required";
                            break;
                        case 4:
                            this.usageType = "Pay at location";
                            break;
                        case 5:
                            this.usageType = "for staff/visitors/customers";
                            break;
                        case 6:
                            this.usageType = "Notice required";
                            break;
                        // Any id other than "1" to "7", such as "8" or "01", leaves the index at
                        // 65535 and lands here.
                        default:
                            this.usageType = "Unknown usage type";
                            break;
                    }
                }
                if (data.has("StatusTypeID")) {
                    String statusId = data.getString("StatusTypeID");
                    char statusIndex = 65535;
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
                        case 48780:
                            if (statusId.equals("150")) {
                                statusIndex = 6;
                                break;
                            }
                            break;
                        case 49586:
                            if (statusId.equals("200")) {
                                statusIndex = 7;
                                break;
                            }
                            break;
                        case 49617:
                            if (statusId.equals("210")) {
                                statusIndex = 8;
                                break;
                            }
                            break;
                    }
                    switch (statusIndex) {
                        default:
                            break;
                    }
                }
                if (data.has("DataQualityLevel")) {
                    NumberUtils.parseIntOr(data.getString("DataQualityLevel"), 0);
                }
                if (data.has("AddressInfo")) {
                    // If "AddressInfo" is not an object, getJSONObject throws and the outer catch
                    // takes over. Connections are then never read, since they come after this
                    // step.
                    JSONObject addrInfo = data.getJSONObject("AddressInfo");
                    // Each text field falls back to the empty string when its key is absent.
                    this.title = addrInfo.has("Title") ? addrInfo.getString("Title") : "";
                    this.addressLine1 = addrInfo.has("AddressLine1") ? addrInfo.getString("AddressLine1") : "";
                    this.town = addrInfo.has("Town") ? addrInfo.getString("Town") : "";
                    this.stateOfProvince = addrInfo.has("StateOrProvince") ? addrInfo.getString("StateOrProvince") : "";
                    if (addrInfo.has("Postcode")) {
                        addrInfo.getString("Postcode");
                    }
                    this.latitude = addrInfo.has("Latitude") ? NumberUtils.parseDoubleOr(addrInfo.getString("Latitude"), -9999.0d) : -9999.0d;
                    this.longitude = addrInfo.has("Longitude") ? NumberUtils.parseDoubleOr(addrInfo.getString("Longitude"), -9999.0d) : -9999.0d;
                    // Distance is parsed with -9999 as the fallback and then passed through
                    // NumberUtils.roundFloat with 1L. The marker goes through that same call when
                    // the key is missing.
                    this.distance = NumberUtils.roundFloat(addrInfo.has("Distance") ? NumberUtils.parseFloatOr(addrInfo.getString("Distance"), -9999.0f) : -9999.0f, 1L);
                }
                if (data.has("Connections")) {
                    JSONArray connections = data.getJSONArray("Connections");
                    // One element that throws while it is read or built stops the loop and skips
                    // the sort. Connectors added up to that point stay in input order.
                    for (int i = 0; i < connections.length(); i++) {
                        this.connectors.add(new Connector(connections.getJSONObject(i)));
                    }
                    // Ordering by type label, ignoring case, puts connectors of the same type next
                    // to each other. Connectors with no type id have an empty label and come
                    // first. "CHAdeMO", "CCS 2" and "Type 2 Socket" end up as "CCS 2", "CHAdeMO",
                    // "Type 2 Socket", because 'C' sorts before 'H'.
                    Collections.sort(this.connectors, new Comparator<Connector>() {
                        @Override
                        public int compare(Connector first, Connector second) {
                            return first.getTypeName().compareToIgnoreCase(second.getTypeName());
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public String getAddressLine1() {
        return this.addressLine1;
    }

    /**
     * Returns the stored list itself, so changes made by a caller alter this station's connectors.
     */
    public List<Connector> getConnectors() {
        return this.connectors;
    }

    public float getDistance() {
        return this.distance;
    }

    public double getLatitude() {
        return this.latitude;
    }

    public double getLongitude() {
        return this.longitude;
    }

    public int getPointCount() {
        return this.pointCount;
    }

    public String getStateOfProvince() {
        return this.stateOfProvince;
    }

    public String getTitle() {
        return this.title;
    }

    public String getTown() {
        return this.town;
    }

    public String getUsageType() {
        return this.usageType;
    }

    /**
     * Overwrites the value directly, without the roundFloat step the constructor applies.
     */
    public void setDistance(float distance) {
        this.distance = distance;
    }
}
