/*
 * Logging off or on, as bit values 1 and 2.
 */
package app.status;

public enum LogMode {
    LOG_DISABLED(1),
    LOG_ENABLED(2);

    public final int getBits() { return bits; }

    private final int bits;

    LogMode(int bits) {
        this.bits = bits;
    }

}
