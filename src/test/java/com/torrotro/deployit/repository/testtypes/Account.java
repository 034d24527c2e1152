/*
 * Declares a test configuration item under the infrastructure root whose optional properties span
 * plain text, a date, a self-reference, an ordered map and password-flagged string, set and map
 * values, for tests that compare or store items.
 */
package com.torrotro.deployit.repository.testtypes;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A versioned CI with password properties, a map and a reference to another account.
 */
@Metadata(root = Metadata.ConfigurationItemRoot.INFRASTRUCTURE)
public class Account extends BaseConfigurationItem {

    @Property(required = false)
    private String title;

    @Property(required = false, password = true)
    private String password;

    /**
     * Linked collections keep insertion order, so their entries come out in the order they were
     * added.
     */
    @Property(required = false, password = true)
    private Set<String> tokens = new LinkedHashSet<String>();

    @Property(required = false)
    private Map<String, String> settings = new LinkedHashMap<String, String>();

    @Property(required = false, password = true)
    private Map<String, String> keys = new LinkedHashMap<String, String>();

    @Property(required = false)
    private Date since;

    @Property(required = false)
    private Account peer;
}
