/*
 * Holds a dashboard's event collections as a mutable bean; each setter stores the given reference
 * unchanged and each getter returns it, so callers share the same collections.
 */
package com.torrotro.xltest.utils;

import com.torrotro.xltest.domain.Event;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class DashboardCombination {

	private Map<String, Event> eventMap;
	private Set<Event> appliedTimeouts;
	private Set<Event> oldTimeoutsThatNowHaveAResult;
	/**
	 * Unlike the two sets, timeouts is a list, so it keeps order and may hold duplicates.
	 */
	private List<Event> timeouts;
		

	public Map<String, Event> getEventMap() {
		return eventMap;
	}

	public void setEventMap(Map<String, Event> eventMap) {
		this.eventMap = eventMap;
	}
	
	public Set<Event> getAppliedTimeouts() {
		return appliedTimeouts;
	}

	public void setAppliedTimeouts(Set<Event> appliedTimeouts) {
		this.appliedTimeouts = appliedTimeouts;
	}
	
	public List<Event> getTimeouts() {
		return timeouts;
	}

	public void setTimeouts(List<Event> timeouts) {
		this.timeouts = timeouts;
	}

	public Set<Event> getOldTimeoutsThatNowHaveAResult() {
		return oldTimeoutsThatNowHaveAResult;
	}	

	public void setOldTimeoutsThatNowHaveAResult(
			Set<Event> oldTimeoutsThatNowHaveAResult) {
		this.oldTimeoutsThatNowHaveAResult = oldTimeoutsThatNowHaveAResult;
	}


}
