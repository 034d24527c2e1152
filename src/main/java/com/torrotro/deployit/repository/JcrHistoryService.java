/*
 * Reads and labels the stored revisions of configuration items kept in a JCR repository's version
 * history. Each public method does its work inside a JcrTemplate callback that receives a Session.
 * The callback maps the item id to an absolute node path with JcrPathHelper and reaches the
 * VersionHistory through the workspace's VersionManager. A revision is resolved by version name or
 * by label, and a miss becomes UnknownRevisionException or UnknownLabelException, both marked for
 * a 404 response. The frozen node of the chosen version is turned back into a configuration item
 * by NodeReader, using the shared PasswordEncrypter.
 */
package com.torrotro.deployit.repository;

import com.google.common.collect.Lists;
import com.torrotro.deployit.engine.spi.exception.DeployitException;
import com.torrotro.deployit.engine.spi.exception.HttpResponseCodeResult;
import com.torrotro.deployit.jcr.JcrCallback;
import com.torrotro.deployit.jcr.JcrTemplate;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.util.PasswordEncrypter;

import java.util.Calendar;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.version.Version;
import javax.jcr.version.VersionException;
import javax.jcr.version.VersionHistory;
import javax.jcr.version.VersionIterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class JcrHistoryService implements HistoryService {
    private final JcrTemplate jcrTemplate;
    private final PasswordEncrypter passwordEncrypter;

    @Autowired
    public JcrHistoryService(JcrTemplate jcrTemplate, PasswordEncrypter passwordEncrypter) {
        this.jcrTemplate = jcrTemplate;
        this.passwordEncrypter = passwordEncrypter;
    }

    @Override
    public List<ConfigurationItemRevision> getVersionRevisions(final String id) {
        logger.debug("Retrieving version history for node {}.", id);
        return jcrTemplate.execute(new JcrCallback<List<ConfigurationItemRevision>>() {
            public List<ConfigurationItemRevision> doInJcr(Session session) throws RepositoryException {
                List<ConfigurationItemRevision> items = Lists.newArrayList();
                String absPath = JcrPathHelper.getAbsolutePathFromId(id);
                // Only nodes with the mix:versionable mixin (written here in expanded-name form)
                // have a version history. For any other node the loop is skipped, and the list
                // holds just the "current" entry.
                if (session.getNode(absPath).isNodeType("{http://www.jcp.org/jcr/mix/1.0}versionable")) {
                    VersionHistory history = session.getWorkspace().getVersionManager().getVersionHistory(absPath);
                    Version rootVersion = history.getRootVersion();
                    for (VersionIterator versions = history.getAllLinearVersions(); versions.hasNext(); ) {
                        Version version = versions.nextVersion();
                        // The root version is created together with the history and carries no
                        // snapshot of the node's content, so it is skipped by comparing names.
                        if (version.getName().equals(rootVersion.getName())) continue;
                        String name = version.getName();
                        Node frozenNode = version.getFrozenNode();
                        items.add(getConfigurationItemRevision(name, frozenNode));
                    }
                }
                // The live node is always appended last under the name "current", so the list is
                // never empty. For example, a versionable node with versions 1.0 and 1.1 yields
                // [1.0, 1.1, current].
                items.add(getConfigurationItemRevision("current", session.getNode(absPath)));
                return items;
            }
        });
    }

    /**
     * Also used for the live node, despite the parameter name. The $lastModified property must be
     * present, while a missing $creatingUser falls back to "<system>".
     */
    private ConfigurationItemRevision getConfigurationItemRevision(String name, Node frozenNode) throws RepositoryException {
        Calendar created = frozenNode.getProperty("$lastModified").getDate();
        String username = "<system>";
        if (frozenNode.hasProperty("$creatingUser")) {
            username = frozenNode.getProperty("$creatingUser").getString();
        }
            return new ConfigurationItemRevision(name, created, username);
    }

    public <T extends ConfigurationItem> T readRevision(final String id, final String revisionName) {
        logger.debug("Retrieving revision [{}] for [{}]", revisionName, id);
        // Unchecked cast: if the caller expects a different item type, the failure shows up as a
        // ClassCastException at the call site.
        return (T) jcrTemplate.execute(new JcrCallback<ConfigurationItem>() {
            public ConfigurationItem doInJcr(Session session) throws RepositoryException {
                // Asking for the version history of a node that is not versionable makes the JCR
                // call throw, before any revision lookup happens.
                VersionHistory history = session.getWorkspace().getVersionManager().getVersionHistory(JcrPathHelper.getAbsolutePathFromId(id));
                Version version = getVersionByRevisionName(history, revisionName, id);
                return readNode(session, version, id);
            }
        });
    }

    public <T extends ConfigurationItem> T readRevisionByLabel(final String id, final String label) {
        logger.debug("Retrieving revision labelled as [{}] for  label[{}]", label, id);
        return (T) jcrTemplate.execute(new JcrCallback<ConfigurationItem>() {
            public ConfigurationItem doInJcr(Session session) throws RepositoryException {
            VersionHistory history = session.getWorkspace().getVersionManager().getVersionHistory(JcrPathHelper.getAbsolutePathFromId(id));
                Version version;
                try {
                    version = history.getVersionByLabel(label);
                } catch (VersionException ve) {
                    throw new UnknownLabelException(
                            "Cannot find revision labelled as [%s] for configuration item [%s]", label, id);
                }
                return readNode(session, version, id);
            }
        });
    }

    public void labelRevision(final String id, final String revisionName, final String label) {
        logger.debug("Labelling revision [{}] for [{}] with label [{}]", new Object[]{revisionName, id, label});
        jcrTemplate.execute(new JcrCallback<Void>() {
            public Void doInJcr(Session session) throws RepositoryException {
                VersionHistory history = session.getWorkspace().getVersionManager().getVersionHistory(JcrPathHelper.getAbsolutePathFromId(id));
                Version version = getVersionByRevisionName(history, revisionName, id);
                // With the last argument set to true, a label already attached to another version
                // is moved onto this one instead of causing a failure.
                history.addVersionLabel(version.getName(), label, true);
                return null;
            }
        });
    }

    /**
     * Shared by readRevision and labelRevision, so both report an unknown revision name the same
     * way.
     */
    private Version getVersionByRevisionName(VersionHistory history, String revisionName, String id) throws RepositoryException {
        try {
            return history.getVersion(revisionName);
        } catch (VersionException ve) {
            throw new UnknownRevisionException("Cannot find revision [%s] for configuration item [%s]", revisionName, id);
        }
    }

    private <T extends ConfigurationItem> T readNode(Session session, Version version, String id) throws RepositoryException {
        Node node = version.getFrozenNode();
        // A depth of Integer.MAX_VALUE reads the whole frozen subtree. The frozen node sits at a
        // path in version storage, so setId restores the item's repository id.
        T item = NodeReader.read(session, node, Integer.MAX_VALUE, null, passwordEncrypter);
        item.setId(id);
        return item;
    }


    /**
     * Thrown when a revision name does not exist in the item's history.
     */
    @HttpResponseCodeResult(statusCode = 404)
    public static class UnknownRevisionException extends DeployitException {
        public UnknownRevisionException(String messageTemplate, Object... params) {
            super(messageTemplate, params);
        }
    }

    /**
     * Thrown when no version of the item carries the requested label.
     */
    @HttpResponseCodeResult(statusCode = 404)
    public static class UnknownLabelException extends DeployitException {
        public UnknownLabelException(String messageTemplate, Object... params) {
            super(messageTemplate, params);
        }
    }

    private static final Logger logger = LoggerFactory.getLogger(JcrHistoryService.class);


}
