package com.torrotro.deployit.repository;

import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.CiAttributes;

import java.util.Collection;

import javax.jcr.ItemNotFoundException;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;
import javax.jcr.ValueFactory;
import javax.jcr.query.Query;
import javax.jcr.query.QueryManager;
import javax.jcr.query.QueryResult;

import org.joda.time.DateTime;

public class NodeUtils {

    /**
     * Returns the node of the configuration item referenced through a uuid string. If it does not exist in the workspace
     * and the node has been frozen, a frozen snapshot of the referenced configuration item will be returned.
     *
     * @param node                 the JCR node in which the content item is stored.
     * @param referenceByUuidValue the value containing a uuid reference to another configuration item.
     * @return the node of the referenced configuration item.
     */
    static Node getReferencedCiNode(Node node, Value referenceByUuidValue, Session session) throws RepositoryException {
        return getNodeByUuid(node, referenceByUuidValue.getString(), session);
    }

    /**
     * Falls back to a frozen snapshot only when the referring node is itself frozen. Otherwise, or
     * when no snapshot matches, the original ItemNotFoundException is rethrown.
     */
    protected static Node getNodeByUuid(Node node, String referencedCiUuid, Session session) throws RepositoryException {
        try {
            return session.getNodeByIdentifier(referencedCiUuid);
        } catch (ItemNotFoundException exc) {
            if (nodeIsFrozen(node)) {
                Node frozenNode = getFrozenNodeByUuid(referencedCiUuid, session);
                if (frozenNode != null) {
                    return frozenNode;
                }
            }
            throw exc;
        }
    }

    /**
     * Returns the frozen snapshot of the given UUID by querying the frozen nodes.
     *
     * @param uuid the UUID.
     * @return the frozen snapshot, or null if none exists.
     * @throws RepositoryException
     */
    static Node getFrozenNodeByUuid(String uuid, Session session) throws RepositoryException {
        QueryManager queryManager = session.getWorkspace().getQueryManager();
        ValueFactory valueFactory = session.getValueFactory();

        // The uuid is bound as a parameter rather than concatenated into the query text.
        Query query = queryManager.createQuery("SELECT * FROM [{http://www.jcp.org/jcr/nt/1.0}frozenNode] WHERE [{http://www.jcp.org/jcr/1.0}frozenUuid] = $uuid", "JCR-SQL2");
        query.bindValue("uuid", valueFactory.createValue(uuid));
        QueryResult result = query.execute();
        NodeIterator resultNodes = result.getNodes();
        // Several versions can share one frozenUuid. With no ORDER BY, which snapshot is returned
        // first is not defined.
        if (resultNodes.hasNext()) {
            return resultNodes.nextNode();
        } else {
            return null;
        }
    }

    static boolean nodeIsFrozen(Node node) throws RepositoryException {
        return node.isNodeType("{http://www.jcp.org/jcr/nt/1.0}frozenNode");
    }

    static Type typeOf(Node node) throws RepositoryException {
        return Type.valueOf(node.getProperty("$configuration.item.type").getString());
    }

    static PropertyDescriptor descriptorOf(Property property) throws RepositoryException {
        return typeOf(property.getParent()).getDescriptor().getPropertyDescriptor(property.getName());
    }

    /**
     * Returns the first LIST_OF_CI containment property, in descriptor order, whose referenced
     * type typeOfList is an instance of, so a subtype also matches. Returns null if none matches.
     */
    static PropertyDescriptor findContainmentListProperty(Type typeToScan, Type typeOfList) {
        Collection<PropertyDescriptor> propertyDescriptors = typeToScan.getDescriptor().getPropertyDescriptors();
        for (PropertyDescriptor propertyDescriptor : propertyDescriptors) {
            if (propertyDescriptor.getKind() == PropertyKind.LIST_OF_CI && propertyDescriptor.isAsContainment() &&
                    typeOfList.instanceOf(propertyDescriptor.getReferencedType())) {
                return propertyDescriptor;
            }
        }
        return null;
    }

    /**
     * Reads the CiAttributes of a node.
     *
     * @param node the node.
     * @return a CiAttributes instance.
     */
    static CiAttributes readCiAttributes(Node node) throws RepositoryException {
        DateTime createdAt = readDateProperty(node, "$createdAt");
        DateTime lastModifiedAt = readDateProperty(node, "$lastModified");
        String createdBy = readStringProperty(node, "$createdBy");
        // The last modifier is read from $creatingUser.
        String lastModifiedBy = readStringProperty(node, "$creatingUser");
        return new CiAttributes(createdBy != null ? createdBy : lastModifiedBy, createdAt != null ? createdAt : lastModifiedAt, lastModifiedBy, lastModifiedAt);
    }

    static String readStringProperty(Node node, String propertyName) throws RepositoryException {
        return node.hasProperty(propertyName) ? node.getProperty(propertyName).getString() : null;
    }

    /**
     * Converts through epoch milliseconds. Returns null when the property is absent.
     */
    static DateTime readDateProperty(Node node, String propertyName) throws RepositoryException {
        return node.hasProperty(propertyName) ? new DateTime(node.getProperty(propertyName).getDate().getTime()) : null;
    }
    
}
