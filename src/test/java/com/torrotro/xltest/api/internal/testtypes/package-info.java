/**
 * CI types of the execution tests only.
 */
@Prefix("xlttest")
package com.torrotro.xltest.api.internal.testtypes;

import com.torrotro.deployit.plugin.api.udm.Prefix;
