/*
 * Smooths a series of readings with an exponential moving average weighted by elapsed time. The
 * first update takes the reading as it is, and each later one moves the average toward the new
 * reading by timeSlice over window. Before any update, getValue reports 0.0 while getBoxedValue
 * reports null.
 */
package app.stats;

public class ExponentialAverage
{

    private Double value;
    private double window;
    private int sampleCount;


    public ExponentialAverage(double tsWindow)
    {
        this.reset();
        this.window = tsWindow;
    }


    public void reset()
    {
        this.value = null;
    }


    public Double getBoxedValue()
    {
        return value;
    }


    public double getValue()
    {
        return (value != null) ? value : 0.0;
    }

    public float getFloatValue()
    {
        return (float) getValue();
    }


    public long getRoundedValue()
    {
        return Math.round(getValue());
    }


    public void update(double timeSlice, double newValue)
    {
        if (this.value == null) 
        {
            this.value = new Double(newValue); 
        } 
        else
        {
            double prev = value;
            // With a window of 10, a slice of 2 moves 50 toward 60 by a fifth of the gap, giving
            // 52; a slice equal to the window jumps straight to the new reading.
            this.value = new Double(prev + (timeSlice * (newValue - prev) / window));
        }

        sampleCount++;
    }
}
