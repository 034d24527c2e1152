/*
 * Writes one configuration item into its JCR node and keeps related nodes consistent. writeBasics
 * stamps the item type and rotates the $token used for optimistic locking. write() then runs the
 * remaining steps in a fixed order: it sets or clears the versionable mixin, stores the artifact
 * binary and checksum, copies every non-transient property by kind, stamps created and modified
 * metadata, and finally makes sure a list-containment parent references this node. The item is
 * changed along the way: checksum, fileUri, file and $ciAttributes may be set on it. The
 * basicsWritten flag lets callers run writeBasics before write() without the token being rotated
 * twice.
 */
package com.torrotro.deployit.repository;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.io.ByteSource;
import com.torrotro.deployit.booter.local.utils.Closeables;
import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.core.AbstractStringView;
import com.torrotro.deployit.core.ListOfStringView;
import com.torrotro.deployit.core.MapStringStringView;
import com.torrotro.deployit.core.SetOfStringView;
import com.torrotro.deployit.core.StringValue;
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
import com.torrotro.deployit.security.Permissions2;
import com.torrotro.deployit.util.JavaCryptoUtils;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.overthere.OverthereFile;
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
 * Each instance is bound to one session, item and node, all required non-null by the constructor.
 */
class NodeWriter {

    /**
     * The mixin name is in JCR expanded form, with the namespace URI in braces, so it does not
     * depend on which prefix the session maps to that namespace.
     */
    private static final String MIX_VERSIONABLE = "{http://www.jcp.org/jcr/mix/1.0}versionable";

    private final Session session;
    private final ConfigurationItem item;
    private final Node node;
    private final PasswordEncrypter passwordEncrypter;
    /**
     * Set by writeBasics so that write() does not repeat the token check after a caller has
     * already run it.
     */
    private boolean basicsWritten = false;

    NodeWriter(Session session, ConfigurationItem item, Node node, PasswordEncrypter passwordEncrypter) {
        this.session = Preconditions.checkNotNull(session);
        this.item = Preconditions.checkNotNull(item);
        this.node = Preconditions.checkNotNull(node);
        this.passwordEncrypter = Preconditions.checkNotNull(passwordEncrypter);
    }

    /**
     * Optimistic locking: an item carrying a non-empty token must match the node's $token, or
     * ItemConflictException is thrown. A null or empty token skips the check, as for an item not
     * read from the repository. The type property is set before the check runs.
     */
    void writeBasics() throws RepositoryException {
        node.setProperty("$configuration.item.type", item.getType().toString());

        if (item instanceof BaseConfigurationItem) {
            final String token = ((BaseConfigurationItem) item).get$token();
            if(!Strings.isNullOrEmpty(token)) {
                if (!node.hasProperty("$token") || !node.getProperty("$token").getString().equals(token)) {
                    throw new ItemConflictException("Repository entity [%s] has been updated since you read it. Please reload the CI from the repository again.", item.getId());
                }
            }
            // A fresh random token is written on every successful call, so any other copy still
            // holding the previous token will fail its next write.
            node.setProperty("$token", UUID.randomUUID().toString());
        }
        basicsWritten = true;
    }

    /**
     * copyData runs before copyValuesIntoNode so the checksum and fileUri it puts on the item are
     * present when the item's properties are copied. copyMetadata must run after the values,
     * because it reads $ciAttributes back from the finished node.
     */
    void write() throws RepositoryException {
        if (!basicsWritten) {
            writeBasics();
        }
        setMixinsCorrect();
        copyData();
        copyValuesIntoNode();
        copyMetadata();
        updateParentForListAsContainmentRelation();
    }

    /**
     * The mixin is added only when canAddMixin allows it. Types that are not versioned have the
     * mixin removed if an earlier write left it on the node.
     */
    private void setMixinsCorrect() throws RepositoryException {
        if (item.getType().getDescriptor().isVersioned()) {
            if (node.canAddMixin(MIX_VERSIONABLE)) {
                node.addMixin(MIX_VERSIONABLE);
            }
        } else if (node.isNodeType(MIX_VERSIONABLE)) {
            node.removeMixin(MIX_VERSIONABLE);
        }
    }

