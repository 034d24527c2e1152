/*
 * Starts one ModeShape repository for the whole class in a temporary folder and tests
 * JcrRepositoryService against it. The areas covered are reads at varying depth, refused stale
 * updates, createOrUpdate, search, move, rename and copy, reference and containment rules on
 * delete, change sets, encrypted storage of passwords, license transactions and audit logging. The
 * repository, the template, the license recording lists and the audit appender are static and
 * shared. CIs are never removed between tests, so each test uses its own CI names, and the license
 * checks compare list sizes before and after rather than absolute counts.
 */
package com.torrotro.deployit.repository;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.io.Files;
import com.torrotro.deployit.XlpRepositoryConfig;
import com.torrotro.deployit.booter.local.LocalBooter;
import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.jcr.JcrCallback;
import com.torrotro.deployit.jcr.JcrTemplate;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.repository.testtypes.Account;
import com.torrotro.deployit.util.DeployitKeys;
import com.torrotro.deployit.util.GuavaFiles;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.license.service.LicenseServiceImpl;
import com.torrotro.license.service.LicenseTransaction;
import com.torrotro.xlplatform.jcr.ModeShapeRepositoryFactoryBean;
import com.torrotro.xlplatform.repository.RepositoryConfigurationSource;
import com.torrotro.xltest.domain.Dashboard;
import com.torrotro.xltest.domain.DashboardTile;

import java.io.File;
import java.util.List;
import java.util.Set;

import javax.jcr.Credentials;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.LoggerFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The repository service as AbstractContextConfig builds it, over ModeShape with repository.json in a
 * temporary repository folder.
 */
public class JcrRepositoryServiceTest {

    private static File dir;
    private static ModeShapeRepositoryFactoryBean factory;
    private static JcrTemplate jcrTemplate;
    private static JcrRepositoryService repository;
    /**
     * Every license transaction the service starts, in order, recorded by the license service
     * subclass below. rolledBack collects those handed to rollback, and the license test compares
     * the two lists.
     */
    private static final List<LicenseTransaction> started = Lists.newArrayList();
    private static final List<LicenseTransaction> rolledBack = Lists.newArrayList();
    /**
     * Collects events logged to the "audit.repository" logger across all tests of the class;
     * startRepository starts it and attaches it.
     */
    private static final ListAppender<ILoggingEvent> audit = new ListAppender<ILoggingEvent>();

    @BeforeClass
    public static void startRepository() throws Exception {
        LocalBooter.boot();
        dir = Files.createTempDir();
        // The repository path is given as a system property set before the factory is created.
        // stopRepository clears it again, so it points at this class's temporary folder only for
        // this run.
        System.setProperty("jcr.repository.path", new File(dir, "repository").getPath());
        XlpRepositoryConfig config = new XlpRepositoryConfig("xlt", new Supplier<char[]>() {
            public char[] get() {
                return "admin".toCharArray();
            }
        }, new RepositoryConfigurationSource("repository.json"));
        factory = new ModeShapeRepositoryFactoryBean(config);
        factory.afterPropertiesSet();
        // The template logs in with the credentials of the same config, whose password supplier
        // returns "admin".
        jcrTemplate = new JcrTemplate(factory.getObject(), (Credentials) config.credentials().get());

        // Unlike JackrabbitRepositoryRule, this class derives its key with
        // DeployitKeys.getPasswordEncryptionKey from "keyStorePassword" instead of using the
        // default key.
        PasswordEncrypter.init(DeployitKeys.getPasswordEncryptionKey("keyStorePassword"));
        // The anonymous subclass keeps the license behaviour through super calls and only records
        // each started and rolled-back transaction. A rollback is recorded before it is passed on.
        LicenseServiceImpl licenseService = new LicenseServiceImpl(new File(dir, "no.lic").getPath(), "XL TestView", "3") {
            public LicenseTransaction startTransaction() {
                LicenseTransaction transaction = super.startTransaction();
                started.add(transaction);
                return transaction;
            }

            public void rollbackTransaction(LicenseTransaction transaction) {
                rolledBack.add(transaction);
                super.rollbackTransaction(transaction);
            }
        };
        repository = new JcrRepositoryService(jcrTemplate, PasswordEncrypter.getInstance(), licenseService);
        repository.initializeLicenseValidator();

        // A logback appender only records after start(). The slf4j logger is cast to the logback
        // Logger because the slf4j interface has no addAppender.
        audit.start();
        ((Logger) LoggerFactory.getLogger("audit.repository")).addAppender(audit);
    }

