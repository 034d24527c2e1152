package com.torrotro.deployit.core.rest.api;

import com.torrotro.deployit.engine.api.MetadataService;

/**
 * The metadata service bean of the server's context.
 */
public class MetadataServiceImpl implements MetadataService {
}
