/**
 * CI types of the repository tests only.
 */
@Prefix("test")
package com.torrotro.deployit.repository.testtypes;

import com.torrotro.deployit.plugin.api.udm.Prefix;
