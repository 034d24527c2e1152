/*
 * Keeps event handlers keyed by test run id and fans each notification out to the handlers of that
 * run and of all its ancestor runs. How a handler is actually run is left to subclasses through
 * invokeEventHandler. Handlers registered without an id go under ROOT, which every lookup reaches
 * last. unregisterAll drops the handlers of a run together with those of its descendants.
 */
package com.torrotro.xltest.service;

import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.torrotro.xltest.domain.Event;
import com.torrotro.xltest.domain.EventHandler;
import com.torrotro.xltest.domain.TestRunId;
import com.torrotro.xltest.repository.EventNotifier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class EventDispatcher implements EventRegistry, EventNotifier {

	private static final Logger LOG = LoggerFactory.getLogger(EventDispatcher.class);


	/**
	 * LinkedListMultimap keeps insertion order and allows duplicates, so a handler registered
	 * twice runs twice.
	 */
	private final Multimap<TestRunId,EventHandler> runSpecificHandlers = Multimaps.synchronizedMultimap(LinkedListMultimap.<TestRunId, EventHandler>create());

	public void notify(TestRunId testRunId, Event event) {
		// Handlers are collected into a fresh list first, so registrations made during dispatch do
		// not affect this event.
		List<EventHandler> runSpecificEventHandlers = getRunSpecificEventHandlers(testRunId);
		LOG.info("Invoking " + runSpecificEventHandlers.size() + " handlers for event of type {}", event.getType());
		for (EventHandler handler : runSpecificEventHandlers) {
			invokeEventHandler(testRunId, handler, event);
		}
	}

	public List<EventHandler> getRunSpecificEventHandlers(TestRunId testRunId) {
		ArrayList<EventHandler> eventHandlers = new ArrayList<EventHandler>(16);
		TestRunId id = testRunId;
		// Walks from the given id up to the root, inserting each level's handlers at the front.
		// For example, with R on ROOT and H on a child run, the child's list is [R, H].
		while(true) {
			Collection<EventHandler> h = runSpecificHandlers.get(id);
			if(h != null) {
				eventHandlers.addAll(0, h);
			}
			if(id.isRoot()) {
				return eventHandlers;
			}
			id = id.getParent();
		}
	}

	protected abstract void invokeEventHandler(TestRunId testRunId, EventHandler handler, Event event);

	public void registerHandler(EventHandler handler) {
		// A ROOT handler sees events of every run, because each walk ends at ROOT.
		registerHandler(TestRunId.ROOT, handler);
	}

	public void registerHandler(TestRunId runId, EventHandler handler) {
		runSpecificHandlers.put(runId, handler);
	}

	public void unregisterAll(TestRunId runId) {
		// Iterating a view of a synchronized multimap needs a manual lock on the multimap itself;
		// removing a key through keySet drops all of that key's handlers.
		synchronized (runSpecificHandlers) {
			for (Iterator<TestRunId> iter = runSpecificHandlers.keySet().iterator(); iter.hasNext();) {
				if (iter.next().isSameOrChildOf(runId)) {
					iter.remove();
				}
			}
		}
	}

}
