package com.torrotro.xltest.domain;

import com.torrotro.deployit.plugin.api.udm.Metadata;

/**
 * Its script, xlt/DefaultFunctionalTestsQualifier.py, passes a run whose functional results all
 * passed.
 */
@Metadata(
		description = "Passes a test run when it has functional test results and all of them passed.",
		root = Metadata.ConfigurationItemRoot.CONFIGURATION,
		versioned = false
)
public class DefaultFunctionalTestsQualifier extends Qualification {
}
