package com.torrotro.xlplatform.upgrade;

import com.torrotro.deployit.jcr.JcrCallback;
import com.torrotro.deployit.jcr.JcrConstants;
import com.torrotro.deployit.jcr.JcrTemplate;
import com.torrotro.deployit.server.api.upgrade.Version;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The version of each component that the repository holds: one property per component on the
 * node /$configuration/versions, which the repository factory's /$configuration holds.
 */
@Component
public class RepositoryVersionService {

    static final String VERSIONS_NODE = JcrConstants.VERSIONS_NODE_NAME;

    private final JcrTemplate jcrTemplate;

    @Autowired
    public RepositoryVersionService(JcrTemplate jcrTemplate) {
        this.jcrTemplate = jcrTemplate;
    }

    /**
     * @return null when no version of the component is stored
     */
    public Version readVersionOfComponent(final String component) {
        return jcrTemplate.execute(new JcrCallback<Version>() {
            @Override
            public Version doInJcr(Session session) throws RepositoryException {
                Node root = session.getRootNode();
                if (!root.hasNode(VERSIONS_NODE) || !root.getNode(VERSIONS_NODE).hasProperty(component)) {
                    return null;
                }
                return Version.valueOf(component, root.getNode(VERSIONS_NODE).getProperty(component).getString());
            }
        });
    }

    /**
     * A null version (the upgrader found none to record) stores nothing.
     */
    public void storeVersionOfComponent(final Version version) {
        if (version == null) {
            return;
        }
        jcrTemplate.execute(new JcrCallback<Object>() {
            @Override
            public Object doInJcr(Session session) throws RepositoryException {
                Node root = session.getRootNode();
                Node versions = root.hasNode(VERSIONS_NODE) ? root.getNode(VERSIONS_NODE) : root.addNode(VERSIONS_NODE);
                versions.setProperty(version.getComponent(), version.getVersion());
                session.save();
                return null;
            }
        });
    }
}
