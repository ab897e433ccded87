/*
 * Immutable name, string array and enabled flag; the array is stored and returned by reference, so
 * its elements can still be changed by anyone holding it.
 */
package app.model;

public class StringArrayResult {
    private final String[] items;
    private final String name;
    private final boolean enabled;

    public StringArrayResult(String name, String[] items, boolean enabled) {
        this.items = items;
        this.name = name;
        this.enabled = enabled;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public String getName() {
        return name;
    }

    public String[] getItems() {
        return items;
    }
}
