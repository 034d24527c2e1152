package com.torrotro.xltest.repository;

import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.overthere.Host;
import com.torrotro.xltest.Synthetic;

import java.util.UUID;

import org.springframework.stereotype.Repository;

/**
 * Hosts: the machines that test results are read from and tests run on.
 */
@Repository
public class HostRepository {

    /**
     * A new, unsaved host of the given type. Each value is set only when the type has a property
     * of that name, so a local host takes none of them.
     */
    public static Host create(String type, String address, String username, String password, String jobName) {
        Host host = DescriptorRegistry.getDescriptor(type).newInstance(Synthetic.createHostId(UUID.randomUUID().toString()));
        setIfPresent(host, "address", address);
        setIfPresent(host, "username", username);
        setIfPresent(host, "password", password);
        setIfPresent(host, "jobName", jobName);
        return host;
    }

    private static void setIfPresent(Host host, String name, String value) {
        if (host.hasProperty(name)) {
            host.setProperty(name, value);
        }
    }
}
