package com.torrotro.xlplatform.repository;

import com.torrotro.deployit.server.api.upgrade.Version;

import javax.jcr.Credentials;

import scala.Option;

/**
 * What the JCR repository of a product is: its name and version, the id it is locked to, its
 * configuration and the credentials to log in with.
 */
public interface XlRepositoryConfig {

    String repositoryName();

    Version repositoryVersion();

    Option<String> repositoryId();

    RepositoryConfigurationSource jcrRepositoryConfig();

    Option<? extends Credentials> credentials();
}
