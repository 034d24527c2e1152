/**
 * Annotates every type in this package with the xltest prefix.
 */
@Prefix("xltest")
package com.torrotro.xltest.jenkins;

import com.torrotro.deployit.plugin.api.udm.Prefix;
