/*
 * main runs a fixed sequence of steps, and step prints a header before each one. Setup writes
 * conf/server.conf, and the ServerConfiguration loaded from it then feeds the Jackrabbit
 * repository, the Jetty filter and the recovery. One repository is opened through startRepository
 * and used for CIs, history, permissions and a hand-built node. It is then closed, and only after
 * Recovery is it reopened to show that node's mixins. The security context set by login is global,
 * so the enforcer calls in main and the requests on Jetty's threads both run as the last user
 * logged in. The results step and the dashboard step work on their own files and on an
 * Elasticsearch node.
 */
package com.torrotro.deployit;

import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Lists;
import com.google.common.io.Files;
import com.torrotro.deployit.booter.local.LocalBooter;
import com.torrotro.deployit.jcr.JackrabbitRepositoryFactoryBean;
import com.torrotro.deployit.jcr.JcrCallback;
import com.torrotro.deployit.jcr.JcrTemplate;
import com.torrotro.deployit.jetty.MaintenanceModeFilter;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.repository.ConfigurationItemCloner;
import com.torrotro.deployit.repository.ConfigurationItemRevision;
import com.torrotro.deployit.repository.HistoryService;
import com.torrotro.deployit.repository.JcrHistoryService;
import com.torrotro.deployit.repository.JcrRepositoryService;
import com.torrotro.deployit.repository.testtypes.Account;
import com.torrotro.deployit.security.PermissionEditor;
import com.torrotro.deployit.security.PermissionEnforcer;
import com.torrotro.deployit.security.PermissionLister;
import com.torrotro.deployit.security.Role;
import com.torrotro.deployit.security.RoleService;
import com.torrotro.deployit.security.permission.PermissionHelper;
import com.torrotro.deployit.security.permission.PlatformPermissions;
import com.torrotro.deployit.service.comparison.Comparator;
import com.torrotro.deployit.setup.Setup;
import com.torrotro.deployit.util.DeployitKeys;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.license.service.LicenseServiceImpl;
import com.torrotro.overthere.OverthereFile;
import com.torrotro.xlplatform.repository.RepositoryConfigurationSource;
import com.torrotro.xlt.plugin.api.resultparser.TestResultParserDriver;
import com.torrotro.xlt.plugin.api.resultparser.TestResultParserDriverTest;
import com.torrotro.xlt.plugin.api.testrun.Event;
import com.torrotro.xlt.plugin.api.testrun.EventValidator;
import com.torrotro.xlt.plugin.api.testrun.InvalidEventException;
import com.torrotro.xltest.bol.DashboardCombination;
import com.torrotro.xltest.bol.DashboardCombinationCreator;
import com.torrotro.xltest.cucumber.CucumberTestTool;
import com.torrotro.xltest.elasticsearch.ElasticSearchClientFactoryBean;
import com.torrotro.xltest.repository.TestRunsRepositoryImpl;
import com.torrotro.xltest.repository.TestToolRepository;
import com.torrotro.xltest.service.EventRepository;
import com.torrotro.xltest.service.EventRepositoryImpl;
import com.torrotro.xltest.service.TestResultLocator;
import com.torrotro.xltest.utils.OverthereFileComparator;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.UUID;

import javax.crypto.SecretKey;
import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;
import javax.jcr.nodetype.NodeType;
import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.joda.time.DateTime;
import org.springframework.core.io.FileSystemResource;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;

import static com.torrotro.xltest.domain.Event.props;

/**
 * Runs the parts of the platform library (com.torrotro.deployit, com.torrotro.xlplatform), the
 * plugin API (com.torrotro.xlt.plugin.api) and the dashboard combination (com.torrotro.xltest.bol)
 * that the server does not call. Start it from a terminal in an empty
 * directory: it works there as in a server home (conf/, repository/, log/), and the recovery at
 * the end asks for "yes" on the console. The CIs are of the test type test.Account.
 */
public class PlatformLibraryExample {

    /**
     * Product name given to both Setup runs and to the license service.
     */
    private static final String PRODUCT = "XL TestView";
    /**
     * Id of the stored CI used by the history, comparison and clone steps; its trailing "web"
     * gives it port 80 in account.
     */
    private static final String WEB = "Infrastructure/web";

