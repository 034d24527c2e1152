/*
 * JUnit resource that builds a Jackrabbit repository in a fresh temporary directory before the
 * tests and removes it afterwards, exposing a JcrTemplate and a JcrRepositoryService over it.
 * before() boots the type registry and initializes the password encrypter first, because the
 * repository service is handed PasswordEncrypter.getInstance(). after() destroys the factory
 * before deleting the directory the repository lived in.
 */
package com.torrotro.deployit.jcr;

import com.google.common.base.Suppliers;
import com.google.common.io.Files;
import com.torrotro.deployit.XlpRepositoryConfig;
import com.torrotro.deployit.booter.local.LocalBooter;
import com.torrotro.deployit.repository.JcrRepositoryService;
import com.torrotro.deployit.util.DeployitKeys;
import com.torrotro.deployit.util.GuavaFiles;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.license.service.LicenseServiceImpl;
import com.torrotro.xlplatform.repository.RepositoryConfigurationSource;

import java.io.File;

import javax.jcr.Credentials;

import org.junit.rules.ExternalResource;
import org.springframework.core.io.FileSystemResource;

/**
 * A Jackrabbit repository in a temporary folder as the setup initializes it, with the template
 * and the repository service the server builds over it.
 */
public class JackrabbitRepositoryRule extends ExternalResource {

    private File dir;
    private JackrabbitRepositoryFactoryBean factory;
    private JcrTemplate jcrTemplate;
    private JcrRepositoryService repositoryService;

    @Override
    protected void before() throws Exception {
        LocalBooter.boot();
        PasswordEncrypter.init(DeployitKeys.DEFAULT_PASSWORD_ENCRYPTION_KEY);
        // Each use of the rule gets its own empty home directory, so repositories from different
        // test classes never share state.
        dir = Files.createTempDir();
        // The same config supplies the workspace name "deployit", the "admin" password and the
        // jackrabbit-repository.xml source, and later the credentials for the template.
        XlpRepositoryConfig config = new XlpRepositoryConfig("deployit", Suppliers.ofInstance("admin".toCharArray()), new RepositoryConfigurationSource("jackrabbit-repository.xml"));
        factory = new JackrabbitRepositoryFactoryBean(config);
        factory.setHomeDir(new FileSystemResource(dir));
        // Auto-initialize lets the factory set up a repository in the empty home directory.
        // afterPropertiesSet comes after all the setters because it is the call that acts on them.
        factory.setAutoInitialize(true);
        factory.afterPropertiesSet();
        jcrTemplate = new JcrTemplate(factory.getObject(), (Credentials) config.credentials().get());
        // The license service gets a path inside the temporary directory, so whatever it keeps
        // there goes away with the folder.
        repositoryService = new JcrRepositoryService(jcrTemplate, PasswordEncrypter.getInstance(), new LicenseServiceImpl(new File(dir, "no.lic").getPath(), "XL TestView", "3"));
        // The license validator is initialized here, before any test makes a change through the
        // service.
        repositoryService.initializeLicenseValidator();
    }

    @Override
    protected void after() {
        // Destroying the factory first releases the repository before its files are deleted. A
        // failed delete is rethrown unchecked because after() cannot declare checked exceptions.
        factory.destroy();
        try {
            GuavaFiles.deleteRecursively(dir);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public JcrTemplate getJcrTemplate() {
        return jcrTemplate;
    }

    public JcrRepositoryService getRepositoryService() {
        return repositoryService;
    }
}
