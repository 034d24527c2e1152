package com.torrotro.xltest.service;

import com.torrotro.xltest.elasticsearch.ElasticSearchClientFactoryBean;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

/**
 * The event store as the server joins it, an EventRepositoryImpl over the client of the embedded
 * node, with the node's data in a temporary folder; started before each test, closed after it.
 */
public class EventStore extends ExternalResource {

    private final TemporaryFolder folder = new TemporaryFolder();
    private ElasticSearchClientFactoryBean node;
    private EventRepository events;

    @Override
    protected void before() throws Throwable {
        folder.create();
        start();
    }

    @Override
    protected void after() {
        try {
            node.destroy();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        } finally {
            folder.delete();
        }
    }

    private void start() throws Exception {
        node = new ElasticSearchClientFactoryBean();
        node.setPathData(folder.getRoot().getPath());
        node.afterPropertiesSet();
        events = new EventRepositoryImpl(node.getObject());
    }

    /**
     * Closes the node and starts a new one on its data, as a restart of the server does.
     */
    public void restart() throws Exception {
        node.destroy();
        start();
    }

    public EventRepository events() {
        return events;
    }
}
