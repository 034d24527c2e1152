/**
 * Annotates this package with the prefix "db" for its types.
 */
@Prefix("db")
package com.torrotro.xltest.domain.db;

import com.torrotro.deployit.plugin.api.udm.Prefix;
