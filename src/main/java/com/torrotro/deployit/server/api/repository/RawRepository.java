package com.torrotro.deployit.server.api.repository;

import com.torrotro.deployit.plugin.api.reflect.Type;

import java.util.List;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

/**
 * The JCR nodes of the repository as they are stored, for upgrades and initializations that work
 * below the level of configuration items.
 */
public interface RawRepository {

    /**
     * @return the nodes of the configuration items of exactly this type
     */
    List<Node> findNodesByType(Type type) throws RepositoryException;
}
