package com.torrotro.xltest.utils;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.springframework.util.StringUtils;

/**
 * The window of a report: a named range (day, week, month, year) of whole days that ends with the
 * day of the given date.
 */
public class PeriodToDates {

    private static final Map<String, Period> RANGES = ImmutableMap.of(
            "day", Period.days(1), "week", Period.weeks(1), "month", Period.months(1), "year", Period.years(1));

    private final DateTime date;

    public PeriodToDates(DateTime date) {
        this.date = date;
    }

    /**
     * The start of the first day of the range: "week" before 2015-12-15 14:00 begins 2015-12-09
     * 00:00. Without a range the window reaches back to the epoch; an unknown name throws
     * IllegalArgumentException.
     */
    public DateTime getBeginDateOf(String range) {
        if (!StringUtils.hasText(range)) {
            return new DateTime(0L);
        }
        Period period = RANGES.get(range.toLowerCase());
        if (period == null) {
            throw new IllegalArgumentException("Unknown range [" + range + "], expected one of " + RANGES.keySet());
        }
        return date.withTimeAtStartOfDay().plusDays(1).minus(period);
    }

    /**
     * The last millisecond of the date's day.
     */
    public DateTime getEndDateWithTimeEndOfDay() {
        return date.withTimeAtStartOfDay().plusDays(1).minusMillis(1);
    }
}
