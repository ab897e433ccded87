/*
 * Immutable pair of strings.
 */
package app.model;

public class StringPair
{
    public StringPair(String first, String second)
    {
        // Both strings are copied; a null argument throws NullPointerException.
        this.first = new String(first);
        this.second = new String(second);
    }

    public String getSecond() { return this.second; }
    public String getFirst() { return this.first; }

    private final String first;
    private final String second;
}
