/*
 * Builds, configures and starts an embedded Jetty server that hosts one web application context
 * together with a StatisticsHandler. startWebApp creates the thread pool, connector and handler
 * collection, registers JMX beans and starts the server. It then loads basic data, and optionally
 * demo data, through beans taken from SpringContextHolder once the Spring context listener has
 * run. Host, port, context path and session timeout come from system properties with defaults. The
 * server field is set only by startWebApp, so stopWebApp and join must be called after it.
 */
package com.torrotro.xltest;

import ch.qos.logback.access.jetty.RequestLogImpl;

import com.torrotro.deployit.CustomErrorHandler;
import com.torrotro.deployit.jetty.DeployitSpringContextLoaderListener;
import com.torrotro.license.LicenseRegistrationServlet;
import com.torrotro.xltest.api.RestConstants;
import com.torrotro.xltest.authentication.XltestLicenseCheckFilter;

import java.lang.management.ManagementFactory;
import java.security.Security;
import java.util.EnumSet;

import javax.servlet.DispatcherType;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.eclipse.jetty.jmx.MBeanContainer;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ErrorHandler;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.server.handler.RequestLogHandler;
import org.eclipse.jetty.server.handler.StatisticsHandler;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.eclipse.jetty.webapp.WebAppContext;
import org.jboss.resteasy.plugins.server.servlet.HttpServletDispatcher;
import org.jboss.resteasy.plugins.server.servlet.ResteasyBootstrap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.filter.DelegatingFilterProxy;

public class XLTest {

    private static final Logger LOG = LoggerFactory.getLogger(XLTest.class);
    private Server server;

    /**
     * Passed to SessionCookieSetupListener as the name of the session cookie.
     */
    public static final String SESSION_COOKIE_NAME = "XLT_SESSION_ID";

    public void startWebApp() throws Exception {
        // Routes RESTEasy's own logging through SLF4J before any RESTEasy component is created by
        // the server start.
        org.jboss.resteasy.logging.Logger.setLoggerType(org.jboss.resteasy.logging.Logger.LoggerType.SLF4J);

        startWebApp(webAppBindAddress(), webAppPortNumber(), ContextConfig.class);
    }

    public void startWebApp(String host, Integer port, Class<?> configClass) throws Exception {
        // Registers Bouncy Castle as a JCA provider for the whole JVM; Security.addProvider
        // ignores a provider already installed under the same name, so repeated starts add
        // nothing.
        Security.addProvider(new BouncyCastleProvider());

        final QueuedThreadPool threadPool = new QueuedThreadPool();
        // The pool keeps at least 10 threads and grows to at most 1000 to serve the connector and
        // requests.
        threadPool.setMinThreads(10);
        threadPool.setMaxThreads(1000);

        this.server = new Server(threadPool);

        ServerConnector connector = new ServerConnector(server);
        connector.setPort(port);
        connector.setHost(host);
        // Only this connector is set, so the server listens only on the given host and port.
        server.setConnectors(new Connector[] {connector});

        HandlerCollection collection = new HandlerCollection();
        // A HandlerCollection invokes each added handler for every request, in the order they were
        // added.
        collection.addHandler(createWebAppContext(configClass));

        collection.addHandler(new StatisticsHandler());

    	server.setHandler(collection);

        // Exposes Jetty components as MBeans on the platform MBean server; being both event
        // listener and bean lets it register the server and components added later.
        MBeanContainer mbContainer = new MBeanContainer(ManagementFactory.getPlatformMBeanServer());
        server.addEventListener(mbContainer);
        server.addBean(mbContainer);

        try {
            server.start();
            // Registers a JVM shutdown hook that stops the server.
            server.setStopAtShutdown(true);
            // Confirms the Spring context came up before its beans are used for data loading.
            DeployitSpringContextLoaderListener.checkCorrectlyInitialized();

            DataLoader dataLoader = new DataLoader(SpringContextHolder.getRepositoryService(),
                    SpringContextHolder.getElasticSearchClient(),
                    SpringContextHolder.getEventRepository());
            // Demo data is loaded only when loadBasicData returns true and demo loading is
            // enabled; the && short-circuits, so the demo flag is not read when basic loading
            // returns false.
            if (dataLoader.loadBasicData() && SpringContextHolder.loadDemoData()) {
                dataLoader.loadDemoData("demodata/generate.py");
            }
        } catch (RuntimeException e) {
            server.stop();
            throw e;
        }
    }

    public String webAppBindAddress() {
        return System.getProperty("xlt.server.host", "0.0.0.0");
    }

    public String getContextPath() {
        return System.getProperty("xlt.server.root", "");
    }

    public int webAppPortNumber() {
        // Integer.getInteger falls back to the default when the property is missing or not a valid
        // integer.
        return Integer.getInteger("xlt.server.port", 6516);
    }

    public int getMaxSessionAge() {
        // Value is in minutes; createWebAppContext multiplies it by 60, so the default 30 becomes
        // 1800 seconds.
        return Integer.getInteger("xlt.server.session.timeout", 30);
    }

    public void stopWebApp() throws Exception {
        // Waits for the server threads to end after stopping.
        server.stop();
        server.join();
    }

    public void join() throws InterruptedException {
        server.join();
    }

