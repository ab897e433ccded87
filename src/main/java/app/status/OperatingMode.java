/*
 * Vehicle operating modes with distinct power-of-two bit values from 1 to 64, so several can be
 * combined in one mask.
 */
package app.status;

public enum OperatingMode {
    OPMODE_STATIONARY(1),
    OPMODE_CHARGING(2),
    OPMODE_MOVING(4),
    OPMODE_ENGINE(8),
    OPMODE_MOTORS_POWER(16),
    OPMODE_MOTORS_REGEN(32),
    OPMODE_GENERATOR(64);

    public final int getBits() { return bits; }

    private final int bits;

    OperatingMode(int bits) {
        this.bits = bits;
    }

}
