/*
 * Registers a Descriptor in DescriptorRegistry for each class under the "com.torrotro" package
 * that carries @Metadata. boot is static and synchronized, and the booted flag makes every later
 * call return at once. Because the flag is set only after the loop, a registration that throws
 * leaves it false, and the next call scans again.
 */
package com.torrotro.deployit.booter.local;

import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Metadata;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.AnnotatedBeanDefinition;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.util.ClassUtils;

/**
 * Boots the type system: registers a descriptor for every @Metadata class on the class path.
 */
public class LocalBooter {
    private static final Logger logger = LoggerFactory.getLogger(LocalBooter.class);
    /**
     * Guarded by the class lock that the synchronized boot holds.
     */
    private static boolean booted;

    public static synchronized void boot() {
        if (booted) {
            return;
        }
        // The false argument turns off the default @Component filters. The override accepts any
        // independent class, which means top-level or static nested. Unlike the default rule, this
        // includes abstract classes and interfaces.
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false) {
            @Override
            protected boolean isCandidateComponent(AnnotatedBeanDefinition beanDefinition) {
                return beanDefinition.getMetadata().isIndependent();
            }
        };
        // The false argument ignores meta-annotations, so only classes annotated with @Metadata
        // itself match.
        scanner.addIncludeFilter(new AnnotationTypeFilter(Metadata.class, false));
        for (BeanDefinition candidate : scanner.findCandidateComponents("com.torrotro")) {
            Class<?> clazz = ClassUtils.resolveClassName(candidate.getBeanClassName(), ClassUtils.getDefaultClassLoader());
            // asSubclass throws ClassCastException for an annotated class that is not a
            // ConfigurationItem. That ends the loop, and booted stays false.
            DescriptorRegistry.register(new Descriptor(clazz.asSubclass(ConfigurationItem.class)));
        }
        // The count is the whole registry's size, including any descriptors registered before this
        // scan.
        logger.info("Registered {} types", DescriptorRegistry.getDescriptors().size());
        booted = true;
    }
}
