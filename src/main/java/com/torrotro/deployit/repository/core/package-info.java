/**
 * Tags this package, which holds Directory and Securable, with the core prefix.
 */
@Prefix("core")
package com.torrotro.deployit.repository.core;

import com.torrotro.deployit.plugin.api.udm.Prefix;
