/*
 * Immutable text paired with an enabled flag.
 */
package app.model;

public class ValueFlag {
    private final String text;
    private final boolean enabled;

    public ValueFlag(String text, boolean enabled) {
        // The text is copied; passing null throws NullPointerException.
        this.text = new String(text);
        this.enabled = enabled;
    }

    public String getText() {
        return text;
    }

    public boolean getEnabled() {
        return enabled;
    }

}
