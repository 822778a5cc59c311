/*
 * Formats a timestamp's local hour and minute, in 12-hour or 24-hour style as the CLOCK setting
 * asks.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;

/**
 * Times of day as the clock setting asks: "14:05", or "2:05 PM".
 */
public final class TimeFormat {
    public static String format(long time) {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(time));
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);
        String mm = (minute < 10 ? ":0" : ":") + minute;
        if (Settings.getInt("CLOCK", 0) == 1) {
            // Maps hour 0 to 12 AM and hour 13 to 1 PM, since (13 + 11) % 12 + 1 = 1.
            return ((hour + 11) % 12 + 1) + mm + (hour < 12 ? " AM" : " PM");
        }
        return (hour < 10 ? "0" : "") + hour + mm;
    }
}
