/*
 * Drive modes, each with a distinct bit value from 1 to 8 for use in masks.
 */
package app.status;

public enum DriveMode {
    MODE_IDDLE(1),
    MODE_ELECTRIC(2),
    MODE_REGEN(4),
    MODE_ENGINE(8);

    public final int getBits() { return bits; }

    private final int bits;

    DriveMode(int bits) {
        this.bits = bits;
    }

}
