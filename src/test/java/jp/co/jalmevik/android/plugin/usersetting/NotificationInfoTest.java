/*
 * Checks the times NotificationInfo.parse plans from the repeat field. It parses a query string
 * whose window starts now and reads each planned time back through a Calendar in the default time
 * zone as chosen fields. The results go into a sorted set, so duplicates and order drop out.
 */
package jp.co.jalmevik.android.plugin.usersetting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The planned times NotificationInfo.parse makes from the repeat field (min|hour|day|month|weekday). */
@RunWith(RobolectricTestRunner.class)
public class NotificationInfoTest {
    /** The planned times from now over that many days, each as the given Calendar fields joined by ':'. */
    private static Set<String> planned(String repeat, int days, int... fields) {
        long now = System.currentTimeMillis() / 1000;
        NotificationInfo info = NotificationInfo.parse("?id=n&title=t&body=b&start=" + now
                + "&end=" + (now + days * 86400L) + "&repeat=" + repeat);
        Set<String> out = new TreeSet<>();
        Calendar cal = Calendar.getInstance();
        // Planned times are epoch milliseconds, as setTimeInMillis takes them.
        for (long when : info.when) {
            cal.setTimeInMillis(when);
            StringBuilder sb = new StringBuilder();
            for (int field : fields) {
                sb.append(sb.length() > 0 ? ":" : "").append(cal.get(field));
            }
            out.add(sb.toString());
        }
        return out;
    }

    @Test
    public void weekdayListKeepsOnlyThoseDays() {
        // Calendar numbers Sunday as 1, so 2 and 4 are Monday and Wednesday: weekdays 1 and 3 in
        // repeat count from Sunday as 0, and fourteen days cover each twice.
        assertEquals(Set.of("2:12:0", "4:12:0"),
                planned("0|12|*|*|1,3", 14, Calendar.DAY_OF_WEEK, Calendar.HOUR_OF_DAY, Calendar.MINUTE));
    }

    @Test
    public void hourAndMinuteListsPairWhenOfEqualLength() {
        // Equal-length lists pair by position (15 with 9, 45 with 21); a single hour takes every
        // listed minute.
        assertEquals(Set.of("9:15", "21:45"), planned("15,45|9,21|*|*|*", 3, Calendar.HOUR_OF_DAY, Calendar.MINUTE));
        assertEquals(Set.of("9:15", "9:45"), planned("15,45|9|*|*|*", 3, Calendar.HOUR_OF_DAY, Calendar.MINUTE));
    }

    @Test
    public void daysAMonthLacksAreSkipped() {
        // February 30 and 31 and April 31 would otherwise roll over into March and May.
        Set<String> days = planned("0|12|30,31|2,4,5|*", 366, Calendar.MONTH, Calendar.DAY_OF_MONTH);
        assertFalse(days.isEmpty());
        // Calendar.MONTH counts from 0, so 3:30 is April 30 and 4:30 and 4:31 are May; February
        // may yield nothing.
        assertTrue(days + "", Set.of("3:30", "4:30", "4:31").containsAll(days));
    }
}
