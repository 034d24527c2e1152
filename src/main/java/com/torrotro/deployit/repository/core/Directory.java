/*
 * A configuration item type with no members of its own, described as a group of items and marked
 * Securable.
 */
package com.torrotro.deployit.repository.core;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

@Metadata(description = "A Group of configuration items")
public class Directory extends BaseConfigurationItem implements Securable {
}
