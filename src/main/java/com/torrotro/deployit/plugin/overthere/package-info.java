/**
 * Host types, with the overthere prefix.
 */
@Prefix("overthere")
package com.torrotro.deployit.plugin.overthere;

import com.torrotro.deployit.plugin.api.udm.Prefix;
