/*
 * Sets up Spring Security from the xlt.authentication.method setting. configure(HttpSecurity) sets
 * the response headers and the URL access rules. configureGlobal registers how users are
 * authenticated. Both parse the method through getAuthenticationMethod, so an invalid value stops
 * startup with the list of valid names. With none, CSRF is disabled, no access rules are added and
 * an anonymous provider is registered. With any other method, static assets and the license and
 * registration paths stay open, every other request needs full authentication over HTTP Basic, and
 * users come from LDAP or from users.conf.
 */
package com.torrotro.xltest.configuration;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.typesafe.config.Config;
import com.torrotro.xltest.SystemProperties;
import com.torrotro.xltest.authentication.Http401AuthenticationEntryPoint;

import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.security.authentication.AnonymousAuthenticationProvider;
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.config.annotation.method.configuration.EnableGlobalMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.ldap.authentication.NullLdapAuthoritiesPopulator;
import org.springframework.security.ldap.userdetails.LdapAuthoritiesPopulator;
import org.springframework.security.provisioning.InMemoryUserDetailsManager;

@Configuration
@EnableWebSecurity
@EnableGlobalMethodSecurity
@PropertySource(value = {"classpath:users.conf"})
public class WebSecurityConfig extends WebSecurityConfigurerAdapter {
    private static final Logger LOG = LoggerFactory.getLogger(WebSecurityConfig.class);

    // This is the Config bean from the configuration classes, so the authentication settings come
    // from the same source as the rest of the application.
    @Autowired
    private Config config;

    // The value is lower-cased before valueOf, so "LDAP" selects ldap. An unknown name makes
    // valueOf throw IllegalArgumentException, which is rethrown with the key and the valid values.
    // A missing key throws from Config itself and is not caught here.
    private SystemProperties.AuthenticationMethods getAuthenticationMethod() {
        try {
            return SystemProperties.AuthenticationMethods.valueOf(config.getString("xlt.authentication.method").toLowerCase());
        } catch (IllegalArgumentException e) {
            throw new RuntimeException(String.format("Invalid value for System Property %s. Valid values are %s", "xlt.authentication.method", Lists.newArrayList(SystemProperties.AuthenticationMethods.values())));
        }
    }

    @Override
    protected void configure(HttpSecurity http) throws Exception {
        switch (getAuthenticationMethod()) {
            // Only the headers and the CSRF switch are set. With no authorizeRequests rules,
            // requests are not checked here.
            case none:
                http.csrf().disable();
                configureSpringSecurityHeaders(http);
                break;
            // Covers every method other than none.
            default:
                configureSpringSecurityHeaders(http);
                // The open paths must be listed before anyRequest, because Spring applies the
                // first matching rule and requires anyRequest to come last. Unauthenticated
                // requests to other paths go to Http401AuthenticationEntryPoint. The realm name
                // appears in the Basic challenge.
                http.csrf().disable().
                        authorizeRequests().
                        antMatchers(
                                "/",
                                "/js/**",
                                "/styles/**",
                                "/fonts/**",
                                "/images/**",
                                "/public/**",
                                "/wro.xml",
                                "/dev.less",
                                "/booting.html",
                                "/upgrading.html",
                                "/registration.html",
                                "/favicon.ico",
                                "/favicon.png",
                                "/api/internal/license/**",
                                "/productregistration",
                                "/xltest.js",
                                "/libs.js",
                                "/xltest.css"
                        ).permitAll().
                        anyRequest().fullyAuthenticated().
                        and().httpBasic().
                        authenticationEntryPoint(new Http401AuthenticationEntryPoint()).
                        realmName("XL TestView");
                break;
        }
    }

    // defaultsDisabled turns off Spring's default header set, so only the four headers named here
    // are written: X-Content-Type-Options, Strict-Transport-Security, X-XSS-Protection and
    // X-Frame-Options.
    private void configureSpringSecurityHeaders(HttpSecurity http) throws Exception {

        http.headers().defaultsDisabled().
                contentTypeOptions().
                and().
                httpStrictTransportSecurity().
                and().
                xssProtection().
                and().
                frameOptions();
    }

    // This bean is static because a placeholder configurer is a bean factory post-processor.
    // Spring must create it before this configuration class exists so that ${...} placeholders can
    // be resolved, including those from the users.conf property source.
    @Bean
    public static PropertySourcesPlaceholderConfigurer propertySourcesPlaceholderConfigurer() {
        return new PropertySourcesPlaceholderConfigurer();
    }

    // Spring calls this with the shared builder. The cases here must match the none/default split
    // in configure, or the URL rules and the provider would disagree.
    @Autowired
    public void configureGlobal(AuthenticationManagerBuilder auth) throws Exception {
        switch (getAuthenticationMethod()) {
            case none:
                // The anonymous provider accepts only anonymous tokens built with the same key,
                // here "_".
                auth.authenticationProvider(new AnonymousAuthenticationProvider("_"));
                break;
            case ldap:
                LOG.info("Enabling LDAP security");

                final String ldapUrl = config.getString("xlt.authentication.ldap.url");
                final String ldapUserDnPattern = config.getString("xlt.authentication.ldap.user-dn");
                // The null populator grants no authorities from LDAP. The URL rules above only
                // require authentication, not roles.
                final LdapAuthoritiesPopulator ldapAuthoritiesPopulator = new NullLdapAuthoritiesPopulator();

                // An empty user-dn setting switches to search mode, using the search base and
                // filter. Otherwise a pattern such as "uid={0},ou=people" binds directly, with {0}
                // replaced by the login name.
                if (Strings.isNullOrEmpty(ldapUserDnPattern)) {
                    final String ldapUserSearchBase = config.getString("xlt.authentication.ldap.user-search-base");
                    final String ldapUserSearchFilter = config.getString("xlt.authentication.ldap.user-search-filter");
                    auth.ldapAuthentication().
                            userSearchBase(ldapUserSearchBase).
                            ldapAuthoritiesPopulator(ldapAuthoritiesPopulator).
                            userSearchFilter(ldapUserSearchFilter).
                            contextSource().url(ldapUrl);
                } else {
                    auth.ldapAuthentication().
                            ldapAuthoritiesPopulator(ldapAuthoritiesPopulator).
                            userDnPatterns(ldapUserDnPattern).
                            contextSource().url(ldapUrl);
                }
                break;
            case file:
                LOG.info("Enabling simple file based security");
                final Properties users = new Properties();
                // try-with-resources closes the stream once the properties are loaded. Each entry
                // has the form username=password,authority[,enabled|disabled], for example
                // "tester=secret,ROLE_USER", which the in-memory manager turns into a user.
                try (InputStream usersStream = getClass().getResourceAsStream("/users.conf")) {
                    users.load(usersStream);
                }
                final InMemoryUserDetailsManager inMemoryUserDetailsManager = new InMemoryUserDetailsManager(users);
                auth.userDetailsService(inMemoryUserDetailsManager);
                break;
        }
    }
}
