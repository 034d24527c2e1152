/*
 * Brings each component's stored repository version up to date by running Upgrade objects in
 * ascending version order. Components come from addComponent and addUpgrade, or through
 * autoUpgrade from the registered plugins plus every Upgrade found in the Spring context. For each
 * component the stored version is read. A missing record is skipped, and a version-0 record is
 * stamped with a real version without running anything. Any other version runs its applicable
 * upgrades grouped by target version, each group in its own JCR session, with the stored version
 * advanced after each group. Unless forceUpgrades is set, the user must confirm on the console
 * before the first upgrade.
 */
package com.torrotro.deployit.upgrade;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Sets;
import com.torrotro.deployit.booter.local.PluginVersions;
import com.torrotro.deployit.event.EventBusHolder;
import com.torrotro.deployit.event.ShutdownEvent;
import com.torrotro.deployit.jcr.JcrCallback;
import com.torrotro.deployit.jcr.JcrTemplate;
import com.torrotro.deployit.server.api.upgrade.Upgrade;
import com.torrotro.deployit.server.api.upgrade.UpgradeException;
import com.torrotro.deployit.server.api.upgrade.Version;
import com.torrotro.xlplatform.upgrade.RepositoryVersionService;
import com.torrotro.xlplatform.upgrade.UpgraderHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Set;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class Upgrader implements ApplicationContextAware {

    private static final Logger logger = LoggerFactory.getLogger(Upgrader.class);

    /**
     * Insertion-ordered and duplicate-free, so components are checked in the order they were first
     * added, once per applyUpgrades call.
     */
    private final Set<String> components = Sets.newLinkedHashSet();

    /**
     * Upgrades keyed by component; both addUpgrade and autoUpgrade append to it.
     */
    private final ListMultimap<String, Upgrade> upgrades = ArrayListMultimap.create();

    /**
     * When true, askForUpgrade never prompts and upgrades run without confirmation.
     */
    private final boolean forceUpgrades;

    private ApplicationContext applicationContext;

    private JcrTemplate jcrTemplate;

    /**
     * Set only after an affirmative answer, so one Upgrader asks at most once however many
     * components need upgrades.
     */
    private boolean questionAsked = false;

    private RepositoryVersionService repositoryVersionService;

    public Upgrader(JcrTemplate jcrTemplate, boolean forceUpgrades, RepositoryVersionService repositoryVersionService) {
        this.jcrTemplate = jcrTemplate;
        this.forceUpgrades = forceUpgrades;
        this.repositoryVersionService = repositoryVersionService;
    }

    public void addComponent(String component) {
        components.add(component);
    }

    /**
     * For testing purposes only.
     *
     * @param upgrade The upgrade to add
     */
    @VisibleForTesting
    public void addUpgrade(Upgrade upgrade) {
        // Registering the component too is what lets applyUpgrades reach this upgrade.
        String component = upgrade.upgradeVersion().getComponent();
        addComponent(component);
        upgrades.put(component, upgrade);
    }

    /**
     * Apply all known upgrades for all components that were added.
     */
    public void applyUpgrades() {
        for (String component : components) {
            upgradeComponent(component);
        }
    }

    /**
     * Needs the application context set first, because findUpgrades reads it. Components and
     * upgrades are filled before the walk, so registered plugins without upgrades still get their
     * version-0 records stamped.
     */
    public void autoUpgrade() {
        components.addAll(PluginVersions.getRegisteredPlugins());
        upgrades.putAll(findUpgrades());
        applyUpgrades();
    }

    void upgradeComponent(String component) {
        logger.debug("Checking component [{}] for upgrades", component);
        Version version = null;
        try {
            // A RuntimeException while reading skips only this component; the others are still
            // checked.
            version = repositoryVersionService.readVersionOfComponent(component);
        } catch (RuntimeException e) {
            logger.warn(String.format("Component [%s] has an invalid version -- skipping upgrade", component), e);
            return;
        }
        // A null version means the component has no record yet; nothing is run or written for it
        // here.
        if (version == null) {
            logger.debug("Skipping upgrade of component {} as it is not registered", component);
            return;
        }
        logger.debug("Component [{}] has version [{}] in the repository", component, version);
        List<Upgrade> applicableUpgrades = UpgraderHelper.filterApplicable(upgrades.get(component), version);

        // A version-0 record runs no upgrades. It is replaced by the version findRecentVersion
        // picks from the applicable upgrades or, when that is null, by the plugin's own version.
        // For example, plugin version 4.0.1 with no applicable upgrades stores 4.0.1 for the
        // component.
        if (version.isVersion0()) {
            Version versionOfComponent = UpgraderHelper.findRecentVersion(applicableUpgrades, component);
            if (versionOfComponent == null && PluginVersions.getVersionFor(component) != null) {
                versionOfComponent = Version.valueOf(component, PluginVersions.getVersionFor(component));
            }
            repositoryVersionService.storeVersionOfComponent(versionOfComponent);
            logger.debug("Setting version [{}] for component [{}]", versionOfComponent, component);
        } else if (!applicableUpgrades.isEmpty()) {
            // Any other version runs its applicable upgrades only after confirmation. A refusal
            // throws out of the component loop, so the remaining components are not checked.
            logger.info("Checked component [{}] which is at version [{}] -> Found upgrades to run: {}", new Object[]{component, version, applicableUpgrades});
            askForUpgrade();
            applyUpgrades(applicableUpgrades);
        }
    }

    private void askForUpgrade() {
        // Skipped entirely when forceUpgrades is set or an earlier component already got a yes.
        if (!questionAsked && !forceUpgrades) {
            logger.warn("Ensure that you're running in 'interactive' mode and look at your console to continue the upgrade process.");

            final String NL = System.lineSeparator();
            logger.info("Upgraders need to be run, asking user to confirm.");

            String msg = NL + "*** WARNING ***" + NL +
                    "We detected that we need to upgrade your repository" + NL +
                    "Before continuing we suggest you backup your repository in case the upgrade fails." + NL +
                    "Please ensure you have 'INFO' level logging configured." + NL +
                    "Please enter 'yes' if you want to continue [no]: ";
            System.out.print(msg);

            String response = read();
            // Only "yes" in any letter case continues. Anything else, including null at end of
            // input, publishes a ShutdownEvent and throws UpgradeRejectedException before any
            // upgrade runs.
            if (!"yes".equalsIgnoreCase(response)) {
                logger.error("Did not receive an affirmative response on running upgrades, shutting down.");
                EventBusHolder.publish(new ShutdownEvent());
                throw new UpgradeRejectedException("Did not receive an affirmative response on running upgrades, shutting down.");
            } else {
                logger.info("User response was: {}", response);
            }
            questionAsked = true;
        }
    }

    /**
     * Groups upgrades by target version and runs the groups in Version's natural order through a
     * TreeSet, which also drops duplicate versions. For upgrades at 2.0, 1.5 and 1.5, versions is
     * {1.5, 2.0}: both 1.5 upgrades run in one session and are saved together, then 1.5 is stored,
     * then the same happens for 2.0.
     */
    private void applyUpgrades(List<Upgrade> applicableUpgrades) {
        // The index keeps the list's order within each version, and that is the order upgrades of
        // one version run in.
        final ImmutableListMultimap<Version, Upgrade> versionToUpgradeMap = Multimaps.index(applicableUpgrades,
                new Function<Upgrade, Version>() {
                    @Override
                    public Version apply(Upgrade input) {
                        return input.upgradeVersion();
                    }
                });
        final Set<Version> versions = Sets.newTreeSet(Lists.transform(applicableUpgrades, new Function<Upgrade, Version>() {
            @Override
            public Version apply(Upgrade input) {
                return input.upgradeVersion();
            }
        }));

        // now run the upgrades
        for (final Version version : versions) {
            logger.info("Upgrading to version [{}]", version);
            jcrTemplate.execute(new JcrCallback<Object>() {
                @Override
                public Object doInJcr(Session session) throws RepositoryException {
                    for (Upgrade applicableUpgrade : versionToUpgradeMap.get(version)) {
                        // A false result throws before session.save() and before this version is
                        // stored, while earlier groups stay saved and recorded.
                        if (!applicableUpgrade.doUpgrade(new RawRepositoryImpl(session))) {
                            throw new UpgradeException("Could not perform upgrade %s to upgrade to %s", applicableUpgrade.getClass(), applicableUpgrade.upgradeVersion());
                        }
                    }
                    session.save();
                    return null;
                }
            });
            // Stored after each group's save, so after a later failure the repository is recorded
            // at the last version that completed.
            repositoryVersionService.storeVersionOfComponent(version);
        }
    }

    /**
     * Protected so subclasses can supply upgrades. Each one is keyed by the component of its
     * upgradeVersion, and discovery order is kept within each component.
     */
    protected ListMultimap<String, Upgrade> findUpgrades() {
        Set<Upgrade> allUpgrades =
                UpgraderHelper.findAndInstantiateSubTypesOf(Upgrade.class, applicationContext);
        logger.debug("Found the following upgrades: [{}]", allUpgrades);

        return Multimaps.index(allUpgrades, new Function<Upgrade, String>() {
            @Override
            public String apply(Upgrade input) {
                return input.upgradeVersion().getComponent();
            }
        });
    }

    /**
     * Wraps System.in in a new reader on each call and returns the trimmed line, or null once
     * input has ended. An IOException becomes a RuntimeException.
     */
    protected String read() {
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
        try {
            String line = stdin.readLine();
            if (line != null) {
                return line.trim();
            } else {
                return null;
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }
}
