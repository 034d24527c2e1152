/*
 * Applies a ChangeSet to a JCR session in a fixed order: optional checkpoints of versioned nodes,
 * then creations, create-or-updates, updates, moves, renames, copies and finally deletions. After
 * that it either saves the session and purges obsolete version histories, or, in a dry run, only
 * rolls back the license transaction. Every license registration for creations, copies and
 * deletions goes through one LicenseTransaction, which is rolled back on any exception. Type
 * descriptors from DescriptorRegistry decide where a CI may be stored and which mixins its node
 * gets. NodeWriter writes node contents in the two passes described below.
 */
package com.torrotro.deployit.repository;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.torrotro.deployit.checks.Checks.IncorrectArgumentException;
import com.torrotro.deployit.engine.spi.exception.DeployitException;
import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.jcr.JcrCallback;
import com.torrotro.deployit.jcr.RuntimeRepositoryException;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Metadata.ConfigurationItemRoot;
import com.torrotro.deployit.plugin.api.udm.artifact.Artifact;
import com.torrotro.deployit.plugin.api.udm.artifact.SourceArtifact;
import com.torrotro.deployit.repository.core.Directory;
import com.torrotro.deployit.repository.internal.Root;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.deployit.util.Tuple;
import com.torrotro.license.service.LicenseService;
import com.torrotro.license.service.LicenseTransaction;
import com.torrotro.xlplatform.artifact.resolution.ArtifactResolverRegistry;

import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.PathNotFoundException;
import javax.jcr.Property;
import javax.jcr.ReferentialIntegrityException;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;
import javax.jcr.version.Version;
import javax.jcr.version.VersionHistory;
import javax.jcr.version.VersionIterator;
import javax.jcr.version.VersionManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.collection.JavaConversions;
import scala.collection.Seq;

import static com.google.common.base.Joiner.on;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Predicates.and;
import static com.google.common.collect.Iterables.concat;
import static com.torrotro.deployit.checks.Checks.checkArgument;

/**
 * Based on a ChangeSet, performs the necessary operations in the JCR.
 * <p/>
 * The node <em>creation process</em> is performed in two phases: first, all the nodes are created and their basic
 * properties written, and only then the full contents, including references, are written. This is necessary because
 * before a node is created it is not possible to create references to it, since it does not exist in the repository
 * yet and the references would be considered dangling.
 */
class JcrChangeSetExecutor implements JcrCallback<Object> {

    /**
     * Used for the move and copy permission checks and to read the tree of CIs being copied.
     */
    private final JcrRepositoryService jcrRepositoryService;
    private final ChangeSet changeset;
    /**
     * Handed to every NodeWriter that writes node contents.
     */
    private final PasswordEncrypter passwordEncrypter;
    /**
     * Source of the license transaction and of the counter that records created and removed types.
     */
    private final LicenseService licenseService;

    JcrChangeSetExecutor(JcrRepositoryService jcrRepositoryService, ChangeSet changeset, PasswordEncrypter passwordEncrypter, LicenseService licenseService) {
        this.jcrRepositoryService = checkNotNull(jcrRepositoryService);
        this.changeset = checkNotNull(changeset);
        this.passwordEncrypter = checkNotNull(passwordEncrypter);
        this.licenseService = licenseService;
    }

    @Override
    public Object doInJcr(Session session) throws RepositoryException {
        execute(session, false);
        return null;
    }

