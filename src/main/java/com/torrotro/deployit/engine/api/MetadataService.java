package com.torrotro.deployit.engine.api;

/**
 * The metadata service of the server's context; its callers use it as a bean type only.
 */
public interface MetadataService {
}
