/*
 * Entry point that either upgrades the repository or starts the web application, chosen by the
 * upgrade system property. Both paths boot LocalBooter first, show a spinner while working, print
 * a banner on success or failure, and end the JVM with exit code 0 or 1.
 */
package com.torrotro.xltest;

import com.google.common.base.Throwables;
import com.torrotro.deployit.booter.local.LocalBooter;
import com.torrotro.xltest.upgrade.XlTestViewUpgrader;

import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class Main {

	private static final Logger LOG = LoggerFactory.getLogger(Main.class);

	public static void main(String[] args) throws Exception {
		// Boolean.getBoolean selects upgrading only when the property value is true, in any case.
		if (SystemProperties.shouldUpgrade()) {
			upgrade();
		} else {
			bootstrapXlTest();
		}
	}

	public static void upgrade() {
		final Spinner spinner = new Spinner("Upgrading XL TestView");
		spinner.start();
		try {
			LocalBooter.boot();
			// The Bouncy Castle provider is registered before the Spring context is built, so
			// beans created by that context can use it.
			Security.addProvider(new BouncyCastleProvider());

			final AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext(UpgradeContextConfig.class);
			final XlTestViewUpgrader upgrader = ctx.getBean(XlTestViewUpgrader.class);
			upgrader.applyUpgrades();

			spinner.finish();
			upgradeSuccessBanner();
			System.exit(0);
		} catch (Error | Exception e) {
			spinner.finishQuietly();
			upgradeFailBanner(Throwables.getRootCause(e).getMessage());
			System.exit(1);
		}
	}

	public static void bootstrapXlTest() {
		final Spinner spinner = new Spinner("Starting XL TestView");
		spinner.start();
		try {
			LocalBooter.boot();
			final XLTest xltest = new XLTest();
			xltest.startWebApp();
			spinner.finish();
			successBanner(xltest);
			LOG.info("XL TestView up and running");
			// join blocks until the web application stops; only then does the process exit with
			// code 0.
			xltest.join();
			System.exit(0);
		} catch (Error | Exception e) {
			spinner.finishQuietly();
			failBanner(Throwables.getRootCause(e).getMessage());
			System.exit(1);
		}
	}

	private static void successBanner(final XLTest xltest) {
		System.out.println();
		String bindAddress = xltest.webAppBindAddress();
		System.out.println(String.format("Please open http://%s:%d with a modern browser.",
				bindAddress.equals("0.0.0.0") ? "localhost" : bindAddress,
		xltest.webAppPortNumber()));
		System.out.println();
	}

	private static void upgradeSuccessBanner() {
		System.out.println();
		System.out.println(String.format("XL TestView Upgrade succeeded"));
		System.out.println();
	}

	private static void failBanner(final String message) {
		System.err.println();
		System.err.println(String.format(
			"XL TestView Startup failed: %s%n%n" +
				"The server logs may contain more information.",
			message));
		System.err.println();
	}

	private static void upgradeFailBanner(final String message) {
		System.err.println();
		System.err.println(String.format(
				"XL TestView Upgrade failed: %s%n%n" +
						"The server logs may contain more information.",
				message));
		System.err.println();
	}
}
