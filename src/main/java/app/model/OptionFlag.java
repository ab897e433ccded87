/*
 * Immutable text paired with an enabled flag.
 */
package app.model;

public class OptionFlag
{
    private final String text;
    private final boolean enabled;

    public OptionFlag(String text, boolean enabled)
    {
        // The text is copied; a null text throws NullPointerException here.
        this.text = new String(text);
        this.enabled = enabled;
    }

    public String getText() { return this.text; }
    public boolean getEnabled() { return this.enabled; }
}
