/*
 * Immutable outcome of a qualification: a result, a time, failure reasons and the extra properties
 * returned by a script. Results combine in two ways. merge and resolve rank FAILED over NOT_FOUND
 * over PASSED and keep the reasons of both inputs, while add returns one of the two instances
 * unchanged. fromEvents derives a result from the qualification and failureReason properties of
 * events.
 */
package com.torrotro.xltest.domain;

import com.google.common.base.Objects;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public class QualificationResult {

	public static enum Result {
		PASSED(0), FAILED(2), NOT_FOUND(1);
		public final int value;

		Result(int value) {
			this.value = value;
		}
	}

	private final Result result;
	private final DateTime time;
	private final List<String> failureReason;
	private final Map<String, Object> otherProperties;

	public static QualificationResult notFound() {
		// The epoch is used as the time, so merging with any later result takes that result's
		// time.
		return new QualificationResult(Result.NOT_FOUND, new DateTime(0), Collections.<String>emptyList());
	}

	public QualificationResult(Result result, DateTime time, String failureReason) {
		this(result, time, failureReason, Collections.<String, Object>emptyMap());
	}

	public QualificationResult(Result result, DateTime time, List<String> failureReason) {
		this.result = result;
		this.time = time;
		this.failureReason = Collections.unmodifiableList(failureReason);
		this.otherProperties = Collections.<String, Object>emptyMap();
	}

	public QualificationResult(Result result, DateTime time, String failureReason, Map<String, Object> properties) {
		this.result = result;
		this.time = time;
		// A single reason is stored as a one-element list, which getFailureReason then returns.
		this.failureReason = Collections.singletonList(failureReason);
		otherProperties = Collections.unmodifiableMap(properties);
	}

	public static QualificationResult merge(QualificationResult first, QualificationResult second) {
		Result tmpResult = resolve(first.getResult(), second.getResult());
		List<String> failureReasons = Lists.newArrayList(first.failureReason);
		failureReasons.addAll(second.failureReason);

		// Keeps the later of the two times; when the times are equal, the second one is kept.
		DateTime tmpTime = first.time.isAfter(second.time) ? first.time : second.time;

		// Uses the list constructor, so extra properties of both inputs are dropped.
		return new QualificationResult(tmpResult, tmpTime, failureReasons);
	}

	/**
	 * Esp. returns NOT_FOUND if the events collection is empty.
	 */
	public static QualificationResult fromEvents(Collection<Event> events) {
		Result tmpResult = Result.NOT_FOUND;
		// The time is the moment of the call, not a time taken from the events.
		DateTime tmpTime = new DateTime();
		List<String> tmpFailureReasons = Lists.newArrayList();
		// Null events and events without a qualification value are skipped. A true value turns
		// NOT_FOUND into PASSED, while a false one sets FAILED for good and records its
		// failureReason. For example, true, then false with reason slow, then true gives FAILED
		// with [slow].
		for (Event event : events) {
			if (event != null && event.get("qualification") != null) {
				if ((Boolean) event.get("qualification")) {
					if (tmpResult != Result.FAILED) {
						tmpResult = Result.PASSED;
					}
				} else if (!(Boolean) event.get("qualification")) {
					tmpResult = Result.FAILED;
					tmpFailureReasons.add((String) event.get("failureReason"));
				}
			}
		}
		return new QualificationResult(tmpResult, tmpTime, tmpFailureReasons);
	}

	public static QualificationResult fromEvent(Event event) {
		return fromEvents(Collections.singletonList(event));
	}

	/**
	 * FAILED always wins, and ties keep this. Unlike resolve, PASSED beats NOT_FOUND in either
	 * order: NOT_FOUND.add(PASSED) returns the argument, and PASSED.add(NOT_FOUND) returns this.
	 */
	public QualificationResult add(QualificationResult other) {
		if (this.result == Result.FAILED && other.result != Result.FAILED) {
			return this;
		}
		if (this.result != Result.FAILED && other.result == Result.FAILED) {
			return other;
		}
		if (this.result == Result.NOT_FOUND && other.result == Result.PASSED) {
			return other;
		}

		return this;
	}

	public DateTime getTime() {
		return time;
	}

	/**
	 * Returns only the last reason, or an empty string when there is none.
	 */
	public String getFailureReason() {
		return failureReason.isEmpty() ? "" : failureReason.get(failureReason.size() - 1);
	}

	public boolean getQualification() {
		return result == Result.PASSED;
	}

	public Result getResult() {
		return result;
	}

	public Map<String, Object> getOtherProperties() {
		return otherProperties;
	}

	@Override
	public String toString() {
		return Objects.toStringHelper(this)
				.add("result", result)
				.add("failureReason", failureReason)
				.add("time", time)
				.add("otherProperties", otherProperties)
				.toString();
	}

	/**
	 * NOT_FOUND outranks PASSED here, so resolve(PASSED, NOT_FOUND) is NOT_FOUND.
	 */
	public static Result resolve(Result first, Result second) {
		if (first == Result.FAILED || second == Result.FAILED) {
			return Result.FAILED;
		}
		if (first == Result.NOT_FOUND || second == Result.NOT_FOUND) {
			return Result.NOT_FOUND;
		}
		return Result.PASSED;
	}
}
