/*
 * Checks TimeUtil without Android. getCronDate expands "*" to every value of a field: index 0 is 0
 * to 59, 1 is 0 to 23, 2 is 1 to 31, 3 is 1 to 12 and 4 is 0 to 6. A list such as "1,15" comes
 * back unchanged. createCalendar takes a day and a 1-based month and returns the next such date
 * counted from today.
 */
package jp.co.jalmevik.android.plugin.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Test;

public class TimeUtilTest {
    @Test
    public void cronStarIsTheFieldsWholeRangeAndAListStays() {
        assertTrue(TimeUtil.getCronDate(0, "*").startsWith("0,1,") && TimeUtil.getCronDate(0, "*").endsWith(",58,59"));
        assertTrue(TimeUtil.getCronDate(1, "*").startsWith("0,1,") && TimeUtil.getCronDate(1, "*").endsWith(",22,23"));
        assertTrue(TimeUtil.getCronDate(2, "*").startsWith("1,2,") && TimeUtil.getCronDate(2, "*").endsWith(",30,31"));
        assertEquals("1,2,3,4,5,6,7,8,9,10,11,12", TimeUtil.getCronDate(3, "*"));
        assertEquals("0,1,2,3,4,5,6", TimeUtil.getCronDate(4, "*"));
        assertEquals("1,15", TimeUtil.getCronDate(2, "1,15"));
    }

    @Test
    public void createCalendarGivesTheNextSuchDate() {
        for (int shift : new int[] {-1, 0, 1}) {
            Calendar day = Calendar.getInstance();
            day.add(Calendar.DATE, shift);
            if (day.get(Calendar.MONTH) == Calendar.FEBRUARY && day.get(Calendar.DAY_OF_MONTH) == 29) {
                continue; // NotificationInfo never asks for February 29
            }
            // Calendar.MONTH is zero-based, so adding 1 gives the 1 to 12 month that
            // createCalendar takes.
            Calendar next = TimeUtil.createCalendar(day.get(Calendar.DAY_OF_MONTH), day.get(Calendar.MONTH) + 1);
            assertEquals(day.get(Calendar.DAY_OF_MONTH), next.get(Calendar.DAY_OF_MONTH));
            assertEquals(day.get(Calendar.MONTH), next.get(Calendar.MONTH));
            // Yesterday (shift -1) has already passed, so it moves to next year and the year
            // difference is 1. Today and tomorrow stay in this year, so today counts as the next
            // such date.
            assertEquals(shift < 0 ? 1 : 0, next.get(Calendar.YEAR) - day.get(Calendar.YEAR));
        }
    }
}