    /**
     * The steps share state and must stay in this order: the repository can only open after setup
     * has written the configuration, and Recovery runs last, after every handle on the repository
     * has been destroyed.
     */
    public static void main(String[] args) throws Exception {
        // A server home has its conf folder; the setup writes the key store and the configuration there.
        new File("conf").mkdirs();
        ServerConfigFile configFile = new ServerConfigFile(new File("conf", "server.conf"));

        step("Setup wizard answered on standard input: simple setup, admin password, new repository and password-encryption key");
        InputStream stdin = System.in;
        // Setup reads its answers from standard input, so a fixed script of replies replaces
        // System.in for this first run. The real console is put back right after it, because the
        // Recovery at the end reads its confirmation from the console.
        System.setIn(new ByteArrayInputStream("yes\nadm1n\nadm1n\nyes\nyes\nk3y\nk3y\nyes\n".getBytes(Charsets.UTF_8)));
        new Setup(PRODUCT, configFile, new ServerLaunchOptions()).run();
        System.setIn(stdin);
        // Derives the key from the same encryption password that the scripted answers gave the
        // wizard.
        SecretKey key = DeployitKeys.getPasswordEncryptionKey("k3y");
        // The key length is reported in bits: an encoded key of 16 bytes prints as 128-bit.
        System.out.println("conf/repository-keystore.jceks holds the " + key.getEncoded().length * 8 + "-bit " + key.getAlgorithm() + " key for the passwords in the repository");

        step("Reinitialize (-reinitialize -force)");
        ServerLaunchOptions reinitialize = new ServerLaunchOptions();
        reinitialize.setReinitialize(true);
        reinitialize.setForce(true);
        new Setup(PRODUCT, configFile, reinitialize).run();
        // The configuration is loaded only after the reinitializing run, so it reflects what that
        // run left in server.conf.
        ServerConfiguration config = configFile.loadConfig();

        LocalBooter.boot();
        JackrabbitRepositoryFactoryBean factory = startRepository(config);
        // The admin password comes from the loaded configuration, the same supplier that
        // startRepository hands to the repository config.
        JcrTemplate jcr = new JcrTemplate(factory.getObject(), new SimpleCredentials("admin", config.getAdminPasswordSupplier().get()));
        JcrRepositoryService repository = new JcrRepositoryService(jcr, PasswordEncrypter.getInstance(), new LicenseServiceImpl(new File("conf", "no.lic").getPath(), PRODUCT, "1"));
        repository.initializeLicenseValidator();

        step("History of a CI");
        repository.create(account(WEB, "web server", "s3cret"));
        // Each pass reads the CI afresh before updating it, so after one create and two updates
        // the stored CI ends with the title "web server (3)".
        for (String title : Arrays.asList("web server (2)", "web server (3)")) {
            Account web = repository.read(WEB);
            web.setProperty("title", title);
            repository.update(web);
        }
        HistoryService history = new JcrHistoryService(jcr, PasswordEncrypter.getInstance());
        List<ConfigurationItemRevision> revisions = history.getVersionRevisions(WEB);
        for (ConfigurationItemRevision revision : revisions) {
            System.out.println("revision " + revision.getRevisionId() + " of " + revision.getCreatedAt().getTime() + " by " + revision.getUsername());
        }
        // The label and the lookup by label both use the first entry of the list, so
        // readRevisionByLabel prints the title of the same revision as the line before.
        String first = revisions.get(0).getRevisionId();
        System.out.println("revision " + first + " has title " + history.readRevision(WEB, first).getProperty("title"));
        history.labelRevision(WEB, first, "installed");
        System.out.println("the revision labelled installed has title " + history.readRevisionByLabel(WEB, "installed").getProperty("title"));

        step("Comparing two CIs");
        // Reread so the comparison and the clone use the stored state with the last title; db is
        // built in memory only and is never stored.
        Account web = repository.read(WEB);
        Account db = account("Infrastructure/db", "database", "0ther");
        System.out.println(new Comparator().compare(web, Collections.<ConfigurationItem>singletonList(db)));

        step("Shallow clone");
        // Only the copy's id, title and settings are printed; the settings map comes from account.
        Account clone = ConfigurationItemCloner.cloneShallow(web);
        System.out.println(clone.getId() + " cloned: title " + clone.getProperty("title") + ", settings " + clone.getProperty("settings"));

        step("Granting and checking a permission");
        final Role admins = new Role(1, "admins");
        // getRolesFor matches authority strings against the role name. An authentication carrying
        // "admins" gets the single admins role, and any other gets an empty list, whatever the
        // user name.
        RoleService roles = new RoleService() {
            public List<Role> getRoles() {
                return Collections.singletonList(admins);
            }

            public List<Role> getRolesFor(Authentication authentication) {
                for (GrantedAuthority authority : authentication.getAuthorities()) {
                    if (authority.getAuthority().equals(admins.getName())) {
                        return getRoles();
                    }
                }
                return Collections.emptyList();
            }
        };
        // Grants ADMIN to admins on "global" before any check, since the enforcer below is built
        // on the same JcrTemplate and role service.
        new PermissionEditor(jcr, roles).editPermissions("global", ImmutableMultimap.of(admins, PlatformPermissions.ADMIN));
        System.out.println("permissions of role admins: " + new PermissionLister(jcr, repository).listPermissions(admins));
        PermissionEnforcer enforcer = new PermissionEnforcer(jcr, roles);
        // One security context for all threads, so the filter on Jetty's threads sees the login.
        SecurityContextHolder.setStrategyName(SecurityContextHolder.MODE_GLOBAL);
        // alice's authority is "admins", so the role service maps her to the admins role; bob's
        // "viewers" maps to no role.
        login("alice", "admins");
        System.out.println("alice (admins) is admin: " + enforcer.isCurrentUserAdmin());
        login("bob", "viewers");
        System.out.println("bob (viewers) is admin: " + enforcer.isCurrentUserAdmin());

        step("Maintenance filter in Jetty on 127.0.0.1");
        new PermissionHelper(enforcer);
        // Jetty binds port 0, so the system picks a free port, and the real port is read back from
        // the first connector.
        Server server = startJetty(config);
        int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        // The same request is sent three times, changing only the server mode and the logged-in
        // user, so the status codes show what the filter lets through.
        System.out.println("running: bob POST /deployit/task -> " + post(port, "/deployit/task"));
        ServerState.getInstance().setCurrentMode(ServerState.Mode.MAINTENANCE);
        System.out.println("maintenance: bob POST /deployit/task -> " + post(port, "/deployit/task"));
        login("alice", "admins");
        System.out.println("maintenance: alice POST /deployit/task -> " + post(port, "/deployit/task"));
        server.stop();

        // A CI node written without its mixins, for the recovery at the end.
        jcr.execute(new JcrCallback<Object>() {
            public Object doInJcr(Session session) throws RepositoryException {
                // Only this one mixin and the type property are set; the listing after Recovery
                // prints what the node carries at that point.
                Node legacy = session.getNode("/Infrastructure").addNode("legacy");
                legacy.addMixin("deployit:configurationItem");
                legacy.setProperty("$configuration.item.type", "test.Account");
                session.save();
                return null;
            }
        });
        // The repository is shut down here, before Recovery opens the same repository directory; a
        // fresh factory is started afterwards.
        factory.destroy();

        step("Test results on this machine, located, parsed into runs and validated");
        File results = new File("results");
        results.mkdirs();
        for (String day : Arrays.asList("monday", "tuesday")) {
            // Two files of two lines each, a test name and a result separated by a comma, for the
            // line parser below.
            Files.write("login,PASSED\nsearch,FAILED\n", new File(results, day + ".txt"), Charsets.UTF_8);
        }
        // A TreeSet with this comparator keeps the located files ordered by path, monday.txt
        // before tuesday.txt, and keeps one file per path.
        SortedSet<OverthereFile> files = new TreeSet<OverthereFile>(new OverthereFileComparator());
        files.addAll(new TestResultLocator(new TestToolRepository()).forHost("overthere.LocalHost", null, null, null, null)
                .forTestTool(CucumberTestTool.NAME).locate(results.getAbsolutePath(), "*.txt"));
        // run returns the events grouped per run. Each group is validated as a whole, and its
        // first event supplies the run id and the specification name that are printed.
        for (List<Event> run : new TestResultParserDriver(TestResultParserDriverTest.LINE_PARSER).run(files, "shop")) {
            EventValidator.validateRun(run);
            System.out.println("run " + run.get(0).getTestRunId() + " of " + run.get(0).getTestSpecificationName() + ": " + run.size() + " valid events");
        }
        try {
            // An event carrying just a result is given to the validator on its own; if it is
            // refused, the exception carries the event and the reason.
            EventValidator.validateEvent(Event.create(Event.TYPE_FUNCTIONAL_RESULT, Event.RESULT, "PASSED"));
        } catch (InvalidEventException e) {
            System.out.println("refused " + e.getEvent() + ": " + e.getMessage());
        }

        step("Dashboard combination for a day");
        dashboardCombination();

        step("Recovery of the repository");
        try {
            // An IllegalStateException from Recovery is printed and ends main, so the repository
            // is not reopened.
            new Recovery(new ServerLaunchOptions(), configFile).run();
        } catch (IllegalStateException e) {
            System.out.println(e.getMessage());
            return;
        }
        // Reopened with a new factory on the same home directory to list the mixins that the
        // legacy node has after recovery.
        factory = startRepository(config);
        Session session = factory.getObject().login(new SimpleCredentials("admin", config.getAdminPasswordSupplier().get()));
        for (NodeType mixin : session.getNode("/Infrastructure/legacy").getMixinNodeTypes()) {
            System.out.println("Infrastructure/legacy has mixin " + mixin.getName());
        }
        session.logout();
        factory.destroy();
    }

