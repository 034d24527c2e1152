/*
 * Validates a ChangeSet by dry-running it in a JCR session and inspecting the outcome. It first
 * rejects any create whose target path already exists. It then records every property that
 * references a node marked for deletion, runs the changeset on the same session, and rereads those
 * properties. If one still holds a deleted node's identifier, it throws ItemInUseException. A
 * final refresh(false) discards the session's unsaved changes whether or not a check fails.
 */
package com.torrotro.deployit.repository;

import com.google.common.base.Preconditions;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.torrotro.deployit.jcr.JcrCallback;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.license.service.LicenseService;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;

class JcrReferentialIntegrityChecker implements JcrCallback<Object> {

    private final JcrRepositoryService jcrRepositoryService;
    private final ChangeSet changeset;
    private final PasswordEncrypter passwordEncrypter;
    private final LicenseService licenseService;

    JcrReferentialIntegrityChecker(JcrRepositoryService jcrRepositoryService, ChangeSet changeset, PasswordEncrypter passwordEncrypter, LicenseService licenseService) {
        // The repository service, changeset and encrypter are required; licenseService is passed
        // through to the executor without a null check.
        this.jcrRepositoryService = Preconditions.checkNotNull(jcrRepositoryService);
        this.changeset = Preconditions.checkNotNull(changeset);
        this.passwordEncrypter = Preconditions.checkNotNull(passwordEncrypter);
        this.licenseService = licenseService;
    }

    public Object doInJcr(Session session) throws RepositoryException {
        // Must run before the changeset executes, because once the creates are applied their paths
        // exist and every create would look like a duplicate.
        checkIfAnyOfTheEntitiesToBeCreatedAlreadyExists(session);

        // load references
        Multimap<String, PropertyRef> deletedEntityRefs = findReferencesToDeletedNodes(session);

        // try to execute changeset
        JcrChangeSetExecutor changeSetExecutor = new JcrChangeSetExecutor(jcrRepositoryService, changeset, passwordEncrypter, licenseService);
        // The executor works on this same session so the following check sees its effects.
        // References had to be gathered beforehand, because the deleted nodes and their
        // getReferences results are gone afterwards.
        changeSetExecutor.execute(session, true);

        // check if references to any of deleted entities have been removed
        try {
            checkForRemainingReferencesToDeletedNodes(deletedEntityRefs, session);
        } finally {
            // Discards pending session changes even when the check throws, so the dry run leaves
            // no unsaved state in the session.
            session.refresh(false);
        }
        return null;
    }

    private void checkIfAnyOfTheEntitiesToBeCreatedAlreadyExists(Session session) throws RepositoryException {
        for (ConfigurationItem entity : changeset.getCreateCis()) {
            if (session.nodeExists(JcrPathHelper.getAbsolutePathFromId(entity.getId()))) {
                throw new ItemAlreadyExistsException("Repository entity %s already exists", entity.getId());
            }
        }
    }

    /**
     * Ids whose node does not exist are skipped and contribute no entries. The multimap keeps
     * every reference per deleted id, including several from the same node.
     */
    private Multimap<String, PropertyRef> findReferencesToDeletedNodes(Session session) throws RepositoryException {
        Multimap<String, PropertyRef> deletedEntityRefs = ArrayListMultimap.create();
        for (String deleteNodeId : changeset.getDeleteCiIds()) {
            if (!session.nodeExists(JcrPathHelper.getAbsolutePathFromId(deleteNodeId))) {
                continue;
            }
            Node node = session.getNode(JcrPathHelper.getAbsolutePathFromId(deleteNodeId));

            // find nodes that reference deleted node
            PropertyIterator references = node.getReferences();
            while (references.hasNext()) {
                Property property = references.nextProperty();
                Node parent = property.getParent();

                // skip references from a containing node to the deleted node
                if (isParentListCiReference(property, node)) {
                    continue;
                }

                // Stores the owner path and property name to find the property again after
                // execution, and the node identifier because reference values hold identifiers,
                // not paths.
                deletedEntityRefs.put(deleteNodeId, new PropertyRef(parent.getPath(), property.getName(), node.getIdentifier()));
            }
        }
        return deletedEntityRefs;
    }

    /**
     * Returns true only when the property lives on the deleted node's direct parent and its
     * descriptor is a containment list of CIs. For example, a reference from /a to /a/b in such a
     * list is ignored, while one from /c is not.
     */
    private boolean isParentListCiReference(Property referenceProperty, Node nodeToBeDeleted) throws RepositoryException {
        Node owningNode = referenceProperty.getParent();

        if (!nodeToBeDeleted.getParent().getPath().equals(owningNode.getPath())) {
            return false;  // it's not a parent-child relationship
        }

        // The descriptor is looked up only for parent-child pairs, so unrelated references never
        // need type metadata.
        PropertyDescriptor propertyDescriptor = NodeUtils.descriptorOf(referenceProperty);
        return propertyDescriptor.isAsContainment() && propertyDescriptor.getKind() == PropertyKind.LIST_OF_CI;
    }

    private void checkForRemainingReferencesToDeletedNodes(Multimap<String, PropertyRef> deletedEntityRefs, Session session) throws RepositoryException {
        for (String deleteNodeId : deletedEntityRefs.keySet()) {
            for (PropertyRef propertyRef : deletedEntityRefs.get(deleteNodeId)) {
                // If the owning node or its property no longer exists after execution, the
                // reference counts as removed and is silently passed over.
                if (session.nodeExists(propertyRef.owningNode)) {
                    Node owningNode = session.getNode(propertyRef.owningNode);
                    if (owningNode.hasProperty(propertyRef.property)) {
                        Property property = owningNode.getProperty(propertyRef.property);
                        // Single-valued and multi-valued properties are handled alike by wrapping
                        // a single value in a one-element array.
                        Value[] values = property.isMultiple() ? property.getValues() : new Value[]{property.getValue()};
                        for (Value value : values) {
                            if (value.getString().equals(propertyRef.uuidOfReferencedNode)) {
                                // Fails on the first match; the owner path in the message drops
                                // its leading slash so it reads like a repository id.
                                throw new ItemInUseException("Repository entity %s is still referenced by %s", deleteNodeId, getOwnerNodeWithoutLeadingSlash(propertyRef));
                            }
                        }
                    }
                }
            }
        }
    }

    private String getOwnerNodeWithoutLeadingSlash(PropertyRef propertyRef) {
        String owningNode = propertyRef.owningNode;
        // For example, "/Infrastructure/host" becomes "Infrastructure/host".
        if (owningNode.charAt(0) == '/') {
            return owningNode.substring(1);
        } else {
            return owningNode;
        }
    }

    /**
     * Snapshot of one reference to a deleted node, taken before execution so it can be rechecked
     * afterwards.
     */
    private static class PropertyRef {
        private String owningNode;
        private String property;
        private String uuidOfReferencedNode;

        PropertyRef(String owningNode, String property, String uuidOfReferencedNode) {
            this.owningNode = owningNode;
            this.property = property;
            this.uuidOfReferencedNode = uuidOfReferencedNode;
        }
    }
}
