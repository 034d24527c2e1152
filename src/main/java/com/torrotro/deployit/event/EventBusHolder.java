/*
 * Sends each event to listener objects that are found once by scanning the class path. publish
 * calls getListeners, which scans com.torrotro under a lock on its first call and caches one
 * instance per annotated class. publish then checks every public method of each instance and
 * calls, by reflection, those that carry @Subscribe, take exactly one parameter and accept the
 * event's runtime type. Delivery happens inline on the caller's thread, in the order of the cached
 * list and of getMethods.
 */
package com.torrotro.deployit.event;

import com.google.common.collect.Lists;
import com.torrotro.deployit.engine.spi.event.DeployitEventListener;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import nl.javadude.t2bus.Subscribe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.util.ClassUtils;

/**
 * The event bus. Each published event goes, on the publishing thread, to every @Subscribe method
 * whose parameter type it has, of one instance of each @DeployitEventListener class under
 * com.torrotro (found on first use). A failing listener is logged and does not stop the others.
 */
public class EventBusHolder {

    private static final Logger logger = LoggerFactory.getLogger(EventBusHolder.class);

    /**
     * Null until a scan has created every listener; it is assigned only after the whole list is
     * built.
     */
    private static List<Object> listeners;

    private EventBusHolder() {
    }

    public static void publish(Object event) {
        for (Object listener : getListeners()) {
            for (Method method : listener.getClass().getMethods()) {
                // isInstance also matches supertypes, so a method taking Object receives every
                // event, and one listener can get the same event through several methods.
                if (method.isAnnotationPresent(Subscribe.class) && method.getParameterTypes().length == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (IllegalAccessException e) {
                        logger.error("Listener " + method + " failed on " + event, e);
                    } catch (InvocationTargetException e) {
                        // Logs the exception the listener itself threw, not the reflective wrapper
                        // around it.
                        logger.error("Listener " + method + " failed on " + event, e.getCause());
                    }
                }
            }
        }
    }

    /**
     * Synchronized so that concurrent first publishes scan only once; every later call still takes
     * the lock just to read the cached list.
     */
    private static synchronized List<Object> getListeners() {
        if (listeners == null) {
            List<Object> found = Lists.newArrayList();
            // false turns off Spring's default component filters, so only the include filter below
            // selects candidates.
            ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
            // false means only classes annotated directly count, not classes carrying an
            // annotation that is itself annotated with DeployitEventListener.
            scanner.addIncludeFilter(new AnnotationTypeFilter(DeployitEventListener.class, false));
            for (BeanDefinition candidate : scanner.findCandidateComponents("com.torrotro")) {
                Class<?> clazz = ClassUtils.resolveClassName(candidate.getBeanClassName(), ClassUtils.getDefaultClassLoader());
                try {
                    // Each listener class needs an accessible no-argument constructor.
                    found.add(clazz.newInstance());
                } catch (Exception e) {
                    // One listener that cannot be built aborts the whole scan; listeners stays
                    // null, so the next publish scans again.
                    throw new IllegalStateException("Cannot create event listener " + clazz.getName(), e);
                }
            }
            logger.info("Registered event listeners {}", found);
            listeners = found;
        }
        return listeners;
    }
}
