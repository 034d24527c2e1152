package com.torrotro.xltest.domain;

/**
 * Marker interface for XLT exceptions
 */
public interface XltestException {
}
