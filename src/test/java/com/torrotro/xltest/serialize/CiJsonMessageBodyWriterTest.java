package com.torrotro.xltest.serialize;

import com.google.common.collect.ImmutableSet;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.services.Repository;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.validation.ValidationMessage;
import com.torrotro.xltest.serialize.types.Board;
import com.torrotro.xltest.serialize.types.Tile;
import com.torrotro.xltype.serialization.ConfigurationItemConverter;
import com.torrotro.xltype.serialization.SerializationException;
import com.torrotro.xltype.serialization.json.CiJsonReader;

import java.io.ByteArrayOutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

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

    private static final Annotation[] NONE = new Annotation[0];

    @BeforeClass
    public static void registerTypes() {
        DescriptorRegistry.register(new Descriptor(Board.class));
        DescriptorRegistry.register(new Descriptor(Tile.class));
    }

    @Test
    public void writesAnItemWithItsContainedItemsAndReadsItBack() throws Exception {
        final Board other = board("Configuration/other", "Other");
        Board board = board("Configuration/b1", "Tests & more");
        board.reloadInterval = 10;
        board.shared = true;
        board.tags = ImmutableSet.of("a", "b");
        board.set$token("t-1");
        board.tiles.add(tile("Configuration/b1/t1", "Pass rate", other));
        board.get$validationMessages().add(ValidationMessage.error("Configuration/b1", "title", "too long"));

        JSONObject json = new JSONObject(write(new DepthWriter(1), board, Board.class, Board.class));
        assertEquals("sertest.Board", json.getString("type"));
        assertEquals(10, json.getInt("reloadInterval"));
        assertTrue(json.getBoolean("shared"));
        assertEquals("t-1", json.getString("$token"));
        assertEquals("too long", json.getJSONArray("$validationMessages").getJSONObject(0).getString("message"));
        JSONObject tileJson = json.getJSONArray("tiles").getJSONObject(0);
        assertEquals("Configuration/other", tileJson.getString("source"));

        // As CiJsonMessageBodyReader joins them.
        ConfigurationItemConverter converter = new ConfigurationItemConverter();
        Board read = (Board) converter.readCi(new CiJsonReader(json));
        converter.resolveReferences(new Repository() {
            @Override
            @SuppressWarnings("unchecked")
            public <T extends ConfigurationItem> T read(String id) {
                assertEquals(other.getId(), id);
                return (T) other;
            }
        });
        assertEquals("Tests & more", read.title);
        assertEquals(10, read.reloadInterval);
        assertEquals(ImmutableSet.of("a", "b"), read.tags);
        assertEquals("t-1", read.get$token());
        assertEquals("Configuration/b1/t1", read.tiles.get(0).getId());
        assertEquals("Pass rate", read.tiles.get(0).title);
        assertSame(other, read.tiles.get(0).source);
    }

    @Test
    public void writesContainedItemsAsIdsBelowTheDepthAndListsAsArrays() throws Exception {
        Board board = board("Configuration/b1", "B");
        board.tiles.add(tile("Configuration/b1/t1", "T", null));
        Method method = getClass().getDeclaredMethod("boards");
        CiJsonMessageBodyWriter writer = new CiJsonMessageBodyWriter();
        assertTrue(writer.isWriteable(List.class, method.getGenericReturnType(), NONE, MediaType.APPLICATION_JSON_TYPE));
        assertFalse(writer.isWriteable(List.class, getClass().getDeclaredMethod("names").getGenericReturnType(), NONE, MediaType.APPLICATION_JSON_TYPE));

        JSONArray json = new JSONArray(write(writer, Collections.singletonList(board), List.class, method.getGenericReturnType()));
        assertEquals("Configuration/b1/t1", json.getJSONObject(0).getJSONArray("tiles").getString(0));
    }

    @Test
    public void valueOfTheWrongKindFailsWithTheCause() throws Exception {
        try {
            new ConfigurationItemConverter().readCi(new CiJsonReader(new JSONObject("{\"id\":\"b\",\"type\":\"sertest.Board\",\"reloadInterval\":\"often\"}")));
            fail();
        } catch (SerializationException e) {
            assertTrue(e.getCause() instanceof NumberFormatException);
        }
    }

    private static String write(CiJsonMessageBodyWriter writer, Object entity, Class<?> type, java.lang.reflect.Type genericType) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writer.writeTo(entity, type, genericType, NONE, MediaType.APPLICATION_JSON_TYPE, null, out);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static Board board(String id, String title) {
        Board board = DescriptorRegistry.getDescriptor("sertest.Board").newInstance(id);
        board.title = title;
        return board;
    }

    private static Tile tile(String id, String title, Board source) {
        Tile tile = DescriptorRegistry.getDescriptor("sertest.Tile").newInstance(id);
        tile.title = title;
        tile.source = source;
        return tile;
    }

    private static class DepthWriter extends CiJsonMessageBodyWriter {
        private final int depth;

        DepthWriter(int depth) {
            this.depth = depth;
        }

        @Override
        protected int getDepth(Annotation[] annotations) {
            return depth;
        }
    }

    @SuppressWarnings("unused")
    private List<Board> boards() {
        return null;
    }

    @SuppressWarnings("unused")
    private List<String> names() {
        return null;
    }
}
