/**
 * Marks the definitions package with the xltest type prefix through the Prefix annotation.
 */
@Prefix("xltest")
package com.torrotro.xltest.domain.definitions;

import com.torrotro.deployit.plugin.api.udm.Prefix;
