/*
 * Immutable holder for one string, returned unchanged by getText.
 */
package app.model;

public class StringHolder {

    public StringHolder(String text) {
        this.text = text;
    }

    public String getText() {
        return this.text;
    }

    private final String text;
}
