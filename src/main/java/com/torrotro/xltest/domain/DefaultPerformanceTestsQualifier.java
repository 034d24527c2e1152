package com.torrotro.xltest.domain;

import com.torrotro.deployit.plugin.api.udm.Metadata;

/**
 * Its script, xlt/DefaultPerformanceTestsQualifier.py, passes a run whose performance results
 * hold no failed request.
 */
@Metadata(
		description = "Passes a test run when it has performance test results and none of their requests failed.",
		root = Metadata.ConfigurationItemRoot.CONFIGURATION,
		versioned = false
)
public class DefaultPerformanceTestsQualifier extends Qualification {
}
