/*
 * Wires the services the application shares, whatever profile is active. Named scalar beans are
 * read from the Typesafe Config that config() returns. The storage chain runs from
 * XlRepositoryConfig, taken from the context, to the ModeShape factory and the JcrTemplate. It
 * continues through the metadata service and the license service to the password-encrypting JCR
 * repository service, which is wrapped for validation and exposed as Repository and through
 * RepositoryServiceHolder. The Elasticsearch Client feeds the event repository, and the test-run
 * repository and bean factory feed the report service. The component scan brings in the
 * controllers, services and repositories that consume these beans.
 */
package com.torrotro.xltest.configuration;

import com.typesafe.config.Config;
import com.torrotro.deployit.ServerConfiguration;
import com.torrotro.deployit.core.rest.api.MetadataServiceImpl;
import com.torrotro.deployit.engine.api.MetadataService;
import com.torrotro.deployit.jcr.JcrTemplate;
import com.torrotro.deployit.plugin.api.services.Repository;
import com.torrotro.deployit.repository.JcrRepositoryService;
import com.torrotro.deployit.repository.RepositoryAdapter;
import com.torrotro.deployit.repository.RepositoryMetadataService;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.repository.RepositoryServiceHolder;
import com.torrotro.deployit.service.validation.Validator;
import com.torrotro.deployit.upgrade.Upgrader;
import com.torrotro.deployit.util.DeployitKeys;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.license.service.LicenseInstallService;
import com.torrotro.license.service.LicenseInstallServiceImpl;
import com.torrotro.license.service.LicenseService;
import com.torrotro.license.service.RegistrationLicenseService;
import com.torrotro.xlplatform.jcr.ModeShapeRepositoryFactoryBean;
import com.torrotro.xlplatform.repository.JcrRepositoryMetadataService;
import com.torrotro.xlplatform.repository.XlRepositoryConfig;
import com.torrotro.xlplatform.upgrade.RepositoryVersionService;
import com.torrotro.xlt.plugin.api.testrun.TestRunsRepository;
import com.torrotro.xltest.SystemProperties;
import com.torrotro.xltest.repository.EventRepository;
import com.torrotro.xltest.repository.EventRepositoryImpl;
import com.torrotro.xltest.repository.ValidatingRepository;
import com.torrotro.xltest.service.ReportService;
import com.torrotro.xltest.upgrade.jcr.XlTestViewUpgrader;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.SecretKey;
import javax.jcr.RepositoryException;

import org.elasticsearch.client.Client;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * The scanned packages include the REST API, services and repositories, so their components are
 * created in this context and can inject the beans below.
 */
@Configuration
@ComponentScan({"com.torrotro.deployit.service.validation",
        "com.torrotro.xlplatform.upgrade",
        "com.torrotro.xltest.api",
        "com.torrotro.license",
        "com.torrotro.xltest.serialize",
        "com.torrotro.xltest.service",
        "com.torrotro.xltest.repository"})

public class CommonContextConfig {
    // Calls to config() inside a @Configuration class go through Spring's proxy and return the
    // container's Config bean. Each named bean therefore reads the same Config. Typesafe Config
    // throws if a key is missing or has the wrong type, so a missing setting stops startup.
    @Bean(name = "xlt.license.file")
    public String licenseFile() {
        return config().getString("xlt.license.file");
    }

    @Bean(name = "xlt.elasticsearch.data")
    public String elasticSearchBaseDir() {
        return config().getString("xlt.elasticsearch.data");
    }

    @Bean(name = "xlt.elasticsearch.http")
    public boolean elasticSearchHttpServer() {
        return config().getBoolean("xlt.elasticsearch.http");
    }

    @Bean(name = "xlt.elasticsearch.port-range")
    public String elasticSearchPort() {
        return config().getString("xlt.elasticsearch.port-range");
    }

    @Bean(name = "xlt.authentication.method")
    public String authenticationMethod() {
        return config().getString("xlt.authentication.method");
    }

    @Bean(name = "xlt.truststore.location")
    public String keystoreLocation() {
        return config().getString("xlt.truststore.location");
    }

    // Has no dependencies and uses the no-argument implementation.
    @Bean
    public MetadataService metadataService() {
        return new MetadataServiceImpl();
    }

