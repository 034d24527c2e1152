/**
 * Annotates this domain package with the xltest prefix for its configuration item types.
 */
@Prefix("xltest")
package com.torrotro.xltest.domain;

import com.torrotro.deployit.plugin.api.udm.Prefix;
