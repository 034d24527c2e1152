/**
 * Types of the plugin API itself, such as EncryptedDictionary, have the udm prefix.
 */
@Prefix("udm")
package com.torrotro.deployit.plugin.api.udm;