    // Adapts the validating RepositoryService built below, passing the same Validator bean along
    // with it.
    @Bean
    public Repository repository(RepositoryService repositoryService, Validator validator) {
        return new RepositoryAdapter(repositoryService, validator, null);
    }

    @Bean
    public RepositoryServiceHolder repositoryServiceHolder(RepositoryService repositoryService) {
        return new RepositoryServiceHolder(repositoryService);
    }

    // License data is read and written through JCR, because licenseService below depends on this
    // bean.
    @Bean
    public RepositoryMetadataService repositoryMetadataService(JcrTemplate jcrTemplate) {
        return new JcrRepositoryMetadataService(jcrTemplate);
    }

    // The license file path comes from the xlt.license.file bean. The installer below is given the
    // same path and this service.
    @Bean
    @Autowired
    public LicenseService licenseService(@Qualifier("xlt.license.file") String licenseFile, RepositoryMetadataService repositoryMetadataService) throws IOException {
        return new RegistrationLicenseService(licenseFile, "XL TestView", repositoryMetadataService);
    }

    @Bean
    @Autowired
    public LicenseInstallService licenseInstallService(LicenseService licenseService, @Qualifier("xlt.license.file") String licenseFile) {
        return new LicenseInstallServiceImpl(licenseFile, licenseService);
    }

    @Bean
    public ServerConfiguration serverConfiguration() {
        ServerConfiguration serverCfg = new ServerConfiguration();
        serverCfg.setDefaults();
        return serverCfg;
    }


    // The steps must run in this order. The encryption key is derived from a system property,
    // which falls back to "keyStorePassword" when the property is unset. PasswordEncrypter has to
    // be initialised with that key before getInstance is called. The license service is needed to
    // construct JcrRepositoryService and is then initialised with it, so that initialisation can
    // only happen here once both objects exist. Callers receive the JCR service wrapped in
    // ValidatingRepository.
    @Bean
    @Autowired
    public RepositoryService repositoryService(final JcrTemplate jcrTemplate, Validator validator, LicenseService licenseService) throws IOException, RepositoryException {
        final SecretKey secretKey = DeployitKeys.getPasswordEncryptionKey(System.getProperty(SystemProperties.REPOSITORY_KEYSTORE_PASSWORD, "keyStorePassword"));
        PasswordEncrypter.init(secretKey);
        PasswordEncrypter passwordEncrypter = PasswordEncrypter.getInstance();
        final JcrRepositoryService jcrRepositoryService = new JcrRepositoryService(jcrTemplate, passwordEncrypter, licenseService);
        licenseService.initialize(jcrRepositoryService);
        return new ValidatingRepository(jcrRepositoryService, validator);
    }

    @Bean
    @Autowired
    public JcrTemplate jcrTemplate(javax.jcr.Repository jcrRepository, XlRepositoryConfig repositoryConfig) {
        return new JcrTemplate(jcrRepository, repositoryConfig.credentials().get());
    }

    // Built from the same XlRepositoryConfig whose credentials jcrTemplate uses. The JCR
    // repository and the template therefore share one configuration.
    @Bean
    @Autowired
    public ModeShapeRepositoryFactoryBean getModeShapeFactory(XlRepositoryConfig repositoryConfig) {
        ModeShapeRepositoryFactoryBean factory = new ModeShapeRepositoryFactoryBean(repositoryConfig);
        return factory;
    }

    @Bean
    public EventRepository eventRepository(Client client) throws NoSuchMethodException {
        return new EventRepositoryImpl(client);
    }

    @Bean
    public ReportService reportService(TestRunsRepository testRunsRepository, AutowireCapableBeanFactory beanFactory) {
        return new ReportService(testRunsRepository, beanFactory);
    }

    // A cached pool creates threads on demand with no upper bound and reuses threads that sit
    // idle.
    @Bean
    public ExecutorService executorService() {
        return Executors.newCachedThreadPool();
    }

    @Bean
    public SpringContextHolder springContextHolder() {
        return new SpringContextHolder();
    }

    @Bean
    public Upgrader upgrader(final JcrTemplate jcrTemplate, RepositoryVersionService repositoryVersionService) {
        return new XlTestViewUpgrader(jcrTemplate, repositoryVersionService);
    }

    // ContextConfig declares a bean with the same name and the same body under the production
    // profile.
    @Bean
    public Config config() {
        final Config config = SystemProperties.getConfig();
        return config;
    }

}
