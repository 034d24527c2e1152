/*
 * Builds two accounts and compares them, checking that the result lists each property once per
 * item in item order. Map entries are flattened into one key each, absent entries are filled with
 * empty text, and password values are masked without touching the items.
 */
package com.torrotro.deployit.service.comparison;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ListMultimap;
import com.torrotro.deployit.booter.local.LocalBooter;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.repository.testtypes.Account;

import java.util.Collections;
import java.util.LinkedHashMap;

import org.junit.Test;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

public class ComparatorTest {

    /**
     * Boots the local type system before looking up the Account descriptor, then sets properties
     * by name; the settings are copied into a mutable ordered map.
     */
    private static Account account(String id, String title, String password, ImmutableMap<String, String> settings) {
        LocalBooter.boot();
        Account account = Type.valueOf(Account.class).getDescriptor().newInstance(id);
        account.setProperty("title", title);
        account.setProperty("password", password);
        account.setProperty("settings", new LinkedHashMap<String, String>(settings));
        return account;
    }

    @Test
    public void comparesTwoCisPropertyByPropertyWithThePasswordsMasked() {
        Account reference = account("Infrastructure/a", "one", "s3cret", ImmutableMap.of("port", "80"));
        Account other = account("Infrastructure/b", "two", "0ther", ImmutableMap.of("port", "81", "host", "web"));

        // The reference comes first in every value list and the other items follow in list order.
        ListMultimap<String, String> comparison = new Comparator().compare(reference, Collections.<ConfigurationItem>singletonList(other));

        assertEquals(asList("Infrastructure/a", "Infrastructure/b"), comparison.get("id"));
        assertEquals(asList("test.Account", "test.Account"), comparison.get("type"));
        assertEquals(asList("one", "two"), comparison.get("title"));
        assertEquals(asList("********", "********"), comparison.get("password"));
        assertEquals(asList("80", "81"), comparison.get("settings: port"));
        // Map entries become keys of the form name: key; host exists only in the second item, so
        // the reference's slot is empty text.
        assertEquals(asList("", "web"), comparison.get("settings: host"));
    }

    @Test
    public void masksPasswordMapsWithoutChangingTheItems() {
        Account reference = account("Infrastructure/a", "one", "s3cret", ImmutableMap.<String, String>of());
        reference.setProperty("keys", new LinkedHashMap<String, String>(ImmutableMap.of("api", "k3y")));
        Account other = account("Infrastructure/b", "two", "0ther", ImmutableMap.<String, String>of());
        other.setProperty("keys", null);

        ListMultimap<String, String> comparison = new Comparator().compare(reference, Collections.<ConfigurationItem>singletonList(other));

        // A present password entry shows as the mask, and the entry missing from the other item's
        // null map shows as empty text.
        assertEquals(asList("********", ""), comparison.get("keys: api"));
        assertEquals(ImmutableMap.of("api", "k3y"), reference.getProperty("keys"));
    }
}
