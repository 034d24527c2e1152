/*
 * Adds the beans needed only when the "production" profile is active. These are a demo-data flag,
 * the server info, the repository configuration and the Elasticsearch client factory. The
 * repository configuration combines repository.json with the admin password supplier from the
 * ServerConfiguration bean that CommonContextConfig defines. It feeds that class's ModeShape
 * factory and JcrTemplate. The Elasticsearch factory is configured from the three named
 * xlt.elasticsearch beans in CommonContextConfig, so its settings trace back to the same Config
 * keys.
 */
package com.torrotro.xltest.configuration;

import com.typesafe.config.Config;
import com.torrotro.deployit.ServerConfiguration;
import com.torrotro.deployit.engine.api.dto.ServerInfo;
import com.torrotro.xlplatform.repository.RepositoryConfigurationSource;
import com.torrotro.xlplatform.repository.XlRepositoryConfig;
import com.torrotro.xltest.ServerInfoProvider;
import com.torrotro.xltest.SystemProperties;
import com.torrotro.xltest.XltRepositoryConfig;
import com.torrotro.xltest.elasticsearch.ElasticSearchClientFactoryBean;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

@Configuration
@Profile("production")
public class ContextConfig {
    /**
     * Reads SystemProperties.getConfig() directly rather than through the Config bean. A missing
     * key makes Typesafe Config throw at startup.
     */
    @Bean(name = "xlt.load-demo-data")
    public boolean loadDemoData() {
        return SystemProperties.getConfig().getBoolean("xlt.load-demo-data");
    }

    @Bean
    public ServerInfo serverInfo() {
        return ServerInfoProvider.provide();
    }

    @Bean
    @Autowired
    public XlRepositoryConfig repositoryConfig(ServerConfiguration serverConfiguration) {
        // The connection settings are loaded from repository.json, while the admin password comes
        // through the supplier instead of being fixed when the bean is created.
        final RepositoryConfigurationSource repoConfigSource = new RepositoryConfigurationSource("repository.json");
        XltRepositoryConfig cfg = new XltRepositoryConfig("xlt", serverConfiguration.getAdminPasswordSupplier(), repoConfigSource);
        return cfg;
    }

    @Bean
    @Autowired
    public ElasticSearchClientFactoryBean getElasticSearchFactory(@Qualifier("xlt.elasticsearch.data") String elasticSearchBaseDir,
                                                                  @Qualifier("xlt.elasticsearch.http") boolean elasticSearchHttpServer,
                                                                  @Qualifier("xlt.elasticsearch.port-range") String elasticSearchPort) throws Exception {
        // The factory is fully configured here, with the data path, the HTTP switch and the port
        // range, before Spring hands it back as a bean.
        ElasticSearchClientFactoryBean elasticSearchFactory = new ElasticSearchClientFactoryBean();
        elasticSearchFactory.setPathData(elasticSearchBaseDir);
        elasticSearchFactory.setHttpEnabled(elasticSearchHttpServer);
        elasticSearchFactory.setPortRange(elasticSearchPort);
        return elasticSearchFactory;
    }

    @Bean
    public Config config() {
        final Config config = SystemProperties.getConfig();
        return config;
    }
}
