/*
 * Static helpers that round to a number of decimal places, parse text with a fallback value, and
 * format numbers and durations. The parse helpers catch every exception, so null or malformed text
 * returns the given default. formatNumber and formatSigned round through round first, so the
 * printed digits match the rounded value.
 */
package app.stats;

public final class NumberUtils
{


    public static double round(final double value, final long places)
    {
        double scale = Math.pow(10, places);
        // Scales the value, rounds half-up with Math.round, then scales back: round(3.14159, 2)
        // gives 314.159, then 314, then 3.14.
        return Math.round(value * scale) / scale;
    }


    public static float roundFloat(final float value, final long places)
    {
        return (float) round(value, places);
    }


    public static double parseDoubleOr(String value, double defValue)
    {
        try
        {
            return Double.parseDouble(value);
        } catch (Exception x)
        {
        }
        return defValue;
    }


    public static float parseFloatOr(String value, float defValue)
    {
        try
        {
            return Float.parseFloat(value);
        } catch (Exception x)
        {
        }
        return defValue;
    }


    public static int parseIntOr(String value, int defValue)
    {
        try
        {
            return Integer.parseInt(value);
        } catch (Exception x)
        {
        }
        return defValue;
    }


    public static long parseLongOr(String value, long defValue)
    {
        try
        {
            return Long.parseLong(value);
        } catch (Exception x)
        {
        }
        return defValue;
    }


    public static String formatNumber(double value, long decimals, boolean forceDecimal)
    {
        value = round(value, decimals);

        // A whole result prints without a decimal point unless forceDecimal is set: 2.0 gives "2",
        // while 2.5 gives "2.5".
        if (!forceDecimal && (value == (int) value))
        {
            return String.format("%d", (int) value);
        }
        else
        {
            return String.format("%s", value);
        }
    }


    public static String formatSigned(double value, long decimals, boolean trimTrailZero, boolean inclPlus)
    {

        String ret = formatNumber(value, decimals, trimTrailZero);
        // The plus sign is added only when the rounded value is positive, so 0.04 at one decimal
        // gets no sign.
        if (inclPlus && (round(value, decimals) > 0))
        {
            return "+" + ret;
        }
        else return ret;
    }


    public static String formatDuration(long milliseconds)
    {
        // Splits the time into days, hours, minutes and seconds and leaves out zero parts:
        // 90061000 ms gives "1d 1h 1m 1s", and anything under one second gives an empty string.
        long second = (milliseconds / 1000) % 60;
        long minute = (milliseconds / (1000 * 60)) % 60;
        long hour = (milliseconds / (1000 * 60 * 60)) % 24;
        long day = (milliseconds / (1000 * 60 * 60 * 24));
        StringBuffer ret = new StringBuffer();
        if (day > 0) ret.append((day + "d"));
        if (hour > 0)
        {
            if (ret.length() > 0) ret.append(" ");
            ret.append((hour + "h"));
        }
        if (minute > 0)
        {
            if (ret.length() > 0) ret.append(" ");
            ret.append((minute + "m"));
        }
        if (second > 0)
        {
            if (ret.length() > 0) ret.append(" ");
            ret.append((second + "s"));
        }

        return ret.toString();
    }
}
