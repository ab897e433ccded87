/*
 * Immutable pair of an action code and a position, with an optional text label.
 */
package app.model;

public class LabeledIntPair
{
    /**
     * Leaves the label null, so callers of getLabel must allow for null.
     */
    public LabeledIntPair(int action, int position)
    {
        this.position = position;
        this.action = action;
        this.label = null;
    }

    public LabeledIntPair(int action, int position, String label)
    {
        this.position = position;
        this.action = action;
        this.label = label;
    }

    public int getAction() { return this.action; }
    public String getLabel() { return this.label; }
    public int getPosition() { return this.position; }

    private final int action;
    private final String label;
    private final int position;
}
