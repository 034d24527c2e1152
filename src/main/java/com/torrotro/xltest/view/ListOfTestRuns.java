/*
 * Iterable holder of test runs, copied into a new ArrayList so changes to the source collection
 * stay out.
 */
package com.torrotro.xltest.view;

import com.torrotro.xltest.domain.TestRun;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class ListOfTestRuns implements Iterable<TestRun> {
    private Collection list;

    public ListOfTestRuns(Collection<TestRun> testRuns) {
        list = new ArrayList(testRuns);
    }

    @Override
    public Iterator<TestRun> iterator() {
        // Removing through this iterator changes only the internal copy.
        return list.iterator();
    }
}
