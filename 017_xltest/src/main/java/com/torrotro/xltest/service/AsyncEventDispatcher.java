/*
 * Runs each event handler on a shared ForkJoinPool instead of on the caller's thread. While a task
 * is pending or running, it is recorded per test run, and it removes itself when it finishes.
 */
package com.torrotro.xltest.service;

import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.torrotro.xltest.domain.Event;
import com.torrotro.xltest.domain.EventHandler;
import com.torrotro.xltest.domain.NoSuchEventPropertyException;
import com.torrotro.xltest.domain.TestRunId;

import java.util.concurrent.Callable;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AsyncEventDispatcher extends EventDispatcher {

	private static final Logger LOG = LoggerFactory.getLogger(AsyncEventDispatcher.class);

	/**
	 * Parallelism equals the CPU count; the final true selects FIFO async mode for tasks that are
	 * never joined.
	 */
	private ForkJoinPool executor = new ForkJoinPool(Runtime.getRuntime().availableProcessors(),
			ForkJoinPool.defaultForkJoinWorkerThreadFactory,
			null, true);

	/**
	 * Synchronized because tasks remove themselves from worker threads while callers add entries.
	 */
	private Multimap<TestRunId,Future<Void>> runningTasks = Multimaps.synchronizedMultimap(LinkedListMultimap.<TestRunId, Future<Void>>create());


	@Override
	public void invokeEventHandler(final TestRunId testRunId, final EventHandler handler, final Event event) {
		if(event == null) {
			throw new IllegalArgumentException("Event may never be null");
		}
		// The callable must know its own task so it can remove it, but that task exists only after
		// adapt returns, so this one-slot array carries it in.
		final ForkJoinTask<?>[] self = new ForkJoinTask<?>[1];
		ForkJoinTask<Void> task = ForkJoinTask.adapt(new Callable<Void>() {
			public Void call() throws Exception {
				try {
					LOG.info("Invoking event for id " + testRunId  +"; handler " + handler.getClass() + ": " + event);
					handler.onReceive(event);
				} catch(NoSuchEventPropertyException e) {
					LOG.info("Handler " + handler.getClass() + " gave up: " + e.getMessage());
				} catch (Throwable e) {
					// Failures are logged and swallowed, so the task always completes normally and
					// the finally block always runs.
					LOG.warn("Event handler threw event", e);
				} finally {
					runningTasks.remove(testRunId, self[0]);
				}
				return null;
			}
		});
		// The slot is filled and the task registered before execute, so the finally block can
		// never remove it before it is added.
		self[0] = task;
		runningTasks.put(testRunId, task);
		executor.execute(task);
	}

}
