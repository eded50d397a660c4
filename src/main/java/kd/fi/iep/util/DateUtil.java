/*
 * Date helpers that compare calendar days in the JVM's default time zone and shift a date by whole
 * hours.
 */
package kd.fi.iep.util;

import java.time.ZoneId;
import java.util.Date;

public class DateUtil {

    /**
     * Whether both dates fall on the same calendar day; false when either is null.
     */
    public static boolean isSameDay(Date date1, Date date2) {
        if (date1 == null || date2 == null) {
            return false;
        }
        ZoneId zone = ZoneId.systemDefault();
        return date1.toInstant().atZone(zone).toLocalDate().equals(date2.toInstant().atZone(zone).toLocalDate());
    }

    public static Date addHourByDate(Date date, int hours) {
        // Multiplying by the long constant widens hours, so large hour counts do not overflow int;
        // a null date throws.
        return new Date(date.getTime() + hours * 3600_000L);
    }
}
