// Stand-in for the maker's remote-connection library (com.torrotro.overthere): own code, called members only.
package com.torrotro.overthere.spi;

/**
 * Maps the address and port a connection is made to. Nothing is mapped in this stand-in:
 * connections go to the address they are given, and the mapper they get is null.
 */
public interface AddressPortMapper {
}
