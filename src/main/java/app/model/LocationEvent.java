package app.model;

/**
 * A position fix, posted by the launcher for each location update.
 */
public class LocationEvent {
    public LocationEvent(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() { return this.latitude; }
    public double getLongitude() { return this.longitude; }

    private final double latitude;
    private final double longitude;
}
