/*
 * Rebuilds configuration items from JCR nodes, following references and containment down to a
 * given depth. The static entry point holds a shared NodeReaderContext for the whole read. It
 * creates one NodeReader per node, and each reader recurses into referenced nodes through
 * readReference with the same session, work dir, context and encrypter. Every item read with depth
 * above zero is stored in the context under its node identifier before its properties are copied.
 * As a result, a node reached twice, including through a cycle, yields the same instance. Artifact
 * data is attached after the values: lazy loaders when a work dir is given, or content-less
 * placeholders when it is not.
 */
package com.torrotro.deployit.repository;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.torrotro.deployit.core.ListOfStringView;
import com.torrotro.deployit.core.MapStringStringView;
import com.torrotro.deployit.core.SetOfStringView;
import com.torrotro.deployit.core.StringValue;
import com.torrotro.deployit.engine.spi.exception.DeployitException;
import com.torrotro.deployit.engine.spi.exception.HttpResponseCodeResult;
import com.torrotro.deployit.io.DerivedArtifactFile;
import com.torrotro.deployit.io.FileWithoutContent;
import com.torrotro.deployit.io.SourceArtifactFile;
import com.torrotro.deployit.jcr.JcrQueryTemplate;
import com.torrotro.deployit.jcr.JcrUtils;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.artifact.Artifact;
import com.torrotro.deployit.plugin.api.udm.artifact.DerivedArtifact;
import com.torrotro.deployit.plugin.api.udm.artifact.SourceArtifact;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.overthere.OverthereFile;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;
import javax.jcr.query.Query;
import javax.jcr.query.QueryResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class NodeReader {

    static <T extends ConfigurationItem> T read(Session session, Node node, int depth, WorkDir workDir, PasswordEncrypter passwordEncrypter) throws RepositoryException {
        // The context is held for the whole tree of reads and released in the finally block, so a
        // hold is paired with a release even when reading throws.
        NodeReaderContext c = NodeReaderContext.get().hold();
        try {
            return read(session, node, depth, workDir, c, passwordEncrypter);
        } finally {
            c.release();
        }
    }

    /**
     * Used for recursion with a context that is already held; this overload neither holds nor
     * releases it, so the caller keeps ownership.
     */
    static <T extends ConfigurationItem> T read(Session session, Node node, int depth, WorkDir workDir, NodeReaderContext context, PasswordEncrypter passwordEncrypter)
            throws RepositoryException {
        return new NodeReader(session, node, workDir, context, passwordEncrypter).read(depth);
    }

    private Session session;

    private Node node;

    private final WorkDir workDir;

    private NodeReaderContext context;

    private final PasswordEncrypter passwordEncrypter;

    private NodeReader(Session session, Node node, WorkDir workDir, NodeReaderContext context, PasswordEncrypter passwordEncrypter) {
        logger.trace("Creating NodeReader for node [{}] with workDir {} and context {}", new Object[] {node, workDir, context});
        this.session = session;
        this.node = node;
        this.workDir = workDir;
        this.context = context;
        this.passwordEncrypter = passwordEncrypter;
    }

    /**
     * Depth limits recursion: with depth 2 this node's values are copied, referenced items are
     * read at depth 1 and get their own values, and their references are read at depth 0, which
     * gives bare instances carrying only an id. Depth-0 instances are not stored in the context.
     */
    private <T extends ConfigurationItem> T read(int depth) throws RepositoryException {
        String id = JcrPathHelper.getIdFromAbsolutePath(node.getPath());
        logger.trace("Reading node [{}] with depth {} and workdir {}", new Object[] {id, depth, workDir});
        // return the instance already read in this context, if any
        T item = checkAlreadyRead();
        if (item != null) {
            return item;
        }
        
        // The stored type name must resolve to a type known to an installed plugin, otherwise
        // reading stops with TypeNotFoundException.
        Type type = Type.valueOf(node.getProperty("$configuration.item.type").getString());
        if (!type.exists()) {
            logger.warn("While trying to read node [{}] its type [{}] was not found in any plugin. Please make sure the required plugin is installed.", node.getPath(), type);
            throw new TypeNotFoundException(String.format("Unknown type [%s] while reading node [%s]", type, node.getPath()));
        }
        Descriptor descriptor = DescriptorRegistry.getDescriptor(type);
        // otherwise create a new instance
        item = descriptor.newInstance(id);
        // Attributes, token, values and data are only read when depth is above zero.
        if (depth > 0) {
            if (item instanceof BaseConfigurationItem) {
                ((BaseConfigurationItem) item).set$ciAttributes(NodeUtils.readCiAttributes(node));
                if (node.hasProperty("$token")) {
                    ((BaseConfigurationItem) item).set$token(node.getProperty("$token").getString());
                }
            }
            // Registering before copyValues matters: if a referenced node points back to this one,
            // checkAlreadyRead returns this instance instead of recursing without end.
            context.put((node.getIdentifier()), item);
            copyValues(item, depth - 1, descriptor);
            // Runs after copyValues because the derived-artifact case reads the source artifact,
            // which copyValues has just set.
            copyData(item, descriptor);
        }
        return item;
    }

    /**
     * Returns the instance cached for this node's identifier, or null if there is none. A cached
     * artifact read earlier without a work dir gets its data loader attached now, if this reader
     * has a work dir. That means a source artifact still holding a FileWithoutContent, or a
     * derived artifact with no file.
     */
    private <T extends ConfigurationItem> T checkAlreadyRead() throws RepositoryException {
        if (context.hasItem(node.getIdentifier())) {
            T item = (T) context.get(node.getIdentifier());
            Descriptor descriptor = DescriptorRegistry.getDescriptor(item.getType());
            // re-copy data if this instance is loadable, has a workDir and is not loaded
            if (descriptor.isAssignableTo(SourceArtifact.class) && workDir != null && ((SourceArtifact) item).getFile() instanceof FileWithoutContent) {
                copyData(item, descriptor);
            } else if (descriptor.isAssignableTo(DerivedArtifact.class) && workDir != null && ((DerivedArtifact) item).getFile() == null) {
                copyData(item, descriptor);
            }
            return item;
        }
        return null;
    }

    /**
     * Non-artifact items are left untouched. Source artifacts get a work-dir loader or a
     * FileWithoutContent placeholder named by the stored $filename. Derived artifacts are handled
     * only when a work dir is present.
     */
    private <T extends ConfigurationItem> void copyData(T item, Descriptor descriptor) throws RepositoryException {
        if (descriptor.isAssignableTo(SourceArtifact.class) && workDir != null) {
            logger.trace("Creating on-demand source artifact loader proxy for node [{}]", node.getPath());
            // The $filename property must exist on source artifact nodes; JCR's getProperty throws
            // when it is missing.
            String filename = node.getProperty("$filename").getString();
            setProxyOnArtifact(item, filename);
        } else if (descriptor.isAssignableTo(SourceArtifact.class)) {
            logger.trace("Not loading artifact data from node [{}] because no workdir has been associated with this request", node.getPath());
            String filename = node.getProperty("$filename").getString();
            ((Artifact) item).setFile(new FileWithoutContent(filename));
        } else if (descriptor.isAssignableTo(DerivedArtifact.class) && workDir != null) {
            logger.trace("Creating on-demand derived artifact loader for node [{}]", node.getPath());
            DerivedArtifact d = (DerivedArtifact) item;
            SourceArtifact sourceArtifact = d.getSourceArtifact();
            // With no source artifact set, this method leaves the derived artifact's file
            // unchanged.
            if (sourceArtifact != null) {
                d.setFile(DerivedArtifactFile.create(d));
                OverthereFile sourceFile = sourceArtifact.getFile();
                // A source artifact cached by an earlier read without a work dir still has a
                // placeholder, so it is upgraded to a loader, reusing the placeholder's name.
                if (sourceFile instanceof FileWithoutContent) {
                    logger.trace("Source artifact [{}] was loaded without a work dir so creating an on-demand artifact loader proxy for it now", sourceArtifact.getId());
                    setProxyOnArtifact(sourceArtifact, sourceFile.getName());
                }
            }
        }
    }

    /**
     * The item must be a SourceArtifact, otherwise the cast throws ClassCastException.
     */
    private <T extends ConfigurationItem> void setProxyOnArtifact(T item, String filename) {
        ((Artifact) item).setFile(SourceArtifactFile.create((SourceArtifact) item, filename, workDir));
    }

    /**
     * The depth passed in has already been decremented by read, and is handed unchanged to every
     * referenced item. Missing non-containment properties and transient properties take their
     * default values; every other property is read according to its kind.
     */
    private <T extends ConfigurationItem> void copyValues(T item, int depth, Descriptor descriptor) throws RepositoryException {
        for (PropertyDescriptor pd : descriptor.getPropertyDescriptors()) {
            // Containment properties are exempt because their values come from the parent node or
            // a child query, not from a stored property.
            if (!hasProperty(node, pd) && !pd.isAsContainment()) {
                logger.trace("Repository node [{}] does not contain value for (non-containment) property [{}]. Using the default value.", item.getId(), pd);
                wrapDefaultValue(item, pd);
                continue;
            }

            // Transient properties are never read back, even when a value was stored by mistake;
            // the default is kept.
            if (pd.isTransient()) {
                if (hasProperty(node, pd)) {
                    logger.debug("Repository node [{}] contains transient property [{}] which should not have been persisted.", item.getId(), pd);
                }
                logger.trace("Not attempting to read transient property [{}] from repository node [{}]. Using the default value.", pd, item.getId());
                wrapDefaultValue(item, pd);
                continue;
            }

            switch (pd.getKind()) {
            case BOOLEAN:
            case INTEGER:
            case STRING:
            case ENUM:
                setPrimitiveProperty(item, pd);
                break;
            case DATE:
                // JCR returns a Calendar, which is converted to a Date here.
                pd.set(item, getProperty(node, pd).getDate().getTime());
                break;
            case SET_OF_STRING:
                // Each stored string goes through StringValueConverter. Password properties are
                // then passed through encrypt() on the view.
                SetOfStringView setOfStringView = new SetOfStringView(Sets.newHashSet(getCollectionOfStringValues(pd)));
                if (pd.isPassword()) setOfStringView = setOfStringView.encrypt();
                pd.set(item, setOfStringView);
                break;
            case SET_OF_CI:
                // A HashSet keeps no order, and equal items collapse into one.
                pd.set(item, Sets.newHashSet(getCollectionOfConfigurationItemValues(item, depth, pd)));
                break;
            case LIST_OF_STRING:
                ListOfStringView listOfStringView = new ListOfStringView(Lists.newArrayList(getCollectionOfStringValues(pd)));
                if (pd.isPassword()) listOfStringView = listOfStringView.encrypt();
                pd.set(item, listOfStringView);
                break;
            case LIST_OF_CI:
                pd.set(item, Lists.newArrayList(getCollectionOfConfigurationItemValues(item, depth, pd)));
                break;
            case CI:
                setConfigurationItemProperty(item, depth, pd);
                break;
            case MAP_STRING_STRING:
                copyMapPropertyFromNode(item, pd);
                break;
            default:
                // Any kind not listed above stops the read.
                throw new IllegalStateException("Unsupported property kind: " + pd.getKind());
            }
        }
    }

    /**
     * Only set, list and map of string defaults are wrapped into their view types, so these
     * properties hold views whether their value was stored or defaulted. All other kinds keep
     * their default untouched.
     */
    private <T extends ConfigurationItem> void wrapDefaultValue(T item, PropertyDescriptor pd) {
        Object newValue;
        Object value = pd.get(item);
        if (pd.getKind() == PropertyKind.SET_OF_STRING) {
            newValue = SetOfStringView.from((Set<String>) value);
        } else if (pd.getKind() == PropertyKind.LIST_OF_STRING) {
            newValue = ListOfStringView.from((List<String>) value);
        } else if (pd.getKind() == PropertyKind.MAP_STRING_STRING) {
            newValue = MapStringStringView.from((Map<String, String>) value);
        } else {
            return;
        }
        logger.trace("Wrapping default value [{}] in property [{}] of CI [{}]", new Object[] {value, pd.getFqn(), item.getId()});
        pd.set(item, newValue);
    }

    /**
     * Checks the primary name first, then each alias in order.
     */
    private static boolean hasProperty(Node node, PropertyDescriptor pd) throws RepositoryException {
        if (node.hasProperty(pd.getName())) {
            return true;
        } else {
            for (String s : pd.getAliases()) {
                if (node.hasProperty(s)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The primary name wins over aliases, and the first alias present wins over later ones. It
     * throws when none exists; copyValues has already diverted missing non-containment properties
     * to defaults.
     */
    private static Property getProperty(Node node, PropertyDescriptor pd) throws RepositoryException {
        if (node.hasProperty(pd.getName())) {
            return node.getProperty(pd.getName());
        } else {
            for (String s : pd.getAliases()) {
                if (node.hasProperty(s)) {
                    return node.getProperty(s);
                }
            }
        }
        throw new IllegalStateException("Should have found a property on the node " + node.getPath() + " for propertydescriptor " + pd.getFqn());
    }

    private <T extends ConfigurationItem> void copyMapPropertyFromNode(T item, PropertyDescriptor pd) throws RepositoryException {
        Property property = getProperty(node, pd);
        Map<String, String> value = JcrUtils.readMap(property);
        // Guava's transformValues gives a lazy view; copying it into a HashMap applies the
        // converter once per entry.
        MapStringStringView mapStringStringView = new MapStringStringView(Maps.newHashMap(Maps.transformValues(value, StringValueConverter.stringToValue(passwordEncrypter))));
        if (pd.isPassword()) mapStringStringView = mapStringStringView.encrypt();
        pd.set(item, mapStringStringView);
    }

    /**
     * A containment CI property points to the node's container, which is its parent. A frozen
     * snapshot node's own parent is the version storage, not the container. So the live node is
     * looked up through the stored frozen UUID, and its parent is used instead. A non-containment
     * property stores a reference value, which NodeUtils resolves to a node.
     */
    private <T extends ConfigurationItem> void setConfigurationItemProperty(T item, int depth, PropertyDescriptor pd) throws RepositoryException {
        Node referencedNode;
        if (pd.isAsContainment()) {
            // for a frozen node, the container is the parent of the real (non-frozen) node
            if (node.isNodeType("{http://www.jcp.org/jcr/nt/1.0}frozenNode")) {
                logger.debug("Reading parent of frozen node [{}]", node.getPath());
                Node realNode = session.getNodeByIdentifier(node.getProperty("{http://www.jcp.org/jcr/1.0}frozenUuid").getString());
                referencedNode = realNode.getParent();
            } else {
                referencedNode = node.getParent();
            }
        } else {
            Value value = getProperty(node, pd).getValue();
            referencedNode = NodeUtils.getReferencedCiNode(node, value, session);
        }
        // The referenced node is read with the same already-decremented depth, through the shared
        // context.
        pd.set(item, readReference(referencedNode, depth));
    }

    /**
     * Contained sets are found by querying for children of this item's id that have the referenced
     * type. A contained list without a stored property gives an empty collection. Otherwise each
     * stored reference value is resolved and read in stored order.
     */
    private <T extends ConfigurationItem> Collection<ConfigurationItem> getCollectionOfConfigurationItemValues(T item, int depth, PropertyDescriptor pd) throws RepositoryException {
        Collection<ConfigurationItem> items = Lists.newArrayList();
        Node referencedNode;
        if (pd.isAsContainment() && pd.getKind() == PropertyKind.SET_OF_CI) {
            // contained sets are found by querying for children of the matching type
            SearchParameters params = new SearchParameters().setParent(item.getId()).setType(pd.getReferencedType());
            Query query = ((JcrQueryTemplate) new SearchQueryBuilder(params).createTemplate()).createQuery(session);
            QueryResult queryResult = query.execute();
            for (NodeIterator iterator = queryResult.getNodes(); iterator.hasNext();) {
                referencedNode = iterator.nextNode();
                items.add(readReference(referencedNode, depth));
            }
        } else {
            if (pd.isAsContainment() && pd.getKind() == PropertyKind.LIST_OF_CI && !hasProperty(node, pd)) {
                // a containment list without a stored property is empty
                return items;
            }
            for (Value each : getProperty(node, pd).getValues()) {
                referencedNode = NodeUtils.getReferencedCiNode(node, each, session);
                items.add(readReference(referencedNode, depth));
            }
        }
        return items;
    }

    /**
     * A fresh reader is created for the referenced node, but it shares this reader's context, so
     * nodes already read come back as the cached instance.
     */
    private ConfigurationItem readReference(Node referencedNode, int depth) throws RepositoryException {
        return read(session, referencedNode, depth, workDir, context, passwordEncrypter);
    }

    /**
     * A single-valued property gives a one-element collection. A multi-valued one gives one entry
     * per value, in stored order, each converted with the password encrypter.
     */
    private Collection<StringValue> getCollectionOfStringValues(PropertyDescriptor pd) throws RepositoryException {
        StringValueConverter converter = new StringValueConverter(passwordEncrypter);
        Collection<StringValue> list = Lists.newArrayList();
        Property property = getProperty(node, pd);
        if (property.isMultiple()) {
            for (Value v : property.getValues()) {
                list.add(converter.convert(v.getString()));
            }
        } else {
            list.add(converter.convert(property.getString()));
        }
        return list;
    }

    private <T extends ConfigurationItem> void setPrimitiveProperty(T item, PropertyDescriptor pd) throws RepositoryException {
        String valueAsString = getProperty(node, pd).getString();
        // Only STRING passwords are decrypted here; BOOLEAN, INTEGER and ENUM values are passed on
        // as stored text.
        if (pd.getKind() == PropertyKind.STRING && pd.isPassword()) {
            valueAsString = passwordEncrypter.ensureDecrypted(valueAsString);
        }
        pd.set(item, valueAsString);
    }

    private static final Logger logger = LoggerFactory.getLogger(NodeReader.class);

    /**
     * Raised by read when the stored type is unknown. The annotation maps it to HTTP status 500.
     */
    @HttpResponseCodeResult(statusCode = 500)
    public static class TypeNotFoundException extends DeployitException {
        public TypeNotFoundException(String message) {
            super(message);
        }
    }

}
