package com.torrotro.xltest.api.internal;

import com.torrotro.xltest.domain.Event;
import com.torrotro.xltest.elasticsearch.ElasticSearchClientFactoryBean;
import com.torrotro.xltest.service.EventRepository;
import com.torrotro.xltest.service.EventRepositoryImpl;

import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;

public class EventControllerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ElasticSearchClientFactoryBean node;
    private EventRepository events;

    @Before
    public void start() throws Exception {
        node = new ElasticSearchClientFactoryBean();
        node.setPathData(folder.getRoot().getPath());
        node.afterPropertiesSet();
        events = new EventRepositoryImpl(node.getObject());
    }

    @After
    public void stop() throws Exception {
        node.destroy();
    }

    @Test
    public void readsAnEventAsJsonAndAddsTagsToIt() throws Exception {
        Event stored = new Event(UUID.randomUUID(), Event.FUNCTIONAL_RESULT, Event.props("result", "FAILED", "duration", 12, "testSpecification", "spec"));
        events.insert(stored, true);
        String id = events.query("testSpecification:\"spec\"").get(0).getId();
        EventController controller = new EventController(events);

        Response tagged = controller.updatedTags(id, Collections.<String, Object>singletonMap(Event.TAGS, Arrays.asList("flaky")));
        assertEquals(204, tagged.getStatus());

        Response read = controller.findEvent(id);
        assertEquals(200, read.getStatus());
        JSONObject json = new JSONObject((String) read.getEntity());
        assertEquals("FAILED", json.getString("result"));
        assertEquals(12, json.getInt("duration"));
        assertEquals("flaky", json.getJSONArray("tags").getString(0));
        assertEquals(id, json.getString("_id"));
    }
}
