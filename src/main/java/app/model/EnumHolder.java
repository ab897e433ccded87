/*
 * Immutable wrapper for any enum constant, used by LogUploader to post NetStatus events.
 */
package app.model;

public class EnumHolder {
    public EnumHolder(Enum e) {
        this.value = e;
    }

    public Enum getValue() {
        return this.value;
    }

    private final Enum value;
}
