package com.torrotro.deployit.plugin.api.services;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

/**
 * The repository as plugins see it.
 */
public interface Repository {

    <T extends ConfigurationItem> T read(String id);
}
