/*
 * Static helpers shared by the editor, enforcer and lister. They encode role-id lists as
 * comma-separated strings, read and write the securityPermissions map on a node, test node types
 * against Securable, expand an item id into its ancestor ids, and turn the Spring Security context
 * into principal names. The stored map goes from permission name to a role-id string such as
 * "2,5", and each reader decodes it with splitRoles.
 */
package com.torrotro.deployit.security;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.base.Splitter;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.jcr.JcrUtils;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.repository.JcrPathHelper;
import com.torrotro.deployit.repository.core.Securable;
import com.torrotro.deployit.security.permission.Permission;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Utility class to help read / write permissions from / to nodes in the registry
 */
public class Permissions {

    /**
     * Empty pieces are dropped, so "2,,5" and "2,5," both split into 2 and 5.
     */
    static final Splitter PERMISSION_SPLITTER = Splitter.on(',').omitEmptyStrings();
    /**
     * Null role ids are skipped when joining rather than written out.
     */
    static final Joiner PERMISSION_JOINER = Joiner.on(",").skipNulls();

    /**
     * A null string yields an empty list, so a missing value reads as no roles.
     */
    static Iterable<String> splitPrincipals(String principals) {
        if(principals == null) {
            return Lists.newArrayList();
        } else {
            return PERMISSION_SPLITTER.split(principals);
        }
    }

    /**
     * The result is a lazy view, so a piece that is not an integer throws NumberFormatException
     * only when the result is iterated.
     */
    static Iterable<Integer> splitRoles(String roles) {
        return Iterables.transform(splitPrincipals(roles), new Function<String, Integer>() {
            @Override
            public Integer apply(String input) {
                return Integer.valueOf(input);
            }
        });
    }

    static String joinRoles(Iterable<Integer> roles) {
        return PERMISSION_JOINER.join(roles);
    }

    static String joinRoles(Integer... roles) {
        return PERMISSION_JOINER.join(roles);
    }

    /**
     * Simple helper none private method to extract roles into IDs
     */
    static Iterable<Integer> rolesToIds(Iterable<Role> roles) {
        // Returns a lazy view that calls getId on each role every time it is iterated.
        return Iterables.transform(roles, new Function<Role, Integer>() {
            @Override
            public Integer apply(Role input) {
                return input.getId();
            }
        });
    }

    /**
     * Keys the roles by id. Two roles with the same id make uniqueIndex throw
     * IllegalArgumentException.
     */
    public static ImmutableMap<Integer, Role> buildLookup(List<Role> roles) {
        return Maps.uniqueIndex(roles, new Function<Role, Integer>() {
            @Override
            public Integer apply(Role input) {
                return input.getId();
            }
        });
    }

    /**
     * Example: "Environments/dir/env" has slashes at 12 and 16, which gives "Environments" and
     * "Environments/dir". The full id is added last, and the list is reversed into child-first
     * order. The id must not be null, and an id without slashes yields only itself.
     */
    static List<String> getFullTreeAsSeparateNodesInChildToRootOrder(String onConfigurationItem) {
        ArrayList<String> list = Lists.newArrayList();
        int index = onConfigurationItem.indexOf('/');
        while (index > -1) {
            list.add(onConfigurationItem.substring(0, index));
            index = onConfigurationItem.indexOf('/', index + 1);
        }
        list.add(onConfigurationItem);
        Collections.reverse(list);
        logger.debug("Split off tree: {} to {}", onConfigurationItem, list);
        return list;
    }

    /**
     * Get the Authentication from the currently logged in user
     * @return the authentication of a logged in user
     */
    public static Authentication getAuthentication() {
        // Returns null when no authentication is set in the current thread's context.
        return SecurityContextHolder.getContext().getAuthentication();
    }

    /**
     * Get the username of the currently logged in user.
     *
     * @return the username if an user has logged in or null otherwise.
     */
    public static String getAuthenticatedUserName() {
        return getAuthentication() != null ? getAuthentication().getName() : null;
    }

    public static void clearSecurityContext() {
        SecurityContextHolder.clearContext();
    }

    /**
     * Map an Authentication object to all its corresponding principals
     *
     * @param authentication the to inspect
     * @return all principals
     */
    public static Collection<String> authenticationToPrincipals(Authentication authentication) {
        // The authentication must not be null. The name joins the set of authority strings, so a
        // name equal to an authority appears once.
        String name = authentication.getName();
        Iterable<String> authorities = getAuthorities(authentication);

        final Collection<String> allPrincipals = Sets.newHashSet(authorities);    // ensure that all values are unique
        allPrincipals.add(name);
        logger.trace("All principals for user [{}] are: {}", authentication.getName(), allPrincipals);
        return allPrincipals;
    }

    private static Iterable<String> getAuthorities(Authentication authentication) {
        return Iterables.transform(authentication.getAuthorities(), new Function<GrantedAuthority, String>() {
            @Override
            public String apply(GrantedAuthority input) {
                return input.getAuthority();
            }
        });
    }

    /**
     * Resolves the id to an absolute path; JCR getNode fails if no node exists there. The node
     * must then have a securable type.
     */
    static Node readSecurable(String securable, Session session) throws RepositoryException {
        Node node = session.getNode(JcrPathHelper.getAbsolutePathFromId(securable));
        checkSecurable(node);
        return node;
    }

    /**
     * Check whether a node implements the {@code com.torrotro.deployit.repository.core.Securable} interface,
     * otherwise fail the argument check
     *
     * @param node the node from the repository
     * @throws javax.jcr.RepositoryException if errors occur using underlying repository
     */
    static void checkSecurable(Node node) throws RepositoryException {
        // The type is read only for the error message. A node without the type property fails
        // here, before the check runs.
        String type = node.getProperty("$configuration.item.type").getString();
        Checks.checkArgument(isSecurable(node),
                "Cannot set permission on [%s] because it is not Securable [%s]",
                JcrPathHelper.getIdFromAbsolutePath(node.getPath()), type);
    }

    /**
     * The type property must be present. The test accepts Securable itself and any of its
     * subtypes.
     */
    static boolean isSecurable(Node node) throws RepositoryException {
        String type = node.getProperty("$configuration.item.type").getString();
        return Type.valueOf(type).isSubTypeOf(Type.valueOf(Securable.class));
    }

    static Map<String, String> readPermissionMap(Node s) throws RepositoryException {
        Map<String, String> permissions = Maps.newHashMap();
        // A node without the property yields an empty map rather than null.
        if (s.hasProperty("securityPermissions")) {
            Property securityPermissions = s.getProperty("securityPermissions");
            permissions = JcrUtils.readMap(securityPermissions);
        }
        return permissions;
    }

    /**
     * Writes under the same property name that readPermissionMap reads.
     */
    static void writePermissionMap(Node s, Map<String, String> permissions) throws RepositoryException {
        JcrUtils.writeMap(s, "securityPermissions", permissions);
    }

    private static final Logger logger = LoggerFactory.getLogger(Permissions.class);

    /**
     * Returns the permissions that are not applicable to id, as a live filtered view. An empty
     * result means all of them apply, which is what the editor's argument check requires.
     */
    public static Collection<Permission> isApplicableTo(Collection<Permission> values, final String id) {
        return Collections2.filter(values, new Predicate<Permission>() {
            @Override
            public boolean apply(Permission input) {
                return !input.isApplicableTo(id);
            }
        });
    }
}