    @AfterClass
    public static void stopRepository() throws Exception {
        // The factory is destroyed before the folder holding the repository is deleted, and the
        // system property is cleared so it does not reach later test classes.
        factory.destroy();
        System.clearProperty("jcr.repository.path");
        GuavaFiles.deleteRecursively(dir);
    }

    /**
     * Builds an unsaved Account under Infrastructure. Only the title is set; each test stores it
     * itself.
     */
    private static Account account(String name, String title) {
        Account account = Type.valueOf(Account.class).getDescriptor().newInstance("Infrastructure/" + name);
        account.setProperty("title", title);
        return account;
    }

    @Test
    public void theRepositoryStartsWithTheRootCis() {
        // A new repository already holds root CIs such as Configuration and Applications before
        // any test creates anything.
        assertEquals(Type.valueOf("internal.Root"), repository.read("Configuration").getType());
        assertTrue(repository.exists("Applications"));
    }

    @Test
    public void readsACreatedCiToTheDepthAskedFor() {
        Account peer = account("readPeer", "the peer");
        Account account = account("read", "the account");
        account.setProperty("peer", peer);
        // Both the key and the value contain '=' and a backslash, so the map must survive storage
        // with such characters unchanged.
        account.setProperty("settings", ImmutableMap.of("a=b\\c", "x=y"));
        // Account and peer are created in one call, with the referrer listed before the CI it
        // refers to.
        repository.create(account, peer);

        Account full = repository.read("Infrastructure/read");
        assertEquals("the account", full.getProperty("title"));
        assertEquals(ImmutableMap.of("a=b\\c", "x=y"), full.getProperty("settings"));
        assertEquals("the peer", ((Account) full.getProperty("peer")).getProperty("title"));
        // Depth trace: a default read loads the peer with its title. Depth 1 returns the peer
        // without its title. Depth 0 leaves even the account's own title null.
        assertNull(((Account) repository.read("Infrastructure/read", 1).getProperty("peer")).getProperty("title"));
        assertNull(repository.read("Infrastructure/read", 0).getProperty("title"));
    }

    @Test
    public void anUpdateOfACiReadBeforeTheLastUpdateIsRefused() {
        repository.create(account("token", "first"));
        // Two copies are read before either is changed, so both carry the same stored state.
        Account one = repository.read("Infrastructure/token");
        Account other = repository.read("Infrastructure/token");
        one.setProperty("title", "second");
        repository.update(one);
        other.setProperty("title", "third");
        try {
            // The second copy was read before the first update was stored. Its update must fail
            // with ItemConflictException, and the stored title stays "second".
            repository.update(other);
            fail();
        } catch (ItemConflictException expected) {
        }
        assertEquals("second", repository.read("Infrastructure/token").getProperty("title"));
    }

    @Test
    public void createOrUpdateCreatesTheNewAndUpdatesTheExisting() {
        repository.create(account("existing", "old"));
        // One call mixes an existing id with a new one: "existing" is updated to "new" and "fresh"
        // is created.
        repository.createOrUpdate(account("existing", "new"), account("fresh", "fresh"));
        assertEquals("new", repository.read("Infrastructure/existing").getProperty("title"));
        assertEquals("fresh", repository.read("Infrastructure/fresh").getProperty("title"));
    }

