/*
 * Accumulates a weighted mean of (weight, value) pairs: the sum of weight times value, divided by
 * the total weight. With no weight yet, getAverage returns 0.0 rather than dividing by zero.
 */
package app.stats;

public class WeightedAverage
{

    private double weightedSum;
    private double totalWeight;
    private int count;


    public WeightedAverage()
    {
        this.reset();
    }


    public void reset()
    {
        weightedSum = 0.0;
        totalWeight = 0.0;
        count = 0;
    }


    public double getAverage()
    {
        return (totalWeight != 0.0) ? (weightedSum / totalWeight) : 0.0;
    }


    public int getCount()
    {
        return count;
    }

    public float getFloatAverage(){
        return (float) getAverage();
    }

    public void add(double weight, double value)
    {
        // Weights 1 and 3 on values 10 and 20 give (10 + 60) / 4 = 17.5.
        totalWeight += weight;
        weightedSum += (weight * value);
        count++;
    }
}
