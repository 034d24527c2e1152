package com.torrotro.license.service;

import com.google.common.collect.HashMultiset;
import com.google.common.collect.Multiset;
import com.torrotro.deployit.plugin.api.reflect.Type;

/**
 * The CI counts that one repository change has registered, so that they can be taken back.
 */
public class LicenseTransaction {

    final Multiset<Type> created = HashMultiset.create();
    final Multiset<Type> removed = HashMultiset.create();
}
