/*
 * Gives each registered plugin component a one-time repository setup. For a component with no
 * stored version yet, it runs that component's RepositoryInitialization beans from the Spring
 * context in one JCR session, then stores version 0.0.0 for it. setApplicationContext must have
 * been called before initializeComponents, because discovery reads that context. A component whose
 * version cannot be read is skipped with a warning and left unmarked.
 */
package com.torrotro.deployit.upgrade;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimaps;
import com.torrotro.deployit.booter.local.PluginVersions;
import com.torrotro.deployit.jcr.JcrCallback;
import com.torrotro.deployit.jcr.JcrTemplate;
import com.torrotro.deployit.server.api.upgrade.RepositoryInitialization;
import com.torrotro.deployit.server.api.upgrade.Version;
import com.torrotro.xlplatform.upgrade.RepositoryVersionService;
import com.torrotro.xlplatform.upgrade.UpgraderHelper;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class RepositoryInitializer implements ApplicationContextAware {

    private static final Logger logger = LoggerFactory.getLogger(RepositoryInitializer.class);

    private ApplicationContext context;

    private JcrTemplate jcrTemplate;

    private RepositoryVersionService repositoryVersionService;

    public RepositoryInitializer(JcrTemplate jcrTemplate, RepositoryVersionService repositoryVersionService) {
        this.jcrTemplate = jcrTemplate;
        this.repositoryVersionService = repositoryVersionService;
    }

    /**
     * Discovers and groups the initializations once, then visits only registered plugins, so
     * initializations for any other component never run.
     */
    public void initializeComponents() {
        ListMultimap<String, RepositoryInitialization> initializations = getInitializations();

        for (String component : getRegisteredPlugins()) {
            initializeComponent(component, initializations);
        }
    }

    private void initializeComponent(String component, ListMultimap<String, RepositoryInitialization> initializations) {
        Version componentVersion = null;
        try {
            // A RuntimeException here returns without storing a version, so the component is
            // checked again on the next call.
            componentVersion = repositoryVersionService.readVersionOfComponent(component);
        } catch (RuntimeException e) {
            logger.warn(String.format("Component [%s] has an invalid version", component), e);
            return;
        }

        // If the plugin has not yet been versioned at all
        if (componentVersion == null) {
            // The 0.0.0 marker is stored only after this returns, so if an initialization throws,
            // nothing is written and the next call runs them again. Components with no
            // initializations are marked as well.
            doInitializeComponent(component, initializations);

            // Mark the plugin component as 0.0.0 so we won't initialize it again
            repositoryVersionService.storeVersionOfComponent(Version.valueOf(component, "0.0.0"));
        } else {
            logger.debug("Component {} is already initialized", component);
        }
    }

    /**
     * Runs nothing when the component has no initializations, since ListMultimap.get returns an
     * empty list for an unknown key. The list from the immutable index cannot be sorted in place,
     * hence the copy. Sorting by simple class name puts, for example, AddIndexes before
     * CreateRoots, and the stable sort keeps index order for equal names. All initializations
     * share one session, and session.save() is reached only after every one has run, so an
     * exception skips the save.
     */
    private void doInitializeComponent(String component, ListMultimap<String, RepositoryInitialization> initializations) {
        final List<RepositoryInitialization> componentInitializations = initializations.get(component);
        if (!componentInitializations.isEmpty()) {
            // Ensure initializations are run in a predictable order
            final List<RepositoryInitialization> sortedInitializations = Lists.newArrayList(componentInitializations);
            Collections.sort(sortedInitializations, new Comparator<RepositoryInitialization>() {
                @Override
                public int compare(RepositoryInitialization o1, RepositoryInitialization o2) {
                    return o1.getClass().getSimpleName().compareTo(o2.getClass().getSimpleName());
                }
            });

            logger.info("Initializing repository for component [{}] using: {}", component, sortedInitializations);

            jcrTemplate.execute(new JcrCallback<Object>() {
                @Override
                public Object doInJcr(Session session) throws RepositoryException {
                    for (RepositoryInitialization initialization : sortedInitializations) {
                        logger.debug("Running initialization [{}]: {}", initialization.getClass(), initialization);

                        initialization.doInitialize(new RawRepositoryImpl(session));
                    }
                    session.save();
                    return null;
                }
            });
        }
    }

    private ListMultimap<String, RepositoryInitialization> getInitializations() {
        final Collection<RepositoryInitialization> allInitializations = findAndInstantiateSubTypesOf();
        logger.debug("Found the following initializations: [{}]", allInitializations);

        // Multimaps.index keeps discovery order within each component and throws
        // NullPointerException if any getComponent returns null.
        return Multimaps.index(allInitializations, new Function<RepositoryInitialization, String>() {
            @Override
            public String apply(RepositoryInitialization input) {
                return input.getComponent();
            }
        });
    }

    /**
     * Package-private so tests can supply initializations without a Spring context; otherwise it
     * reads the context set through setApplicationContext.
     */
    @VisibleForTesting
    Collection<RepositoryInitialization> findAndInstantiateSubTypesOf() {
        return UpgraderHelper.findAndInstantiateSubTypesOf(RepositoryInitialization.class, context);
    }

    /**
     * Overridable in tests in place of the static PluginVersions lookup.
     */
    @VisibleForTesting
    Set<String> getRegisteredPlugins() {
        return PluginVersions.getRegisteredPlugins();
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        context = applicationContext;
    }
}
