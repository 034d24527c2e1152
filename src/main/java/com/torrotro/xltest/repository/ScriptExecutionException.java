/*
 * Checked exception that carries a message and the cause of a script failure.
 */
package com.torrotro.xltest.repository;

import com.torrotro.xltest.domain.XltestException;

@SuppressWarnings("serial")
public class ScriptExecutionException extends Exception implements XltestException {
 public ScriptExecutionException(String s, Throwable e) {
   super(s, e);
 }
}
