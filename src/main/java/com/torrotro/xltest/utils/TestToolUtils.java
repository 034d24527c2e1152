package com.torrotro.xltest.utils;

import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.xltest.domain.BaseTestSpecification;
import com.torrotro.xltest.domain.TestTool;
import com.torrotro.xltest.domain.TestToolNameAware;
import com.torrotro.xltest.repository.TestToolRepository;

public final class TestToolUtils {

    private TestToolUtils() {
    }

    /**
     * The tool named by the specification. A specification that names no tool (a set) or an
     * unknown tool throws NotFoundException.
     */
    public static TestTool getTestTool(TestToolRepository testToolRepository, BaseTestSpecification testSpecification) {
        if (!(testSpecification instanceof TestToolNameAware)) {
            throw new NotFoundException("Test specification [%s] has no test tool", testSpecification.getName());
        }
        return testToolRepository.findByName(((TestToolNameAware) testSpecification).getTestToolName());
    }
}
