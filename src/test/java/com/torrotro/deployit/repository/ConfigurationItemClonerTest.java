/*
 * Checks ConfigurationItemCloner.cloneShallow on a booted Account. The clone must keep the id and
 * simple properties and hold the very same referenced CI object. It must also own its own
 * collection, so a change to the clone's set leaves the original's set untouched.
 */
package com.torrotro.deployit.repository;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.torrotro.deployit.booter.local.LocalBooter;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.repository.testtypes.Account;

import java.util.Set;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

public class ConfigurationItemClonerTest {

    @Test
    public void aShallowCloneHasItsOwnCollectionsButSharesTheReferencedCis() {
        // Booting registers Account, so Type.valueOf can find its descriptor.
        LocalBooter.boot();
        Account peer = Type.valueOf(Account.class).getDescriptor().newInstance("Infrastructure/peer");
        Account account = Type.valueOf(Account.class).getDescriptor().newInstance("Infrastructure/account");
        account.setProperty("title", "the account");
        account.setProperty("tokens", Sets.newHashSet("a"));
        account.setProperty("peer", peer);

        Account clone = ConfigurationItemCloner.cloneShallow(account);
        // Adding "b" through the clone is what tells a copied set from a shared one: the clone
        // ends with {a, b} and the original keeps {a}.
        clone.<Set<String>>getProperty("tokens").add("b");

        assertEquals("Infrastructure/account", clone.getId());
        assertEquals("the account", clone.getProperty("title"));
        // assertSame rather than assertEquals, because the referenced CI must be shared, not
        // copied.
        assertSame(peer, clone.getProperty("peer"));
        assertEquals(ImmutableSet.of("a", "b"), clone.getProperty("tokens"));
        assertEquals(ImmutableSet.of("a"), account.getProperty("tokens"));
    }
}
