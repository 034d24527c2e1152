/**
 * Applies the Prefix annotation with the value xltest to this package.
 */
@Prefix("xltest")
package com.torrotro.xltest.jenkins;

import com.torrotro.deployit.plugin.api.udm.Prefix;
