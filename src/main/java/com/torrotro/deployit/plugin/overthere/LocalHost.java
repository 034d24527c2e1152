/*
 * Host type for this machine: its connections use overthere's local protocol, and it declares no
 * properties of its own.
 */
package com.torrotro.deployit.plugin.overthere;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.overthere.local.LocalConnection;

/**
 * The machine this server runs on.
 */
@Metadata(root = Metadata.ConfigurationItemRoot.INFRASTRUCTURE, versioned = false,
        description = "The machine this server runs on.")
public class LocalHost extends Host {

    @Override
    protected String getProtocol() {
        return LocalConnection.LOCAL_PROTOCOL;
    }
}
