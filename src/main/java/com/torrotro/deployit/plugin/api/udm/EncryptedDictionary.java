package com.torrotro.deployit.plugin.api.udm;

import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

/**
 * A dictionary whose values are kept encrypted.
 */
@Metadata(description = "A dictionary whose values are stored encrypted")
public class EncryptedDictionary extends BaseConfigurationItem {
}
