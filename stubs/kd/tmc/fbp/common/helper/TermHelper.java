// Replacement of the shared treasury library: the date a term ("NyNmNd") after a base date.
package kd.tmc.fbp.common.helper;

import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TermHelper {
    private static final Pattern PART = Pattern.compile("(\\d+)([ymd])");

    /** Adds the term's years and months as months, then its days; 2026-01-15 + "1y6m" gives 2027-07-15. */
    public static Date getDateByBaseDate4ymd(String term, Date base) {
        int months = 0;
        int days = 0;
        Matcher part = PART.matcher(term.toLowerCase());
        while (part.find()) {
            int count = Integer.parseInt(part.group(1));
            switch (part.group(2)) {
                case "y":
                    months += count * 12;
                    break;
                case "m":
                    months += count;
                    break;
                default:
                    days += count;
                    break;
            }
        }
        Calendar date = Calendar.getInstance();
        date.setTime(base);
        date.add(Calendar.MONTH, months);
        date.add(Calendar.DAY_OF_MONTH, days);
        return date.getTime();
    }
}
