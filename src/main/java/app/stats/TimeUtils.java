/*
 * Reads the current time from the default Calendar and formats instants and durations as text.
 * currentDate goes through nowMillis to currentTimeMillis, so these methods share one clock
 * source.
 */
package app.stats;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class TimeUtils
{
    public static long currentTimeMillis()
    {
        Calendar cal = Calendar.getInstance();
        return cal.getTimeInMillis();
    }


    public static Date currentDate()
    {
        return new Date(nowMillis());
    }


    public static long nowMillis()
    {
        return currentTimeMillis();
    }


    public static String formatDateTime(long milliseconds)
    {
        // Day-month-year with 24-hour time; format accepts the long because it is boxed to a
        // Number.
        return (new SimpleDateFormat("dd-MM-yyyy HH:mm:ss")).format(milliseconds);
    }


    public static String formatDuration(long milliseconds)
    {
        // Same splitting as NumberUtils.formatDuration: 3725000 ms gives "1h 2m 5s", and zero
        // parts are left out.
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
