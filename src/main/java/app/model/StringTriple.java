/*
 * Immutable triple of strings read through three getters.
 */
package app.model;

public class StringTriple
{
    public StringTriple(String first, String second, String third)
    {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    /**
     * The two-argument form fills first and third and leaves second null, so getSecond can return
     * null.
     */
    public StringTriple(String first, String third)
    {
        this.first = first;
        this.second = null;
        this.third = third;
    }

    public String getSecond() { return this.second; }
    public String getFirst() { return this.first; }
    public String getThird() { return this.third; }

    private final String first;
    private final String second;
    private final String third;
}
