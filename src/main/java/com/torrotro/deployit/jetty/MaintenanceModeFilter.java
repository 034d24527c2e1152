/*
 * Rejects with status 503 the requests that authenticated non-admin users make while the
 * ServerState singleton reports maintenance mode, when the request URI and HTTP method match a
 * configured forbidden entry. init reads the context root and a comma-separated list of
 * path:method entries once, and turns them into PathAndMethod rules prefixed with that root.
 * doFilter then checks the server mode and Spring Security's current authentication on every
 * request before scanning those rules. Requests outside maintenance mode, with no authentication,
 * from admins or matching no rule go on down the chain.
 */
package com.torrotro.deployit.jetty;

import com.torrotro.deployit.ServerState;
import com.torrotro.deployit.security.permission.PermissionHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * This filter is responsible for checking incoming requests. While the server is in maintenance mode, requests from
 * authenticated non-admin users that match one of the configured forbidden paths and methods are rejected with
 * status 503. All other requests are passed on.
 */
public class MaintenanceModeFilter implements Filter {
    /**
     * Init parameter holding the forbidden entries, e.g. "task:POST, repository:*"; each path is
     * relative to the context root.
     */
    public static final String PARAMETER_MAINTENANCE_FORBIDDEN_REQUEST = "maintenance.forbidden_paths";
    public static final String PARAMETER_CONTEXT_ROOT = "maintenance.context_root";

    private static final Logger logger = LoggerFactory.getLogger(MaintenanceModeFilter.class);

    /**
     * Built once in init and only read by doFilter afterwards.
     */
    private List<PathAndMethod> forbiddenPaths = new ArrayList<PathAndMethod>();

    private String contextRoot;

    public void init(FilterConfig filterConfig) throws ServletException {
        contextRoot = filterConfig.getInitParameter(PARAMETER_CONTEXT_ROOT);
        // The trailing slash lets entries be written without a leading one: root "/app" and entry
        // "task:POST" give the path "/app/task".
        if(!contextRoot.endsWith("/")){
            contextRoot = contextRoot+"/";
        }
        String pathsParam = filterConfig.getInitParameter(PARAMETER_MAINTENANCE_FORBIDDEN_REQUEST);
        forbiddenPaths = PathAndMethod.fromRequestParam(contextRoot, pathsParam);
    }

    public void destroy() {
    }

    public void doFilter(final ServletRequest request, final ServletResponse response,
                         final FilterChain chain) throws IOException, ServletException {
        final HttpServletRequest httpRequest = (HttpServletRequest) request;
        final HttpServletResponse httpResponse = (HttpServletResponse) response;
        final String method = httpRequest.getMethod();
        final String requestUri = httpRequest.getRequestURI();

        ServerState serverState = ServerState.getInstance();
        boolean inMaintenanceMode = ServerState.Mode.MAINTENANCE == serverState.getCurrentMode();
        if (inMaintenanceMode) {
            logger.trace("Processing '{}' request for '{}' in MAINTENANCE mode.", method, requestUri);
            final Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
            boolean hasAuthentication = null != authentication;
            // Requests carrying no authentication are passed on here, so only a request with a
            // non-admin authentication is checked against the rules.
            if (hasAuthentication && !PermissionHelper.isCurrentUserAdmin()) {
                if (isForbiddenInMaintenanceMode(httpRequest)) {
                    httpResponse.getWriter().write("Server is in MAINTENANCE mode (shutdown pending).");
                    httpResponse.setStatus(503);
                    return;
                }
            }
        }
        chain.doFilter(request, response);
    }

    private boolean isForbiddenInMaintenanceMode(HttpServletRequest request) {
        boolean isForbidden = false;
        String uri = request.getRequestURI();
        String method = request.getMethod();
        // The first matching entry decides.
        for (PathAndMethod pam : forbiddenPaths) {
            if (pam.matches(uri, method)) {
                isForbidden = true;
                break;
            }
        }
        return isForbidden;
    }

    static class PathAndMethod {
        private String path;
        private String method;

        private PathAndMethod() {
        }

        private PathAndMethod(String path, String method) {
            this.path = path;
            this.method = method;
        }

        public static PathAndMethod parse(String pathAndMethod) {
            // Only a split into exactly two parts yields a usable rule; "task" or "a:b:c" leaves
            // both fields null, and such a rule never matches, so a malformed entry is quietly
            // ignored.
            String[] parts = pathAndMethod.split(":");
            if (parts.length == 2) {
                return new PathAndMethod(parts[0], parts[1]);
            }
            return new PathAndMethod();
        }

        public static List<PathAndMethod> fromRequestParam(String contextRoot, String paths) {
            List<PathAndMethod> pathList = new ArrayList<PathAndMethod>();
            // A missing parameter yields an empty list, so nothing is forbidden.
            if (null != paths) {
                String[] pathAndMethodArray = paths.split(",");
                for (String pathAndMethodValue : pathAndMethodArray) {
                    // Trimming and skipping blanks tolerate spaces after commas and stray commas:
                    // "a:GET, ,b:*" gives two rules.
                    pathAndMethodValue = pathAndMethodValue.trim();
                    if (pathAndMethodValue.length() > 0) {
                        pathAndMethodValue = contextRoot + pathAndMethodValue;
                        pathList.add(PathAndMethod.parse(pathAndMethodValue));
                    }
                }
            }
            return pathList;
        }

        public boolean matches(String requestUri, String requestMethod) {
            boolean retval = false;
            if (null != method && null != path) {
                // "*" accepts any method; otherwise the comparison is case-sensitive, so a rule
                // for "post" does not match a "POST" request.
                boolean methodMatches = ("*".equals(method)) || method.equals(requestMethod);
                // This is a plain prefix test: the path "/app/task" also matches "/app/task/123"
                // and "/app/tasks".
                boolean requestUriStartsWithPath = requestUri.startsWith(path);
                if (methodMatches && requestUriStartsWithPath) {
                    retval = true;
                }
            }
            return retval;
        }
    }
}
