/*
 * Declares a TestRun subtype that adds no fields or behaviour of its own.
 */
package com.torrotro.xltest.domain;

public class LocalTestRun extends TestRun {
}
