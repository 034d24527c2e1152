/*
 * Checks PeriodToDates for a fixed date: the range ends at the last millisecond of that day,
 * "week" begins at midnight six days earlier, null gives time 0, and an unknown period name throws
 * IllegalArgumentException.
 */
package com.torrotro.xltest.utils;

import org.joda.time.DateTime;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class PeriodToDatesTest {

    @Test
    public void aRangeEndsWithTheDayOfTheDate() {
        PeriodToDates period = new PeriodToDates(new DateTime(2015, 12, 15, 14, 0));
        assertEquals(new DateTime(2015, 12, 15, 23, 59, 59, 999), period.getEndDateWithTimeEndOfDay());
        assertEquals(new DateTime(2015, 12, 9, 0, 0), period.getBeginDateOf("week"));
        assertEquals(new DateTime(0L), period.getBeginDateOf(null));
        try {
            period.getBeginDateOf("fortnight");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