    /**
     * All steps work on one session, so later steps see earlier unsaved changes. For example, an
     * update of a CI created earlier in the same change set finds its node because creation ran
     * first. With dryRun true, no checkpoints are taken, nothing is saved and the license
     * registrations are rolled back. Otherwise the session is saved once, at the end.
     */
    void execute(Session session, boolean dryRun) throws RepositoryException {
        // One transaction spans every license registration below, so a single rollback undoes them
        // all.
        LicenseTransaction licenseTransaction = licenseService.startTransaction();
        try {
            // Checkpoints come before any write, so the stored version holds the state from before
            // this change set.
            if (dryRun) {
                logger.debug("Not saving JCR checkpoints in dry run");
            } else if (changeset.isDisableVersionHistory()) {
                logger.debug("Not saving JCR checkpoints because version history has been disabled");
            } else {
                checkpointNodes(changeset, session);
            }

            createEntities(changeset, session, licenseTransaction);
            createOrUpdateEntities(changeset, session, licenseTransaction);

            updateEntities(changeset, session);

            moveEntities(changeset.getMoveCis(), session);
            renameEntities(changeset.getRenameCis(), session);
            copyEntities(changeset.getCopyCis(), session, licenseTransaction);

            // Deletion runs last and returns the version histories of the removed nodes, collected
            // while those nodes were still in place.
            SortedMap<String, VersionHistory> versionHistories = deleteEntities(changeset.getDeleteCiIds(), session, licenseTransaction);

            if (dryRun) {
                logger.debug("Not committing JCR session and not removing JCR version histories in dry run");
                licenseService.rollbackTransaction(licenseTransaction);
            } else {
                // Histories are purged only after the save, once the deleted versionable nodes are
                // gone from the workspace; in a dry run the map is simply dropped.
                saveSession(session);
                removeVersionHistories(versionHistories);
            }
        } catch (ReferentialIntegrityException exc) {
            licenseService.rollbackTransaction(licenseTransaction);
            throw new ItemInUseException(exc, "Cannot delete configuration items [%s] because one of the configuration items, or one of their children, is still being referenced", on(',').join(changeset.getDeleteCiIds()));
        } catch (Exception e) {
            licenseService.rollbackTransaction(licenseTransaction);
            throw e;
        }
    }

    /**
     * Records a version of each versioned CI about to be updated, and of every existing node about
     * to be deleted together with its descendants. Entries in the create-or-update list are
     * checkpointed only if their node already exists, since a new node has no earlier state.
     */
    private void checkpointNodes(ChangeSet changeset, Session session) throws RepositoryException {
        logger.debug("Saving JCR checkpoints");

        // Predicate.apply cannot throw checked exceptions, so repository failures are wrapped in
        // the runtime variant.
        Predicate<ConfigurationItem> ciExists = new Predicate<ConfigurationItem>() {
            @Override
            public boolean apply(ConfigurationItem ci) {
                try {
                    return session.nodeExists(JcrPathHelper.getAbsolutePathFromId(ci.getId()));
                } catch (RepositoryException e) {
                    throw new RuntimeRepositoryException(e.getMessage(), e);
                }
            }
        };

        Predicate<ConfigurationItem> ciIsVersioned = new Predicate<ConfigurationItem>() {
            @Override
            public boolean apply(ConfigurationItem ci) {
                return ci.getType().getDescriptor().isVersioned();
            }
        };

        Iterable<ConfigurationItem> updateCisFromCreateOrUpdate = Iterables.filter(changeset.getCreateOrUpdateCis(), and(ciIsVersioned, ciExists));
        Iterable<ConfigurationItem> updateCis = Iterables.filter(changeset.getUpdateCis(), ciIsVersioned);
        for (ConfigurationItem ci : concat(updateCisFromCreateOrUpdate, updateCis)) {
            final Node node = session.getNode(JcrPathHelper.getAbsolutePathFromId(ci.getId()));
            checkpoint(node, session);
        }
        // Delete ids with no node are skipped here, as they are in retrieveNodesToBeDeleted.
        final List<String> deleteCiIds = changeset.getDeleteCiIds();
        for (String id : deleteCiIds) {
            if (session.nodeExists(JcrPathHelper.getAbsolutePathFromId(id))) {
                final Node node = session.getNode(JcrPathHelper.getAbsolutePathFromId(id));
                deepCheckpoint(node, session);
            }
        }
    }

    /**
     * Recursively perform a checkpoint on all versionable nodes.
     */
    private void deepCheckpoint(Node node, Session session) throws RepositoryException {
        // Every descendant is visited whatever its type; checkpoint itself ignores nodes that are
        // not versionable.
        checkpoint(node, session);

        NodeIterator nodes = node.getNodes();
        while (nodes.hasNext()) {
            final Node nextNode = nodes.nextNode();
            deepCheckpoint(nextNode, session);
        }
    }

    /**
     * Only nodes with the mix:versionable mixin are checkpointed; setMixins adds that mixin for
     * versioned types.
     */
    private void checkpoint(Node node, Session session) throws RepositoryException {
        if (node.isNodeType("{http://www.jcp.org/jcr/mix/1.0}versionable")) {
            logger.debug("Checkpointing node [{}]", JcrPathHelper.getIdFromAbsolutePath(node.getPath()));
            final VersionManager versionManager = session.getWorkspace().getVersionManager();
            // A JCR checkpoint checks the node in and straight back out, recording a version while
            // leaving the node writable.
            versionManager.checkpoint(node.getPath());
        }
    }

