/*
 * Tests CiJsonMessageBodyWriter and CiJsonMessageBodyReader together. A dashboard with one tile is
 * written to JSON and read back, and the test checks which generic list types the writer accepts.
 * It also checks that a value of the wrong kind surfaces as a SerializationException. The writer
 * is given the annotations and generic return types of real controller methods, taken by
 * reflection, so it is called the way those endpoints call it. Both helpers go through the
 * byte-stream entry points in UTF-8, and the descriptors they need are registered once for the
 * whole class before any test runs.
 */
package com.torrotro.xltest.serialize;

import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.services.Repository;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.validation.ValidationMessage;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.xltest.api.internal.DashboardController;
import com.torrotro.xltest.api.internal.DataController;
import com.torrotro.xltest.api.internal.MetadataController;
import com.torrotro.xltest.domain.Dashboard;
import com.torrotro.xltest.domain.DashboardTile;
import com.torrotro.xltest.domain.PassiveTestSpecification;
import com.torrotro.xltype.serialization.SerializationException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import javax.crypto.spec.SecretKeySpec;
import javax.ws.rs.core.MediaType;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class CiJsonMessageBodyWriterTest {

    /**
     * Passed wherever a call takes annotations but none apply.
     */
    private static final Annotation[] NONE = new Annotation[0];
    private static final MediaType JSON = MediaType.APPLICATION_JSON_TYPE;

    @BeforeClass
    public static void registerTypes() {
        // Runs once for the class, so all tests share these registrations. It registers a
        // descriptor for each of the three types that the tests write or read.
        PasswordEncrypter.init(new SecretKeySpec(new byte[16], "AES"));
        DescriptorRegistry.register(new Descriptor(Dashboard.class));
        DescriptorRegistry.register(new Descriptor(DashboardTile.class));
        DescriptorRegistry.register(new Descriptor(PassiveTestSpecification.class));
    }

    @Test
    public void writesADashboardWithItsTilesAndReadsItBack() throws Exception {
        final PassiveTestSpecification spec = PassiveTestSpecification.newTestSpecification("Configuration/p1/spec");
        Dashboard dashboard = Dashboard.newInstance("Configuration/Dashboards/d1");
        dashboard.setTitle("Tests & \"more\"");
        dashboard.setAutoReloadInterval(10);
        dashboard.set$token("t-1");
        DashboardTile tile = DashboardTile.newInstance("Configuration/Dashboards/d1/t1");
        tile.setTitle("Pass rate");
        tile.setX(3);
        tile.setTestSpecification(spec);
        dashboard.setDashboardTiles(Collections.singletonList(tile));
        dashboard.get$validationMessages().add(ValidationMessage.error(dashboard.getId(), "title", "too long"));

        // These are the annotations of DashboardController.getDashboard, so the writer sees
        // exactly what that endpoint passes it.
        Annotation[] ciDepth1 = DashboardController.class.getMethod("getDashboard", String.class).getAnnotations();
        JSONObject json = new JSONObject(write(dashboard, Dashboard.class, Dashboard.class, ciDepth1));
        assertEquals("xlt.Dashboard", json.getString("type"));
        // Comparing with the Integer 10 through get checks that the field is written as a JSON
        // number, not as a string.
        assertEquals(10, json.get("autoReloadInterval"));
        assertEquals("t-1", json.getString("$token"));
        assertEquals("too long", json.getJSONArray("$validationMessages").getJSONObject(0).getString("message"));
        JSONObject tileJson = json.getJSONArray("dashboardTiles").getJSONObject(0);
        assertEquals(3, tileJson.get("x"));
        assertEquals(spec.getId(), tileJson.getString("testSpecification"));

        Dashboard read = (Dashboard) read(json.toString(), new Repository() {
            @Override
            @SuppressWarnings("unchecked")
            public <T extends ConfigurationItem> T read(String id) {
                assertEquals(spec.getId(), id);
                return (T) spec;
            }
        });
        assertEquals(dashboard.getId(), read.getId());
        assertEquals("Tests & \"more\"", read.getTitle());
        assertEquals(10, read.getAutoReloadInterval());
        assertEquals("t-1", read.get$token());
        DashboardTile readTile = read.getDashboardTiles().get(0);
        assertEquals(tile.getId(), readTile.getId());
        assertEquals("Pass rate", readTile.getTitle());
        assertEquals(3, readTile.getX());
        assertSame(spec, readTile.getTestSpecification());
    }

    @Test
    public void writesListsOfItemsWithTilesAsIdsWithoutDepthAndLeavesOtherListsAlone() throws Exception {
        Dashboard dashboard = Dashboard.newInstance("Configuration/Dashboards/d1");
        dashboard.setDashboardTiles(Collections.singletonList(DashboardTile.newInstance("Configuration/Dashboards/d1/t1")));
        // Both return types have the raw class List, so only the generic type can decide whether
        // isWriteable accepts them.
        Type listOfCis = DataController.class.getMethod("getAll", String.class).getGenericReturnType();
        Type listOfDescriptors = MetadataController.class.getMethod("listDescriptors", com.torrotro.deployit.plugin.api.reflect.Type.class).getGenericReturnType();
        CiJsonMessageBodyWriter writer = new CiJsonMessageBodyWriter();
        assertTrue(writer.isWriteable(List.class, listOfCis, NONE, JSON));
        assertFalse(writer.isWriteable(List.class, listOfDescriptors, NONE, JSON));

        JSONArray json = new JSONArray(write(Collections.singletonList(dashboard), List.class, listOfCis, NONE));
        assertEquals("Configuration/Dashboards/d1/t1", json.getJSONObject(0).getJSONArray("dashboardTiles").getString(0));
    }

    @Test
    public void valueOfTheWrongKindFailsWithItsCause() throws Exception {
        try {
            // autoReloadInterval holds a non-numeric string. The repository is null because there
            // is no reference to resolve.
            read("{\"id\":\"Configuration/Dashboards/d1\",\"type\":\"xlt.Dashboard\",\"autoReloadInterval\":\"often\"}", null);
            fail();
        } catch (SerializationException e) {
            assertTrue(e.getCause() instanceof NumberFormatException);
        }
    }

    private static ConfigurationItem read(String json, Repository repository) throws Exception {
        // Always reads as ConfigurationItem and passes null for the HTTP headers.
        return new CiJsonMessageBodyReader(repository).readFrom(ConfigurationItem.class, ConfigurationItem.class, NONE, JSON, null,
                new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)));
    }

    private static String write(Object entity, Class<?> type, Type genericType, Annotation[] annotations) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A fresh writer is used for each call, with null headers; its bytes are decoded as UTF-8.
        new CiJsonMessageBodyWriter().writeTo(entity, type, genericType, annotations, JSON, null, out);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
