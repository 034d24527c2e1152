/*
 * Sub-interface of ConfigurationItem whose only addition is the constant holding the
 * securityPermissions property name.
 */
package com.torrotro.deployit.repository.core;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

public interface Securable extends ConfigurationItem {

    public static final String SECURITY_PERMISSIONS_PROPERTY = "securityPermissions";

}