    private void createEntities(ChangeSet changeset, Session session, LicenseTransaction licenseTransaction) throws RepositoryException {
        final List<ConfigurationItem> createCis = changeset.getCreateCis();
        if (!createCis.isEmpty()) {
            logger.debug("Creating nodes...");
        }
        createNodes(createCis, session, licenseTransaction);
    }

    private void updateEntities(ChangeSet changeset, Session session) throws RepositoryException {
        final List<ConfigurationItem> updateCis = changeset.getUpdateCis();
        if (!updateCis.isEmpty()) {
            logger.debug("Updating nodes...");
        }
        updateNodes(updateCis, session);
    }

    /**
     * Splits the list by whether a node already exists at the CI's path, and records that split in
     * the change set's two result lists.
     */
    private void createOrUpdateEntities(ChangeSet changeset, Session session, LicenseTransaction licenseTransaction) throws RepositoryException {
        final List<ConfigurationItem> createOrUpdateCis = changeset.getCreateOrUpdateCis();
        if (!createOrUpdateCis.isEmpty()) {
            logger.debug("Creating or updating nodes...");
        }
        List<ConfigurationItem> toBeCreated = Lists.newArrayList();
        List<ConfigurationItem> toBeUpdated = Lists.newArrayList();

        for (ConfigurationItem ci : createOrUpdateCis) {
            if (!session.nodeExists(JcrPathHelper.getAbsolutePathFromId(ci.getId()))) {
                toBeCreated.add(ci);
            } else {
                toBeUpdated.add(ci);
            }
        }
        changeset.getCreateOrUpdateActualCreatedCis().addAll(toBeCreated);
        changeset.getCreateOrUpdateActualUpdatedCis().addAll(toBeUpdated);

        // Creation comes first, so an updated CI here can reference a node created in the same
        // call.
        createNodes(toBeCreated, session, licenseTransaction);
        updateNodes(toBeUpdated, session);
    }

    /**
     * Returns nodes in the same order as the CIs, and updateNodes relies on that to pair them by
     * index. A single missing node fails the whole batch with NotFoundException before anything is
     * written.
     */
    private List<Node> retrieveNodes(Iterable<ConfigurationItem> cis, Session session) throws RepositoryException {
        List<Node> nodes = Lists.newArrayList();
        for (ConfigurationItem ci : cis) {
            checkNotNull(ci, "ci is null");
            try {
                Node node = session.getNode(JcrPathHelper.getAbsolutePathFromId(ci.getId()));
                nodes.add(node);
            } catch (PathNotFoundException exc) {
                throw new NotFoundException("Repository entity [%s] not found", ci.getId());
            }
        }
        return nodes;
    }

    /**
     * Works in two passes. The first creates every node with its basic properties; the second
     * writes full contents, including references. As a result, a reference from one new CI to
     * another always finds its target.
     */
    private void createNodes(final List<ConfigurationItem> createCis, Session session, LicenseTransaction licenseTransaction) throws RepositoryException {
        // Validation runs before sorting and license registration, so a bad entry fails before any
        // node exists.
        verifyEntitiesMeetCreationPreconditions(createCis);

        // Sorts the caller's list in place, parents first: fewer slashes sort earlier. For
        // example, X/app (1 slash) is created before X/app/1.0 (2 slashes), so addNode finds the
        // parent already present.
        Collections.sort(createCis, new SortHierarchyComparator());

        // Creation counts are registered before any node is written; a later failure undoes them
        // through the rollback in execute.
        licenseService.getCounter().registerCisCreation(JavaConversions.asScalaBuffer(createCis), licenseTransaction);

        List<NodeWriter> writers = Lists.newArrayList();
        for (ConfigurationItem entity : createCis) {
            Node node = createNode(entity, session);
            NodeWriter nodeWriter = new NodeWriter(session, entity, node, passwordEncrypter);
            nodeWriter.writeBasics();
            writers.add(nodeWriter);
        }

        // add refs only after all the nodes have been created
        for (NodeWriter writer : writers) {
            writer.write();
        }
    }

