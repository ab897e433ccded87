package app.stats;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps boxed numbers in an untyped list. average() picks its arithmetic from each element's
 * runtime type.
 */
public class RollingAverage
{

    private final List samples = new ArrayList();
    private final int capacity;


    public RollingAverage(int maxSize)
    {
        capacity = maxSize;
    }


    // Returns the mean of the samples, boxed in the samples' own number type
    public Object average()
    {
        // An empty list, or one holding no Integer, Long, Float or Double, returns null.
        Object ret = null;
        for (int i = 0; i < samples.size(); i++)
        {
            Object val = samples.get(i);
            if (val instanceof Integer)
            {
                ret = (ret != null) ? new Integer((Integer) ret + (Integer) val) : new Integer((Integer) val);
                // Integer and Long means go through float division and are then rounded: samples 1
                // and 2 give 1.5 → 2.
                if ((i + 1) == samples.size()) ret = new Integer(Math.round((float) (Integer) ret / (float) samples.size()));
            }
            else if (val instanceof Long)
            {
                ret = (ret != null) ? new Long((Long) ret + (Long) val) : new Long((Long) val);
                if ((i + 1) == samples.size())
                    ret = new Long(Math.round((float) (Long) ret / (float) samples.size()));
            }
            else if (val instanceof Float)
            {
                ret = (ret != null) ? new Float((Float) ret + (Float) val) : new Float((Float) val);
                if ((i + 1) == samples.size())
                    ret = ((Float) ret).floatValue() / (float) samples.size();
            }
            else if (val instanceof Double)
            {
                ret = (ret != null) ? new Double((Double) ret + (Double) val) : new Double((Double) val);
                if ((i + 1) == samples.size())
                    ret = ((Double) ret).doubleValue() / (double) samples.size();
            }
        }
        return ret;
    }


    /**
     * The list is kept newest first. Adding at the front continues until the list holds
     * capacity + 1 entries.
     */
    public void addSample(Object val)
    {
        // Once full, a sample is overwritten in place instead of growing the list
        if (samples.size() > capacity)
        {
            // Rotation brings the last (oldest) element to index 0, where it is replaced, so the
            // size no longer grows.
            Collections.rotate(samples, 1);
            samples.set(0, val);
        }
        else samples.add(0, val);
    }
}
