/*
 * Stores the Spring ApplicationContext in a static field when Spring creates this component, so
 * code outside the container can fetch it through the static getter.
 */
package com.torrotro.xlplatform.spring;

import java.util.concurrent.atomic.AtomicReference;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Spring context holder.
 */
@Component
public class SpringContextHolder implements ApplicationContextAware {

    private static final AtomicReference<ApplicationContext> APPLICATION_CONTEXT = new AtomicReference<>();


    @Override
    public void setApplicationContext(final ApplicationContext applicationContext) throws BeansException {
        APPLICATION_CONTEXT.set(applicationContext);
    }

    public static ApplicationContext getApplicationContext() {
        // Returns null if called before Spring has set the context on this bean.
        return APPLICATION_CONTEXT.get();
    }

}
