/*
 * Defines the Spring beans shared by the normal and upgrade contexts: property beans read Java
 * system properties with fallback values, and service beans are wired from them and from each
 * other. The JCR chain runs from the ModeShape factory built on repositoryConfig(), through
 * jcrTemplate, to repositoryService, which wraps the JCR store with the validator and license
 * service and is then handed to the repository adapter and holder. Subclasses supply the
 * repository config, release info, Elasticsearch factory and demo-data flag. Direct calls between
 * @Bean methods, such as licenseFile() or repositoryConfig(), return the container's singleton
 * because the subclass in use carries @Configuration.
 */
package com.torrotro.xltest;

import com.torrotro.deployit.ReleaseInfo;
import com.torrotro.deployit.ServerConfiguration;
import com.torrotro.deployit.core.rest.api.MetadataServiceImpl;
import com.torrotro.deployit.engine.api.MetadataService;
import com.torrotro.deployit.jcr.JcrTemplate;
import com.torrotro.deployit.plugin.api.services.Repository;
import com.torrotro.deployit.repository.JcrRepositoryService;
import com.torrotro.deployit.repository.RepositoryAdapter;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.repository.RepositoryServiceHolder;
import com.torrotro.deployit.service.validation.Validator;
import com.torrotro.deployit.upgrade.Upgrader;
import com.torrotro.deployit.util.DeployitKeys;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.license.service.LicenseService;
import com.torrotro.license.service.LicenseServiceImpl;
import com.torrotro.xlplatform.jcr.ModeShapeRepositoryFactoryBean;
import com.torrotro.xlplatform.repository.XlRepositoryConfig;
import com.torrotro.xlplatform.upgrade.RepositoryVersionService;
import com.torrotro.xltest.elasticsearch.ElasticSearchClientFactoryBean;
import com.torrotro.xltest.repository.ValidatingRepository;
import com.torrotro.xltest.service.EventRepository;
import com.torrotro.xltest.service.EventRepositoryImpl;
import com.torrotro.xltest.service.licenseinstallservice.LicenseInstallService;
import com.torrotro.xltest.service.licenseinstallservice.LicenseInstallServiceImpl;
import com.torrotro.xltest.upgrade.XlTestViewUpgrader;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.SecretKey;
import javax.jcr.Credentials;
import javax.jcr.RepositoryException;

import org.elasticsearch.client.Client;
import org.springframework.context.annotation.Bean;

/**
 * Spring configuration. Mainly instantiates the various services XL TestView depends on.
 */
public abstract class AbstractContextConfig {

	/**
	 * Bean names equal the system property keys, so other code can look these values up by the
	 * property name.
	 */
	@Bean (name = SystemProperties.LICENSE_SERVER_URL)
	public String licenseServerUrl() { return System.getProperty(SystemProperties.LICENSE_SERVER_URL, "https://license.example/api/license"); }

	@Bean (name = SystemProperties.LICENSE_FILE)
	public String licenseFile() { return System.getProperty(SystemProperties.LICENSE_FILE, "conf/xl-testview-license.lic"); }

	@Bean(name = SystemProperties.ELASTICSEARCH_DATA_DIR)
	public String elasticSearchBaseDir() {
		return System.getProperty(SystemProperties.ELASTICSEARCH_DATA_DIR, "data");
	}

	/**
	 * Only the text true, in any letter case, enables the HTTP server; an unset property or any
	 * other text gives false.
	 */
	@Bean(name = SystemProperties.ELASTICSEARCH_ENABLE_HTTP_SERVER)
	public boolean elasticSearchHttpServer() {
		return System.getProperty(SystemProperties.ELASTICSEARCH_ENABLE_HTTP_SERVER, "false").equalsIgnoreCase("true");
	}
	/**
	 * A port range such as the default 9200-9299; ContextConfig passes it unchanged to the
	 * Elasticsearch factory.
	 */
	@Bean (name = SystemProperties.ELASTICSEARCH_PORT_RANGE)
	public String elasticSearchPort() {
		return System.getProperty(SystemProperties.ELASTICSEARCH_PORT_RANGE, "9200-9299");
	}


