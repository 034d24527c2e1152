/*
 * A configuration item type with no members of its own, described as a root in the JCR tree and
 * marked Securable, like Directory.
 */
package com.torrotro.deployit.repository.internal;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;
import com.torrotro.deployit.repository.core.Securable;

@Metadata(description = "A root in the JCR tree")
public class Root extends BaseConfigurationItem implements Securable {
}
