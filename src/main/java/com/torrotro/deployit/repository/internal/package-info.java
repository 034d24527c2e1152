/**
 * Tags this package, which holds Root, with the internal prefix.
 */
@Prefix("internal")
package com.torrotro.deployit.repository.internal;

import com.torrotro.deployit.plugin.api.udm.Prefix;
