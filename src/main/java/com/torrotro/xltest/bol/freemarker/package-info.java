/**
 * Declares a package-level Prefix annotation with the value freemarker.
 */
@Prefix("freemarker")
package com.torrotro.xltest.bol.freemarker;

import com.torrotro.deployit.plugin.api.udm.Prefix;
