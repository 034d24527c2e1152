/*
 * Builds a ModeShape JCR repository and hands it to Spring as a singleton factory bean.
 * afterPropertiesSet reads the JSON configuration named by XlRepositoryConfig from the class path
 * and validates it. It then starts an engine, deploys the configuration, starts the repository and
 * creates any missing root nodes in a short session. getObject returns null until that has run,
 * and destroy shuts the engine down.
 */
package com.torrotro.xlplatform.jcr;

import com.torrotro.deployit.jcr.JcrConstants;
import com.torrotro.deployit.plugin.api.udm.Metadata.ConfigurationItemRoot;
import com.torrotro.xlplatform.repository.XlRepositoryConfig;

import java.net.URL;

import javax.jcr.Node;
import javax.jcr.Repository;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.modeshape.common.collection.Problems;
import org.modeshape.jcr.ModeShapeEngine;
import org.modeshape.jcr.RepositoryConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;

import static com.google.common.base.Preconditions.checkState;

/**
 * Starts a ModeShape repository from the JSON configuration that the XlRepositoryConfig names (a
 * class path resource) under the config's repository name, and makes sure it holds the root CIs
 * (Applications, Configuration, Infrastructure) and the global security node.
 */
public class ModeShapeRepositoryFactoryBean implements FactoryBean<Repository>, InitializingBean, DisposableBean {

    private static final Logger logger = LoggerFactory.getLogger(ModeShapeRepositoryFactoryBean.class);

    private final XlRepositoryConfig config;
    private ModeShapeEngine engine;
    private Repository repository;

    public ModeShapeRepositoryFactoryBean(XlRepositoryConfig config) {
        this.config = config;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        String resource = config.jcrRepositoryConfig().getResourceName();
        URL url = getClass().getClassLoader().getResource(resource);
        // A missing resource fails here with IllegalStateException before any engine starts.
        checkState(url != null, "Repository configuration %s not found on the class path", resource);
        // withName sets the name that startRepository below looks the repository up by.
        RepositoryConfiguration configuration = RepositoryConfiguration.read(url).withName(config.repositoryName());
        Problems problems = configuration.validate();
        // Only errors stop startup; warnings pass.
        if (problems.hasErrors()) {
            throw new IllegalStateException("Invalid repository configuration " + resource + ": " + problems);
        }
        // The engine must run before a configuration can be deployed to it, and the configuration
        // must be deployed before the repository can start.
        engine = new ModeShapeEngine();
        engine.start();
        engine.deploy(configuration);
        // get() blocks until the repository has started.
        repository = engine.startRepository(config.repositoryName()).get();
        logger.info("Started JCR repository [{}]", config.repositoryName());
        // Without credentials, the no-argument login is used.
        Session session = config.credentials().isDefined() ? repository.login(config.credentials().get()) : repository.login();
        try {
            createRootNodes(session);
        } finally {
            // The session is released even when node creation throws.
            session.logout();
        }
    }

    /**
     * Adds the root CIs and the global security node that the session's repository does not hold
     * yet, and saves.
     */
    public static void createRootNodes(Session session) throws RepositoryException {
        Node root = session.getRootNode();
        for (ConfigurationItemRoot ciRoot : ConfigurationItemRoot.values()) {
            // Roots with a null node name are skipped and existing nodes are kept, so repeated
            // startups add nothing twice.
            if (ciRoot.getRootNodeName() != null && !root.hasNode(ciRoot.getRootNodeName())) {
                Node node = root.addNode(ciRoot.getRootNodeName());
                node.addMixin(JcrConstants.CONFIGURATION_ITEM_NODETYPE_NAME);
                node.addMixin("mix:referenceable");
                node.addMixin("mix:versionable");
                node.setProperty(JcrConstants.CONFIGURATION_ITEM_TYPE_PROPERTY_NAME, "internal.Root");
            }
        }
        if (!session.nodeExists(JcrConstants.SECURITY_NODE_ID)) {
            // The check is by the security node's id. Creation reuses the configuration node when
            // present, or adds it, and puts security beneath it.
            Node configuration = root.hasNode(JcrConstants.CONFIGURATION_NODE_NAME) ? root.getNode(JcrConstants.CONFIGURATION_NODE_NAME) : root.addNode(JcrConstants.CONFIGURATION_NODE_NAME);
            configuration.addNode("security");
        }
        // One save commits every addition together.
        session.save();
    }

    @Override
    public Repository getObject() {
        return repository;
    }

    @Override
    public Class<?> getObjectType() {
        return Repository.class;
    }

    @Override
    public boolean isSingleton() {
        return true;
    }

    @Override
    public void destroy() throws Exception {
        if (engine != null) {
            // get() waits until shutdown completes.
            engine.shutdown().get();
        }
    }
}