    private Node createNode(ConfigurationItem entity, Session session) throws RepositoryException {
        validateNodeStoredInCorrectPath(entity.getId(), entity.getType(), session);
        logger.debug("Creating node [{}]", entity.getId());

        // The id is used as a path relative to the root node, so the node is placed exactly at the
        // CI's id.
        Node node = session.getRootNode().addNode(entity.getId());
        int index = node.getIndex();
        if (index != 1) {
            // a same-name sibling was created, so the ID is already taken
            node.remove();
            throw new ItemAlreadyExistsException("A Configuration Item with ID [%s] already exists.", entity.getId());
        }
        // Mixins are added right after creation, so the node is referenceable, and versionable if
        // needed, before NodeWriter writes it or any other node refers to it.
        setMixins(entity, node);
        return node;
    }

    private void updateNodes(List<ConfigurationItem> updateCis, Session session) throws RepositoryException {
        final List<Node> nodes = retrieveNodes(updateCis, session);
        for (int i = 0; i < updateCis.size(); i++) {
            updateNode(updateCis.get(i), nodes.get(i), session);
        }
    }

    private void updateNode(ConfigurationItem entity, Node node, Session session) throws RepositoryException {
        logger.debug("Updating node [{}]", entity.getId());
        // An update needs only one full write, because the node already exists.
        new NodeWriter(session, entity, node, passwordEncrypter).write();
    }

    /**
     * Version histories are gathered for all nodes in a first loop, while every node is still in
     * place; the nodes are removed only in a second loop.
     */
    private SortedMap<String, VersionHistory> deleteEntities(List<String> entityIds, Session session, LicenseTransaction licenseTransaction) throws RepositoryException {
        final List<Node> nodes = retrieveNodesToBeDeleted(entityIds, session);
        // A TreeMap keeps ids sorted for removeVersionHistories and stores an id reached twice
        // only once.
        SortedMap<String, VersionHistory> versionHistories = Maps.newTreeMap();
        for (Node node : nodes) {
            retrieveVersionHistories(node, session, versionHistories);
        }
        for (Node node : nodes) {
            logger.debug("Deleting node [{}]", JcrPathHelper.getIdFromAbsolutePath(node.getPath()));

            // Must run before remove(), while the node's parent and path can still be read.
            removeParentListCiReferences(node, session);

            // The type is read before removal because the license counter needs it after the node
            // is gone.
            Type type = NodeUtils.typeOf(node);
            node.remove();
            
            licenseService.getCounter().registerTypeRemoval(type, licenseTransaction);
        }
        return versionHistories;
    }

    /**
     * Removes a node that is being deleted from its parent's containment list property, so that the parent does not
     * keep a dangling reference to it. The property is found through the <em>parent's</em> type.
     */
    private void removeParentListCiReferences(Node node, Session session) throws RepositoryException {
        Node parent = node.getParent();
        Type t = NodeUtils.typeOf(parent);

        // The parent's type and the removed node's type select the parent's containment list
        // property, if there is one; null means there is nothing to clean up.
        PropertyDescriptor containmentListProperty = NodeUtils.findContainmentListProperty(t, NodeUtils.typeOf(node));
        if (containmentListProperty == null) {
            return;
        }

        String propertyName = containmentListProperty.getName();

        Property listProperty = parent.getProperty(propertyName);

        Value[] values = listProperty.getValues();

        // The list is rebuilt rather than edited. Each value is resolved to its node and kept, as
        // a fresh reference value, unless its path equals the deleted node's path. For example,
        // values [a, b, c] with b being deleted become [a, c], in the same order.
        List<Value> newValues = Lists.newArrayList();
        for (Value value : values) {
            Node referencedCiNode = NodeUtils.getReferencedCiNode(parent, value, session);
            if (!node.getPath().equals(referencedCiNode.getPath())) {
                newValues.add(session.getValueFactory().createValue(referencedCiNode));
            }
        }
        parent.setProperty(propertyName, newValues.toArray(new Value[newValues.size()]));
    }

    /**
     * Unlike retrieveNodes, missing ids are skipped without error, so deleting an id that is
     * already gone does nothing.
     */
    private List<Node> retrieveNodesToBeDeleted(List<String> ids, Session session) throws RepositoryException {
        List<Node> nodes = Lists.newArrayList();
        for (String id : ids) {
            checkNotNull(id, "id is null");
            logger.debug("Retrieving node {} to delete it.", id);
            try {
                Node node = session.getNode(JcrPathHelper.getAbsolutePathFromId(id));
                nodes.add(node);
            } catch (PathNotFoundException ignored) { /* nodes that do not exist are skipped */ }
        }
        return nodes;
    }

