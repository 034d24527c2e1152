/*
 * Contract: parse a response string, then read values and counts by id.
 */
package com.torrotro.xltest.utils;

public interface ResponseParser {

	void parse(String response) throws Exception;
	Object getValue(String id);
	String acceptedMimeType();
    int getCount(String id);
}
