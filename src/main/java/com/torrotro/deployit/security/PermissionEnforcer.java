/*
 * Decides whether an authentication holds a permission, either globally or on a configuration
 * item. Every check first resolves the user's principals and roles. A user with the ROLE_ADMIN
 * principal, or with the ADMIN permission on the global node, passes every check. Otherwise the
 * roles are matched against the securityPermissions map of the global security node. For a
 * configuration item they are matched against the nearest securable node, walking from the item up
 * to its root, that has a non-empty map. Repository reads run inside JcrTemplate callbacks.
 */
package com.torrotro.deployit.security;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Predicates;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.torrotro.deployit.jcr.JcrCallback;
import com.torrotro.deployit.jcr.JcrTemplate;
import com.torrotro.deployit.repository.JcrPathHelper;
import com.torrotro.deployit.security.permission.Permission;
import com.torrotro.deployit.security.permission.PlatformPermissions;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Component;

/**
 * The core of the security system. Checks whether a permission was granted to a role, and therefor to a user.
 */
@Component
public class PermissionEnforcer {
    /**
     * A principal with exactly this name counts as admin without any repository read.
     */
    public static final String ROLE_ADMIN = "ROLE_ADMIN";
    private JcrTemplate jcrTemplate;
    private final RoleService roleService;

    @Autowired
    public PermissionEnforcer(JcrTemplate jcrTemplate, RoleService roleService) {
        this.jcrTemplate = jcrTemplate;
        this.roleService = roleService;
    }

    /**
     * Checks against the global security node, because an empty item id selects the global path in
     * checkPermission.
     */
    public boolean hasPermission(Authentication authentication, Permission... permissions) {
        return hasPermission(authentication, Lists.newArrayList(permissions), "");
    }

    /**
     * Check if the currently logged in user has permission at the top of the tree.
     * This means this is a 'Deployit' permission
     *
     * @param permissions to check for
     * @return whether he has permission for this node
     */
    public boolean hasLoggedInUserPermission(Permission... permissions) {
        // The authentication comes from the current thread's security context. Without a logged in
        // user it is null, and authenticationToPrincipals then fails on it.
        Authentication authentication = Permissions.getAuthentication();
        return hasPermission(authentication, Lists.newArrayList(permissions), "");
    }

    /**
     * Check if the logged in user has permission a specified node
     *
     * @param permission          to check for
     * @param onConfigurationItem ci to check the node on
     * @return whether he has permission for this node
     */
    public boolean hasLoggedInUserPermission(Permission permission, String onConfigurationItem) {
        return hasLoggedInUserPermission(Lists.newArrayList(permission), onConfigurationItem);
    }

    /**
     * Check if the logged in user has permission a specified node
     *
     * @param permissions         to check for
     * @param onConfigurationItem ci to check the node on
     * @return whether he has permission for this node
     */
    public boolean hasLoggedInUserPermission(List<Permission> permissions, String onConfigurationItem) {
        return hasPermission(Permissions.getAuthentication(), permissions, onConfigurationItem);
    }

    /**
     * Admin status short-circuits the requested permissions. isAdmin may itself read the global
     * node, so a non-admin check can take two repository callbacks.
     */
    private boolean hasPermission(Authentication auth, final List<Permission> permissions, final String onConfigurationItem) {
        final Collection<String> allPrincipals = Permissions.authenticationToPrincipals(auth);
        List<Role> allRoles = roleService.getRolesFor(auth);
        return isAdmin(allPrincipals, allRoles) || checkPermission(permissions, onConfigurationItem, allRoles);
    }

    private boolean checkPermission(final List<Permission> permissions, final String onConfigurationItem, final List<Role> allRoles) {
        return jcrTemplate.execute(new JcrCallback<Boolean>() {
            @Override
            public Boolean doInJcr(Session session) throws RepositoryException {
                // A null item id and an empty item id both mean a global check.
                if (Strings.nullToEmpty(onConfigurationItem).isEmpty())
                    return checkGlobalPermission(session, permissions, allRoles);
                else
                    return checkCiPermission(session, permissions, onConfigurationItem, allRoles);
            }
        });
    }

