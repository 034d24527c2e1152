/*
 * Abstract, virtual configuration-item base under the configuration root that requires every test
 * specification to supply qualification accessors. It also holds shared string constants used as
 * property categories and qualifier names.
 */
package com.torrotro.xltest.domain;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

import static com.torrotro.deployit.plugin.api.udm.Metadata.ConfigurationItemRoot.CONFIGURATION;

@Metadata(virtual = true, root = CONFIGURATION, description = "Test specification base type")
public abstract class BaseTestSpecification extends BaseConfigurationItem {

    public static final String DEFAULT_FUNCTIONAL_TEST_QUALIFIER = "default-functional-tests-qualifier";
    public static final String DEFAULT_PERFORMANCE_TEST_QUALIFIER = "default-performance-tests-qualifier";
    public static final String CATEGORY_EXECUTION = "Execution";
    /**
     * ExecutableTestSpecification puts properties of this category into its execution parameter
     * map, matching the category case-insensitively.
     */
    public static final String CATEGORY_PARAMETERS = "Parameters";

    public abstract Qualification getQualification();

    public abstract void setQualification(Qualification qualification);

}
