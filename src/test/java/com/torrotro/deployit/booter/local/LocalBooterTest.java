/*
 * Boots the local type system once for the class and then queries it through Type and
 * DescriptorRegistry. The tests cover registered types with their property kinds, references and
 * defaults, subtype relations across classes and interfaces, conversion of string values to each
 * property's kind on set, and the failure for an unknown type name. All tests read the registry
 * that boot() fills, so it must run before any Type lookup.
 */
package com.torrotro.deployit.booter.local;

import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.repository.core.Directory;
import com.torrotro.deployit.repository.testtypes.Account;
import com.torrotro.xltest.domain.Dashboard;
import com.torrotro.xltest.domain.DashboardTile;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class LocalBooterTest {

    @BeforeClass
    public static void boot() {
        // Runs once before the first test, so every test method sees the same registry.
        LocalBooter.boot();
    }

    @Test
    public void registersTheTypesOfTheBuildWithTheirPropertiesAndDefaults() {
        assertTrue(Type.valueOf(Directory.class).exists());
        Descriptor dashboard = DescriptorRegistry.getDescriptor("xlt.Dashboard");
        assertEquals(PropertyKind.INTEGER, dashboard.getPropertyDescriptor("autoReloadInterval").getKind());
        PropertyDescriptor tiles = dashboard.getPropertyDescriptor("dashboardTiles");
        // dashboardTiles is a list of CIs of type DashboardTile held as containment, which
        // JcrRepositoryServiceTest relies on when it deletes a tile.
        assertEquals(PropertyKind.LIST_OF_CI, tiles.getKind());
        assertEquals(Type.valueOf(DashboardTile.class), tiles.getReferencedType());
        assertTrue(tiles.isAsContainment());

        // newInstance takes the full id, and the name is its last path segment, "d1". The default
        // 60 is applied at creation, so the typed getter, getProperty and the descriptor's default
        // all agree.
        Dashboard created = dashboard.newInstance("Configuration/Dashboards/d1");
        assertEquals("d1", created.getName());
        assertEquals(60, created.getAutoReloadInterval());
        assertEquals(60, (int) created.<Integer>getProperty("autoReloadInterval"));
        assertEquals(60, dashboard.getPropertyDescriptor("autoReloadInterval").getDefaultValue());
    }

    @Test
    public void findsSubtypesThroughClassesAndInterfaces() {
        Type base = Type.valueOf("xlt.BaseTestSpecification");
        assertTrue(DescriptorRegistry.getSubtypes(base).contains(Type.valueOf("xlt.ExecutableTestSpecification")));
        assertTrue(Type.valueOf("xlt.ExecutableTestSpecification").instanceOf(Type.valueOf("xlt.ActiveTestSpecification")));
        assertTrue(Type.valueOf("core.Directory").isSubTypeOf(Type.valueOf("core.Securable")));
        // Dashboard is not linked to the test-specification base at all. The base is also reported
        // virtual.
        assertFalse(Type.valueOf("xlt.Dashboard").isSubTypeOf(base));
        assertTrue(DescriptorRegistry.getDescriptor(base).isVirtual());
    }

    @Test
    public void convertsStoredStringsToThePropertyKind() {
        Dashboard dashboard = DescriptorRegistry.getDescriptor("xlt.Dashboard").newInstance("Configuration/Dashboards/d2");
        // The string "15" is converted to the integer kind, and setting null leaves the int getter
        // returning 0.
        dashboard.setProperty("autoReloadInterval", "15");
        assertEquals(15, dashboard.getAutoReloadInterval());
        dashboard.setProperty("autoReloadInterval", null);
        assertEquals(0, dashboard.getAutoReloadInterval());
        Account account = DescriptorRegistry.getDescriptor("test.Account").newInstance("Infrastructure/a");
        // A date property parses an ISO-8601 UTC string. The expected value is the same instant
        // built with Joda-Time in UTC and turned into a java.util.Date.
        account.setProperty("since", "2026-12-18T10:00:00Z");
        assertEquals(new DateTime(2026, 12, 18, 10, 0, DateTimeZone.UTC).toDate(), account.getProperty("since"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownTypeHasNoDescriptor() {
        // Type.valueOf does not throw for an unknown name; exists() is simply false. Only
        // getDescriptor throws the IllegalArgumentException the annotation expects.
        assertFalse(Type.valueOf("xlt.NoSuchType").exists());
        DescriptorRegistry.getDescriptor("xlt.NoSuchType");
    }
}
