/**
 * Registers xlt as the type prefix for configuration items in this package.
 */
@Prefix("xlt")
package com.torrotro.xltest.domain;

import com.torrotro.deployit.plugin.api.udm.Prefix;