    /**
     * Results are keyed by CI id. Recursion continues only below a versionable node: the children
     * of a node without the mixin are not visited.
     */
    private void retrieveVersionHistories(Node node, Session session, SortedMap<String, VersionHistory> versionHistories) throws RepositoryException {
        if (node.isNodeType("{http://www.jcp.org/jcr/mix/1.0}versionable")) {
            String id = JcrPathHelper.getIdFromAbsolutePath(node.getPath());
            logger.debug("Retrieving version history for node {} to delete it.", id);
            VersionHistory versionHistory = session.getWorkspace().getVersionManager().getVersionHistory(node.getPath());
            versionHistories.put(id, versionHistory);

            NodeIterator nodes = node.getNodes();
            while (nodes.hasNext()) {
                Node each = nodes.nextNode();
                retrieveVersionHistories(each, session, versionHistories);
            }
        }
    }

    /**
     * Each tuple is (existing id, new last path segment), and the new id keeps the old parent. For
     * example, (X/dir/old, new) gives X/dir/new. An id without a slash gives just the new name,
     * because lastIndexOf returns -1 and the prefix is empty.
     */
    private void renameEntities(List<Tuple<String, String>> renameCis, Session session) throws RepositoryException {
        if (!renameCis.isEmpty()) {
            logger.debug("Renaming nodes...");
        }
        for (Tuple<String, String> renameCi : renameCis) {
            String oldId = renameCi.getA();
            String newId = oldId.substring(0, oldId.lastIndexOf('/') + 1) + renameCi.getB();
            final Type t = JcrRepositoryService.readType(session, oldId);

            // Root nodes cannot be renamed. Other types keep the same parent, so no placement
            // check is made.
            if (t.equals(Type.valueOf(Root.class))) {
                throw new DeployitException("Cannot rename a core.Root configuration item");
            }
            moveNode(JcrPathHelper.getAbsolutePathFromId(oldId), JcrPathHelper.getAbsolutePathFromId(newId), session);
        }
    }

    /**
     * Each tuple is (current id, full new id). The type is read at the old location. Then the
     * service's move rule and the placement rules of validateNodeStoredInCorrectPath are checked
     * against the destination, before any node moves.
     */
    private void moveEntities(List<Tuple<String, String>> moveCis, Session session) throws RepositoryException {
        if (!moveCis.isEmpty()) {
            logger.debug("Moving nodes...");
        }
        for (Tuple<String, String> moveCi : moveCis) {
            String toBeMoved = moveCi.getA();
            String newId = moveCi.getB();
            checkArgument(!toBeMoved.equals(newId), "Cannot move ci [%s] to same location", newId);
            final Type t = JcrRepositoryService.readType(session, toBeMoved);
            jcrRepositoryService.checkMoveAllowed(t);
            validateNodeStoredInCorrectPath(newId, t, session);
            moveNode(JcrPathHelper.getAbsolutePathFromId(toBeMoved), JcrPathHelper.getAbsolutePathFromId(newId), session);
        }
    }

    /**
     * Takes absolute paths; the callers convert ids before calling.
     */
    private void moveNode(String fromId, String toId, Session session) throws RepositoryException {
        logger.debug("Moving/renaming node [{}] to [{}]", fromId, toId);
        // An occupied destination is turned into ItemAlreadyExistsException before session.move is
        // attempted.
        if (session.nodeExists(toId)) {
            throw new ItemAlreadyExistsException("The destination id [%s] exists.", toId);
        }
        // session.move is a pending session change and is persisted by saveSession along with the
        // rest.
        session.move(fromId, toId);
    }