    private static void step(String title) {
        // Starts each header on a new line after a blank one.
        System.out.println("\n=== " + title);
    }

    private static Account account(String id, String title, String password) {
        // The CI comes from its type descriptor, so the id is set at creation and the properties
        // after it.
        Account account = Type.valueOf(Account.class).getDescriptor().newInstance(id);
        account.setProperty("title", title);
        account.setProperty("password", password);
        // The port is chosen by id: "Infrastructure/web" ends with "web" and gets "80", while
        // "Infrastructure/db" gets "5432".
        account.setProperty("settings", ImmutableMap.of("port", id.endsWith("web") ? "80" : "5432"));
        return account;
    }

    private static JackrabbitRepositoryFactoryBean startRepository(ServerConfiguration config) throws Exception {
        // Builds the repository config from the configured admin password and
        // jackrabbit-repository.xml, with the home directory taken from the server configuration.
        JackrabbitRepositoryFactoryBean factory = new JackrabbitRepositoryFactoryBean(new XlpRepositoryConfig("deployit", config.getAdminPasswordSupplier(), new RepositoryConfigurationSource("jackrabbit-repository.xml")));
        factory.setHomeDir(new FileSystemResource(config.getJcrRepositoryPath()));
        // afterPropertiesSet starts the repository; main calls getObject only after it.
        factory.afterPropertiesSet();
        return factory;
    }

