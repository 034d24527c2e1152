/*
 * Runs the maintenance-mode filter inside a real Jetty server on a loopback port chosen at start,
 * and drives it with HttpURLConnection. Each request passes first through LoginFilter, which puts
 * the user and authority from the X-User header into the Spring Security context. It then passes
 * through the maintenance filter, configured with the server's default forbidden requests, and
 * reaches a servlet that always writes "done". The test switches the shared ServerState singleton
 * into maintenance mode, and stop() puts it back to RUNNING afterwards. The repository rule is
 * class-wide, so one Jackrabbit instance backs the permission enforcer for every test.
 */
package com.torrotro.deployit.jetty;

import com.google.common.io.CharStreams;
import com.torrotro.deployit.ServerConfiguration;
import com.torrotro.deployit.ServerState;
import com.torrotro.deployit.jcr.JackrabbitRepositoryRule;
import com.torrotro.deployit.security.PermissionEnforcer;
import com.torrotro.deployit.security.Role;
import com.torrotro.deployit.security.RoleService;
import com.torrotro.deployit.security.permission.PermissionHelper;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;

import static com.google.common.base.Charsets.UTF_8;
import static org.junit.Assert.assertEquals;

/**
 * The filter in a Jetty context on loopback, behind a filter that logs in the user and authority
 * named by the X-User header, as the security chain would.
 */
public class MaintenanceModeFilterTest {

    @ClassRule
    public static final JackrabbitRepositoryRule repository = new JackrabbitRepositoryRule();

    private Server server;
    private int port;

    @Before
    public void start() throws Exception {
        // The PermissionHelper is not stored, so only what its constructor does matters here. The
        // enforcer it wraps reads the shared repository and gets an empty role list for every
        // user.
        new PermissionHelper(new PermissionEnforcer(repository.getJcrTemplate(), new RoleService() {
            public List<Role> getRoles() {
                return Collections.emptyList();
            }

            public List<Role> getRolesFor(Authentication authentication) {
                return Collections.emptyList();
            }
        }));
        server = new Server(new InetSocketAddress("127.0.0.1", 0));
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/deployit");
        // LoginFilter is added before the maintenance filter, both on the same mapping, so the
        // authentication is already set when the maintenance filter checks the user.
        context.addFilter(new FilterHolder(new LoginFilter()), "/*", EnumSet.of(DispatcherType.REQUEST));
        FilterHolder maintenance = new FilterHolder(MaintenanceModeFilter.class);
        // The context root "/" and the default forbidden-request list are the maintenance filter's
        // only init parameters.
        maintenance.setInitParameter(MaintenanceModeFilter.PARAMETER_CONTEXT_ROOT, "/");
        maintenance.setInitParameter(MaintenanceModeFilter.PARAMETER_MAINTENANCE_FORBIDDEN_REQUEST, ServerConfiguration.DEFAULT_MAINTENANCE_FORBIDDEN_REQUESTS);
        context.addFilter(maintenance, "/*", EnumSet.of(DispatcherType.REQUEST));
        // This servlet answers every path with 200 and "done", so any other status in the test
        // comes from the filters.
        context.addServlet(new ServletHolder(new HttpServlet() {
            protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                resp.getWriter().write("done");
            }
        }), "/*");
        server.setHandler(context);
        server.start();
        port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    @After
    public void stop() throws Exception {
        // The mode is reset before the server stops. The singleton outlives this test, and other
        // tests would otherwise start in maintenance mode.
        ServerState.getInstance().setCurrentMode(ServerState.Mode.RUNNING);
        server.stop();
    }

    @Test
    public void inMaintenanceModeAForbiddenRequestOfANonAdminIsAnsweredWith503() throws IOException {
        // Trace for POST /deployit/task: 200 while running, and 503 for a ROLE_USER once in
        // maintenance. A GET to the same path still gets 200, so the default forbidden requests
        // cover that POST but not the GET. The admin role gets through with the POST.
        assertEquals(200, request("POST", "/deployit/task", "alice:ROLE_USER"));
        ServerState.getInstance().setCurrentMode(ServerState.Mode.MAINTENANCE);
        assertEquals(503, request("POST", "/deployit/task", "alice:ROLE_USER"));
        assertEquals(200, request("GET", "/deployit/task", "alice:ROLE_USER"));
        assertEquals(200, request("POST", "/deployit/task", "admin:" + PermissionEnforcer.ROLE_ADMIN));
    }

    private int request(String method, String path, String user) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("X-User", user);
        // getResponseCode returns 503 without throwing. The body of an error response is read from
        // getErrorStream, so the maintenance message is checked there.
        int status = connection.getResponseCode();
        if (status == 503) {
            assertEquals("Server is in MAINTENANCE mode (shutdown pending).", CharStreams.toString(new InputStreamReader(connection.getErrorStream(), UTF_8)));
        }
        return status;
    }

    private static class LoginFilter implements Filter {
        public void init(FilterConfig filterConfig) {
        }

        public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
            // The header is expected as "name:authority". A missing header or one without a colon
            // fails here with an exception rather than logging anyone in.
            String[] user = ((HttpServletRequest) request).getHeader("X-User").split(":");
            // The password is empty because no check is made; the token only carries the name and
            // the single authority.
            SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken(user[0], "", AuthorityUtils.createAuthorityList(user[1])));
            try {
                chain.doFilter(request, response);
            } finally {
                // Clearing in finally keeps the thread-local authentication from carrying over to
                // the next request Jetty handles on the same thread.
                SecurityContextHolder.clearContext();
            }
        }

        public void destroy() {
        }
    }
}
