/*
 * Runs a JCR-SQL2 query in the session's workspace that matches configuration-item nodes by their
 * stored type property.
 */
package com.torrotro.deployit.upgrade;

import com.google.common.collect.Lists;
import com.torrotro.deployit.jcr.JcrConstants;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.server.api.repository.RawRepository;

import java.util.List;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.query.Query;

/**
 * The raw repository over one JCR session; changes are saved by whoever owns the session.
 */
public class RawRepositoryImpl implements RawRepository {

    private final Session session;

    public RawRepositoryImpl(Session session) {
        this.session = session;
    }

    @Override
    public List<Node> findNodesByType(Type type) throws RepositoryException {
        Query query = session.getWorkspace().getQueryManager().createQuery("SELECT * FROM [" + JcrConstants.CONFIGURATION_ITEM_NODETYPE_NAME
                + "] WHERE [" + JcrConstants.CONFIGURATION_ITEM_TYPE_PROPERTY_NAME + "] = $type", Query.JCR_SQL2);
        // The type is bound as a string value rather than concatenated, and the equality test
        // matches that exact type name, not its subtypes.
        query.bindValue("type", session.getValueFactory().createValue(type.toString()));
        List<Node> nodes = Lists.newArrayList();
        // Results are copied into a list so the caller gets all nodes at once; the nodes still
        // belong to this session.
        for (NodeIterator it = query.execute().getNodes(); it.hasNext(); ) {
            nodes.add(it.nextNode());
        }
        return nodes;
    }
}
