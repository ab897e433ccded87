/*
 * Keeps a running sum and count of the samples, so adding one is cheap. getAverage divides the sum
 * by the count on request, and reset zeroes both.
 */
package app.stats;

/**
 * Plain mean of every sample added since the last reset.
 */
public class RunningAverage
{

    private double sum;
    private int count;


    public RunningAverage()
    {
        this.reset();
    }


    public void reset()
    {
        sum = 0.0;
        count = 0;
    }


    /**
     * Returns null while no sample has been added. addSample(10) then addSample(20) gives 15.
     */
    public Float getAverage()
    {
        // The mean is computed as a double and narrowed to float only on return.
        return (count != 0) ? Float.valueOf((float) (sum / count)) : null;
    }


    public int getCount()
    {
        return count;
    }


    public void addSample(double value)
    {
        sum += value;
        count++;
    }


    public void add(float value)
    {
        addSample(value);
    }
}
