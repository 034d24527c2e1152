/*
 * Holds the events shown for one dashboard day, plus optional date strings for the neighbouring
 * days, and is built through the nested Builder because the constructor is private. The
 * three-argument getEvents narrows the stored list to events of one type whose given property
 * equals a value, and logs how many matched.
 */
package com.torrotro.xltest.bol;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.torrotro.xltest.domain.Event;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DashboardCombination {
    private static Logger LOG = LoggerFactory.getLogger(DashboardCombination.class);

    private final List<Event> events;
    /**
     * Stays null unless the Builder setter was called, as it is when dates are not requested.
     */
    private final String previousDate;
    private final String nextDate;

    private DashboardCombination(List<Event> events, String previousDate, String nextDate) {
        this.events = events;
        this.previousDate = previousDate;
        this.nextDate = nextDate;
    }

    public List<Event> getEvents() {
        return events;
    }

    /**
     * Returns a new list on each call. hasProperty is checked before get, so events without the
     * key are dropped instead of being compared, and type is compared with equals on the event's
     * own type.
     */
    public List<Event> getEvents(final String type, final String key, final String result) {
        List<Event> results = Lists.newArrayList(Iterables.filter(events, new Predicate<Event>() {
            public boolean apply(Event input) {
                return input.getType().equals(type) && input.hasProperty(key) && input.get(key).equals(result);
            }
        }));

        LOG.debug("getEvent({}, {}, {}) = #{}", type, key, result, results.size());
        return results;
    }

    public String getPreviousDate() {
        return previousDate;
    }

    public String getNextDate() {
        return nextDate;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        /**
         * These fields stay null until set, and build can be called repeatedly, with each result
         * receiving the same events list reference.
         */
        List<Event> events;
        String previousDate;
        String nextDate;

        public Builder setEvents(List<Event> events) {
            this.events = events;
            return this;
        }

        public Builder setPreviousDate(String previousDate) {
            this.previousDate = previousDate;
            return this;
        }

        public Builder setNextDate(String nextDate) {
            this.nextDate = nextDate;
            return this;
        }

        public DashboardCombination build() {
            return new DashboardCombination(events, previousDate, nextDate);
        }
    }
}
