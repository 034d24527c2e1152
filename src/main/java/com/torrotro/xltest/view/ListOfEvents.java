/*
 * Iterable holder of events, copied at construction so later changes to the passed collection are
 * not seen.
 */
package com.torrotro.xltest.view;

import com.torrotro.xltest.domain.Event;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class ListOfEvents implements Iterable<Event> {
    private Collection list;

    public ListOfEvents(Collection<Event> events) {
        // A null collection throws NullPointerException here.
        list = new ArrayList(events);
    }

    @Override
    public Iterator<Event> iterator() {
        return list.iterator();
    }
}
