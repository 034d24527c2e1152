package com.torrotro.deployit.jetty;

import javax.servlet.ServletContextEvent;

import org.eclipse.jetty.util.MultiException;
import org.jboss.resteasy.plugins.spring.SpringContextLoaderListener;

/**
 * Detects any exceptions and errors encountered during Spring context loading, and saves them for later recovery by
 * {@link #checkCorrectlyInitialized()}.
 */
public class DeployitSpringContextLoaderListener extends SpringContextLoaderListener {

    /**
     * Shared by every instance, so failures from any listener's initialization are collected in
     * one place for checkCorrectlyInitialized().
     */
    private static MultiException ex = new MultiException();

    @Override
    public void contextInitialized(ServletContextEvent event) {
        // The failure is recorded and then rethrown, so the container still sees it.
        try {
            super.contextInitialized(event);
        } catch (RuntimeException re) {
            ex.add(re);
            throw re;
        } catch (Error e) {
            ex.add(e);
            throw e;
        }
    }

    /**
     * Rethrows, as a runtime exception, any exception or error recorded while the context was being initialized.
     *
     * @see org.eclipse.jetty.util.MultiException
     */
    public static void checkCorrectlyInitialized() {
        ex.ifExceptionThrowRuntime();
    }
}