    @Test
    public void searchesByTypeParentNameAndProperty() {
        repository.create(account("searchA", "wanted"), account("searchB", "other"));
        Dashboard dashboard = Type.valueOf(Dashboard.class).getDescriptor().newInstance("Configuration/searchDashboard");
        repository.create(dashboard);

        // Filtering by the Account type returns both accounts but not the dashboard, while
        // filtering by parent Configuration does return the dashboard.
        List<String> accounts = ids(repository.list(new SearchParameters().setType(Type.valueOf(Account.class))));
        assertTrue(accounts.containsAll(Lists.newArrayList("Infrastructure/searchA", "Infrastructure/searchB")));
        assertFalse(accounts.contains("Configuration/searchDashboard"));
        assertTrue(ids(repository.list(new SearchParameters().setParent("Configuration"))).contains("Configuration/searchDashboard"));
        // The name search is compared as a whole list, so it relies on no other test in the class
        // creating a CI named "searchA".
        assertEquals(Lists.newArrayList("Infrastructure/searchA"), ids(repository.list(new SearchParameters().setName("searchA"))));
        // listEntities combines the type filter with a property filter and returns CIs rather than
        // data, so only the account titled "wanted" matches.
        List<Account> found = repository.listEntities(new SearchParameters().setType(Type.valueOf(Account.class)).addProperty("title", "wanted"));
        assertEquals(1, found.size());
        assertEquals("Infrastructure/searchA", found.get(0).getId());
    }

    /**
     * Reduces search results to their ids so the assertions can compare plain strings.
     */
    private static List<String> ids(List<ConfigurationItemData> cis) {
        List<String> ids = Lists.newArrayList();
        for (ConfigurationItemData ci : cis) {
            ids.add(ci.getId());
        }
        return ids;
    }

    @Test
    public void movesRenamesAndCopies() {
        repository.create(account("moving", "moved"));
        // The chain is a move to a new path, a rename that changes only the last segment, then a
        // copy. The first two paths are gone afterwards, and both the renamed and the copied CI
        // keep the title "moved".
        repository.move("Infrastructure/moving", "Infrastructure/moved");
        repository.rename("Infrastructure/moved", "renamed");
        repository.copy("Infrastructure/renamed", "Infrastructure/copied");

        assertFalse(repository.exists("Infrastructure/moving"));
        assertFalse(repository.exists("Infrastructure/moved"));
        assertEquals("moved", repository.read("Infrastructure/renamed").getProperty("title"));
        assertEquals("moved", repository.read("Infrastructure/copied").getProperty("title"));
    }

    @Test
    public void aReferencedCiIsNotDeletedUntilItsReferrerIs() {
        Account target = account("target", "t");
        Account referrer = account("referrer", "r");
        referrer.setProperty("peer", target);
        repository.create(target, referrer);
        try {
            // The target is still referenced through the referrer's peer property, so deleting it
            // alone must fail with ItemInUseException and leave it in place.
            repository.delete("Infrastructure/target");
            fail();
        } catch (ItemInUseException expected) {
        }
        assertTrue(repository.exists("Infrastructure/target"));

        // Deleting the referrer and the target in the same call succeeds.
        repository.delete("Infrastructure/referrer", "Infrastructure/target");
        assertFalse(repository.exists("Infrastructure/target"));
    }

    @Test
    public void aContainedCiIsDeletedFromItsParentsList() {
        // The tiles are created by path under the dashboard. dashboardTiles is a containment list,
        // so the tiles become the dashboard's list entries.
        Dashboard dashboard = Type.valueOf(Dashboard.class).getDescriptor().newInstance("Configuration/tiled");
        DashboardTile first = Type.valueOf(DashboardTile.class).getDescriptor().newInstance("Configuration/tiled/first");
        DashboardTile second = Type.valueOf(DashboardTile.class).getDescriptor().newInstance("Configuration/tiled/second");
        repository.create(dashboard, first, second);

        // Deleting one tile also removes it from the parent's list, which then holds only
        // "second".
        repository.delete("Configuration/tiled/first");
        List<DashboardTile> tiles = ((Dashboard) repository.read("Configuration/tiled")).getDashboardTiles();
        assertEquals(1, tiles.size());
        assertEquals("Configuration/tiled/second", tiles.get(0).getId());

        // Deleting the parent takes its remaining contained tile with it.
        repository.delete("Configuration/tiled");
        assertFalse(repository.exists("Configuration/tiled/second"));
    }

