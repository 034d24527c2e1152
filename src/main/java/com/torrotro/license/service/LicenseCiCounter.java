/*
 * Keeps one shared count per type that changes at once, while each LicenseTransaction records the
 * same changes so that rollback can undo them. A transaction needs no commit and is simply dropped
 * when its changes stay.
 */
package com.torrotro.license.service;

import com.google.common.collect.ConcurrentHashMultiset;
import com.google.common.collect.Multiset;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import scala.collection.JavaConversions;
import scala.collection.Seq;

/**
 * Counts the CIs in the repository per type. Each change registers its creations and removals
 * within a license transaction; rolling that back takes them back.
 */
public class LicenseCiCounter {

    private final Multiset<Type> counts = ConcurrentHashMultiset.create();

    public void registerCisCreation(Seq<? extends ConfigurationItem> cis, LicenseTransaction transaction) {
        for (ConfigurationItem ci : JavaConversions.seqAsJavaList(cis)) {
            created(ci.getType(), transaction);
        }
    }

    public void registerTypesCreation(Seq<Type> types, LicenseTransaction transaction) {
        for (Type type : JavaConversions.seqAsJavaList(types)) {
            created(type, transaction);
        }
    }

    public void registerTypeRemoval(Type type, LicenseTransaction transaction) {
        // Lowers the count by one, never below 0; the removal is recorded in the transaction
        // either way.
        counts.remove(type);
        transaction.removed.add(type);
    }

    void created(Type type, LicenseTransaction transaction) {
        counts.add(type);
        transaction.created.add(type);
    }

    void rollback(LicenseTransaction transaction) {
        // Undoes in bulk: if a transaction created type A twice and removed B once, A drops by 2
        // and B rises by 1.
        for (Multiset.Entry<Type> entry : transaction.created.entrySet()) {
            counts.remove(entry.getElement(), entry.getCount());
        }
        for (Multiset.Entry<Type> entry : transaction.removed.entrySet()) {
            counts.add(entry.getElement(), entry.getCount());
        }
        // Clearing makes a second rollback of the same transaction do nothing.
        transaction.created.clear();
        transaction.removed.clear();
    }
}
