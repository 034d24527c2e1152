package com.torrotro.xltest.upgrade;

import com.torrotro.deployit.jcr.JcrTemplate;
import com.torrotro.deployit.upgrade.Upgrader;
import com.torrotro.xlplatform.upgrade.RepositoryVersionService;

/**
 * The upgrader of the XL TestView repository.
 */
public class XlTestViewUpgrader extends Upgrader {

	public XlTestViewUpgrader(JcrTemplate jcrTemplate, boolean forceUpgrades, RepositoryVersionService repositoryVersionService) {
		super(jcrTemplate, forceUpgrades, repositoryVersionService);
	}
}