    /**
     * Only source artifacts carry data; every other item leaves this method unchanged.
     */
    private void copyData() throws RepositoryException {
        if (item instanceof SourceArtifact) {
            SourceArtifact artifact = (SourceArtifact)item;
            OverthereFile file = ((Artifact) item).getFile();
            String fileUri = artifact.getFileUri();
            // Upload when a file is present and either no URI is set or the JCR resolver handles
            // it. Otherwise, a node with no $filename only records the name and drops the file
            // from the item. A node that already has one fills a blank checksum and fileUri back
            // from the node.
            if (file != null && (fileUri == null || JcrArtifactResolver.canHandle(fileUri))) {
                MessageDigest sha1 = JavaCryptoUtils.getSha1();
                setPropertiesForRegularFileUpload(sha1, file);
            } else if (! node.hasProperty("$filename")) {
                setPropertiesForExternalArtifact(file);
                artifact.setFile(null);
            } else {
                setPropertyFromNode("checksum");
                setPropertyFromNode("fileUri");
            }
        }
    }

    /**
     * Only the file name is recorded; no binary is stored for such an artifact.
     */
    private void setPropertiesForExternalArtifact(OverthereFile file) throws RepositoryException {
        node.setProperty("$filename", file.getName());
    }

    /**
     * The SHA-1 is filled while data streams into the repository, so it is read only after
     * writeBinaryData. A directory folder artifact is imploded into a single stream that feeds the
     * digest. A folder artifact given as a file has its checksum calculated from one stream and is
     * stored from a second stream. Any other artifact digests through a DigestInputStream as
     * createBinary reads it.
     */
    private void setPropertiesForRegularFileUpload(MessageDigest sha1, OverthereFile file) throws RepositoryException {
        node.setProperty("$filename", file.getName());

        InputStream dataInput;
        if (item instanceof FolderArtifact) {
            if (file.isDirectory()) {
                try {
                    ByteSource implode = Imploder.implode(file, sha1);
                    dataInput = implode.openStream();
                } catch (IOException e) {
                    throw new RuntimeIOException("Could not zip up the data in file "+file, e);
                }
            } else {
                try {
                    Exploder.calculateCheckSum(newInputStreamSupplier(file), sha1);
                } catch (IOException e) {
                    throw new RuntimeIOException("Could not calculate checksum for zipped Folder artifact.", e);
                }
                // A new stream is opened because the one passed to the checksum step has already
                // been read.
                dataInput = file.getInputStream();
            }
        } else {
            dataInput = new DigestInputStream(file.getInputStream(), sha1);
        }
        writeBinaryData(dataInput);

        // A checksum is put on the item only when the item declares that property and it is blank,
        // so a checksum the caller supplied is kept.
        if (isChecksumBlank()) {
            item.setProperty("checksum", JavaCryptoUtils.digest(sha1));
        }
        String fileUri;
        try {
            // The URI is the resolver's protocol plus the URL-encoded name. For example, "my
            // app.zip" becomes protocol + ":my+app.zip", because URLEncoder turns a space into
            // '+'.
            fileUri = JcrArtifactResolver.Protocol() + ":" + URLEncoder.encode(file.getName(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeIOException("Could not encode the file name.", e);
        }
        item.setProperty("fileUri", fileUri);
    }

    /**
     * Returns false when the item has no checksum property. The value is cast to String, so a
     * non-string checksum would fail here.
     */
    private boolean isChecksumBlank() {
        return item.hasProperty("checksum") && com.torrotro.deployit.booter.local.utils.Strings.isBlank((String)item.getProperty("checksum"));
    }

    /**
     * Fills the item property from the node only when the item declares it and it is blank. JCR
     * getProperty throws PathNotFoundException if the node lacks that property.
     */
    private void setPropertyFromNode(String propertyName) throws RepositoryException {
        if (item.hasProperty(propertyName) && com.torrotro.deployit.booter.local.utils.Strings.isBlank((String)item.getProperty(propertyName))) {
            item.setProperty(propertyName, node.getProperty(propertyName).getString());
        }
    }

    private ByteSource newInputStreamSupplier(OverthereFile file) {
        return newInputStreamSupplier(file.getInputStream());
    }

    /**
     * openStream hands back the same already-open stream every time, so the source can be read
     * only once.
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
     * createBinary reads the stream to its end, which is what drives any digest wrapped around it.
     * The stream is closed in finally, even when the repository call fails.
     */
    private void writeBinaryData(InputStream dataInput) throws RepositoryException {
        try {
            Binary binary = session.getValueFactory().createBinary(dataInput);
            node.setProperty("$data", binary);
        } finally {
            Closeables.closeQuietly(dataInput);
        }
    }

    /**
     * Transient properties are never stored. A null value removes the node property, so a cleared
     * field leaves no stale value behind. Each remaining value is written by kind, and any kind
     * not handled below raises IllegalArgumentException.
     */
    private void copyValuesIntoNode() throws RepositoryException {
        @SuppressWarnings("unchecked") final Descriptor ciDescriptor = DescriptorRegistry.getDescriptor(item.getType());
        Collection<PropertyDescriptor> propertyDescriptors = Collections2.filter(
                ciDescriptor.getPropertyDescriptors(),
                new Predicate<PropertyDescriptor>() {
                    @Override
                    public boolean apply(PropertyDescriptor input) {
                        return !input.isTransient();
                    }
                });
        for (PropertyDescriptor pd : propertyDescriptors) {
            if (pd.get(item) == null) {
                removePropertyFromNode(pd);
            } else {
                // Password values are masked in the trace log.
                logger.trace("Writing property [{}] with value [{}]", pd.getFqn(), pd.isPassword() ? "********" : pd.get(item));
                switch (pd.getKind()) {
                    case BOOLEAN:
                    case INTEGER:
                    case STRING:
                    case ENUM:
                        copyPrimitivePropertyIntoNode(pd);
                        break;

                    case DATE:
                        // Write timezone-insensitive, i.e. UTC.
                        Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
                        cal.setTime((Date) pd.get(item));
                        node.setProperty(pd.getName(), session.getValueFactory().createValue(cal));
                        break;

                    case CI:
                        copyConfigurationItemPropertyIntoNode(pd);
                        break;

                    // Sets and lists of CIs share one method, which branches on the kind for
                    // containment.
                    case SET_OF_CI:
                        copyCollectionOfConfigurationItemsPropertyIntoNode(pd);
                        break;

                    case LIST_OF_CI:
                        copyCollectionOfConfigurationItemsPropertyIntoNode(pd);
                        break;

                    // Sets and lists of strings share one method, which picks the view by the
                    // collection type.
                    case SET_OF_STRING:
                        copyCollectionOfStringsPropertyIntoNode(pd);
                        break;

                    case LIST_OF_STRING:
                        copyCollectionOfStringsPropertyIntoNode(pd);
                        break;

                    case MAP_STRING_STRING:
                        copyMapPropertyIntoNode(pd);
                        break;

                    default:
                        throw new IllegalArgumentException("Cannot convert property " + pd.getName() + " because it is of unsupported kind " + pd.getKind());
                }
            }
        }
    }

    /**
     * A password map is encrypted as a view first. Each StringValue is then turned into a plain
     * string by the converter before JcrUtils.writeMap stores the map.
     */
    private void copyMapPropertyIntoNode(PropertyDescriptor pd) throws RepositoryException {
        MapStringStringView value = MapStringStringView.from((Map<String, String>) pd.get(item));
        if (pd.isPassword()) {
            value = value.encrypt();
        }
        Map<String, String> toWrite = Maps.transformValues(value.getWrapped(), StringValueConverter.valueToString(passwordEncrypter));
        JcrUtils.writeMap(node, pd.getName(), toWrite);
    }

    /**
     * One timestamp is used for both the created and modified stamps, so a new node gets equal
     * values. The created-by and created-at steps must run before the last-modified ones, because
     * they copy legacy $creatingUser and $lastModified values that the later steps overwrite.
     * Afterwards $ciAttributes on the item is refreshed from the node.
     */
    private void copyMetadata() throws RepositoryException {
        DateTime now = DateTime.now(DateTimeZone.UTC);
        setCreatedByMetadata();
        setCreatedAtMetadata(now);
        setLastModifiedByMetadata();
        setLastModifiedAtMetadata(now);
        if (item instanceof BaseConfigurationItem) {
            ((BaseConfigurationItem)item).set$ciAttributes(NodeUtils.readCiAttributes(node));
        }
    }

    /**
     * Converts via epoch milliseconds, so the instant is unchanged and only the calendar's zone is
     * UTC.
     */
    private java.util.Calendar toCal(DateTime dt) {
        java.util.Calendar utc = java.util.Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.setTimeInMillis(dt.getMillis());
        return utc;
    }

    private void setLastModifiedAtMetadata(DateTime now) throws RepositoryException {
        node.setProperty("$lastModified", toCal(now));
    }

    private void setLastModifiedByMetadata() throws RepositoryException {
        // The last modifier is stored under the $creatingUser name, the same property read as the
        // legacy creator.
        node.setProperty("$creatingUser", Permissions2.getAuthenticatedUserName());
    }

    /**
     * Written only when absent, so the creator is fixed at the first write.
     */
    private void setCreatedByMetadata() throws RepositoryException {
        if (!node.hasProperty("$createdBy")) {
            String username = Permissions2.getAuthenticatedUserName();
            if (node.hasProperty("$creatingUser")) {
                // Legacy: if we have no createdBy, but we do have a creatingUser, copy it.
                username = node.getProperty("$creatingUser").getString();
            }
            node.setProperty("$createdBy", username);
        }
    }

    private void setCreatedAtMetadata(DateTime now) throws RepositoryException {
        // Written only when absent, so the creation time is fixed at the first write.
        if (!node.hasProperty("$createdAt")) {
            java.util.Calendar when = toCal(now);
            if (node.hasProperty("$lastModified")) {
                // Legacy: if we have no createdAt, but we do have a lastModified, copy it.
                when = node.getProperty("$lastModified").getDate();
            }
            node.setProperty("$createdAt", when);
        }
    }

    /**
     * A property that is already missing is not an error; the exception is swallowed.
     */
    private void removePropertyFromNode(PropertyDescriptor pd) throws RepositoryException {
        try {
            node.getProperty(pd.getName()).remove();
        } catch (PathNotFoundException ignored) {
        }
    }

    /**
     * Booleans, integers, strings and enums are all stored as their toString text, so true is
     * stored as "true" and 42 as "42". Only STRING passwords go through ensureEncrypted.
     */
    private void copyPrimitivePropertyIntoNode(PropertyDescriptor pd) throws RepositoryException {
        String valueAsString = pd.get(item).toString();
        if (pd.getKind() == PropertyKind.STRING && pd.isPassword()) {
            valueAsString = passwordEncrypter.ensureEncrypted(valueAsString);
        }
        node.setProperty(pd.getName(), valueAsString);
    }

    /**
     * The value must be a Collection. A plain Set is wrapped as a set view, and any other
     * collection is cast to List. Every element must be a StringValue, and each is converted to a
     * string, encrypted first if the property is a password.
     */
    private void copyCollectionOfStringsPropertyIntoNode(PropertyDescriptor pd) throws RepositoryException {
        final ValueFactory valueFactory = session.getValueFactory();
        StringValueConverter converter = new StringValueConverter(passwordEncrypter);
        Object o = convertObjectValueToCollection(pd, pd.get(item));
        List<Value> jcrValueList = Lists.newArrayList();
        if (!(o instanceof AbstractStringView)) {
            o = (o instanceof Set) ? SetOfStringView.from((Set<StringValue>) o) : ListOfStringView.from((List<StringValue>) o);
        }
        AbstractStringView view = (AbstractStringView)o;
        if (pd.isPassword()) {
            view = view.encrypt();
        }
        for (Object o1 : view.getWrapped()) {
            if (!(o1 instanceof StringValue)) {
                throw new IllegalArgumentException("Element in property " + pd.getName() + " of configuration item " + item.getId() + " is not a StringValue: " + o1);
            }
            StringValue stringValue = (StringValue)o1;
            jcrValueList.add(valueFactory.createValue(converter.convert(stringValue)));
        }
        Value[] jcrValues = jcrValueList.toArray(new Value[jcrValueList.size()]);
        // JCR does not allow a multi-valued set over a single-valued property, so a single-valued
        // one is removed first. An empty collection removes the property and writes nothing, so it
        // reads back as absent.
        if (node.hasProperty(pd.getName())) {
            final Property property = node.getProperty(pd.getName());
            if (!property.isMultiple() || jcrValues.length == 0) {
                property.remove();
            }
        }
        if (jcrValues.length > 0) {
            node.setProperty(pd.getName(), jcrValues);
        }
    }
    /**
     * Stores a JCR reference to the referenced CI's node, found through the path derived from its
     * id. session.getNode throws if that node does not exist.
     */
    private void copyConfigurationItemPropertyIntoNode(PropertyDescriptor pd) throws RepositoryException {
        if (pd.isAsContainment()) {
            // handled upon Write of contained item
            return;
        }

        String referencedCiId = ((ConfigurationItem) pd.get(item)).getId();
        Node referencedCi = session.getNode(JcrPathHelper.getAbsolutePathFromId(referencedCiId));
        node.setProperty(pd.getName(), referencedCi);
    }

    private void copyCollectionOfConfigurationItemsPropertyIntoNode(PropertyDescriptor pd) throws RepositoryException {
        // Sets held as containment are written from the child's side. Containment lists continue
        // below, because their order is kept on the parent.
        if (pd.isAsContainment() && pd.getKind() == PropertyKind.SET_OF_CI) {
            // handled upon Write of contained item
            return;
        }

        Collection<?> valueAsCollection = convertObjectValueToCollection(pd, pd.get(item));

        // Set to ensure no duplicates are written to JCR.
        Set<String> set = new LinkedHashSet<String>();
        // The ids gathered here let the merge below append only existing references that are not
        // already listed.
        List<Value> jcrReferenceList = Lists.newArrayList();
        for (Object each : valueAsCollection) {
            if (!(each instanceof ConfigurationItem)) {
                throw new IllegalArgumentException("Element in property " + pd.getName() + " of repository entity " + item.getId() + " is not a ConfigurationItem: " + each);
            }
            String referencedCiId = ((ConfigurationItem) each).getId();
            set.add(referencedCiId);
            Node referencedCi = session.getNode(JcrPathHelper.getAbsolutePathFromId(referencedCiId));
            // For a containment list, every referenced node must be a direct child of this item's
            // node.
            if (pd.isAsContainment() && !referencedCi.getParent().getPath().equals(JcrPathHelper.getAbsolutePathFromId(item.getId()))) {
                throw new Checks.IncorrectArgumentException("Cannot add [%s] to property [%s] of item [%s], as it is not contained by it.", referencedCiId, pd.getName(), item.getId());
            }
            jcrReferenceList.add(session.getValueFactory().createValue(referencedCi));
        }
        // For example, the item lists [a] while the node holds [a, b]. The ids collected are {a},
        // so b is appended and the result is [a, b]. Leaving a child out of the list does not
        // remove its reference here.
        if (pd.isAsContainment() && pd.getKind() == PropertyKind.LIST_OF_CI) {
            // do lazy write, or existing references will be wiped.
            Map<String, Node> referencesFromProperty = getReferencesFromProperty(node, pd.getName());
            for (String s : referencesFromProperty.keySet()) {
                if(set.add(JcrPathHelper.getIdFromAbsolutePath(s))) {
                    jcrReferenceList.add(session.getValueFactory().createValue(referencesFromProperty.get(s)));
                }
            }
        }

        Value[] jcrReferenceValues = jcrReferenceList.toArray(new Value[jcrReferenceList.size()]);

        // The property is replaced as a whole, in the order built above.
        node.setProperty(pd.getName(), jcrReferenceValues);
    }

    /**
     * Only the type is checked; the elements are checked by the callers.
     */
    private Collection<?> convertObjectValueToCollection(PropertyDescriptor pd, Object value) {
        if (!(value instanceof Collection)) {
            throw new IllegalArgumentException("Property " + pd.getName() + " of repository entity " + item.getId() + " is not a Collection: " + value);
        }
        @SuppressWarnings("rawtypes")
        Collection valueAsCollection = (Collection<?>) value;
        return valueAsCollection;
    }

    /**
     * In case the CI is part of a containment relation to it's parent, the references in the parent must be updated to reflect the change.
     * @throws RepositoryException if there is a problem talking to the repository.
     */
    private void updateParentForListAsContainmentRelation() throws RepositoryException {
        Node parent = node.getParent();
        if (parent.getPath().equals(session.getRootNode().getPath())) {
            // The node is actually Top-Level, and has no parent.
            return;
        }
        // If the parent's type has no list-containment property for this item's type, there is
        // nothing to update.
        Type parentType = NodeUtils.typeOf(parent);
        PropertyDescriptor pd = NodeUtils.findContainmentListProperty(parentType, item.getType());
        if (pd == null) {
            return;
        }

        String referencingPropertyName = pd.getName();
        // The map is keyed by path, so putting this node's own path again keeps its existing
        // position, and a new child is appended at the end. For example, parent [x, y] with this
        // node z gives [x, y, z], while y written again stays [x, y].
        Map<String, Node> nodes = getReferencesFromProperty(parent, referencingPropertyName);
        // Make sure we _have_ a reference to ourselves.
        nodes.put(node.getPath(), node);

        List<Value> values = Lists.newArrayList();
        for (Node n : nodes.values()) {
            values.add(session.getValueFactory().createValue(n));
        }

        // The whole reference list on the parent is replaced with the merged one.
        parent.setProperty(referencingPropertyName, values.toArray(new Value[values.size()]));
    }

    /**
     * Obtain a map of path-to-node from the references found in the given property of the given node.
     *
     * @param node the node holding the referencing property.
     * @param propertyName the property name in which references are to be found.
     * @return a Map with "path" to Node values from the found references.
     * @throws RepositoryException on JCR errors.
     */
    private Map<String, Node> getReferencesFromProperty(Node node, String propertyName) throws RepositoryException {
        // A linked map keeps the property's value order, and duplicate paths collapse to their
        // first position.
        Map<String, Node> nodes = Maps.newLinkedHashMap();
        if (node.hasProperty(propertyName)) {
            Property referencingProperty = node.getProperty(propertyName);
            for (Value value : referencingProperty.getValues()) {
                // Each value is resolved to a node through NodeUtils, and its path becomes the
                // key.
                Node referencedCiNode = NodeUtils.getReferencedCiNode(node, value, session);
                nodes.put(referencedCiNode.getPath(), referencedCiNode);
            }
        }
        return nodes;
    }

    private static final Logger logger = LoggerFactory.getLogger(NodeWriter.class);

}
