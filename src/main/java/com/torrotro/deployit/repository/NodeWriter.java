/*
 * Saves a configuration item into a JCR node. It records the item's type name and a fresh
 * concurrency token, sets or clears the versionable mixin, and stores any artifact bytes along
 * with a SHA-1 checksum. It then writes each non-transient property according to its kind, updates
 * the audit metadata, and adds the node to its parent's ordered containment list. write() runs
 * these steps in a fixed order over the shared session, item and node fields. writeBasics() may be
 * called on its own beforehand, and the basicsWritten flag stops write() from running it a second
 * time.
 */
package com.torrotro.deployit.repository;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.io.ByteSource;
import com.google.common.io.ByteStreams;
import com.torrotro.deployit.booter.local.utils.Closeables;
import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.core.AbstractStringView;
import com.torrotro.deployit.core.ListOfStringView;
import com.torrotro.deployit.core.MapStringStringView;
import com.torrotro.deployit.core.SetOfStringView;
import com.torrotro.deployit.core.StringValue;
import com.torrotro.deployit.engine.spi.artifact.resolution.ResolvedArtifactFile;
import com.torrotro.deployit.exception.RuntimeIOException;
import com.torrotro.deployit.io.Exploder;
import com.torrotro.deployit.io.Imploder;
import com.torrotro.deployit.jcr.JcrUtils;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.artifact.Artifact;
import com.torrotro.deployit.plugin.api.udm.artifact.FolderArtifact;
import com.torrotro.deployit.plugin.api.udm.artifact.SourceArtifact;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;
import com.torrotro.deployit.security.Permissions;
import com.torrotro.deployit.util.DevNull;
import com.torrotro.deployit.util.JavaCryptoUtils;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.overthere.OverthereFile;
import com.torrotro.xlplatform.artifact.resolution.ArtifactResolverRegistry;
import com.torrotro.xlplatform.artifact.resolution.jcr.JcrArtifactResolver;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import javax.jcr.Binary;
import javax.jcr.Node;
import javax.jcr.PathNotFoundException;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;
import javax.jcr.ValueFactory;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Can write a configuration item (along with its UDM type) to a JCR node.
 *
 */
class NodeWriter {

    private static final Logger logger = LoggerFactory.getLogger(NodeWriter.class);

    private final Session session;

    private final ConfigurationItem item;

    private final Node node;

    private final PasswordEncrypter passwordEncrypter;

    /**
     * Set once writeBasics has run. A second call would compare the item's old token with the new
     * random token just stored, and would then wrongly throw a conflict.
     */
    private boolean basicsWritten = false;

    /**
     * All four arguments are required, and Guava's checkNotNull throws NullPointerException on any
     * null.
     */
    NodeWriter(Session session, ConfigurationItem item, Node node, PasswordEncrypter passwordEncrypter) {
        this.session = Preconditions.checkNotNull(session);
        this.item = Preconditions.checkNotNull(item);
        this.node = Preconditions.checkNotNull(node);
        this.passwordEncrypter = Preconditions.checkNotNull(passwordEncrypter);
    }

    /**
     * Optimistic concurrency check. A non-empty item token must equal the node's stored $token. A
     * null or empty token skips the check, as for a node with no earlier read. Every write then
     * stores a new random token, so any other holder of the old token fails on its next save. The
     * item's own token field is not updated here.
     */
    void writeBasics() throws RepositoryException {
        node.setProperty("$configuration.item.type", item.getType().toString());
        if (item instanceof BaseConfigurationItem) {
            String token = ((BaseConfigurationItem) item).get$token();
            // For example, the item was read with token A, but another save has since replaced the
            // node's token with B. The strings differ, so ItemConflictException is thrown and
            // nothing below this line runs.
            if (!Strings.isNullOrEmpty(token) && (!node.hasProperty("$token") || !node.getProperty("$token").getString().equals(token))) {
                throw new ItemConflictException("Repository entity [%s] has been updated since you read it. Please reload the CI from the repository again.", item.getId());
            }
            node.setProperty("$token", UUID.randomUUID().toString());
        }
        this.basicsWritten = true;
    }

