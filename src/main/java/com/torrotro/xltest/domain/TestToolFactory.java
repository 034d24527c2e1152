package com.torrotro.xltest.domain;

/**
 * A test tool configuration type, as looked up by name in TestToolRepository.
 */
public interface TestToolFactory {
}
