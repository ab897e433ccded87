/*
 * Wraps a single float reading in a public value field, set at construction.
 */
package app.battery;

public class FloatSample
{
    public float value;

    
    public FloatSample(int index, float val)
    {
        value = val;
    }
}