    /**
     * Write the configuration item and its UDM type from its POJO representation to the JCR node.
     *
     * @throws RepositoryException if a JCR error occurred
     */
    void write() throws RepositoryException {
        if (!basicsWritten) {
            writeBasics();
        }

        // The mixin is adjusted before any data is copied, so the node type matches the descriptor
        // before content is written.
        setMixinsCorrect();

        copyData();
        copyValuesIntoNode();
        copyMetadata();
        updateParentForListAsContainmentRelation();
    }

    /**
     * Adds mix:versionable when the item's descriptor is versioned and removes it when it is not.
     * The add happens only if the repository reports that the mixin can be added.
     */
    private void setMixinsCorrect() throws RepositoryException {
        if (item.getType().getDescriptor().isVersioned()) {
            if (node.canAddMixin("{http://www.jcp.org/jcr/mix/1.0}versionable")) {
                node.addMixin("{http://www.jcp.org/jcr/mix/1.0}versionable");
            }
        } else {
            // Removal is attempted only when the node currently has the type, because JCR's
            // removeMixin throws for a mixin the node does not have.
            if (node.isNodeType("{http://www.jcp.org/jcr/mix/1.0}versionable")) {
                node.removeMixin("{http://www.jcp.org/jcr/mix/1.0}versionable");
            }
        }
    }