    /**
     * Wires error pages, Spring context parameters, the session cookie, the RESTEasy dispatcher,
     * the license registration servlet, the security and license filters, and the request log into
     * one context.
     */
    private WebAppContext createWebAppContext(Class<?> configClass) {
        WebAppContext context = new WebAppContext();

        ErrorHandler errorHandler = new CustomErrorHandler();
        // Stack traces stay hidden on error pages unless Environment reports development mode.
        errorHandler.setShowStacks(false);

        if (Environment.isDevelopment()) {
            LOG.info("Running in development mode, showing stack traces in Jetty Error pages");
            errorHandler.setShowStacks(true);
        }
        context.setErrorHandler(errorHandler);

        boolean sslIntegrationActive = false;
        boolean httpOnlyCookie = true;
        int maxSessionAgeSeconds = getMaxSessionAge() * 60;

        context.setContextPath(getContextPath());

        // spring config
        context.setInitParameter("contextConfigLocation", configClass.getName());
        context.setInitParameter("contextClass", AnnotationConfigWebApplicationContext.class.getName());

        // The listener gets the cookie name, a secure flag of false, HttpOnly true and the maximum
        // age in seconds, e.g. 1800 for the default 30 minutes.
        final SessionCookieSetupListener sessionCookieSetupListener = new SessionCookieSetupListener(SESSION_COOKIE_NAME,
                sslIntegrationActive, httpOnlyCookie, maxSessionAgeSeconds);
        context.addEventListener(sessionCookieSetupListener);
        // ResteasyBootstrap sets up the RESTEasy deployment that HttpServletDispatcher serves; the
        // Spring loader listener is added after it.
        context.addEventListener(new ResteasyBootstrap());
        context.addEventListener(new DeployitSpringContextLoaderListener());

        ServletHolder servletHolder = new ServletHolder(HttpServletDispatcher.class);
        context.getInitParams().put("resteasy.servlet.mapping.prefix", "/");
        // Stops RESTEasy from expanding external entity references when it parses XML request
        // bodies.
        context.getInitParams().put("resteasy.document.expand.entity.references", "false");
        context.addServlet(servletHolder, "/*");
        ServletHolder registrationHolder = new ServletHolder(LicenseRegistrationServlet.class);
        registrationHolder.setInitParameter(LicenseRegistrationServlet.PRODUCT_NAME, "XL TestView");
        context.addServlet(registrationHolder, "/productregistration");
        context.setResourceBase(".");

        // DelegatingFilterProxy looks up the Spring bean named after the filter,
        // springSecurityFilterChain, and hands each REQUEST dispatch to it.
        FilterHolder filter = new FilterHolder(DelegatingFilterProxy.class);
        filter.setName("springSecurityFilterChain");
        context.addFilter(filter, "/*", EnumSet.of(DispatcherType.REQUEST));
        
		// Added after the security filter, so for matching URLs the license check runs after
		// security in the filter chain.
		addLicenseFilterToApi(context);
		
		// The request log handler becomes the context's inner handler.
		context.setHandler(accessLogHandler());

        return context;
    }

    private Handler accessLogHandler() {
        RequestLogHandler requestLogHandler = new RequestLogHandler();
        RequestLogImpl requestLogger = new RequestLogImpl();
        // Quiet mode suppresses logback-access status output; its configuration is loaded from the
        // /logback-access.xml resource.
        requestLogger.setQuiet(true);
        requestLogger.setResource("/logback-access.xml");
        requestLogHandler.setRequestLog(requestLogger);
        return requestLogHandler;
    }

	/**
	 * Each pattern is an exact path with no wildcard, so a filter matches only that path, e.g.
	 * /api/internal/dashboards but not /api/internal/dashboards/abc, and only on REQUEST
	 * dispatches.
	 */
	private void addLicenseFilterToApi(WebAppContext context) {

		context.addFilter(XltestLicenseCheckFilter.class, RestConstants.API_INTERNAL + "/dashboards",
				EnumSet.of(DispatcherType.REQUEST));
		context.addFilter(XltestLicenseCheckFilter.class, RestConstants.API_INTERNAL + "/data",
				EnumSet.of(DispatcherType.REQUEST));
		context.addFilter(XltestLicenseCheckFilter.class, RestConstants.API_INTERNAL + "/execute",
				EnumSet.of(DispatcherType.REQUEST));
		context.addFilter(XltestLicenseCheckFilter.class, RestConstants.API_INTERNAL + "/hosts",
				EnumSet.of(DispatcherType.REQUEST));
		context.addFilter(XltestLicenseCheckFilter.class, RestConstants.API_INTERNAL + "/import",
				EnumSet.of(DispatcherType.REQUEST));
		context.addFilter(XltestLicenseCheckFilter.class, RestConstants.API_INTERNAL + "/projects",
				EnumSet.of(DispatcherType.REQUEST));
		context.addFilter(XltestLicenseCheckFilter.class, RestConstants.API_INTERNAL + "/reports",
				EnumSet.of(DispatcherType.REQUEST));
		context.addFilter(XltestLicenseCheckFilter.class, RestConstants.API_INTERNAL + "/test",
				EnumSet.of(DispatcherType.REQUEST));
		context.addFilter(XltestLicenseCheckFilter.class, RestConstants.API_INTERNAL + "/testspecifications",
				EnumSet.of(DispatcherType.REQUEST));
		context.addFilter(XltestLicenseCheckFilter.class, RestConstants.API_INTERNAL + "/testtools",
				EnumSet.of(DispatcherType.REQUEST));

	}
}
