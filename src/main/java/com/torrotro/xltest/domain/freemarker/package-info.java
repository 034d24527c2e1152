/**
 * Annotates this package with the prefix "freemarker" for its types.
 */
@Prefix("freemarker")
package com.torrotro.xltest.domain.freemarker;

import com.torrotro.deployit.plugin.api.udm.Prefix;