    private void copyEntities(List<Tuple<String, String>> copyCis, Session session, LicenseTransaction licenseTransaction) throws RepositoryException {
        if (!copyCis.isEmpty()) {
            logger.debug("Copying nodes...");
        }
        // License counts are registered for the whole tree that readTree returns for all copy
        // sources, before any node is copied.
        Seq<Type> types = new RepositoryUtils(jcrRepositoryService).readTree(copyCis);
        licenseService.getCounter().registerTypesCreation(types, licenseTransaction);
        for (Tuple<String, String> copyCi : copyCis) {
            String toBeCopied = copyCi.getA();
            String newId = copyCi.getB();
            checkArgument(!toBeCopied.equals(newId), "Cannot copy ci [%s] to same location", newId);
            // Root nodes cannot be copied; the service's own copy rule is checked after this.
            checkArgument(!Type.valueOf(Root.class).equals(JcrRepositoryService.readType(session, toBeCopied)),
                    "Cannot copy root node [%s].", toBeCopied);

            jcrRepositoryService.checkCopyAllowed(session, toBeCopied, newId);
            copyNode(JcrPathHelper.getAbsolutePathFromId(toBeCopied), JcrPathHelper.getAbsolutePathFromId(newId), session);
        }
    }

    private void copyNode(String fromId, String toId, Session session) throws RepositoryException {
        logger.debug("Copy node [{}] to [{}]", fromId, toId);
        if (session.nodeExists(toId)) {
            throw new ItemAlreadyExistsException("The destination id [%s] exists.", toId);
        }
        // Workspace.copy works on the persisted workspace rather than on the session's pending
        // changes, and takes effect without waiting for saveSession.
        session.getWorkspace().copy(fromId, toId);
    }

    private void saveSession(Session session) throws RepositoryException {
        logger.debug("Committing JCR session");
        // Persists every pending session change made by the steps above in one call.
        session.save();
    }

