package com.torrotro.xltest.repository;

import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.xltest.domain.TestToolFactory;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class TestToolRepository {

    /**
     * The argument is a type name. The instance is created with that same string as its id, and
     * any type that is not a TestToolFactory throws IllegalArgumentException.
     */
    public TestToolFactory findTestToolConfigurationByName(final String syntheticType) {
        final ConfigurationItem configurationItem = DescriptorRegistry.getDescriptor(syntheticType).newInstance(syntheticType);
        if (!(configurationItem instanceof TestToolFactory)) {
            throw new IllegalArgumentException(String.format("%s is not a valid test tool configuration", syntheticType));
        }
        return (TestToolFactory) configurationItem;
    }

    public List<Descriptor> getTestToolConfigurations() {

        List<Descriptor> result = new ArrayList<Descriptor>();
        List<Type> types = new ArrayList<Type>();
        // Tools are found as registered subtypes of this type name, so a new tool needs only a
        // descriptor, not a change here.
        types.addAll(DescriptorRegistry.getSubtypes(Type.valueOf("xlt.TestToolConfiguration")));
        for (Type type : types) {
            result.add(type.getDescriptor());
        }

        return result;
    }

}
