package com.torrotro.xlplatform.upgrade;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.torrotro.deployit.server.api.upgrade.Upgrade;
import com.torrotro.deployit.server.api.upgrade.Version;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AssignableTypeFilter;
import org.springframework.util.ClassUtils;

/**
 * What the Upgrader and the RepositoryInitializer share: finding the upgrades and initializations
 * of the class path, and choosing those that a stored version still needs.
 */
public class UpgraderHelper {

    private UpgraderHelper() {
    }

    /**
     * Every concrete class under com.torrotro that extends or implements the given type, created
     * and autowired by the application context.
     */
    public static <T> Set<T> findAndInstantiateSubTypesOf(Class<T> type, ApplicationContext context) {
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
        scanner.addIncludeFilter(new AssignableTypeFilter(type));
        Set<T> instances = Sets.newLinkedHashSet();
        for (BeanDefinition candidate : scanner.findCandidateComponents("com.torrotro")) {
            Class<?> clazz = ClassUtils.resolveClassName(candidate.getBeanClassName(), ClassUtils.getDefaultClassLoader());
            instances.add(type.cast(context.getAutowireCapableBeanFactory().createBean(clazz)));
        }
        return instances;
    }

    /**
     * @return the upgrades newer than the version, oldest first
     */
    public static List<Upgrade> filterApplicable(List<Upgrade> upgrades, Version version) {
        List<Upgrade> applicable = Lists.newArrayList();
        for (Upgrade upgrade : upgrades) {
            if (upgrade.upgradeVersion().compareTo(version) > 0) {
                applicable.add(upgrade);
            }
        }
        Collections.sort(applicable, new Comparator<Upgrade>() {
            @Override
            public int compare(Upgrade one, Upgrade other) {
                return one.upgradeVersion().compareTo(other.upgradeVersion());
            }
        });
        return applicable;
    }

    /**
     * @return the newest version that an upgrade of the component brings, or null when there is none
     */
    public static Version findRecentVersion(List<Upgrade> upgrades, String component) {
        Version recent = null;
        for (Upgrade upgrade : upgrades) {
            Version version = upgrade.upgradeVersion();
            if (version.getComponent().equals(component) && (recent == null || version.compareTo(recent) > 0)) {
                recent = version;
            }
        }
        return recent;
    }
}
