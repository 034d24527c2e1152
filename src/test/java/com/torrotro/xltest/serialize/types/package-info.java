/**
 * Item types of the serialization tests only.
 */
@Prefix("sertest")
package com.torrotro.xltest.serialize.types;

import com.torrotro.deployit.plugin.api.udm.Prefix;
