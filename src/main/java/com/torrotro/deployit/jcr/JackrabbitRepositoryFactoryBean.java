/*
 * Manages the lifecycle of an embedded Jackrabbit repository. The setters supply the home
 * directory and the auto-initialize flag, and both must be set before afterPropertiesSet.
 * afterPropertiesSet reads the repository configuration from the class path, creates the
 * RepositoryImpl in the home directory and, if asked, registers node types and root nodes.
 * getObject then hands out that repository, and destroy shuts it down.
 */
package com.torrotro.deployit.jcr;

import com.torrotro.deployit.booter.local.utils.Closeables;
import com.torrotro.xlplatform.XlRepositoryFactory;
import com.torrotro.xlplatform.jcr.ModeShapeRepositoryFactoryBean;
import com.torrotro.xlplatform.repository.XlRepositoryConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import javax.jcr.Repository;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.jackrabbit.commons.cnd.CndImporter;
import org.apache.jackrabbit.commons.cnd.ParseException;
import org.apache.jackrabbit.core.RepositoryImpl;
import org.apache.jackrabbit.core.config.RepositoryConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;

import static com.google.common.base.Charsets.UTF_8;
import static com.google.common.base.Preconditions.checkState;

/**
 * Starts an embedded Jackrabbit repository in the home directory with the configuration that the
 * XlRepositoryConfig names (a class path resource). With auto-initialize on, it registers the CI
 * node types (deployit.cnd) and creates the root CIs and the global security node.
 */
public class JackrabbitRepositoryFactoryBean implements XlRepositoryFactory {

    private static final Logger logger = LoggerFactory.getLogger(JackrabbitRepositoryFactoryBean.class);

    private final XlRepositoryConfig config;
    /**
     * Resolved to an absolute path at startup, and it must resolve to a file on disk.
     */
    private Resource homeDir;
    /**
     * False unless set, in which case the repository starts with no node types or root nodes
     * registered.
     */
    private boolean autoInitialize;
    private RepositoryImpl repository;

    public JackrabbitRepositoryFactoryBean(XlRepositoryConfig config) {
        this.config = config;
    }

    public void setHomeDir(Resource homeDir) {
        this.homeDir = homeDir;
    }

    public void setAutoInitialize(boolean autoInitialize) {
        this.autoInitialize = autoInitialize;
    }

    @Override
    public void afterPropertiesSet() throws IOException, RepositoryException {
        String home = homeDir.getFile().getAbsolutePath();
        InputStream in = open(config.jcrRepositoryConfig().getResourceName());
        try {
            // The home path becomes the repository home; the configuration stream is closed
            // afterwards whether or not creation succeeded.
            repository = RepositoryImpl.create(RepositoryConfig.create(in, home));
        } finally {
            Closeables.closeQuietly(in);
        }
        logger.info("Started JCR repository [{}] in {}", config.repositoryName(), home);
        if (autoInitialize) {
            initialize();
        }
    }

    private void initialize() throws IOException, RepositoryException {
        // Logs in with the configured credentials when they are defined, and otherwise without
        // credentials.
        Session session = config.credentials().isDefined() ? repository.login(config.credentials().get()) : repository.login();
        Reader nodeTypes = null;
        try {
            nodeTypes = new InputStreamReader(open("deployit.cnd"), UTF_8);
            // The true argument re-registers node types that already exist, so starting again over
            // an existing repository does not fail on them.
            CndImporter.registerNodeTypes(nodeTypes, session, true);
            ModeShapeRepositoryFactoryBean.createRootNodes(session);
        } catch (ParseException e) {
            throw new RepositoryException("Cannot read the node types of deployit.cnd", e);
        } finally {
            Closeables.closeQuietly(nodeTypes);
            // The session serves only this initialization and is logged out even when parsing or
            // node creation fails.
            session.logout();
        }
    }

    private InputStream open(String resource) {
        InputStream in = getClass().getClassLoader().getResourceAsStream(resource);
        // A missing resource fails here with an IllegalStateException that names it, before any
        // reader or configuration parser sees a null stream.
        checkState(in != null, "%s not found on the class path", resource);
        return in;
    }

    /**
     * Null until afterPropertiesSet has run.
     */
    public Repository getObject() {
        return repository;
    }

    @Override
    public void destroy() {
        // The guard lets destroy run after a start that failed or never happened.
        if (repository != null) {
            repository.shutdown();
        }
    }
}
