/*
 * Immutable position fix. The constructor fixes latitude, longitude and altitude, and the getters
 * only read them back, so one posted event can be handed to any number of receivers.
 */
package app.model;

/**
 * A position fix, posted by the launcher for each location update.
 */
public class LocationEvent {
    public LocationEvent(double latitude, double longitude, double altitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
    }

    public double getLatitude() { return this.latitude; }
    public double getLongitude() { return this.longitude; }
    public double getAltitude() { return this.altitude; }

    private final double latitude;
    private final double longitude;
    private final double altitude;
}