    /**
     * Handles source artifacts only; other items pass through untouched. There are three cases: a
     * local file is uploaded to $data with its checksum and fileUri; an artifact not yet stored is
     * resolved externally to record its name and checksum; an already stored artifact fills blank
     * checksum and fileUri fields from the node.
     */
    private void copyData() throws RepositoryException {
        if (item instanceof SourceArtifact) {
            final SourceArtifact artifact = (SourceArtifact) item;

            final MessageDigest sha1 = JavaCryptoUtils.getSha1();

            OverthereFile file = ((Artifact)item).getFile();
            if (file != null) {
                node.setProperty("$filename", file.getName());
                InputStream dataInput;
                // A folder given as a directory is zipped by Imploder, which feeds the digest as
                // it zips. A folder given as a file is read once for its checksum. It is then
                // reopened for the upload, because the first stream has already been consumed.
                if (item instanceof FolderArtifact) {
                    if (file.isDirectory()) {
                        try {
                            ByteSource implode = Imploder.implode(file, sha1);
                            dataInput = implode.getInput();
                        } catch (IOException e) {
                            throw new RuntimeIOException("Could not zip up the data in file " + file, e);
                        }
                    }
                    else {
                        try {
                            Exploder.calculateCheckSum(newInputStreamSupplier(file), sha1);
                        } catch (IOException e) {
                            throw new RuntimeIOException("Could not calculate checksum for zipped Folder artifact.", e);
                        }
                        dataInput = file.getInputStream();
                    }
                } else {
                    // For plain artifacts the digest is updated as writeBinaryData reads the
                    // stream. sha1 is therefore only complete after the next line has finished.
                    dataInput = new DigestInputStream(file.getInputStream(), sha1);
                }
                writeBinaryData(dataInput);

                // Set the SHA1 if it isn't already present
                if (item.hasProperty("checksum") && com.torrotro.deployit.booter.local.utils.Strings.isBlank((String) item.getProperty("checksum"))) {
                    item.setProperty("checksum", JavaCryptoUtils.digest(sha1));
                }
                final String fileUri;
                try {
                    // Builds the URI as the resolver protocol, a colon and the URL-encoded file
                    // name. A name such as my app.zip is encoded as my+app.zip, because URLEncoder
                    // turns spaces into plus signs.
                    fileUri = JcrArtifactResolver.Protocol() + ":" + URLEncoder.encode(file.getName(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    throw new RuntimeIOException("Could not encode the file name.", e);
                }
                item.setProperty("fileUri", fileUri);
            } else if (!node.hasProperty("$filename")) {
                ResolvedArtifactFile resolvedArtifactFile = ArtifactResolverRegistry.resolve(artifact);
                try {
                    node.setProperty("$filename", resolvedArtifactFile.getFileName());
                    // The checksum is computed here only when it is blank. Otherwise the resolved
                    // file is used only for its name.
                    if (item.hasProperty("checksum") && com.torrotro.deployit.booter.local.utils.Strings.isBlank((String) item.getProperty("checksum"))) {
                        try {
                            if (item instanceof FolderArtifact) {
                                Exploder.calculateCheckSum(newInputStreamSupplier(resolvedArtifactFile.openStream()), sha1);
                            } else {
                                // The bytes are copied to a discard sink only to drive them
                                // through the digest. The stream is closed in the finally block
                                // even if the copy fails.
                                InputStream dataInput = new DigestInputStream(resolvedArtifactFile.openStream(), sha1);
                                try {
                                    ByteStreams.copy(dataInput, new DevNull());
                                } finally {
                                    Closeables.closeQuietly(dataInput);
                                }
                            }
                        } catch (IOException e) {
                            throw new RuntimeIOException("Could not calculate checksum for the artifact.", e);
                        }
                        item.setProperty("checksum", JavaCryptoUtils.digest(sha1));
                    }
                } finally {
                    // A failure while closing is logged rather than thrown. This keeps the
                    // checksum already set and does not hide an exception raised in the try block.
                    try {
                        resolvedArtifactFile.close();
                    } catch (IOException e) {
                        logger.error("Error when closing the resolved file {}", ((SourceArtifact) item).getFileUri());
                        logger.error("Exception was: ", e);
                    }
                }
            } else {
                // The artifact is already stored, so blank checksum and fileUri fields are filled
                // from the values saved on the node.
                setPropertyFromNode("checksum");
                setPropertyFromNode("fileUri");
            }
        }
    }

    /**
     * Copies a node property into the item only when the item defines that property and its
     * current value is blank. A property that is absent on the node makes JCR's getProperty throw
     * PathNotFoundException.
     */
    private void setPropertyFromNode(String propertyName) throws RepositoryException {
        if (item.hasProperty(propertyName) && com.torrotro.deployit.booter.local.utils.Strings.isBlank((String) item.getProperty(propertyName))) {
            item.setProperty(propertyName, node.getProperty(propertyName).getString());
        }
    }

    private ByteSource newInputStreamSupplier(final OverthereFile file) {
        return newInputStreamSupplier(file.getInputStream());
    }

    /**
     * Wraps an already open stream, so every openStream call returns the same instance. Each
     * supplier is therefore good for a single read.
     */
    private ByteSource newInputStreamSupplier(final InputStream is) {
        return new ByteSource() {

            @Override
            public InputStream openStream() throws IOException {
                return is;
            }
        };
    }

    /**
     * The stream is always closed, even when creating the Binary or setting $data fails. For a
     * DigestInputStream, this read is what completes the checksum.
     */
    private void writeBinaryData(InputStream dataInput) throws RepositoryException {
        try {
            //noinspection deprecation
            Binary binary = session.getValueFactory().createBinary(dataInput);
            node.setProperty("$data", binary);
        } finally {
            Closeables.closeQuietly(dataInput);
        }
    }

    /**
     * Copies each non-transient property according to its kind. A null value removes the property
     * from the node, so clearing a field deletes the stored value instead of leaving stale data.
     * Any kind not listed makes the method throw IllegalArgumentException.
     */
    private void copyValuesIntoNode() throws RepositoryException {
        Descriptor ciDescriptor = DescriptorRegistry.getDescriptor(item.getType());
        Collection<PropertyDescriptor> propertyDescriptors = Collections2.filter(ciDescriptor.getPropertyDescriptors(), new Predicate<PropertyDescriptor>() {
            @Override
            public boolean apply(PropertyDescriptor input) {
                return !input.isTransient();
            }
        });

        for (PropertyDescriptor pd : propertyDescriptors) {
            if (pd.get(item) == null) {
                removePropertyFromNode(pd);
                continue;
            }

            // Password values are masked in the trace output.
            logger.trace("Writing property [{}] with value [{}]", pd.getFqn(), pd.isPassword() ? "********" : pd.get(item));
            switch (pd.getKind()) {
                case BOOLEAN:
                case INTEGER:
                case STRING:
                case ENUM:
                    copyPrimitivePropertyIntoNode(pd);
                    break;
                case DATE:
                    // Dates are stored as a Calendar in UTC, so the stored value does not depend
                    // on the server's default time zone.
                    Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
                    cal.setTime((Date) pd.get(item));
                    node.setProperty(pd.getName(), session.getValueFactory().createValue(cal));
                    break;
                case SET_OF_STRING:
                    copyCollectionOfStringsPropertyIntoNode(pd);
                    break;
                case SET_OF_CI:
                    copyCollectionOfConfigurationItemsPropertyIntoNode(pd);
                    break;
                case LIST_OF_STRING:
                    copyCollectionOfStringsPropertyIntoNode(pd);
                    break;
                case LIST_OF_CI:
                    copyCollectionOfConfigurationItemsPropertyIntoNode(pd);
                    break;
                case CI:
                    copyConfigurationItemPropertyIntoNode(pd);
                    break;
                case MAP_STRING_STRING:
                    copyMapPropertyIntoNode(pd);
                    break;
                default:
                    throw new IllegalArgumentException("Cannot convert property " + pd.getName() + " because it is of unsupported kind " + pd.getKind());
            }
        }
    }

    /**
     * The map is wrapped in a view so that password maps can be encrypted as a whole. Each
     * StringValue is then converted to a plain string with the encrypter before JcrUtils writes it
     * under the property name.
     */
    private void copyMapPropertyIntoNode(PropertyDescriptor pd) throws RepositoryException {
        MapStringStringView value = MapStringStringView.from((Map) pd.get(item));

        if (pd.isPassword()) {
            value = value.encrypt();
        }
        Map<String, String> toWrite = Maps.transformValues(value.getWrapped(), StringValueConverter.valueToString(passwordEncrypter));
        JcrUtils.writeMap(node, pd.getName(), toWrite);
    }

    /**
     * One timestamp is used for both creation and last modification, so a new node gets equal
     * values for the two. The created-by and created-at steps must run before the last-modified
     * steps, because they read the values those steps overwrite.
     */
    private void copyMetadata() throws RepositoryException {
        DateTime now = DateTime.now(DateTimeZone.UTC);

        setCreatedByMetadata();
        setCreatedAtMetadata(now);
        setLastModifiedByMetadata();
        setLastModifiedAtMetadata(now);

        if (item instanceof BaseConfigurationItem) {
            BaseConfigurationItem baseCi = (BaseConfigurationItem) item;
            // After the metadata is written, the item's attributes are read back from the node, so
            // the caller sees the values just stored.
            baseCi.set$ciAttributes(NodeUtils.readCiAttributes(node));
        }
    }

    /**
     * Converts the Joda instant into a UTC Calendar with the same milliseconds, which is the type
     * JCR's setProperty accepts for dates.
     */
    private Calendar toCal(DateTime dt) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.setTimeInMillis(dt.getMillis());
        return utc;
    }

    private void setLastModifiedAtMetadata(DateTime now) throws RepositoryException {
        node.setProperty("$lastModified", toCal(now));
    }

    private void setLastModifiedByMetadata() throws RepositoryException {
        // The current user is stored under $creatingUser and overwritten on every write.
        node.setProperty("$creatingUser", Permissions.getAuthenticatedUserName());
    }

    /**
     * $createdBy is written only once. If a node lacks it but already has $creatingUser, that
     * stored user is used instead of the current one.
     */
    private void setCreatedByMetadata() throws RepositoryException {
        if (!node.hasProperty("$createdBy")) {
            String username = Permissions.getAuthenticatedUserName();
            if (node.hasProperty("$creatingUser")) {
                username = node.getProperty("$creatingUser").getString();
            }
            node.setProperty("$createdBy", username);
        }
    }

    /**
     * $createdAt is written only once. A node that lacks it but already has $lastModified takes
     * that earlier date rather than the current time.
     */
    private void setCreatedAtMetadata(DateTime now) throws RepositoryException {
        if (!node.hasProperty("$createdAt")) {
            Calendar when = toCal(now);
            if (node.hasProperty("$lastModified")) {
                when = node.getProperty("$lastModified").getDate();
            }
            node.setProperty("$createdAt", when);
        }
    }

    /**
     * A property that is already absent is ignored, so removing it twice is harmless.
     */
    private void removePropertyFromNode(PropertyDescriptor pd) throws RepositoryException {
        try {
            node.getProperty(pd.getName()).remove();
        } catch (PathNotFoundException ignored) {}
    }

    /**
     * Booleans, integers and enums are stored through toString. Only STRING properties marked as
     * passwords go through ensureEncrypted.
     */
    private void copyPrimitivePropertyIntoNode(PropertyDescriptor pd) throws RepositoryException {
        String valueAsString = pd.get(item).toString();
        if (pd.getKind() == PropertyKind.STRING && pd.isPassword()) {
            valueAsString = passwordEncrypter.ensureEncrypted(valueAsString);
        }
        node.setProperty(pd.getName(), valueAsString);
    }

    /**
     * Plain sets and lists are first wrapped in string views, so that encryption and conversion
     * work the same way for both. Every element must be a StringValue, and any other element
     * throws IllegalArgumentException.
     */
    private void copyCollectionOfStringsPropertyIntoNode(PropertyDescriptor pd) throws RepositoryException {
        ValueFactory valueFactory = session.getValueFactory();
        StringValueConverter converter = new StringValueConverter(passwordEncrypter);
        Object o = convertObjectValueToCollection(pd, pd.get(item));
        List<Value> jcrValueList = Lists.newArrayList();

        if (!(o instanceof AbstractStringView)) {
            o = (o instanceof Set) ? SetOfStringView.from((Set) o) : ListOfStringView.from((List) o);
        }

        AbstractStringView view = (AbstractStringView) o;
        if (pd.isPassword()) {
            view = view.encrypt();
        }

        for (Object o1 : view.getWrapped()) {
            if (!(o1 instanceof StringValue)) {
                throw new IllegalArgumentException("Element in property " + pd.getName() + " of configuration item " + item.getId() + " is not a StringValue: " + o1);
            }
            StringValue stringValue = (StringValue) o1;
            jcrValueList.add(valueFactory.createValue(converter.convert(stringValue)));
        }

        Value[] jcrValues = jcrValueList.toArray(new Value[jcrValueList.size()]);

        // remove the previous property in case we're changing the multiplicity
        if (node.hasProperty(pd.getName())) {
            Property property = node.getProperty(pd.getName());
            // A single-valued property is removed first, since JCR will not set an array on it. An
            // empty collection also removes the property: if the stored value was [a] and the new
            // value is empty, nothing is written and the property disappears.
            if (!property.isMultiple() || jcrValues.length == 0) {
                property.remove();
            }
        }

        // only non-empty value arrays are written
        if (jcrValues.length > 0) {
            node.setProperty(pd.getName(), jcrValues);
        }
    }

    /**
     * A contained CI lives as a child node, so no reference is stored. Otherwise the referenced
     * CI's node must exist, or session.getNode throws PathNotFoundException.
     */
    private void copyConfigurationItemPropertyIntoNode(PropertyDescriptor pd) throws RepositoryException {
        if (pd.isAsContainment()) {
            return;
        }

        String referencedCiId = ((ConfigurationItem)pd.get(item)).getId();
        Node referencedCi = session.getNode(JcrPathHelper.getAbsolutePathFromId(referencedCiId));
        node.setProperty(pd.getName(), referencedCi);
    }

    /**
     * Sets of contained CIs are skipped entirely. Lists of contained CIs are stored as references
     * to keep their order, and each element must be a direct child of this item's node. Other
     * collections become plain reference arrays in iteration order, with repeated elements kept.
     */
    private void copyCollectionOfConfigurationItemsPropertyIntoNode(PropertyDescriptor pd) throws RepositoryException {
        if (pd.isAsContainment() && pd.getKind() == PropertyKind.SET_OF_CI) {
            return;
        }

        Collection<?> valueAsCollection = convertObjectValueToCollection(pd, pd.get(item));
        Set<String> set = new LinkedHashSet<String>();
        List<Value> jcrReferenceList = Lists.newArrayList();

        for (Object o1 : valueAsCollection) {
            if (!(o1 instanceof ConfigurationItem)) {
                throw new IllegalArgumentException("Element in property " + pd.getName() + " of repository entity " + item.getId() + " is not a ConfigurationItem: " + o1);
            }
            String referencedCiId = ((ConfigurationItem) o1).getId();
            set.add(referencedCiId);
            Node referencedCi = session.getNode(JcrPathHelper.getAbsolutePathFromId(referencedCiId));
            // The referenced node's parent path must equal this item's own path, or
            // IncorrectArgumentException is thrown.
            if (pd.isAsContainment() && !referencedCi.getParent().getPath().equals(JcrPathHelper.getAbsolutePathFromId(item.getId()))) {
                throw new Checks.IncorrectArgumentException("Cannot add [%s] to property [%s] of item [%s], as it is not contained by it.", referencedCiId, pd.getName(), item.getId());
            }
            jcrReferenceList.add(session.getValueFactory().createValue(referencedCi));
        }

        // Children that are already stored but missing from the new list are appended after the
        // new elements, so this write never drops a child. If the stored list is [a, b, c] and the
        // new one is [c, a], the result is [c, a, b].
        if (pd.isAsContainment() && pd.getKind() == PropertyKind.LIST_OF_CI) {
            Map<String, Node> referencesFromProperty = getReferencesFromProperty(node, pd.getName());
            for (String s : referencesFromProperty.keySet()) {
                if (set.add(JcrPathHelper.getIdFromAbsolutePath(s))) {
                    jcrReferenceList.add(session.getValueFactory().createValue(referencesFromProperty.get(s)));
                }
            }
        }

        Value[] jcrReferenceValues = jcrReferenceList.toArray(new Value[jcrReferenceList.size()]);
        node.setProperty(pd.getName(), jcrReferenceValues);
    }

    /**
     * Throws IllegalArgumentException when the value is not a Collection, naming the property and
     * item id in the message.
     */
    private Collection<?> convertObjectValueToCollection(PropertyDescriptor pd, Object value) {
        if (!(value instanceof Collection)) {
            throw new IllegalArgumentException("Property " + pd.getName() + " of repository entity " + item.getId() + " is not a Collection: " + value);
        }
        return (Collection<?>) value;
    }

    /**
     * Adds this node to the parent's ordered list-containment property. Nothing is done when the
     * parent is the root or when the parent's type has no such property for this item's type.
     */
    private void updateParentForListAsContainmentRelation() throws RepositoryException {
        Node parent = node.getParent();
        if (parent.getPath().equals(session.getRootNode().getPath())) {
            return;
        }
        Type parentType = NodeUtils.typeOf(parent);
        PropertyDescriptor pd = NodeUtils.findContainmentListProperty(parentType, item.getType());
        if (pd == null) return;

        String referencingPropertyName = pd.getName();
        Map<String, Node> nodes = getReferencesFromProperty(parent, referencingPropertyName);

        // The map is keyed by path, and LinkedHashMap keeps the original position when an existing
        // key is put again. If the parent list is [x, y], a new z gives [x, y, z], while rewriting
        // x leaves the list as [x, y].
        nodes.put(node.getPath(), node);


        List<Value> values = Lists.newArrayList();
        for (Node n : nodes.values()) {
            values.add(session.getValueFactory().createValue(n));
        }

        parent.setProperty(referencingPropertyName, values.toArray(new Value[values.size()]));
    }

    /**
     * Returns the referenced nodes in stored order, keyed by path. An absent property yields an
     * empty map, and duplicate references collapse into one entry.
     */
    private Map<String, Node> getReferencesFromProperty(Node node, String propertyName) throws RepositoryException {
        Map<String, Node> nodes = Maps.newLinkedHashMap();
        if (node.hasProperty(propertyName)) {
            Property referencingProperty = node.getProperty(propertyName);
            for (Value value : referencingProperty.getValues()) {
                Node referencedCiNode = NodeUtils.getReferencedCiNode(node, value, session);
                nodes.put(referencedCiNode.getPath(), referencedCiNode);
            }
        }
        return nodes;
    }
}
