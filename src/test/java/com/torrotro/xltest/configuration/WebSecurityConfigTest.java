/*
 * Starts a TestServer for each test in a temporary home, with demo data off and one authentication
 * method set by properties, then checks whether the info endpoint answers. Each server is stopped
 * in finally, so a failed assertion does not leave it running. The LDAP test also runs an
 * in-memory directory server that holds one user.
 */
package com.torrotro.xltest.configuration;

import com.torrotro.xltest.TestServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.net.InetAddress;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;

/**
 * The authentication methods other than the default (users.conf, see XLTestTest).
 */
public class WebSecurityConfigTest {

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @Test
    public void noneLetsRequestsInWithoutCredentials() throws Exception {
        // Properties are passed as alternating keys and values.
        TestServer server = new TestServer(home.getRoot(), "xlt.load.demo.data", "false", "xlt.authentication.method", "none");
        try {
            // With no credentials at all the request still gets 200.
            assertEquals(200, server.get("/api/v1/info", null).status);
        } finally {
            server.stop();
        }
    }

    @Test
    public void ldapChecksTheUserAgainstTheLdapServer() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        // Port 0 lets the directory pick a free port, which getListenPort reads back when the
        // server URL is built.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("loopback", InetAddress.getLoopbackAddress(), 0, null));
        InMemoryDirectoryServer ldap = new InMemoryDirectoryServer(config);
        ldap.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
        ldap.add("dn: ou=people,dc=example,dc=com", "objectClass: organizationalUnit", "ou: people");
        ldap.add("dn: uid=ann,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: ann", "cn: Ann", "sn: Lee", "userPassword: secret");
        ldap.startListening();
        TestServer server = null;
        try {
            // The user DN pattern puts the login name in place of {0}, under the base DN given in
            // the URL.
            server = new TestServer(home.getRoot(), "xlt.load.demo.data", "false", "xlt.authentication.method", "ldap",
                    "xlt.authentication.ldap.url", "ldap://127.0.0.1:" + ldap.getListenPort() + "/dc=example,dc=com",
                    "xlt.authentication.ldap.user-dn", "uid={0},ou=people");
            assertEquals(200, server.get("/api/v1/info", "ann:secret").status);
            // A wrong password for the same user gets 401.
            assertEquals(401, server.get("/api/v1/info", "ann:wrong").status);
        } finally {
            if (server != null) {
                server.stop();
            }
            // The directory is shut down after the server, even when starting the server failed.
            ldap.shutDown(true);
        }
    }
}
