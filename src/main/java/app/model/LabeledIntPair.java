package app.model;

public class LabeledIntPair
{
    /**
     * This constructor leaves label null, so callers of getLabel must handle null.
     */
    public LabeledIntPair(int first, int second)
    {
        this.secondary = second;
        this.primary = first;
        this.label = null;
    }

    public LabeledIntPair(int first, int second, String label)
    {
        this.secondary = second;
        this.primary = first;
        this.label = label;
    }

    public int getPrimary() { return this.primary; }
    public String getLabel() { return this.label; }
    public int getSecondary() { return this.secondary; }

    private final int primary;
    private final String label;
    private final int secondary;
}
