package com.torrotro.xltest.upgrade;

import com.torrotro.deployit.ReleaseInfo;
import com.torrotro.deployit.booter.local.PluginVersions;
import com.torrotro.deployit.jcr.JcrTemplate;
import com.torrotro.deployit.server.api.upgrade.Upgrade;
import com.torrotro.deployit.upgrade.RepositoryInitializer;
import com.torrotro.deployit.upgrade.Upgrader;
import com.torrotro.xlplatform.upgrade.RepositoryVersionService;

import org.springframework.context.ApplicationContext;

/**
 * The upgrader of the XL TestView repository. It handles the program's own component, registered
 * with the running release's version: a repository that holds no version of it yet is marked new
 * by the RepositoryInitializer and so gets the program's version; one of an older version gets the
 * upgrades of the class path that are newer than it.
 */
public class XlTestViewUpgrader extends Upgrader {

	public static final String COMPONENT = "xl-testview";

	private final RepositoryInitializer initializer;

	public XlTestViewUpgrader(JcrTemplate jcrTemplate, boolean forceUpgrades, RepositoryVersionService repositoryVersionService) {
		super(jcrTemplate, forceUpgrades, repositoryVersionService);
		initializer = new RepositoryInitializer(jcrTemplate, repositoryVersionService);
		PluginVersions.register(COMPONENT, ReleaseInfo.getReleaseInfo().getVersion());
		addComponent(COMPONENT);
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) {
		super.setApplicationContext(applicationContext);
		initializer.setApplicationContext(applicationContext);
	}

	@Override
	public void applyUpgrades() {
		initializer.initializeComponents();
		for (Upgrade upgrade : findUpgrades().get(COMPONENT)) {
			addUpgrade(upgrade);
		}
		super.applyUpgrades();
	}
}
