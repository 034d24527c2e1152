/*
 * Applies session cookie settings fixed at construction to the servlet context at startup;
 * shutdown does nothing.
 */
package com.torrotro.xltest;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.SessionCookieConfig;

/**
 * Sets name, secure and http-only flags and maximum age of the session cookie when the web app
 * starts.
 */
public class SessionCookieSetupListener implements ServletContextListener {

	private final String cookieName;
	private final boolean secure;
	private final boolean httpOnly;
	private final int maxAgeSeconds;

	public SessionCookieSetupListener(String cookieName, boolean secure, boolean httpOnly, int maxAgeSeconds) {
		this.cookieName = cookieName;
		this.secure = secure;
		this.httpOnly = httpOnly;
		this.maxAgeSeconds = maxAgeSeconds;
	}

	@Override
	public void contextInitialized(ServletContextEvent sce) {
		// Servlet containers accept these setters only while the context is still initializing; a
		// later call throws IllegalStateException.
		SessionCookieConfig config = sce.getServletContext().getSessionCookieConfig();
		config.setName(cookieName);
		config.setSecure(secure);
		config.setHttpOnly(httpOnly);
		// A negative age keeps the cookie until the browser closes.
		config.setMaxAge(maxAgeSeconds);
	}

	@Override
	public void contextDestroyed(ServletContextEvent sce) {
	}
}
