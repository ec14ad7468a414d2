// Replacement of the shared treasury library: date parsing, formatting and the term between two dates.
package kd.tmc.fbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {
    public static Date stringToDate(String text, String format) {
        try {
            return new SimpleDateFormat(format).parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date in " + format + ": " + text, e);
        }
    }

    public static String formatString(Date date, String format) {
        return new SimpleDateFormat(format).format(date);
    }

    /** Today at 00:00. */
    public static Date getCurrentDate() {
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        return today.getTime();
    }

    /**
     * The term from start to end as "NyNmNd", zero parts left out ("0d" when all are zero): the most whole months
     * whose date is not after the end, then the days left; 2026-01-15 to 2027-01-20 gives "1y5d".
     */
    public static String getDiff_ymd(Date start, Date end) {
        Calendar from = Calendar.getInstance();
        from.setTime(start);
        Calendar to = Calendar.getInstance();
        to.setTime(end);
        int months = (to.get(Calendar.YEAR) - from.get(Calendar.YEAR)) * 12
                + to.get(Calendar.MONTH) - from.get(Calendar.MONTH) + 1;
        Calendar reached;
        do {
            months--;
            reached = (Calendar) from.clone();
            reached.add(Calendar.MONTH, months);
        } while (reached.after(to));
        long days = Math.round((to.getTimeInMillis() - reached.getTimeInMillis()) / 86400000.0);
        String term = (months / 12 > 0 ? months / 12 + "y" : "") + (months % 12 > 0 ? months % 12 + "m" : "")
                + (days > 0 ? days + "d" : "");
        return term.isEmpty() ? "0d" : term;
    }
}
