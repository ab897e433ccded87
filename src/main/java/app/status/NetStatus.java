/*
 * Network transfer states; LogUploader posts NET_SENDING before an upload and NET_IDLE or
 * NET_ERROR after it.
 */
package app.status;

public enum NetStatus {
    NET_IDLE(1),
    NET_SENDING(2),
    NET_ERROR(4);

    public final int getBits() {
        return bits;
    }

    private final int bits;

    NetStatus(int bits) {
        this.bits = bits;
    }

}
