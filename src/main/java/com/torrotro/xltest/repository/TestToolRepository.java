/*
 * Builds, at construction, one instance of each TestTool class found by scanning the classpath,
 * and finds them by name. Test tool configurations are a separate set that lives in
 * DescriptorRegistry. findTestToolConfigurationByName creates a new configuration item from a type
 * name on every call. getTestToolConfigurations returns one descriptor for each subtype of
 * xlt.TestToolConfiguration.
 */
package com.torrotro.xltest.repository;

import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.xltest.domain.TestTool;
import com.torrotro.xltest.domain.TestToolFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AssignableTypeFilter;
import org.springframework.stereotype.Repository;
import org.springframework.util.ClassUtils;

@Repository
public class TestToolRepository {

    /**
     * Filled only in the constructor. getTestTools returns this list itself rather than a copy.
     */
    private final List<TestTool> testTools = new ArrayList<TestTool>();

    /**
     * The test tools are the concrete TestTool classes under com.torrotro, one instance each, made
     * with their no-argument constructor.
     */
    public TestToolRepository() {
        // Passing false disables the default component filters, so only the TestTool filter added
        // below selects classes.
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
        scanner.addIncludeFilter(new AssignableTypeFilter(TestTool.class));
        for (BeanDefinition candidate : scanner.findCandidateComponents("com.torrotro")) {
            Class<?> toolClass = ClassUtils.resolveClassName(candidate.getBeanClassName(), TestToolRepository.class.getClassLoader());
            try {
                testTools.add((TestTool) toolClass.newInstance());
            } catch (ReflectiveOperationException e) {
                // Any class that cannot be instantiated stops construction of the whole
                // repository.
                throw new IllegalStateException("Cannot instantiate test tool " + toolClass.getName(), e);
            }
        }
    }

    public Collection<TestTool> getTestTools() {
        return testTools;
    }

    /**
     * The name is compared ignoring case; an unknown name throws NotFoundException.
     */
    public TestTool findByName(final String name) {
        // Tools are checked in scan order and the first name match wins.
        for (TestTool testTool : testTools) {
            if (testTool.getName().equalsIgnoreCase(name)) {
                return testTool;
            }
        }
        throw new NotFoundException("Test tool [%s] not found", name);
    }

    public TestToolFactory findTestToolConfigurationByName(final String syntheticType) {
        // The type name also serves as the new instance's id. A type that does not produce a
        // TestToolFactory throws IllegalArgumentException.
        final ConfigurationItem configurationItem = DescriptorRegistry.getDescriptor(syntheticType).newInstance(syntheticType);
        if (!(configurationItem instanceof TestToolFactory)) {
            throw new IllegalArgumentException(String.format("%s is not a valid test tool configuration", syntheticType));
        }
        return (TestToolFactory) configurationItem;
    }

    public List<Descriptor> getTestToolConfigurations() {

        List<Descriptor> result = new ArrayList<Descriptor>();
        List<Type> types = new ArrayList<Type>();
        // Collects every registered subtype; each one then adds its descriptor to the result.
        types.addAll(DescriptorRegistry.getSubtypes(Type.valueOf("xlt.TestToolConfiguration")));
        for (Type type : types) {
            result.add(type.getDescriptor());
        }

        return result;
    }

}
