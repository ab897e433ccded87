/*
 * Communication and OBD states; each constant carries a distinct power-of-two value from 1 to
 * 1024, so several states can be OR-ed into one int mask and tested with &.
 */
package app.status;

public enum CommStatus {
    NO_COMMUNICATION(1),
    COMMUNICATION_DISABLED(2),
    COMMUNICATION_MOCK(4),
    COMMUNICATION_OK(8),
    COMMUNICATION_CONNECTING(16),
    COMMUNICATION_CONNECTED(32),
    COMMUNICATION_ERROR_CONNECTING(64),
    OBD_READY(128),
    OBD_RECEIVING_DATA(256),
    OBD_DISCONNECTED(512),
    OBD_NOT_SUPPORTED(1024);

    public final int getBits() { return bits; }

    private final int bits;

    CommStatus(int bits) {
        this.bits = bits;
    }

}
