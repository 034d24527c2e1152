/*
 * Holds its own copy of the given events, so later changes to the source collection do not show
 * when the list is iterated.
 */
package com.torrotro.xltest.view;

import com.torrotro.xltest.domain.Event;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class ListOfEvents implements Iterable<Event> {
    private Collection list;

    public ListOfEvents(Collection<Event> testSets) {
        list = new ArrayList<>(testSets);
    }

    @Override
    public Iterator<Event> iterator() {
        return list.iterator();
    }
}
