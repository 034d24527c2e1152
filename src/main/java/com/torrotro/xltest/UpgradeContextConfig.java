/*
 * Spring configuration for the upgrade run: it keeps every bean of ContextConfig but never loads
 * demo data.
 */
package com.torrotro.xltest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Configuration;

@Configuration
public class UpgradeContextConfig extends ContextConfig {

	private static final Logger LOG = LoggerFactory.getLogger(UpgradeContextConfig.class.getName());

	@Override
	public boolean loadDemoData() {
		return false;
	}
}
