/*
 * GPS states with distinct power-of-two bit values from 1 to 64.
 */
package app.status;

public enum GpsStatus {
    GPS_NOT_SUPPORTED(1),
    GPS_FIX(2),
    GPS_NO_FIX(4),
    GPS_STARTED(8),
    GPS_STOPPED(16),
    GPS_READY(32),
    GPS_NOT_USED(64);

    public final int getBits() { return bits; }

    private final int bits;

    GpsStatus(int bits) {
        this.bits = bits;
    }

}