    /**
     * Runs only after the save, visiting histories in id order.
     */
    private void removeVersionHistories(SortedMap<String, VersionHistory> versionHistories) throws RepositoryException {
        logger.debug("Removing version histories that have become obsolete because their corresponding nodes or one of their ancestors was deleted.");
        for (Map.Entry<String, VersionHistory> entry : versionHistories.entrySet()) {
            removeVersionHistory(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Removes every version except the root version, which JCR does not allow to be removed, so
     * only the root version is left.
     */
    private void removeVersionHistory(String id, VersionHistory versionHistory) throws RepositoryException {
        logger.debug("Removing version history for node {}.", id);
        VersionIterator allVersions = versionHistory.getAllVersions();
        Version rootVersion = versionHistory.getRootVersion();
        while (allVersions.hasNext()) {
            Version version = allVersions.nextVersion();
            if (!(version.getName().equals(rootVersion.getName()))) {
                logger.debug("Removing version {} from version history for node {}.", version.getName(), id);
                versionHistory.removeVersion(version.getName());
            }
        }
    }

    /**
     * Checks every CI before any node is created: it must be non-null and have a non-null id. A
     * SourceArtifact also needs either a file or a fileUri that ArtifactResolverRegistry accepts.
     * The index in each message points at the failing entry.
     */
    private void verifyEntitiesMeetCreationPreconditions(List<ConfigurationItem> cis) {
        for (int i = 0; i < cis.size(); i++) {
            final ConfigurationItem ci = cis.get(i);
            checkNotNull(ci, "ci at index %s is null.", i);
            checkNotNull(ci.getId(), "ci at index %s has null id.", i);
            if (ci instanceof SourceArtifact){
                final SourceArtifact sourceArtifact = (SourceArtifact) ci;
                boolean hasFile = sourceArtifact.getFile() != null;
                // The null check comes first, so validate is only asked about a fileUri that is
                // set.
                boolean hasCorrectFileUri = sourceArtifact.getFileUri()!=null && ArtifactResolverRegistry.validate(sourceArtifact);
                checkArgument(hasFile || hasCorrectFileUri, "Artifact %s should have either file or correct fileUri set", ci.getId());
            }
        }
    }

    /**
     * Applies one of three placement rules, chosen by the type's descriptor. A Directory needs at
     * least 2 path elements, with the first being one of the ConfigurationItemRoot names. A type
     * with a fixed root needs only its first element to equal that root's name. A NESTED type
     * needs at least 3 elements and an existing CI parent, and one of the two containment checks
     * below must match.
     */
    private void validateNodeStoredInCorrectPath(String id, Type type, Session session) throws RepositoryException {
        checkArgument(DescriptorRegistry.exists(type), "Unknown configuration item type %s", type);
        Descriptor desc = DescriptorRegistry.getDescriptor(type);

        // Ids are relative, so the first element is the root node name; for example, R/dir splits
        // into [R, dir].
        String[] pathElements = id.split("/");
        if (desc.isAssignableTo(Directory.class)) {
            checkArgument(pathElements.length >= 2, "A core.Directory must be stored under a Root node, not under %s.", id);
            for (ConfigurationItemRoot configurationItemRoot : ConfigurationItemRoot.values()) {
                if (configurationItemRoot.getRootNodeName().equals(pathElements[0])) {
                    return;
                }
            }
            throw new IncorrectArgumentException("A core.Directory must be stured under a valid Root node, not under %s.", id);
        } else if (desc.getRoot() != ConfigurationItemRoot.NESTED) {
            checkArgument(pathElements[0].equals(desc.getRoot().getRootNodeName()), "Configuration item of type %s cannot be stored at %s. It should be stored under %s", type, id, desc.getRoot().getRootNodeName());
            return;
        }

        // For example, R/parent/child splits into 3 elements, and its parent id is R/parent.
        checkArgument(pathElements.length >= 3, "Configuration item of type %s cannot be stored at %s. It should be stored under a valid parent node", type, id);

        String parentId = id.substring(0, id.lastIndexOf('/'));
        String parentPath = JcrPathHelper.getAbsolutePathFromId(parentId);
        Node parentNode = session.nodeExists(parentPath) ? session.getNode(parentPath) : null;
        checkArgument(parentNode != null, "Configuration item of type %s cannot be stored at %s. The parent does not exist", type, id);
        checkArgument(parentNode.isNodeType("deployit:configurationItem"), "Configuration item of type %s cannot be stored at %s. The parent is not a configuration item", type, id);

        // The parent's stored type name selects its descriptor for the two containment checks.
        String parentTypeName = parentNode.getProperty("$configuration.item.type").getString();
        Descriptor parentDescriptor = DescriptorRegistry.getDescriptor(parentTypeName);

        // Check if the parent is a containment for the type
        for (PropertyDescriptor aPD : desc.getPropertyDescriptors()) {
            if (aPD.getKind() == PropertyKind.CI && aPD.isAsContainment() && parentDescriptor.isAssignableTo(aPD.getReferencedType())) {
                return;
            }
        }

        // Check if the type is a containment in the parent
        for (PropertyDescriptor aPD : parentDescriptor.getPropertyDescriptors()) {
            // Only set and list CI properties marked as containment count here, and this type must
            // be assignable to the type they reference.
            if (EnumSet.of(PropertyKind.SET_OF_CI, PropertyKind.LIST_OF_CI).contains(aPD.getKind()) && aPD.isAsContainment() && desc.isAssignableTo(aPD.getReferencedType())) {
                return;
            }
        }
        throw new IncorrectArgumentException("Configuration item of type %s cannot be stored at %s. The parent cannot contain configuration items of this type", type, id);
    }

    /**
     * Every node gets deployit:configurationItem and mix:referenceable; the latter lets other
     * nodes hold reference values to it. Artifacts also get deployit:artifact. Versioned types get
     * mix:versionable, which checkpoint and retrieveVersionHistories look for.
     */
    private void setMixins(ConfigurationItem entity, Node node) throws RepositoryException {
        if (entity instanceof Artifact) {
            node.addMixin("deployit:artifact");
            node.addMixin("deployit:configurationItem");
        } else {
            node.addMixin("deployit:configurationItem");
        }
        node.addMixin("{http://www.jcp.org/jcr/mix/1.0}referenceable");
        if (entity.getType().getDescriptor().isVersioned()) {
            node.addMixin("{http://www.jcp.org/jcr/mix/1.0}versionable");
        }
    }

    /**
     * Orders by path depth only. Ids with the same slash count compare equal, and since
     * Collections.sort is stable, they keep their input order.
     */
    private static class SortHierarchyComparator implements Comparator<ConfigurationItem> {
        @Override
        public int compare(ConfigurationItem o1, ConfigurationItem o2) {
            int nrSlashes1 = countMatches(o1.getId(), '/');
            int nrSlashes2 = countMatches(o2.getId(), '/');
            return nrSlashes1 - nrSlashes2;
        }

        private int countMatches(String s, char c) {
            int matches = 0;
            for (int i = 0; i < s.length(); i++) {
                if (s.charAt(i) == c) {
                    matches++;
                }
            }
            return matches;
        }
    }

    private static Logger logger = LoggerFactory.getLogger(JcrChangeSetExecutor.class);
}