    private static void login(String user, String role) {
        // Empty credentials and one authority named after the role; with the global strategy, this
        // replaces the authentication for every thread.
        SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken(user, "", AuthorityUtils.createAuthorityList(role)));
    }

    private static Server startJetty(ServerConfiguration config) throws Exception {
        Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/deployit");
        // The filter covers every path of the /deployit context for plain requests, and takes its
        // context root and its list of forbidden requests from the server configuration.
        FilterHolder filter = context.addFilter(MaintenanceModeFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
        filter.setInitParameter(MaintenanceModeFilter.PARAMETER_CONTEXT_ROOT, config.getWebContextRoot());
        filter.setInitParameter(MaintenanceModeFilter.PARAMETER_MAINTENANCE_FORBIDDEN_REQUEST, config.getMaintenanceForbiddenRequests());
        context.addServlet(new ServletHolder(new HttpServlet() {
            // Any method that reaches the servlet gets "done" with the default status 200, so any
            // other code means the filter answered first.
            protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                resp.getWriter().write("done");
            }
        }), "/*");
        server.setHandler(context);
        server.start();
        return server;
    }

    private static int post(int port, String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        connection.setRequestMethod("POST");
        // No body is sent; getResponseCode returns error codes such as 4xx or 5xx rather than
        // throwing, so each call yields a number to print.
        return connection.getResponseCode();
    }

    /**
     * A day of FitNesse jobs: results of two test sets and a timed-out job of the whole suite
     * between them.
     */
    private static void dashboardCombination() throws Exception {
        // An Elasticsearch node that stores its data under the events directory;
        // afterPropertiesSet must run before getObject.
        ElasticSearchClientFactoryBean node = new ElasticSearchClientFactoryBean();
        node.setPathData("events");
        node.afterPropertiesSet();
        EventRepository events = new EventRepositoryImpl(node.getObject());
        TestRunsRepositoryImpl testRuns = new TestRunsRepositoryImpl(events);
        UUID run = UUID.randomUUID();
        // Events sit at whole hours after midnight of a fixed day: with hour at 3,600,000 ms, the
        // start is day + 32,400,000 and the last result is day + 43,200,000.
        long day = new DateTime(2015, 12, 15, 0, 0).getMillis();
        long hour = 3600000L;
        events.insert(Lists.newArrayList(
                new com.torrotro.xltest.domain.Event(run, "executionStarted", props("timestamp", day + 9 * hour, "testSpecification", "bol")),
                new com.torrotro.xltest.domain.Event(run, "result", props("timestamp", day + 10 * hour, "testset", "FrontPage.Shop.Search", "result", "pass")),
                new com.torrotro.xltest.domain.Event(run, "jobStatus", props("timestamp", day + 11 * hour, "testset", "FrontPage.Shop", "status", "finished", "reason", "timeout")),
                new com.torrotro.xltest.domain.Event(run, "result", props("timestamp", day + 12 * hour, "testset", "FrontPage.Shop.Login", "result", "pass"))));
        // Elasticsearch shows new documents to searches only after a refresh, so the index is
        // refreshed before the run is read back.
        testRuns.refreshIndex();
        // The run is read back by id and combined with a filter of testset "Shop".
        DashboardCombination combination = new DashboardCombinationCreator(testRuns).getDashboardCombination(testRuns.getTestRun(run), ImmutableMap.of("testset", "Shop"), true);
        for (com.torrotro.xltest.domain.Event event : combination.getEvents()) {
            // Result events print their result, and the job status event prints its reason.
            System.out.println(event.get("testset") + ": " + (event.hasProperty("result") ? event.get("result") : event.get("reason")));
        }
        System.out.println("days with jobs before and after: " + combination.getPreviousDate() + ", " + combination.getNextDate());
        node.destroy();
    }
}
