/**
 * Annotates this package with the prefix "generic" for its types.
 */
@Prefix("generic")
package com.torrotro.xltest.domain;

import com.torrotro.deployit.plugin.api.udm.Prefix;