    @Test
    public void aNestedCiWithoutItsParentIsRefused() {
        try {
            // The tile's parent path was never created, so the create is refused with
            // Checks.IncorrectArgumentException.
            repository.create(Type.valueOf(DashboardTile.class).getDescriptor().newInstance("Configuration/noDashboard/tile"));
            fail();
        } catch (Checks.IncorrectArgumentException expected) {
            assertTrue(expected.getMessage().endsWith("The parent does not exist"));
        }
    }

    @Test
    public void aChangeSetIsAppliedAsAWhole() {
        repository.create(account("csUpdate", "old"), account("csDelete", "gone"));
        // The change set collects a create, an update and a delete, and execute applies all three.
        // The update uses a newly built Account, not one read back from the repository.
        ChangeSet changeSet = new ChangeSet();
        changeSet.create(account("csCreate", "new"));
        changeSet.update(account("csUpdate", "updated"));
        changeSet.delete("Infrastructure/csDelete");
        repository.execute(changeSet);

        assertEquals("new", repository.read("Infrastructure/csCreate").getProperty("title"));
        assertEquals("updated", repository.read("Infrastructure/csUpdate").getProperty("title"));
        assertFalse(repository.exists("Infrastructure/csDelete"));
    }

    @Test
    public void passwordsAreStoredEncryptedAndReadBackPlain() {
        Account account = account("secret", "s");
        account.setProperty("password", "p4ss");
        account.setProperty("tokens", Sets.newHashSet("t0ken"));
        repository.create(account);

        // The callback reads the raw JCR node in its own session, bypassing the service, so it
        // sees the values as stored. tokens is multi-valued, and only its first value is checked.
        String[] stored = jcrTemplate.execute(new JcrCallback<String[]>() {
            public String[] doInJcr(Session session) throws RepositoryException {
                javax.jcr.Node node = session.getNode("/Infrastructure/secret");
                return new String[]{node.getProperty("password").getString(), node.getProperty("tokens").getValues()[0].getString()};
            }
        });
        // Both the password and the token are stored with the "{aes}" prefix.
        assertTrue(stored[0].startsWith("{aes}"));
        assertTrue(stored[1].startsWith("{aes}"));

        Account read = repository.read("Infrastructure/secret");
        assertEquals("p4ss", read.getProperty("password"));
        // Both sides are copied into HashSets so the comparison does not depend on the set type
        // the read returns.
        assertEquals(Sets.newHashSet("t0ken"), Sets.newHashSet((Set<String>) read.getProperty("tokens")));
    }

    @Test
    public void eachChangeRunsInALicenseTransactionThatAFailureRollsBack() {
        // The transaction for this create is expected at index "before" in started. A successful
        // create must not show up in rolledBack.
        int before = started.size();
        repository.create(account("licensed", "l"));
        assertEquals(before + 1, started.size());
        assertFalse(rolledBack.contains(started.get(before)));

        try {
            repository.create(account("licensed", "again"));
            fail();
        } catch (ItemAlreadyExistsException expected) {
        }
        // A duplicate create fails with ItemAlreadyExistsException. The last transaction started
        // must be the very object last rolled back.
        assertSame(started.get(started.size() - 1), rolledBack.get(rolledBack.size() - 1));
    }

    @Test
    public void eachChangeIsWrittenToTheAuditLog() {
        repository.create(account("audited", "a"));
        repository.delete("Infrastructure/audited");
        // The audit appender holds events from every test in the class, so the checks use contains
        // rather than comparing the whole list.
        List<String> messages = Lists.newArrayList();
        for (ILoggingEvent event : audit.list) {
            messages.add(event.getFormattedMessage());
        }
        // The expected messages begin with "null"; no security context is set anywhere in this
        // class. Passing messages.toString() as the assertion message prints every captured
        // message when the check fails.
        assertTrue(messages.toString(), messages.contains("null - Created CIs [Infrastructure/audited]"));
        assertTrue(messages.toString(), messages.contains("null - Deleted CIs [Infrastructure/audited]"));
    }
}
