// Stand-in for the maker's remote-connection library (com.torrotro.overthere): own code, called members only.
package com.torrotro.overthere;

import com.torrotro.overthere.local.LocalConnection;
import com.torrotro.overthere.spi.AddressPortMapper;
import com.torrotro.overthere.spi.OverthereConnectionBuilder;
import com.torrotro.overthere.spi.Protocol;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.util.ClassUtils;

/**
 * Opens connections by protocol name: "local" for this machine, otherwise the class under
 * com.torrotro annotated with that {@link Protocol} name.
 */
public final class Overthere {

    private static Map<String, Class<?>> protocols;

    private Overthere() {
    }

    public static OverthereConnection getConnection(String protocol, ConnectionOptions options) {
        if (LocalConnection.LOCAL_PROTOCOL.equals(protocol)) {
            return new LocalConnection(protocol, options);
        }
        Class<?> builderClass = getProtocols().get(protocol);
        if (builderClass == null) {
            throw new IllegalArgumentException("Unknown connection protocol " + protocol);
        }
        try {
            OverthereConnectionBuilder builder = (OverthereConnectionBuilder) builderClass
                    .getConstructor(String.class, ConnectionOptions.class, AddressPortMapper.class)
                    .newInstance(protocol, options, null);
            return builder.connect();
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new RuntimeIOException("Cannot connect with protocol " + protocol, e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot build a connection with " + builderClass, e);
        }
    }

    private static synchronized Map<String, Class<?>> getProtocols() {
        if (protocols == null) {
            ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
            scanner.addIncludeFilter(new AnnotationTypeFilter(Protocol.class));
            Map<String, Class<?>> found = new HashMap<String, Class<?>>();
            for (BeanDefinition candidate : scanner.findCandidateComponents("com.torrotro")) {
                Class<?> type = ClassUtils.resolveClassName(candidate.getBeanClassName(), Overthere.class.getClassLoader());
                found.put(type.getAnnotation(Protocol.class).name(), type);
            }
            protocols = found;
        }
        return protocols;
    }
}
