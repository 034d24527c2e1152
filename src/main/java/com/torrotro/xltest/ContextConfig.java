/*
 * Concrete Spring configuration for the running application: it scans the listed packages for
 * components, imports the XML context, and fills in the abstract beans of AbstractContextConfig
 * from system properties, a classpath properties resource and a repository JSON source. Demo data
 * loading is on unless a property turns it off.
 */
package com.torrotro.xltest;

import com.torrotro.deployit.ReleaseInfo;
import com.torrotro.xlplatform.repository.RepositoryConfigurationSource;
import com.torrotro.xlplatform.repository.XlRepositoryConfig;
import com.torrotro.xltest.elasticsearch.ElasticSearchClientFactoryBean;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.ImportResource;

/**
 * Spring configuration. Mainly instantiates the various services XL TestView depends on.
 */
@Configuration
@ComponentScan({"com.torrotro.deployit.service.validation", "com.torrotro.xlplatform.upgrade", "com.torrotro.xltest.api", "com.torrotro.xltest.serialize", "com.torrotro.xltest.service", "com.torrotro.xltest.repository"})
@ImportResource("classpath:spring/xltest-context.xml")
public class ContextConfig extends AbstractContextConfig {

	private static final Logger LOG = LoggerFactory.getLogger(ContextConfig.class.getName());

	@Override
	public boolean loadDemoData() {
		// Unlike the HTTP flag, an unset property means true; only an explicit value other than
		// true, in any case, turns loading off.
		return System.getProperty(SystemProperties.LOAD_DEMO_DATA, "true").equalsIgnoreCase("true");
	}

	@Override
	public ReleaseInfo releaseInfo() {
		ReleaseInfo releaseInfo = new ReleaseInfo("com/torrotro/xltest/release.properties");
		LOG.info("XL TestView version {} (built at {})", releaseInfo.getVersion(), releaseInfo.getDate());
		LOG.info("(c) 2013-{} Example Corp.", new SimpleDateFormat("yyyy").format(new Date()));
		return releaseInfo;
	}

	@Override
	public XlRepositoryConfig repositoryConfig() {
		final RepositoryConfigurationSource repoConfigSource = new RepositoryConfigurationSource("repository.json");
		// The admin password supplier comes from the serverConfiguration bean, whose defaults are
		// set when it is created, and the releaseInfo bean is passed along too.
		return new XltRepositoryConfig("xlt", serverConfiguration().getAdminPasswordSupplier(), repoConfigSource, releaseInfo());
	}

	@Override
	public ElasticSearchClientFactoryBean getElasticSearchFactory() throws Exception {
		final ElasticSearchClientFactoryBean elasticSearchFactory = new ElasticSearchClientFactoryBean();
		// All three settings come from the property beans of the parent class, so their fallback
		// values apply when the properties are unset.
		elasticSearchFactory.setPathData(elasticSearchBaseDir());
		elasticSearchFactory.setHttpEnabled(elasticSearchHttpServer());
		elasticSearchFactory.setPortRange(elasticSearchPort());
		return elasticSearchFactory;
	}

}
