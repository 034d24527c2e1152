package com.torrotro.xltest.api.internal.testtypes;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.xltest.domain.ExecutableTestSpecification;

/**
 * An executable test specification with a parameter, which each run must be given.
 */
@Metadata(root = Metadata.ConfigurationItemRoot.CONFIGURATION, versioned = false)
public class BrowserTestSpecification extends ExecutableTestSpecification {

    @Property(category = "Parameters", required = false)
    private String browser;
}