    /**
     * The global node is expected to exist. If it has no permission map at all, nothing is
     * granted.
     */
    private boolean checkGlobalPermission(Session session, List<Permission> permissions, List<Role> allRoles) throws RepositoryException {
        Node node = session.getNode("/$configuration/security");
        Optional<Boolean> o = checkPermission(node, permissions, allRoles);
        if (o.isPresent()) {
            return o.get();
        } else {
            return false;
        }
    }

    /**
     * Example: for "Environments/dir/env" the nodes are checked in the order Environments/dir/env,
     * then Environments/dir, then Environments. The first node that gives an answer decides. If
     * none does, access is denied.
     */
    private boolean checkCiPermission(Session session, List<Permission> permissions, String onConfigurationItem, List<Role> allRoles) throws RepositoryException {
        List<String> nodes = nodesToInspect(onConfigurationItem);
        for (String nodeId : nodes) {
            if (!session.nodeExists(nodeId)) continue; // node has not been created yet

            Optional<Boolean> o = checkCiPermission(session.getNode(nodeId), permissions, allRoles);
            if (o.isPresent()) {
                return o.get();
            }
        }
        return false;
    }

    /**
     * A node whose type is not securable returns absent, so the walk continues to its parent.
     */
    private Optional<Boolean> checkCiPermission(Node node, List<Permission> permissions, List<Role> allRoles) throws RepositoryException {
        if (!Permissions.isSecurable(node)) return Optional.absent();
        return checkPermission(node, permissions, allRoles);
    }

    /**
     * Absent means the node has no permissions set. Once a node has any entry, its answer is
     * final. For example, a map naming only permission A, checked for permission B, yields false
     * instead of deferring to ancestors.
     */
    private Optional<Boolean> checkPermission(Node node, List<Permission> allPermissions, List<Role> allRoles) throws RepositoryException {
        logger.debug("Trying to read permissions from [{}]", node.getPath());
        Map<String, String> permissions = Permissions.readPermissionMap(node);
        if (permissions.isEmpty()) {
            logger.debug("[{}] has no permissions set, checking up the tree.", node.getPath());
            return Optional.absent();
        } else {
            logger.debug("[{}] has permissions enabled, which are: [{}]", node.getPath(), permissions);
            for (Permission permission : allPermissions) if (permissions.containsKey(permission.getPermissionName())) {
                Iterable<Integer> permittedRoles = Permissions.splitRoles(permissions.get(permission.getPermissionName()));
                // Access is granted as soon as any requested permission lists any one of the
                // user's role ids. The id list is rebuilt for each permission.
                if (Iterables.any(permittedRoles, Predicates.in(Lists.newArrayList(Permissions.rolesToIds(allRoles))))) return Optional.of(true);
            }
            return Optional.of(false);
        }
    }

    /**
     * Copies the lazy transformed view into a list of absolute repository paths, still in
     * child-first order.
     */
    private List<String> nodesToInspect(String onConfigurationItem) {
        return Lists.newArrayList(Lists.transform(Permissions.getFullTreeAsSeparateNodesInChildToRootOrder(onConfigurationItem), new Function<String, String>() {
            @Override
            public String apply(String input) {
                return JcrPathHelper.getAbsolutePathFromId(input);
            }
        }));
    }

    boolean isAdmin(Collection<String> allPrincipals, List<Role> allRoles) {
        // Admin means either the ROLE_ADMIN principal, or the ADMIN platform permission granted on
        // the global node to one of the roles.
        Boolean isAdmin = allPrincipals.contains(ROLE_ADMIN) || checkPermission(Lists.newArrayList(PlatformPermissions.ADMIN), "", allRoles);
        logger.trace("Admin privileges [{}] granted to {}", isAdmin ? "are" : "are not", allPrincipals);
        return isAdmin;
    }

    private static final Logger logger = LoggerFactory.getLogger(PermissionEnforcer.class);

    public boolean isCurrentUserAdmin() {
        return isAdmin(Permissions.getAuthentication());
    }

    /**
     * Makes the same decision for a given authentication, resolving its principals and roles
     * first.
     */
    public boolean isAdmin(Authentication auth) {
        Collection<String> principals = Permissions.authenticationToPrincipals(auth);
        List<Role> allRoles = roleService.getRolesFor(auth);
        return isAdmin(principals, allRoles);
    }

}
