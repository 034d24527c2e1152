// Stand-in for the maker's remote-connection library (com.torrotro.overthere): own code, called members only.
package com.torrotro.overthere.spi;

import com.torrotro.overthere.OverthereConnection;

/**
 * Builds the connection of a {@link Protocol}. Implementations have a constructor
 * (String protocol, ConnectionOptions options, AddressPortMapper mapper).
 */
public interface OverthereConnectionBuilder {
    OverthereConnection connect();
}