	@Bean
	public MetadataService metadataService() {
		return new MetadataServiceImpl();
	}

	@Bean
	public Repository repository(final RepositoryService repositoryService, final Validator  validator) {
		return new RepositoryAdapter(repositoryService, validator, null);
	}

	@Bean
	public RepositoryServiceHolder repositoryServiceHolder(final RepositoryService repositoryService) {
		return new RepositoryServiceHolder(repositoryService);
	}

	/**
	 * The license file path comes from licenseFile(), so this service and licenseInstallService
	 * work on the same path.
	 */
	@Bean
	public LicenseService licenseService() throws IOException {
		return new LicenseServiceImpl(licenseFile(),"XL TestView",  "3");
	}

	@Bean
	public LicenseInstallService licenseInstallService(LicenseService licenseService) {
		return new LicenseInstallServiceImpl(licenseFile(), licenseService, licenseServerUrl());
	}

	@Bean
	public ServerConfiguration serverConfiguration() {
		ServerConfiguration serverCfg = new ServerConfiguration();
		serverCfg.setDefaults();
		return serverCfg;
	}

	@Bean
	public RepositoryService repositoryService(final JcrTemplate jcrTemplate, Validator validator) throws IOException, RepositoryException {

		// The encryption key is derived from the keystore password property, and init receives it
		// before getInstance is asked for the shared encrypter.
		final SecretKey secretKey = DeployitKeys.getPasswordEncryptionKey(System.getProperty(SystemProperties.REPOSITORY_KEYSTORE_PASSWORD, "keyStorePassword"));
		PasswordEncrypter.init(secretKey);
		PasswordEncrypter passwordEncrypter = PasswordEncrypter.getInstance();

		final JcrRepositoryService jcrRepositoryService = new JcrRepositoryService(jcrTemplate, passwordEncrypter, licenseService());
		// The license validator is initialized right after construction, before the service is
		// wrapped and returned.
		jcrRepositoryService.initializeLicenseValidator();

		// Callers receive the JCR service wrapped in ValidatingRepository together with the
		// validator bean.
		return new ValidatingRepository(jcrRepositoryService, validator);
	}

	@Bean
	public JcrTemplate jcrTemplate(final javax.jcr.Repository jcrRepository) {
		// Credentials come from the repository config's supplier and are cast to JCR Credentials;
		// a supplier returning another type fails here with ClassCastException.
		return new JcrTemplate(jcrRepository, (Credentials) repositoryConfig().credentials().get());
	}

	@Bean
	public abstract XlRepositoryConfig repositoryConfig();

	@Bean
	public abstract ReleaseInfo releaseInfo();

	@Bean
	public ModeShapeRepositoryFactoryBean getModeShapeFactory() {
		return new ModeShapeRepositoryFactoryBean(repositoryConfig());
	}

	@Bean
	public abstract ElasticSearchClientFactoryBean getElasticSearchFactory() throws Exception;

	@Bean
	public EventRepository eventRepository(final Client client) throws NoSuchMethodException {
		return new EventRepositoryImpl(client);
	}

	@Bean
	public ExecutorService executorService() {
		// A cached pool creates threads on demand and reuses idle ones, with no upper bound on
		// their number.
		return Executors.newCachedThreadPool();
	}

	@Bean
	public SpringContextHolder springContextHolder() {
		return new SpringContextHolder();
	}

	/**
	 * Named with the property key so SpringContextHolder.loadDemoData can fetch the flag by that
	 * name as a Boolean.
	 */
	@Bean(name=SystemProperties.LOAD_DEMO_DATA)
	abstract public boolean loadDemoData();

	@Bean
	public Upgrader upgrader(final JcrTemplate jcrTemplate, RepositoryVersionService repositoryVersionService) {
		return new XlTestViewUpgrader(jcrTemplate, true, repositoryVersionService);
	}

}
