package com.torrotro.xltest.domain;

/**
 * A 'planable' is something that can return a "plan" of itself to be executed.
 *
 * @param <T> type of the plan
 */
public interface Planable<T> {
	
	/**
	 * Produces this object's plan; its shape is fixed by T.
	 */
	public T plan();
}
